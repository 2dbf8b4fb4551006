/*
 * Builds candidate MM_1R1W_B714 macros for an AlgoContext and caches the result per context.
 * getMacros checks permission, then reads through the cache, whose loader applies any mode config
 * and then calls genMacrosByStriding. Generation has two phases on a new thread pool. First, one
 * task per padded bit-width stride returns a deferred closure. Then the closures are dealt
 * round-robin to nt workers, and each worker fills its own aggregator map, Diag and worst-property
 * slot, chosen by worker index. Once every worker has finished, the per-worker results are merged
 * into one latency-keyed result.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_1R1W_B714 extends AlgoBase<MM_1R1W_B714>
{
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_B714.class);
	private static final boolean trace = A_MM_1R1W_B714.L.isTraceEnabled(), debug = A_MM_1R1W_B714.L.isDebugEnabled();
	/**
	 * Keyed by AlgoContext, so generation runs once per distinct context and later calls reuse the
	 * stored map and Diag.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B714>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	
	/**
	 * Leaves the cache and dependency null; getMacros dereferences mem, so it needs an instance
	 * built with an AlgoRunner.
	 */
	public A_MM_1R1W_B714() {this.mem = null; A_CM_1R1W_INSTANCE = null;}
	
	@SuppressWarnings("unchecked")
	public A_MM_1R1W_B714(final AlgoRunner algoRunner)
	{
		super(algoRunner);
		this.mem = 
				this.algoRunner.newCache("A_MM_1R1W_B714", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B714>>>>() {
			@Override public RV<HashMap<Latency, List<MM_1R1W_B714>>> load(AlgoContext ax)
			{
				// With no config the context is used unchanged. A rejecting config caches an empty
				// map with ALGO_CONFIG_FILTERED; an accepting one merges its settings into the
				// context before generation.
				final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if(ac != null)
				{
					if(!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		// The loader only reads this field when a load runs, so assigning it after the cache is
		// built is enough.
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override protected AlgoProps algoProps()
	{
		final String name = "A_MM_1R1W_B714";
		final PortCapability pc = PortCapability.portCap("1R1W");
		final List<String> tags = Utils.arrList("BASE"), deps = Utils.arrList("A_CM_1R1W");
		final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	//should not override
	@Override public RV<HashMap<Latency, List<MM_1R1W_B714>>> getMacros(final AlgoContext ax)
	{
		final Diag allowed = algoRunner.isAllowed(ax, this);
		// A disallowed context returns an empty map with the reason and never reaches the cache.
		if(!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}
	
	//The macro objects returned are not necessarily the ones created in getMacros(). When evaluated in non-efficient mode, only the Aggregator objects (and not the state held by the macros) are used for creating the return list
	private RV<HashMap<Latency, List<MM_1R1W_B714>>> genMacrosByStriding(final AlgoContext ax)
	{
		// A pool is created per cache load and shut down in finally, even when generation throws;
		// checked exceptions are rethrown unchecked by Throwables.propagate.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		
		try
		{
			final RV<HashMap<Latency, List<MM_1R1W_B714>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		}
		catch(Exception e) { throw Throwables.propagate(e); }
		finally { AlgoRunnerUtils.shutdownPool(es); }
	}
	
	private RV<HashMap<Latency, List<MM_1R1W_B714>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception
	{
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_1R1W_B714> propfn = ax.c.getPropFn((MM_1R1W_B714) null, true);
		final HashMap<Latency, Aggregator<MM_1R1W_B714>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		// One slot per worker index keeps workers on separate state while they run; every worst
		// value starts at ax.c.propMaxVal().
		final List<HashMap<Latency, Aggregator<MM_1R1W_B714>>> aggrs = Utils.newArrList(nt);
		for(int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
		final List<Diag> diags = Utils.newArrList(nt);
		for(int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for(int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
		
		
		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> stridesFuts = Utils.newLinkedList();
		// Runs exactly once; continue skips the rest of the single round.
		for(int round = 0; round < 1; round++)
		{
			//Generate wP. No point striding here since it doesn't hurt to use the same wP for all bP
			final Words wP = ArithUtils.ceil(w, 1);
			
			//Generate numBanks
			final NumBanks numBanks = new NumBanks(1);
			// If the constraint rejects one bank, no stride is generated and the result carries
			// BCL_NEVER_SATISFIED.
			if(!ax.bcl.accepts(numBanks)) {diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;}
			
			//Generate bP
			final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : 
				ax.ecc.hasHEC()  ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
				ax.ecc.hasQEC()  ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
				ax.ecc.hasOEC()  ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
				ax.ecc.hasParity() ?  b.getValue() + 1 : 
				b.getValue());
			final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
			diag._addAll(bP_strides.diag());
			for(final Bits bP : bP_strides.rv())
			{
				// Cost of the extra bits: bP=33 and b=32 give 2000*(33-32)=2000.0; it is zero when
				// no bits are added.
				final Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

				// The submitted task only wraps the real work in a closure, so phase two can run
				// it with a worker index.
				stridesFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override public RV<List<Utils.fn1<Void, Integer>>> call() {
						final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						final Diag diag = Diag.NEW_EMPTY();
						closures.add(new Utils.fn1<Void, Integer>() {
							@Override public Void invoke(final Integer tidx)
							{
								final HashMap<Latency, Aggregator<MM_1R1W_B714>> aggr = aggrs.get(tidx);
								final Diag diag = diags.get(tidx);
								final Object worstPropVal = worstPropVals.get(tidx);
								
								// Starts at the zero value and is raised only by the efopt pruning
								// below.
								Object bPVTNow = ax.c.propZeroVal();
								String stride = "";
								if(debug) 
								{
									stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
									L.debug("Generating one stride for params: " + stride);
								}
								
								//Generate type1
								final boolean type1OK = true;
								final int type1_n = type1OK ? 1 : 1;
								HashMap<Latency, List<MacroLike>> type1_s = null;	//Keys: Lats, Values: List<MacroLike>
								if(type1OK)
								{
									// Queries A_CM_1R1W with the context re-associated to f, the
									// padded wP and bP, and the type1 roles.
									final RV<HashMap<Latency, List<MacroLike>>> typeRv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_B714.type1_roles));
									type1_s = typeRv.rv();
									if(efopt)
									{
										// Prunes candidates against this worker's worst value and
										// returns the surviving map with the updated best value.
										final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
										type1_s = pair.first();
										bPVTNow = pair.second();
									}
									diag._addAll(typeRv.diag());
								}
								else {final List<MacroLike> list = Utils.newArrList(1); list.add(null); type1_s = Utils.hashMap(Latency.ZERO, list);}
								
								// An empty map means this stride yields no macro.
								if(type1_s.size() == 0) {if(trace) L.trace("Constructed 0 new macros for stride " + stride); return null;}

								if(trace) L.trace("Constructed type1_s " +type1_s.size());
								
								for(final List<MacroLike> type1_l : type1_s.values())
								for(final MacroLike type1: type1_l)
								{
									// One macro per A_CM_1R1W macro across every latency;
									// addToAggr gets the whole worstPropVals list plus tidx.
									final MM_1R1W_B714 m = new MM_1R1W_B714(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
									addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
								}
								
								return null;
							}
						});
						return RV.of(closures, diag);
					}
				}));
			}
		}
		
		// Waits for every stride task in submission order; a task failure surfaces here as an
		// ExecutionException.
		for(Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = stridesFuts.iterator(); iter.hasNext();)
		{
			final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
			
		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for(int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		// Round-robin split: five closures and nt=2 give worker 0 closures 0, 2, 4 and worker 1
		// closures 1, 3.
		for(Utils.fn1<Void, Integer> c : closures) {lClosures.get(k).add(c); k = (k + 1) % nt;}
		
		final List<Future<Void>> futs = Utils.newLinkedList();
		for(int i = 0; i < nt; i++)
		{
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				// Each worker runs its closures one after another with a fixed tidx, so each slot
				// is only touched by one thread.
				@Override public Void call() {for(Utils.fn1<Void, Integer> c: cs) c.invoke(tidx); return null;}
			}));
			
		}
		
		// Every worker must finish before merging; get rethrows any worker failure.
		for(Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();)
		{
			final Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}
		
		//Aggregate the Aggregators into 1
		for(final HashMap<Latency, Aggregator<MM_1R1W_B714>> a: aggrs) addToAggr(ax, aggr, a);
		
		//Aggregate the Diags into 1
		for(final Diag d : diags) diag._addAll(d);
		
		return aggrsToRes(aggr, diag);
	}
}
