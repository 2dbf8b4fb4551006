/*
 * Builds pseudo multi-threaded 1R1W macros by pairing one macro from the A_CM_1R1W1p sub-algorithm
 * with one from A_CM_1R1W for every bank count and padded bit width. Requests pass an allowance
 * check and then a per-context cache, whose loader applies any mode config and runs the generator
 * on a fresh thread pool. Generation has two phases: one pool task per bank count turns each bit
 * stride into a closure, then all closures are spread over nt workers. Each worker writes only to
 * the aggregator, diagnostics and worst-value slot at its own index, and these slots are merged
 * after every worker has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.ModeConfig;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.TypeProps;
import com.lorravik.estimator.common.Words;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Pseudo multi-threaded 1R1W macro.
Composition of A_CM_1R1W1p and A_CM_1R1W
	Type1:  A_CM_1R1W1p          	[1]
	Type2:  A_CM_1R1W            	[2]
*/
public final class A_MM_1R1W_A61 extends AlgoBase<MM_1R1W_A61>
{
	private static final Logger     L = LoggerFactory.getLogger(A_MM_1R1W_A61.class);
	private static final boolean trace = L.isTraceEnabled(); 
	private static final boolean debug = L.isDebugEnabled(); 

	/**
	 * Keyed by the context as passed to getMacros, so a context that the loader merges or filters
	 * is still cached under its unmerged key.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_1R1W_A61>>>> mem; //Guava memoizer.
	//
	// Instances of the sub algorithms used to build the composed types.
	//
	private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and both sub-algorithm fields null; getMacros reads mem, so it needs the
	 * instance built by the runner constructor.
	 */
	public A_MM_1R1W_A61(){this.mem = null;this.A_CM_1R1W1p_INSTANCE = null;this.A_CM_1R1W_INSTANCE = null;}
	public A_MM_1R1W_A61(final AlgoRunner algoRunner)
	{
		super(algoRunner);
		this.mem  = this.algoRunner.<AlgoContext,RV<HashMap<Latency,List<MM_1R1W_A61>>>>newCache(
				 "A_MM_1R1W_A61"
				,false 
				,new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_1R1W_A61>>>>()
				{
					public RV<HashMap<Latency,List<MM_1R1W_A61>>> load(AlgoContext ax)
					{
						// When a config exists for this mode, a and rdepth, a context it rejects
						// is cached as an empty map carrying ALGO_CONFIG_FILTERED, and an accepted
						// one is replaced by the merged context before generation.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
						if(ac != null)
						{
							if(!ac.algoContextOk(ax)) return RV.of(new HashMap<>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				}
			);

		// Looked up by the same names that algoProps lists as deps; the closures call both on
		// every stride.
		this.A_CM_1R1W1p_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W1p");
		this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
	}

	protected AlgoProps algoProps()
	{
		String                        name = "A_MM_1R1W_A61"                                   ; 
		PortCapability                  pc = PortCapability.portCap("1R1W")                    ; 
		boolean                   isConcrete = true                                              ;
		List<String>                  tags = Utils.arrList("MT","PSEUDO")                      ;
		List<String>                  deps = Utils.arrList("A_CM_1R1W1p", "A_CM_1R1W")         ;
		List<TypeProps>        typeProps_t = Utils.<TypeProps>arrList(
				 new TypeProps("1R1W1p",new Roles("BASE"     ))
				,new TypeProps("1R1W"  ,new Roles("UNDEFINED"))
				);
		return    new AlgoProps( name , pc , isConcrete , tags , deps , typeProps_t );
	}

	/**
	 * The allowance check runs before the cache lookup, so a refused context returns its
	 * diagnostics with an empty map and adds no cache entry.
	 */
	public RV<HashMap<Latency,List<MM_1R1W_A61>>> getMacros(AlgoContext ax)
	{
		Diag allowed = algoRunner.isAllowed(ax,this);
		if(!allowed.hasNothing()) return RV.of(new HashMap<>(),allowed);
		return mem.getUnchecked(ax); 
	}

	private RV<HashMap<Latency,List<MM_1R1W_A61>>> genMacrosByStriding(AlgoContext ax)
	{
		// A new pool is made for each cache load, and nt sizes the per-thread state; the finally
		// block shuts the pool down even when generation throws.
		final Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt             = pair.second(); 
		RV<HashMap<Latency,List<MM_1R1W_A61>>> ret = null;
		try 
		{
			ret = genMacrosByStriding(ax,es,nt);
		} catch (Exception e) 
		{
			// Checked exceptions from Future.get, such as ExecutionException from a failed task,
			// leave here wrapped in an unchecked exception.
			throw Throwables.propagate(e);
		} finally 
		{
			AlgoRunnerUtils.shutdownPool(es);
		}
		return ret;
	}

	private RV<HashMap<Latency,List<MM_1R1W_A61>>> genMacrosByStriding(final AlgoContext ax , ExecutorService es,int nt) throws Exception
	{
		final Frequency f    = ax.f                          ;
		final Words w        = ax.w                          ;
		final Bits b         = ax.b                          ;
		final boolean efopt  = ax.efopt                      ; 
		// Property function of the configured cost, handed to addToAggr for each built macro.
		final fn1<Object,MM_1R1W_A61>  propfn = ax.c.getPropFn((MM_1R1W_A61)null,true) ;

		//Per-thread aggregators, diagnostics and worst property values; merged once all closures have run.
		final HashMap<Latency,Aggregator<MM_1R1W_A61>> aggr        = Utils.<Latency,Aggregator<MM_1R1W_A61>>newHashMap();
		final Diag                                     diag        = Diag.NEW_EMPTY();
		final List<HashMap<Latency,Aggregator<MM_1R1W_A61>>>   aggrs = Utils.<HashMap<Latency,Aggregator<MM_1R1W_A61>>>newArrList(nt);
		for(int i = 0 ; i < nt ; ++ i) aggrs.add( new HashMap<>() );
		final List<Diag>                               diags       = Utils.<Diag>newArrList(nt);
		for(int i = 0 ; i < nt ; ++ i) diags.add( Diag.NEW_EMPTY() );
		// Each thread's worst value starts at propMaxVal and is read by the pruning step of every
		// closure run on that thread.
		final List<Object>                  worstPropVals          = Utils.<Object>newArrList(nt); for(int i = 0 ; i < nt ; ++ i) worstPropVals.add(ax.c.propMaxVal());

		final List<fn1<Void,Integer>> closures = Utils.<fn1<Void,Integer>     >newArrList( );
		final List<Future<RV<List<fn1<Void,Integer>>>>> futures = Utils.<Future<RV<List<fn1<Void,Integer>>>>>newLinkedList();

		for(int rep = 0 ; rep < 1 ; ++ rep)
		{
			// Strides bank counts from 2 up to one more than the first limit of bcl; each n gives
			// n-1 data banks, so n=5 yields numBanks {4}, p = MT_BITS(4), and wPP = wP*5.
			BankCountStrider     n_s = new BankCountStrider(2,ArithUtils.add(ax.bcl.max(0),1));
			RV<List<BankCount>>  n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());
			for(BankCount n : n_strides.rv())
			{ 
				final Words wP        = ArithUtils.ceil(w,ArithUtils.sub(n,1))                                                                        ;
				final Words wPP       = ArithUtils.mult(wP,n)                                                                                         ; 
				final Bits  p         = AlgoUtils.MT_BITS(ArithUtils.sub(n,1))                                                                        ; 
				final NumBanks numBanks = new NumBanks( new BankCount[]{ArithUtils.sub(n,1)}                                                         ); 
				//Reject the bank count before striding over the bits.
				if(!ax.bcl.accepts(numBanks))                                                                                                         { diag._add(Diag.Msg.BCL_NEVER_SATISFIED);continue; }
				// Gate estimate 1.3*(1535.1794 + 36.50803*n + 60.721119*b + 1.21992*n*b +
				// 0.061526589*b*f), linear in n and b with an n*b cross term and a b*f term.
				final Double gateCount = ArithUtils.mult(1.3,ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,ArithUtils.mult(36.50803,AlgoUtils.D(n))),ArithUtils.mult(60.721119,AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));
				// One task per bank count; it only builds closures, so the sub-algorithm calls and
				// macro construction all happen in the second phase.
				futures.add(es.<RV<List<fn1<Void,Integer>>>>submit(new Callable<RV<List<fn1<Void,Integer>>>>()
				{
					public RV<List<fn1<Void,Integer>>> call()
					{
						List<fn1<Void,Integer>> closures = Utils.<fn1<Void,Integer>>newArrList();
						Diag                    diag     = Diag.NEW_EMPTY(); ;

						// Pads b with the bits of the first protection mode found, checked in the
						// order ECC, HEC, QEC, OEC, parity; parity adds exactly one bit, so b=32
						// with parity strides up from 33.
						BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC()?ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue():(ax.ecc.hasHEC()?ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue():(ax.ecc.hasQEC()?ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue():(ax.ecc.hasOEC()?ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue():(ax.ecc.hasParity()?b.getValue() + 1: b.getValue())))));

						RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s)                 ; diag._addAll(bP_strides.diag());
						for(Bits bP : bP_strides.rv())
						{
							// One closure per padded width; it captures n, wP, wPP, p, numBanks
							// and gateCount, which are final per bank count.
							closures.add(new  fn1<Void,Integer>()
							{
								public Void invoke(Integer tidIdx)
								{
									// tidIdx is the worker index, and only the worker with that
									// index touches these entries, so no locking is needed.
									HashMap<Latency,Aggregator<MM_1R1W_A61>> aggr = aggrs.get(tidIdx);
									Diag diag                                     = diags.get(tidIdx); 
									Object worstPropVal                           = worstPropVals.get(tidIdx);
									
									// Starts at propZeroVal and is updated by pruning first of
									// type1 and then of type2, so type2 pruning sees the value
									// left by type1.
									Object bPVTNow = ax.c.propZeroVal();
									String stride = "";
									if(debug)
									{
										stride = Utils.summaries(f,w,b,n,bP,wP,wPP,p,numBanks,gateCount).toString();
										L.debug("Generating one stride for params: " + stride);
									}
									int type1_n = 1 ;
									HashMap<Latency,List<MacroLike>> type1_s = null;
									if(type1_n != 0)
									{
										RV<HashMap<Latency,List<MacroLike>>> rv = null;
										// Type1 is built at the full width wPP with the padded
										// bits and bank count n, under type1_roles.
										rv =  A_CM_1R1W1p_INSTANCE.getMacros(  ax.assocFWB_A_CM(f,wPP,bP,n,MM_1R1W_A61.type1_roles));
										type1_s = rv.rv();
										// With efopt, pruning drops candidates judged worse
										// against the running best and this thread's worst, and
										// returns the reduced map with the new running best.
										if(  efopt       ) { Pair<HashMap<Latency,List<MacroLike>>,Object> p = removeWorserTypesNCalcBestPropVal(ax.c         , bPVTNow        , worstPropVal, type1_s,type1_n);type1_s = p.first();bPVTNow = p.second(); }
										diag._addAll(rv.diag());
									} else
									{
										List<MacroLike> l = Utils.<MacroLike>newArrList(1);l.add(null);type1_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,l);
									}
									// An empty type1 map returns early, so A_CM_1R1W is never
									// queried for a stride that can produce no pairs.
									if(type1_s.size() == 0) { if(trace)L.trace("Constructed 0 new macros for stride " + stride);return null; }
									if(trace) L.trace("Constructed type1_s " + type1_s.size());
									
									int type2_n = 2 ;
									HashMap<Latency,List<MacroLike>> type2_s = null;
									if(type2_n != 0)
									{
										RV<HashMap<Latency,List<MacroLike>>> rv = null;
										// Type2 is built at the per-bank width wP with p bits
										// under type2_roles.
										rv =  A_CM_1R1W_INSTANCE.getMacros(  ax.assocFWB_A_CM(f,wP,p,MM_1R1W_A61.type2_roles));
										type2_s = rv.rv();
										if(  efopt       ) { Pair<HashMap<Latency,List<MacroLike>>,Object> p = removeWorserTypesNCalcBestPropVal(ax.c         , bPVTNow        , worstPropVal, type2_s,type2_n);type2_s = p.first();bPVTNow = p.second(); }
										diag._addAll(rv.diag());
									} else
									{
										List<MacroLike> l = Utils.<MacroLike>newArrList(1);l.add(null);type2_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,l);
									}
									if(type2_s.size() == 0) { if(trace)L.trace("Constructed 0 new macros for stride " + stride);return null; }
									if(trace) L.trace("Constructed type2_s " + type2_s.size());
									
									// Full cross product across all latency buckets: 3 type1
									// candidates and 4 type2 candidates build 12 macros.
									for(List<MacroLike> type1_l : type1_s.values())
									for( MacroLike type1  : type1_l)
									for(List<MacroLike> type2_l : type2_s.values())
									for( MacroLike type2  : type2_l)
									{
										MM_1R1W_A61 m     = new MM_1R1W_A61(algoRunner,ax,f,w,b,n,bP,wP,wPP,p,numBanks,gateCount, type1, type1_n, type2, type2_n);
										AlgoBase.addToAggr(ax,aggr,m,propfn,worstPropVals,tidIdx);
									}
									return null;                                                                                                                                                      

								}
							});
						}
						return RV.<List<fn1<Void,Integer>>>of(closures,diag);
					}
				}));
			}

		}

		// Futures are drained in submission order, giving a closure list ordered by bank count and
		// then bit width; removing each one drops the reference once it is read.
		Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futures.iterator();
		while(iter.hasNext())
		{
			Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());diag._addAll(fut.get().diag());
		}
		//Distribute the closures round-robin over the threads.
		List<List<fn1<Void,Integer>>> lClosures = Utils.<List<fn1<Void,Integer>>>newArrList( nt )                      ;
		// Round-robin: with nt=3 and 7 closures, worker 0 runs closures 0, 3 and 6, worker 1 runs
		// 1 and 4, and worker 2 runs 2 and 5.
		int k=0;
		for(int i = 0 ; i < nt ; ++ i) lClosures.add(new ArrayList<fn1<Void,Integer>>())   ; 
		for(fn1<Void,Integer> c : closures                                               ) 
		{
			lClosures.get(k).add(c)                                    ;
			k=(k+1) % nt                                               ;
		}

		List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
		for(int i = 0 ; i < nt ; ++ i) { 
			// The worker index is fixed per task, so one thread's closures all write into the same
			// per-thread slot.
			final int tidx                               = i;
			final List<fn1<Void,Integer>> cs              = lClosures.get(i);
			futs.add(es.<Void>submit(new Callable<Void>()
			{
				public Void call()
				{
					for(fn1<Void,Integer> c : cs) c.invoke(tidx);
					return null;
				}
			}));

		}

		Iterator<Future<Void>> iter1 = futs.iterator();
		while(iter1.hasNext())
		{
			Future<Void> fut = iter1.next();
			iter1.remove();
			// Waiting on every future makes the merge below read the per-thread maps only after
			// all writes are done, and rethrows any worker failure.
			fut.get();
		}

		// Per-thread aggregators and diagnostics are folded into the shared ones before the result
		// is built.
		for(HashMap<Latency,Aggregator<MM_1R1W_A61>> a : aggrs) addToAggr(ax,aggr,a);
		for(Diag d : diags) diag._addAll(d);

		return aggrsToRes(aggr,diag);
	}
}
