package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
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

public final class A_MM_2R1W_A72 extends AlgoBase<MM_2R1W_A72> {

	// logging
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_A72.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A72>>>> mem;
	
	// members -- references to other algo instances that this algo depends on
	private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	// no-arg constructor
	public A_MM_2R1W_A72() {
		// This constructor leaves the cache and both delegate references null. Only the
		// runner-based constructor sets them.
		A_CM_2RW_INSTANCE = A_CM_1R1W_INSTANCE = null;
		this.mem = null;
	}
	
	public A_MM_2R1W_A72(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache("A_MM_2R1W_A72", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A72>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_2R1W_A72>>> load(AlgoContext _ax) {
				// is there a config for the algo?
				AlgoConfig ac = ModeConfig.getAlgoConfig(_ax.mode, _ax.a, _ax.rdepth);
				// Without a config, the context is used unchanged.
				if (ac != null) {
					// is this context accepted by the config?
					if (!ac.algoContextOk(_ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					// merge the config's settings into the context
					_ax = ac.mergedAlgoContext(_ax);
				}
				// The context passed on already has the config's settings merged in. A context the
				// config filters out is cached as an empty map with its diag.
				return genMacrosByStriding(_ax);
			}
		});

		//
		// Initialize references to other algo instances that this algo depends on
		//
		A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
		// Both delegates must match the names listed as dependencies in algoProps.
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	//
	// Algo properties
	//
	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_2R1W_A72";
		final PortCapability pc = PortCapability.portCap("2R1W");
		final List<String> tags = Utils.arrList("RL");
		// The dependency names must match the instances looked up in the constructor.
		final List<String> deps = Utils.arrList("A_CM_2RW", "A_CM_1R1W");
		//
		// Types and roles of the 3 macros this algo is composed of
		//
		final List<TypeProps> typeProps = Utils.arrList(
				// type1
				new TypeProps("2RW", new Roles("BASE")),
				// type2
				new TypeProps("1R1W", new Roles("UNDEFINED")),
				// type3
				new TypeProps("1R1W", new Roles("UNDEFINED")));

		// The three type entries follow the type1, type2, type3 order used when composing macros.
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	//
	// Get macros
	//
	@Override
	public RV<HashMap<Latency, List<MM_2R1W_A72>>> getMacros(final AlgoContext _ax) {
		// check algo or macro allowed
		Diag allowed = algoRunner.isAllowed(_ax, this);
		// A disallowed context returns here, before the cache is consulted, so nothing is stored
		// for it.
		if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed); 
		
		// Results are cached per context, so a repeated context returns the same result without
		// generating again.
		return mem.getUnchecked(_ax);
	}
	
	//
	// Generate macros using a fresh thread pool
	//
	private RV<HashMap<Latency, List<MM_2R1W_A72>>> genMacrosByStriding(final AlgoContext _ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_2R1W_A72>>> ret = genMacrosByStriding(_ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked so they can escape the cache loader.
			throw Throwables.propagate(e);
		} finally {
			// The pool is created per call and shut down even when generation fails, so no threads
			// outlive the call.
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	//
	// Generate macros by striding over all parameter combinations
	//
	private RV<HashMap<Latency, List<MM_2R1W_A72>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
		final Frequency f = _ax.f;
		final Words w = _ax.w;
		final Bits b = _ax.b;
		final boolean _efopt = _ax.efopt;
		final Utils.fn1<Object, MM_2R1W_A72> _propfn = _ax.c.getPropFn((MM_2R1W_A72) null, true);

		// all the macros
		HashMap<Latency, Aggregator<MM_2R1W_A72>> _aggr = Utils.newHashMap();
		Diag _diag = Diag.NEW_EMPTY();

		// each thread gets its own aggregator and diag
		List<HashMap<Latency, Aggregator<MM_2R1W_A72>>> _aggrs = Utils.newArrList(_nt);
		for (int i = 0; i < _nt; i++) _aggrs.add(new HashMap<Latency, Aggregator<MM_2R1W_A72>>());
		List<Diag> _diags = Utils.newArrList(_nt);
		for (int i = 0; i < _nt; i++) _diags.add(Diag.NEW_EMPTY());

		// each thread gets its own worst known val for prop (initialized once per thread, per call to this method)
		List<Object> _worstPropVals = Utils.newArrList(_nt);
		// Every task index starts from the property's maximum value, so nothing is pruned until
		// that task has aggregated something.
		for (int i = 0; i < _nt; i++) _worstPropVals.add(_ax.c.propMaxVal());

		// all closures (for all strides)
		List<fn1<Void, Integer>> _closures = Utils.newArrList();
		
		// futures for closures
		List<Future<RV<List<fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();
		
		// stride over all bank counts
		for (int pass = 0; pass < 1; pass++) {
			// n = bank count

			BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			_diag._addAll(n_strides.diag());
			
			// at this point you have 1 variable (n)
			for (final BankCount n : n_strides.rv()) {

				// tag bits for n banks
				final Bits p = AlgoUtils.TAG_BITS(n);
				
				// Breach user bounds?
				final NumBanks numBanks = new NumBanks(new BankCount[] { n });
				// Bank counts rejected by the user bounds are recorded in the diag and never
				// submitted.
				if (!_ax.bcl.accepts(numBanks)) {
					_diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Compute roughly the fixed area overhead for this stride: 1.6 * (c0 + c1*n + c2*b + c3*n*b + c4*b*f)
				final Double gateCount = ArithUtils.mult(1.6, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
						ArithUtils.mult(36.50803,
								AlgoUtils.D(n)/*n*/)), 
						ArithUtils.mult(60.721119,
								AlgoUtils.D(b)/*b*/)), 
						ArithUtils.mult(ArithUtils.mult(1.21992,
								AlgoUtils.D(n)/*n*/)
										,AlgoUtils.D(b)/*b*/)), 
							ArithUtils.mult(ArithUtils.mult(0.061526589,
									AlgoUtils.D(b)/*b*/)
									,AlgoUtils.D(f)/*f*/)));

				
				// Phase one: one task per accepted bank count expands its words-array and
				// bit-width strides into closures. No macros are built yet.
				_futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>(){
					@Override
					public RV<List<fn1<Void, Integer>>> call() {
						//
						// prepare to recurse
						//
						final List<fn1<Void, Integer>> _closures = Utils.newArrList();
						Diag _diag = Diag.NEW_EMPTY();
		
						// create a words-array strider based on 'n' and w
						WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
						RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
						_diag._addAll(ws_strides.diag());
						
						for (final WordsArray ws : ws_strides.rv()) {
							// wP = max words across the array
							Words wP = ws.max();
		
							//
							// create a bitsP strider (bP)
							//
							
							// if ECC/HEC/QEC/OEC or parity requested, pick a starting bitsP that contains space for the checkbits
							BitsStrider bP_s = new BitsStrider((_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() 
									: _ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() 
											: _ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() 
													: _ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() 
															: _ax.ecc.hasParity() ? (b.getValue() + 1) 
																	: b.getValue()));
							RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							_diag._addAll(bP_strides.diag());
							
							for (final Bits bP : bP_strides.rv()) {
								// setup a closure
								_closures.add(new fn1<Void, Integer>() {
									@Override
									public Void invoke(final Integer _tidx) {
										// These are per-task slots picked by _tidx. Using any
										// other index would share state between concurrently
										// running tasks.
										HashMap<Latency, Aggregator<MM_2R1W_A72>> _aggr = _aggrs.get(_tidx);
										Diag _diag = _diags.get(_tidx);
										Object _worstPropVal = _worstPropVals.get(_tidx);
										
										// This starts at the property's zero value and is carried
										// through the pruning of type1, then type2, then type3, in
										// that order. Each pruning step therefore sees the
										// combined best value of the types already chosen.
										Object _bPVTNow = _ax.c.propZeroVal();
		
										// pretty print stride info
										String stride = "";
										if (debug) {
											stride = Utils.summaries(f, w, b,
													n, ws, bP,
													p, wP,
													numBanks, gateCount).toString();
											L.debug("Generating one stride for params: " + stride);
										}
		
										//
										// Recurse to generate lower tier(s)
										//
		
										//////////////////////////////////////////////////////////////////////////
										//
										// Delegate to "A_CM_2RW"... 
										//
										int type1_n = 1; // associativity
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
										if (type1_n != 0) {
											// Type1 is requested as macro arrays over the whole
											// words array ws. Types 2 and 3 are requested as
											// single macros sized by wP.
											RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> res = A_CM_2RW_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, ws, bP, MM_2R1W_A72.type1_roles));
											type1_s = res.rv();
											if (_efopt) {
												// _efopt: remove entire types (or whole associative arrays of types) that are worse that best possible given the known best val so far for _propFn
												// e.g. If the best A_MM macro we have so far for "rdy" is 10, then any associative array that needs
												// 12 "rdy" cannot possibly give us an answer that's better (rdy=10)
												Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pruned = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
												type1_s = pruned.first();
												_bPVTNow = pruned.second();
											}
											_diag._addAll(res.diag());
		
										} else {
											List<MacroArray<MacroLike>> defaults = Utils.newArrList(1);
											defaults.add(null/*ma*/);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), defaults);
										}
										
										// If any tier comes back empty, the cross product below is
										// empty. Returning here also skips the remaining delegate
										// calls.
										if (type1_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
		
										if (trace) L.trace("Constructed type1_s " + type1_s.size());
		
										//////////////////////////////////////////////////////////////////////////
										//
										// Delegate to "A_CM_1R1W"... 
										//
										int type2_n = 3; // associativity
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, bP, MM_2R1W_A72.type2_roles));
											type2_s = res.rv();
											if (_efopt) {
												// _efopt: remove entire types (or whole associative arrays of types) that are worse that best possible given the known best val so far for _propFn
												// e.g. If the best A_MM macro we have so far for "rdy" is 10, then any associative array that needs
												// 12 "rdy" cannot possibly give us an answer that's better (rdy=10)
												Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pruned = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
												type2_s = pruned.first();
												_bPVTNow = pruned.second();
											}
											_diag._addAll(res.diag());
										} else {
											List<MacroLike> defaults = Utils.newArrList(1);
											defaults.add(null/*ml*/);
											type2_s = Utils.hashMap(Latency.ZERO, defaults);
										}
										
										// The same early exit applies once type2 is known to be
										// empty.
										if (type2_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
		
										if (trace) L.trace("Constructed type2_s " + type2_s.size());
		
										//////////////////////////////////////////////////////////////////////////
										//
										// Delegate to "A_CM_1R1W"... 
										//
										int type3_n = 3; // associativity
										HashMap<Latency, List<MacroLike>> type3_s = null;
										if (type3_n != 0) {
											// Type3 is sized with the tag bits p for n banks and
											// the widest words wP. Type2 uses the data width bP
											// instead.
											RV<HashMap<Latency, List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, p, MM_2R1W_A72.type3_roles));
											type3_s = res.rv();
		
											if (_efopt) {
												// _efopt: remove entire types (or whole associative arrays of types) that are worse that best possible given the known best val so far for _propFn
												// e.g. If the best A_MM macro we have so far for "rdy" is 10, then any associative array that needs
												// 12 "rdy" cannot possibly give us an answer that's better (rdy=10)
												Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pruned = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
												type3_s = pruned.first();
												_bPVTNow = pruned.second();
											}
											_diag._addAll(res.diag());
										} else {
											List<MacroLike> defaults = Utils.newArrList(1);
											defaults.add(null/*ml*/);
											type3_s = Utils.hashMap(Latency.ZERO, defaults);
										}
										
										// The same early exit applies once type3 is known to be
										// empty.
										if (type3_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}
										
										if (trace) L.trace("Constructed type3_s " + type3_s.size());
		
		
										//
										// Inductive/recursive cases are done
										//
		
										//
										// Compose this algo's macros from lower tier(s)
										//
										for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											// Every combination of type1, type2 and type3 becomes
											// one candidate. The count is the product of the three
											// list sizes.
											for (final MacroArray<MacroLike> type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (final MacroLike type2 : type2_l) {
														for (List<MacroLike> type3_l : type3_s.values()) {
															for (final MacroLike type3 : type3_l) {
																
																MM_2R1W_A72 m = new MM_2R1W_A72(algoRunner, _ax, 
																		f, w, b,
																		n, ws, bP,
																		p, wP,
																		numBanks, gateCount,
																		type1, type1_n, type2, type2_n, type3, type3_n);
																
																// add to prop aggregator        
																addToAggr(_ax, _aggr, m, _propfn, _worstPropVals, _tidx);
																
															}
														}
													}
												}
											}
										}
		
										return null;
		
									} // invoke
								}); // closure
							} // for -- bP
						} // for -- ws
						return RV.of(_closures, _diag);
					} // call
				} // future
				));
			}
		}
		
		// aggregate all closures        
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			// Each future is dropped from the list once consumed, so finished results are not held
			// twice.
			iter.remove();
			_closures.addAll(fut.get().rv());
			_diag._addAll(fut.get().diag());
		}

		// stride the closures
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
		int k = 0;
		for (int i = 0; i < _nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
		// Closures are dealt round-robin across _nt lists. For example, 7 closures with _nt = 3
		// give lists of 3, 2 and 2. Each list later runs in exactly one task with a fixed tidx.
		for (fn1<Void, Integer> c : _closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % _nt;
		}
        
		// create a collection of futures
		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < _nt; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			// Each task owns one index, so the per-index aggregator, diag and worst value are
			// touched by only that task. This is why the closures can update them without locking.
			futs.add(_es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					// execute each closure -- they add newly found macros into the per-thread aggregators
					for (fn1<Void, Integer> c : cs) c.invoke(tidx);
					return null;
				}
			}));
		}
        
		// wait for all closures to finish
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			// get() blocks until the task is done and rethrows any failure in it as an
			// ExecutionException. That exception leaves this method, and the caller wraps it.
			fut.get();
		}
		
		// now collect these results
		for (HashMap<Latency, Aggregator<MM_2R1W_A72>> aggr : _aggrs) addToAggr(_ax, _aggr, aggr);
		// The per-index diags are merged after the tasks, alongside the diags gathered while
		// building closures.
		for (Diag d : _diags) _diag._addAll(d);
        
		return aggrsToRes(_aggr, _diag);
	}	
}
