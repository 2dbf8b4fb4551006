/*
 * Generates 4R4W macro candidates by combining three 2R2W constituents taken from the A_CM_2R2W
 * algorithm, and caches each result per AlgoContext. getMacros first checks the runner's
 * permission; the cache loader then applies the mode's AlgoConfig filter and merge before
 * striding. Striding runs in two phases on a private thread pool: one task per accepted bank count
 * expands word-array and bit-width strides into closures, then the closures are spread round-robin
 * over thread slots. Each slot writes only to its own aggregator, diagnostics and worst property
 * value, chosen by thread index, and these are merged into the returned result at the end.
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
 * Algorithm that builds MM_4R4W_A97 macros, with results memoised per context and the 2R2W
 * sub-algorithm resolved through the runner.
 */
public final class A_MM_4R4W_A97 extends AlgoBase<MM_4R4W_A97> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_4R4W_A97.class);
    /**
     * Both flags are read once when the class loads, so a later change of log level does not turn
     * tracing or debug output on or off here.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Holds one generation result per AlgoContext; a rejected-by-config result is cached like any
     * other, so the loader runs at most once per equal key while the entry stays in the cache.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R4W_A97>>>> mem;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    /**
     * Leaves the cache and the 2R2W helper unset, so getMacros and striding need an instance built
     * with a runner.
     */
    public A_MM_4R4W_A97(){
        super();
        mem = null;
        A_CM_2R2W_INSTANCE = null;
    }

    public A_MM_4R4W_A97(AlgoRunner _algoRunner) {
        super(_algoRunner);
        // The loader either returns an empty map tagged ALGO_CONFIG_FILTERED when the mode's
        // config rejects the context, or strides over the context after merging the config into
        // it; with no config for the mode, the context is used unchanged.
        mem = (Cache)algoRunner.newCache(
        "A_MM_4R4W_A97",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R4W_A97>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_4R4W_A97>>> load(AlgoContext ax) {
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    else {
                        ax = ac.mergedAlgoContext(ax);
                    }
                }
                return genMacrosByStriding(ax);

            }
        });
        // The same A_CM_2R2W instance supplies all three constituent types during striding.
        A_CM_2R2W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2R2W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_4R4W_A97";
        PortCapability pc = PortCapability.portCap("4R4W");
        List<String> tags = Utils.arrList(new String[]{"RL"});
        List<String> deps = Utils.arrList(new String[]{"A_CM_2R2W"});
        List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{
                new TypeProps("2R2W", new Roles("BASE")),
                new TypeProps("2R2W", new Roles("UNDEFINED")),
                new TypeProps("2R2W", new Roles("UNDEFINED"))
        });
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_4R4W_A97>>> getMacros(AlgoContext ax){
        // A non-empty diagnostic means the runner refuses this context; the empty map goes back
        // with that diagnostic and is not cached.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.<HashMap<Latency, List<MM_4R4W_A97>>>of(new HashMap<>(), allowed);
        } else {
            // getUnchecked runs the loader on a cache miss and rethrows any loader failure
            // unchecked.
            return mem.getUnchecked(ax);
        }
    }

    private RV<HashMap<Latency, List<MM_4R4W_A97>>> genMacrosByStriding(AlgoContext _ax) {
        // A fresh pool is created for each generation and shut down in the finally block even when
        // striding throws; the checked exceptions from waiting on futures are rethrown unchecked.
        Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = _pair.first();
        final int nt = _pair.second();
        try {
            RV<HashMap<Latency, List<MM_4R4W_A97>>> ret = genMacrosByStriding(_ax, es, nt);
            return ret;
        } catch(Exception e){
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_4R4W_A97>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt)
            throws Exception {
        final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;
        // Property function that addToAggr uses to rank each new macro.
        final Utils.fn1<Object,MM_4R4W_A97> _propfn = _ax.c.<MM_4R4W_A97>getPropFn(null, true);
        final HashMap<Latency, Aggregator<MM_4R4W_A97>> _aggr = Utils.newHashMap();
        final Diag _diag = Diag.NEW_EMPTY();
        // One aggregator map, one diagnostic and one worst property value per thread slot, so
        // closures running in parallel never share mutable state; all three lists must have
        // exactly _nt entries because closures index them by slot.
        final List<HashMap<Latency, Aggregator<MM_4R4W_A97>>> _aggrs = Utils.newArrList(_nt);
        for (int i=0; i<_nt; i++) {
            _aggrs.add(Utils.<Latency, Aggregator<MM_4R4W_A97>>newHashMap());
        }
        final List<Diag> _diags = Utils.newArrList(_nt);
        for (int i=0; i<_nt; i++) {
            _diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> _worstPropVals = Utils.newArrList(_nt);
        for (int i=0; i<_nt; i++) {
            // Each slot's worst value starts at the property maximum, so the first macros added to
            // that slot are not ruled out by it.
            _worstPropVals.add(_ax.c.<MM_4R4W_A97>propMaxVal());
        }
        List<fn1<Void,Integer>> _closures = Utils.<fn1<Void,Integer>>newArrList(); {
            List<Future<RV<List<fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
            // This loop body runs exactly once; it only scopes the bank-count phase.
            for (int __=0; __<1; __++) {
                // Bank counts are strided from 1 up to the bound returned by bcl.max(0).
                BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
                RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
                _diag._addAll(n_strides.diag());
                for (final BankCount n : n_strides.rv()) {
                    final Bits p = AlgoUtils.TAG_BITS(n);
                    final NumBanks numBanks = new NumBanks(new BankCount[]{n});
                    // A bank count that the limit does not accept is recorded as
                    // BCL_NEVER_SATISFIED and yields no task.
                    if (!_ax.bcl.accepts(numBanks)) {
                        _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                        continue;
                    }
                    // Gate count is 4 times a sum of a constant, n, b, n times b, and b times f
                    // terms. For example, with the D terms equal to 4 for n, 32 for b and 1000 for
                    // f, the sum is 1535.18 + 146.03 + 1943.08 + 156.15 + 1968.85 = 5749.29,
                    // giving about 22997.15.
                    final Double gateCount = ArithUtils.mult(4.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult((ArithUtils.mult(1.21992, AlgoUtils.D(n))), AlgoUtils.D(b))), ArithUtils.mult((ArithUtils.mult(0.061526589, AlgoUtils.D(b))), AlgoUtils.D(f))));
                    // Each bank count gets its own task, which only builds closures and collects
                    // strider diagnostics; no macros are built until the second phase.
                    _futs.add(_es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                        @Override
                        public RV<List<fn1<Void,Integer>>> call() {
                            final List<fn1<Void,Integer>> _closures = Utils.<fn1<Void,Integer>>newArrList();
                            final Diag _diag = Diag.NEW_EMPTY();
                            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
                            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                            _diag._addAll(ws_strides.diag());
                            for (final WordsArray ws : ws_strides.rv()) {
                                final Words wP = ws.max();
                                // Bit width is widened for the first error-protection mode found,
                                // checked in the order ECC, HEC, QEC, OEC, then parity; parity
                                // adds one bit, so 32 data bits become 33, and with no protection
                                // b is used as is.
                                BitsStrider bP_s = new BitsStrider((_ax.ecc.hasECC())?ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue():(_ax.ecc.hasHEC())?ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue():(_ax.ecc.hasQEC())?ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue():(_ax.ecc.hasOEC())?ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue():(_ax.ecc.hasParity())?b.getValue()+1:b.getValue());
                                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                                _diag._addAll(bP_strides.diag());
                                for (final Bits bP : bP_strides.rv()) {
                                    _closures.add(new fn1<Void,Integer>(){
                                        @Override
                                        public Void invoke(Integer _tidx) {
                                            // Slot index picks this thread's aggregator,
                                            // diagnostics and worst value; the caller must pass an
                                            // index below _nt.
                                            final HashMap<Latency, Aggregator<MM_4R4W_A97>> _aggr = _aggrs.get(_tidx);
                                            final Diag _diag = _diags.get(_tidx);
                                            Object _worstPropVal = _worstPropVals.get(_tidx);
                                            // Running best property value starts at zero and, when
                                            // efopt is set, is carried through the pruning of all
                                            // three constituent types in turn.
                                            Object _bPVTNow = _ax.c.propZeroVal();
                                            String stride = "";
                                            // Stride summary is only built when debug logging is
                                            // on; otherwise the trace messages below show an empty
                                            // stride.
                                            if (debug) {
                                                stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                                                L.debug("Generating one stride for params: "+stride);
                                            }
                                            final int type1_n = 2;
                                            HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                            if (type1_n != 0) {
                                                // Type 1 constituents are macro arrays built for the
                                                // full words array ws and the widened width bP.
                                                RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> __rv = A_CM_2R2W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f,ws,bP,MM_4R4W_A97.type1_roles));
                                                type1_s = __rv.rv();
                                                // With efopt, candidates that cannot beat the slot's
                                                // worst value are dropped before the cross product,
                                                // shrinking the loops below.
                                                if (_efopt) {
                                                Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                                                type1_s = __p1.first();
                                                _bPVTNow = __p1.second();
                                                }
                                                _diag._addAll(__rv.diag());
                                            } else {
                                                List<MacroArray<MacroLike>> __l = Utils.newArrList(1);
                                                __l.add(null);
                                                type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), __l);
                                            }
                                            // An empty constituent set means no macro can be
                                            // formed for this stride, so the closure returns
                                            // without touching the aggregator.
                                            if (type1_s.size() == 0) {
                                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                                return null;
                                            }
                                            if (trace) L.trace("Constructed "+"type1_s "+type1_s.size());
                                            final int type2_n = 3;
                                            HashMap<Latency, List<MacroLike>> type2_s = null;
                                            if (type2_n != 0) {
                                                // Type 2 constituents use the largest word count wP
                                                // from the words array with the widened width bP.
                                                RV<HashMap<Latency,List<MacroLike>>> __rv = A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wP,bP,MM_4R4W_A97.type2_roles));
                                                type2_s = __rv.rv();
                                                if (_efopt) {
                                                Pair<HashMap<Latency,List<MacroLike>>,Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                                                type2_s = __p1.first();
                                                _bPVTNow = __p1.second();
                                                }
                                                _diag._addAll(__rv.diag());
                                            } else {
                                                List<MacroLike> __l = Utils.newArrList(1);
                                                __l.add(null);
                                                type2_s = Utils.hashMap(Latency.ZERO, __l);
                                            }
                                            if (type2_s.size() == 0) {
                                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                                return null;
                                            }
                                            if (trace) L.trace("Constructed "+"type2_s "+type2_s.size());
                                            final int type3_n = 4;
                                            HashMap<Latency, List<MacroLike>> type3_s = null;
                                            if (type3_n != 0) {
                                                // Type 3 constituents use wP with the tag bits p
                                                // derived from the bank count, not the data width.
                                                RV<HashMap<Latency,List<MacroLike>>> __rv = A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wP,p,MM_4R4W_A97.type3_roles));
                                                type3_s = __rv.rv();
                                                if (_efopt) {
                                                Pair<HashMap<Latency,List<MacroLike>>,Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
                                                type3_s = __p1.first();
                                                _bPVTNow = __p1.second();
                                                }
                                                _diag._addAll(__rv.diag());
                                            } else {
                                                List<MacroLike> __l = Utils.newArrList(1);
                                                __l.add(null);
                                                type3_s = Utils.hashMap(Latency.ZERO, __l);
                                            }
                                            if (type3_s.size() == 0) {
                                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                                return null;
                                            }
                                            if (trace) L.trace("Constructed "+"type3_s "+type3_s.size());
                                            // combine every candidate of each constituent type into a macro
                                            for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                                for (MacroArray<MacroLike> type1 : type1_l) {
                                                    for (List<MacroLike> type2_l : type2_s.values()) {
                                                        for (MacroLike type2 : type2_l) {
                                                            for (List<MacroLike> type3_l : type3_s.values()) {
                                                                for (MacroLike type3 : type3_l) {
                                                                    // Each combination becomes one macro and is offered
                                                                    // to this slot's aggregator, which may also update
                                                                    // the slot's worst property value.
                                                                    final MM_4R4W_A97 __m = new MM_4R4W_A97(algoRunner, _ax, f,w,b,n,ws,bP,p,wP,numBanks,gateCount, type1,type1_n, type2,type2_n, type3,type3_n);
                                                                    AlgoBase.<MM_4R4W_A97>addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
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
                            // Closures are returned together with the diagnostics gathered from
                            // the word and bit striders.
                            return RV.<List<fn1<Void,Integer>>>of(_closures, _diag);
                        }
                    }));
                }
            }
            Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator(); {
                while(iter.hasNext()) {
                    Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
                    iter.remove();
                    // get blocks until that bank-count task finishes; a failure inside the task
                    // surfaces here as an ExecutionException.
                    _closures.addAll(fut.get().rv());
                    _diag._addAll(fut.get().diag());
                }
            }
        }
        // distribute closures round-robin over the threads
        List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
        // Closure i goes to slot i mod _nt; with 5 closures and 2 slots, slot 0 gets closures 0, 2
        // and 4 and slot 1 gets 1 and 3.
        int k = 0;
        for (int i=0; i<_nt; i++) {
            lClosures.add(new ArrayList<fn1<Void,Integer>>());
        }
        for (fn1<Void,Integer> c : _closures) {
            lClosures.get(k).add(c);
            k = (k+1) % _nt;
        }
        List<Future<Void>> futs = Utils.newLinkedList(); {
            for (int i=0; i < _nt; i++) {
                final int tidx = i;
                final List<fn1<Void,Integer>> cs = lClosures.get(i);
                futs.add(_es.submit(new Callable<Void>(){
                    @Override
                    public Void call() {
                        // execute macro closures
                        for (fn1<Void,Integer> c :cs) {
                            // The slot index passed here is what keeps each thread on its own
                            // aggregator, diagnostics and worst value.
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
            }
            // wait for all threads to return
            Iterator<Future<Void>> iter = futs.iterator()
            ; {
                while(iter.hasNext()) {
                    Future<Void> fut = iter.next()
                    ; iter.remove();
                    // Waiting on every future ensures all slots have finished writing before their
                    // aggregators are read below; a failed closure rethrows here.
                    fut.get();
                }
            }
        }
        // aggregate
        for (HashMap<Latency, Aggregator<MM_4R4W_A97>> _a : _aggrs) {
            // Per-slot aggregators are merged into the single result aggregator only after all
            // threads have stopped.
            addToAggr(_ax, _aggr, _a);
        }
        for (Diag _d : _diags) {
            _diag._addAll(_d);
        }
        // Merged aggregator and the combined diagnostics from both phases and all slots are turned
        // into the latency-keyed result.
        return aggrsToRes(_aggr, _diag);
    }
    
}
