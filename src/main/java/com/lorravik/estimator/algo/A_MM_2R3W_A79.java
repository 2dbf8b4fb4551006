/*
 * Enumerates candidate 2R3W memory macros for an AlgoContext, grouped by latency. Each candidate
 * combines 2R2W sub-results obtained from the A_CM_2R2W algorithm. getMacros checks permission and
 * then reads the cache. On a miss, the cache loader applies any mode configuration and calls
 * genMacrosByStriding. That method walks bank counts, word arrays and padded bit widths on a
 * thread pool and turns each stride into a closure. The closures are spread over per-thread
 * aggregators, which are merged into the final result.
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

import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;
import static com.lorravik.estimator.common.Latency.ZERO;

public final class A_MM_2R3W_A79 extends AlgoBase<MM_2R3W_A79> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R3W_A79.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Holds per-context results and their diagnostics keyed by AlgoContext; the no-argument
	 * constructor leaves it null.
	 */
	private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2R3W_A79>>>> mem;

	/**
	 * Both final fields must be assigned in every constructor, so this one sets the cache and the
	 * sub-algorithm reference to null.
	 */
	public A_MM_2R3W_A79() {
		mem = null;
		A_CM_2R2W_INSTANCE = null;
	}

	public A_MM_2R3W_A79(final AlgoRunner algoRunner) {
		super(algoRunner);
		// On a miss, the loader looks up the mode configuration for ax.mode, ax.a and ax.rdepth. A
		// configuration that rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED
		// and skips generation. Otherwise the merged context replaces ax, so striding sees the
		// merged fields. With no configuration, the context is used unchanged.
		mem = this.algoRunner.newCache("A_MM_2R3W_A79", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R3W_A79>>>>() {
			@Override
			public RV<HashMap<Latency,List<MM_2R3W_A79>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
				if (ac != null) {
					if (!ac.algoContextOk(ax))
						return RV.of(new HashMap<>(), Diag.of(ALGO_CONFIG_FILTERED));
					ax = ac.mergedAlgoContext(ax);
				}

				return genMacrosByStriding(ax);
			}
		});
		// The loader reads this reference only when generation runs, so assigning it after the
		// cache is built is enough.
		A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
	}

	private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

	/**
	 * Declares the 2R3W capability, a dependency on A_CM_2R2W, and three 2R2W type slots: the
	 * first with role BASE, the other two UNDEFINED.
	 */
	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_2R3W_A79";
		final PortCapability pc = PortCapability.portCap("2R3W");
		final List<String> tags = Utils.arrList("RL");
		final List<String> deps = Utils.arrList("A_CM_2R2W");
		final List<TypeProps> typeProps = Utils.arrList(
			new TypeProps("2R2W",new Roles("BASE")),
			new TypeProps("2R2W",new Roles("UNDEFINED")),
			new TypeProps("2R2W",new Roles("UNDEFINED"))
		);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	/**
	 * Any diagnostic from the permission check returns an empty map carrying that diagnostic
	 * before the cache is touched, so refused contexts are never computed here.
	 */
	@Override
	public RV<HashMap<Latency,List<MM_2R3W_A79>>> getMacros(AlgoContext ax) {
		final Diag allowed = algoRunner.isAllowed(ax,this);
		if (!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);

		return mem.getUnchecked(ax);
	}

	/**
	 * Owns the pool's lifetime. The pool is shut down in finally even when generation throws, and
	 * checked exceptions are rethrown unchecked through Throwables.propagate.
	 */
	private RV<HashMap<Latency,List<MM_2R3W_A79>>> genMacrosByStriding(final AlgoContext _ax) {
		final Pair<ExecutorService,Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = _pair.first();
		final int nt = _pair.second();
		try {
			RV<HashMap<Latency,List<MM_2R3W_A79>>> ret = genMacrosByStriding(_ax,es,nt);
			return ret;
		} catch (Exception e) {
			throw com.google.common.base.Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	/**
	 * Runs in two phases. Phase one, on the pool, expands the strides into closures without
	 * building any macro. Phase two runs the closures on _nt workers, each writing only to its own
	 * slot.
	 */
	private RV<HashMap<Latency,List<MM_2R3W_A79>>> genMacrosByStriding(final AlgoContext _ax,final ExecutorService _es,final int _nt) throws Exception {
	final Frequency f = _ax.f;
	final Words w = _ax.w;
	final Bits b = _ax.b;
	final boolean _efopt = _ax.efopt;
	final fn1<Object,MM_2R3W_A79> _propfn = _ax.c.getPropFn((MM_2R3W_A79)null,true);

	final HashMap<Latency,Aggregator<MM_2R3W_A79>> _aggr = Utils.newHashMap();
	final Diag _diag = Diag.NEW_EMPTY();
	// One aggregator, diagnostic and worst property value per worker index. A closure run with
	// index i touches only slot i, so the lists need no locking; each worst value starts at
	// propMaxVal.
	final List<HashMap<Latency,Aggregator<MM_2R3W_A79>>> _aggrs = Utils.newArrList(_nt);
	for (int i = 0; i < _nt; ++i) _aggrs.add(new HashMap<Latency,Aggregator<MM_2R3W_A79>>());
	final List<Diag> _diags = Utils.newArrList(_nt);
	for (int i = 0; i < _nt; ++i) _diags.add(Diag.NEW_EMPTY());
	final List<Object> _worstPropVals = Utils.newArrList(_nt);
	for (int i = 0; i < _nt; ++i) _worstPropVals.add(_ax.c.propMaxVal());

	final List<fn1<Void,Integer>> _closures = Utils.newArrList();
	final List<Future<RV<List<fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
	// This loop runs exactly once; it only scopes the generation block.
	for (int __ = 0; __ < 1; ++__) { 
		// Bank counts are strided from 1 up to bcl.max(0). Any count the bank-count limit does not
		// accept is skipped and BCL_NEVER_SATISFIED is recorded.
		final BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
		final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
		_diag._addAll(n_strides.diag());
		for (final BankCount n : n_strides.rv()) {
			// These tag bits are the bit width used for the type3 sub-macros.
			final Bits p = TAG_BITS(n);
			final NumBanks numBanks = new NumBanks(n);
			if (!_ax.bcl.accepts(numBanks)) {
				_diag._add(BCL_NEVER_SATISFIED);
				continue;
			}
			final Double gateCount;
			{
				final double  intercept = 1535.1794;
				final double  coef_n = 36.508030;
				final double  coef_b = 60.721119;
				final double  coef_nb = 1.2199200;
				final double  coef_bf = 0.061526589;
				final double scale = 2.5;
				Double _gateCount = add(add(add(add( Double.valueOf(intercept),  mult( Double.valueOf(coef_n), D(n))), mult( Double.valueOf(coef_b), D(b))), mult( mult( Double.valueOf(coef_nb), D(n)), D(b))), mult( mult( Double.valueOf(coef_bf), D(b)), D(f)));
				gateCount = mult(Double.valueOf(scale), _gateCount);
			}
			// One task per bank count. It enumerates word arrays and padded bit widths and returns
			// one closure per pair, together with the strider diagnostics.
			_futs.add(_es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() { @Override public RV<List<fn1<Void,Integer>>> call() {
				final List<fn1<Void,Integer>> _closures = Utils.newArrList();
				final Diag _diag = Diag.NEW_EMPTY();

				final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
				final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
				_diag._addAll(ws_strides.diag());
				for (final WordsArray ws : ws_strides.rv()) {
					// The largest entry of the word array becomes the depth for the type2 and
					// type3 lookups.
					final Words wP = ws.max();
					// The upper bound is b plus check bits from the first mode that matches, in
					// the order ECC, HEC, QEC, OEC, then parity (one extra bit), otherwise plain
					// b.
					final BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? add(b,ECC_BITS(b)).getValue() : _ax.ecc.hasHEC() ? add(b,HEC_BITS(b)).getValue() : _ax.ecc.hasQEC() ? add(b,QEC_BITS(b)).getValue() : _ax.ecc.hasOEC() ? add(b,OEC_BITS(b)).getValue() : _ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
					final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
					_diag._addAll(bP_strides.diag());
					for (final Bits bP : bP_strides.rv()) {
						// Handles one (n, ws, bP) stride using the state of the worker index
						// passed in. It always returns null; results go only into that worker's
						// aggregator.
						_closures.add(new fn1<Void,Integer>() { @Override public Void invoke(Integer _tidx) {
							final HashMap<Latency,Aggregator<MM_2R3W_A79>> _aggr = _aggrs.get(_tidx);
							final Diag _diag = _diags.get(_tidx);
							final Object _worstPropVal = _worstPropVals.get(_tidx);
							// Starts at propZeroVal. Under efopt, each group's pruning updates it
							// and hands it on to the next group's pruning.
							Object _bPVTNow = _ax.c.propZeroVal();

							// The summary is built only when debug is enabled; otherwise trace
							// messages show an empty stride.
							String stride = "";
							if (debug) {
								stride = summaries(f,w,b,n,ws,bP,p,wP,numBanks,gateCount).toString();
								L.debug("Generating one stride for params: " + stride);
							}

											// type1_n is 1, so the branch that fetches macro
											// arrays for (f, ws, bP) with type1_roles always runs.
											// The else branch would supply one null entry keyed by
											// ZERO.
											int type1_n = 1;
											HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
											if (type1_n != 0) {
												RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> __rv = A_CM_2R2W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f,ws,bP,MM_2R3W_A79.type1_roles));
												type1_s = __rv.rv();
												if (_efopt) {
													// With efopt, entries are pruned against this
													// worker's worst property value, and the best value
													// so far is carried forward.
													final Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
													type1_s = __p.first(); _bPVTNow = __p.second();
												}
												_diag._addAll(__rv.diag());
											} else {
												final List<MacroArray<MacroLike>> __l = Utils.newArrList(1); __l.add(null);
												type1_s = Utils.hashMap(Arrays.asList(ZERO) , __l);
											}
											// An empty group leaves no combination to build, so
											// the closure ends early; the type2 and type3 checks
											// do the same.
											if (type1_s.size() == 0) {
												if(trace) L.trace("Constructed 0 new macros for stride " + stride); return null;
											} else if (trace) L.trace("Constructed type1_s " + type1_s.size());

											int type2_n = 2;
											HashMap<Latency,List<MacroLike>> type2_s = null;
											if (type2_n != 0) {
												// type2 uses plain macros at depth wP and width bP
												// with type2_roles, with count 2.
												RV<HashMap<Latency,List<MacroLike>>> __rv = A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wP,bP,MM_2R3W_A79.type2_roles));
												type2_s = __rv.rv();
												if (_efopt) {
													final Pair<HashMap<Latency,List<MacroLike>>,Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
													type2_s = __p.first(); _bPVTNow = __p.second();
												}
												_diag._addAll(__rv.diag());
											} else {
												final List<MacroLike> __l = Utils.newArrList(1); __l.add(null);
												type2_s = Utils.hashMap(ZERO, __l);
											}
											if (type2_s.size() == 0) {
												if(trace) L.trace("Constructed 0 new macros for stride " + stride); return null;
											} else if (trace) L.trace("Constructed type2_s " + type2_s.size());

											int type3_n = 3;
											HashMap<Latency,List<MacroLike>> type3_s = null;
											if (type3_n != 0) {
												// type3 uses width p from the bank count instead of
												// bP, with count 3.
												RV<HashMap<Latency,List<MacroLike>>> __rv = A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wP,p,MM_2R3W_A79.type3_roles));
												type3_s = __rv.rv();
												if (_efopt) {
													final Pair<HashMap<Latency,List<MacroLike>>,Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
													type3_s = __p.first(); _bPVTNow = __p.second();
												}
												_diag._addAll(__rv.diag());
											} else {
												final List<MacroLike> __l = Utils.newArrList(1); __l.add(null);
												type3_s = Utils.hashMap(ZERO, __l);
											}
											if (type3_s.size() == 0) {
												if(trace) L.trace("Constructed 0 new macros for stride " + stride); return null;
											} else if (trace) L.trace("Constructed type3_s " + type3_s.size());

											// Every type1 array is combined with every type2 and
											// type3 macro across all latencies. For example, 2, 3
											// and 4 entries give 2·3·4 = 24 candidates.
											for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
												for (final MacroArray<MacroLike> type1 : type1_l) {
													for (final List<MacroLike> type2_l : type2_s.values()) {
														for (final MacroLike type2 : type2_l) {
															for (final List<MacroLike> type3_l : type3_s.values()) {
																for (final MacroLike type3 : type3_l) {
																	final MM_2R3W_A79 __m = new MM_2R3W_A79(algoRunner,_ax,f,w,b,n,ws,bP,p,wP,numBanks,gateCount,type1,type1_n,type2,type2_n,type3,type3_n);
																	// Records the candidate into this worker's
																	// aggregator, passing the worst-value list and the
																	// index so the update stays within slot _tidx.
																	addToAggr(_ax,_aggr,__m,_propfn,_worstPropVals,_tidx);
																		}
																	}
																}
															}
														}
													}
								return null;
						}});
					}
				}
				return RV.of(_closures,_diag);
		}}));
	}
}
		// Waits on the phase-one tasks in submission order, gathering closures and diagnostics. A
		// failed task surfaces from get as an ExecutionException, which the wrapper rethrows.
		Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator();
		while (iter.hasNext()) {
			final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
			iter.remove();
			_closures.addAll(fut.get().rv());
			_diag._addAll(fut.get().diag());
		}

		// Distribute the closures round-robin over the worker threads
		List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
		// For example, five closures with _nt = 2 give worker 0 closures 0, 2 and 4, and worker 1
		// closures 1 and 3.
		int k = 0;
		for (int i = 0; i < _nt; ++i) lClosures.add(new ArrayList<fn1<Void,Integer>>());
		for (final fn1<Void,Integer> c : _closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % _nt;
		}
		final List<Future<Void>> futs = Utils.newLinkedList();
		// Submits one task per worker index. Each task runs its list serially with its own index,
		// so each slot is used by a single thread.
		for (int i = 0; i < _nt; ++i) {
			final int tidx = i;
			final List<fn1<Void,Integer>> cs = lClosures.get(i);
			futs.add(_es.submit(new Callable<Void>() { @Override public Void call() {
				for (final fn1<Void,Integer> c : cs) 
					c.invoke(tidx);
				return null;
			}}));
		}
		// All phase-two tasks must finish before the per-thread aggregators are read; merging
		// earlier could miss or race with their updates.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			final Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		// Folds every worker's aggregator and diagnostics into the shared ones; aggrsToRes then
		// turns the merged aggregators into the latency-keyed result.
		for (final HashMap<Latency,Aggregator<MM_2R3W_A79>> _a : _aggrs) {
			addToAggr(_ax,_aggr,_a);
		}
		for (final Diag _d : _diags) {
			_diag._addAll(_d);
		}

		return aggrsToRes(_aggr,_diag);
	}
}
