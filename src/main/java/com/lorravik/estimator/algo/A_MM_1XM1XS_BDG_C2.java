/*
 * Builds candidate MM_1XM1XS_BDG_C2 macros for an AlgoContext and memoizes the result per context
 * in a cache. On a cache miss, the loader applies the mode's AlgoConfig and then explores
 * bank-count strides. For each stride, a pool task derives the widths and a gate count and returns
 * one closure. The closures are then spread round-robin over nt slots, and each slot runs on one
 * thread with its own aggregator, diagnostics and worst property value before all slots are
 * merged. Each closure asks the A_CM_1R1W algorithm for two sets of sub-macros and builds every
 * pairing of them.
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

/**
 * Composite algorithm whose macros are built from two sub-macros obtained from the A_CM_1R1W
 * algorithm.
 */
public final class A_MM_1XM1XS_BDG_C2 extends AlgoBase<MM_1XM1XS_BDG_C2> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1XM1XS_BDG_C2.class);
	/**
	 * Both flags are read once when the class initializes, so later changes to the logger level
	 * are not seen by this class.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();


	/////////////////////////////////////////////////////////////////////
	// instance state
	/////////////////////////////////////////////////////////////////////
	
	public A_MM_1XM1XS_BDG_C2() {
		// Both fields are final, so every constructor must assign them; this one sets the cache
		// and the dependency to null.
		super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1XM1XS_BDG_C2(AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader runs only on a cache miss. A context rejected by its AlgoConfig yields an
		// empty map with ALGO_CONFIG_FILTERED, and that empty result is cached under the key like
		// any other result. An accepted context is merged with the config before striding, while
		// the cache key stays the caller's unmerged context.
		this.mem = this.algoRunner.newCache("A_MM_1XM1XS_BDG_C2", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C2>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C2>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					if (!ac.algoContextOk(ax))
						return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C2>>(), 
								Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		// The dependency is looked up by the same name listed in the deps of algoProps().
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}
	/**
	 * Maps each context to its grouped macros plus diagnostics, filled by the loader above.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C2>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
		

	/////////////////////////////////////////////////////////////////////
	// implementing behavior of AlgoBase
	/////////////////////////////////////////////////////////////////////
	
	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1XM1XS_BDG_C2";
		PortCapability pc = PortCapability.portCap("1XM1XS");
		List<String> tags = Utils.arrList("CACHE");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("1R1W", new Roles("TAG")), 
				new TypeProps("1R1W", new Roles("BASE"))); 
		// Declares the port capability, the CACHE tag, the A_CM_1R1W dependency and two 1R1W
		// sub-types with the TAG and BASE roles.
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C2>>> getMacros(AlgoContext ax) {
		// Ensure config allows algo usage
		Diag allowed = this.algoRunner.isAllowed(ax, this); 
		// Any non-empty Diag counts as a refusal, and the refusal is returned before the cache is
		// consulted, so refused contexts are never stored.
		if (!allowed.hasNothing())
			return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C2>>(), allowed);
		// getUnchecked runs the loader on a miss and reports a loader exception as an unchecked
		// exception.
		return this.mem.getUnchecked(ax);
	}
	
	
	/////////////////////////////////////////////////////////////////////
	// helpers
	/////////////////////////////////////////////////////////////////////
	
	private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C2>>> genMacrosByStriding(final AlgoContext ax) {
		// A fresh pool is created per generation; nt is its thread count and sizes all per-slot
		// state below.
		Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1XM1XS_BDG_C2>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch(Exception e) {
			// Checked exceptions from the futures are rethrown unchecked. The finally block shuts
			// the pool down on both the normal and the failing path.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C2>>> genMacrosByStriding( 
			final AlgoContext ax, ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f; final Words w = ax.w; final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		// propFn is handed to every addToAggr call made from the closures.
		final fn1<Object,MM_1XM1XS_BDG_C2> propFn = ax.c.getPropFn((MM_1XM1XS_BDG_C2)null, true);
		HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C2>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// per-thread aggregators
		//
		final List<HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C2>>> aggrs = Utils.newArrList(nt);
		// Each slot index gets its own aggregator map, so the worker threads never write to a
		// shared map.
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C2>>());
		}
		
		// per-thread diagnostics
		// 
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

		// per-thread worstPropVal (to break early as soon as a macro becomes worse than previous best)
		//
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			// Every slot starts from propMaxVal().
			worstPropVals.add(ax.c.propMaxVal());
		}
		
		// generate all closures (each closure generates one particular stride to explore)
		//
		List<fn1<Void,Integer>> closures = Utils.newArrList();
		{
			// First phase: one task per accepted stride, and each task returns the closures to run
			// in the second phase.
			List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
			
			/////////////////////////////////////////////////////////////////////
			// stride exploration specific code (begin)
			/////////////////////////////////////////////////////////////////////

			for (int rep = 0; rep < 1; rep++) { // extra outer-loop to repeat following inner-loops
				// Data related 
				Bits bytes = ArithUtils.ceil(b, 8);
				
				// Striding options
				BankCountStrider nS = new BankCountStrider(4, 4);
				// The strider's diagnostics are kept even when it yields no strides.
				RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nS);
				diag._addAll(nStrides.diag());

				for (final BankCount n : nStrides.rv()) {
					// These derived widths feed the two sub-macro requests, wP with pP for type1
					// and wPP with bPP for type2. All of them are also stored in each built macro
					// and printed in the debug summary.
					Words wP = ArithUtils.ceil(w, n);
					Words wPP = ArithUtils.mult(wP, 8);

					Bits btag = AlgoUtils.bits(ArithUtils.add(ArithUtils.sub(ArithUtils.sub(61, AlgoUtils.bits(AlgoUtils.lg(wP))), AlgoUtils.lg(bytes)), 2));
					Bits p = AlgoUtils.bits(ArithUtils.add(ArithUtils.mult(4, btag), 8));
					Bits pecc = ArithUtils.ceil(p, 8);
					Bits pP = ArithUtils.add(p, pecc);
					Bits bP = ArithUtils.mult(ArithUtils.add(b, bytes), n);
					Bits bPP = ArithUtils.ceil(bP, 8);

					{
						// 1. numBanks must satisfy BankCountList
						final NumBanks numBanks = new NumBanks(new BankCount[]{n} );
						// A bank count rejected by the context's BankCountList adds a diagnostic
						// and skips the stride, so no task is submitted for it.
						if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }

						// 2. gateCount
						final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.17940,
								ArithUtils.mult(36.5080300, AlgoUtils.D(n))),
								ArithUtils.mult(60.7211190, AlgoUtils.D(b))),
								ArithUtils.mult(ArithUtils.mult(1.21992000, AlgoUtils.D(n)), AlgoUtils.D(b))),
								ArithUtils.mult(ArithUtils.mult(0.0615265890, AlgoUtils.D(b)), AlgoUtils.D(f))));
						
						// The task only builds the closure and does not run it; the closure
						// captures this stride's final locals.
						futs.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
							@Override
							public RV<List<fn1<Void,Integer>>> call() {
								List<fn1<Void,Integer>> closures = Utils.newArrList();
								Diag diag = Diag.NEW_EMPTY();
								
								// STRIDE generating closure (begin)
								
								closures.add(new fn1<Void,Integer>() {
									@Override
									public Void invoke(Integer tIdx) {
										// tIdx picks the slot, and a slot is only ever used by the
										// single thread that runs its closure list.
										HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C2>> aggr = aggrs.get(tIdx);
										final Diag diag = diags.get(tIdx);
										final Object worstPropVal = worstPropVals.get(tIdx);
										// bPVTNow starts at the zero property value and is
										// threaded through both pruning calls, type1 first and
										// then type2.
										Object bPVTNow = ax.c.propZeroVal();
										
										// dump the constructed stride for debugging
										String stride = "";
										if (debug) {
											stride = Utils.summaries(f, w, b, n, 
													wP, wPP,
													bytes, btag, p, pecc, pP, bP, bPP, 
													numBanks, gateCount).toString();
											L.debug("Generating one stride for params: " + stride);
										}
										
										// Get constructed macros for type1
										int type1_n = 1;
										HashMap<Latency,List<MacroLike>> type1_s = null;
										if (type1_n != 0) {
											RV<HashMap<Latency,List<MacroLike>>> rv = 
												A_CM_1R1W_INSTANCE.getMacros(
														ax.assocFWB_A_CM(f, wP, pP, MM_1XM1XS_BDG_C2.type1_roles));
											type1_s = rv.rv();
											// With efopt set, sub-macros judged worse are pruned
											// against worstPropVal before any pairing, which
											// shrinks the product below.
											if (efopt) {
												Pair<HashMap<Latency,List<MacroLike>>,Object> p_ = 
													removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = p_.first(); bPVTNow = p_.second();
											}
											diag._addAll(rv.diag());
										} else {
											// will use macro as null 
											List<MacroLike> l = Utils.newArrList(1); l.add(null);
											type1_s = Utils.hashMap(Latency.ZERO, l);
										}
										
										// there are no more composite options
										if (type1_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; };
										if (trace) L.trace("Constructed type1_s " + type1_s.size());				
		
										// Get constructed macros for type2
										int type2_n = 1;
										HashMap<Latency,List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											RV<HashMap<Latency,List<MacroLike>>> rv = 
												A_CM_1R1W_INSTANCE.getMacros(
														ax.assocFWB_A_CM(f, wPP, bPP, MM_1XM1XS_BDG_C2.type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												Pair<HashMap<Latency,List<MacroLike>>,Object> p_ = 
													removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = p_.first(); bPVTNow = p_.second();
											}
											diag._addAll(rv.diag());
										} else {
											// will use macro as null 
											List<MacroLike> l = Utils.newArrList(1); l.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, l);
										}
		
										// there are no more composite options
										if (type2_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
										if (trace) L.trace("Constructed type2_s " + type2_s.size());				
		
										// combine type1 and type2 macros
										for (List<MacroLike> type1_l : type1_s.values()) { 
											for (MacroLike type1 : type1_l) { 
												for (List<MacroLike> type2_l : type2_s.values()) { 
													for (MacroLike type2 : type2_l) { 
														// Generate new MM
														MM_1XM1XS_BDG_C2 m = new MM_1XM1XS_BDG_C2(
																algoRunner, ax,
																f, w, b,
																n,
																wP, wPP,
																bytes, btag, p, pecc, pP,
																bP, bPP, 
																numBanks, gateCount,
																type1, 
																type1_n,
																type2, type2_n);
														// Each macro goes into this slot's aggregator,
														// together with the slot's worst property value
														// list.
														addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
													} // type2
												} // type2_l
											} // type1
										} // type1_l
		
										return null;
									}
								});
	
								// STRIDE generating closure (end)
								
								return RV.of(closures, diag);
							}
						}));
					}
				} 
			}
			// Waits on the tasks in submission order. A task that failed makes get() throw, which
			// ends generation.
			for (Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futs.iterator(); iter.hasNext(); ) {
				Future<RV<List<fn1<Void,Integer>>>> fut = iter.next(); iter.remove();
				closures.addAll(fut.get().rv());
				diag._addAll(fut.get().diag());
			}
			/////////////////////////////////////////////////////////////////////
			// stride exploration specific code (end)
			/////////////////////////////////////////////////////////////////////
		}
		
		final List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
		{
			int k = 0;
			// Round-robin split: with nt = 3 and 7 closures, slot 0 gets closures 0, 3 and 6, slot
			// 1 gets 1 and 4, and slot 2 gets 2 and 5.
			for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
			for (fn1<Void,Integer> c : closures) {
				lClosures.get(k).add(c); k = (k+1)%nt; 
			}
		}
		{
			List<Future<Void>> futs2 = Utils.newLinkedList(); 
			for (int i = 0; i < nt; i++) {
				final int tidx = i;
				final List<fn1<Void,Integer>> cs = lClosures.get(i);
				// One task per slot runs that slot's closures in sequence with its own index.
				futs2.add(es.submit(new Callable<Void>() {
						@Override
						public Void call() {
							for (fn1<Void,Integer> c : cs) c.invoke(tidx);
							return null;
						}
				}));
			}
			for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext(); ) {
				Future<Void> fut = iter.next(); iter.remove();
				// All slot tasks must finish before merging, because the per-slot maps are still
				// being written until then.
				fut.get();
			}
			
			// gather all local aggregators into one global aggregator
			for (HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C2>> a : aggrs) {
				// Merges each slot's aggregator into the single result aggregator.
				addToAggr(ax, aggr, a);
			}
			
			// gather all local diagnostics into global diag
			for (Diag d : diags) diag._addAll(d);
		}
		
		// Converts the merged aggregators and all gathered diagnostics into the returned result.
		return aggrsToRes(aggr, diag);
	}

}
