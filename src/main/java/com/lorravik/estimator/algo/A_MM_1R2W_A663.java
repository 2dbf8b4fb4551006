/*
 * Builds 1R2W memory macros for an AlgoContext by combining three 1R1W macros from the A_CM_1R1W
 * algorithm, and caches each context's result. getMacros checks the runner's permission and then
 * reads the cache. The cache loader applies any mode AlgoConfig filter or merge before striding.
 * Striding runs in two phases on one pool. First, one task per accepted bank count enumerates
 * word-array and bit-width strides and returns a closure for each (ws, bP) pair. Then the closures
 * are dealt round-robin to nt tasks, each writing only its own slot of the per-thread aggregator,
 * diagnostic and worst-value lists, and the slots are merged once all tasks finish.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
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

public final class A_MM_1R2W_A663 extends AlgoBase<MM_1R2W_A663> {
	private static final Logger L = LoggerFactory
			.getLogger(A_MM_1R2W_A663.class);
	/**
	 * These flags are read once at class load, so a logger level changed later does not switch the
	 * debug summaries or trace messages on or off.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * Memo of results per context, filled by the loader built in the runner constructor; it stays
	 * null with the no-argument constructor, so getMacros needs the runner constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A663>>>> mem;
	/**
	 * Supplies all three component macro sets: the first is read with getMacroArrays, the second
	 * and third with getMacros.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and the dependency instance null, so getMacros and striding need the other
	 * constructor.
	 */
	public A_MM_1R2W_A663() {
		super();
		this.mem = null;
		this.A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R2W_A663(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache("A_MM_1R2W_A663", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A663>>>>() {
					public RV<HashMap<Latency, List<MM_1R2W_A663>>> load(
							AlgoContext ax) {
						// A null config means no mode-specific rule applies, and the context is
						// used unchanged.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a,
								ax.rdepth);
						if (ac != null) {
							// A rejected context yields an empty map tagged ALGO_CONFIG_FILTERED
							// rather than an exception, so that empty answer is cached as well.
							if (!ac.algoContextOk(ax)) {
								return RV.of(
										new HashMap<Latency, List<MM_1R2W_A663>>(),
										Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							} else {
								// Striding sees the merged context, while the cache key stays the
								// caller's original context.
								ax = ac.mergedAlgoContext(ax);
							}
						}
						return genMacrosByStriding(ax);
					}
				});

		// Looked up by name, matching the single dependency declared in algoProps.
		this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike> getAlgoInstance("A_CM_1R1W");
	}

	/**
	 * Declares the 1R2W port capability, the A_CM_1R1W dependency and three 1R1W component types,
	 * one with role BASE and two UNDEFINED, matching the three A_CM_1R1W lookups made per stride.
	 */
	protected AlgoProps algoProps() {
		final String name  = "A_MM_1R2W_A663";
		final PortCapability pc   = PortCapability.portCap("1R2W");
		final List<String> tags = Utils.arrList("RL");
		final List<String> deps = Utils.arrList("A_CM_1R1W");
		final List<TypeProps> typeProps = Utils.arrList(
			new TypeProps("1R1W", new Roles("BASE")),
			new TypeProps("1R1W", new Roles("UNDEFINED")),
			new TypeProps("1R1W", new Roles("UNDEFINED")));

		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	/**
	 * A context the runner refuses gets an empty map with the refusal diagnostic and never reaches
	 * or fills the cache; otherwise getUnchecked loads on first request and reuses the entry,
	 * wrapping loader exceptions in Guava's UncheckedExecutionException.
	 */
	public RV<HashMap<Latency, List<MM_1R2W_A663>>> getMacros(AlgoContext ax) {
		Diag d = algoRunner.isAllowed(ax, this);
		if(!d.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_1R2W_A663>>(), d);
		}
		return mem.getUnchecked(ax);
	}

	/**
	 * Owns the pool for one load: the pool is created here and shut down in finally even when
	 * striding throws, and checked exceptions are rethrown unchecked by Throwables.propagate.
	 */
	private RV<HashMap<Latency, List<MM_1R2W_A663>>> genMacrosByStriding(
			AlgoContext ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils
				.<MM_1R2W_A663> createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		// nt sets the number of per-thread slots and phase-two tasks; it must be at least one
		// whenever any closure is produced, since closures are dealt by index modulo nt.
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R2W_A663>>> ret = genMacrosByStriding(
					ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	/**
	 * Phase one must finish before phase two starts, because closures are only distributed after
	 * every phase-one future has been collected.
	 */
	private RV<HashMap<Latency, List<MM_1R2W_A663>>> genMacrosByStriding(
			final AlgoContext ax, ExecutorService executor, final int nt)
			throws Exception {
		Frequency f = ax.f;
		Words w = ax.w;
		Bits b = ax.b;
		final boolean efopt = ax.efopt;
		fn1<Object, MM_1R2W_A663> propFn_ = ax.c
				.<MM_1R2W_A663> getPropFn(null, true);

		// The merged result. Closures never write it; they write their own slot of aggrs, which is
		// folded in here after phase two.
		final HashMap<Latency, Aggregator<MM_1R2W_A663>> aggr = Utils
				.<Latency, Aggregator<MM_1R2W_A663>> newHashMap();
		Diag diag = Diag.<MM_1R2W_A663> NEW_EMPTY();

		final List<HashMap<Latency, Aggregator<MM_1R2W_A663>>> aggrs = Utils
				.<HashMap<Latency, Aggregator<MM_1R2W_A663>>> newArrList(
						nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R2W_A663>>());
		}
		final List<Diag> diags = Utils.<Diag> newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.<MM_1R2W_A663> NEW_EMPTY());
		}

		// Each slot starts at the criterion's maximum value and is passed with the thread index to
		// addToAggr; a closure reads its slot once at the start for pruning.
		final List<Object> worstPropVals = Utils.<Object> newArrList(nt);
		for (int i = 0; i < nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		List<fn1<Void, Integer>> closures = Utils
				.<fn1<Void, Integer>> newArrList();

		List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils
				.<Future<RV<List<fn1<Void, Integer>>>>> newLinkedList();
		for (int iteration = 0; iteration < 1; iteration++) {
			// Bit width for the type2 component: twice b plus ECC_BITS(b), the same for every
			// stride.
			Bits bPP = ArithUtils.add(ArithUtils.add(b, b), AlgoUtils.ECC_BITS(b));

			// Bank counts run from 1 up to the limit's max(0), and each count accepted by bcl
			// becomes one phase-one task.
			BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount> getAllStrides(
					n_s);
			diag._addAll(n_strides.diag());

			for (BankCount n : n_strides.rv()) {
				// Tag width, used as the bit width of the type3 component.
				final Bits p = AlgoUtils.TAG_BITS(n);
				final NumBanks numBanks = new NumBanks(new BankCount[] { n });

				// A rejection is recorded in the diagnostics instead of failing, and the rejected
				// count gets no task.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Each task builds its own closures list and diagnostic, so tasks share no mutable
				// lists; both are returned through the future.
				futs.add(executor
						.<RV<List<fn1<Void, Integer>>>> submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
							@Override
							public RV<List<fn1<Void, Integer>>> call() {
								List<fn1<Void, Integer>> closures = Utils
										.<fn1<Void, Integer>> newArrList();
								Diag diag_ = Diag
										.<MM_1R2W_A663> NEW_EMPTY();

								WordsArrayStrider ws_s = new WordsArrayStrider(
										n, w, ax.bnkt);
								RV<List<WordsArray>> ws_strides = algoRunner
										.getStriderFactory()
										.<WordsArray> getAllStrides(ws_s);
								diag_._addAll(ws_strides.diag());

								for (WordsArray ws : ws_strides.rv()) {
									// wP is the largest entry of this word array and gives the
									// word count for the type2 and type3 components.
									Words wP = ws.max();

									// Sets the upper bit width for bP. ECC, HEC, QEC or OEC add
									// their extra bits, checked in that order with the first match
									// winning; parity adds one bit; otherwise b is used as is.
									BitsStrider bP_s = new BitsStrider(
											ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b))
													.getValue()
													: ax.ecc.hasHEC() ? ArithUtils
															.add(b,
																	AlgoUtils.HEC_BITS(b))
															.getValue()
															: ax.ecc
																	.hasQEC() ? ArithUtils
																	.add(b,
																			AlgoUtils.QEC_BITS(b))
																	.getValue()
																	: ax.ecc.hasOEC() ? ArithUtils
																			.add(b,
																					AlgoUtils.OEC_BITS(b))
																			.getValue()
																			: ax.ecc
																					.hasParity() ? b
																					.getValue() + 1
																					: b.getValue());
									RV<List<Bits>> bP_strides = algoRunner
											.getStriderFactory()
											.<Bits> getAllStrides(bP_s);
									diag_._addAll(bP_strides.diag());

									for (Bits bP : bP_strides.rv()) {
										// Gate estimate is 1.6 × (1535.1794 + 36.50803·n +
										// 60.721119·bP + 1.21992·n·bP + 0.061526589·bP·f) + 2000 ×
										// (bP − b), each value taken through D; with D values n=2,
										// bP=10, f=100, b=8 this gives 1.6 × 2301.3316 + 4000 ≈
										// 7682.13.
										Double gateCount = ArithUtils
												.add(ArithUtils
														.mult(1.600000,
																ArithUtils
																		.add(ArithUtils
																				.add(ArithUtils
																						.add(ArithUtils
																								.add(1535.179400,
																										ArithUtils
																												.mult(36.508030,
																														AlgoUtils.D(n))),
																								ArithUtils
																										.mult(60.721119,
																												AlgoUtils.D(bP))),
																						ArithUtils
																								.mult(ArithUtils
																										.mult(1.219920,
																												AlgoUtils.D(n)),
																										AlgoUtils.D(bP))),
																				ArithUtils
																						.mult(ArithUtils
																								.mult(0.061526589,
																										AlgoUtils.D(bP)),
																								AlgoUtils.D(f)))),
												ArithUtils
														.mult(2000.000000,
																ArithUtils
																		.sub(AlgoUtils
																				.D(bP),
																				AlgoUtils
																						.D(b))));
										// One closure per (ws, bP) pair, run in phase two with the
										// index of the slot it uses; its aggr and diag_ are that
										// thread's entries, not the merged ones.
										closures.add(new fn1<Void, Integer>() {
											public Void invoke(Integer tidx) {
												HashMap<Latency, Aggregator<MM_1R2W_A663>> aggr = aggrs
														.get(tidx);
												Diag diag_ = diags
														.get(tidx);
												Object worstPropVal = worstPropVals
														.get(tidx);
												// Starts at the zero value and is replaced by each
												// pruning step's result before the next, so type2
												// and type3 pruning see the value gathered from
												// earlier components.
												Object bestPropVal = ax.c
														.propZeroVal();

												// Strides
												String stride = "";
												// The summary string is built only when debug
												// logging is on.
												if (debug) {
													stride = Utils
															.summaries(
																	f,
																	w,
																	b,
																	n,
																	ws,
																	bP,
																	p,
																	wP,
																	bPP,
																	numBanks,
																	gateCount)
															.toString();
													L.debug("Generating one stride for params: "
															+ stride);
												}

												// Run Type1 construction
												// A_CM_1R1W w=ws b=bP
												boolean type1_b = true;
												final int type1_n = 1;
												HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;

												if (type1_b) {
													// Type1 asks A_CM_1R1W for macro arrays with words
													// ws and bits bP, keyed by latency lists.
													RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_MM_1R2W_A663.this.A_CM_1R1W_INSTANCE
															.getMacroArrays(
																	ax.<Object> assocFWB_A_CM(
																			f,
																			ws,
																			bP,
																			MM_1R2W_A663.type1_roles));
													type1_s = rv.rv();
													// With efopt, removes options judged worse against
													// this slot's worst value and returns the updated
													// best value; type1_n tells the pruning which
													// component position it handles.
													if (efopt) {
														Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = A_MM_1R2W_A663.this
																.removeWorserTypesNCalcBestPropVal(
																		ax.c,
																		bestPropVal,
																		worstPropVal,
																		type1_s,
																		type1_n);
														type1_s = pair
																.first();
														bestPropVal = pair
																.second();
													}
													diag_._addAll(rv
															.diag());
												} else {
													List<MacroArray<MacroLike>> list = Utils
															.<MacroArray<MacroLike>> newArrList(1);
													list.add(null);
													type1_s = Utils
															.hashMap(
																	Arrays.asList(Latency.ZERO),
																	list);
												}
												// An empty component set leaves no combination for
												// this stride, so the closure returns before the
												// later lookups.
												if (type1_s.size() == 0) {
													if (trace) {
														L.trace("Constructed 0 new macros for stride "
																+ stride);
													}
													return null;
												}
												if (trace) {
													L.trace("Constructed type1_s "
															+ type1_s.size());
												}

												// Run Type2 construction
												// A_CM_1R1W w=wP b=bPP
												boolean type2_b = true;
												final int type2_n = 2;
												HashMap<Latency, List<MacroLike>> type2_s = null;

												if (type2_b) {
													// Type2 uses words wP and the widened width bPP.
													RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R2W_A663.this.A_CM_1R1W_INSTANCE
															.getMacros(ax
																	.<Object> assocFWB_A_CM(
																			f,
																			wP,
																			bPP,
																			MM_1R2W_A663.type2_roles));
													type2_s = rv.rv();
													if (efopt) {
														Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = A_MM_1R2W_A663.this
																.removeWorserTypesNCalcBestPropVal(
																		ax.c,
																		bestPropVal,
																		worstPropVal,
																		type2_s,
																		type2_n);
														type2_s = pair
																.first();
														bestPropVal = pair
																.second();
													}
													diag_._addAll(rv
															.diag());
												} else {
													List<MacroLike> list = Utils
															.<MacroLike> newArrList(1);
													list.add(null);
													type2_s = Utils.hashMap(
															Latency.ZERO,
															list);
												}
												if (type2_s.size() == 0) {
													if (trace) {
														L.trace("Constructed 0 new macros for stride "
																+ stride);
													}
													return null;
												}
												if (trace) {
													L.trace("Constructed type2_s "
															+ type2_s.size());
												}

												// Run Type3 construction
												// A_CM_1R1W w=wP b=p
												boolean type3_b = true;
												final int type3_n = 3;
												HashMap<Latency, List<MacroLike>> type3_s = null;

												if (type3_b) {
													// Type3 uses words wP and the tag width p.
													RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R2W_A663.this.A_CM_1R1W_INSTANCE
															.getMacros(ax
																	.<Object> assocFWB_A_CM(
																			f,
																			wP,
																			p,
																			MM_1R2W_A663.type3_roles));
													type3_s = rv.rv();
													if (efopt) {
														Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = A_MM_1R2W_A663.this
																.removeWorserTypesNCalcBestPropVal(
																		ax.c,
																		bestPropVal,
																		worstPropVal,
																		type3_s,
																		type3_n);
														type3_s = pair
																.first();
														bestPropVal = pair
																.second();
													}
													diag_._addAll(rv
															.diag());
												} else {
													List<MacroLike> list = Utils
															.<MacroLike> newArrList(1);
													list.add(null);
													type3_s = Utils.hashMap(
															Latency.ZERO,
															list);
												}
												if (type3_s.size() == 0) {
													if (trace) {
														L.trace("Constructed 0 new macros for stride "
																+ stride);
													}
													return null;
												}
												if (trace) {
													L.trace("Constructed type3_s "
															+ type3_s.size());
												}

												// Builds every combination of one type1, one type2
												// and one type3 choice across all latency keys; for
												// example, 2, 3 and 4 options yield 24 macros.
												for (List<MacroArray<MacroLike>> type1_l : type1_s
														.values()) {
													for (MacroArray<MacroLike> type1 : type1_l) {
														for (List<MacroLike> type2_l : type2_s
																.values()) {
															for (MacroLike type2 : type2_l) {
																for (List<MacroLike> type3_l : type3_s
																		.values()) {
																	for (MacroLike type3 : type3_l) {
																		MM_1R2W_A663 m = new MM_1R2W_A663(
																				algoRunner,
																				ax,
																				f,
																				w,
																				b,
																				n,
																				ws,
																				bP,
																				p,
																				wP,
																				bPP,
																				numBanks,
																				gateCount,
																				type1,
																				type1_n,
																				type2,
																				type2_n,
																				type3,
																				type3_n);
																		// Passes this thread's map, the shared worst-value
																		// list and tidx, so the closure names only its own
																		// slot.
																		AlgoBase.<MM_1R2W_A663> addToAggr(
																				ax,
																				aggr,
																				m,
																				propFn_,
																				worstPropVals,
																				tidx);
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
								return RV.of(closures, diag_);
							}
						}));
			}
		}

		// Blocks on each phase-one future in submission order, and a failed task surfaces here as
		// ExecutionException; both get calls return the same completed result.
		for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs
				.iterator(); iter.hasNext();) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		List<List<fn1<Void, Integer>>> lClosures = Utils
				.<List<fn1<Void, Integer>>> newArrList(nt);
		// Round-robin dealing: with nt=3 and seven closures, slot 0 gets closures 0, 3 and 6, slot
		// 1 gets 1 and 4, and slot 2 gets 2 and 5.
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<fn1<Void, Integer>>());
		}
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		List<Future<Void>> runs = Utils.<Future<Void>> newLinkedList();
		// One phase-two task per slot, so each slot's aggregator, diagnostic and worst value are
		// used by a single task.
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			runs.add(executor.<Void> submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}

		// Waits for every phase-two task before merging, since the merge reads the per-thread
		// maps.
		for (Iterator<Future<Void>> iter = runs.iterator(); iter.hasNext();) {
			Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}

		// Folds each per-thread map into the merged map, then adds each per-thread diagnostic to
		// diag.
		for (HashMap<Latency, Aggregator<MM_1R2W_A663>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}

		// Turns the merged aggregators and diagnostics into the latency-keyed result that the
		// cache loader returns.
		return aggrsToRes(aggr, diag);
	}
}
