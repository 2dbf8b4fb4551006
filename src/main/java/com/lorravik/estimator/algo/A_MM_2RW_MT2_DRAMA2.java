/*
 * Builds candidate two-port (2RW) memory macros. It strides over a bank count, a word-block size
 * and a padded bit width, and for each stride it combines component macros from three other
 * algorithm instances into a cross product. Results are cached per AlgoContext: getMacros checks
 * permission and then asks the cache, whose loader applies any mode config before calling
 * genMacrosByStriding. Generation runs in two phases on one thread pool. First, one task per bank
 * count enumerates strides and returns closures; then the closures are dealt round-robin to nt
 * workers. Each worker writes only to its own aggregator, diag and worst-value slot, and these are
 * merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.MT_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.bank_count;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.floor;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsStrider;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

public final class A_MM_2RW_MT2_DRAMA2 extends AlgoBase<MM_2RW_MT2_DRAMA2> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_MT2_DRAMA2.class);
	/**
	 * Both flags are read once at class load, so later changes to the logger level do not affect
	 * them.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Maps each requested AlgoContext to the generated macros grouped by latency, together with
	 * their diagnostics.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Instances built this way have no cache and no component algorithms; only the AlgoRunner
	 * constructor sets those up.
	 */
	public A_MM_2RW_MT2_DRAMA2() {
		super();
		this.mem = null;
		this.A_CM_1RW2p_INSTANCE = null;
		this.A_CM_1RW_INSTANCE = null;
		this.A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_2RW_MT2_DRAMA2(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache("A_MM_2RW_MT2_DRAMA2", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>> load(AlgoContext ax) {
						// If a mode config exists and rejects the context, an empty map with
						// ALGO_CONFIG_FILTERED is cached. Otherwise generation uses the merged
						// context, while the cache key stays the original ax.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>(),
										Diag.of(Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		// These lookup names match the dependency list declared in algoProps.
		A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_2RW_MT2_DRAMA2";
		PortCapability pc = PortCapability.portCap("2RW");
		List<String> tags = Utils.arrList("MT", "PSEUDO");
		List<String> deps = Utils.<String>arrList("A_CM_1RW2p", "A_CM_1RW",
				"A_CM_1R1W");
		// Declares three component types; 1RW2p has role BASE and the other two have role
		// UNDEFINED.
		List<TypeProps> typeProps = Utils.<TypeProps>arrList(new TypeProps("1RW2p",
				new Roles("BASE")), new TypeProps("1RW",
						new Roles("UNDEFINED")), new TypeProps("1R1W",
								new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>> getMacros(AlgoContext ax) {
		// Any diagnostic from isAllowed short-circuits with an empty map, and the cache is not
		// consulted for that context.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>> genMacrosByStriding(AlgoContext ax) {
		// A fresh pool is created for each cache load, and nt is the worker count paired with it.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
			// ones in RuntimeException, so the return below is never reached.
			Throwables.propagate(e);
			return null; /* to keep compiler happy */
		} finally {
			// The pool is shut down in finally, so it is released whether generation succeeds or
			// throws.
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA2>>> genMacrosByStriding(AlgoContext ax, ExecutorService es,
			int nt) throws Exception {

		boolean efopt = ax.efopt;

		Utils.fn1<Object, MM_2RW_MT2_DRAMA2> propFn = ax.c.getPropFn((MM_2RW_MT2_DRAMA2) null,
				true);

		// Final merged result; it is filled only after every worker has finished.
		HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA2>> aggr = Utils.newHashMap();

		Diag diag = Diag.NEW_EMPTY();
		
		// One aggregator map per worker index, so concurrent closures never share a map.
		List<HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA2>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA2>>());
		}

		List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		
		List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			// Each worker's worst value starts at propMaxVal and is then read by its closures
			// through tidx.
			worstPropVals.add(ax.c.propMaxVal());
		}
		
		List<fn1<Void, Integer>> closures = Utils.newArrList();
		
		List<Future<RV<List<fn1<Void, Integer>>>>> stripeFuts = Utils.newLinkedList();
		for (int ip = 0; ip < 1; ip++) {

			final Frequency frequency = ax.f;
			final Words words = ax.w;
			final Bits bits = ax.b;

			// Type1 components are requested at twice the target frequency.
			Frequency frequencyP = mult(frequency, 2);
			// Bank counts are strided between 2 and one more than ax.bcl.max(0).
			final BankCountStrider mStrider = new BankCountStrider(2, add(ax.bcl.max(0), 1));
			RV<List<BankCount>> mStrides = algoRunner.getStriderFactory().getAllStrides(mStrider);
			diag._addAll(mStrides.diag());

			for (final BankCount bankM : mStrides.rv()) {
				// Words are split over bankM - 1 banks; for example, 10000 words with bankM 3
				// gives ceil(10000 / 2) = 5000.
				final Words wordsP = ceil(words, sub(bankM, 1));
				// Each bank count becomes one task that only enumerates strides and builds
				// closures; no component macros are fetched here.
				stripeFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					@Override
					public RV<List<fn1<Void, Integer>>> call() {

						List<fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();
						
						// Word-block sizes are strided from 1024 up to the per-bank word count in
						// steps of 1024.
						WordsStrider wordsBlockStrider = new WordsStrider(1024, ceil(words, sub(bankM, 1)), 1024);
						RV<List<Words>> wordsBlockStrides = algoRunner.getStriderFactory().getAllStrides(wordsBlockStrider);
						diag._addAll(wordsBlockStrides.diag());
						
						for (final Words wordsBlock : wordsBlockStrides.rv()) {

							Words wordsPP = add(wordsP, wordsBlock);

							// Worked example with wordsP 5000 and block 1024: wordsPP = 6024,
							// bankN = floor(6024 / 1024) = 5, wordsMulN = 5120, wordsR = 904, and
							// bankR = ceil(904 / 1024) = 1. When wordsR is 0, bankR is also 0.
							BankCount bankN = bank_count(floor(wordsPP, wordsBlock));

							Words wordsMulN = mult(wordsBlock, bankN);
							Words wordsR = sub(wordsPP, wordsMulN);
							BankCount bankR = bank_count(ceil(wordsR, wordsBlock));

							// Continuing the example with bankM 3: wordsPPP = 1024 × 2 = 2048,
							// mtBits is computed from 5 + 1 - 1 = 5, and numBanks = 2 × 5 = 10.
							Words wordsPPP = mult(wordsBlock, sub(bankM, 1));
							Bits mtBits = MT_BITS(sub(add(bankN, bankR), 1));
							NumBanks numBanks = new NumBanks(
									mult(sub(bankM, 1), sub(add(bankN, bankR), 1)));
							// A stride whose total bank count the limit rejects is dropped before
							// any bit widths are strided.
							if (!ax.bcl.accepts(numBanks)) {
								diag._add(Msg.BCL_NEVER_SATISFIED);
								continue;
							}

							// The bit width is padded by the first protection found, checked in
							// the order ECC, HEC, QEC, OEC, then parity (which adds one bit); with
							// none of these the base width is used.
							BitsStrider bitsPStrider = new BitsStrider(ax.ecc.hasECC() ?
								add(bits, ECC_BITS(bits)).getValue() :
									(ax.ecc.hasHEC() ? add(bits, HEC_BITS(bits)).getValue() :
										(ax.ecc.hasQEC() ? add(bits, QEC_BITS(bits)).getValue() :
											(ax.ecc.hasOEC() ? add(bits, OEC_BITS(bits)).getValue() :
												(ax.ecc.hasParity() ? bits.getValue() + 1 : bits.getValue()))))
											);
							RV<List<Bits>> bitsPStrides = algoRunner.getStriderFactory().getAllStrides(bitsPStrider);
							diag._addAll(bitsPStrides.diag());
							
							for (final Bits bitsP : bitsPStrides.rv()) {

								// The closure captures all stride values and runs later on a
								// worker thread. The tidx it receives selects that worker's
								// aggregator, diag and worst value.
								closures.add(new fn1<Void, Integer>() {
									@SuppressWarnings("unchecked")
									public Void invoke(final Integer tidx) {
										
										HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA2>> aggr = aggrs.get(tidx);
										Diag diag = diags.get(tidx);
										Object worstPropVal = worstPropVals.get(tidx);
										
										// Starts at propZeroVal and is carried through the three
										// pruning calls, so each type's pruning sees the best
										// value left by the types before it.
										Object bestPropValNow = ax.c.propZeroVal();
										
										// The summary is built only when debug is on; otherwise
										// trace messages show an empty stride.
										String stride = "";
										if (debug) {
											stride = Utils.summaries(frequency, words, bits, bankM, wordsBlock, bitsP,
													frequencyP, wordsP, wordsPP, bankN, wordsMulN, wordsR, bankR,
													wordsPPP, mtBits, numBanks).toString();
											L.debug("Generating one stride for params: " + stride);
										}

										/* type1: S(1RW2p)A */
										int type1_n = bankM.intValue();
										HashMap<Latency, List<MacroLike>> type1_s = null;
										if (type1_n != 0) {

											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(
													ax.assocFWB_A_CM(frequencyP, wordsMulN, bitsP, bankN, MM_2RW_MT2_DRAMA2.type1_roles));
											type1_s = rv.rv();
											// With efopt, candidates go through
											// removeWorserTypesNCalcBestPropVal along with the
											// instance count and the current best and worst
											// values; the returned best value replaces
											// bestPropValNow.
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropValNow, worstPropVal, type1_s, type1_n);
												type1_s = pair.first();
												bestPropValNow = pair.second();
											}
											diag._addAll(rv.diag());
											
										}
										else {
											/* type1_n is zero so set the type1_s list to just contain one null element */
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											// The single null entry lets the nested loops below
											// run once for this type instead of not at all.
											type1_s = Utils.hashMap(Latency.ZERO, list);
										}
										// An empty map for any type empties the whole cross
										// product, so the closure stops before fetching the
										// remaining types.
										if (type1_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										}
										if (trace) {
											L.trace("Constructed type1_s " + type1_s.size());
										}

										/* type2: S(1RW)R */
										int type2_n = bankM.intValue() * bankR.intValue();
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if (type2_n != 0) {

											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(
													ax.assocFWB_A_CM(frequency, wordsR, bitsP, MM_2RW_MT2_DRAMA2.type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropValNow, worstPropVal, type2_s, type2_n);
												type2_s = pair.first();
												bestPropValNow = pair.second();
											}
											diag._addAll(rv.diag());
											
										}
										else {
											/* type2_n is zero so set the type2_s list to just contain one null element */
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

										/* type3: S(1R1W)_F|B */
										int type3_n = 2;
										HashMap<Latency, List<MacroLike>> type3_s = null;
										if (type3_n != 0) {

											// Type3 is requested at the base frequency, with
											// wordsPPP words and mtBits as its width.
											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(
													ax.assocFWB_A_CM(frequency, wordsPPP, mtBits, MM_2RW_MT2_DRAMA2.type3_roles));
											type3_s = rv.rv();
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropValNow, worstPropVal, type3_s, type3_n);
												type3_s = pair.first();
												bestPropValNow = pair.second();
											}
											diag._addAll(rv.diag());
											
										}
										else {
											/* type3_n is zero so set the type3_s list to just contain one null element */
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

										/*
										 * finally the cross product of macros in typeN_s[]
										 * weighted by typeN_n
										 */
										for (List<MacroLike> type1_l : type1_s.values()) {
											for (MacroLike type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														for (List<MacroLike> type3_l : type3_s.values()) {
															for (MacroLike type3 : type3_l) {
																MM_2RW_MT2_DRAMA2 macro = new MM_2RW_MT2_DRAMA2(algoRunner, ax,
																		frequency, words, bits, bankM, wordsBlock,
																		bitsP, frequencyP, wordsP, wordsPP, bankN,
																		wordsMulN, wordsR, bankR, wordsPPP, mtBits,
																		numBanks,

																		type1, type1_n, type2, type2_n, type3,
																		type3_n);
																// Passes worstPropVals and this worker's tidx
																// together with the worker's own aggregator.
																addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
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
		
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = stripeFuts.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			// Removing each future after reading it drops the reference. A task failure surfaces
			// from get as an ExecutionException and is propagated by the caller.
			iter.remove();
			closures.addAll(fut.get().rv());
			// A second get on a completed future returns the same result at once.
			diag._addAll(fut.get().diag());
		}
		
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt); 
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<fn1<Void, Integer>>());
		}
		// Closures are dealt round-robin; with 7 closures and nt 3, the workers receive 3, 2 and
		// 2.
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		List<Future<Void>> futs = Utils.newLinkedList();
		// One task per worker runs its closures in order with a fixed tidx, so each per-index slot
		// is touched by only one thread.
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				public Void call() throws Exception {
					for (fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					
					return null;
				}
			}));
		}
		
		// Every worker must finish before the per-worker aggregators are read below.
		Iterator<Future<Void>> futsIter = futs.iterator();
		while (futsIter.hasNext()) {
			Future<Void> fut = futsIter.next();
			futsIter.remove();
			fut.get();
		}
		
		// Merging happens on the calling thread after all workers are done, so it needs no
		// locking.
		for (HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA2>> aggrOne : aggrs) {
			addToAggr(ax, aggr, aggrOne);
		}
		
		// Per-worker diagnostics are added after the stride-enumeration diagnostics already
		// collected in diag.
		for (Diag diagOne : diags) {
			diag._addAll(diagOne);
		}

		// Converts the merged aggregators and the combined diagnostics into the latency-keyed
		// result that the cache stores.
		return aggrsToRes(aggr, diag);
	}
	
}
