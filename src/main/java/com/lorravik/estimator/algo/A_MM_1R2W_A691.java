/*
 * Enumerates candidate MM_1R2W_A691 macros for one AlgoContext by striding over bank counts,
 * per-bank word arrays and widened bit widths, building each candidate from three kinds of
 * sub-macros requested from the A_CM_1R1W algorithm. Results are memoized per context in a cache
 * whose loader first applies the mode's AlgoConfig filter and merge. Generation runs in two phases
 * on a fresh thread pool. First, one task per accepted bank count expands its strides into
 * deferred closures. Then the closures are dealt round-robin to nt workers, each writing only into
 * the aggregator, diag and worst-property slot at its own thread index, and the slots are merged
 * at the end.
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

public final class A_MM_1R2W_A691 extends AlgoBase<MM_1R2W_A691> {
	private static final Logger L = LoggerFactory
			.getLogger(A_MM_1R2W_A691.class);
	/**
	 * Both flags are read once when the class loads, so changing the logger level later does not
	 * change what this class logs.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * Per-context memo of generated macros grouped by latency; a filtered or empty result is
	 * cached the same way as a full one.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A691>>>> mem;
	/**
	 * Source of all three kinds of sub-macro; it is fetched from the runner by the name listed in
	 * the deps of algoProps.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and the dependency unset; only the runner constructor prepares them for
	 * getMacros.
	 */
	public A_MM_1R2W_A691() {
		super();
		this.mem = null;
		this.A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R2W_A691(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = algoRunner
				.<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A691>>>> newCache(
						"A_MM_1R2W_A691", false,
						new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A691>>>>() {
							@Override
							public RV<HashMap<Latency, List<MM_1R2W_A691>>> load(
									AlgoContext ax) {
								// With no AlgoConfig for this mode, a and rdepth, the context is
								// used unchanged.
								final AlgoConfig ac = ModeConfig.getAlgoConfig(
										ax.mode, ax.a, ax.rdepth);
								if (ac != null) {
									// A rejected context is cached as an empty map carrying
									// ALGO_CONFIG_FILTERED, so it is not re-checked on the next
									// lookup.
									if (!ac.algoContextOk(ax)) {
										return RV.of(new HashMap<>(),
												Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
									} else {
										// Generation uses the merged context, while the cache key
										// stays the caller's original context.
										ax = ac.mergedAlgoContext(ax);
									}
								}
								return genMacrosByStriding(ax);
							}
						});
		this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike> getAlgoInstance(
				"A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R2W_A691";
		final PortCapability pc = PortCapability.portCap("1R2W");
		final List<String> tags = Utils.arrList("MT");
		final List<String> deps = Utils.arrList("A_CM_1R1W");

		// Three 1R1W sub-macro kinds, with roles BASE, BASE plus SPARE, and MT, in the same order
		// as type1, type2 and type3 in the generation loop.
		final List<TypeProps> typeProps = Utils.arrList(
				// type1
				new TypeProps("1R1W", new Roles("BASE")),
				// type2
				new TypeProps("1R1W", new Roles("BASE", "SPARE")),
				// type3
				new TypeProps("1R1W", new Roles("MT")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R2W_A691>>> getMacros(
			AlgoContext ax) {
		// The permission check runs before the cache lookup, so a disallowed context never
		// triggers generation or fills the cache.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R2W_A691>>> genMacrosByStriding(
			AlgoContext ax) {
		// Each generation gets its own pool, and the finally block shuts it down even when
		// generation throws. Checked exceptions are rethrown unchecked through
		// Throwables.propagate.
		final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			final RV<HashMap<Latency, List<MM_1R2W_A691>>> ret = genMacrosByStriding(
					ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R2W_A691>>> genMacrosByStriding(
			AlgoContext ax, ExecutorService es, int nt)
					throws Exception {

		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final fn1<Object, MM_1R2W_A691> propFn = ax.c
				.<MM_1R2W_A691> getPropFn(
						(MM_1R2W_A691) null, true);

		final HashMap<Latency, Aggregator<MM_1R2W_A691>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Each list gets exactly nt slots, one per worker index, so closures running on different
		// workers never share an aggregator, diag or worst value.
		final List<HashMap<Latency, Aggregator<MM_1R2W_A691>>> aggrs = 
				Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(Utils.newHashMap());
		}
		final List<Diag> diags = 
				Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		final List<Object> worstPropVals = 
				Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			// Every worst value starts at the property's maximum and is passed to addToAggr
			// together with the worker index.
			worstPropVals.add(ax.c.propMaxVal());
		}

		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		for (int rep = 0; rep < 1; rep++) {

			// Bank counts range from 1 up to the bank-count limit's max, with 0 as the argument to
			// max.
			BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory()
					.getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for (BankCount n : n_strides.rv()) {
				// p is the bit width used for the type3 (MT role) sub-macros, derived from the
				// bank count alone.
				Bits p = AlgoUtils.MT_BITS(n);
				final NumBanks numBanks = new NumBanks(n);
				// Counts the limit rejects add BCL_NEVER_SATISFIED and produce no task.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// Computes 1.3 × (1535.1794 + 36.50803·D(n) + 60.721119·D(b) + 1.21992·D(n)·D(b) +
				// 0.0615265890·D(b)·D(f)). For example, with D values 2, 32 and 1000, the sum is
				// 5598.197, giving about 7277.66.
				final Double gateCount = ArithUtils.mult(Double.valueOf(1.3d),
						ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double
						.valueOf(1535.1794d),
						ArithUtils.mult(Double.valueOf(36.50803d), AlgoUtils.D(n))),
						ArithUtils.mult(Double.valueOf(60.7211190d), AlgoUtils.D(b))),
						ArithUtils.mult(ArithUtils.mult(Double
								.valueOf(1.2199200d), AlgoUtils.D(n)), AlgoUtils.D(b))),
						ArithUtils.mult(ArithUtils.mult(Double
								.valueOf(0.0615265890d), AlgoUtils.D(b)), AlgoUtils.D(f))));

				// The task only enumerates the word and bit strides and returns closures; no
				// sub-macro is fetched until the second phase runs them.
				futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					@Override
					public RV<List<fn1<Void, Integer>>> call() {
						final List<fn1<Void, Integer>> closures = 
								Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

						final WordsArrayStrider ws_s = new WordsArrayStrider(n,
								w, ax.bnkt);
						RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory()
								.getAllStrides(ws_s);
						diag._addAll(ws_strides.diag());

						for (final WordsArray ws : ws_strides.rv()) {

							// wP, the largest entry of the word array, is the word count for both
							// type2 and type3.
							final Words wP = ws.max();

							// Widens b for the first error scheme that applies, checked in the
							// order ECC, HEC, QEC, OEC, then parity. Parity adds one bit (b = 32
							// gives 33), and with none of them set the start is b itself.
							final BitsStrider bP_s = new BitsStrider(ax.ecc
									.hasECC() ? ArithUtils.add(b,
											AlgoUtils.ECC_BITS(b)).getValue()
											: ax.ecc.hasHEC() ? ArithUtils.add(
													b, AlgoUtils.HEC_BITS(b)).getValue()
													: ax.ecc.hasQEC() ? ArithUtils.add(
															b, AlgoUtils.QEC_BITS(b)).getValue()
															: ax.ecc.hasOEC() ? ArithUtils.add(
																	b, AlgoUtils.OEC_BITS(b)).getValue()
																	: ax.ecc.hasParity() ? (b.getValue() + 1) : b.getValue());

							RV<List<Bits>> bP_strides = algoRunner.getStriderFactory()
									.getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());
							for (final Bits bP : bP_strides.rv()) {
								closures.add(new fn1<Void, Integer>() {
									@Override
									public Void invoke(final Integer tidx) {
										final HashMap<Latency, Aggregator<MM_1R2W_A691>> aggr = 
												aggrs.get(tidx);
										final Diag diag = diags.get(tidx);
										final Object worstPropVal = worstPropVals
												.get(tidx);
										// bPVTNow accumulates across the three types: each pruning
										// step returns a value that replaces it and feeds the next
										// type's pruning, so type1, type2, type3 must run in this
										// order.
										Object bPVTNow = ax.c.propZeroVal();
										String stride = "";
										if (debug) {
											stride = Utils.summaries(f, w, b, n, ws,
													bP, p, wP, numBanks, gateCount)
													.toString();
											L.debug("Generating one stride for params: "
													+ stride);
										}
										final int type1_n;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s;
										// The type counts (1, 1 and 3) are passed both to the
										// pruning step and to the MM_1R2W_A691 constructor.
										type1_n = 1;
										if (type1_n != 0) {
											final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE
													.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R2W_A691.type1_roles));
											type1_s = rv.rv();
											// Only with efopt are candidates pruned against the
											// running best value and this worker's worst value.
											if (efopt) {
												Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = 
														removeWorserTypesNCalcBestPropVal(
																ax.c,
																bPVTNow, worstPropVal,
																type1_s, type1_n);
												type1_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else { 
											List<MacroArray<MacroLike>> l = Utils.newArrList(1);
											l.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
										}
										// An empty type set means this stride yields no macro, so
										// the closure returns before requesting the remaining
										// types.
										if (type1_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride "
														+ stride);
											}
											return null;
										} else {
											if (trace) {
												L.trace("Constructed type1_s " + type1_s.size());
											}
										}

										final int type2_n;
										HashMap<Latency, List<MacroLike>> type2_s;
										type2_n = 1;
										if (type2_n != 0) {
											final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, bP,
															MM_1R2W_A691.type2_roles));

											type2_s = rv.rv();
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = 
														removeWorserTypesNCalcBestPropVal(
																ax.c,
																bPVTNow, worstPropVal,
																type2_s, type2_n);
												type2_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else { 
											List<MacroLike> l = Utils.newArrList(1);
											l.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, l);
										}
										if (type2_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride "
														+ stride);
											}
											return null;
										} else {
											if (trace) {
												L.trace("Constructed type2_s " + type2_s.size());
											}
										}

										final int type3_n;
										HashMap<Latency, List<MacroLike>> type3_s;
										type3_n = 3;
										if (type3_n != 0) {
											// Unlike type2, type3 uses the bit width p rather than
											// bP.
											final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, p,
															MM_1R2W_A691.type3_roles));

											type3_s = rv.rv();
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = 
														removeWorserTypesNCalcBestPropVal(
																ax.c,
																bPVTNow, worstPropVal,
																type3_s, type3_n);
												type3_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else { 
											List<MacroLike> l = Utils.newArrList(1);
											l.add(null);
											type3_s = Utils.hashMap(Latency.ZERO, l);
										}
										if (type3_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride "
														+ stride);
											}
											return null;
										} else {
											if (trace) {
												L.trace("Constructed type3_s " + type3_s.size());
											}
										}

										// Forms the full cross product over every latency key of
										// all three sets. For example, 2 type1 arrays, 3 type2 and
										// 4 type3 macros build 24 candidates.
										for (List<MacroArray<MacroLike>> type1_l : 
											type1_s.values()) {
											for (MacroArray<MacroLike> type1 : type1_l) {
												for (List<MacroLike> type2_l : 
													type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														for (List<MacroLike> type3_l : 
															type3_s.values()) {
															for (MacroLike type3 : type3_l) {
																final MM_1R2W_A691 m = 
																		new MM_1R2W_A691(
																				algoRunner,
																				ax, f, w, b, n, ws, bP, p, wP, 

																				numBanks, 
																				gateCount, 

																				type1, type1_n, type2, type2_n, type3, type3_n
																				);

																// Adds the candidate to this worker's aggregator,
																// using this worker's slot in worstPropVals.
																AlgoBase.addToAggr(ax, aggr, m,
																		propFn, worstPropVals, tidx);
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
						return RV.of(closures, diag);
					}
				}));
			}
		}
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter;
		// Futures are consumed in submission order. fut.get() rethrows a task's failure as
		// ExecutionException, which leaves the method and reaches the pool shutdown.
		for (iter = futs.iterator(); iter.hasNext();) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();

			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		List<List<fn1<Void, Integer>>> lClosures =  
				Utils.newArrList(nt);
		// k cycles through worker indices, so with nt = 3 closures 0..6 go to workers
		// 0,1,2,0,1,2,0. With nt of zero there is no list to receive a closure.
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<fn1<Void, Integer>>()); 
		}
		// distribute the closures round-robin over the worker threads
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		final List<Future<Void>> futs2 = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			// tidx is fixed per worker task, so every closure on that task writes into slot i
			// only.
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs2.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		Iterator<Future<Void>> iter1;
		// All workers must finish before the merge below reads their slots.
		for (iter1 = futs2.iterator(); iter1.hasNext();) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Per-worker aggregators and diags are folded into the shared ones, and aggrsToRes turns
		// the merged aggregator into the latency-keyed result.
		for (HashMap<Latency, Aggregator<MM_1R2W_A691>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}

		return aggrsToRes(aggr, diag);
	}
}
