/*
 * Enumerates candidate 2R4W1p macros built around 1R1W arrays, memoized per AlgoContext. getMacros
 * first checks the runner's allow rules, then serves results from mem, whose loader applies any
 * mode configuration before striding. Striding runs in two phases on a fresh pool. First, one task
 * per bank count enumerates word-array and bit-width strides and returns one closure per
 * combination. Then the closures are dealt round-robin to _nt workers, each using only its own
 * slot of the per-thread aggregator, diagnostic and worst-value lists, and the slots are merged
 * once every future has finished.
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

public final class A_MM_2R4W1p_P52 extends AlgoBase<MM_2R4W1p_P52> {
    private static final Logger         L              = LoggerFactory.getLogger(A_MM_2R4W1p_P52.class);
    private static final boolean        trace           = L.isTraceEnabled();
    private static final boolean        debug           = L.isDebugEnabled();

    /**
     * Results keyed by the incoming AlgoContext, filled by the loader given in the runner
     * constructor.
     */
    private final Cache<AlgoContext,
                        RV<HashMap<Latency, List<MM_2R4W1p_P52>>>>  mem;
    /**
     * This is the delegate that supplies the 1R1W macro arrays each closure wraps. It is looked up
     * once at construction and shared by all worker threads.
     */
    private final AlgoBase<MacroLike>                               A_CM_1R1W_INSTANCE;
    /**
     * Leaves mem and the delegate null, so getMacros and striding need an instance built with an
     * AlgoRunner. algoProps uses neither field.
     */
    public A_MM_2R4W1p_P52() { mem = null; A_CM_1R1W_INSTANCE = null; }

    public A_MM_2R4W1p_P52(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache("A_MM_2R4W1p_P52", false
                        , new CacheLoader<AlgoContext,
            RV<HashMap<Latency, List<MM_2R4W1p_P52>>>>() {
                @Override
                public RV<HashMap<Latency, List<MM_2R4W1p_P52>>>
                    load(AlgoContext ax) {

                        // A null AlgoConfig means no configuration applies to this mode, algorithm
                        // name and read depth, so the context is strided as given.
                        final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            // A rejected context yields an empty map tagged ALGO_CONFIG_FILTERED
                            // without any striding, and that value is what the loader hands to mem
                            // for this key.
                            if (!ac.algoContextOk(ax)) {
                                return RV.<HashMap<Latency, List<MM_2R4W1p_P52>>>
                                            of(new HashMap<>()
                                               , Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            } else {
                                // Striding uses the merged context, while the cache key stays the
                                // context the caller passed in.
                                ax = ac.mergedAlgoContext(ax);
                            }
                        }
                        return genMacrosByStriding(ax);
                    }
        });
        this.A_CM_1R1W_INSTANCE =
                algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String                          name    = "A_MM_2R4W1p_P52";
        PortCapability                  pc      = PortCapability.portCap("2R4W1p");
        List<String>                    tags    = Utils.arrList(new String[] { "PSEUDO" });
        List<String>                      deps    = Utils.arrList(new String[] { "A_CM_1R1W" });
        List<TypeProps>                 typeProps       = Utils.arrList(new TypeProps[] {
                new TypeProps("1R1W", new Roles("BASE"))
        });
        // Depends only on A_CM_1R1W, the delegate fetched in the constructor, and declares one
        // 1R1W type in the BASE role.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R4W1p_P52>>> getMacros(AlgoContext ax) {
        // A non-empty Diag from isAllowed means the algorithm may not run for this context. The
        // empty map is then returned directly and never enters mem.
        final Diag                              allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        return mem.getUnchecked(ax);
    }

    // runs the striding on a fresh thread pool that is shut down afterwards
    private RV<HashMap<Latency, List<MM_2R4W1p_P52>>>
            genMacrosByStriding(final AlgoContext _ax) {
        // Each call creates its own pool and gets its worker count _nt from the same helper, so
        // the per-thread lists below are sized to match the pool.
        final Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService                     _es = _pair.first();
        final int                               _nt = _pair.second();
        try {
            RV<HashMap<Latency, List<MM_2R4W1p_P52>>> ret
                = genMacrosByStriding(_ax, _es, _nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones, such as an ExecutionException from a failed task, in a
            // RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down on success and on failure alike, since every load creates a
            // new one.
            AlgoRunnerUtils.shutdownPool(_es);
        }
    }

    private RV<HashMap<Latency, List<MM_2R4W1p_P52>>>
            genMacrosByStriding(final AlgoContext _ax
                                , final ExecutorService _es
                                , final int _nt) throws Exception {

        final Frequency                                 f               = _ax.f;
        final Words                                     w               = _ax.w;
        final Bits                                      b               = _ax.b;
        // When efopt is set, each closure below prunes its candidate arrays before building
        // macros.
        final boolean                               _efopt  = _ax.efopt;
        // TRYME remove final
        final Utils.fn1<Object, MM_2R4W1p_P52>        _propfn
                                                = _ax.c.<MM_2R4W1p_P52>
                                                        getPropFn((MM_2R4W1p_P52) null, true);
        // TRYME remove final
        final HashMap<Latency, Aggregator<MM_2R4W1p_P52>> _aggr
                                                = Utils.newHashMap();
        // TRYME remove final
        final Diag                                       _diag
                                                = Diag.NEW_EMPTY();
        // TRYME remove final
        final List<HashMap<Latency, Aggregator<MM_2R4W1p_P52>>> _aggrs
                                                = Utils.newArrList(_nt);
        // Per-thread state: slot i of _aggrs, _diags and _worstPropVals belongs to worker index i.
        // Each closure fetches only the slots for the index it is run with. Every worst value
        // starts at propMaxVal.
        for (int i = 0; i < _nt; i++) {
          _aggrs.add(new HashMap<>());
        }
        // TRYME remove final
        final List<Diag>                                 _diags
                                                = Utils.newArrList(_nt);
        for (int i = 0; i < _nt; i++) {
          _diags.add(Diag.NEW_EMPTY());
        }
        // TRYME remove final
        final List<Object>                              _worstPropVals
                                                = Utils.newArrList(_nt);
        for (int i = 0; i < _nt; i++) {
          _worstPropVals.add(_ax.c.propMaxVal());
        }
        // TRYME remove final
        final List<Utils.fn1<Void, Integer>>            _closures
                                                = Utils.newArrList();
        // TRYME remove final
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs
                                                = Utils.newLinkedList();

        // The loop body runs once with __ = 0, which picks bcl.max(0) as the upper input of the
        // BankCountStrider.
        for (int __ = 0; __ < 1; __++) {
            // TRYME remove final
            final BankCountStrider    n_s                 = new BankCountStrider(4
                                                                                 , _ax.bcl.max(__));
            // TRYME remove final
            final RV<List<BankCount>> n_strides           = algoRunner
                                                                .getStriderFactory()
                                                                .<BankCountStrider, List<BankCount>>getAllStrides(n_s);
            // TRYME remove final
            final Diag                                  n_diag
                                                          = n_strides.diag();
            // Diagnostics from enumerating bank counts go straight into the shared _diag, because
            // this part runs on the calling thread.
            _diag._addAll(n_diag);
            for (final BankCount n : n_strides.rv()) {
                // TRYME remove final
                final NumBanks numBanks                     =
                        new NumBanks(new BankCount[] { n });
                // Bank counts the limit rejects are skipped with a BCL_NEVER_SATISFIED note. For
                // accepted ones, gateCount = 1.3 * (1535.1794 + 36.50803*n + 60.721119*b +
                // 1.21992*n*b + 0.061526589*b*f), using the D values of n, b and f. Example: with
                // D values 4, 32 and 500 the inner sum is about 4764.86, so gateCount is about
                // 6194.32.
                if (!_ax.bcl.accepts(numBanks)) {
                    _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // TRYME remove final
                final Double              gateCount                               =
                            ArithUtils.mult(
                                 1.3
                                , ArithUtils.add(
                                    ArithUtils.add(
                                        ArithUtils.add(
                                            ArithUtils.add(
                                                 1535.1794
                                                , ArithUtils.mult(
                                                    36.50803
                                                    , AlgoUtils.D(n)))
                                                , ArithUtils.mult(
                                                    60.721119
                                                    , AlgoUtils.D(b)))
                                              , ArithUtils.mult(
                                                ArithUtils.mult(
                                                    1.21992
                                                    , AlgoUtils.D(n))
                                                  , AlgoUtils.D(b)))
                                                    , ArithUtils.mult(
                                                        ArithUtils.mult(
                                                            0.061526589
                                                            , AlgoUtils.D(b))
                                                                , AlgoUtils.D(f))
                                )
                            );
            // collect one closure per (ws, bP) stride for this bank count
            _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>> () {
                // Phase-one task: it runs on the pool and enumerates word-array and bit-width
                // strides for this bank count. It returns closures without building any macro yet.
                // Its _closures and _diag shadow the outer ones and travel back through the
                // future.
                @Override
                public RV<List<Utils.fn1<Void, Integer>>> call() {
                    // TRYME remove final
                    final List<Utils.fn1<Void, Integer>>                _closures = Utils.newArrList();
                    // TRYME remove final
                    final Diag                                            _diag   = Diag.NEW_EMPTY();
                    // TRYME remove final
                    final WordsArrayStrider                            ws_s        = new WordsArrayStrider(n, w, _ax.bnkt);
                    // TRYME remove final
                    final RV<List<WordsArray>>                       ws_strides  = algoRunner
                                                                                                    .getStriderFactory()
                                                                                                    .<WordsArrayStrider,
                                                                                                        List<WordsArray>>getAllStrides(ws_s);
                    // TRYME remove final
                    final Diag                                       ws_diag     = ws_strides.diag();
                    _diag._addAll(ws_diag);

                    // For each words array, wP is its largest entry. The BitsStrider starts from b
                    // widened by the first enabled protection in the order ECC, HEC, QEC, OEC,
                    // parity, where parity adds one bit. Example: b = 32 with only parity enabled
                    // builds the strider from 33.
                    for (final WordsArray ws : ws_strides.rv()) {
                        // TRYME remove final
                        final Words                                            wP              = ws.max();
                            // TRYME remove final
                            final BitsStrider         bP_s
                                                          = new BitsStrider(_ax.ecc.hasECC()
                                                                ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                                                : _ax.ecc.hasHEC()
                                                                    ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                                                        : _ax.ecc.hasQEC()
                                                                            ? ArithUtils.add(b, AlgoUtils
                                                                                            .QEC_BITS(b)).getValue()
                                                                                : _ax.ecc.hasOEC()
                                                                                    ? ArithUtils.add(b, AlgoUtils
                                                                                        .OEC_BITS(b)).getValue()
                                                                                : _ax.ecc.hasParity()
                                                                    ? b.getValue() + 1 : b.getValue()
                                              );
                            // TRYME remove final
                            final RV<List<Bits>>    bP_strides          = algoRunner
                                                                                .getStriderFactory()
                                                                                .<BitsStrider, List<Bits>>getAllStrides(bP_s);
                            // TRYME remove final
                            final   Diag                                       bP_diag     = bP_strides.diag();
                            _diag._addAll(bP_diag);

                            // One closure is made per (ws, bP) pair, so 3 word arrays and 2 bit
                            // widths give this bank count 6 closures.
                            for (final Bits bP : bP_strides.rv()) {
            _closures.add(new Utils.fn1<Void, Integer>() {
                // _tidx is the worker index assigned in phase two. The closure uses it to pick
                // that worker's aggregator, Diag and worst value, so a closure may run on any
                // worker thread.
                @Override
                public Void invoke(Integer _tidx) {
                        // TRYME remove final
                        final HashMap<Latency, Aggregator<MM_2R4W1p_P52>> _aggr
                                                = _aggrs.get(_tidx);
                        // TRYME remove final
                        final Diag                                       _diag
                                                = _diags.get(_tidx);
                        // TRYME remove final
                        final Object                            _worstPropVal
                                                = _worstPropVals.get(_tidx);

                            // _bPVTNow starts at propZeroVal and is replaced by the value the
                            // pruning step returns for this stride.
                            Object                                       _bPVTNow          = _ax.c.propZeroVal();
                            String s_ = "";
                            if (debug) {
                                s_ = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                L.debug("Generating one stride for params: " + s_);
                            }
                            // TRYME remove final
                            final int                                              type1_n
                                    =  1;
                            HashMap<List<Latency>, List<MacroArray<MacroLike>>>   type1_s          = null;
                            // type1_n is fixed at 1, so the 1R1W arrays are requested from the
                            // delegate with frequency f, words array ws, widened width bP and the
                            // type1 roles.
                            if (type1_n != 0) {
                                RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> __rv =
                                        A_CM_1R1W_INSTANCE
                                            .<MacroLike>getMacroArrays(
                                                _ax.assocFWB_A_CM(f, ws, bP
                                                                  , MM_2R4W1p_P52.type1_roles));
                                type1_s = __rv.rv();
                                // With efopt, the map is replaced by the one
                                // removeWorserTypesNCalcBestPropVal returns, given the property
                                // config, the current value and this worker's worst value.
                                if (_efopt) {
                                    final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                                            __p1 = removeWorserTypesNCalcBestPropVal(
                                                        _ax.c, _bPVTNow, _worstPropVal
                                                    , type1_s, type1_n);
                                    type1_s                 = __p1.first();
                                    _bPVTNow = __p1.second();
                                }
                                // The delegate's diagnostics go into this worker's Diag, not the
                                // shared one.
                                _diag._addAll(__rv.diag());
                            }  else {
                                List<MacroArray<MacroLike>> __l
                                    = Utils.<MacroArray<MacroLike>>newArrList(1);
                                __l.add(null);
                                type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), __l);
                            }
                            // No arrays for this stride, whether none were returned or all were
                            // pruned, means no macro, so the closure ends early.
                            if (type1_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride " + s_);
                                return null;
                            }
                            if (trace) L.trace("Constructed type1_s " + type1_s.size());

                            // Every array in every latency group becomes one MM_2R4W1p_P52
                            // carrying all stride parameters, including the gateCount computed for
                            // its bank count.
                            for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                for (final MacroArray<MacroLike> type1 : type1_l) {
                                    // TRYME remove final
                                    final MM_2R4W1p_P52 __m  = new MM_2R4W1p_P52(algoRunner, _ax
                                                                                       , f, w, b
                                                                                  , n, ws, bP
                                                                                  , wP, numBanks, gateCount
                                                                                  , type1, type1_n);
                                    // The macro goes only into this worker's aggregator.
                                    // _worstPropVals and _tidx are passed along with _propfn so
                                    // the aggregation can reach this worker's worst value.
                                    addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                                }
                            }
                        return null;
                }
            });
                        }
                    }
                    return RV.of(_closures, _diag);
                }
            }));
            }
        }
            // Futures are drained in submission order. The first get blocks until its task is done
            // and rethrows any failure as an ExecutionException, so after the loop _closures holds
            // the closures of every bank count.
            Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter
                    = _futs.iterator();
            while (iter.hasNext()) {
                final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
                iter.remove();
                // has an implied barrier
                _closures.addAll(fut.get().rv());
                _diag._addAll(fut.get().diag());
            }

        // Phase two deals the closures round-robin into _nt lists. Example: with 5 closures and
        // _nt = 2, list 0 gets closures 0, 2 and 4, and list 1 gets closures 1 and 3.
        List<List<Utils.fn1<Void, Integer>>>    lClosures      = Utils.newArrList(_nt);

        {
            int k = 0;
            for (int i = 0; i < _nt; i++) {
                lClosures.add(new ArrayList<>());
            }
            for (final Utils.fn1<Void, Integer> c : _closures) {
                lClosures.get(k).add(c);
                k = ((k + 1) % _nt);
            }
        }
        {
            // One task is submitted per list, and it runs that list's closures in order with a
            // fixed index i. Each per-thread slot is therefore used by exactly one task.
            final List<Future<Void>> futs = Utils.newLinkedList();
            for (int i = 0; i < _nt; i++) {
                final int                   tidx   = i;
                final List<Utils.fn1<Void, Integer>>     cs = lClosures.get(i);

                futs.add(_es.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        for (final Utils.fn1<Void, Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
            }
            // Waiting on every future before merging makes sure all per-thread aggregators are
            // complete. A failed closure surfaces here as an ExecutionException.
            Iterator<Future<Void>> iter1 = futs.iterator();
            while (iter1.hasNext()) {
                Future<Void> fut = iter1.next();
                iter1.remove();
                // has an implied barrier
                fut.get();
            }
        }

       // merge the per-thread aggregators into _aggr
        for (final HashMap<Latency, Aggregator<MM_2R4W1p_P52>> _a : _aggrs) {
            // Per-thread aggregators are folded into _aggr, which stays empty until this point.
            addToAggr(_ax, _aggr, _a);
        }
        // Per-thread Diags are appended after the phase-one diagnostics already in _diag.
        for (final Diag _d : _diags) {
            _diag._addAll(_d);
        }

        // aggrsToRes turns the merged aggregators and diagnostics into the result that the loader
        // returns for mem to hold.
        return aggrsToRes(_aggr, _diag);
    }
}
