/*
 * Enumerates candidate 2R1W macro configurations for a context by striding over bank counts,
 * per-bank word arrays and padded bit widths, and builds each candidate from three sub-macro sets
 * taken from two dependency algorithms. Results are cached per AlgoContext, and a cache miss
 * applies the mode's AlgoConfig filter and merge before generating on a fresh thread pool.
 * Generation runs in two phases: one task per bank count builds closures for every stride
 * combination, then those closures run round-robin on nt workers. Each worker writes only to its
 * own aggregator, diagnostics and worst-value slot, and these are merged into the latency-keyed
 * result at the end.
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

public final class A_MM_2R1W_A73 extends AlgoBase<MM_2R1W_A73> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_A73.class);
	/**
	 * Both flags are read once when the class loads, so changing the log level later does not
	 * switch the debug summaries or trace messages on or off.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Memoises generation per AlgoContext, so an equal context reuses the earlier result and its
	 * diagnostics instead of striding again.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A73>>>> mem;
	private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and both dependency instances null; only the runner constructor wires them.
	 */
	public A_MM_2R1W_A73() {
		this.mem = null;
		this.A_CM_2RW_INSTANCE = null;
		this.A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_2R1W_A73(final AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader returns an empty map tagged ALGO_CONFIG_FILTERED when the mode's config
		// rejects the context. Otherwise it generates from the config-merged context, or from the
		// context unchanged when no config exists.
		this.mem = this.algoRunner.newCache("A_MM_2R1W_A73", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A73>>>>() {
					@SuppressWarnings("javadoc")
					@Override
					public RV<HashMap<Latency, List<MM_2R1W_A73>>> load(AlgoContext ax) {
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}

				});
		// The dependency instances match the deps declared in algoProps: A_CM_2RW supplies the
		// type1 macro arrays and A_CM_1R1W supplies both type2 and type3.
		this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_2R1W_A73";
		PortCapability pc = PortCapability.portCap("2R1W");
		List<String> tags = Utils.arrList("DL");
		List<String> deps = Utils.arrList("A_CM_2RW", "A_CM_1R1W");
		// The three TypeProps line up with the three sub-macro types built in generation: one 2RW
		// in the BASE role and two 1R1W with UNDEFINED roles.
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("2RW", new Roles("BASE")),
				new TypeProps("1R1W", new Roles("UNDEFINED")), new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R1W_A73>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache lookup, so a disallowed context returns only
		// its diagnostics and never creates a cache entry.
		Diag allowed = this.algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return this.mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_2R1W_A73>>> genMacrosByStriding(final AlgoContext ax) {
		// Each generation gets its own pool, sized by the returned thread count nt. The finally
		// block shuts it down on success and on failure alike, and checked exceptions are rethrown
		// unchecked.
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_2R1W_A73>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_2R1W_A73>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es,
			int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final fn1<Object, MM_2R1W_A73> propFn = ax.c.getPropFn((MM_2R1W_A73) null, true);
		// This aggregator and diag are only filled after all workers finish. While closures run,
		// each one touches only the per-index entries of aggrs, diags and worstPropVals chosen by
		// its thread index, so no locking is needed.
		final HashMap<Latency, Aggregator<MM_2R1W_A73>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		final List<HashMap<Latency, Aggregator<MM_2R1W_A73>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			diags.add(Diag.NEW_EMPTY());
		}
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			// Each worker's worst value starts at the property maximum and is passed per index to
			// addToAggr when candidates are added.
			worstPropVals.add(ax.c.propMaxVal());
		}
		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		// The loop runs a single pass.
		for (int pass = 0; pass < 1; ++pass) {
			/* allow any 'n' strides */
			BankCountStrider n_s = new BankCountStrider(/* min */ 1, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
			diag._addAll(n_strides.diag());
			for (BankCount n : n_strides.rv()) {
				/* derive 'p' stride */
				final Bits p = AlgoUtils.TAG_BITS(n);
				final NumBanks numBanks = new NumBanks(n);
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// Gate count is 1.6 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
				// 0.061526589·b·f). It is computed once per bank count and shared by every
				// candidate built from that n.
				final Double gateCount = ArithUtils.mult(1.6,
						ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(new Double(1535.1794),
								ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))),
								ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
								ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
				// This task only enumerates strides and creates closures; no sub-macros are
				// requested until the closures run in the second phase.
				futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {

					@Override
					public RV<List<fn1<Void, Integer>>> call() {
						List<fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();
						/* allow any 'ws' strides */
						WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
						RV<List<WordsArray>> ws_strides = A_MM_2R1W_A73.this.algoRunner.getStriderFactory()
								.<WordsArray>getAllStrides(ws_s);
						diag._addAll(ws_strides.diag());
						for (WordsArray ws : ws_strides.rv()) {
							/* 'wP' stride is max of ws[i] */
							Words wP = ws.max();
							/* derive bP stride from 'b' */
							BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
							RV<List<Bits>> bP_strides = A_MM_2R1W_A73.this.algoRunner.getStriderFactory()
									.<Bits>getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());
							for (Bits bP : bP_strides.rv()) {
								closures.add(new fn1<Void, Integer>() {

									@SuppressWarnings("javadoc")
									@Override
									public Void invoke(Integer i) {
										HashMap<Latency, Aggregator<MM_2R1W_A73>> aggr = aggrs.get(i);
										Diag diag = diags.get(i);
										Object worstPropVal = worstPropVals.get(i);
										// bPVTNow starts at the property's zero and is threaded
										// through the type1, type2 and type3 pruning calls in that
										// order. Each call sees the value left by the previous
										// one, so the order of these blocks matters when efopt is
										// set.
										Object bPVTNow = ax.c.propZeroVal();
										String stride = "";
										if (debug) {
											stride = Utils
													.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount)
													.toString();
											L.debug("Generating one stride for params: " + stride);
										}
										final int type1_n;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
										type1_n = 1;
										if (type1_n != 0) {
											// type1 arrays use the per-bank word array ws and
											// padded width bP, type2 uses the widest bank wP with
											// bP, and type3 uses wP with the tag width p derived
											// from n.
											RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_MM_2R1W_A73.this.A_CM_2RW_INSTANCE
													.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP,
															MM_2R1W_A73.type1_roles));
											type1_s = rv.rv();
											if (efopt) {
												@SuppressWarnings("unchecked")
												Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = A_MM_2R1W_A73.this
														.removeWorserTypesNCalcBestPropVal(ax.c,
																bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroArray<MacroLike>> list = Utils.newArrList(1);
											list.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
										}
										// If any of the three sets is empty, whether none were
										// generated or efopt pruned them all, the stride yields no
										// macros and the closure returns at once.
										if (type1_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										}
										if (trace) {
											L.trace("Constructed type1_s " + type1_s.size());
										}
										final int type2_n;
										HashMap<Latency, List<MacroLike>> type2_s = null;
										type2_n = 2;
										if (type2_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2R1W_A73.this.A_CM_1R1W_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, bP,
															MM_2R1W_A73.type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												@SuppressWarnings("unchecked")
												Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = A_MM_2R1W_A73.this
														.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
																worstPropVal, type2_s, type2_n);
												type2_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, list);
										}
										if (type2_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										}
										if (trace) {
											L.trace("Constructed type2_s " + type2_s.size());
										}
										final int type3_n;
										HashMap<Latency, List<MacroLike>> type3_s = null;
										type3_n = 3;
										if (type3_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2R1W_A73.this.A_CM_1R1W_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, p,
															MM_2R1W_A73.type3_roles));
											type3_s = rv.rv();
											if (efopt) {
												@SuppressWarnings("unchecked")
												Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = A_MM_2R1W_A73.this
														.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
																worstPropVal, type3_s, type3_n);
												type3_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type3_s = Utils.hashMap(Latency.ZERO, list);
										}
										if (type3_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										}
										if (trace) {
											L.trace("Constructed type3_s " + type3_s.size());
										}
										// One macro is built for every combination across all
										// latency buckets. For example, 2 type1 arrays, 3 type2
										// and 1 type3 give 6 candidates, each added to this
										// worker's own aggregator.
										for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											for (MacroArray<MacroLike> type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														for (List<MacroLike> type3_l : type3_s.values()) {
															for (MacroLike type3 : type3_l) {
																MM_2R1W_A73 m = new MM_2R1W_A73(
																		A_MM_2R1W_A73.this.algoRunner, ax, f, w, b, n, ws,
																		bP, p, wP, numBanks, gateCount, type1, type1_n,
																		type2, type2_n, type3, type3_n);
																addToAggr(ax, aggr, m, propFn, worstPropVals, i);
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
		// Futures are drained in submission order; get() blocks until each task ends and rethrows
		// its failure, which aborts the whole generation.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; ++i) {
			lClosures.add(new ArrayList<>());
		}
		// Closures are dealt round-robin. With nt = 3 and 7 closures, thread 0 gets closures 0, 3
		// and 6, thread 1 gets 1 and 4, and thread 2 gets 2 and 5.
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		List<Future<Void>> futs2 = Utils.newLinkedList();
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs2.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (fn1<Void, Integer> c : cs) {
						// The list position, not the pool's actual thread, selects the aggregator
						// slot, so each slot is written by exactly one task.
						c.invoke(/* new thread index */ tidx);
					}
					return null;
				}
			}));
		}
		Iterator<Future<Void>> iter1 = futs2.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		// The per-worker aggregators and diagnostics are merged only after every worker future has
		// completed, so the merge sees final values.
		for (HashMap<Latency, Aggregator<MM_2R1W_A73>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}
		return aggrsToRes(aggr, diag);
	}

}
