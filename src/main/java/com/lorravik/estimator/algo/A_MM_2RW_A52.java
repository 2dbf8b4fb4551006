/*
 * Builds MM_2RW_A52 candidates for one AlgoContext. It steps through bank counts, word arrays and
 * padded bit widths, and computes a gate-count estimate for each step. Each candidate combines one
 * macro array from A_MM_2Ror1W_A20 with two macros from A_CM_1R1W. Results are cached per context,
 * and the cache loader applies the mode's AlgoConfig filter or merge before generating. Generation
 * runs in two phases on a private thread pool: per-bank-count tasks first only collect closures,
 * then the closures are spread over the threads. Each closure writes into the aggregator, Diag and
 * worst-property slot of its thread index, and these slots are merged at the end.
 */
package com.lorravik.estimator.algo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.algo.common.WordsArrayStrider;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

import static com.google.common.base.Throwables.propagate;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.createNewThreadPoolExecutor;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

public final
class A_MM_2RW_A52
        extends AlgoBase<MM_2RW_A52>
{
    /**
     * The trace and debug flags are read once when the class loads, so a log level changed later
     * does not switch the guarded logging in this class on or off.
     */
    private static final Logger   L     = LoggerFactory.getLogger(A_MM_2RW_A52.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Maps each requested AlgoContext to its per-latency result, so a repeated request returns the
     * stored result instead of generating again.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_A52>>>>
                     mem;

    private final AlgoBase<MacroLike>
                     A_MM_2Ror1W_A20_INSTANCE,
                     A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and both dependency algorithms null, so only methods that touch none of
     * them, such as algoProps, can be used on an instance built this way.
     */
    public A_MM_2RW_A52()
    {
        mem = null;
        A_MM_2Ror1W_A20_INSTANCE = null;
        A_CM_1R1W_INSTANCE = null;
    }

    /**
     * The cache loader looks up the AlgoConfig for the context's mode, a and rdepth. A config that
     * rejects the context gives an empty map tagged ALGO_CONFIG_FILTERED. Otherwise generation
     * runs on the merged context, while the result is still cached under the key that was
     * originally requested.
     */
    public A_MM_2RW_A52(final AlgoRunner _algoRunner)
    {
        super(_algoRunner);
        mem = algoRunner.newCache(
            "A_MM_2RW_A52",
            false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_A52>>>>() {
                public RV<HashMap<Latency, List<MM_2RW_A52>>>
                load(AlgoContext ax)
                {
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if ( ac != null ) {
                        if ( !ac.algoContextOk(ax) ) {
                            return RV.of(new HashMap<Latency, List<MM_2RW_A52>>(), Diag.of(Msg.ALGO_CONFIG_FILTERED));
                        } else {
                            ax = ac.mergedAlgoContext(ax);
                        }
                    }
                    return genMacrosByStriding(ax);
                }
            }
        );

        // Both dependencies are fetched by the same names listed in deps in algoProps.
        A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");

        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * The three TypeProps entries are listed in the same order as the three component kinds that
     * genMacrosByStriding combines: the 2Ror1W_A20 array first with role BASE, then two 1R1W
     * entries.
     */
    @Override
    protected AlgoProps
    algoProps()
    {
        String name       = "A_MM_2RW_A52";
        PortCapability pc =
            PortCapability.portCap("2RW");
        boolean isConcrete    = true;
        List<String> tags =
            arrList("RL");
        List<String> deps =
            arrList("A_MM_2Ror1W_A20",
                    "A_CM_1R1W");
        List<TypeProps> typeProps =
            arrList(new TypeProps("2Ror1W_A20", new Roles("BASE")),
                    new TypeProps("1R1W",       new Roles("UNDEFINED")),
                    new TypeProps("1R1W",       new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, isConcrete, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2RW_A52>>>
    getMacros(AlgoContext ax)
    {
        // A non-empty Diag from the runner means the request is refused. It is returned with an
        // empty map before the cache is consulted, so refused contexts are never cached.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if ( !allowed.hasNothing() ) {
            return RV.of(new HashMap<Latency, List<MM_2RW_A52>>(), allowed);
        }

        return mem.getUnchecked(ax);
    }

    /**
     * Creates a fresh pool for each generation and shuts it down in the finally block, including
     * when generation throws; checked exceptions are rethrown unchecked through propagate.
     */
    private RV<HashMap<Latency, List<MM_2RW_A52>>>
    genMacrosByStriding(AlgoContext _ax)
    {
        Pair<ExecutorService, Integer>
        _pair = createNewThreadPoolExecutor();

        ExecutorService es = _pair.first();
        // The thread count sizes the per-thread slots and the round-robin split in the overload
        // below.
        int nt = _pair.second();
        try {
            RV<HashMap<Latency, List<MM_2RW_A52>>> ret = genMacrosByStriding(_ax, es, nt);
            return ret;
        } catch(Exception e) {
            throw propagate(e);
        } finally {
            shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_2RW_A52>>>
    genMacrosByStriding(AlgoContext _ax, ExecutorService _es, final int _nt)
        throws Exception
    {
        final Frequency                             f        = _ax.f;
        final Words                                 w        = _ax.w;
        final Bits                                  b        = _ax.b;

        final boolean                               _efopt   = _ax.efopt;
        // Used by addToAggr to read the property that candidates are compared on.
        final fn1<Object, MM_2RW_A52>           _propfn  = _ax.c.getPropFn((MM_2RW_A52) null, true);

        // _aggr and _diag receive the final merge; worker threads write only into the per-index
        // slots built below.
        final HashMap<Latency, Aggregator<MM_2RW_A52>>            _aggr  = newHashMap();
        final Diag                                                 _diag   = Diag.NEW_EMPTY();

        // Every slot is created before any task starts. Each slot index is later used by exactly
        // one worker, so the maps need no locking.
        final List<HashMap<Latency, Aggregator<MM_2RW_A52>>>     _aggrs  = newArrList(_nt);
        for (int i = 0; i < _nt; i++) {
            _aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_A52>>());
        }
        final List<Diag>                                          _diags  = newArrList(_nt);
        for (int i = 0; i < _nt; i++) {
            _diags.add(Diag.NEW_EMPTY());
        }
        final List<Object>                                       _worstPropVals = newArrList(_nt);
        for (int i = 0; i < _nt; i++) {
            // Each thread's worst property value starts at propMaxVal and is passed with the
            // thread index to addToAggr and the pruning calls.
            _worstPropVals.add(_ax.c.propMaxVal());
        }

        final List<fn1<Void, Integer>>          _closures  = newArrList();
        final List<Future<RV<List<fn1<Void, Integer>>>>> _futs = newLinkedList();
        // This loop runs exactly once; its body holds the whole bank-count phase.
        for (int __ = 0; __ < 1; __++) {
        // The factory expands this strider, built from 1 and _ax.bcl.max(0), into the bank counts
        // to try, and its diagnostics join _diag.
        final BankCountStrider                      n_s      = new BankCountStrider(1, _ax.bcl.max(0));
        final RV<List<BankCount>>                   n_strides= algoRunner.getStriderFactory().getAllStrides(n_s);
        _diag._addAll(n_strides.diag());
        for (final BankCount n : n_strides.rv()) {
        // p is derived from the bank count and is the bit width later requested for the type2
        // components.
        final Bits                                  p        = TAG_BITS(n);
        final NumBanks                              numBanks = new NumBanks(n);
        // A bank count the limit does not accept records BCL_NEVER_SATISFIED and submits no task.
        if (!_ax.bcl.accepts(numBanks)) {
            _diag._add(Msg.BCL_NEVER_SATISFIED);
            continue;
        }
        // One task per accepted bank count. Its _closures and _diag shadow the outer ones, so the
        // task touches no shared list and hands both back in its RV.
        _futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
        public RV<List<fn1<Void, Integer>>>
        call()
        {

            final List<fn1<Void, Integer>> _closures  = newArrList();
            final Diag                              _diag    = Diag.NEW_EMPTY();

        final WordsArrayStrider                     ws_s     = new WordsArrayStrider(n, w, _ax.bnkt);
        final RV<List<WordsArray>>                  ws_strides= algoRunner.getStriderFactory().getAllStrides(ws_s);
        _diag._addAll(ws_strides.diag());
        for (final WordsArray ws : ws_strides.rv()) {
        // wP, the largest words value of the array, is the depth requested for the type2 and type3
        // components.
        final Words                                 wP       = ws.max();
        // The bit strider starts from b plus the extra bits of the first scheme found, in the
        // order ECC, HEC, QEC, OEC, then parity; parity adds one bit, so b of 32 gives 33, and
        // with no scheme it starts at b.
        final BitsStrider                           bP_s     = new BitsStrider(_ax.ecc.hasECC() ?                         add(b, ECC_BITS(b)).getValue() :
                                                                               _ax.ecc.hasHEC() ?                     add(b, HEC_BITS(b)).getValue() :
                                                                               _ax.ecc.hasQEC() ?                     add(b, QEC_BITS(b)).getValue() :
                                                                               _ax.ecc.hasOEC() ?                     add(b, OEC_BITS(b)).getValue() :
                                                                               _ax.ecc.hasParity() ? b.getValue() + 1 :
            b.getValue());
        final RV<List<Bits>>                        bP_strides= algoRunner.getStriderFactory().getAllStrides(bP_s);
        _diag._addAll(bP_strides.diag());
        for (final Bits bP : bP_strides.rv()) {
            // Computes 1.30 × (1535.1794 + 36.50803n + 60.721119bP + 1.21992·n·bP +
            // 0.061526589·bP·f) + 2000 × (bP − b). If D gives 1 for n, 32 for bP and b, and 1000
            // for f, the sum inside is 5522.65, and ×1.30 gives about 7179.45. The padding term
            // adds 2000 per extra bit.
            final Double                            gateCount = Double.valueOf(
                     add(mult(Double.valueOf(1.30d),
                     add(add(add(add(Double.valueOf(1535.1794d),
                     mult(Double.valueOf(36.50803d),
                        D(n))),
                     mult(Double.valueOf(60.721119d),
                        D(bP))),
                     mult(mult(Double.valueOf(1.21992d),
                        D(n)),
                        D(bP))),
                     mult(mult(Double.valueOf(0.061526589d),
                        D(bP)),
                        D(f)))),
                     mult(Double.valueOf(2000d),
                     sub(D(bP),
                        D(b))))
                    );


            // The closure captures the stride values and runs later with a thread index, reading
            // only that index's aggregator, Diag and worst value. _bPVTNow starts at propZeroVal
            // and carries the pruning result across the three component lookups.
            fn1<Void, Integer> C = new fn1<Void, Integer>() {
                public Void invoke(Integer _tidx) {
                    HashMap<Latency, com.lorravik.estimator.aggregate.Aggregator<MM_2RW_A52>>
                                                  _aggr = _aggrs.get(_tidx);
                    Diag                          _diag = _diags.get(_tidx);
                    Object                        _worstPropVal = _worstPropVals.get(_tidx);
                    Object                        _bPVTNow = _ax.c.propZeroVal();
            // The stride summary is only built when debug is enabled; otherwise the trace messages
            // below print an empty string.
            String stride = "";
            if ( debug ) {
                stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                L.debug("Generating one stride for params: " + stride);
            }
            // With type1_n fixed at 1 the else branch is not taken. That branch would store a
            // single null under Latency.ZERO, so the nested loops would still run once.
            int type1_n=1;
            HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
            if (type1_n != 0) {
                RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> __rv;
                __rv = A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(_ax.assocFWB_A_MM(f, ws, bP, MM_2RW_A52.type1_roles, numBanks));
                type1_s = __rv.rv();
                if (_efopt) {
                    Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> __p;
                    // When efopt is set, the lookup result is pruned against this thread's worst
                    // value and the running _bPVTNow, and the returned value replaces _bPVTNow for
                    // the next lookup.
                    __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                    type1_s = __p.first();
                    _bPVTNow = __p.second();
                }
                _diag._addAll(__rv.diag());
            } else {
                List<MacroArray<MacroLike>> __l = newArrList(1);
                __l.add(null);
                type1_s = hashMap(Arrays.asList(Latency.ZERO), __l);
            }
            // An empty set of candidates for any of the three components ends this stride early,
            // because the product below would then create no macro.
            if (type1_s.size() == 0) {
                if ( trace ) {
                    L.trace("Constructed 0 new macros for stride " + stride);
                }
                return null;
            }
            if ( trace ) {
                L.trace("Constructed type1_s "   + type1_s.size());
            }
            int type2_n=2;
            HashMap<Latency, List<MacroLike>> type2_s = null;
            if (type2_n != 0) {
                RV<HashMap<Latency, List<MacroLike>>> __rv;
                // type2 is requested at depth wP with the tag-derived width p, and two of them go
                // into each macro.
                __rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, p, MM_2RW_A52.type2_roles));
                type2_s = __rv.rv();
                if (_efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> __p;
                    __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                    type2_s = __p.first();
                    _bPVTNow = __p.second();
                }
                _diag._addAll(__rv.diag());
            } else {
                List<MacroLike> __l = newArrList(1);
                __l.add(null);
                type2_s = hashMap(Latency.ZERO, __l);
            }
            if (type2_s.size() == 0) {
                if ( trace ) {
                    L.trace("Constructed 0 new macros for stride " + stride);
                }
                return null;
            }
            if ( trace ) {
                L.trace("Constructed type2_s "   + type2_s.size());
            }
            int type3_n=2;
            HashMap<Latency, List<MacroLike>> type3_s = null;
            if (type3_n != 0) {
                RV<HashMap<Latency, List<MacroLike>>> __rv;
                // type3 uses the same depth wP but the padded width bP.
                __rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, bP, MM_2RW_A52.type3_roles));
                type3_s = __rv.rv();
                if (_efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> __p;
                    __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
                    type3_s = __p.first();
                    _bPVTNow = __p.second();
                }
                _diag._addAll(__rv.diag());
            } else {
                List<MacroLike> __l = newArrList(1);
                __l.add(null);
                type3_s = hashMap(Latency.ZERO, __l);
            }
            if (type3_s.size() == 0) {
                if ( trace ) {
                    L.trace("Constructed 0 new macros for stride " + stride);
                }
                return null;
            }
            if ( trace ) {
                L.trace("Constructed type3_s "   + type3_s.size());
            }
            // Builds the full cross product over all latency buckets. For example, 2 arrays, 3
            // type2 and 4 type3 candidates give 24 macros, each added to this thread's aggregator.
            for ( List<MacroArray<MacroLike>> type1_l : type1_s.values() ) {
                for ( MacroArray<MacroLike> type1 : type1_l ) {
                    for ( List<MacroLike> type2_l : type2_s.values() ) {
                        for ( MacroLike type2 : type2_l ) {
                            for ( List<MacroLike> type3_l : type3_s.values() ) {
                                for ( MacroLike type3 : type3_l ) {

                                MM_2RW_A52 __m = new MM_2RW_A52(
algoRunner,         _ax,         f,           w,
            b,         n,           ws,          bP,
            p,         wP,          numBanks,
            gateCount,
            type1,   type1_n,
            type2,   type2_n,
            type3,   type3_n
    ); AlgoBase.
addToAggr(_ax, _aggr, __m, _propfn,
            _worstPropVals, _tidx); }}}}}}
        // The closure returns nothing; its output exists only through addToAggr.
        return null;
                }
            };

            // The closure is only stored here, so the component lookups and the product run in the
            // second phase.
            _closures.add(C);

        }}
         return RV.of(_closures, _diag); }}));
        }}
        // Waits on each bank-count task in submission order. A failed task makes get throw, and
        // the exception leaves this method and reaches the wrapper's propagate.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            _closures.addAll(fut.get().rv());
            _diag._addAll(fut.get().diag());
        }

        // distribute the closures round-robin over the worker threads
        List<List<fn1<Void, Integer>>> lClosures = newArrList(_nt);
        // The closures are dealt out in turn. For example, with 4 threads and 10 closures, thread
        // 0 gets closures 0, 4 and 8, and the per-thread counts are 3, 3, 2 and 2.
        int k = 0;
        for (int i = 0; i < _nt; i++) {
            lClosures.add(new ArrayList<fn1<Void, Integer>>());
        }
        for (fn1<Void, Integer> c : _closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % _nt;
        }

        List<Future<Void>> futs = newLinkedList();
        for (int i = 0; i < _nt; i++) {
        // The captured index fixes which per-thread slots every closure in this task writes to.
        final int                                   tidx     = i;
        final List<fn1<Void, Integer>>  cs       = lClosures.get(i);
            futs.add(_es.submit(new Callable<Void>() {
                public Void
                call()
                {
                    for ( fn1<Void, Integer> c : cs ) {
                        c.invoke(tidx);
                    }
                return null; }}));
        }
        // All workers must finish before the merge below reads their slots; a worker's exception
        // surfaces from get here.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Merges the per-thread aggregators and diagnostics into _aggr and _diag on this thread,
        // which is safe only because every worker has already completed.
        for (HashMap<Latency, com.lorravik.estimator.aggregate.Aggregator<MM_2RW_A52>> _a : _aggrs) {
            addToAggr(_ax, _aggr, _a);
        }
        for (Diag _d : _diags) {
            _diag._addAll(_d);
        }

        // Turns the merged per-latency aggregators and the collected diagnostics into the returned
        // RV.
        return aggrsToRes(_aggr, _diag);
    }
}
