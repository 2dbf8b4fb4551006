/*
 * Generates candidate MM_1R2M_M30 macros for one AlgoContext by pairing arrays from the A_CM_1RW
 * and A_CM_1R1W algorithms, and caches the result per context. getMacros checks permission first,
 * then the cache loader applies any mode config and calls genMacrosByStriding. Generation runs in
 * two pooled phases. In the first, one task per accepted bank count enumerates word arrays and
 * returns closures. In the second, the closures are dealt round-robin to nt workers, each writing
 * only to its own aggregator, diagnostic and worst-value slot, and once all workers finish these
 * slots are merged into one result keyed by latency.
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
import com.lorravik.estimator.algo.common.BankCountStrider;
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

public final class A_MM_1R2M_M30 extends AlgoBase<MM_1R2M_M30> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R2M_M30.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Memoizes results per context and is filled only through the loader built in the constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2M_M30>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and both dependency instances null; only the constructor taking an
	 * AlgoRunner sets them up, and getMacros relies on them.
	 */
	public A_MM_1R2M_M30() {
		mem = null; A_CM_1RW_INSTANCE = null; A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R2M_M30(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache(
				"A_MM_1R2M_M30", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2M_M30>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_1R2M_M30>>> load(AlgoContext ax) {
						// A config found by mode, algorithm name and rdepth can reject the
						// context, and then the empty result with ALGO_CONFIG_FILTERED is what
						// gets cached for it. Otherwise the config's settings are merged into the
						// context before generation, and with no config the context is used as
						// given.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if(ac != null) {
							if(!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<Latency, List<MM_1R2M_M30>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		// Dependency instances are fetched once here and shared by every stride closure.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override protected AlgoProps algoProps() {
		String name = "A_MM_1R2M_M30";
		PortCapability pc = PortCapability.portCap("1R2M");
		List<String> tags = Utils.arrList("MALLOC");
		List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("1RW", new Roles("BASE")),
				new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R2M_M30>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache lookup, so a refused context returns an empty
		// map with the refusal diagnostic and is never stored.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_1R2M_M30>>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R2M_M30>>> genMacrosByStriding(final AlgoContext ax) {
		// The pool lives for one generation only; the finally block shuts it down on success and
		// on failure, and any checked exception, including an ExecutionException from a worker, is
		// rethrown unchecked.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R2M_M30>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch(Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R2M_M30>>> genMacrosByStriding(final AlgoContext ax,
			ExecutorService es, final int nt)
			throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efOpt = ax.efopt;
		final Utils.fn1<Object, MM_1R2M_M30> propFn = ax.c.<MM_1R2M_M30>getPropFn(null, true);
		// aggr holds the merged result, while aggrs, diags and worstPropVals hold one slot per
		// worker index; each worker touches only the slot at its tidx, so the slots need no
		// locking.
		final HashMap<Latency, Aggregator<MM_1R2M_M30>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		final List<HashMap<Latency, Aggregator<MM_1R2M_M30>>> aggrs = Utils.newArrList(nt);
		for(int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R2M_M30>>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for(int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for(int i = 0; i < nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}
		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
		// This loop runs exactly once; bank counts are strided with 3 up to the bound from
		// ax.bcl.max(0).
		for(int type_n_p = 0; type_n_p < 1; type_n_p++) {
			BankCountStrider nStrider = new BankCountStrider(3, ax.bcl.max(0));
			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
			diag._addAll(nStrides.diag());
			for(final BankCount n : nStrides.rv()) {
				final NumBanks numBanks = new NumBanks(n);
				// Strides outside the bank count limit are skipped and recorded as
				// BCL_NEVER_SATISFIED.
				if(!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// gateCount depends only on n, b and f, so it is computed once per bank count and
				// shared by every word-array stride under it. It is a constant plus terms in n, in
				// b, in n times b and in b times f, all multiplied by 1.3.
				final Double gateCount =
					ArithUtils.mult(1.3,
						ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
							ArithUtils.mult(36.50803, AlgoUtils.D(n))),
							ArithUtils.mult(60.721119, AlgoUtils.D(b))),
							ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
							ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
				// In phase one each task only enumerates word arrays and builds closures; no
				// macros are generated until the closures run in phase two.
				strideFuts.add(
					es.submit(
						new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
							@Override public RV<List<Utils.fn1<Void, Integer>>> call() {
								List<Utils.fn1<Void, Integer>> strideClosures = Utils.newArrList();
								Diag strideDiag = Diag.NEW_EMPTY();
								final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
								RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(wsStrider);
								strideDiag._addAll(wsStrides.diag());
								for(final WordsArray ws : wsStrides.rv()) {
									// bP is the bit width for lg of the largest entry in ws and is
									// the width passed to the 1R1W arrays, while the 1RW arrays
									// get the full b.
									final Bits bP = AlgoUtils.bits(AlgoUtils.lg(ws.max()));
									strideClosures.add(
										new Utils.fn1<Void, Integer>() {
											@Override public Void invoke(Integer tidx) {
												HashMap<Latency, Aggregator<MM_1R2M_M30>> aggr = aggrs.get(tidx);
												Diag diag = diags.get(tidx);
												// The worst value is read once when the closure
												// starts and is used to prune both array sets.
												Object worstPropVal = worstPropVals.get(tidx);
												Object bPvtNow = ax.c.propZeroVal();
												String stride = "";
												if(debug) {
													stride = Utils.summaries(
														f, w, b,
														n, ws, bP, numBanks, gateCount).toString();
													L.debug("Generating one stride for params: " + stride);
												}
												// With the count fixed at 1, the else branch below
												// is never taken; it would put a single null array
												// at Latency.ZERO.
												int type1_n = 1;
												HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
												if(type1_n != 0) {
													RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1_rv =
														A_CM_1RW_INSTANCE.
															getMacroArrays(
																ax.assocFWB_A_CM(
																	f, ws, b, MM_1R2M_M30.type1_roles));
													type1_s = type1_rv.rv();
													// With efOpt set, arrays worse than the current
													// worst value are pruned and bPvtNow is updated,
													// which carries the partial best value from the 1RW
													// choice into the 1R1W pruning.
													if(efOpt) {
														Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1_p =
															removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
														type1_s = type1_p.first();
														bPvtNow = type1_p.second();
													}
													diag._addAll(type1_rv.diag());
												} else {
													List<MacroArray<MacroLike>> type1_l = Utils.<MacroArray<MacroLike>>newArrList(1);
													type1_l.add(null);
													type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), type1_l);
												}
												// If no 1RW arrays exist, or none remain after
												// pruning, this stride yields no macros and the 1R1W
												// arrays are never requested.
												if(type1_s.size() == 0) {
													if(trace) { L.trace("Constructed 0 new macros for stride " + stride); }
													return null;
												}
												if(trace) { L.trace("Constructed type1_s " + type1_s.size()); }
												int type2_n = 1;
												HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
												if(type2_n != 0) {
													RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type2_rv =
														A_CM_1R1W_INSTANCE.
															getMacroArrays(
																ax.assocFWB_A_CM(
																	f, ws, bP, MM_1R2M_M30.type2_roles));
													type2_s = type2_rv.rv();
													if(efOpt) {
														Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type2_p =
															removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type2_s, type2_n);
														type2_s = type2_p.first();
														bPvtNow = type2_p.second();
													}
													diag._addAll(type2_rv.diag());
												} else {
													List<MacroArray<MacroLike>> type2_l = Utils.<MacroArray<MacroLike>>newArrList(1);
													type2_l.add(null);
													type2_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), type2_l);
												}
												if(type2_s.size() == 0) {
													if(trace) { L.trace("Constructed 0 new macros for stride " + stride); }
													return null;
												}
												if(trace) { L.trace("Constructed type2_s " + type2_s.size()); }
												// Every 1RW array is paired with every 1R1W array
												// across all latency keys; for example, 3 and 4
												// arrays give 12 macros, each added to this worker's
												// aggregator along with the worst-value list and the
												// worker index.
												for(List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
													for(MacroArray<MacroLike> type1 : type1_l) {
														for(List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
															for(MacroArray<MacroLike> type2 : type2_l) {

																MM_1R2M_M30 m = new MM_1R2M_M30(algoRunner, ax, f, w, b, n, ws, bP, numBanks, gateCount, type1, type1_n, type2, type2_n);
																addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
															}
														}
													}
												}
												return null;
											}
										}
									);
								}
								return RV.of(strideClosures, strideDiag);
							}
						}
					)
				);
			}
		}
		// Futures are drained in submission order, and get blocks until each task finishes and
		// rethrows its failure. Removing entries drops references as the loop goes.
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
		while(iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.<List<Utils.fn1<Void, Integer>>>newArrList(nt);
		int k = 0;
		for(int i = 0; i < nt; i++) { lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>()); }
		// Deals closures round-robin: with nt = 2 and five closures, worker 0 runs closures 0, 2
		// and 4 and worker 1 runs 1 and 3.
		for(Utils.fn1<Void, Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % nt; }
		List<Future<Void>> closureFuts = Utils.newLinkedList();
		for(int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			closureFuts.add(
				es.submit(new Callable<Void>() {
						@Override public Void call() {
							for(Utils.fn1<Void, Integer> c : cs) { c.invoke(tidx); }
							return null;
						}
					}));
		}
		// Waiting on every worker before merging ensures that no slot is still being written.
		Iterator<Future<Void>> iter1 = closureFuts.iterator();
		while(iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		// Per-worker aggregators and diagnostics are folded into the shared result only after all
		// workers have stopped.
		for(HashMap<Latency, Aggregator<MM_1R2M_M30>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for(Diag d : diags) { diag._addAll(d); }
		return aggrsToRes(aggr, diag);
	}
}
