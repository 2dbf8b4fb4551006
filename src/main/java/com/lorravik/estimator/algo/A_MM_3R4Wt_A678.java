/*
 * Generates cost-estimated three-read, four-write memory macros, each built from three groups of
 * 1R1W components obtained from the A_CM_1R1W algorithm, and caches the result per AlgoContext.
 * getMacros first checks that the runner allows the context, then reads the cache, whose loader
 * applies any matching AlgoConfig before striding. Striding runs in two phases on a fresh thread
 * pool. Phase one has one task per accepted bank count, and each task builds one closure per words
 * array. Phase two deals those closures round-robin to the workers; each worker fills only its own
 * aggregator, Diag and worst-value slot, and the slots are merged once every worker has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.Latency.ZERO;

public final class A_MM_3R4Wt_A678 extends AlgoBase<MM_3R4Wt_A678> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_3R4Wt_A678.class);

    /**
     * Both flags are read once, when the class loads, so changing the log level at run time does
     * not switch the trace or debug branches below on or off.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Holds the generated macros per AlgoContext. Filtered results are cached too; contexts
     * refused by isAllowed in getMacros are not.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R4Wt_A678>>>> mem;

    /**
     * The dependency named in algoProps. The no-argument constructor leaves it and the cache null;
     * only the AlgoRunner constructor sets them.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
    public A_MM_3R4Wt_A678() {
        super();
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_3R4Wt_A678(final AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache("A_MM_3R4Wt_A678", false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R4Wt_A678>>>>() {
                @Override
                public RV<HashMap<Latency, List<MM_3R4Wt_A678>>> load(AlgoContext ax) {
                    // When a config exists for this mode, algorithm and rdepth, it either rejects
                    // the context, which gives an empty map with ALGO_CONFIG_FILTERED, or merges
                    // its own settings into the context. With no config, the context is used
                    // unchanged.
                    final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                        if (!ac.algoContextOk(ax)) {
                            return RV.of(new HashMap<>(),
                                         Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        } else {
                            ax = ac.mergedAlgoContext(ax);
                        }
                    }
                    return genMacrosByStriding(ax);
                }
            });
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_3R4Wt_A678";
        final PortCapability pc = PortCapability.portCap("3R4Wt");
        final List<String> tags = arrList("RL");
        final List<String> deps = arrList("A_CM_1R1W");
        // Three component slots, all 1R1W, with only the first given the BASE role. They line up
        // with type1, type2 and type3 in the striding code.
        final List<TypeProps> typeProps = arrList(new TypeProps("1R1W", new Roles("BASE")),
                                                  new TypeProps("1R1W", new Roles("UNDEFINED")),
                                                  new TypeProps("1R1W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_3R4Wt_A678>>> getMacros(final AlgoContext ax) {
        // A Diag that is not empty means the runner refuses this context. The empty map is
        // returned with that Diag and never reaches the cache.
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        return mem.getUnchecked(ax);
    }

    /**
     * Each cache load gets its own pool of nt threads, and the finally block shuts it down whether
     * striding succeeds or fails. Guava's Throwables.propagate rethrows unchecked exceptions as
     * they are and wraps checked ones, such as ExecutionException, in a RuntimeException.
     */
    private RV<HashMap<Latency, List<MM_3R4Wt_A678>>> genMacrosByStriding(final AlgoContext _ax) {
        Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = _pair.first();
        int nt = _pair.second();
        try {
            RV<HashMap<Latency, List<MM_3R4Wt_A678>>> ret = genMacrosByStriding(_ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_3R4Wt_A678>>> genMacrosByStriding(final AlgoContext _ax,
                                                                          ExecutorService _es, final int _nt) throws Exception {

        final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;

        // Property function of the chosen cost criterion; addToAggr uses it to rank each built
        // macro.
        final fn1<Object,MM_3R4Wt_A678> _propfn = _ax.c.<MM_3R4Wt_A678>getPropFn((MM_3R4Wt_A678)null, true);

        final HashMap<Latency, Aggregator<MM_3R4Wt_A678>> _aggr = newHashMap();
        final Diag _diag = Diag.NEW_EMPTY();

        // One aggregator, one Diag and one worst property value per worker index. Index i is only
        // ever touched by the phase-two task running with tidx i, so no locking is needed.
        final List<HashMap<Latency, Aggregator<MM_3R4Wt_A678>>> _aggrs = newArrList(_nt);
        for (int i = 0; i < _nt; i++) _aggrs.add(new HashMap<Latency, Aggregator<MM_3R4Wt_A678>>());

        final List<Diag> _diags = newArrList(_nt);
        for (int i = 0; i < _nt; i++) _diags.add(Diag.NEW_EMPTY());

        final List<Object> _worstPropVals = newArrList(_nt);
        // Each worker's worst value starts at the criterion's maximum, so the first macro it
        // builds can only improve on it.
        for (int i = 0; i < _nt; i++) _worstPropVals.add(_ax.c.propMaxVal());

        final List<fn1<Void, Integer>> _closures = newArrList();

        final List<Future<RV<List<fn1<Void, Integer>>>>> _futs = newLinkedList();

        for (int rep = 0; rep < 1; rep++) {
            BankCountStrider n_s = new BankCountStrider(3, _ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
            _diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
                // Tag bits derived from the bank count; they replace b as the width of the type3
                // components.
                final Bits p = AlgoUtils.TAG_BITS(n);
                final NumBanks numBanks = new NumBanks(n);

                // A bank count the limits reject is skipped, and one BCL_NEVER_SATISFIED message
                // is added for each such count.
                if (!_ax.bcl.accepts(numBanks)) {
                    _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Gate count estimate for this bank count: twice a linear form in n, b, n times b
                // and b times f, each taken through D. The trailing 4000 term multiplies b minus
                // b.
                final Double gateCount = add(mult(2.0, add(add(add(add(1535.1794, mult(36.50803, D(n))), mult(60.721119, D(b))), mult(mult(1.21992, D(n)), D(b))), mult(mult(0.061526589, D(b)), D(f)))), mult(4000.0, sub(D(b), D(b))));
                // Inside this task, _closures and _diag shadow the outer lists and belong to the
                // task alone. They come back through the Future, so phase-one tasks share no
                // mutable state.
                _futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    public RV<List<fn1<Void, Integer>>> call() {

                        final List<fn1<Void, Integer>> _closures = newArrList();
                        final Diag _diag = Diag.NEW_EMPTY();

                        final WordsArrayStrider ws_s = new WordsArrayStrider(n,w,_ax.bnkt);
                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s);
                        _diag._addAll(ws_strides.diag());
                        for (final WordsArray ws : ws_strides.rv()) {
                            // The largest word count in the array. Both type2 and type3 components
                            // are sized to it.
                            final Words wP = ws.max();

                            _closures.add(new fn1<Void,Integer>() {

                                public Void invoke(final Integer _tidx) {

                                    // The closure trusts its caller to pass the index of the
                                    // worker running it, because it writes into that worker's
                                    // slots.
                                    HashMap<Latency, Aggregator<MM_3R4Wt_A678>> _aggr = _aggrs.get(_tidx);
                                    Diag _diag = _diags.get(_tidx);
                                    Object _worstPropVal = _worstPropVals.get(_tidx);
                                    // Running best property value across the three component
                                    // types. It only changes when _efopt is on, where each pruning
                                    // step takes it and returns an updated one.
                                    Object _bPVTNow = _ax.c.propZeroVal();

                                    // The stride summary is only built when debug is on, so trace
                                    // lines otherwise show an empty stride.
                                    String stride = "";
                                    if (debug) {
                                        stride = summaries(f,w,b, n,ws,p,wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }

                                    //
                                    // type1
                                    //
                                    final int type1_n = 1;
                                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                    if (type1_n != 0) {
                                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv = A_CM_1R1W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f,ws,b,MM_3R4Wt_A678.type1_roles));
                                        type1_s = type1Rv.rv();
                                        // With _efopt, components that cannot beat the worker's
                                        // current worst value are dropped, using the instance
                                        // count type1_n. This can empty type1_s and end the
                                        // closure at the check below.
                                        if (_efopt) { final Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>,Object> type1Pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n); type1_s = type1Pair.first(); _bPVTNow = type1Pair.second(); } // Possible optimizations
                                        _diag._addAll(type1Rv.diag());
                                    }
                                    else {
                                        List<MacroArray<MacroLike>> type1List = newArrList(1);
                                        type1List.add(null);
                                        type1_s = hashMap(Arrays.asList(ZERO), type1List);
                                    }
                                    // If any component group is empty, no macro can be built for
                                    // this words array. The closure returns before fetching the
                                    // remaining groups.
                                    if (type1_s.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride " + stride);
                                        }
                                        return null; // Nothing useful
                                    }
                                    if (trace) {
                                        L.trace("Constructed type1_s " + type1_s.size());
                                    }

                                    //
                                    // type2
                                    //
                                    final int type2_n = 4;
                                    HashMap<Latency, List<MacroLike>> type2_s = null;
                                    if (type2_n != 0) {
                                        // Type2 components use the widest word count wP at the
                                        // full width b, with four instances per macro.
                                        RV<HashMap<Latency, List<MacroLike>>> type2Rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wP,b,MM_3R4Wt_A678.type2_roles));
                                        type2_s = type2Rv.rv();
                                        if (_efopt) { final Pair<HashMap<Latency, List<MacroLike>>,Object> type2Pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n); type2_s = type2Pair.first(); _bPVTNow = type2Pair.second(); } // Possible optimizations
                                        _diag._addAll(type2Rv.diag());
                                    }
                                    else {
                                        List<MacroLike> type2List = newArrList(1);
                                        type2List.add(null);
                                        type2_s = hashMap(ZERO, type2List);
                                    }
                                    if (type2_s.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride " + stride);
                                        }
                                        return null; // Nothing useful
                                    }
                                    if (trace) {
                                        L.trace("Constructed type2_s " + type2_s.size());
                                    }

                                    //
                                    // type3
                                    //
                                    final int type3_n = 5;
                                    HashMap<Latency, List<MacroLike>> type3_s = null;
                                    if (type3_n != 0) {
                                        // Type3 components use wP at the tag width p, with five
                                        // instances per macro.
                                        RV<HashMap<Latency, List<MacroLike>>> type3Rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wP,p,MM_3R4Wt_A678.type3_roles));
                                        type3_s = type3Rv.rv();
                                        if (_efopt) { final Pair<HashMap<Latency, List<MacroLike>>,Object> type3Pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n); type3_s = type3Pair.first(); _bPVTNow = type3Pair.second(); } // Possible optimizations
                                        _diag._addAll(type3Rv.diag());
                                    }
                                    else {
                                        List<MacroLike> type3List = newArrList(1);
                                        type3List.add(null);
                                        type3_s = hashMap(ZERO, type3List);
                                    }
                                    if (type3_s.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride " + stride);
                                        }
                                        return null; // Nothing useful
                                    }
                                    if (trace) {
                                        L.trace("Constructed type3_s " + type3_s.size());
                                    }


                                    // Construct all the macros from the components
                                    for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                        for (final MacroArray<MacroLike> type1 : type1_l) {
                                            for (final List<MacroLike> type2_l : type2_s.values()) {
                                                for (final MacroLike type2 : type2_l) {
                                                    for (final List<MacroLike> type3_l : type3_s.values()) {
                                                        for (final MacroLike type3 : type3_l) {
                                                            MM_3R4Wt_A678 m = new MM_3R4Wt_A678(algoRunner, _ax, f,w,b,n,ws,p,wP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                                                            addToAggr(_ax, _aggr, m, _propfn, _worstPropVals, _tidx);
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
                        return RV.of(_closures, _diag);
                    }
                }));
            }
        }
        // Phase-one results are collected in submission order, and each future is removed once
        // consumed. A failed task makes get throw an ExecutionException, which aborts the whole
        // load. The second get on a completed future returns the stored result without waiting.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            _closures.addAll(fut.get().rv());
            _diag._addAll(fut.get().diag());
        }
        // Closures are dealt round-robin. With 7 closures and _nt of 3, workers 0, 1 and 2 get
        // closures {0,3,6}, {1,4} and {2,5}. The modulo assumes _nt is positive.
        final List<List<fn1<Void,Integer>>> lClosures = newArrList(_nt);
        int k=0;
        for (int i = 0; i < _nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
        for (final fn1<Void,Integer> c : _closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % _nt;
        }

        final List<Future<Void>> futs = newLinkedList();
        // One task per worker index runs its closures one after another with that index, which
        // keeps each slot single-threaded.
        for (int i = 0; i < _nt; i++) {
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);

            futs.add(_es.submit(new Callable<Void>() {
                public Void call() {
                    for (final fn1<Void,Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        // All workers must finish before merging, since the per-worker aggregators are still being
        // written until then.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Per-worker aggregators and diagnostics are folded into the shared ones only after phase
        // two, so no merge runs concurrently with generation.
        for (final HashMap<Latency, Aggregator<MM_3R4Wt_A678>> _a : _aggrs) {
            addToAggr(_ax, _aggr, _a);
        }
        for (Diag _d : _diags) {
            _diag._addAll(_d);
        }
        return aggrsToRes(_aggr, _diag);
    }
}
