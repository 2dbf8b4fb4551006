/*
 * Generates 2R1RW macros by pairing two kinds of A_MM_2R1W_A72 sub-macros for every bank count,
 * per-bank word split and padded bit width. getMacros checks permission and then serves results
 * from a per-context cache, whose loader applies any mode configuration before striding. Striding
 * runs in two parallel phases on a private thread pool. First, one task per bank count turns word
 * and bit strides into closures. Second, the closures are dealt round-robin to the threads, and
 * each thread writes into its own aggregator, diagnostics and worst-property slot, which are
 * merged once all threads finish.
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

/**
 * Generate memory macros for 2R1RW ports.
 *
 */
public final class A_MM_2R1RW_XR extends AlgoBase<MM_2R1RW_XR> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R1RW_XR.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	private final AlgoBase<MacroLike> A_MM_2R1W_A72_INSTANCE;

	public A_MM_2R1RW_XR() {
		super();
		this.mem = null;
		this.A_MM_2R1W_A72_INSTANCE = null;
	}

	/**
	 * Memoises results per AlgoContext, so a repeated context reuses the first computed result,
	 * including any filtered empty result.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1RW_XR>>>> mem;

	public A_MM_2R1RW_XR(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache("A_MM_2R1RW_XR", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1RW_XR>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_2R1RW_XR>>> load(AlgoContext ax) {
						// A mode configuration found for the mode, algorithm and depth can reject
						// the context outright (an empty map plus ALGO_CONFIG_FILTERED) or replace
						// it with a merged context before striding.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax))
								return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		this.A_MM_2R1W_A72_INSTANCE = this.algoRunner.getAlgoInstance("A_MM_2R1W_A72");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_2R1RW_XR";
		PortCapability pc = PortCapability.portCap("2R1RW");
		List<String> tags = Utils.arrList("XR");
		List<String> deps = Utils.arrList("A_MM_2R1W_A72");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R1W_A72", new Roles("BASE")),
				new TypeProps("2R1W_A72", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R1RW_XR>>> getMacros(AlgoContext ax) {
		// Any disallow diagnostic short-circuits before the cache, so refused contexts are neither
		// computed nor stored.
		Diag allowed = this.algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return this.mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_2R1RW_XR>>> genMacrosByStriding(final AlgoContext ax) {
		// The pool is created per uncached computation and always shut down in finally; checked
		// failures are rethrown unchecked through the cache loader.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_2R1RW_XR>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_2R1RW_XR>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
			throws Exception {
		final Frequency freq = ax.f;

		final Words words = ax.w;
		final Bits bits = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_2R1RW_XR> propFn = ax.c.getPropFn((MM_2R1RW_XR) null, true);
		HashMap<Latency, Aggregator<MM_2R1RW_XR>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// per-thread aggregators, diagnostics and worst property values
		final List<HashMap<Latency, Aggregator<MM_2R1RW_XR>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_2R1RW_XR>>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

		for (int pass = 0; pass < 1; pass++) {

			// Bank counts range from 1 up to the limit's maximum, with 0 passed to max as the
			// fallback value.
			final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));

			RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nStrider);
			diag._addAll(nStrides.diag());

			for (final BankCount bankCount : nStrides.rv()) {
				final NumBanks numBanks = new NumBanks(bankCount);
				// Counts the strider yields but the limit rejects are skipped, each adding
				// BCL_NEVER_SATISFIED.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// The gate count depends only on bank count, bits and frequency, so it is computed
				// once per bank count: twice the sum of a constant, a bank term, a bits term, a
				// banks-times-bits term and a bits-times-frequency term.
				final Double gateCount = ArithUtils.mult(2.0,
						ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
								ArithUtils.mult(36.50803, AlgoUtils.D(bankCount))),
								ArithUtils.mult(60.721119, AlgoUtils.D(bits))),
								ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(bankCount)), AlgoUtils.D(bits))),
								ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(bits)), AlgoUtils.D(freq))));

				// Phase one builds work without producing macros: each task returns one closure
				// per word-split and bit-width pair, together with the strider diagnostics.
				futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {

					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {

						List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

						WordsArrayStrider wordsStrider = new WordsArrayStrider(bankCount, words, ax.bnkt);

						RV<List<WordsArray>> wordsStrides = algoRunner.getStriderFactory().getAllStrides(wordsStrider);
						diag._addAll(wordsStrides.diag());
						for (WordsArray wordsArray : wordsStrides.rv()) {
							// Type-1 sub-macros use the whole per-bank word array, while type-2
							// uses only its largest entry.
							final Words wordsP = wordsArray.max();

							// The bit strides cover one bit more than requested, plus the check
							// bits for that widened width under the first matching ECC, HEC, QEC
							// or OEC mode, or one extra bit for parity; for example, 32 bits with
							// parity gives 34.
							BitsStrider bitsStrider = new BitsStrider(
									ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(bits, 1), AlgoUtils.ECC_BITS(ArithUtils.add(bits, 1))).getValue()
											: ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(bits, 1), AlgoUtils.HEC_BITS(ArithUtils.add(bits, 1))).getValue()
													: ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(bits, 1), AlgoUtils.QEC_BITS(ArithUtils.add(bits, 1))).getValue()
															: ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(bits, 1), AlgoUtils.OEC_BITS(ArithUtils.add(bits, 1))).getValue()
																	: ax.ecc.hasParity() ? ArithUtils.add(bits, 1).getValue() + 1
																			: ArithUtils.add(bits, 1).getValue());
							RV<List<Bits>> bitsStrides = algoRunner.getStriderFactory().getAllStrides(bitsStrider);
							diag._addAll(bitsStrides.diag());
							for (final Bits bitsP : bitsStrides.rv()) {
								closures.add(new Utils.fn1<Void, Integer>() {

									@Override
									public Void invoke(Integer tidx) {
										HashMap<Latency, Aggregator<MM_2R1RW_XR>> aggr = aggrs.get(tidx);
										Diag diag = diags.get(tidx);
										Object worstPropVal = worstPropVals.get(tidx);

										// Starts from the property's zero value and is raised by
										// each pruning step, so type-2 pruning accounts for the
										// best value already committed by type 1.
										Object bPVTNow = ax.c.propZeroVal();

										String stride = "";
										if (debug) {
											stride = Utils.summaries(freq, words, bits, bankCount, wordsArray, bitsP, wordsP,
													numBanks, gateCount).toString();
											L.debug("Generating one stride for params: " + stride);
										}
										int type1Count = 1;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1s = null;
										if (type1Count != 0) {
											// Type-1 sub-macros come as arrays keyed by latency
											// lists, built for the per-bank word array and the
											// type-1 roles.
											RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_MM_2R1W_A72_INSTANCE
													.getMacroArrays(ax.assocFWB_A_MM(freq, wordsArray, bitsP, MM_2R1RW_XR.type1_roles, numBanks));
											type1s = rv.rv();
											// When efopt is set, candidates that cannot beat this
											// thread's worst property value are dropped before the
											// cross product, which shrinks it.
											if (efopt) {
												Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(
														ax.c, bPVTNow, worstPropVal, type1s, type1Count);
												type1s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroArray<MacroLike>> list = Utils.newArrList(1);
											list.add(null);
											type1s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
										}
										// An empty type set after lookup or pruning means no macro
										// can be formed for this stride, so the closure returns
										// early.
										if (type1s.size() == 0) {
											if (trace)
												L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
										if (trace)
											L.trace("Constructed type1_s " + type1s.size());

										int type2Count = 1;
										HashMap<Latency, List<MacroLike>> type2s = null;
										if (type2Count != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2R1W_A72_INSTANCE.getMacros(
													ax.assocFWB_A_MM(freq, wordsP, bitsP, MM_2R1RW_XR.type2_roles, numBanks));
											type2s = rv.rv();
											if (efopt) {
												Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(
														ax.c, bPVTNow, worstPropVal, type2s, type2Count);
												type2s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type2s = Utils.hashMap(Latency.ZERO, list);
										}

										if (type2s.size() == 0) {
											if (trace)
												L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
										if (trace)
											L.trace("Constructed type2_s " + type2s.size());

										// Every surviving type-1 array is combined with every
										// surviving type-2 macro, so the macro count is the
										// product of the two candidate counts; each is added to
										// this thread's aggregator, with worstPropVals updated at
										// tidx.
										for (List<MacroArray<MacroLike>> type1List : type1s.values())
											for (MacroArray<MacroLike> type1 : type1List)
												for (List<MacroLike> type2List : type2s.values())
													for (MacroLike type2 : type2List) {
														MM_2R1RW_XR macro = new MM_2R1RW_XR(algoRunner, ax, freq, words, bits, bankCount,
																wordsArray, bitsP, wordsP, numBanks, gateCount, type1, type1Count, type2,
																type2Count);
														addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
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

		// Futures are drained in submission order; get blocks and rethrows any task failure, which
		// aborts the whole computation.
		for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext();) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// distribute the closures round-robin over the threads
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		}
		// Closures are dealt in turn, so with nt = 4 and 10 closures threads 0 and 1 receive three
		// each and threads 2 and 3 receive two.
		for (Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = ((k + 1) % nt);
		}

		List<Future<Void>> futs2 = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(tidx);
			// Phase two submits one task per thread index, and each task runs its closures
			// sequentially with that index.
			futs2.add(es.submit(new Callable<Void>() {

				@Override
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}

		// Waiting on every task guarantees that no thread is still writing its slot when the merge
		// below reads it.
		for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) {
			Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}

		// Per-thread aggregators and diagnostics are folded into the combined result only after
		// all threads have completed.
		for (HashMap<Latency, Aggregator<MM_2R1RW_XR>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}
		return aggrsToRes(aggr, diag);
	}
}
