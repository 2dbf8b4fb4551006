/*
 * Generates MM_2W1RUc_C35 macros for an AlgoContext and caches the result per context, grouped by
 * latency. getMacros checks permission first, then the cache, whose loader may merge a
 * mode-specific AlgoConfig into the context. Striding creates one pooled task per bank-count
 * stride, and each task builds one closure per physical bit-width stride. The closures are then
 * split round-robin over nt pool tasks; each closure works on the per-thread aggregator, Diag and
 * worst-property slot at its task's index, and these are merged at the end. Each candidate is
 * built from A_CM_1R1W sub-macros requested at the full word count, with a fixed count of three.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.hashMap;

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

public final class A_MM_2W1RUc_C35 extends AlgoBase<MM_2W1RUc_C35> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2W1RUc_C35.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * Cache of generated macros per algo context
	 */
	private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2W1RUc_C35>>>> mem;
	
	/**
	 * Sub-macro generator, fetched by the name that algoProps declares as a dependency.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	
	/**
	 * Leaves mem and the sub-macro generator null. getMacros dereferences mem, so generation needs
	 * the AlgoRunner constructor.
	 */
	public A_MM_2W1RUc_C35() { 
		mem = null; A_CM_1R1W_INSTANCE = null;
	}
	
	public A_MM_2W1RUc_C35(AlgoRunner algoRunner) {
		super(algoRunner);
		
		mem = this.algoRunner.newCache("A_MM_2W1RUc_C35", false,
				new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2W1RUc_C35>>>>() {
					@Override
					public RV<HashMap<Latency,List<MM_2W1RUc_C35>>> load(AlgoContext ax) {
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
						if(ac!=null) {
							// A rejected context caches an empty map tagged ALGO_CONFIG_FILTERED
							// under the caller's key.
							if(!ac.algoContextOk(ax))
								return RV.of(new HashMap<>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							// Only the generation uses the merged context; the cache key stays the
							// caller's ax.
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
		});
		
		// get instances of other algo objects, if necessary
		A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
	}
	
	
	///////////////////////////////////////////////////////////
	// specify algo properties
	@Override protected AlgoProps algoProps() {
		String               name     = "A_MM_2W1RUc_C35";
	    PortCapability       pc       = PortCapability.portCap("2W1RUc");
	    List<String>         tags     = Utils.arrList("CNT");
	    List<String>         deps     = Utils.arrList("A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W",new Roles("BASE")));
		return new AlgoProps(name,pc,true,tags,deps,typeProps);
	}
	
	
	
	///////////////////////////////////////////////////////////
	// main algo entry point
	@Override public RV<HashMap<Latency,List<MM_2W1RUc_C35>>> getMacros(AlgoContext ax) {
		// check if isAllowed before consulting the cache
		Diag iaRes = algoRunner.isAllowed(ax,this);
		if(!iaRes.hasNothing())
			return RV.of(new HashMap<>(),iaRes);
		// The first use of ax runs the loader, and any striding failure comes back unchecked.
		return mem.getUnchecked(ax);
	}

	
	
	///////////////////////////////////////////////////////////
	// the method that generates this algo by striding over the parameter space
	private RV<HashMap<Latency,List<MM_2W1RUc_C35>>> genMacrosByStriding(AlgoContext ax) {
		// run the striding on a dedicated thread pool, shut down afterwards
		Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();		
		try {
			RV<HashMap<Latency,List<MM_2W1RUc_C35>>> ret = genMacrosByStriding(ax,es,nt);
			return ret;
		} catch (Exception e) {
			// Task failures arrive as ExecutionException from Future.get and are rethrown
			// unchecked. The pool is shut down in either case.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	
	private RV<HashMap<Latency,List<MM_2W1RUc_C35>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception  {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		
		final boolean efopt = ax.efopt;
		final fn1<Object, MM_2W1RUc_C35> propFn = ax.c.<MM_2W1RUc_C35>getPropFn(null,true);
		
		// agg across strides
		final HashMap<Latency,Aggregator<MM_2W1RUc_C35>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		
		// agg per thread, each thread only touches its own element
		final List<HashMap<Latency,Aggregator<MM_2W1RUc_C35>>> aggrs = Utils.newArrList(nt);
		for(int i=0; i < nt; i++)
			aggrs.add(new HashMap<>());
		final List<Diag> diags = Utils.newArrList(nt);
		for(int i=0; i < nt; i++)
			diags.add(Diag.NEW_EMPTY());
		
		// worst prop value per thread, indexed by thread index
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for(int i=0; i < nt; i++)
			worstPropVals.add(ax.c.propMaxVal());
		
		// from perspective of main thread
		final List<fn1<Void,Integer>> closures = Utils.newArrList();

		final List<Future<RV<List<fn1<Void,Integer>>>>> strideFutures = Utils.newLinkedList();
		
		// Runs once. The bcl check below tests a single bank, so if it fails, the continue skips
		// every bank-count stride and the result holds only diagnostics.
		for(int i=0; i < 1; i++) {
			
			// The single-bank check and the gate count below, b times 10 times 3, do not depend on
			// the strided n. For example, a b of 64 gives 1920 if D yields the bit count.
			NumBanks numBanks = new NumBanks(1);
			if(!ax.bcl.accepts(numBanks)) {
				diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
				continue;
			}
			
			// gate count estimate for this macro
			final Double gateCount = ArithUtils.mult(ArithUtils.mult(AlgoUtils.D(b), 10.0), 3.0);
			
			final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
			// Bank counts are still strided from 1 up to ax.bcl.max(0) while numBanks stays 1.
			// Both n and numBanks are passed to every macro.
			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
			diag._addAll(nStrides.diag());
			
			for(final BankCount n : nStrides.rv()) {
				// collect the closures for this bank count stride asynchronously
				strideFutures.add(es.<RV<List<fn1<Void,Integer>>>>submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
					@Override
					public RV<List<fn1<Void,Integer>>> call() {
						// Phase one only builds closures; nothing is aggregated until all the
						// closure lists are collected.
						final List<fn1<Void,Integer>> closures = Utils.newArrList();
						final Diag diag = Diag.NEW_EMPTY();	
						
						// physical bit width, including ECC/parity overhead
						final BitsStrider bPStrider =
								new BitsStrider(ax.ecc.hasECC()
												? ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue()
												: ax.ecc.hasHEC()
												? ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue()
												: ax.ecc.hasQEC()
												? ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue()
												: ax.ecc.hasOEC()
												? ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue()
												: ax.ecc.hasParity()
												? b.getValue()+1
												: b.getValue());
						final RV<List<Bits>> bPStrides = 
								A_MM_2W1RUc_C35.this.algoRunner.getStriderFactory().getAllStrides(bPStrider);
						diag._addAll(bPStrides.diag());

						for(Bits bP : bPStrides.rv()) {
							// bPP holds the same stride value as bP and fills its own argument of
							// the macro constructor and the debug summary.
							Bits bPP = bP;
							
							// now add all the closure stubs
							// for given stride, build all possible implementations
							closures.add(new fn1<Void,Integer>() {
								@Override public Void invoke(Integer tidx) {
									// A closure takes state only at the index it is called with,
									// so its results go to the slot of whichever pool task runs
									// it.
									HashMap<Latency,Aggregator<MM_2W1RUc_C35>> aggr = aggrs.get(tidx);
									Diag diag = diags.get(tidx);
									Object worstPropVal = worstPropVals.get(tidx);
									Object bPVTNow = ax.c.propZeroVal();
									
									String stride = "";
									if(debug) {
										stride = Utils.summaries(f,w,b,n,bP,bPP,numBanks,gateCount).toString();
										L.debug("Generating one stride for params: "+stride);
									}
									
									// next generate all possible type1s
									final int type1Count=3;
									HashMap<Latency,List<MacroLike>> type1Map = null;
									if(type1Count!=0) {
										// Sub-macros are requested at the full word count w and
										// the padded width bP. With efopt, the map is filtered by
										// removeWorserTypesNCalcBestPropVal, starting from this
										// thread's worstPropVal and the count of 3.
										RV<HashMap<Latency,List<MacroLike>>> typeRv = A_MM_2W1RUc_C35.this.A_CM_1R1W_INSTANCE.getMacros(
										ax.assocFWB_A_CM(f, w, bP, MM_2W1RUc_C35.type1_roles));
										type1Map = typeRv.rv();
										if(efopt) {
											Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 =
													A_MM_2W1RUc_C35.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1Map, type1Count);
											type1Map = pair1.first();
											bPVTNow = pair1.second();
										}
										diag._addAll(typeRv.diag());
									} else {
										// This branch never runs because type1Count is fixed at 3;
										// it would give one null type at zero latency.
										List<MacroLike> nullList = Utils.<MacroLike>newArrList(1);
										nullList.add(null);
										type1Map = hashMap(Latency.ZERO,nullList);
									}
									
									// shortcircuit the stride since all potential types were eliminated
									if(type1Map.size()==0) {
										if(trace) L.trace("Constructed 0 new macros for stride "+stride);
										return null;
									}
									
									if(trace) L.trace("Constructed type1_s "+type1Map.size());
						
									// and build each possible sub-macro combination
									for(List<MacroLike> type1List : type1Map.values())
										for(MacroLike type1 : type1List) {
											// ...and build all possible macros for those submacros
											MM_2W1RUc_C35 macro = new MM_2W1RUc_C35(A_MM_2W1RUc_C35.this.algoRunner,ax,f,w,b,n,bP,bPP,numBanks,gateCount,type1,type1Count);
											// worstPropVals is passed whole together with tidx,
											// not the local copy read above.
											AlgoBase.addToAggr(ax,aggr,macro,propFn,worstPropVals,tidx);
										}
									return null;
								};
							});
						}
						
						return RV.of(closures,diag);
					}
				}));
			}
			
		}
		
		// Futures are drained in submit order. get blocks and rethrows any task failure wrapped in
		// ExecutionException.
		for(Iterator<Future<RV<List<fn1<Void,Integer>>>>> strideIter = strideFutures.iterator();
			strideIter.hasNext();)
		{
			Future<RV<List<fn1<Void,Integer>>>> fut = strideIter.next();
			strideIter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		
		// distribute the closures round-robin across nt per-thread lists
		List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
		// k cycles through 0 to nt-1. For example, 7 closures over 3 threads give lists of sizes
		// 3, 2 and 2.
		int k = 0;
		for(int i=0; i < nt; i++)
			lClosures.add(new ArrayList<>());
		for(fn1<Void,Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k+1) % nt;
		}		
		
		// now do our real work, in each of the nt threads loop over its closures
		// in order, and execute them
		List<Future<Void>> futures = Utils.newLinkedList();
		// Task i runs its list in order with index i, so each slot of the per-thread lists is used
		// by that task alone.
		for(int i=0; i < nt; i++) {
			final int tidx = i;
			final List<fn1<Void,Integer>> cs = lClosures.get(i);
			futures.add(es.<Void>submit(new Callable<Void>() {

				@Override
				public Void call() {
					for(fn1<Void,Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
				
			}));
		}
		
		// Every task finishes before the per-thread maps and Diags are merged below.
		for(Iterator<Future<Void>> futIter = futures.iterator();
			futIter.hasNext();)
		{
			Future<Void> fut = futIter.next();
	 		futIter.remove();
			fut.get();
		}
		
		// now merge in aggrs
		for(HashMap<Latency,Aggregator<MM_2W1RUc_C35>> strideAggr : aggrs)
			addToAggr(ax,aggr,strideAggr);
		for(Diag strideDiag : diags)
			diag._addAll(strideDiag);
		
		// aggrsToRes turns the merged aggregators and diag into the latency map that the cache
		// stores for this context.
		return aggrsToRes(aggr,diag);
	}
	
}
