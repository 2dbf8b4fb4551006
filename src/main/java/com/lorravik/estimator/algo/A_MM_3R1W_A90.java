/*
 * Builds every MM_3R1W_A90 candidate for an AlgoContext and groups the results by latency. Results
 * are cached per context, and a mode-specific config can reject or rewrite the context before any
 * generation runs. Generation walks strides of two bank counts, a word distribution over an m×n
 * grid, and a padded bit width. For each stride it combines four parts fetched from the A_CM_1R1W
 * algorithm. The work runs in two parallel phases on a fresh pool: expand outer bank counts into
 * closures, then run those closures round-robin on nt workers, each owning a slot index into
 * shared per-thread lists merged at the end.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

public final class A_MM_3R1W_A90 extends AlgoBase<MM_3R1W_A90> {
	private final static Logger L = LoggerFactory.getLogger(A_MM_3R1W_A90.class);
	/**
	 * Both flags are read once when the class loads, so later changes to the logger level do not
	 * reach these guards.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Results are stored under the context passed to getMacros, even when the loader generates
	 * from a merged context.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A90>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * The no-arg constructor leaves the cache and the A_CM_1R1W dependency null; only the
	 * runner-taking constructor sets them.
	 */
	public A_MM_3R1W_A90() {
		super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_3R1W_A90(AlgoRunner algoRunner) {
		super(algoRunner);
		// When a config exists for (mode, a, rdepth), the context must pass algoContextOk and is
		// then replaced by the merged one. A rejected context yields an empty map with
		// ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
		mem = this.algoRunner.newCache("A_MM_3R1W_A90", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A90>>>>() {
            @Override
			public RV<HashMap<Latency, List<MM_3R1W_A90>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if(ac != null) {
					if (ac.algoContextOk(ax))
						ax = ac.mergedAlgoContext(ax);
					else
						return RV.of(Utils.newHashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
				}

				return genMacrosByStriding(ax);
			}
		});
		// The dependency is looked up by the same name listed in deps, and every closure fetches
		// its parts from it.
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_3R1W_A90";
		PortCapability pc = PortCapability.portCap("3R1W");
		List<String> tags = Utils.arrList("XR");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		// Four entries, all 1R1W with role BASE, one for each of the four parts (type1 to type4)
		// combined into every candidate.
		List<TypeProps> typeProps = Utils.arrList((new TypeProps("1R1W", new Roles("BASE"))), (new TypeProps("1R1W", new Roles("BASE"))), (new TypeProps("1R1W", new Roles("BASE"))), (new TypeProps("1R1W", new Roles("BASE"))));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_3R1W_A90>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache lookup, so a denied context never triggers
		// generation and is never cached; the caller gets the denial diag with an empty map.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(Utils.newHashMap(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_3R1W_A90>>> genMacrosByStriding(final AlgoContext ax) {
		// Each cache load gets its own pool, and the finally block always shuts it down. Guava's
		// propagate rethrows unchecked exceptions and errors as they are and wraps checked ones,
		// such as ExecutionException from fut.get, in a RuntimeException.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency,List<MM_3R1W_A90>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_3R1W_A90>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;

		// propfn is handed to every addToAggr call so candidates are compared by the property
		// chosen in ax.c.
		final Utils.fn1<Object, MM_3R1W_A90> propfn = ax.c.getPropFn((MM_3R1W_A90) null, true);
		HashMap<Latency, Aggregator<MM_3R1W_A90>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// per-thread aggregators, diagnostics and worst property values
		final List<HashMap<Latency, Aggregator<MM_3R1W_A90>>> aggrs = Utils.newArrList(nt);
		// Worker index tidx owns slot tidx of aggrs, diags and worstPropVals. Closures write only
		// to their own worker's slots, and the slots are merged after every worker has finished.
		for (int i = 0; i < nt; ++i)
			aggrs.add(new HashMap<>());
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i)
			diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0 ; i < nt; ++i)
			worstPropVals.add(ax.c.propMaxVal());

		final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

		{
			// Outer bank count m ranges from 1 up to the bound at index 0 of bcl; one phase-one
			// task is submitted per m.
			BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
			diag._addAll(m_strides.diag());
			for (final BankCount m : m_strides.rv()) {
				// collect the closures for each outer bank count in parallel
				strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();
						// The inner bank count n uses the bound at index 1. NumBanks is built as
						// [n, m], inner count first.
						BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(1));
						RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
						diag._addAll(n_strides.diag());
						for (final BankCount n : n_strides.rv()) {
							final NumBanks numBanks = new NumBanks(Utils.arrList(n, m));

							// Pairs the bank-count limits reject are skipped here, so no closure
							// is ever made for them.
							if (!ax.bcl.accepts(numBanks)) {
								diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
								continue;
							}

							// The form is 2·(c0 + c1·n·m + c2·b + c3·n·m·b + c4·b·f), with D
							// turning each value into a double. Doubling n with m, b and f fixed
							// changes only the two n·m terms.
							final Double gateCount = ArithUtils.mult(2.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(ArithUtils.mult(36.50803, AlgoUtils.D(n)), AlgoUtils.D(m))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(m)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
							// Each Words2DArray splits w over the m×n grid. The closure uses the
							// grid itself, its overall max wPP, its column maxima wc and its row
							// maxima wr.
							Words2DArrayStrider ws_s = new Words2DArrayStrider(m, n, w, ax.bnkt);
							RV<List<Words2DArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
							diag._addAll(ws_strides.diag());
							for (final Words2DArray ws : ws_strides.rv()) {
								final Words wPP = ws.max();
								final WordsArray wc = ws.cols_max();
								final WordsArray wr = ws.rows_max();

								// data bits plus the extra bits of the chosen error protection
								BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.ECC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.HEC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.QEC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.OEC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasParity() ? ArithUtils.add(b, 1).getValue() + 1 : ArithUtils.add(b, 1).getValue());
								// The width given to bP_s is b+1 plus the code bits of the first
								// protection kind found, checked in the order ECC, HEC, QEC, OEC,
								// parity. Parity adds just one bit, so with b=32 the base is
								// 33+1=34; with no protection it is 33.
								RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
								diag._addAll(bP_strides.diag());
								for (final Bits bP : bP_strides.rv()) {
									// The closure is only collected here, one per (m, n, ws, bP)
									// stride. It runs in phase two with the worker's index and
									// reads every stride value from the capture.
									closures.add(new Utils.fn1<Void,Integer>() {
										@Override
										public Void invoke(Integer tidx) {
											HashMap<Latency,Aggregator<MM_3R1W_A90>> aggr = aggrs.get(tidx);
											Diag diag = diags.get(tidx);
											Object worstPropVal = worstPropVals.get(tidx);

											// When efopt is set, bPVTNow is passed through the
											// four pruning calls in turn. Each call receives the
											// value left by the earlier ones and removes part
											// types that compare worse against the worker's
											// current worst value.
											Object bPVTNow = ax.c.propZeroVal();

											String stride = "";
											if (debug) {
												stride = Utils.summaries(f,w,b,m,n,ws,bP,wPP,wc,wr,numBanks,gateCount).toString();
												L.debug("Generating one stride for params: "+stride);
											}

											int type1_n = 1;
											HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
											if (type1_n != 0) {
												// type1 is a 2D macro array over the whole ws grid.
												// type2 uses the column maxima wc, type3 the row
												// maxima wr, and type4 a single macro of wPP words,
												// all at bP bits.
												RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_3R1W_A90.type1_roles));
												type1_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
													type1_s = p1.first();
													bPVTNow = p1.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<Macro2DArray<MacroLike>> l = Utils.<Macro2DArray<MacroLike>>newArrList(1);
												l.add((Macro2DArray<MacroLike>) null);
												type1_s = Utils.<List<Latency>, List<Macro2DArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), l);
											}

											// An empty map for any part means no combination can
											// form, so the closure stops before fetching the later
											// parts; those lookups are never made.
											if (type1_s.size() == 0) {
												if (trace) {
													L.trace("Constructed 0 new macros for stride "+stride);
												}
												return null;
											}
											if (trace) {
												L.trace("Constructed type1_s "+type1_s.size());
											}


											int type2_n = 1;
											HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
											if (type2_n != 0) {
												RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_3R1W_A90.type2_roles));
												type2_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
													type2_s = p1.first();
													bPVTNow = p1.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1);
												l.add((MacroArray<MacroLike>) null);
												type2_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), l);
											}

											if (type2_s.size() == 0) {
												if (trace) {
													L.trace("Constructed 0 new macros for stride "+stride);
												}
												return null;
											}
											if (trace) {
												L.trace("Constructed type2_s "+type2_s.size());
											}


											int type3_n = 1;
											HashMap<List<Latency>, List<MacroArray<MacroLike>>> type3_s = null;
											if (type3_n != 0) {
												RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wr, bP, MM_3R1W_A90.type3_roles));
												type3_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
													type3_s = p1.first();
													bPVTNow = p1.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1);
												l.add((MacroArray<MacroLike>) null);
												type3_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), l);
											}

											if (type3_s.size() == 0) {
												if (trace) {
													L.trace("Constructed 0 new macros for stride "+stride);
												}
												return null;
											}
											if (trace) {
												L.trace("Constructed type3_s "+type3_s.size());
											}


											int type4_n = 1;
											HashMap<Latency, List<MacroLike>> type4_s = null;
											if (type4_n != 0) {
												RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, bP, MM_3R1W_A90.type4_roles));
												type4_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
													type4_s = p1.first();
													bPVTNow = p1.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroLike> l = Utils.<MacroLike>newArrList(1);
												l.add((MacroLike) null);
												type4_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
											}

											if (type4_s.size() == 0) {
												if (trace) {
													L.trace("Constructed 0 new macros for stride "+stride);
												}
												return null;
											}
											if (trace) {
												L.trace("Constructed type4_s "+type4_s.size());
											}


											// Every latency group of every part is crossed with
											// every other. For example, part counts of 2, 3, 1 and
											// 2 give 12 candidates for this stride, all added to
											// this worker's aggregator.
											for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) {
												for (Macro2DArray<MacroLike> type1 : type1_l) {
													for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
														for (MacroArray<MacroLike> type2 : type2_l) {
															for (List<MacroArray<MacroLike>> type3_l : type3_s.values()) {
																for (MacroArray<MacroLike> type3 : type3_l) {
																	for (List<MacroLike> type4_l : type4_s.values()) {
																		for (MacroLike type4 : type4_l) {
																			MM_3R1W_A90 mm = new MM_3R1W_A90(algoRunner, ax, f, w, b, m, n, ws, bP, wPP, wc, wr, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n);
																			addToAggr(ax, aggr, mm, propfn, worstPropVals, tidx);
																		}
																	}
																}
															}
														}
													}
												}
											}

											return null;
										}
									});
								}
							}
						}
						return RV.of(closures, diag);
					}
				}));
			}
		}

		// Futures are drained in submission order; fut.get blocks until that bank count's closures
		// are ready and rethrows a failed task as ExecutionException.
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideIter = strideFuts.iterator();
		while (strideIter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = strideIter.next();
			strideIter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// distribute the closures round-robin over the threads
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		// Round-robin spreads the closures so counts differ by at most one: with nt=4 and 10
		// closures, workers 0 and 1 run 3 and workers 2 and 3 run 2.
		int k = 0;
		for (int i = 0; i < nt; ++i)
			lClosures.add(new ArrayList<>());
		for (Utils.fn1<Void,Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		// One task per worker index, so each tidx, and the slots it owns, is used by exactly one
		// task at a time. Phase one has fully finished on this pool by now.
		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}

		// Every worker must finish before the merge below reads the per-thread slots; a failure
		// surfaces here through get.
		Iterator<Future<Void>> iter = futs.iterator();
		while (iter.hasNext()) {
			Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}

		// Per-thread aggregators are folded into one, then per-thread diags join the stride diags
		// gathered in phase one before aggrsToRes builds the result.
		for (HashMap<Latency,Aggregator<MM_3R1W_A90>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}

		for (Diag d : diags)
			diag._addAll(d);
		return aggrsToRes(aggr, diag);
	}
}
