/*
 * Generates candidate macros with the 1R4W port capability for a given context. It strides over
 * bank counts, per-bank word splits and padded bit widths, and pairs each stride with sub-macros
 * taken from the A_CM_1R1W and A_CM_5R3W algorithms. getMacros first asks the runner whether the
 * algorithm may run, then reads a per-context cache whose loader filters or merges the context
 * through ModeConfig before generating. Generation uses one thread pool in two phases: one task
 * per bank count turns strides into closures, then the closures are dealt round-robin to one task
 * per thread index. Each thread index owns its own aggregator map, diagnostic and worst property
 * value, and these are merged only after every task has finished.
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

/**
 * Algorithm whose results are MM_1R4W_A209 macros, grouped by latency in a map and paired with
 * diagnostics in an RV.
 */
public final class A_MM_1R4W_A209 extends AlgoBase<MM_1R4W_A209> {

    /**
     * The trace and debug flags below are read once, when the class is initialised, so later log
     * level changes do not switch the guarded logging on or off.
     */
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R4W_A209.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();
    
    /**
     * Keyed by the caller's context; each entry holds the latency-grouped macros and diagnostics
     * from the loader, so equal contexts are generated only once while their entry is kept.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_1R4W_A209>>>> mem;
    /**
     * Sub-algorithms that supply the parts of each macro; both are looked up by name from the
     * runner in the constructor.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_5R3W_INSTANCE;

    /**
     * getMacros and generation dereference these fields, so they need the runner constructor;
     * algoProps uses none of them and works on an instance built this way.
     */
    public A_MM_1R4W_A209() {
        super();
        this.mem = null;
        this.A_CM_1R1W_INSTANCE = null;
        this.A_CM_5R3W_INSTANCE = null;
    }
    
    /**
     * Builds the cache loader and fetches the two sub-algorithms named in the dependency list of
     * algoProps.
     */
    public A_MM_1R4W_A209(final AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = this.algoRunner.newCache("A_MM_1R4W_A209", false, 
                                            new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_1R4W_A209>>>>() {
            @Override public RV<HashMap<Latency,List<MM_1R4W_A209>>> load(AlgoContext ax) {
                // Looks up a per-mode configuration; when there is none, the context is used
                // unchanged.
                final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    // A configured context that fails the check yields an empty latency map with
                    // ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
                    if (! ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<Latency,List<MM_1R4W_A209>>(), 
                                     Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    } else {
                        // Only the local ax is replaced, so generation sees the merged settings
                        // while the cache entry stays keyed by the caller's unmerged context.
                        ax = ac.mergedAlgoContext(ax);
                    }
                }
                return genMacrosByStriding(ax);
            }
        });
        // These fields are assigned after the cache is built; the loader reaches them only through
        // generation, which happens on a getMacros call after construction.
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
        this.A_CM_5R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_5R3W");
    }
    
    /**
     * Static description: the name, 1R4W port capability, the MT tag, the two dependencies the
     * constructor looks up, and three type/role entries that match the three sub-macro kinds built
     * during generation.
     */
    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R4W_A209";
        final PortCapability pc = PortCapability.portCap("1R4W");
        final List<String> tags = Utils.arrList(new String[] {"MT"});
        final List<String> deps = Utils.arrList(new String[] {"A_CM_1R1W","A_CM_5R3W"});
        final List<TypeProps> typeProps = Utils.arrList(new TypeProps[] {new TypeProps("1R1W", new Roles("BASE")),
                                                  new TypeProps("1R1W", new Roles("BASE", "SPARE")),
                                                  new TypeProps("5R3W", new Roles("MT"))});
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }
    
    @Override
    public RV<HashMap<Latency,List<MM_1R4W_A209>>> getMacros(AlgoContext ax) {
        // Any content in the runner's diagnostic means the algorithm must not run for this
        // context; the caller then gets an empty map carrying that diagnostic.
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if (! allowed.hasNothing()) {
            return RV.of(new HashMap<Latency,List<MM_1R4W_A209>>(), allowed);
        } else {
            // Served from the cache; the loader above runs only when no entry exists for an equal
            // context.
            return mem.getUnchecked(ax);
        }
    }

    /**
     * Owns the lifetime of a fresh thread pool for one run. The thread count returned with it sets
     * how many per-thread slots and phase-two tasks exist, and the finally block shuts the pool
     * down whether generation returns or throws.
     */
    private RV<HashMap<Latency,List<MM_1R4W_A209>>> genMacrosByStriding(final AlgoContext _ax) {
        final Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = _pair.first();
        final int nt = _pair.second();
        try {
            final RV<HashMap<Latency,List<MM_1R4W_A209>>> ret = genMacrosByStriding(_ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones, such as the ExecutionException from a failed task, in a
            // RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }
    
    /**
     * Phase one gives each accepted bank count a task that returns one closure per (ws, bP) pair.
     * Phase two runs the closures under a thread index, adding the built macros to that index's
     * aggregator. The per-index aggregators and diagnostics are then merged into the result.
     */
    private RV<HashMap<Latency,List<MM_1R4W_A209>>> genMacrosByStriding
        (final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
        final Frequency f = _ax.f; 
        final Words w = _ax.w; 
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;
        // Property function that addToAggr uses to rank candidate macros, obtained from _ax.c.
        final fn1<Object,MM_1R4W_A209> _propfn = _ax.c.getPropFn((MM_1R4W_A209) null, true);
        final HashMap<Latency,Aggregator<MM_1R4W_A209>> _aggr = Utils.newHashMap();
        final Diag _diag = Diag.NEW_EMPTY();
        // One aggregator map, diagnostic and worst property value per thread index, _nt of each. A
        // slot is touched only by the phase-two task with that index, so tasks never share one.
        final List<HashMap<Latency,Aggregator<MM_1R4W_A209>>> _aggrs = Utils.newArrList(_nt);
        for (int i=0; i < _nt; i++) {
            _aggrs.add(new HashMap<Latency,Aggregator<MM_1R4W_A209>>());
        }
        final List<Diag> _diags = Utils.newArrList(_nt);
        for (int i=0; i < _nt; i++) {
            _diags.add(Diag.NEW_EMPTY());
        }
        // Each slot's worst value starts at propMaxVal.
        final List<Object> _worstPropVals = Utils.newArrList(_nt);
        for (int i=0; i < _nt; i++) {
            _worstPropVals.add(_ax.c.propMaxVal());
        }
        // Closures from all phase-one tasks are gathered here, in submission order, before any of
        // them runs.
        final List<fn1<Void,Integer>> _closures = Utils.newArrList();
        final List<Future<RV<List<fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
        // The loop body runs exactly once.
        for (int __ = 0; __ < 1; __++) {
            // Bank counts are strided from 1 up to the maximum of the context's bank-count limit,
            // with 0 passed as the argument to max.
            final BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), _ax.bcl.max(0));
            final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            _diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {        
                // p, the bit width given to the 5R3W part, is n times lg(n+3) converted to Bits;
                // it depends only on the bank count.
                final Bits p = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.lg(ArithUtils.add(n,Integer.valueOf(3))), n));
                final NumBanks numBanks = new NumBanks(new BankCount[] {n});
                // Bank counts rejected by the context's limit are skipped with
                // BCL_NEVER_SATISFIED, before any task is submitted for them.
                if (! _ax.bcl.accepts(numBanks)) {
                    _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Gate count is 4 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f). For n=2, b=10 and f=100 that is 4 × (1535.1794 + 73.01606 +
                // 607.21119 + 24.3984 + 61.526589) = 4 × 2301.331639 = 9205.326556. It is computed
                // once per bank count and shared by every macro built for that count.
                final Double gateCount = ArithUtils.mult(Double.valueOf(4.0), ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794), 
                                                                      ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
                                                                ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
                                                          ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
                                                    ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));
                // Phase-one task for this bank count. It only builds closures and touches no
                // per-thread slot, so its diagnostic is local and returned together with the
                // closure list.
                _futs.add(_es.<RV<List<fn1<Void,Integer>>>>submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                        public RV<List<fn1<Void,Integer>>> call() {
                            final List<fn1<Void,Integer>> _closures = Utils.newArrList();
                            final Diag _diag = Diag.NEW_EMPTY();
                            // Enumerates ways to spread w words over n banks using the context's
                            // bnkt; each split is later handed whole to the type-1 lookup.
                            final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
                            final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                            _diag._addAll(ws_strides.diag());
                            for (final WordsArray ws : ws_strides.rv()) {
                                // wP, the largest entry of the split, sizes the type-2 and type-3
                                // parts.
                                final Words wP = ws.max();
                                // The bit strider starts from b plus the extra bits of the first
                                // scheme the context has, checked in the order ECC, HEC, QEC, OEC,
                                // then one parity bit, otherwise b alone; with parity only and
                                // b=32 it starts at 33.
                                final BitsStrider bP_s = new BitsStrider(Integer.valueOf(_ax.ecc.hasECC() ?
                                                                           ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                                           _ax.ecc.hasHEC() ? 
                                                                           ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                                           _ax.ecc.hasQEC() ?
                                                                           ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                                           _ax.ecc.hasOEC() ?
                                                                           ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                                           _ax.ecc.hasParity() ? 
                                                                           b.getValue()+1 : b.getValue()));
                                // Every padded width bP from this strider, combined with the
                                // current split ws, yields its own closure.
                                final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                                _diag._addAll(bP_strides.diag());
                                for (final Bits bP : bP_strides.rv()) {
                                     // Closure deferred to phase two; its argument is the thread
                                     // index that selects the aggregator, diagnostic and worst
                                     // value it works on.
                                     _closures.add(new fn1<Void,Integer>() {
                                                            public Void invoke(final Integer _tidx) {
                                                                final HashMap<Latency,Aggregator<MM_1R4W_A209>> _aggr = _aggrs.get(_tidx);
                                                                final Diag _diag = _diags.get(_tidx);
                                                                // Read once at the start, so pruning in this call
                                                                // uses the slot's value as it was when the closure
                                                                // began.
                                                                final Object _worstPropVal = _worstPropVals.get(_tidx);
                                                                // Running property value passed through the three
                                                                // pruning steps; each step returns the value used by
                                                                // the next.
                                                                Object _bPVTNow = _ax.c.propZeroVal();
                                                                String stride = "";
                                                                // The stride summary is built only when debug is on;
                                                                // otherwise the trace messages print an empty
                                                                // stride.
                                                                if (debug) {
                                                                    stride = 
                                                                        Utils.summaries(f, w, b, n, ws, bP, wP, p, numBanks,
                                                                                        gateCount).toString();
                                                                    L.debug("Generating one stride for params: " + stride);
                                                                }
                                                                /* type1_n valid values are { 1 } */
                                                                final int type1_n = 1;
                                                                // Type 1 is one macro array from A_CM_1R1W,
                                                                // requested for frequency f, word split ws and width
                                                                // bP.
                                                                HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                                                if (type1_n != 0) {
                                                                    final RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> _rv =
                                                                        A_CM_1R1W_INSTANCE.getMacroArrays
                                                                        (_ax.assocFWB_A_CM(f, ws, bP, MM_1R4W_A209.type1_roles));
                                                                    type1_s = _rv.rv();
                                                                    // With efopt set, the candidate map is pruned by
                                                                    // removeWorserTypesNCalcBestPropVal against the
                                                                    // slot's worst value, which shrinks the cross
                                                                    // product below.
                                                                    if (_efopt) {
                                                                       final Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> _p = 
                                                                           removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,
                                                                                                             _worstPropVal, 
                                                                                                             type1_s,type1_n);
                                                                        type1_s = _p.first();
                                                                        _bPVTNow = _p.second();
                                                                    }
                                                                    _diag._addAll(_rv.diag());
                                                                } else {
                                                                    final List<MacroArray<MacroLike>> _l = Utils.newArrList(1);
                                                                    _l.add(null);
                                                                    type1_s = Utils.hashMap(Arrays.asList(new Latency[] {Latency.ZERO}), _l);
                                                                }
                                                                // An empty candidate map for any type means no macro
                                                                // can be formed for this stride, so the closure
                                                                // returns before fetching the later types.
                                                                if (type1_s.size() == 0) {
                                                                    if (trace) {
                                                                        L.trace("Constructed 0 new macros for stride " + stride);
                                                                    }
                                                                    return null;
                                                                }
                                                                if (trace) {
                                                                    L.trace("Constructed type1_s " + type1_s.size());
                                                                }
                                                                /* type2_n valid values are { 3 } */
                                                                final int type2_n = 3;
                                                                HashMap<Latency,List<MacroLike>> type2_s = null;
                                                                if (type2_n != 0) {
                                                                    // Type 2 is a 1R1W macro sized by wP words and bP
                                                                    // bits; one candidate is chosen per macro, and the
                                                                    // count of three is passed to the constructor with
                                                                    // it.
                                                                    final RV<HashMap<Latency,List<MacroLike>>> _rv =
                                                                        A_CM_1R1W_INSTANCE.getMacros
                                                                        (_ax.assocFWB_A_CM(f, wP, bP, MM_1R4W_A209.type2_roles));
                                                                    type2_s = _rv.rv();
                                                                    if (_efopt) {
                                                                       final Pair<HashMap<Latency,List<MacroLike>>,Object> _p = 
                                                                           removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,
                                                                                                             _worstPropVal, 
                                                                                                             type2_s,type2_n);
                                                                        type2_s = _p.first();
                                                                        _bPVTNow = _p.second();
                                                                    }
                                                                    _diag._addAll(_rv.diag());
                                                                } else {
                                                                    final List<MacroLike> _l = Utils.newArrList(1);
                                                                    _l.add(null);
                                                                    type2_s = Utils.hashMap(Latency.ZERO, _l);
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
                                                                /* type3_n valid values are { 1 } */
                                                                final int type3_n = 1;
                                                                HashMap<Latency,List<MacroLike>> type3_s = null;
                                                                if (type3_n != 0) {
                                                                    // Type 3 is one 5R3W macro sized by wP words and p
                                                                    // bits rather than bP.
                                                                    final RV<HashMap<Latency,List<MacroLike>>> _rv =
                                                                        A_CM_5R3W_INSTANCE.getMacros
                                                                        (_ax.assocFWB_A_CM(f, wP, p, MM_1R4W_A209.type3_roles));
                                                                    type3_s = _rv.rv();
                                                                    if (_efopt) {
                                                                       final Pair<HashMap<Latency,List<MacroLike>>,Object> _p = 
                                                                           removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,
                                                                                                             _worstPropVal, 
                                                                                                             type3_s,type3_n);
                                                                        type3_s = _p.first();
                                                                        _bPVTNow = _p.second();
                                                                    }
                                                                    _diag._addAll(_rv.diag());
                                                                } else {
                                                                    final List<MacroLike> _l = Utils.newArrList(1);
                                                                    _l.add(null);
                                                                    type3_s = Utils.hashMap(Latency.ZERO, _l);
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
                                                                // Every combination of one type-1, one type-2 and
                                                                // one type-3 candidate, across all latencies, yields
                                                                // a macro; with 2, 3 and 4 candidates that is 24
                                                                // macros for this stride.
                                                                for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                                                    for (final MacroArray<MacroLike> type1 : type1_l) {
                                                                        for (final List<MacroLike> type2_l : type2_s.values()) {
                                                                            for (final MacroLike type2 : type2_l) {
                                                                                for (final List<MacroLike> type3_l : type3_s.values()) {
                                                                                    for (final MacroLike type3 : type3_l) {
                                                                                        final MM_1R4W_A209 __m = 
                                                                                            new MM_1R4W_A209(algoRunner,
                                                                                                             _ax,f,w,b,n,ws,
                                                                                                             bP,wP,p,numBanks,gateCount,
                                                                                            type1,type1_n,type2,type2_n,type3,type3_n); 
                                                                                        // Goes into this thread's aggregator only; the
                                                                                        // shared worst-value list and the index are passed
                                                                                        // so addToAggr works on this slot's entry.
                                                                                        AlgoBase.addToAggr(_ax, _aggr, __m, _propfn, 
                                                                                                  _worstPropVals, _tidx);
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
                        return RV.of(_closures, _diag);
                }}));
            }
        }
        // Waits on phase-one tasks in submission order. get rethrows a task failure as
        // ExecutionException, which aborts the run, and each future is removed once it has been
        // consumed.
        final Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator();
        while (iter.hasNext()) {
            final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            _closures.addAll(fut.get().rv());
            // A second get on a completed future returns the same result without waiting.
            _diag._addAll(fut.get().diag());
        }
        // Deals closures round-robin over _nt lists: with 7 closures and _nt=3, list 0 gets
        // closures 0, 3 and 6, list 1 gets 1 and 4, and list 2 gets 2 and 5.
        final List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
        int k = 0;
        for (int i=0; i < _nt; i++) {
            lClosures.add(new ArrayList<fn1<Void,Integer>>());
        }
        for (final fn1<Void,Integer> c : _closures) {
            lClosures.get(k).add(c);
            k = (k+1) % _nt;
        }
        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i=0; i < _nt; i++) {
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            // One phase-two task per thread index, running its list in order with that index, so
            // no two tasks write the same aggregator, diagnostic or worst value.
            futs.add(_es.<Void>submit(new Callable<Void>(){
                    public Void call() {
                        for (final fn1<Void,Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                    
                    }));
        }
        // Waits for every phase-two task before merging; a failed task makes get throw and the
        // merge is skipped.
        final Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            final Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }
        // Merges the per-thread aggregators into _aggr; this runs after all tasks have finished,
        // so the slots are no longer being written.
        for (final HashMap<Latency,Aggregator<MM_1R4W_A209>> _a : _aggrs) {
            AlgoBase.<MM_1R4W_A209>addToAggr(_ax, _aggr, _a);
        }
        // Per-thread diagnostics hold what the sub-algorithm calls reported inside the closures,
        // and are added to the diagnostics gathered in phase one.
        for (final Diag _d : _diags) {
            _diag._addAll(_d);
        }
        // aggrsToRes turns the merged aggregators and the combined diagnostic into the
        // latency-grouped result.
        return this.<MM_1R4W_A209>aggrsToRes(_aggr, _diag);
    }
}
