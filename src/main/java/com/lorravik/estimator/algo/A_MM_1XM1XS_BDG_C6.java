/*
 * Builds and caches candidate MM_1XM1XS_BDG_C6 macros for a request context, grouped by latency.
 * For each bank count from the strider it derives widths and a gate-count estimate. It then asks
 * the A_CM_1R1W algorithm for two kinds of component macros and pairs every component of the first
 * kind with every one of the second. Work runs on a private thread pool in two rounds: submitted
 * tasks first only build closures, then the closures are dealt round-robin to the threads. Each
 * thread writes into its own aggregator, Diag and worst-value slot, and these are merged at the
 * end.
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

public final class A_MM_1XM1XS_BDG_C6 extends AlgoBase<MM_1XM1XS_BDG_C6>  {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1XM1XS_BDG_C6.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * Memoises generation per AlgoContext. The loader first applies the mode's AlgoConfig: if that
	 * config rejects the context it returns an empty map with ALGO_CONFIG_FILTERED, otherwise it
	 * generates from the config-merged context. The key is the context as passed in, so repeated
	 * equal requests reuse the result.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C6>>>> mem;
	
	/**
	 * Supplies both component kinds; looked up once from the runner.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	
	/**
	 * Leaves the cache and the dependency null, so getMacros and generation need an instance built
	 * through the AlgoRunner constructor.
	 */
	public A_MM_1XM1XS_BDG_C6() {
		super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}
	
	public A_MM_1XM1XS_BDG_C6(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = algoRunner.newCache("A_MM_1XM1XS_BDG_C6", false, 
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C6>>>>() {
                       @Override 
				public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C6>>> load(AlgoContext ax) {
                    	   AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    	   if (ac != null) {
                    		   if (!ac.algoContextOk(ax)) {
                    			   return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C6>>(),
                    					   Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    		   }
                    		   ax = ac.mergedAlgoContext(ax);
                    	   }
				return genMacrosByStriding(ax);
                       }
			});
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	
	/**
	 * Declares A_CM_1R1W as the only dependency, plus two 1R1W component types, one with role TAG
	 * and one with role BASE.
	 */
	protected AlgoProps algoProps() {
		String name = "A_MM_1XM1XS_BDG_C6";
		PortCapability pc = PortCapability.portCap("1XM1XS");
		List<String> tags = Utils.arrList("CACHE");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("TAG")),
				new TypeProps("1R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	/**
	 * The runner's permission check comes first: any non-empty Diag returns an empty map carrying
	 * that Diag without touching the cache. getUnchecked rethrows loader failures as unchecked
	 * exceptions.
	 */
	public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C6>>> getMacros(AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!(allowed.hasNothing())) {
			return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C6>>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	/**
	 * Owns the thread pool for one generation run. The finally block shuts it down whether
	 * generation returns or throws, and checked exceptions are rethrown unchecked through
	 * Throwables.propagate.
	 */
	private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C6>>> genMacrosByStriding(final AlgoContext _ax) {
		Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService _es = _pair.first();
		int _nt = _pair.second();
		try {
			RV<HashMap<Latency, List<MM_1XM1XS_BDG_C6>>> ret = genMacrosByStriding(_ax, _es, _nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(_es);
		}
	}

	private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C6>>> genMacrosByStriding(final AlgoContext _ax,
			final ExecutorService _es, final int _nt) throws Exception {
		final Bits b  = _ax.b ;
		final Frequency f = _ax.f;
		final Words w = _ax.w;
		final boolean _efopt = _ax.efopt;
		final fn1<Object, MM_1XM1XS_BDG_C6> _propfn = _ax.c.<MM_1XM1XS_BDG_C6>getPropFn(null, true);
		// _aggr and _diag collect the merged result. The three lists below hold one slot per
		// thread, indexed by the thread index a closure receives, so threads never share an
		// aggregator, Diag or worst value.
		final HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C6>> _aggr = Utils.newHashMap();
		final Diag _diag = Diag.NEW_EMPTY();
		final List<HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C6>>> _aggrs = Utils.newArrList(_nt);
		for (int i = 0; i < _nt; ++i) {
			_aggrs.add(new HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C6>>());
		}
		final List<Diag> _diags = Utils.newArrList(_nt);
		for (int i = 0; i < _nt; ++i) {
			_diags.add(Diag.NEW_EMPTY());
		}
		final List<Object> _worstPropVals = Utils.newArrList(_nt);
		for (int i = 0; i < _nt; ++i) {
			// Each thread's worst value starts at propMaxVal and is handed to addToAggr for that
			// thread's slot.
			_worstPropVals.add(_ax.c.propMaxVal());
		}
		final List<fn1<Void,Integer>> _closures = Utils.newArrList();

		final List<Future<RV<List<fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
		// Runs exactly once.
		for (int pass = 0; pass < 1; ++pass) {
                        final Bits bytes = ArithUtils.ceil(b, 8);
                        // Bank counts to try come from the runner's strider factory; its
                        // diagnostics are kept even when it yields no counts.
                        final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory()
			   .getAllStrides(new BankCountStrider(4, 4));
			_diag._addAll(n_strides.diag());
			for (final BankCount n : n_strides.rv()) {
			     final Words wP = ArithUtils.ceil(w, n);
                     // Tag width is 34 minus lg(wP) minus lg(bytes) plus 2. For example, with
                     // lg(wP)=10 and lg(bytes)=2 this gives 24, and p below becomes 4*24+8 = 104.
                     final Bits btag = AlgoUtils.bits(ArithUtils.add(ArithUtils.sub(ArithUtils.sub(34, AlgoUtils.bits(AlgoUtils.lg(wP))), AlgoUtils.lg(bytes)), 2));
                     final Bits p = AlgoUtils.bits(ArithUtils.add(ArithUtils.mult(4, btag), 8));
				     final Bits pecc = ArithUtils.ceil(p, 8);
			      final Bits pP = ArithUtils.add(p, pecc);
			       // bP is (b + bytes) scaled by the bank count n.
			       final Bits bP = ArithUtils.mult(ArithUtils.add(b, bytes), n);
					final NumBanks numBanks = new NumBanks(new BankCount[]{n});
					// Bank counts that the context's bank-count limit rejects are skipped with
					// BCL_NEVER_SATISFIED and get no task.
					if (!_ax.bcl.accepts(numBanks)) {
						_diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
						continue;
                   			}
					// The gate-count estimate depends only on n, b and f. It is computed once per
					// stride, before any task, and shared by every macro the stride produces.
					final Double gateCount = ArithUtils.mult(1.3, ((ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))))));
                     // This task does no generation itself. It only wraps the stride's values in
                     // one closure and returns it, so its own Diag stays empty; the closure runs
                     // later on a worker, with that worker's index.
                     _futs.add(_es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
						public RV<List<fn1<Void,Integer>>> call() {
							final List<fn1<Void,Integer>> _closures = Utils.newArrList();
							final Diag _diag = Diag.NEW_EMPTY();
							_closures.add(new fn1<Void,Integer>(){
								@Override public Void invoke(final Integer _tidx) {
									// Inside the closure these names shadow the outer ones and
									// refer to the slots owned by thread _tidx.
									final HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C6>> _aggr = _aggrs.get(_tidx);
									final Diag _diag = _diags.get(_tidx);
									final Object _worstPropVal = _worstPropVals.get(_tidx);
									// Running best value for efopt pruning. It starts at
									// propZeroVal and is carried from the first component query
									// into the second.
									Object _bPVTNow = _ax.c.propZeroVal();
									String stride = "";

								        // The parameter summary is built only when debug logging
								        // is on; otherwise stride stays empty in trace messages.
								        if (debug) {
								                stride = Utils.summaries(f, w, b, n, wP, bytes, btag, p, pecc, pP, bP, numBanks, gateCount).toString();
								                L.debug("Generating one stride for params: " + stride);
								        }

									// With type1_n fixed at 1 the dependency is always queried.
									// The else branch would substitute a one-entry map holding a
									// null component at Latency.ZERO.
									final int type1_n = 1;
									HashMap<Latency, List<MacroLike>> type1_s = null;
									if (type1_n != 0) {
										// First component: wP words of width pP.
										RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, pP, MM_1XM1XS_BDG_C6.type1_roles));
										type1_s = rv.rv();
										if (_efopt) {
											// This Pair p is scoped to the if block, so the p
											// passed to the macro constructor below is the Bits p.
											Pair<HashMap<Latency,List<MacroLike>>,Object> p = removeWorserTypesNCalcBestPropVal(
														_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
											type1_s = p.first();
											_bPVTNow = p.second();
										}
										_diag._addAll(rv.diag());
									} else {
										List<MacroLike> list = Utils.newArrList(1);
										list.add(null);
										type1_s = Utils.hashMap(Latency.ZERO, list);
									}
									// No first components means no pairs, so the stride
									// contributes nothing.
									if (type1_s.size() == 0) {
									        if (trace) {
									                L.trace("Constructed 0 new macros for stride " + stride);
									        }
										return null;
									}

									if (trace) {
										L.trace("Constructed type1_s " + type1_s.size());
									}

									final int type2_n = 1;
									HashMap<Latency, List<MacroLike>> type2_s = null;
									if (type2_n != 0) {
										// Second component: wP words of width bP, queried with the
										// roles for the second kind.
										RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, bP, MM_1XM1XS_BDG_C6.type2_roles));
										type2_s = rv.rv();
										if (_efopt) {
											Pair<HashMap<Latency,List<MacroLike>>,Object> p = removeWorserTypesNCalcBestPropVal(
														_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
											type2_s = p.first();
											_bPVTNow = p.second();
										}
										_diag._addAll(rv.diag());
									} else {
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

									// Every first component is paired with every second one across
									// all latencies. For example, 3 and 2 candidates give 6
									// macros, each offered to this thread's aggregator.
									for (List<MacroLike> type1_l : type1_s.values()) {
										for (MacroLike type1 : type1_l) {
											for (List<MacroLike> type2_l : type2_s.values()) {
												for (MacroLike type2 : type2_l) {
													MM_1XM1XS_BDG_C6 m = new MM_1XM1XS_BDG_C6(algoRunner, _ax, f, w, b, n, wP, bytes, btag, p, pecc, pP, bP, numBanks, gateCount, type1, type1_n, type2, type2_n);
													AlgoBase.<MM_1XM1XS_BDG_C6>addToAggr(_ax, _aggr, m, _propfn, _worstPropVals, _tidx);
												}
											}
										}
									}
									return null;
								}
							});
							return RV.of(_closures, _diag);
						}
					}));
			        }
		}
		// Futures are drained in submission order; get rethrows any task failure, and removal
		// drops each handled future.
		Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
			iter.remove();
			_closures.addAll(fut.get().rv());
			_diag._addAll(fut.get().diag());
		}
		// Distribute the closures round-robin over the worker threads
		final List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
		// k cycles through thread indices. For example, 5 closures over 2 threads send closures 0,
		// 2 and 4 to thread 0, and 1 and 3 to thread 1.
		int k = 0;
		for (int i = 0; i < _nt; ++i) {
			lClosures.add(new ArrayList<fn1<Void,Integer>>());
		}
		for (fn1<Void,Integer> c: _closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % _nt;
		}
		final List<Future<Void>> futs = Utils.newLinkedList();
		// One task per thread index runs its closures in order, so that index's slots are touched
		// by one thread only.
		for (int i = 0; i < _nt; ++i) {
			final int tidx = i;
			final List<fn1<Void,Integer>> cs = lClosures.get(i);
			futs.add(_es.submit(new Callable<Void>() {
				public Void call() {
					for (fn1<Void,Integer> c: cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// Waiting on every task before merging ensures all per-thread aggregators and Diags are
		// complete; any failure is rethrown here.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		// Per-thread results are folded into the shared aggregator and Diag, then turned into the
		// latency-keyed result.
		for (HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C6>> _a: _aggrs) {
			addToAggr(_ax, _aggr, _a);
		}
		for (Diag _d: _diags) {
			_diag._addAll(_d);
		}
		return aggrsToRes(_aggr, _diag);
	}
	
}
