/*
 * Generates 1R5Wc composite macros from one 1RW and two 1R1W sub-macro kinds, sweeping bank counts
 * and padded data widths in a thread pool. Results are cached per AlgoContext, and the cache
 * loader applies any mode-specific config filter before striding. Striding runs in two phases: one
 * task per bank count lists a closure per padded width, then the closures are dealt round-robin to
 * nt workers. Each worker writes into its own slot of the per-thread aggregator and diagnostic
 * lists, which are merged after all futures finish.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.bits;
import static com.lorravik.estimator.algo.common.AlgoUtils.lg;
import static com.lorravik.estimator.common.Latency.ZERO;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_1R5Wc_F1 extends AlgoBase<MM_1R5Wc_F1> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R5Wc_F1.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Memo of finished results keyed by AlgoContext, so a repeated request with an equal context
	 * skips the whole sweep; the loader that fills it is built in the runner-taking constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R5Wc_F1>>>> mem;
	/**
	 * Sub-algorithms that supply the 1RW data macros and the 1R1W macros; the runner-taking
	 * constructor looks them up once.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE, A_CM_1R1W_INSTANCE; 

	public A_MM_1R5Wc_F1() {
		mem = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R5Wc_F1(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_1R5Wc_F1", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R5Wc_F1>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_1R5Wc_F1>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					// A config that rejects the context yields an empty map with
					// ALGO_CONFIG_FILTERED, and the cache keeps that empty result like any other;
					// otherwise the context is replaced by its merged form before striding.
					if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_1R5Wc_F1>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					ax= ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R5Wc_F1";
		PortCapability pc = portCap("1R5Wc");
		List<String> tags = arrList("MT");
		List<String> deps = arrList("A_CM_1RW", "A_CM_1R1W"); 
		List<TypeProps> typeProps = arrList(new TypeProps("1RW", new Roles("BASE")), new TypeProps("1R1W", new Roles("TAG")), new TypeProps("1R1W", new Roles("MT")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R5Wc_F1>>> getMacros(AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		// Any diagnostic from the permission check returns an empty result at once, without
		// touching the cache.
		if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1R5Wc_F1>>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R5Wc_F1>>> genMacrosByStriding(final AlgoContext ax) {
		// The pool comes with its thread count nt, which also sizes the per-thread lists and the
		// round-robin deal.
		Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R5Wc_F1>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions from the futures are rethrown unchecked; the finally block shuts
			// the pool down on both success and failure.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R5Wc_F1>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
		final Frequency freq = ax.f;
		final Words words = ax.w;
		final Bits bits = ax.b;
		final boolean efOpt = ax.efopt;
		final fn1<Object, MM_1R5Wc_F1> propFn = ax.c.<MM_1R5Wc_F1>getPropFn(null, true);
		HashMap<Latency, Aggregator<MM_1R5Wc_F1>> aggr = newHashMap();

		Diag diag = Diag.NEW_EMPTY();
		// Per-thread state indexed by tidx, so each worker reads and writes its own aggregator and
		// diagnostic slot rather than one shared map.
		final List<HashMap<Latency, Aggregator<MM_1R5Wc_F1>>> threadAggrs = newArrList(nt);
		for (int i = 0; i < nt; i++) threadAggrs.add(new HashMap<Latency, Aggregator<MM_1R5Wc_F1>>());
		final List<Diag> threadDiags = newArrList(nt);
		for (int i = 0; i < nt; i++) threadDiags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = newArrList(nt);
		// Each worker's worst-value slot starts at the property's maximum value.
		for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

		List<fn1<Void,Integer>> closures = newArrList();
		final List<Future<RV<List<fn1<Void,Integer>>>>> strideFuts = newLinkedList();

		for (int once = 0; once < 1; once++) { // Single iteration
			Bits bitsOne = bits(1);
			// Bank counts run from 2 up to the bank-count limit's max, with 0 passed to max; the
			// runner's strider factory decides which counts in that range are visited.
			final BankCountStrider nStrider = new BankCountStrider(2, ax.bcl.max(0));
			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
			diag._addAll(nStrides.diag());
			// Phase one: each bank count becomes one task that only lists closures; no macro is
			// built until those closures run in phase two.
			for (final BankCount bankCount : nStrides.rv()) {
				// Derived once per bank count: address width from the count, words per bank from
				// ArithUtils.ceil of words over banks, and extraBanks from count plus five; if
				// extraBanks.intValue() is 9, the closures use 9 type1, 9 type2 and 54 type3
				// macros.
				final Bits addrBits = bits(lg(bankCount));
				final Words wordsP = ArithUtils.ceil(words, bankCount);
				final BankCount extraBanks = ArithUtils.add(bankCount, 5);
				final NumBanks numBanks = new NumBanks(bankCount);

				// Counts the limit rejects are skipped with BCL_NEVER_SATISFIED instead of
				// generating macros.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Gate count estimate
				final Double gateCount = ArithUtils.mult(1.3,
						ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, D(bankCount))), ArithUtils.mult(60.721119, D(bits))), ArithUtils.mult(ArithUtils.mult(1.21992, D(bankCount)), D(bits))), ArithUtils.mult(ArithUtils.mult(0.061526589, D(bits)), D(freq))));

				// gateCount is 1.3 times a sum of a constant, bank-count, bit-width, bank-by-bits
				// and bits-by-frequency terms; it is computed once per bank count and shared by
				// every padded width.
				strideFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
					@Override
					public RV<List<fn1<Void,Integer>>> call() {
						List<fn1<Void,Integer>> closures = newArrList();
						Diag diag = Diag.NEW_EMPTY();

						// Padded data width, including ECC/parity overhead
						final BitsStrider bitsStrider = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(bits, ECC_BITS(bits)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(bits, HEC_BITS(bits)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(bits, QEC_BITS(bits)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(bits, OEC_BITS(bits)).getValue() : ax.ecc.hasParity() ? bits.getValue() + 1 : bits.getValue());

						// The padded width starts at the data width plus the overhead of the first
						// enabled mode in the order ECC, HEC, QEC, OEC, parity; parity adds one
						// bit, so 32 data bits start at 33, and the strider yields the widths to
						// try.
						RV<List<Bits>> bitsStrides = algoRunner.getStriderFactory().getAllStrides(bitsStrider);
						diag._addAll(bitsStrides.diag());
						for (final Bits bitsPadded : bitsStrides.rv()) {
							// Each closure covers one pair of bank count and padded width, and
							// runs later under the worker's tidx.
							closures.add(new fn1<Void,Integer>() {
								@Override
								public Void invoke(Integer tidx) {
									HashMap<Latency, Aggregator<MM_1R5Wc_F1>> threadAggr = threadAggrs.get(tidx);
									Diag threadDiag = threadDiags.get(tidx);
									Object worstPropVal = worstPropVals.get(tidx);
									Object bestPropVal = ax.c.propZeroVal();

									String stride = "";
									if (debug) {
										stride = Utils.summaries(freq, words, bits, bankCount, bitsPadded, addrBits, wordsP, extraBanks, bitsOne, numBanks, gateCount).toString();
										L.debug("Generating one stride for params: "+stride);
									}

									// part-1. 1RW
									int type1_n = extraBanks.intValue();
									HashMap<Latency, List<MacroLike>> type1_s = null;
									// The three parts share one pattern: a nonzero count fetches
									// candidates for that role keyed by latency, while a zero
									// count puts a single null under latency ZERO so the cross
									// product below still runs once for that part.
									if (type1_n != 0) {
										RV<HashMap<Latency, List<MacroLike>>> result = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(freq, wordsP, bitsPadded, MM_1R5Wc_F1.type1_roles));
										type1_s = result.rv();
										if (efOpt) {
											// With efOpt, candidates are pruned against this
											// thread's worst value and the running best value, and
											// the returned best value carries into the next part's
											// pruning.
											Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
											type1_s = pair.first();
											bestPropVal = pair.second();
										}
										threadDiag._addAll(result.diag());
									} else {
										List<MacroLike> singleton = newArrList(1); singleton.add(null); // Sentinel: no macro of this type
										type1_s = hashMap(ZERO, singleton);
									}
									// An empty candidate map for any part means no macro can be
									// built for this stride, so the closure returns before
									// querying later parts.
									if (type1_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride "+stride);
										return null;
									}
									if (trace) L.trace("Constructed type1_s "+type1_s.size());

									// part-2. 1R1W
									int type2_n = extraBanks.intValue();
									HashMap<Latency, List<MacroLike>> type2_s = null;
									if (type2_n != 0) {
										// Type2 macros are as wide as the address bits, not the
										// data width.
										RV<HashMap<Latency, List<MacroLike>>> result = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(freq, wordsP, addrBits, MM_1R5Wc_F1.type2_roles));
										type2_s = result.rv();
										if (efOpt) {
											Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type2_s, type2_n);
											type2_s = pair.first();
											bestPropVal = pair.second();
										}
										threadDiag._addAll(result.diag());
									} else {
										List<MacroLike> singleton = newArrList(1); singleton.add(null); // Sentinel: no macro of this type
										type2_s = hashMap(ZERO, singleton);
									}
									if (type2_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride "+stride);
										return null;
									}
									if (trace) L.trace("Constructed type2_s "+type2_s.size());

									// part-3. 1R1W
									int type3_n = extraBanks.intValue() * 6;
									HashMap<Latency, List<MacroLike>> type3_s = null;
									if (type3_n != 0) {
										RV<HashMap<Latency, List<MacroLike>>> result = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(freq, wordsP, bitsOne, MM_1R5Wc_F1.type3_roles));
										type3_s = result.rv();
										if (efOpt) {
											Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type3_s, type3_n);
											type3_s = pair.first();
											bestPropVal = pair.second();
										}
										threadDiag._addAll(result.diag());
									} else {
										List<MacroLike> singleton = newArrList(1); singleton.add(null); // Sentinel: no macro of this type
										type3_s = hashMap(ZERO, singleton);
									}
									if (type3_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride "+stride);
										return null;
									}
									if (trace) L.trace("Constructed type3_s "+type3_s.size());

									// Cross product of all candidates of the three parts across
									// every latency bucket, so 3, 2 and 4 candidates build 24
									// macros for this stride.
									for (List<MacroLike> type1_l : type1_s.values()) {
										for (MacroLike type1 : type1_l) {
											for (List<MacroLike> type2_l : type2_s.values()) {
												for (MacroLike type2 : type2_l) {
													for (List<MacroLike> type3_l : type3_s.values()) {
														for (MacroLike type3 : type3_l) {
															// part-4. Create this macro
															MM_1R5Wc_F1 macro = new MM_1R5Wc_F1(algoRunner, ax, freq, words, bits, bankCount, bitsPadded, addrBits, wordsP, extraBanks, bitsOne, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);

															// part-5. Aggregate this macro in the result
															addToAggr(ax, threadAggr, macro, propFn, worstPropVals, tidx);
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
						return RV.of(closures, diag);
					}
				}));
			}
		}
		// Waits for each phase-one task in submission order, collecting its closures and
		// diagnostics; a failed task surfaces from get as an ExecutionException.
		Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = strideFuts.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
			iter.remove(); // Enable gc
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		List<List<fn1<Void,Integer>>> perThreadClosures = newArrList(nt);
		int idx = 0;
		for (int i = 0; i < nt; i++) perThreadClosures.add(new ArrayList<fn1<Void,Integer>>());
		// Round-robin deal: with nt of 2 and five closures, worker 0 gets closures 0, 2 and 4, and
		// worker 1 gets 1 and 3.
		for (fn1<Void,Integer> c : closures) {
			perThreadClosures.get(idx).add(c);
			idx = (idx + 1) % nt;
		}

		List<Future<Void>> futs = newLinkedList();
		// Phase two: each worker runs its chunk in order under a fixed tidx, and no other task
		// uses that tidx.
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<fn1<Void,Integer>> chunk = perThreadClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (fn1<Void,Integer> c : chunk) { c.invoke(tidx); }
					return null;
				}
			}));
		}
		Iterator<Future<Void>> futIter = futs.iterator();
		while (futIter.hasNext()) {
			Future<Void> fut = futIter.next();
			futIter.remove(); // enable gc
			// get blocks until that worker ends and rethrows any failure, so the merge below sees
			// only completed per-thread state.
			fut.get();
		}

		// The per-thread aggregators and diagnostics are folded into the single result only after
		// every worker has finished.
		for (HashMap<Latency, Aggregator<MM_1R5Wc_F1>> aggrEntry : threadAggrs) { addToAggr(ax, aggr, aggrEntry); }
		for (Diag threadDiagEntry : threadDiags) { diag._addAll(threadDiagEntry); }

		return aggrsToRes(aggr, diag);
	}

}
