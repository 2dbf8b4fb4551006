/*
 * Builds candidate macros for the "1R4Wt" port capability on top of a base "A_CM_1R1W" algorithm,
 * caching each result by AlgoContext. getMacros first checks permission and then reads the cache.
 * On a miss, the loader applies any mode config and calls genMacrosByStriding. That method runs in
 * two phases on a fresh pool: tasks enumerate bank counts, word arrays and bit widths and return
 * closures, then the closures are spread over worker threads. Each worker writes only to its own
 * aggregator, diag and worst-value slot, and these are merged once every worker is done.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.algo.common.WordsArrayStrider;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_1R4Wt_A662 extends AlgoBase<MM_1R4Wt_A662> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4Wt_A662.class);
	/**
	 * Both flags are read once when the class loads, so a later change of log level does not
	 * affect this class.
	 */
	private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

	/**
	 * The key is the context passed to getMacros, but the value may be generated from a context
	 * that the mode config has merged into it.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R4Wt_A662>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	
	/**
	 * The cache and base-algorithm handle stay null here, so only members that don't use them,
	 * such as algoProps, can run on such an instance.
	 */
	public A_MM_1R4Wt_A662() {
		super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}
	
	public A_MM_1R4Wt_A662(final AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_1R4Wt_A662", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R4Wt_A662>>>>() {
			@Override 
			public RV<HashMap<Latency, List<MM_1R4Wt_A662>>> load(AlgoContext ax) {
				final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					// A rejected context gets an empty map with ALGO_CONFIG_FILTERED, and that
					// empty result is cached like any other.
					if (!ac.algoContextOk(ax)) {
						return RV.of(new HashMap<Latency, List<MM_1R4Wt_A662>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		
		// The cache loads lazily, so this field is set before any load can run through getMacros.
		this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
	}
	
	@Override
	protected AlgoProps algoProps() {
		final String name  = "A_MM_1R4Wt_A662";
		final PortCapability pc = PortCapability.portCap("1R4Wt");
		final List<String> tags = arrList();
		// The single dependency matches the one base type, 1R1W in role BASE, that the generator
		// asks for macro arrays.
		final List<String> deps = arrList("A_CM_1R1W");
		final List<TypeProps> typeProps = arrList(new TypeProps("1R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	// ********************************* extends AlgoBase<MM_1R4Wt_A662> ********************************* 
	
	@Override
	public RV<HashMap<Latency, List<MM_1R4Wt_A662>>> getMacros(AlgoContext ax) {
		// The permission check comes before the cache, so a disallowed context never triggers
		// generation or fills the cache.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_1R4Wt_A662>>(), allowed);
		}else{
			return mem.getUnchecked(ax);
		}
	}
	
	
	// ********************************* private methods ********************************* 

	private RV<HashMap<Latency, List<MM_1R4Wt_A662>>> genMacrosByStriding(final AlgoContext ctx) {
		// Each generation gets its own pool, which the finally block shuts down on success or
		// failure, and checked exceptions are rethrown unchecked.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			final RV<HashMap<Latency, List<MM_1R4Wt_A662>>> ret = genMacrosByStriding(ctx, es, nt);
			return ret;
		}catch (final Exception e) {
			throw Throwables.propagate(e);
		}finally{
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	private RV<HashMap<Latency, List<MM_1R4Wt_A662>>> genMacrosByStriding(final AlgoContext ctx,
			final ExecutorService executor, final int threadCount) throws Exception {
		final Frequency f = ctx.f;
		final Words w = ctx.w;
		final Bits b = ctx.b;
		final boolean efopt = ctx.efopt;
		final fn1<Object, MM_1R4Wt_A662> propFn = ctx.c.<MM_1R4Wt_A662>getPropFn(null, true);
		
		final HashMap<Latency, Aggregator<MM_1R4Wt_A662>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		
		// There is one map per thread index, so closures running on different workers never share
		// an aggregator and need no locking.
		final List<HashMap<Latency, Aggregator<MM_1R4Wt_A662>>> threadAggrs = Utils.newArrList(threadCount);
		for (int i = 0; i < threadCount; i++) {
			threadAggrs.add(new HashMap<Latency, Aggregator<MM_1R4Wt_A662>>());
		}
		final List<Diag> threadDiags = Utils.newArrList(threadCount);
		for (int i = 0; i < threadCount; i++) {
			threadDiags.add(Diag.NEW_EMPTY());
		}
		// Each slot starts at propMaxVal and is passed with its thread index to addToAggr and to
		// the efopt pruning.
		final List<Object> worstPropVals = Utils.newArrList(threadCount);
		for (int i = 0; i < threadCount; i++) {
			worstPropVals.add(ctx.c.propMaxVal());
		}
			
		final List<fn1<Void, Integer>> closures = Utils.newArrList();		
		final List<Future<RV<List<fn1<Void, Integer>>>>> futures = Utils.newLinkedList();
		
		// This loop body runs exactly once.
		for (int nCounter = 0; nCounter < 1; nCounter++) {
		// Bank counts are strided from 1 up to ctx.bcl.max(0).
		final BankCountStrider nStrider = new BankCountStrider(1, ctx.bcl.max(0));
		final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount, BankCountStrider>getAllStrides(nStrider);
		diag._addAll(nStrides.diag());
		
		for (final BankCount n : nStrides.rv()) {
			final Bits p = AlgoUtils.TAG_BITS(n);
			final NumBanks numBanks = new NumBanks(new BankCount[]{n});
			// A bank count the constraint rejects adds one BCL_NEVER_SATISFIED entry and gets no
			// task.
			if (!ctx.bcl.accepts(numBanks)) {diag._add(Diag.Msg.BCL_NEVER_SATISFIED);continue;}
			
			// The first phase only enumerates strides and builds closures, and no macro is
			// constructed inside these tasks.
			futures.add(executor.submit(new Callable<RV<List<fn1<Void, Integer>>>>(){ @Override public RV<List<fn1<Void, Integer>>> call(){
			final List<fn1<Void, Integer>> localClosures = Utils.newArrList();
			Diag localDiag = Diag.NEW_EMPTY();
			final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ctx.bnkt);
			final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().<WordsArray, WordsArrayStrider>getAllStrides(wsStrider);
			localDiag._addAll(wsStrides.diag());
			
			for (final WordsArray ws : wsStrides.rv()) {
				final Words wP = ws.max();
				
				// The strider gets b widened by the first matching scheme in the order ECC, HEC,
				// QEC, OEC, then parity, which adds one bit. For example, with only parity and b =
				// 32 it gets 33.
				final BitsStrider bPStrider = new BitsStrider(ctx.ecc.hasECC() ? add(b, ECC_BITS(b)).getValue() : ctx.ecc.hasHEC() ? add(b, HEC_BITS(b)).getValue() : ctx.ecc.hasQEC() ? add(b, QEC_BITS(b)).getValue() : ctx.ecc.hasOEC() ? add(b, OEC_BITS(b)).getValue() : ctx.ecc.hasParity() ? b.getValue()+1 : b.getValue());
				final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().<Bits, BitsStrider>getAllStrides(bPStrider);
				localDiag._addAll(bPStrides.diag());
				
				for (final Bits bP : bPStrides.rv()) {
					// The 2000-per-bit term sits outside the 1.6 factor and charges each widened
					// bit. For example, bP = 40 with b = 32 adds 2000 × 8 = 16000.
					final Double gateCount = add(mult(1.6D, add(add(add(add(1535.1794D, mult(36.50803D, D(n))), mult(60.721119D, D(bP))), mult(mult(1.21992D, D(n)), D(bP))), mult(mult(0.061526589D, D(bP)), D(f)))), mult(2000.0D, sub(D(bP), D(b))));

					// The closure captures this stride's values, and its integer argument picks
					// which thread's slots it reads and writes.
					localClosures.add(new fn1<Void, Integer>(){ @Override public Void invoke(final Integer threadIdx) {
					final HashMap<Latency, Aggregator<MM_1R4Wt_A662>> threadAggr = threadAggrs.get(threadIdx);
					final Diag threadDiag = threadDiags.get(threadIdx);
					final Object worstPropVal = worstPropVals.get(threadIdx);
					Object bestPropValNow = ctx.c.propZeroVal();
					
					String stride = "";
					// The summary is built only at debug level, so trace messages otherwise show
					// an empty stride.
					if (debug) {stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();L.debug("Generating one stride for params: " + stride);}
					
						// Because the count is fixed at 1, the else branch below, with its
						// zero-latency null placeholder, is never taken.
						final int type1Count = 1;

						HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1Map; {
						if (type1Count != 0) {
							// The base algorithm is queried with this stride's frequency, word
							// array and widened width bP.
							final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> typeRv = A_CM_1R1W_INSTANCE.getMacroArrays(ctx.assocFWB_A_CM(f, ws, bP, MM_1R4Wt_A662.type1_roles));
							type1Map = typeRv.rv();
							// The pruning compares against the running best value and this
							// thread's worst value, and it returns both the trimmed map and the
							// updated best.
							if (efopt) {
								final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pruned = removeWorserTypesNCalcBestPropVal(ctx.c, bestPropValNow, worstPropVal, type1Map, type1Count);
								type1Map = pruned.first(); bestPropValNow = pruned.second();
							}
							threadDiag._addAll(typeRv.diag());
						} else {
							final List<MacroArray<MacroLike>> nullList = Utils.<MacroArray<MacroLike>> newArrList(1); nullList.add(null);
							type1Map = Utils.hashMap(Arrays.asList(Latency.ZERO), nullList);
						}
					}
					// No base arrays means no macro for this stride.
					if (type1Map.size() == 0) {
						if (trace) L.trace("Constructed 0 new macros for stride " + stride); 
						return null;
					}
					if (trace) L.trace("Constructed type1_s " + type1Map.size());
							
					// One macro is built for each base array under every latency-list key.
					for (final List<MacroArray<MacroLike>> type1List : type1Map.values()) for (final MacroArray<MacroLike> type1 : type1List)
						{
						final MM_1R4Wt_A662 macro = new MM_1R4Wt_A662(algoRunner, ctx, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, 
							type1, type1Count);
						
						AlgoBase.<MM_1R4Wt_A662>addToAggr(ctx, threadAggr, macro, propFn, worstPropVals, threadIdx);
						}
					return null;
			}
			});
			}
			}
			
			return RV.of(localClosures, localDiag);
			
			}}));
			}
		}
				
		// Futures are drained in submission order, and a failure in any task surfaces here as an
		// ExecutionException.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futures.iterator();
		while (iter.hasNext()) {
			final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		
		// distribute the closures round-robin over the worker threads
		final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);
		int k = 0;
		for (int i = 0; i < threadCount; i++) {lClosures.add(new ArrayList<fn1<Void, Integer>>());}
		// For example, five closures on two threads give thread 0 the 1st, 3rd and 5th closures
		// and thread 1 the 2nd and 4th.
		for (final fn1<Void, Integer> c : closures) {lClosures.get(k++).add(c); k %= threadCount;}

		final List<Future<Void>> runFutures = Utils.newLinkedList();
		for (int i = 0; i < threadCount; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			// Each worker passes its fixed index tidx, which keeps every closure on that worker
			// confined to slot tidx.
			runFutures.add(executor.submit(new Callable<Void>(){ @Override public Void call(){
				for (final fn1<Void, Integer> c : cs) {c.invoke(tidx);}
					return null;
			}}));
		}
		final Iterator<Future<Void>> runIter = runFutures.iterator();
		while (runIter.hasNext()) {
			// Every worker must finish before the per-thread maps are merged below.
			final Future<Void> fut = runIter.next(); runIter.remove(); fut.get();
		}

		// Per-thread results are folded into the single aggr map only after all writers have
		// stopped.
		for (final HashMap<Latency, Aggregator<MM_1R4Wt_A662>> threadAggr : threadAggrs) {
			AlgoBase.<MM_1R4Wt_A662> addToAggr(ctx, aggr, threadAggr);
		}
		for (final Diag d : threadDiags) {diag._addAll(d);}

		return AlgoBase.<MM_1R4Wt_A662> aggrsToRes(aggr, diag);	
	}

}
