/*
 * Builds candidate MM_2R4W_dp_MT macros, grouped by Latency, by combining for each stride one
 * array of 2RW macros, one 2RW macro used with count 4 and one 6R4W macro, all taken from the
 * A_CM_2RW and A_CM_6R4W algorithms. getMacros checks permission and then reads a cache whose
 * loader applies any mode configuration and calls genMacrosByStriding. Generation runs in two
 * parallel phases on a pool created for each load. First, tasks for each bank count enumerate
 * word-array and bit-width strides into closures. Then the closures are dealt round robin to nt
 * workers, each filling its own aggregator, Diag and worst property value, which are merged at the
 * end.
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

public final class A_MM_2R4W_dp_MT extends AlgoBase<MM_2R4W_dp_MT> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R4W_dp_MT.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Memo table keyed by the full AlgoContext; each distinct context triggers one generation run
	 * through the loader built in the runner constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R4W_dp_MT>>>> mem;

	private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_6R4W_INSTANCE;

	/**
	 * Leaves the cache and both dependency instances null; only the runner constructor sets them
	 * up.
	 */
	public A_MM_2R4W_dp_MT() {
		this.mem = null;
		this.A_CM_2RW_INSTANCE = null;
		this.A_CM_6R4W_INSTANCE = null;
	}

	public A_MM_2R4W_dp_MT(AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader first looks up an AlgoConfig for the context's mode, algorithm name and
		// rdepth. A config that rejects the context yields an empty map carrying
		// ALGO_CONFIG_FILTERED, which the cache stores like any other result. An accepting config
		// replaces the context with its merged form before generation.
		this.mem = this.algoRunner.newCache("A_MM_2R4W_dp_MT", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R4W_dp_MT>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_2R4W_dp_MT>>> load(AlgoContext ax) {
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}

						// we support striding for this algo
						return genMacrosByStriding(ax);
					}
				});

		// Dependency instances are fetched from the runner by name; the names match the deps
		// declared in algoProps.
		this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
		this.A_CM_6R4W_INSTANCE = algoRunner.getAlgoInstance("A_CM_6R4W");
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_2R4W_dp_MT";
		final PortCapability pc = PortCapability.portCap("2R4W");
		List<String> tags = Utils.arrList("MT");
		List<String> deps = Utils.arrList("A_CM_2RW", "A_CM_6R4W");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("2RW", new Roles("BASE")),
				new TypeProps("2RW", new Roles("BASE")), new TypeProps("6R4W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R4W_dp_MT>>> getMacros(AlgoContext ax) {
		// Permission is checked on every call, before the cache, so a disallowed context returns
		// an empty map with the reason and is never stored; getUnchecked rethrows loader failures
		// as unchecked exceptions.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}

		// lookup in memo-table
		return mem.getUnchecked(ax);
	}

	/**
	 * Each load gets its own pool, which is shut down in finally whether generation returns or
	 * throws; checked exceptions from futures are rethrown unchecked through Throwables.propagate.
	 */
	private RV<HashMap<Latency, List<MM_2R4W_dp_MT>>> genMacrosByStriding(final AlgoContext ax) {
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_2R4W_dp_MT>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_2R4W_dp_MT>>> genMacrosByStriding(final AlgoContext ax,
			final ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_2R4W_dp_MT> propFn = ax.c.getPropFn((MM_2R4W_dp_MT) null, true);
		HashMap<Latency, Aggregator<MM_2R4W_dp_MT>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// To parallelize these for loops:
		// In sequential mode, two optimizations are performed as we
		// add a new macro to the aggregators:
		// 1. If Prop Fn is degenerate, then we won't add it
		// 2. If Prop Fn is worser as compared to one already in
		// Aggregator, then don't add it.
		//
		// To maintain the above two optimizations while
		// parallelizing the below for loops, we maintain one
		// Aggregator per thread per Latency-Value. Note that once
		// all threads finish successfully, we need to do one more
		// round of aggregation to compare across threads as well.

		final List<HashMap<Latency, Aggregator<MM_2R4W_dp_MT>>> aggrs = Utils.newArrList(nt);
		// State for each thread, indexed by tidx: each worker writes into its own aggregator map
		// and Diag, and each slot's worst property value starts at propMaxVal.
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_2R4W_dp_MT>>());
		}

		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}

		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		// This list of closures will be the same across all
		// threads. But, what will be unique to each thread is the
		// Aggregator, Diag etc. We can pass those as parameters to
		// each closure.

		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

		// Futures of the phase-one tasks, one per accepted bank count, each yielding that count's
		// closures and diagnostics.
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

		// try 1 stride each by iterating over the following
		// factors:
		for (int __ = 0; __ < 1; __++) {
			// find number of banks per macro (n) to try
			final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));

			// Side-effect: adding to diag
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for (final BankCount n : n_strides.rv()) {
				// Bit width for the 6R4W macro is derived from n plus 3; e.g. 4 banks give
				// MT_BITS(7).
				final Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n, 3));

				final NumBanks numBanks = new NumBanks(n);
				// A bank count the limit rejects gets BCL_NEVER_SATISFIED and no task. This runs
				// on the calling thread, and the tasks below keep their own Diag instead of this
				// one.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						final List<Utils.fn1<Void, Integer>> strideClosures = Utils.newArrList();
						final Diag diag = Diag.NEW_EMPTY();
						// Phase-one task: strides how the words w split across the n banks, then
						// pairs each split with every bit-width stride; it only builds closures
						// and fetches no macros itself.
						final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
						final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
						diag._addAll(ws_strides.diag());

						for (final WordsArray ws : ws_strides.rv()) {
							// wP, the largest per-bank word count in this split, sizes the type2
							// and type3 macros, while type1 is built from the whole array ws.
							final Words wP = ws.max();
							// The base width for bit striding follows the first ECC mode present:
							// ECC, HEC, QEC or OEC add their extra bits to b, parity adds one bit,
							// otherwise b stays as is; e.g. b = 32 with only parity gives 33.
							BitsStrider bP_s = new BitsStrider(
									ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
											: (ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
													: (ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b))
															.getValue()
															: (ax.ecc.hasOEC()
																	? ArithUtils.add(b, AlgoUtils.OEC_BITS(b))
																			.getValue()
																	: (ax.ecc.hasParity() ? b.getValue() + 1
																			: b.getValue())))));

							final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());
							for (final Bits bP : bP_strides.rv()) {

								// We take advantage
								// of the fact that
								// the closures look
								// exactly the same
								// irrespective of
								// the Aggregator,
								// Diag or tidx
								// (thread-id). We
								// inject these
								// parameters when
								// we loop through
								// the closures for
								// each thread
								// later.
								strideClosures.add(new Utils.fn1<Void, Integer>() {
									@Override
									public Void invoke(Integer tidx) {
										// These aggr and diag shadow the outer ones, so a closure
										// touches only the slots for the tidx it is invoked with,
										// and the same closure can run on any worker.
										final HashMap<Latency, Aggregator<MM_2R4W_dp_MT>> aggr = aggrs.get(tidx);
										final Diag diag = diags.get(tidx);
										Object worstPropVal = worstPropVals.get(tidx);
										// bPVTNow starts at propZeroVal and is threaded through
										// the three prune calls below, each taking the current
										// value and returning the updated one.
										Object bPVTNow = ax.c.propZeroVal();

										String stride = "";
										// The stride summary is built only at debug level;
										// otherwise the trace messages print an empty stride.
										if (debug) {
											stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks).toString();
											L.debug("Generating one stride for params: " + stride);
										}

										// ///////////////////////////////////////////////////////////
										// type1 loop
										// ///////////////////////////////////////////////////////////
										final int type1_n = 1;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
										if (type1_n != 0) {
											// type1 entries are MacroArrays of 2RW macros built
											// from the per-bank word counts ws, keyed by a list of
											// latencies.
											final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_2RW_INSTANCE
													.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP,
															MM_2R4W_dp_MT.type1_roles));
											type1_s = rv.rv();

											// PROP FN PRUNE:
											// side effect:
											// update bPVT.
											if (efopt) {
												// With efopt, the pruning helper filters the
												// candidates against this worker's worstPropVal and
												// the type count before the product is formed.
												final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(
														ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = pair.first();
												bPVTNow = pair.second();
											}
											diag._addAll(rv.diag());
										} else {
											final List<MacroArray<MacroLike>> list = Utils.newArrList(1);
											list.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
										}

										// An empty type set leaves no combination to build, so the
										// closure returns without adding any macro; the type2 and
										// type3 checks below do the same.
										if (type1_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										} else if (trace) {
											L.trace("Constructed type1_s " + type1_s.size());
										}

										// ///////////////////////////////////////////////////////////
										// type2 loop
										// ///////////////////////////////////////////////////////////
										final int type2_n = 4;
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											// type2 is one 2RW macro of wP words and bP bits, used
											// with count 4, so 4 is also what pruning receives.
											final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2RW_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, bP,
															MM_2R4W_dp_MT.type2_roles));
											type2_s = rv.rv();

											// PROP FN PRUNE:
											// side effect:
											// update bPVT.
											if (efopt) {
												final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(
														ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = pair.first();
												bPVTNow = pair.second();
											}
											diag._addAll(rv.diag());
										} else {
											final List<MacroLike> list2 = Utils.newArrList(1);
											list2.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, list2);
										}

										if (type2_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										} else if (trace) {
											L.trace("Constructed type2_s " + type2_s.size());
										}

										// ///////////////////////////////////////////////////////////
										// type3 loop
										// ///////////////////////////////////////////////////////////
										final int type3_n = 1;
										HashMap<Latency, List<MacroLike>> type3_s = null;
										if (type3_n != 0) {
											// type3 is a 6R4W macro of wP words and the p bits
											// derived from the bank count.
											final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_6R4W_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, p,
															MM_2R4W_dp_MT.type3_roles));
											type3_s = rv.rv();

											// PROP FN PRUNE:
											// side effect:
											// update bPVT.
											if (efopt) {
												final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(
														ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
												type3_s = pair.first();
												bPVTNow = pair.second();
											}
											diag._addAll(rv.diag());
										} else {
											final List<MacroLike> list3 = Utils.newArrList(1);
											list3.add(null);
											type3_s = Utils.hashMap(Latency.ZERO, list3);
										}

										if (type3_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										} else if (trace) {
											L.trace("Constructed type3_s " + type3_s.size());
										}

										// Every combination of one type1, one type2 and one type3
										// across all latency keys becomes a candidate; e.g. 2, 3
										// and 1 entries give 6 macros for this stride.
										for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											for (final MacroArray<MacroLike> type1 : type1_l) {
												for (final List<MacroLike> type2_l : type2_s.values()) {
													for (final MacroLike type2 : type2_l) {
														for (final List<MacroLike> type3_l : type3_s.values()) {
															for (final MacroLike type3 : type3_l) {
																MM_2R4W_dp_MT m = new MM_2R4W_dp_MT(algoRunner,
																		ax, f, w, b, n, ws, bP, p, wP, numBanks, type1,
																		type1_n, type2, type2_n, type3, type3_n);
																// Goes into this worker's aggregator; passing
																// worstPropVals with tidx lets the helper work with
																// this worker's worst value.
																AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals,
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
						return RV.of(strideClosures, diag);
					}
				}));
			}
		}

		// Waits for the phase-one tasks in submission order, so closures keep bank-count order.
		// get rethrows a task failure as ExecutionException, which ends generation, and removing
		// each future drops it once it has been consumed.
		for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter.hasNext();) {
			final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// Now that we have all the closures, we perform a round robin
		// to divide them across the threads.
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		}
		// Example with 7 closures and nt = 3: worker 0 gets closures 0, 3 and 6, worker 1 gets 1
		// and 4, and worker 2 gets 2 and 5.
		for (Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		final List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			// Phase two: each worker runs its share with a fixed tidx, so its aggregator and Diag
			// writes land in its own slots.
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
		// All workers must finish before the merge reads their aggregators; get surfaces any
		// worker's exception.
		for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
			final Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}

		// Merging the per-thread aggregators into aggr compares candidates across workers, since
		// no worker saw the others' results.
		for (HashMap<Latency, Aggregator<MM_2R4W_dp_MT>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}
		// aggrsToRes turns the merged aggregators and combined diagnostics into the latency-keyed
		// result.
		return aggrsToRes(aggr, diag);
	}

}
