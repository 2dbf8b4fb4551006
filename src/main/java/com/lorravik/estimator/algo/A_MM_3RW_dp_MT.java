/*
 * Generates MM_3RW_dp_MT macros for an AlgoContext and groups them by latency. Results are cached
 * per context. A cache miss first applies any mode-specific AlgoConfig, then enumerates
 * bank-count, word-split and bit-width strides. Each stride is assembled from five groups of
 * sub-macros obtained from the A_CM_2RW and A_CM_2R2W algorithms. The work runs on a private
 * thread pool in two phases: per-m-stride tasks build deferred closures, then the closures are
 * spread over lanes that each fill their own aggregator. The lane aggregators are merged at the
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
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

public final class A_MM_3RW_dp_MT extends AlgoBase<MM_3RW_dp_MT> {
	
	private static final Logger L = LoggerFactory.getLogger(A_MM_3RW_dp_MT.class);
	/**
	 * Both flags are read once, when the class loads, so a log level changed later does not switch
	 * the debug stride summaries or the trace messages on or off.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * Maps each AlgoContext to its finished result, including the diagnostics, so repeated
	 * requests for an equal context skip the whole stride search.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3RW_dp_MT>>>> mem;
	private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

	/**
	 * Leaves the cache and both dependency instances null, so getMacros and generation need an
	 * instance built with an AlgoRunner.
	 */
	@SuppressWarnings("unused")
	public A_MM_3RW_dp_MT() {
		mem = null;
		A_CM_2RW_INSTANCE = null;
		A_CM_2R2W_INSTANCE = null;
	}
	
	public A_MM_3RW_dp_MT(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_3RW_dp_MT",
			false,
			new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3RW_dp_MT>>>>() {
			// When a config exists but rejects the context, an empty map with ALGO_CONFIG_FILTERED
			// is cached. Otherwise generation uses the merged context. With no config, the context
			// is used unchanged.
			@Override public RV<HashMap<Latency, List<MM_3RW_dp_MT>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					if (!ac.algoContextOk(ax)) {
						return RV.of(new HashMap<Latency, List<MM_3RW_dp_MT>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		// These names are the same as the two entries in the deps list of algoProps. Types 1 to 4
		// below come from the first instance and type 5 from the second.
		A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
		A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
	}
	
	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_3RW_dp_MT"; // Same as class name
		PortCapability pc = PortCapability.portCap("3RW");
		List<String> tags = Utils.arrList("MT");
		List<String> deps = Utils.arrList("A_CM_2RW", "A_CM_2R2W");
		// There are five entries, four 2RW and one 2R2W, in the same order as the five sub-macro
		// types that each generated macro is built from.
		List<TypeProps> typeProps = Utils.arrList(
			new TypeProps("2RW", new Roles("BASE")),
			new TypeProps("2RW", new Roles("BASE")),
			new TypeProps("2RW", new Roles("BASE")),
			new TypeProps("2RW", new Roles("BASE")),
			new TypeProps("2R2W", new Roles("UNDEFINED")));
		
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_3RW_dp_MT>>> getMacros(AlgoContext ax) {
		// The permission check comes before the cache lookup, so a disallowed context returns its
		// diagnostics with an empty map and never reaches or fills the cache.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_3RW_dp_MT>>(), allowed);
		}
		// getUnchecked rethrows a loader failure as an unchecked exception instead of a checked
		// one.
		return mem.getUnchecked(ax);
	}
	
	private RV<HashMap<Latency, List<MM_3RW_dp_MT>>> genMacrosByStriding(AlgoContext ax) {
		// Each cache load gets a fresh pool, and nt is the lane count used for both phases below.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			@SuppressWarnings("UnnecessaryLocalVariable")
			RV<HashMap<Latency, List<MM_3RW_dp_MT>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Throwables.propagate rethrows runtime exceptions and errors as they are and wraps
			// checked ones, such as ExecutionException from Future.get, in a RuntimeException.
			throw Throwables.propagate(e);
		} finally {
			// The pool is shut down on success and on failure, so no worker threads outlive one
			// load.
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	private RV<HashMap<Latency, List<MM_3RW_dp_MT>>> genMacrosByStriding(final AlgoContext ax,
			ExecutorService executor, int threads) throws Exception {
		Frequency f = ax.f;
		Words w = ax.w;
		Bits b = ax.b;
		boolean efopt = ax.efopt;
		
		// The cast null only fixes the macro type for getPropFn; no macro is passed.
		Utils.fn1<Object, MM_3RW_dp_MT> propFn = ax.c.getPropFn((MM_3RW_dp_MT) null, true);
		
		HashMap<Latency, Aggregator<MM_3RW_dp_MT>> aggr = Utils.<Latency, Aggregator<MM_3RW_dp_MT>>newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		
		// Each lane index owns one aggregator map, one Diag and one worst property value. Since
		// exactly one task runs per lane, these need no locking. The worst values start at
		// propMaxVal.
		List<HashMap<Latency, Aggregator<MM_3RW_dp_MT>>> threadAggrs = Utils.newArrList(threads);
		for(int i=0;i<threads;i++) threadAggrs.add(new HashMap<Latency, Aggregator<MM_3RW_dp_MT>>());
		List<Diag> threadDiags = Utils.newArrList(threads);
		for(int i=0;i<threads;i++) threadDiags.add(Diag.NEW_EMPTY());
		List<Object> threadWorstPropVals = Utils.newArrList(threads);
		for(int i=0;i<threads;i++) threadWorstPropVals.add(ax.c.<Object>propMaxVal());
		
		// First the per-stride closures are generated in parallel, then they are
		// spread round-robin over the threads and run, each thread with its own
		// aggregator, diagnostics and worst property value.
		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futures = Utils.newLinkedList();
		for (int once = 0; once < 1; once++) {
			// The m bank counts are bounded by ax.bcl.max(0), and the n counts below by
			// ax.bcl.max(1).
			final BankCountStrider mStrider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
			RV<List<BankCount>> mStrides = algoRunner.getStriderFactory().getAllStrides(mStrider);
			diag._addAll(mStrides.diag());
			for (BankCount m0 : mStrides.rv()) {
				final BankCount fm = m0;
				// Phase one: each m stride becomes a task that only builds closures for every n,
				// word split and bit width. Nothing is aggregated here.
				futures.add(executor.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						// This is the task's own Diag. It is merged into the outer one after the
						// future completes.
						Diag diag = Diag.NEW_EMPTY();
						
						final BankCountStrider nStrider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(1));
						RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
						diag._addAll(nStrides.diag());
						for (BankCount n0 : nStrides.rv()) {
							final BankCount fn = n0;
							// p depends only on n. Type 5 uses it as its bit width instead of the
							// strided fbP.
							final Bits p = AlgoUtils.MT_BITS(fn);
							final NumBanks numBanks = new NumBanks(new BankCount[]{ArithUtils.mult(fm, fn)});
							// The total bank count is m times n. For example, m=2 and n=4 give 8
							// banks, and if bcl does not accept 8, this n is skipped with
							// BCL_NEVER_SATISFIED.
							if (!ax.bcl.accepts(numBanks)) {
								diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
								continue;
							}

							Words2DArrayStrider wsStrider = new Words2DArrayStrider(fm, fn, w, ax.bnkt);
							RV<List<Words2DArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
							diag._addAll(wsStrides.diag());
							for (Words2DArray ws : wsStrides.rv()) {
								final Words2DArray fws = ws;
								// From one split of w over the m by n grid come four sizes: wPP,
								// the largest cell, used for type 4; the column maxima, used for
								// type 2; the row maxima, used for type 3; and wPPP, the sum of
								// the row maxima, used for type 5.
								final Words wPP = fws.max();
								final WordsArray wc = fws.cols_max();
								final WordsArray wr = fws.rows_max();
								final Words wPPP = wr.sum();
							
								// Starting bit width includes the error-correction or parity overhead
								BitsStrider bPStrider = new BitsStrider(Integer.valueOf(
									ax.ecc.hasECC() ?
											ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
										: ax.ecc.hasHEC() ?
											ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
										: ax.ecc.hasQEC() ?
											ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
										: ax.ecc.hasOEC() ?
											ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
										: ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()
								));
								
								// The ECC-style checks above are tried in order and the first
								// match wins. Parity adds one bit, so b=32 starts the strider at
								// 33, and with none of them set it starts at b.
								RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
								diag._addAll(bPStrides.diag());
								for (Bits bP : bPStrides.rv()) {
									final Bits fbP = bP;

									// Phase two work: the closure runs later with the index of the
									// lane that executes it.
									closures.add(new Utils.fn1<Void, Integer>() {
										@SuppressWarnings("unchecked")
										public Void invoke(Integer threadIdx) {
											// This aggr is the lane's map and shadows the outer
											// aggr, which is only filled when the lanes are
											// merged.
											HashMap<Latency, Aggregator<MM_3RW_dp_MT>> aggr =
												threadAggrs.get(threadIdx);
											Diag diag = threadDiags.get(threadIdx);
											Object worstPropVal = threadWorstPropVals.get(threadIdx);
											// bestPropVal starts at propZeroVal. When efopt is
											// set, each type's pruning returns an updated best
											// value that the next type's pruning starts from,
											// together with this closure's snapshot of the lane's
											// worst value.
											Object bestPropVal = ax.c.<Object>propZeroVal();

											// Without debug the summary is never built, and trace
											// messages show an empty stride.
											String stride = "";
											if (debug) {
												stride = Utils.summaries(f, w, b, //
													fm, fn, fws, fbP, wPP, wc, wr, wPPP, p, numBanks).toString();
												L.debug("Generating one stride for params: " + stride);
											}

											//**********************************
											int type1_n = 1;
											// The counts are fixed at 1 for types 1 to 4 and 2 for
											// type 5. They go to pruning and to the macro
											// constructor. The else branches would supply a single
											// null sub-macro under Latency.ZERO so the product
											// loops still run once.
											HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s =
												null;
											if (type1_n != 0) {
												RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv =
													A_CM_2RW_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(
														f, fws, fbP, MM_3RW_dp_MT.type1_roles));
												type1_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>,
														Object> removed =
														removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal,
															worstPropVal, type1_s, type1_n);
													type1_s = removed.first();
													bestPropVal = removed.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<Macro2DArray<MacroLike>> defaults =
													Utils.<Macro2DArray<MacroLike>>newArrList(1);
												defaults.add(null);
												type1_s = Utils.hashMap(
													Arrays.asList(Latency.ZERO), defaults);
											}
											
											// Any type that yields no sub-macros ends this stride
											// with no macros, and the later types are not
											// requested.
											if (type1_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type1_s " +type1_s.size());
											
											//**********************************
											int type2_n = 1;
											HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s =
												null;
											if (type2_n != 0) {
												RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
													A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,
													wc, fbP, MM_3RW_dp_MT.type2_roles));
												type2_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>,
														Object> removed =
														removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal,
															worstPropVal, type2_s, type2_n);
													type2_s = removed.first();
													bestPropVal = removed.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroArray<MacroLike>> defaults =
													Utils.<MacroArray<MacroLike>>newArrList(1);
												defaults.add(null);
												type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO),
													defaults);
											}
											if (type2_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type2_s "+type2_s.size());
											
											//**********************************
											int type3_n = 1;
											HashMap<List<Latency>, List<MacroArray<MacroLike>>> type3_s =
												null;
											if (type3_n != 0) {
												RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
													A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,
													wr, fbP, MM_3RW_dp_MT.type3_roles));
												type3_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>,
														Object> removed =
														removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal,
															worstPropVal, type3_s, type3_n);
													type3_s = removed.first();
													bestPropVal = removed.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroArray<MacroLike>> defaults =
													Utils.<MacroArray<MacroLike>>newArrList(1);
												defaults.add(null);
												type3_s = Utils.hashMap(Arrays.asList(Latency.ZERO),
													defaults);
											}
											if (type3_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type3_s "+type3_s.size());
											
											//**********************************
											int type4_n = 1;
											HashMap<Latency, List<MacroLike>> type4_s = null;
											if (type4_n != 0) {
												RV<HashMap<Latency, List<MacroLike>>> rv =
													A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f,
													wPP, fbP, MM_3RW_dp_MT.type4_roles));
												type4_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<Latency, List<MacroLike>>,
														Object> removed =
														removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal,
															worstPropVal, type4_s, type4_n);
													type4_s = removed.first();
													bestPropVal = removed.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroLike> defaults =
													Utils.<MacroLike>newArrList(1);
												defaults.add(null);
												type4_s = Utils.hashMap(Latency.ZERO,
													defaults);
											}
											if (type4_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type4_s "+type4_s.size());
											
											//**********************************
											int type5_n = 2;
											HashMap<Latency, List<MacroLike>> type5_s = null;
											if (type5_n != 0) {
												RV<HashMap<Latency, List<MacroLike>>> rv =
													A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,
													wPPP, p, MM_3RW_dp_MT.type5_roles));
												type5_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<Latency, List<MacroLike>>,
														Object> removed =
														removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal,
															worstPropVal, type5_s, type5_n);
													type5_s = removed.first();
													bestPropVal = removed.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroLike> defaults =
													Utils.<MacroLike>newArrList(1);
												defaults.add(null);
												type5_s = Utils.hashMap(Latency.ZERO,
													defaults);
											}
											if (type5_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type5_s "+type5_s.size());
											
											//**********************************
											// Build one macro for every combination of the sub-macros

											for (List<Macro2DArray<MacroLike>> type1_l:
												type1_s.values()) for (Macro2DArray<MacroLike> type1:
												type1_l) {
											for (List<MacroArray<MacroLike>> type2_l:
												type2_s.values()) for (MacroArray<MacroLike> type2:
												type2_l) {
											for (List<MacroArray<MacroLike>> type3_l:
												type3_s.values()) for (MacroArray<MacroLike> type3:
												type3_l) {
											for (List<MacroLike> type4_l:
												type4_s.values()) for (MacroLike type4:
												type4_l) {
											for (List<MacroLike> type5_l:
												type5_s.values()) for (MacroLike type5:
												type5_l) {
											MM_3RW_dp_MT macro = new MM_3RW_dp_MT(algoRunner, ax, f, w, b,
												fm, fn, fws, fbP, wPP, wc, wr, wPPP, p, numBanks,
												type1, type1_n,
												type2, type2_n,
												type3, type3_n,
												type4, type4_n,
												type5, type5_n
											);
											// The whole threadWorstPropVals list and the lane
											// index are passed, so addToAggr can update this
											// lane's worst value for later closures on the same
											// lane.
											addToAggr(ax, aggr, macro, propFn, threadWorstPropVals, threadIdx);
											
											}}}}}
										
											return null;
										}
									});
								}
							}
						}

						return RV.of(closures, diag);
					}
				}));
			}
		}
		// Futures are drained in submission order. get blocks, and a task failure surfaces as an
		// ExecutionException. The second get returns the stored result at once.
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter =
			futures.iterator();
		while (iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		List<List<Utils.fn1<Void, Integer>>> laneClosures = Utils.newArrList(threads);
		int k = 0;
		for(int i=0;i<threads;i++) laneClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		// Closures are dealt round-robin. With 3 lanes and 7 closures, lane 0 gets closures 0, 3
		// and 6, lane 1 gets 1 and 4, and lane 2 gets 2 and 5. threads must be at least 1 for the
		// modulo.
		for(Utils.fn1<Void, Integer> c : closures) { laneClosures.get(k).add(c); k = (k+1) % threads; }	
		
		List<Future<Void>> futs = Utils.newLinkedList();
		for(int i=0;i<threads;i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = laneClosures.get(i);
			// Each submitted task runs its lane's closures in order with a fixed tidx, so a lane's
			// state is touched by one thread at a time.
			futs.add(executor.submit(new Callable<Void>() {
				public Void call() {
					for(Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
					return null;
				}
			}));
		}
		
		// Waiting on every lane before merging keeps the merge from reading an aggregator that a
		// lane is still filling. The first failure is rethrown.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		// The lanes are merged one after another on the calling thread, followed by their
		// diagnostics, before the result is built from the combined aggregator.
		for(HashMap<Latency, Aggregator<MM_3RW_dp_MT>> a : threadAggrs) {
			addToAggr(ax, aggr, a);
		}
		for(Diag d : threadDiags) diag._addAll(d);
		return aggrsToRes(aggr, diag);
	}

}
