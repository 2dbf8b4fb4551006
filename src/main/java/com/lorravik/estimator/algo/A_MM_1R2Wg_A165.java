/*
 * Builds and caches candidate MM_1R2Wg_A165 macros for a requested context, each made by combining
 * one macro array from A_CM_1RW, two-count macros from A_CM_1RW and eight-count macros from
 * A_CM_1R1W. A per-context cache loader applies the mode's AlgoConfig filter and then strides over
 * bank counts, word arrays and bit widths. Striding runs in two phases on one thread pool: first,
 * tasks build work closures; then those closures are spread over thread slots, and each slot
 * writes only to its own aggregator, diagnostics and worst-property entry. The slots are merged at
 * the end into a latency-keyed result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.MM_1R2Wg_A165.type1_roles;
import static com.lorravik.estimator.algo.MM_1R2Wg_A165.type2_roles;
import static com.lorravik.estimator.algo.MM_1R2Wg_A165.type3_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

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

public final class A_MM_1R2Wg_A165 extends AlgoBase<MM_1R2Wg_A165> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R2Wg_A165.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Results keyed by the full AlgoContext, so a repeated request skips all striding; filled by
	 * the loader built in the runner-based constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2Wg_A165>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and both dependency instances null; only the constructor taking an
	 * AlgoRunner wires them.
	 */
	public A_MM_1R2Wg_A165() {
		this.mem = null;
		this.A_CM_1RW_INSTANCE = null;
		this.A_CM_1R1W_INSTANCE = null;
	}
	
	public A_MM_1R2Wg_A165(final AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache("A_MM_1R2Wg_A165", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2Wg_A165>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_1R2Wg_A165>>> load(AlgoContext ax) {
				// A null config means no mode-specific filtering or merging, and the context is
				// strided as given.
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);

				if (ac != null) {
					// A rejected context yields an empty map tagged ALGO_CONFIG_FILTERED, and this
					// result is cached like any other.
					if (!ac.algoContextOk(ax)) {
						return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					ax = ac.mergedAlgoContext(ax);
				}

				return A_MM_1R2Wg_A165.this.genMacrosByStriding(ax);
			}
		});
		
		// Looked up by the same names listed as deps in algoProps, so the runner can provide these
		// instances here.
		this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
		
		
		
	}
	
	@Override protected AlgoProps algoProps() {
		String name = "A_MM_1R2Wg_A165";
		PortCapability pc = PortCapability.portCap("1R2Wg");
		List<String> tags = Utils.arrList("MT");
		List<String> deps  = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
		// Three type entries match the three component roles combined below: two 1RW BASE types
		// and one 1R1W type with undefined roles.
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW", new Roles("BASE")), new TypeProps("1RW", new Roles("BASE")), new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override public RV<HashMap<Latency, List<MM_1R2Wg_A165>>> getMacros(AlgoContext ax) {
		// Any diagnostic from the permission check short-circuits with an empty map, before the
		// cache is consulted.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		
		return mem.getUnchecked(ax);
	}

	/**
	 * Owns the pool's lifetime: the finally block shuts it down whether striding returns or
	 * throws, and checked exceptions are rethrown unchecked.
	 */
	private RV<HashMap<Latency, List<MM_1R2Wg_A165>>> genMacrosByStriding(AlgoContext ax) {
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R2Wg_A165>>> ret = this.genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}				
	}
	
	
	/**
	 * Per-thread lists indexed by slot (aggrs, diags, worstPropVals) let closures run without
	 * sharing mutable state; they are only merged after every slot task has finished.
	 */
	private RV<HashMap<Latency, List<MM_1R2Wg_A165>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		
		// Property function used by addToAggr to rank each generated macro.
		final fn1<Object, MM_1R2Wg_A165> propFn = ax.c.getPropFn((MM_1R2Wg_A165) null, true);
		
		final HashMap<Latency, Aggregator<MM_1R2Wg_A165>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
					
		List<HashMap<Latency, Aggregator<MM_1R2Wg_A165>>> aggrs = Utils.newArrList(nt);
		for (int i=0; i<nt; i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R2Wg_A165>>());
		}
		
		
		List<Diag> diags = Utils.newArrList(nt);
		for (int i=0; i<nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		
		// Each slot's worst value starts at propMaxVal, the bound that addToAggr tightens for that
		// slot.
		List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i=0; i<nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}
		
		
		List<fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
		
		// The loop body runs exactly once, since pass only takes the value 0.
		for (int pass = 0; pass < 1; pass++) {
			// Bank counts run from 1 up to the context's bank-count-limit maximum, passing 0 as
			// the fallback argument.
			final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
			diag._addAll(nStrides.diag());
							
			for (final BankCount n : nStrides.rv()) {
				final Bits p = AlgoUtils.MT2_BITS(n);
				final NumBanks numBanks = new NumBanks(n);
				// Counts the strider produced but the limit rejects are skipped, and
				// BCL_NEVER_SATISFIED is recorded for each one.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// Computed once per bank count, outside the task, as 1.6 × (1535.1794 + 36.50803·n
				// + 60.721119·b + 1.21992·n·b + 0.061526589·b·f), so every macro built for this n
				// shares the same value.
				final Double gateCount = mult(1.6, add(add(add(add(1535.1794, mult(36.50803, D(n))), mult(60.721119, D(b))), mult(mult(1.21992, D(n)), D(b))), mult(mult(0.061526589, D(b)), D(f))));
				
									
				// Phase one: each bank count becomes one pool task that only enumerates strides
				// and returns closures, touching no per-thread slot.
				rvFuts.add (
						es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
							@Override public RV<List<fn1<Void, Integer>>> call() {
								List<fn1<Void, Integer>> localClosures = Utils.newArrList();
								Diag localDiag = Diag.NEW_EMPTY();
															
								WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
								RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
								localDiag._addAll(wsStrides.diag());
												
								for (final WordsArray ws : wsStrides.rv()) {
									final Words wP = ws.max();
									// Bit width is widened by the first protection scheme the
									// context reports, in the order ECC, HEC, QEC, OEC, then
									// parity (adds one bit); with none of them it stays b.
									BitsStrider bpStrider = new BitsStrider(ax.ecc.hasECC() ? add(b, AlgoUtils.ECC_BITS(b)).getValue() : 
																		ax.ecc.hasHEC() ? add(b,AlgoUtils.HEC_BITS(b)).getValue()   : 
																			ax.ecc.hasQEC() ? add(b, AlgoUtils.QEC_BITS(b)).getValue() : 
																				ax.ecc.hasOEC() ? add(b, AlgoUtils.OEC_BITS(b)).getValue() : 
																					ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
									RV<List<Bits>> bpStrides = algoRunner.getStriderFactory().getAllStrides(bpStrider);
									localDiag._addAll(bpStrides.diag());
														
									for (final Bits bP : bpStrides.rv()) {
										// Each closure covers one (bank count, word array, bit
										// width) stride and runs later with whichever slot index
										// its phase-two task owns.
										localClosures.add(new fn1<Void, Integer>() {
											@Override public Void invoke(Integer threadIdx) {
												final HashMap<Latency, Aggregator<MM_1R2Wg_A165>> threadAggr = aggrs.get(threadIdx);
												final Diag threadDiag = diags.get(threadIdx);
												Object worstPropVal = worstPropVals.get(threadIdx);
												
												// Starts the best-property estimate at propZeroVal;
												// with efopt it is carried through the three pruning
												// steps, so each step sees the bound left by the
												// previous type.
												Object bPVTNow = ax.c.propZeroVal();
												String stride = "";
												if (debug) { stride = summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString(); L.debug("Generating one stride for params: " + stride); }
												
												int type1_n = 1;
												HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
												if (type1_n != 0) {
													// Type one queries macro arrays, not single macros,
													// using the full word array ws; types two and three
													// query by its maximum wP.
													RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, type1_roles));
													
													type1_s = rv.rv();
													if (efopt) {
														Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = A_MM_1R2Wg_A165.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
														type1_s = pair.first();
														bPVTNow = pair.second();
													}
													
													threadDiag._addAll(rv.diag());
												}
												else {
													List<MacroArray<MacroLike>> list = Utils.newArrList(1);
													list.add(null);
													type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
												}
												// An empty set for any type means no combination can
												// exist, so the closure returns before querying the
												// remaining types.
												if (type1_s.size() == 0) {
													if (trace) L.trace("Constructed 0 new macros for stride " + stride);
													return null;
												}
												if (trace) L.trace("Constructed type1_s " + type1_s.size());
													
												int type2_n = 2;
												HashMap<Latency, List<MacroLike>> type2_s = null;
												if (type2_n != 0) {
													RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, type2_roles));
													
													type2_s = rv.rv();
													if (efopt) {
														Pair<HashMap<Latency, List<MacroLike>>, Object> pair = A_MM_1R2Wg_A165.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
														type2_s = pair.first();
														bPVTNow = pair.second();
													}
													
													threadDiag._addAll(rv.diag());
												}
												else {
													List<MacroLike> list = Utils.newArrList(1);
													list.add(null);
													type2_s = Utils.hashMap(Latency.ZERO, list);
												}
												if (type2_s.size() == 0) {
													if (trace) L.trace("Constructed 0 new macros for stride " + stride);
													return null;
												}
												if (trace) L.trace("Constructed type2_s " + type2_s.size());
													
												int type3_n = 8;
												HashMap<Latency, List<MacroLike>> type3_s = null;
												if (type3_n != 0) {
													RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, type3_roles));
													
													type3_s = rv.rv();
													if (efopt) {
														Pair<HashMap<Latency, List<MacroLike>>, Object> pair = A_MM_1R2Wg_A165.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
														type3_s = pair.first();
														bPVTNow = pair.second();
													}
													
													threadDiag._addAll(rv.diag());
												}
												else {
													List<MacroLike> list = Utils.newArrList(1);
													list.add(null);
													type3_s = Utils.hashMap(Latency.ZERO, list);
												}
												if (type3_s.size() == 0) {
													if (trace) L.trace("Constructed 0 new macros for stride " + stride);
													return null;
												}
												if (trace) L.trace("Constructed type3_s " + type3_s.size());
													
												
												
												
												// Cross product of all surviving candidates: for
												// example, 2 type-one arrays, 3 type-two macros and
												// 4 type-three macros yield 24 macros for this
												// stride.
												for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
													for (MacroArray<MacroLike> type1 : type1_l) {
														for (List<MacroLike> type2_l : type2_s.values()) {
															for (MacroLike type2 : type2_l) {
																for (List<MacroLike> type3_l : type3_s.values()) {
																	for (MacroLike type3 : type3_l) {
																		MM_1R2Wg_A165 m = new MM_1R2Wg_A165(algoRunner, ax, f, w,
																		b, n, ws, bP, p, wP, numBanks, gateCount,
																													
																		type1, type1_n,
																		type2, type2_n,
																		type3, type3_n);
																		// Receives the whole worstPropVals list plus this
																		// slot's index, so it can update this slot's entry.
																		AlgoBase.addToAggr(ax, threadAggr, m, propFn, worstPropVals, threadIdx);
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
												
								return RV.of(localClosures, localDiag);
							}
			  			})
			    	 );
							
	  		 	}
	  	 	}
	  	
	  	// Waits for the phase-one tasks in submission order; get rethrows a task failure, which
	  	// ends generation through the outer wrapper.
	  	Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFuts.iterator();
	  	while (iter.hasNext()) {
	  		final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
	  		iter.remove();
	  		closures.addAll(fut.get().rv());
	  		diag._addAll(fut.get().diag());
	  	}
	  	   	
	  	
	  	// Round-robin split: with nt = 3 and 7 closures, slots receive closures {0,3,6}, {1,4} and
	  	// {2,5}.
	  	final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
	  	int k = 0;
	  	for (int i=0; i<nt; i++) {
	  		lClosures.add(new ArrayList());
	  	}
	  	for (fn1<Void, Integer> c : closures) {
	  		lClosures.get(k).add(c);
	  		k = (k+1) % nt;
	  	}
	  	
	  	
		// Phase two: one task per slot, so a slot's aggregator, diagnostics and worst value are
		// only ever touched by one thread.
		List<Future<Void>> voidFuts = Utils.newLinkedList();
		for (int i=0; i<nt; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			voidFuts.add(es.submit(new Callable<Void>() {
				@Override public Void call() {
					for (fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		
		// All slot tasks must complete before merging, or the aggregators could be read
		// mid-update.
		Iterator<Future<Void>> iter1 = voidFuts.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
	  	
		// Folds every slot's aggregator and diagnostics into the shared result, which aggrsToRes
		// turns into the latency-keyed map.
		for (HashMap<Latency, Aggregator<MM_1R2Wg_A165>> a : aggrs) {
			AlgoBase.addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}
		
		return AlgoBase.aggrsToRes(aggr, diag);
	}
	
	

	
}
