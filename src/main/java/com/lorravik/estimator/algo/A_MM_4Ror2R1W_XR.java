/*
 * Builds MM_4Ror2R1W_XR composites by pairing two 2R1W_A72 parts for each stride of bank count,
 * per-bank words array and padded bit width. getMacros first checks the runner's permission, then
 * serves results from a per-context cache. On a miss, the cache loader applies any mode AlgoConfig
 * filter or merge and then strides. Striding runs in two phases on a fresh thread pool. First, one
 * task per bank count enumerates word and bit strides into closures. Then the closures are dealt
 * round-robin to threadCount workers, and each worker indexes the per-thread aggregator, Diag and
 * worst-property lists by its own thread index. The per-thread results are merged at the end.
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

public final class A_MM_4Ror2R1W_XR extends AlgoBase<MM_4Ror2R1W_XR> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2R1W_XR.class);
	private static final boolean         trace               = L.isTraceEnabled();
	private static final boolean         debug               = L.isDebugEnabled();
	/**
	 * Memo of getMacros results keyed by AlgoContext, filled by the loader set in the AlgoRunner
	 * constructor; the no-arg constructor leaves this and the A72 instance null.
	 */
	private final        Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror2R1W_XR>>>> mem;
	/**
	 * Supplies both parts of each composite: macro arrays for type 1 and single macros for type 2.
	 */
	private final AlgoBase<MacroLike> A_MM_2R1W_A72_INSTANCE;

	public A_MM_4Ror2R1W_XR() {
		this.mem = null;
		this.A_MM_2R1W_A72_INSTANCE = null;
	}

	public A_MM_4Ror2R1W_XR(final AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader runs only on a cache miss. A mode config that rejects the context yields an
		// empty map with ALGO_CONFIG_FILTERED. Otherwise the context, merged if a config exists,
		// is strided, and the entry is still stored under the key originally passed to
		// getUnchecked.
		this.mem = this.algoRunner.newCache(this.getClass().getSimpleName(), false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror2R1W_XR>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_4Ror2R1W_XR>>> load(AlgoContext ax) {
				final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					if (!ac.algoContextOk(ax)) {
						return RV.of(new HashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		// Resolved once here, so every stride closure shares the same A72 instance.
		this.A_MM_2R1W_A72_INSTANCE = algoRunner.getAlgoInstance("A_MM_2R1W_A72");
	}

	@Override protected AlgoProps algoProps() {
		final String name = "A_MM_4Ror2R1W_XR";
		final PortCapability pc = PortCapability.portCap("4Ror2R1W");
		final List<String> tags = Utils.arrList("XR");
		final List<String> deps = Utils.arrList("A_MM_2R1W_A72");

		/** Ensure 2 X2R1W A72 macros are composed  **/
		final List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R1W_A72", new Roles("BASE")), new TypeProps("2R1W_A72", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	/**
	 * Results are memoized per algo context.
	 */
	@Override public RV<HashMap<Latency, List<MM_4Ror2R1W_XR>>> getMacros(final AlgoContext ax) {
		// A non-empty Diag from isAllowed rejects the context; it goes back with an empty map and
		// is never cached.
		final Diag allowed = this.algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap(), allowed);
		}
		// On a miss, getUnchecked invokes the loader and rethrows any failure as an unchecked
		// exception.
		return this.mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_4Ror2R1W_XR>>> genMacrosByStriding(final AlgoContext ax) {
		// Each uncached context gets its own pool. The finally block shuts the pool down even when
		// generation throws, and Throwables.propagate rethrows checked exceptions from futures
		// unchecked.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			final RV<HashMap<Latency, List<MM_4Ror2R1W_XR>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (final Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_4Ror2R1W_XR>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int threadCount) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efOpt = ax.efopt;

		final Utils.fn1<Object, MM_4Ror2R1W_XR> propFn = ax.c.getPropFn((MM_4Ror2R1W_XR) null, true);

		/** One aggregator per thread **/
		final HashMap<Latency, Aggregator<MM_4Ror2R1W_XR>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();

		// Slot i of aggrsPerThread, diagsPerThread and worstPropVals is read by the closures that
		// run with threadIdx i; each worst value starts at ax.c.propMaxVal().
		final List<HashMap<Latency, Aggregator<MM_4Ror2R1W_XR>>> aggrsPerThread = Utils.newArrList(threadCount);
		for (int i = 0; i < threadCount; i++) {
			aggrsPerThread.add(new HashMap());
		}

		final List<Diag> diagsPerThread = Utils.newArrList(threadCount);
		for (int i = 0; i < threadCount; i++) {
			diagsPerThread.add(Diag.NEW_EMPTY());
		}

		final List<Object> worstPropVals = Utils.newArrList(threadCount);
		for (int i = 0; i < threadCount; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		final List<Utils.fn1<Void, Integer>> allClosures = Utils.newArrList();
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> pendingFuts = Utils.newLinkedList();
		final int nPasses = 1;
		for (int pass = 0; pass < nPasses; pass++) {
			// Bank counts are strided from 1 up to ax.bcl.max(0). Each count is then checked
			// against the full bank-count limit, so a count the strider yields but bcl rejects
			// only adds BCL_NEVER_SATISFIED.
			final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			final RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for (final BankCount n : n_strides.rv()) {
				final NumBanks numBanks = new NumBanks(new BankCount[] { n });
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// Gate count is 2*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb +
				// 0.061526589bf). For example, n=1 and b=0 give 2*1571.68743 = 3143.37486, and
				// this value is shared by every macro of this bank count.
				final Double gateCount = ArithUtils.mult(2.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794d, ArithUtils.mult(36.50803d, AlgoUtils.D(n))), ArithUtils.mult(60.721119d, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992d, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589d, AlgoUtils.D(b)), AlgoUtils.D(f))));
				// Phase one: one task per accepted bank count enumerates word-array and bit
				// strides and returns closures; no macros are built yet.
				pendingFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						final List<Utils.fn1<Void, Integer>> localClosures = Utils.newArrList();
						final Diag localDiag = Diag.NEW_EMPTY();
						final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
						final RV<List<WordsArray>> ws_strides = A_MM_4Ror2R1W_XR.this.algoRunner.getStriderFactory().getAllStrides(ws_s);
						localDiag._addAll(ws_strides.diag());

						for (final WordsArray ws : ws_strides.rv()) {
							// wP, the largest entry of the words array, sizes the type-2 macro,
							// while type 1 gets the whole array ws.
							final Words wP = ws.max();
							// The width to stride from is b+1 plus the check bits of the first
							// protection found, tested in the order ECC, HEC, QEC, OEC. Parity
							// adds one bit, and no protection leaves b+1; for example, b=32 with
							// parity gives 34.
							final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.ECC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.HEC_BITS(ArithUtils.add(b, 1))).getValue()
									: ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.QEC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.OEC_BITS(ArithUtils.add(b, 1))).getValue()
											: ax.ecc.hasParity() ? ArithUtils.add(b, 1).getValue() + 1 : ArithUtils.add(b, 1).getValue());
							final RV<List<Bits>> bP_strides = A_MM_4Ror2R1W_XR.this.algoRunner.getStriderFactory().getAllStrides(bP_s);
							localDiag._addAll(bP_strides.diag());

							for (final Bits bP : bP_strides.rv()) {
								localClosures.add(new Utils.fn1<Void, Integer>() {
									// Runs on the phase-two worker whose index is passed in, so it
									// touches only that index's aggregator, Diag and worst
									// property value.
									@Override public Void invoke(final Integer threadIdx) {

										final HashMap<Latency, Aggregator<MM_4Ror2R1W_XR>> threadAggr = aggrsPerThread.get(threadIdx);
										final Diag threadDiag = diagsPerThread.get(threadIdx);
										final Object worstPropVal = worstPropVals.get(threadIdx);
										// When efOpt is set, each
										// removeWorserTypesNCalcBestPropVal call carries this
										// running value forward, so type-2 pruning sees the bound
										// left by type 1; it starts at the criterion's zero value.
										Object bPVTNow = ax.c.propZeroVal();
										// Built only under debug; otherwise trace messages show an
										// empty stride.
										String stride = "";
										if (debug) {
											stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
											L.debug("Generating one stride for params: " + stride);
										}
										final int type1_n = 1;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>>                  type1_s = null;
										if (type1_n != 0) {
											// Type 1 asks A72 for macro arrays over the full words
											// array ws at width bP, with type1_roles and this bank
											// count.
											final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv = A_MM_4Ror2R1W_XR.this.A_MM_2R1W_A72_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(f, ws, bP, MM_4Ror2R1W_XR.type1_roles, numBanks));
											type1_s = type1Rv.rv();
											if (efOpt) {
												final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair = A_MM_4Ror2R1W_XR.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = type1Pair.first();
												bPVTNow = type1Pair.second();
											}
											threadDiag._addAll(type1Rv.diag());
										} else {
											final List<MacroArray<MacroLike>> type1Default = Utils.newArrList(1); type1Default.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), type1Default);
										}
										// An empty type-1 set, whether from generation or pruning,
										// means no composite can exist for this stride, so type 2
										// is never requested.
										if (type1_s.size() == 0) {
											if (trace) { L.trace("Constructed 0 new macros for stride " + stride);  }
											return null;
										}
										if (trace) {
											L.trace("Constructed type1_s " + type1_s.size());
										}

										final int type2_n = 1;
										HashMap<Latency, List<MacroLike>>             type2_s = null;
										if (type2_n != 0) {
											// Type 2 asks for single A72 macros sized to wP rather
											// than the whole array.
											final RV<HashMap<Latency, List<MacroLike>>> type2Rv = A_MM_4Ror2R1W_XR.this.A_MM_2R1W_A72_INSTANCE.getMacros(ax.assocFWB_A_MM(f, wP, bP, MM_4Ror2R1W_XR.type2_roles, numBanks));
											type2_s = type2Rv.rv();
											if (efOpt) {
												final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair = A_MM_4Ror2R1W_XR.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = type2Pair.first();
												bPVTNow = type2Pair.second();
											}
											threadDiag._addAll(type2Rv.diag());
										} else {
											final List<MacroLike> type2Default = Utils.newArrList(1); type2Default.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, type2Default);
										}
										// Same early exit for an empty type-2 set, so the product
										// below always has both sides non-empty.
										if (type2_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										}
										if (trace) {
											L.trace("Constructed type2_s " + type2_s.size());
										}

										// Cartesian product across all latencies: every type-1
										// array is paired with every type-2 macro. For example, 3
										// arrays and 4 macros give 12 composites, each offered to
										// this thread's aggregator.
										for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											for (final MacroArray<MacroLike> type1 : type1_l) {
												for (final List<MacroLike> type2_l : type2_s.values()) {
													for (final MacroLike type2 : type2_l) {
														final MM_4Ror2R1W_XR macro = new MM_4Ror2R1W_XR(A_MM_4Ror2R1W_XR.this.algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n, type2, type2_n);
														AlgoBase.addToAggr(ax, threadAggr, macro, propFn, worstPropVals, threadIdx);
													}
												}
											}
										}
										return null;
									}
								});
							}
						}
						return RV.of(localClosures, localDiag);
					}
				}));
			}
		}

		// Waits on each phase-one future in submission order; an exception from any task surfaces
		// here through get.
		final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = pendingFuts.iterator();
		while (iter.hasNext()) {
			final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			allClosures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		/*
		 * Distribute allClosures evenly into $threadCount$
		 */
		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);
		int k = 0;
		for (int i = 0; i < threadCount; i++) {
			lClosures.add(new ArrayList());
		}
		// Round-robin deal: closure j goes to list j % threadCount, so 10 closures over 4 threads
		// give lists of 3, 3, 2 and 2.
		for (final Utils.fn1<Void, Integer> c : allClosures) {
			lClosures.get(k).add(c);
			k = (k + 1) % threadCount;
		}

		/*
		 * Pass of closures into futures will ensure
		 * 1. Evenly distribution
		 * 2. threadIdx is available
		 */
		final List<Future<Void>> futs = Utils.newLinkedList();
		// Phase two: one task per thread index runs its list serially, so no two tasks write to
		// the same per-thread aggregator or Diag.
		for (int i = 0; i < threadCount; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				@Override public Void call() {
					for (final Utils.fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}

		// Every worker must finish before merging, because the per-thread maps are still being
		// written until then.
		final Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			final Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		// Per-thread maps are folded into the single aggregator before aggrsToRes builds the final
		// latency map.
		for (final HashMap<Latency, Aggregator<MM_4Ror2R1W_XR>> perThreadAggr : aggrsPerThread) {
			this.addToAggr(ax, aggr, perThreadAggr);
		}
		for (final Diag perThreadDiag : diagsPerThread) {
			diag._addAll(perThreadDiag);
		}

		return this.aggrsToRes(aggr, diag);
	}
}
