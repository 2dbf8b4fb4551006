/*
 * Builds MM_1R1W_A60 candidate macros for a requested context by combining base 1RW macro arrays,
 * plain 1RW macros and 1R1W macros that two dependency algorithms supply. getMacros first checks
 * whether the runner allows this algorithm for the context, then reads a per-context cache whose
 * loader applies mode-config filtering and merging before calling the striding generator.
 * Generation runs on a fresh thread pool in two phases: one task per accepted bank count turns
 * word and bit strides into deferred closures, and those closures are then dealt round-robin to
 * per-thread workers. Each worker writes only to its own aggregator, diagnostic and worst-property
 * slot, and these are merged into one result at the end.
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
 * Builds MM_1R1W_A60 macros out of 1RW's and 1R1W's
 */
public final class A_MM_1R1W_A60 extends AlgoBase<MM_1R1W_A60> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A60.class);
	/**
	 * Both flags are read once when the class loads, so changing the log level later does not turn
	 * the debug summaries or trace messages on or off.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Memoizes the full generation result per AlgoContext, so repeated requests for the same
	 * context reuse the latency-keyed macro lists and diagnostics.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A60>>>> mem;

	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and both dependency algorithms unset; only the constructor that takes an
	 * AlgoRunner prepares them for generating macros.
	 */
	public A_MM_1R1W_A60() {
		mem = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R1W_A60(final AlgoRunner algoRunner) {
		super(algoRunner);

		mem = this.algoRunner.newCache(getClass().getSimpleName(), false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A60>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_1R1W_A60>>> load(AlgoContext ax) {
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							// A context that the mode config rejects yields an empty map with
							// ALGO_CONFIG_FILTERED, and that result is cached under the key like
							// any other.
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<Latency, List<MM_1R1W_A60>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							// Generation uses the merged context, but the cache entry stays keyed
							// by the context the caller passed in.
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});

		// Looked up by the same names listed as deps in algoProps; the two instances supply the
		// component macros for each stride.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		// Declares the name, the 1R1W port capability, the MT tag, the two dependency algorithms
		// and three component type entries: 1RW as BASE, 1RW as BASE plus SPARE, and 1R1W as MT.
		return new AlgoProps( //
				/* name */"A_MM_1R1W_A60", //
				/* portCapability */PortCapability.portCap("1R1W"), //
				true, //
				/* tags */Utils.arrList("MT"), //
				/* deps */Utils.arrList("A_CM_1RW", "A_CM_1R1W"), //
				/* typeProps */Utils.arrList( //
						new TypeProps( //
								"1RW", //
								new Roles("BASE")), //
						new TypeProps( //
								"1RW", //
								new Roles("BASE", "SPARE")), // For spares
						new TypeProps( //
								"1R1W", //
								new Roles("MT")) //
				) //
		);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R1W_A60>>> getMacros(AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		// Any diagnostic from isAllowed means the request is refused, and the empty result is
		// returned without touching the cache.
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_1R1W_A60>>(), allowed);
		}

		// Guava's getUnchecked wraps a checked loader exception in an unchecked one and loads each
		// key once even under concurrent requests.
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R1W_A60>>> genMacrosByStriding(AlgoContext ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();

		ExecutorService es = pair.first();
		int nt = pair.second();

		try {
			RV<HashMap<Latency, List<MM_1R1W_A60>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Guava's propagate rethrows runtime exceptions and errors unchanged and wraps checked
			// ones, such as ExecutionException from a failed task, in a RuntimeException.
			throw Throwables.propagate(e);
		} finally {
			// The pool is created per generation and shut down whether generation succeeds or
			// throws.
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R1W_A60>>> genMacrosByStriding( //
			AlgoContext ax, ExecutorService executor, int threadCount) throws Exception {
		Frequency f = ax.f;
		Words w = ax.w;
		Bits b = ax.b;
		boolean efOpt = ax.efopt;
		Utils.fn1<Object, MM_1R1W_A60> propFn = ax.c.getPropFn((MM_1R1W_A60) null, true);

		HashMap<Latency, Aggregator<MM_1R1W_A60>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// a per-thread aggregator
		List<HashMap<Latency, Aggregator<MM_1R1W_A60>>> threadAggrs = Utils.newArrList(threadCount);
		// Every per-thread list is indexed by the worker's thread index, so closures running on
		// different workers never share an aggregator, diag or worst value.
		for (int i = 0; i < threadCount; ++i) { threadAggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A60>>()); }
		// a per-thread diag
		List<Diag> threadDiags = Utils.newArrList(threadCount);
		for (int i = 0; i < threadCount; ++i) { threadDiags.add(Diag.NEW_EMPTY()); }
		// Worst val that has been met for this property by the thread
		List<Object> worstPropVals = Utils.newArrList(threadCount);
		// Each thread's worst value starts at the property maximum; addToAggr and the efOpt
		// pruning then work against that thread's own slot.
		for (int i = 0; i < threadCount; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

		// Customizing our striding method. We will try a number of bank strides,
		// then derive
		// other strides from them. Our parameters are:
		//
		// [1] n: The number of banks
		// [2] w: Different total number of words
		// [3] b: How to split the data-width of the memory
		// [4] n,w => n-dash: a strided bank budget given BIST and Control
		// wiring, spares etc.
		// [5] n,w,b => w-dash: Derive from above based on n-dash and b
		// [6] b => b-dash: How to split the data width between the BASE memory
		// and parity (additionally, if ECC is implemented, ecc)

		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futures = Utils.newLinkedList();
		for (int pass = 0; pass < 1; ++pass) {
			// [1] According to provided NBL (Number of banks limit) gives us
			// the possible bank choices
			BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
			// Bank-count strides run from 1 up to the bank-count limit's max(0); diagnostics from
			// enumerating them go straight into the shared diag, since this loop runs on the
			// calling thread.
			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
			diag._addAll(nStrides.diag());

			for (final BankCount n : nStrides.rv()) {
				// [6] decide on p
				final Bits p = AlgoUtils.MT_BITS(n);

				final NumBanks numBanks = new NumBanks(n);
				// Bank counts that the limit does not accept add BCL_NEVER_SATISFIED and skip the
				// task submission, so no macros are built for them.
				if (!ax.bcl.accepts(numBanks)) {
					// XXX: Better diagnosis message for this?
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Estimated MT overhead (in terms of gate count), one per n.
				// Formula for the logic: 1.3 * (1535.1794 + (36.50803 * n) +
				// (60.721119 * b) + (1.21992 * n * b) + (0.061526589 * b * f))
				final Double gateCount = ArithUtils.mult(1.3, //
						ArithUtils.add( //
								ArithUtils.add( //
										ArithUtils.add( //
												ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), //
												ArithUtils.mult(60.721119, AlgoUtils.D(b))), //
										ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), //
								ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f)) //
						) //
				);

				// One task per bank count enumerates that count's word and bit strides. The
				// captured gateCount follows the formula above; for example, with D giving n=4,
				// b=32 and f=1000 the sum is 1535.1794 + 146.03212 + 1943.075808 + 156.14976 +
				// 1968.850848 = 5749.287936, and times 1.3 gives about 7474.07.
				futures.add(executor.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						// Also, adding the work for each stride instead of
						// executing immediately for better load balancing
						List<Utils.fn1<Void, Integer>> strideClosures = Utils.newArrList();
						// Each task collects its own diagnostics, which the caller merges after
						// reading the future, so tasks never write to the shared diag.
						Diag strideDiag = Diag.NEW_EMPTY();

						// [2] n,w => n-dash: a strided bank budget given BIST
						// and
						// Control wiring, spares etc.
						WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
						RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
						strideDiag._addAll(wsStrides.diag());

						// Each words array ws goes to the 1RW array lookup, while its largest
						// entry wP sets the word count for the plain 1RW and the 1R1W lookups.
						for (final WordsArray ws : wsStrides.rv()) {
							// [5] n,w,b => w-dash: Derive from above based on
							// n-dash
							// and b
							final Words wP = ws.max(); // wW (read/write slice
							// size)

							// [3] b: How to split the data-width of the memory
							BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC() ? //
									ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
									: ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
											: ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
													: ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
															: ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());

							// The width strided over is b plus the bits for the first of ECC, HEC,
							// QEC or OEC that is enabled, b + 1 for parity, or plain b; for
							// example, b = 32 with parity only strides over 33 bits.
							RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
							strideDiag._addAll(bPStrides.diag());

							for (final Bits bP : bPStrides.rv()) {
								// The work for each (n, ws, bP) combination is captured as a
								// closure instead of being run here, so the second phase can
								// spread it evenly across threads.
								strideClosures.add(new Utils.fn1<Void, Integer>() {
									@Override
									public Void invoke(final Integer threadIdx) {
										// Specialize Aggregator for this
										// thread...
										HashMap<Latency, Aggregator<MM_1R1W_A60>> threadAggr = threadAggrs
												.get(threadIdx);
										Diag threadDiag = threadDiags.get(threadIdx);
										Object worstPropVal = worstPropVals.get(threadIdx);
										// Starts at the property's zero value and, when efOpt is
										// on, gathers the best value each pruning step returns for
										// use in the next one.
										Object bPVTNow = ax.c.propZeroVal();

										// Built only when debug logging is on; otherwise the trace
										// messages show an empty stride string.
										String stride = "";
										if (debug) {
											stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount)
													.toString();
											L.debug("Generating one stride for params: " + stride);
										}

										// 1RW macro arrays with BASE banks
										final int type1_n = 1;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
										if (type1_n != 0) {
											// When efOpt is set, removeWorserTypesNCalcBestPropVal
											// prunes candidates using the running best value, this
											// thread's worst value and a count of 1, and returns
											// the pruned map with the updated running value.
											RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv = A_CM_1RW_INSTANCE
													.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1W_A60.type1_roles));
											type1_s = type1Rv.rv();
											if (efOpt) {
												Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair = //
														removeWorserTypesNCalcBestPropVal(ax.c, //
																bPVTNow, //
																worstPropVal, //
																type1_s, //
																type1_n);
												type1_s = type1Pair.first();
												bPVTNow = type1Pair.second();
											}
											// Lookup diagnostics are kept whether or not pruning
											// removed entries.
											threadDiag._addAll(type1Rv.diag());
										} else {
											List<MacroArray<MacroLike>> defaultList1 = Utils.newArrList(1);
											defaultList1.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), defaultList1);
										}
										// With no candidates of this type no combination can
										// exist, so the closure ends early and the later lookups
										// are skipped.
										if (type1_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										} else {
											if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
										}

										// 1RW
										final int type2_n = 1;
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											// Looks up plain 1RW macros for wP words and bP bits,
											// unlike the stage before, which used the whole words
											// array ws.
											RV<HashMap<Latency, List<MacroLike>>> type2Rv = A_CM_1RW_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_A60.type2_roles));
											type2_s = type2Rv.rv();
											if (efOpt) {
												Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair = //
														removeWorserTypesNCalcBestPropVal(ax.c, //
																bPVTNow, //
																worstPropVal, //
																type2_s, //
																type2_n);
												type2_s = type2Pair.first();
												bPVTNow = type2Pair.second();
											}
											threadDiag._addAll(type2Rv.diag());
										} else {
											List<MacroLike> defaultList2 = Utils.newArrList(1);
											defaultList2.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, defaultList2);
										}
										if (type2_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										} else {
											if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }
										}

										// 1R1W with MT
										final int type3_n = 2;
										HashMap<Latency, List<MacroLike>> type3_s = null;
										if (type3_n != 0) {
											// The 1R1W lookup uses the MT width p derived from the
											// bank count rather than bP, and its count of 2 is
											// passed to both pruning and the macro.
											RV<HashMap<Latency, List<MacroLike>>> type3Rv = A_CM_1R1W_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R1W_A60.type3_roles));
											type3_s = type3Rv.rv();
											if (efOpt) {
												Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> type3Pair = //
														removeWorserTypesNCalcBestPropVal(ax.c, //
																bPVTNow, //
																worstPropVal, //
																type3_s, //
																type3_n);
												type3_s = type3Pair.first();
												bPVTNow = type3Pair.second();
											}
											threadDiag._addAll(type3Rv.diag());
										} else {
											List<MacroLike> defaultList3 = Utils.newArrList(1);
											defaultList3.add(null);
											type3_s = Utils.hashMap(Latency.ZERO, defaultList3);
										}
										if (type3_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										} else {
											if (trace) { L.trace("Constructed type3_s " + type3_s.size()); }
										}

										// If we arrive here, at least one
										// solution should exist. Final piece of
										// work is to create new macros out of
										// these...
										for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											// Every surviving candidate of each type is combined
											// with every other; for example, 2 arrays, 3 1RW
											// macros and 2 1R1W macros give 12 macros.
											for (MacroArray<MacroLike> type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														for (List<MacroLike> type3_l : type3_s.values()) {
															for (MacroLike type3 : type3_l) {
																MM_1R1W_A60 macro = new MM_1R1W_A60(algoRunner, ax, //
																		f, w, b, n, ws, bP, p, wP, numBanks, //
																		gateCount, //
																		type1, type1_n, //
																		type2, type2_n, //
																		type3, type3_n //
																);
																// Passes this thread's index so that only its own
																// worst-value slot and aggregator are updated.
																AlgoBase.addToAggr(ax, threadAggr, macro, propFn, worstPropVals,
																		threadIdx);
															}
														}
													}
												}
											}
										}
										return null;
									}
								});

							} // for (final Bits bP : bPStrides.rv())

						} // for (final WordsArray ws : wsStrides.rv())

						// Returns the closures without running them; they run only after every
						// task's closures have been gathered.
						return RV.of(strideClosures, strideDiag);
					}
				}));

			} // for (final BankCount n : nStrides.rv())

		} // for (int pass = 0; pass < 1; ++pass)

		// Futures are read in submission order, and get blocks until each task finishes; a task
		// failure surfaces here as ExecutionException.
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futures.iterator();
		while (iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			// Calling get a second time on a completed future returns the same result without
			// waiting again.
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// Now, run the threads for all closures!
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);

		// Closures are dealt round-robin; for example, 7 closures over 3 threads give lists of
		// indices {0,3,6}, {1,4} and {2,5}.
		int k = 0;
		for (int i = 0; i < threadCount; ++i) { lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>()); }
		for (Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % threadCount;
		}

		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < threadCount; ++i) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			// Each submitted task owns one fixed index tidx, so each per-thread slot is written by
			// exactly one task.
			futs.add(executor.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs) { c.invoke(tidx); }
					return null;
				}
			}
					//
					)
					//
					);
		}

		Iterator<Future<Void>> futIter = futs.iterator();
		while (futIter.hasNext()) {
			Future<Void> fut = futIter.next();
			futIter.remove();

			// Waiting on every worker makes sure all per-thread aggregators are complete before
			// merging, and rethrows the first worker failure met in this order.
			fut.get();
		}

		// Final sweep for aggregation
		for (HashMap<Latency, Aggregator<MM_1R1W_A60>> threadAggr : threadAggrs) {
			// The merge happens after all workers finish, so the per-thread maps are read without
			// any concurrent writes.
			addToAggr(ax, aggr, threadAggr);
		}
		for (Diag threadDiag : threadDiags) { diag._addAll(threadDiag); }

		return aggrsToRes(aggr, diag);
	}

}
