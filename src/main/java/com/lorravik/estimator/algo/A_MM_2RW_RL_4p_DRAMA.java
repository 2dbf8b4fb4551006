/*
 * Generates and caches candidate MM_2RW_RL_4p_DRAMA macros for an algorithm context by combining
 * component macros from the A_CM_1RW2p, A_CM_1RW and A_CM_2R2W algorithms. A request goes through
 * getMacros, which first checks the runner's permission and then reads a per-context cache. The
 * cache loader applies any explicit algo config before striding. Striding walks bank counts m, n
 * and r and the stored bit width on one thread pool in two phases: first one task per m builds a
 * closure for each accepted parameter set, then the closures are spread round-robin over the
 * threads. Each thread writes only to its own aggregator, diagnostics and worst property value,
 * and these are merged after every task has finished.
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
 * Each generated macro holds one candidate of each of four component types, with counts mP, mP
 * times r, 1 and 1.
 */
public final class A_MM_2RW_RL_4p_DRAMA extends AlgoBase<MM_2RW_RL_4p_DRAMA> {

    // dependencies
    private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    // generated macros per algo context
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>>> mem;

    // constants
    private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_RL_4p_DRAMA.class);
    /**
     * These flags are read once when the class loads, so later log level changes do not switch the
     * stride summaries or trace messages on or off.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Leaves the cache and all three dependencies null; only the AlgoRunner constructor sets them.
     */
    public A_MM_2RW_RL_4p_DRAMA() { mem = null; A_CM_1RW2p_INSTANCE = null; A_CM_1RW_INSTANCE = null; A_CM_2R2W_INSTANCE = null; }

    public A_MM_2RW_RL_4p_DRAMA(AlgoRunner algoRunner) {
	super(algoRunner);
	// The loader fills the per-context cache. A context that its algo config rejects caches an
	// empty map with ALGO_CONFIG_FILTERED instead of being generated.
	mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>>> newCache(A_MM_2RW_RL_4p_DRAMA.class.getSimpleName(), false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>>>() {
		@Override
		public RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>> load(AlgoContext ax) {
		    // The config is looked up by mode, a and rdepth; without one, the context is strided
		    // as given.
		    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
		    if (ac != null) {
			// an explicit algo config exists; it must accept the context
			if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
			// continue with the context merged with the algo config
			ax = ac.mergedAlgoContext(ax);
		    }
		    // generate the macros by "striding" along the constraints
		    return genMacrosByStriding(ax);
		}});

	// init dependencies
	A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
	// Dependencies are resolved by name through the runner after the cache is built; the names
	// match the deps declared in algoProps.
	A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
	A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    @Override protected AlgoProps algoProps() {
	String name = A_MM_2RW_RL_4p_DRAMA.class.getSimpleName(); PortCapability pc = PortCapability.portCap("2RW"); List<String> tags = Utils.arrList("RL", "PSEUDO");
	List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_2R2W");
	// The four type entries line up with the four component slots filled in each stride: 1RW2p in
	// the BASE role, 1RW, and 2R2W twice.
	List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW2p", new Roles("BASE")), new TypeProps("1RW", new Roles("UNDEFINED")), new TypeProps("2R2W", new Roles("UNDEFINED")), new TypeProps("2R2W", new Roles("UNDEFINED")));
	return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override public RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>> getMacros(AlgoContext ax) {
	// A non-empty diagnosis from the runner returns an empty map carrying that diagnosis, so
	// disallowed contexts never reach or fill the cache.
	Diag allowed = algoRunner.isAllowed(ax, this);
	if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>(), allowed);
	return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>> genMacrosByStriding(AlgoContext _ax) {
	Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
	ExecutorService es = _pair.first(); int nt = _pair.second();
	// The pool lives for one generation only. It is shut down in finally whether striding succeeds
	// or throws, and checked exceptions from the futures are rethrown unchecked.
	try { RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>> ret = genMacrosByStriding(_ax, es, nt); return ret; } catch (Exception e) { throw Throwables.propagate(e); } finally { AlgoRunnerUtils.shutdownPool(es); }
    }

    private RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA>>> genMacrosByStriding(AlgoContext _ax, ExecutorService _es, int _nt) throws Exception {
	Frequency f = _ax.f; Words w = _ax.w; Bits b = _ax.b; boolean _efopt = _ax.efopt;
	// The property function is handed to every addToAggr call below.
	Utils.fn1<Object, MM_2RW_RL_4p_DRAMA> _propfn = _ax.c.getPropFn((MM_2RW_RL_4p_DRAMA)null, true);
	HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA>> _aggr = Utils.newHashMap();
	Diag _diag = Diag.NEW_EMPTY();
	// Per-thread state has one slot per thread index, and each second-phase task touches only slot
	// tidx, so these lists need no locking. Worst values start at the criterion's maximum.
	final List<HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA>>> _aggrs = Utils.newArrList(_nt); for (int i = 0; i < _nt; ++i) _aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA>>());
	final List<Diag> _diags = Utils.newArrList(_nt); for (int i = 0; i < _nt; ++i) _diags.add(Diag.NEW_EMPTY());
	final List<Object> _worstPropVals = Utils.newArrList(_nt); for (int i = 0; i < _nt; ++i) _worstPropVals.add(_ax.c.propMaxVal());

	// This list is filled only on the calling thread, from the first-phase futures.
	final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();

	List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();
	int __ = 0; if (true) {
	    // Type1 components are requested at twice the macro frequency; the other types use f.
	    final Frequency fP = ArithUtils.mult(f, 2);
	    // Outer stride m is bounded by bank-count limit 0, and each m gets its own first-phase
	    // task. wP and mP depend only on m, so they are computed here and captured by that task.
	    BankCountStrider m_s = new BankCountStrider(1, _ax.bcl.max(0));
	    RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
	    _diag._addAll(m_strides.diag());
	    for (final BankCount m : m_strides.rv()) {
		final Words wP = ArithUtils.ceil(w, m);
		final BankCount mP = ArithUtils.add(m, 1);
		_futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
			public RV<List<Utils.fn1<Void, Integer>>> call() {
			    List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
			    Diag _diag = Diag.NEW_EMPTY();
			    // n is bounded by bank-count limit 1. numBanks is m times n, so m of 2 and n of 3
			    // give 6 banks. A total that the limit rejects is noted in the diagnostics and
			    // skipped.
			    BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(1));
			    RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			    _diag._addAll(n_strides.diag());
			    for (final BankCount n : n_strides.rv()) {
				final Words wPP = ArithUtils.ceil(wP, n);
				final Words wPPPP = ArithUtils.mult(wPP, m);
				// Tag bits for n; they become the width of the type4 component instead of bP.
				final Bits p = AlgoUtils.TAG_BITS(n);
				final NumBanks numBanks = new NumBanks(ArithUtils.mult(m, n));

				if (!_ax.bcl.accepts(numBanks)) { _diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
				// r is bounded by min(n - 1, 2): n of 1 allows only r of 0, and n of 3 or more
				// caps it at 2. nP = n - r is the bank count passed with type1 and gives wPPP =
				// wPP * nP.
				BankCountStrider r_s = new BankCountStrider(0, ArithUtils.min(ArithUtils.sub(n, 1), 2));
				RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);
				_diag._addAll(r_strides.diag());
				for (final BankCount r : r_strides.rv()) {
				    final BankCount nP = ArithUtils.sub(n, r);
				    final Words wPPP = ArithUtils.mult(wPP, nP);
				    // The lowest width tried adds check bits for the first error mode that
				    // applies, in the order ECC, HEC, QEC, OEC, then one parity bit; with none of
				    // these it starts at b.
				    BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : _ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : _ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : _ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : _ax.ecc.hasParity() ? (b.getValue()+1) : b.getValue());
				    RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
				    _diag._addAll(bP_strides.diag());
				    for (final Bits bP : bP_strides.rv()) {
					// Each closure captures all stride parameters but runs later, with whatever
					// thread index it is assigned in the second phase.
					_closures.add(new Utils.fn1<Void, Integer>() {
						public Void invoke(Integer _tidx) {
						    HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA>> _aggr = _aggrs.get(_tidx);
						    Diag _diag = _diags.get(_tidx);
						    Object _worstPropVal = _worstPropVals.get(_tidx);

						    // _bPVTNow starts at the criterion's zero and is passed through each
						    // pruning call in type order, so pruning a later type sees the value
						    // accumulated from earlier ones.
						    Object _bPVTNow = _ax.c.propZeroVal();
						    String stride = "";
						    // The stride summary is built only when debug logging is on; otherwise
						    // trace messages show it empty.
						    if (debug) { stride = Utils.summaries(f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, mP, numBanks).toString(); L.debug("Generating one stride for params: " + stride); }
						    HashMap<Latency, List<MacroLike>> type1_s;
						    int type1_n = mP.intValue();
						    {
							type1_s = null;
							if (type1_n != 0) {
							    // Requests mP type1 components, each at fP, depth wPPP, width bP
							    // and nP banks.
							    RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1RW2p_INSTANCE.getMacros(_ax.assocFWB_A_CM(fP, wPPP, bP, nP, MM_2RW_RL_4p_DRAMA.type1_roles));
							    type1_s = __rv.rv();
							    if (_efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n); type1_s = __p.first(); _bPVTNow = __p.second(); }
							    _diag._addAll(__rv.diag());
							}
							else {
							    // A zero count still yields one null entry at Latency.ZERO, so the
							    // nested loops below run once and the macro gets a null component
							    // with count 0.
							    List<MacroLike> __l = Utils.newArrList(1); __l.add(null);
							    type1_s = Utils.hashMap(Latency.ZERO, __l);
							}
							// When a required type has no candidate, the stride yields nothing,
							// and the closure returns without touching the aggregator.
							if (type1_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
							if (trace) L.trace("Constructed type1_s " + type1_s.size());
						    }
						    HashMap<Latency, List<MacroLike>> type2_s;
						    // There are mP times r type2 components; with r of 0 this takes the
						    // null placeholder branch.
						    int type2_n = mP.intValue() * r.intValue();
						    {
							type2_s = null;
							if (type2_n != 0) {
							    RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1RW_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPP, bP, MM_2RW_RL_4p_DRAMA.type2_roles));
							    type2_s = __rv.rv();
							    if (_efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n); type2_s = __p.first(); _bPVTNow = __p.second(); }
							    _diag._addAll(__rv.diag());
							}
							else {
							    List<MacroLike> __l = Utils.newArrList(1); __l.add(null);
							    type2_s = Utils.hashMap(Latency.ZERO, __l);
							}
							if (type2_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
							if (trace) L.trace("Constructed type2_s " + type2_s.size());
						    }
						    HashMap<Latency, List<MacroLike>> type3_s;
						    int type3_n = 1;
						    {
							type3_s = null;
							if (type3_n != 0) {
							    // Type3 and type4 both come from 2R2W at depth wPPPP; type3 stores
							    // bP bits and type4 stores the p tag bits.
							    RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPPPP, bP, MM_2RW_RL_4p_DRAMA.type3_roles));
							    type3_s = __rv.rv();
							    if (_efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n); type3_s = __p.first(); _bPVTNow = __p.second(); }
							    _diag._addAll(__rv.diag());
							}
							else {
							    List<MacroLike> __l = Utils.newArrList(1); __l.add(null);
							    type3_s = Utils.hashMap(Latency.ZERO, __l);
							}
							if (type3_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
							if (trace) L.trace("Constructed type3_s " + type3_s.size());
						    }
						    HashMap<Latency, List<MacroLike>> type4_s;
						    int type4_n = 1;
						    {
							type4_s = null;
							if (type4_n != 0) {
							    RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPPPP, p, MM_2RW_RL_4p_DRAMA.type4_roles));
							    type4_s = __rv.rv();
							    if (_efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type4_s, type4_n); type4_s = __p.first(); _bPVTNow = __p.second(); }
							    _diag._addAll(__rv.diag());
							}
							else {
							    List<MacroLike> __l = Utils.newArrList(1); __l.add(null);
							    type4_s = Utils.hashMap(Latency.ZERO, __l);
							}
							if (type4_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
							if (trace) L.trace("Constructed type4_s " + type4_s.size());
						    }
						    // Every combination is built, so the number of macros is the product
						    // of the four candidate-list sizes: for example, 2, 1, 3 and 2
						    // candidates give 12.
						    for (List<MacroLike> type1_l: type1_s.values())
							for (MacroLike type1: type1_l)
							    for (List<MacroLike> type2_l: type2_s.values())
								for (MacroLike type2: type2_l)
								    for (List<MacroLike> type3_l: type3_s.values())
									for (MacroLike type3: type3_l)
									    for (List<MacroLike> type4_l: type4_s.values())
										for (MacroLike type4: type4_l) {
										    MM_2RW_RL_4p_DRAMA __m = new MM_2RW_RL_4p_DRAMA(
											algoRunner, _ax, f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, mP, numBanks, type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n
											);
										    // Adds the macro to this thread's aggregator, passing
										    // the worst-value list together with the thread index.
										    AlgoBase.<MM_2RW_RL_4p_DRAMA>addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
										}
						    return null;
						}});
				    }
				}
			    }
			    // Each first-phase task returns its closures and diagnostics instead of writing to
			    // the shared lists.
			    return RV.<List<Utils.fn1<Void, Integer>>>of(_closures, _diag);
			}}));
	    }
	}

	Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator();
	// Futures are drained in submission order. get blocks until the task ends and rethrows any
	// failure, which aborts the whole generation.
	while (iter.hasNext()) { Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next(); iter.remove(); _closures.addAll(fut.get().rv()); _diag._addAll(fut.get().diag()); }

	// spread the closures round-robin over the threads
	List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
	// Closures are assigned round-robin: with 5 closures and 2 threads, thread 0 gets closures 1,
	// 3 and 5 and thread 1 gets 2 and 4.
	int k = 0; for (int i = 0; i < _nt; ++i) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>()); for (Utils.fn1<Void, Integer> c: _closures) { lClosures.get(k).add(c); k = (k+1) % _nt; }

	List<Future<Void>> futs = Utils.newLinkedList();
	for (int i = 0; i < _nt; ++i) {
	    // Each task runs its list with a fixed tidx, the one index whose state it writes.
	    final int tidx = i; final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
	    futs.add(_es.submit(new Callable<Void>() {
		    public Void call() {
			for (Utils.fn1<Void, Integer> c: cs) c.invoke(tidx);
			return null;
		    }}));
	}
	Iterator<Future<Void>> iter1 = futs.iterator();
	// All second-phase tasks must finish before the per-thread aggregators are read.
	while (iter1.hasNext()) { Future<Void> fut = iter1.next(); iter1.remove(); fut.get(); }

	// The per-thread aggregators and diagnostics are merged into one result on the calling thread.
	for (HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA>> _a: _aggrs) addToAggr(_ax, _aggr, _a);
	for (Diag _d: _diags) _diag._addAll(_d);
	return aggrsToRes(_aggr, _diag);
    }

}
