/*
 * Generates 1R3W macro candidates. Each candidate combines an array of 1R1W macros with two
 * further 1R1W macros, both taken from the A_CM_1R1W algorithm, for every stride of bank count,
 * words split and padded bit width. Results are memoized per algorithm context in a cache whose
 * loader first applies the mode's algorithm config. Generation runs in two phases on a fresh
 * thread pool: one task per bank count builds closures for the words and bits strides, then the
 * closures are dealt round-robin to nt workers. Each worker writes only to its own aggregator map,
 * diagnostics and property slot, selected by its thread index, and the slots are merged once all
 * workers finish.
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

/*
 * Generates 1R3W macros built from 1R1W macros (one array of type1 macros and
 * two type2 macros per generated macro).
 */
public final class A_MM_1R3W_A309 extends AlgoBase<MM_1R3W_A309> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W_A309.class);
	/**
	 * Log levels are read once at class load, so later changes to the logger level do not switch
	 * trace or debug output on or off here.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * Memo of generated results keyed by algorithm context; a loaded entry is reused for equal
	 * contexts without regenerating.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_1R3W_A309>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and the 1R1W dependency null; only the runner-taking constructor wires them
	 * up.
	 */
	public A_MM_1R3W_A309() {
		super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R3W_A309(final AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_1R3W_A309", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_A309>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_1R3W_A309>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					// A context the config rejects yields an empty map carrying
					// ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
					if (!ac.algoContextOk(ax)) {
						return RV.of(new HashMap<Latency, List<MM_1R3W_A309>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					// The merged algorithm context is used for constructing
					// macros.
					ax = ac.mergedAlgoContext(ax);
				}

				// Runs with the merged context when a config exists, otherwise with the context as
				// given.
				return genMacrosByStriding(ax);
			}
		});
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R3W_A309";
		PortCapability pc = PortCapability.portCap("1R3W");
		List<String> tags = Utils.arrList("MT");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		// Both type entries are 1R1W, matching the single dependency that supplies the base array
		// and the other two macros.
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
				new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R3W_A309>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache lookup, so a disallowed context returns an
		// empty map with its diagnostic and is never stored.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_1R3W_A309>>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R3W_A309>>> genMacrosByStriding(AlgoContext ax) {

		// A new pool is created for every generation and shut down in the finally block even when
		// generation throws; checked exceptions are rethrown unchecked.
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		final int nt = pair.second();

		try {
			RV<HashMap<Latency, List<MM_1R3W_A309>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R3W_A309>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {

		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;

		final fn1<Object, MM_1R3W_A309> propFn = ax.c.getPropFn((MM_1R3W_A309) null, true);

		// The shared aggregator stays untouched while workers run; it only receives the per-thread
		// maps after all of them have been joined.
		final HashMap<Latency, Aggregator<MM_1R3W_A309>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		final List<HashMap<Latency, Aggregator<MM_1R3W_A309>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R3W_A309>>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		// Each thread slot starts at the property's maximum value; addToAggr receives this list
		// together with the thread index.
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		List<fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
		for (int rep = 0; rep < 1; rep++) {
			// Bank counts are strided from 1 up to the maximum the bank-count limit allows.
			BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());
			for (final BankCount n : n_strides.rv()) {
				NumBanks numBanks = new NumBanks(new BankCount[] { n });
				// A bank count the limit rejects is recorded as BCL_NEVER_SATISFIED and produces
				// no task.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// Gate count is four times a polynomial in n, b and f, built from n, b, n times b
				// and b times f terms; it uses the logical width b rather than the padded bP and
				// is shared by every macro of this bank count.
				final Double gateCount = ArithUtils.mult(Double.valueOf(4.0),
						ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
						ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
						ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
						ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
						ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));
				// Phase one: each task only enumerates strides and builds closures, so no
				// aggregator is touched here.
				rvFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {

					@Override
					public RV<List<fn1<Void, Integer>>> call() {
						List<fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

						WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
						RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
						diag._addAll(ws_strides.diag());
						for (final WordsArray ws : ws_strides.rv()) {
							// The largest part of the words split sizes the two type2 macros,
							// while the full split sizes the type1 array.
							final Words wP = ws.max();

							// The padded width uses the first scheme present in the order ECC,
							// HEC, QEC, OEC, parity; for example parity alone with b = 32 gives
							// 33, and no protection leaves 32.
							BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
									: (ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : (ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
											: (ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : (ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));
							RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());
							for (final Bits bP : bP_strides.rv()) {
								// One closure per words split and padded width; it runs later with
								// the index of whichever worker it is dealt to.
								closures.add(new fn1<Void, Integer>() {
									@Override
									public Void invoke(Integer tidx) {
										HashMap<Latency, Aggregator<MM_1R3W_A309>> aggr = aggrs.get(tidx);
										Diag diag = diags.get(tidx);
										Object worstPropVal = worstPropVals.get(tidx);
										// Under efopt this value is threaded through both pruning
										// calls, so the type2 pruning sees the bound left by the
										// type1 pruning.
										Object bPVTNow = ax.c.propZeroVal();

										String stride = "";
										if (debug) {
											stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
											L.debug("Generating one stride for params: " + stride);
										}

										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
										final int type1_n = 1;
										if (type1_n != 0) {
											RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE
													.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R3W_A309.type1_roles));
											type1_s = rv.rv();
											if (efopt) {
												Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c,
														bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = p.first();
												bPVTNow = p.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>> newArrList(1);
											list.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
										}
										// With no type1 array no macro can be built, so the stride
										// ends without aggregating anything.
										if (type1_s.size() == 0) {
											if (trace)
												L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if (trace)
												L.trace("Constructed type1_s " + type1_s.size());
										}

										HashMap<Latency, List<MacroLike>> type2_s = null;
										final int type2_n = 2;
										if (type2_n != 0) {
											// Type2 macros are single 1R1W macros sized to the
											// largest words part wP at width bP.
											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP,
													MM_1R3W_A309.type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
														worstPropVal, type2_s, type2_n);
												type2_s = p.first();
												bPVTNow = p.second();
											}

											diag._addAll(rv.diag());
										} else {
											List<MacroLike> list = Utils.<MacroLike> newArrList(1);
											list.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, list);
										}
										// An empty type2 set likewise ends the stride with nothing
										// aggregated.
										if (type2_s.size() == 0) {
											if (trace)
												L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if (trace)
												L.trace("Constructed type2_s " + type2_s.size());
										}

										// Construct macros from type1/type2
										for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											// Every type1 array is paired with every type2 macro;
											// the local aggr here is this worker's own map, not
											// the shared one.
											for (MacroArray<MacroLike> type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														MM_1R3W_A309 m = new MM_1R3W_A309(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n,
																type2, type2_n);
														addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
													}
												}
											}
										}
										return null;
									}
								});
							}
						}

						return RV.of(closures, diag);
					}
				}));
			}
		}
		// Phase one results are collected in submission order; get rethrows a task failure, which
		// the outer method propagates.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFuts.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		// Closures are dealt round-robin, for example nt = 3 and 7 closures give worker 0 closures
		// 0, 3 and 6, worker 1 closures 1 and 4, and worker 2 closures 2 and 5.
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		{
			int k = 0;
			for (int i = 0; i < nt; i++) {
				lClosures.add(new ArrayList<fn1<Void, Integer>>());
			}
			for (fn1<Void, Integer> c : closures) {
				lClosures.get(k).add(c);
				k = (k + 1) % nt;
			}
		}

		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			// Each worker gets a distinct index, so no two workers write to the same aggregator,
			// diagnostics or property slot.
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// Every worker is joined before merging, and a failure in any closure surfaces here.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Per-thread maps are folded into the shared aggregator and then turned into the
		// latency-keyed result with the combined diagnostics.
		for (HashMap<Latency, Aggregator<MM_1R3W_A309>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}

		return aggrsToRes(aggr, diag);
	}
}
