/*
 * Produces MM_4RU_A95 candidates by enumerating bank counts, word-array splits and physical bit
 * widths, and combining four macro arrays and twelve macros obtained from the A_CM_1R1W algorithm
 * for each combination. Results are memoised per AlgoContext in a runner-made cache whose loader
 * first applies any mode configuration. Generation runs in two phases on one thread pool. In the
 * first phase, one task per bank count enumerates the word and bit strides and returns closures
 * without running them. In the second phase, the closures are dealt round-robin to nt tasks, and
 * each closure works only on the aggregator, diag and worst-property slots at its task index; the
 * per-task aggregators and diags are merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.google.common.base.Throwables.propagate;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.MM_4RU_A95.type1_roles;
import static com.lorravik.estimator.algo.MM_4RU_A95.type2_roles;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.Latency.ZERO;
import static com.lorravik.estimator.common.PortCapability.portCap;
import static java.util.Arrays.asList;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_4RU_A95 extends AlgoBase<MM_4RU_A95>  {
	private static final Logger L = LoggerFactory.getLogger(A_MM_4RU_A95.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * Memoises whole results per AlgoContext, including filtered empty results from the loader; it
	 * stays null when the no-argument constructor is used.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4RU_A95>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	/**
	 * Leaves the cache and sub-algorithm unset; getMacros and the striding code rely on the
	 * AlgoRunner constructor having filled them.
	 */
	public A_MM_4RU_A95() {
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}
	public A_MM_4RU_A95(AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader looks up an AlgoConfig by mode, algorithm string and rdepth. If a config
		// exists and rejects the context, it returns an empty map with ALGO_CONFIG_FILTERED;
		// otherwise it merges the config's parameters into the context before striding. The cache
		// key remains the unmerged context.
		mem = this.algoRunner.newCache(
				"A_MM_4RU_A95", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4RU_A95>>>>() {
					@Override public RV<HashMap<Latency, List<MM_4RU_A95>>> load(AlgoContext ax) {
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) { // Config exists
							if (!ac.algoContextOk(ax)) // Is input AlgoContext admissible?
								return RV.of(newHashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							ax = ac.mergedAlgoContext(ax); // Merge in params from ac
						}
						return genMacrosByStriding(ax);
					}});
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}
	
	@Override protected AlgoProps algoProps() {
		String name = "A_MM_4RU_A95";
		PortCapability pc = portCap("4RU");
		List<String> tags = arrList("MT"); // Multi-threaded
		List<String> deps = arrList("A_CM_1R1W");
		List<TypeProps> typeProps = arrList(
				new TypeProps("1R1W", new Roles("BASE")),
				new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override public RV<HashMap<Latency, List<MM_4RU_A95>>> getMacros(final AlgoContext ax) {
		// A non-empty diag from isAllowed ends the call with an empty map and skips the cache, so
		// rejected contexts are never stored.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing())
			return RV.of(newHashMap(), allowed);
		return mem.getUnchecked(ax);		
	}
	
	private RV<HashMap<Latency, List<MM_4RU_A95>>> genMacrosByStriding(final AlgoContext ax) {
		// Spawn threads.
		// Strider space is split round-robin between all the threads.
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_4RU_A95>>> ret =
					genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) { throw propagate(e); }
		finally { AlgoRunnerUtils.shutdownPool(es); }
	}
	
	private RV<HashMap<Latency, List<MM_4RU_A95>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w; final Bits b = ax.b; // Logical macro width
		final boolean efopt = ax.efopt;
		// The typed null only selects the property function's generic type; propFn is then passed
		// to every addToAggr call.
		final fn1<Object, MM_4RU_A95> propFn = ax.c.getPropFn((MM_4RU_A95) null, true);
		HashMap<Latency, Aggregator<MM_4RU_A95>> aggr = newHashMap();
		Diag diag = NEW_EMPTY();
		
		// Helper and working data
		final List<HashMap<Latency, Aggregator<MM_4RU_A95>>> aggrs = newArrList(nt);
		for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<Latency, Aggregator<MM_4RU_A95>>());
		final List<Diag> diags = newArrList(nt);
		for (int i = 0; i < nt; ++i) diags.add(NEW_EMPTY());
		final List<Object> worstPropVals = newArrList(nt);
		for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());
		final List<fn1<Void, Integer>> closures = newArrList();
		
		List<Future<RV<List<fn1<Void, Integer>>>>> futs = newLinkedList();
		
		// Now do the striding
		for (int rep = 0; rep < 1; ++rep) { 
			// Bank counts are enumerated from 1 up to ax.bcl.max(0).
			final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());
			for (final BankCount n : n_strides.rv() ) {
				final NumBanks numBanks = new NumBanks(n);
				// A bank count outside the constraint is skipped, and BCL_NEVER_SATISFIED is added
				// once for each rejected count.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue; 
				}
				// Evaluates 4 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
				// 0.061526589·b·f) using the logical width b rather than bP. For n=1, b=0 and f=0
				// this gives 4 × 1571.68743 = 6286.74972. It is computed once per bank count and
				// shared by all closures for that count.
				final Double gateCount = mult(4.0, add(add(add(add(1535.1794,
						mult(36.50803,AlgoUtils.D(n))),
						mult(60.721119,AlgoUtils.D(b))),
						mult(mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),
						mult(mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));
				// Phase-one task: it only builds closures and a local diag, both returned through
				// the future, so nothing shared is written here.
				futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					@Override public RV<List<fn1<Void, Integer>>> call() {
						List<fn1<Void, Integer>> closures = newArrList();
						Diag diag = NEW_EMPTY();
						final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
						RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
						diag._addAll(ws_strides.diag());
						for (final WordsArray ws : ws_strides.rv()) {
							final Words wP = ws.max(); // Max address span
							// Physical width is b plus check bits for the first matching mode in
							// the order ECC, HEC, QEC, OEC, parity. Parity adds exactly one bit,
							// so b=32 gives 33; with none of these modes the width stays b.
							final BitsStrider bP_s = new BitsStrider(
							    ax.ecc.hasECC() ? add(b,AlgoUtils.ECC_BITS(b)).getValue() : 
							    ax.ecc.hasHEC() ? add(b,AlgoUtils.HEC_BITS(b)).getValue() : 
							    ax.ecc.hasQEC() ? add(b,AlgoUtils.QEC_BITS(b)).getValue() :
		                        ax.ecc.hasOEC() ? add(b,AlgoUtils.OEC_BITS(b)).getValue() : 
					            ax.ecc.hasParity() ? b.getValue()+1: b.getValue());
							final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());
							for (final Bits bP : bP_strides.rv()) {
								// One closure is made for each (n, ws, bP) combination; it runs
								// later in phase two with the index of the task that invokes it.
								closures.add(new fn1<Void, Integer>() {
									@Override public Void invoke(Integer tidx) {
										HashMap<Latency, Aggregator<MM_4RU_A95>> aggr = aggrs.get(tidx);
										Diag diag = diags.get(tidx);
										Object worstPropVal = worstPropVals.get(tidx);
										// Starts at propZeroVal and is threaded through both
										// pruning calls, so the type2 pruning sees the value left
										// by the type1 pruning.
										Object bPVTNow = ax.c.propZeroVal();
										
										// Generate macros for the above PW parameters.
										String stride = "";
										if (debug) {
											stride = summaries(f,w,b,n,ws,bP,wP,numBanks,gateCount).toString();
											L.debug("Generating one stride for params: " + stride);
										}
										
										// A[1,1,1;bW]
										final int type1_n = 4;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
										if (type1_n != 0) {
											// Type1 parts are macro arrays keyed by latency lists,
											// requested for the whole word array ws with
											// type1_roles. Under efopt,
											// removeWorserTypesNCalcBestPropVal prunes them
											// against this task's worstPropVal, using the count of
											// 4.
											RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
												A_CM_1R1W_INSTANCE.getMacroArrays(
													ax.assocFWB_A_CM(f, ws, bP, type1_roles));
											type1_s = rv.rv();
											if (efopt) {
												Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p =
													removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = p.first();
												bPVTNow = p.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroArray<MacroLike>> l = newArrList(1);
											l.add(null);
											type1_s = hashMap(asList(ZERO), l);
										}

										// No type1 candidates means nothing can be combined, so
										// the closure adds no macros for this stride.
										if (type1_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
										if (trace) L.trace("Constructed type1_s " + type1_s.size());

										// A[1,1,1;aW]
										final int type2_n = 3*type1_n;
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(
													ax.assocFWB_A_CM(f, wP, bP, type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p =
													removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = p.first();
												bPVTNow = p.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroLike> l = newArrList(1);
											l.add(null);
											type2_s = hashMap(ZERO, l);
										}
										if (type2_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
										if (trace) L.trace("Constructed type2_s " + type2_s.size());
										
										// Every type1 array, across all latency keys, is paired
										// with every type2 macro, so 3 type1 arrays and 5 type2
										// macros give 15 candidates. Each candidate goes into this
										// task's aggregator with its worstPropVals slot.
										for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											for (MacroArray<MacroLike> type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														MM_4RU_A95 m = new MM_4RU_A95(algoRunner,
																ax, f, w, b, n, ws, bP, wP, numBanks, gateCount,
																type1, type1_n, type2, type2_n);
														addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
													}
												}
											}
										}
										
										return null;
									}
								});
							} // End For bP
						} // End For ws
						return RV.of(closures, diag);
					}
					
				}));
			} // End For bC
		} // End For Repeat
		
		// Collect all strider results
		for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();iter.hasNext();) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		
		// Distribute the closures round-robin over the threads
		List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		
		// Run the closures, one task per thread
		List<Future<Void>> futs2 = newLinkedList();
		// One task is submitted per index, so each tidx slot in aggrs, diags and worstPropVals is
		// touched by a single task only.
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs2.add(es.submit(new Callable<Void>(){@Override public Void call() {
				for (fn1<Void, Integer> c : cs)
					c.invoke(tidx);
				return null;
			}}));
		}
		// Waiting for every phase-two task here is what makes the per-task slots ready for merging
		// below.
		for (Iterator<Future<Void>> iter = futs2.iterator();iter.hasNext();) {
			Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}
		// Merge in into the parent aggregator.
		for (HashMap<Latency, Aggregator<MM_4RU_A95>> a : aggrs)  
			addToAggr(ax, aggr, a);
		// Merge in into the parent diag
		for (Diag d : diags) diag._addAll(d);
		
		return aggrsToRes(aggr, diag);
	}	

}
