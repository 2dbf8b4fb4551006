/*
 * Enumerates candidate 1R4W macros for a design context by building each one from three groups of
 * smaller macros: one array of single-port 1RW macros, four 1RW macros and one 5R4W macro. Results
 * are cached per context. Work runs in two phases on one thread pool. First, one task per accepted
 * bank count expands word-array and bit-width strides into closures, one per (words array, width)
 * pair. Then the closures are dealt round-robin to nt workers. Each worker writes only to its own
 * aggregator, diagnostic and worst-value slot, and the slots are merged once every worker has
 * finished.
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

public final class A_MM_1R4W_1p_MT extends AlgoBase<MM_1R4W_1p_MT> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4W_1p_MT.class);
	/**
	 * Read once when the class loads, so a later change of log level does not affect the guarded
	 * logging below.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Per-context memo of the generated macros grouped by latency. Entries are filled by the
	 * loader in the AlgoRunner constructor, so the same context is generated only once.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_1p_MT>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_5R4W_INSTANCE;

	/**
	 * Leaves the cache and both dependency instances null, so getMacros on an instance built this
	 * way has no cache to read.
	 */
	public A_MM_1R4W_1p_MT() {
		mem = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_5R4W_INSTANCE = null;
	}

	public A_MM_1R4W_1p_MT(AlgoRunner ar) {
		super(ar);

		// The loader first consults the mode's AlgoConfig. A context the config rejects yields an
		// empty map carrying ALGO_CONFIG_FILTERED, without any generation. Otherwise generation
		// runs on the config-merged context.
		mem = this.algoRunner.newCache("A_MM_1R4W_1p_MT", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_1p_MT>>>>() {
			public RV<HashMap<Latency, List<MM_1R4W_1p_MT>>> load(AlgoContext ax) {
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

		// Fetched once here and shared by every closure. Type1 and type2 macros come from A_CM_1RW
		// and the type3 macro from A_CM_5R4W.
		A_CM_1RW_INSTANCE = ar.getAlgoInstance("A_CM_1RW");
		A_CM_5R4W_INSTANCE = ar.getAlgoInstance("A_CM_5R4W");
	}


	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R4W_1p_MT";
		PortCapability pc = PortCapability.portCap("1R4W");
		List<String> tags = Utils.arrList("MT");
		List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_5R4W");
		// Three type entries in the same order as type1, type2 and type3 in the generator: two 1RW
		// entries with role BASE and one 5R4W entry with role UNDEFINED.
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW", new Roles("BASE")),
				new TypeProps("1RW", new Roles("BASE")), new TypeProps("5R4W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}


	@Override
	public RV<HashMap<Latency, List<MM_1R4W_1p_MT>>> getMacros(AlgoContext ax) {
		// A non-empty Diag from the runner rejects the context with an empty result before the
		// cache is touched. Rejected contexts are therefore never stored.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R4W_1p_MT>>> genMacrosByStriding(AlgoContext ax) {
		// Each call gets its own pool and its thread count nt. The finally block shuts the pool
		// down whether generation returns or throws.
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();

		try {
			RV<HashMap<Latency, List<MM_1R4W_1p_MT>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions, for example the ExecutionException a Future.get rethrows from a
			// worker, are rethrown unchecked so the cache loader can surface them.
			throw Throwables.propagate(e);
		}
		finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}


	private RV<HashMap<Latency, List<MM_1R4W_1p_MT>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
			throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		// Property function used by addToAggr to rank generated macros.
		final fn1<Object, MM_1R4W_1p_MT> propfn = ax.c.getPropFn((MM_1R4W_1p_MT)null, true);

		HashMap<Latency, Aggregator<MM_1R4W_1p_MT>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// One aggregator, one Diag and one worst-value slot per worker, indexed by tidx. Each
		// worker writes only to its own slot, so they need no locking.
		final List<HashMap<Latency, Aggregator<MM_1R4W_1p_MT>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R4W_1p_MT>>());
		}

		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			diags.add(Diag.NEW_EMPTY());
		}

		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			worstPropVals.add(ax.c.propMaxVal());
		}


		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();

		for (int rep = 0 ; rep < 1 ; ++rep) {
			// Bank counts are strided starting from 1, with ax.bcl.max(0) as the other bound.
			BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nS);
			diag._addAll(nStrides.diag());

			for (final BankCount n : nStrides.rv()) {
				// Width passed to the type3 5R4W macro, derived from n + 3. For n = 4 it is
				// MT_BITS(7).
				final Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n, 3));

				final NumBanks numBanks = new NumBanks(n);
				// Strided counts that ax.bcl rejects are skipped, and the skip is recorded in
				// diag.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Runs on the pool only to build closures. No macros are generated until the
				// closures are run in the second phase.
				rvFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					public RV<List<fn1<Void, Integer>>> call() {
						List<fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

						WordsArrayStrider wsS = new WordsArrayStrider(n, w, ax.bnkt);
						RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsS);
						diag._addAll(wsStrides.diag());

						for (final WordsArray ws : wsStrides.rv()) {
							// Type2 and type3 macros are sized by wP, the largest entry of the
							// words array. Type1 receives the whole array ws.
							final Words wP = ws.max();

							// The bit strider is seeded with the data width plus the check bits of
							// the first scheme found, in order ECC, HEC, QEC, OEC, parity. Parity
							// adds exactly one bit, so b = 32 with parity seeds 33.
							BitsStrider bPS = new BitsStrider( (ax.ecc.hasECC()) ? 
									ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue():
										(ax.ecc.hasHEC()) ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue():
											(ax.ecc.hasQEC()) ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue():
												(ax.ecc.hasOEC()) ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue():
													(ax.ecc.hasParity()) ? b.getValue() + 1:
														b.getValue());
							RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
							diag._addAll(bPStrides.diag());

							for (final Bits bP : bPStrides.rv()) {
								closures.add(new fn1<Void, Integer>() {
									// tidx is supplied by the worker running this closure. It
									// selects which per-thread aggregator, Diag and worst value
									// this closure uses.
									public Void invoke(Integer tidx) {
										HashMap<Latency, Aggregator<MM_1R4W_1p_MT>> aggr = aggrs.get(tidx);
										Diag diag = diags.get(tidx);
										Object worstPropVal = worstPropVals.get(tidx);
										// Running property value for the parts picked so far. It
										// starts at zero and each efopt pruning step returns the
										// updated value for the next step.
										Object bPVTNow = ax.c.propZeroVal();

										String stride = "";
										// The stride summary is built only when debug is on.
										// Otherwise the trace messages below print an empty
										// stride.
										if (debug) {
											stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks).toString();
											L.debug("Generating one stride for params: " + stride);
										}

										final int type1_n = 1;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
										if (type1_n != 0) {
											RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>
											res = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R4W_1p_MT.type1_roles));
											type1_s = res.rv();

											// With efopt, removeWorserTypesNCalcBestPropVal prunes
											// the candidates against this thread's worst value,
											// taking the group size into account. It returns the
											// pruned map and the new running value.
											if (efopt) {
												Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
												p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(res.diag());
										} else {
											List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
										}
										// An empty group makes every combination impossible, so
										// the closure stops before querying the remaining types.
										if (type1_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
										if (trace) L.trace("Constructed type1_s " + type1_s.size());


										final int type2_n = 4;
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											// The four type2 macros are identical and share a
											// single lookup. type2_n = 4 tells pruning and the
											// constructor how many copies there are.
											RV<HashMap<Latency, List<MacroLike>>>
											res = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R4W_1p_MT.type2_roles));
											type2_s = res.rv();

											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object>
												p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(res.diag());
										} else {
											List<MacroLike> list = Utils.newArrList(1); list.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, list);
										}
										if (type2_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
										if (trace) L.trace("Constructed type2_s " + type2_s.size());


										final int type3_n = 1;
										HashMap<Latency, List<MacroLike>> type3_s = null;
										if (type3_n != 0) {
											// The type3 macro is sized by wP words and the width p
											// derived from the bank count.
											RV<HashMap<Latency, List<MacroLike>>>
											res = A_CM_5R4W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R4W_1p_MT.type3_roles));
											type3_s = res.rv();

											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object>
												p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
												type3_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(res.diag());
										} else {
											List<MacroLike> list = Utils.newArrList(1); list.add(null);
											type3_s = Utils.hashMap(Latency.ZERO, list);
										}
										if (type3_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
										if (trace) L.trace("Constructed type3_s " + type3_s.size());


										// Builds every combination of the three groups. For
										// example, 2 type1 arrays, 3 type2 macros and 1 type3
										// macro give 6 macros, each added to this worker's
										// aggregator.
										for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											for (MacroArray<MacroLike> type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														for (List<MacroLike> type3_l : type3_s.values()) {
															for (MacroLike type3 : type3_l) {
																MM_1R4W_1p_MT m =
																		new MM_1R4W_1p_MT(algoRunner,
																				ax, f,
																				w,
																				b,
																				n, ws, bP, p,
																				wP,


																				numBanks,


																				type1, type1_n,
																				type2, type2_n,
																				type3, type3_n);
																// worstPropVals is passed together with tidx so that
																// only this worker's slot is used.
																addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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
		// Waits for every closure-building task in submission order. Removing each Future drops
		// its reference once it has been read.
		for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFuts.iterator(); iter.hasNext();) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();

			// get() on a completed Future returns the same result again, so the second call does
			// not block.
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}


		// distribute the closures round-robin over the worker threads
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
		// With 5 closures and nt = 2, worker 0 gets closures 0, 2 and 4, and worker 1 gets
		// closures 1 and 3.
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0 ; i < nt ; ++i) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);

			futs.add(es.submit(new Callable<Void>() {
				public Void call() {
					// Each worker runs its closures in sequence with its own index, which keeps
					// the per-thread slots unshared.
					for (fn1<Void, Integer> c : cs) c.invoke(tidx);
					return null;
				}
			}));
		}
		// All workers must finish before merging. A worker failure surfaces here through get().
		for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
			Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}


		// Per-thread results are merged into one aggregator only now, after every worker has
		// finished writing.
		for (HashMap<Latency, Aggregator<MM_1R4W_1p_MT>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d: diags) diag._addAll(d);
		// Converts the merged per-latency aggregators and the combined diagnostics into the cached
		// result.
		return aggrsToRes(aggr, diag);
	}
}
