/*
 * Builds the candidate MM_1K2L_A404 macros for a request context by combining eight sub-macros
 * from four dependency algorithms, and caches the result per context. getMacros first asks the
 * runner whether the context is allowed. It then reads a cache whose loader applies any
 * mode-specific AlgoConfig filter and merge before generating. Generation walks every bank-count
 * stride, derives bit and word widths from the context, and for each stride queues a closure that
 * fetches the eight sub-macro maps, optionally prunes them and aggregates their full cross
 * product. The closures are spread round-robin over a fresh thread pool, each writing only to the
 * aggregator, Diag and worst-value slot of its thread index, and those slots are merged once every
 * worker finishes.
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

public final class A_MM_1K2L_A404 extends AlgoBase<MM_1K2L_A404> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1K2L_A404.class);
    /**
     * Log levels are sampled once when the class loads, so changing the level at runtime does not
     * switch the debug summary or trace messages of this class on or off.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Per-context cache of generated results, filled by the loader built in the runner-based
     * constructor; it is null when the no-argument constructor is used.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1K2L_A404>>>> mem;

    /**
     * Dependency algorithms looked up by name from the runner, each supplying one or more of the
     * eight sub-macro slots: A_MM_1R2W_A63 gives type1 and type2, A_CM_1R1W gives type3 and type8,
     * A_CM_2R2W gives type4 and type7, and A_CM_3R3W gives type5 and type6.
     */
    private final AlgoBase<MacroLike> A_MM_1R2W_A63_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_3R3W_INSTANCE;


    /**
     * Sets the cache and all four dependencies to null; algoProps reads none of these fields,
     * whereas getMacros needs the cache.
     */
    public A_MM_1K2L_A404() {
        this.mem = null;
        this.A_MM_1R2W_A63_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
        this.A_CM_2R2W_INSTANCE = null;
        this.A_CM_3R3W_INSTANCE = null;

    }

    public A_MM_1K2L_A404(final AlgoRunner algoRunner) {
        super(algoRunner);

        // The loader runs on a cache miss, which happens only inside getMacros, so by then it sees
        // the dependency fields assigned below. The cache key stays the caller's context even when
        // the loader swaps in a merged one.
        this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1K2L_A404>>>>newCache("A_MM_1K2L_A404", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1K2L_A404>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_1K2L_A404>>> load(AlgoContext ax) {
                // A null config means no mode-specific rule applies, and the context is used
                // unchanged. When a config exists, a rejected context yields an empty map with
                // ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });

        // These names match the deps list in algoProps. They can be fetched after the cache is
        // built because the loader reads them only when it later runs.
        this.A_MM_1R2W_A63_INSTANCE = algoRunner.getAlgoInstance("A_MM_1R2W_A63");
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
        this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
        this.A_CM_3R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_3R3W");
    }

    @Override
    protected AlgoProps algoProps() {

        // Static description for the runner: port capability 1K2L, tag MT, the four dependencies
        // and one TypeProps per sub-macro slot.
        String name = "A_MM_1K2L_A404";
        PortCapability pc = PortCapability.portCap("1K2L");
        List<String> tags = Utils.arrList("MT");
        List<String> deps = Utils.arrList("A_MM_1R2W_A63", "A_CM_1R1W", "A_CM_2R2W", "A_CM_3R3W");
        // The eight entries line up in order with type1 to type8 built in the generation closure,
        // each naming the kind its supplying algorithm produces and its role; only type1, type2
        // and type8 are BASE.
        List<TypeProps> typeProps = Utils.arrList(
            new TypeProps("1R2W_A63", new Roles("BASE")),
            new TypeProps("1R2W_A63", new Roles("BASE")),
            new TypeProps("1R1W", new Roles("SPARE")),
            new TypeProps("2R2W", new Roles("SPARE")),
            new TypeProps("3R3W", new Roles("SPARE")),
            new TypeProps("3R3W", new Roles("SPARE")),
            new TypeProps("2R2W", new Roles("SPARE")),
            new TypeProps("1R1W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1K2L_A404>>> getMacros(final AlgoContext ax) {
        // A disallowed context gets an empty map carrying the runner's diagnostics and is never
        // stored in the cache; only allowed contexts reach the cache.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
        // getUnchecked runs the loader on a miss, and an exception from the loader surfaces
        // unchecked, wrapped by Guava's cache.
        return this.mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1K2L_A404>>> genMacrosByStriding(final AlgoContext _ax) {
        // Each cache miss gets its own pool and thread count. The finally block shuts the pool
        // down whether generation succeeds or throws.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1K2L_A404>>> ret = genMacrosByStriding(_ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones, such as the ExecutionException from a failed worker, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * Runs in two phases on the given pool. First, each accepted stride is wrapped into a closure
     * by a task. Then the closures run under fixed thread indexes, and their per-thread results
     * are merged.
     */
    private RV<HashMap<Latency, List<MM_1K2L_A404>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
        final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;
        final Utils.fn1<Object, MM_1K2L_A404> _propfn = _ax.c.<MM_1K2L_A404>getPropFn(null, true);
        // _aggr and _diag receive the final merged result. The per-thread lists below are sized to
        // _nt, so each worker index owns one aggregator map, one Diag and one worst-value slot,
        // and no locking is needed while they fill.
        HashMap<Latency, Aggregator<MM_1K2L_A404>> _aggr = Utils.newHashMap();
        Diag _diag = Diag.NEW_EMPTY();
        final List<HashMap<Latency, Aggregator<MM_1K2L_A404>>> _aggrs = Utils.newArrList(_nt);
        for (int i=0; i<_nt; ++i) _aggrs.add(new HashMap<>());
        final List<Diag> _diags = Utils.newArrList(_nt);
        for (int i=0; i<_nt; ++i) _diags.add(Diag.NEW_EMPTY());
        final List<Object> _worstPropVals = Utils.newArrList(_nt);
        // Each worst-value slot starts at propMaxVal and is later handed to addToAggr together
        // with the thread index.
        for (int i=0; i<_nt; ++i) _worstPropVals.add(_ax.c.propMaxVal());
        // _closures holds one work item per accepted stride; _futs holds the first-phase tasks
        // that merely build those items.
        final List<Utils.fn1<Void,Integer>> _closures = Utils.<Utils.fn1<Void,Integer>>newArrList();
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
        for (int _asyncIter = 0; _asyncIter < 1; ++_asyncIter) {

        // Derived widths are computed once and shared by every stride: yPP is y plus the 5 bits of
        // m, s is y plus 1, l is y times the 8 bits of p and lP is yPP times p. With y = 10 this
        // gives yPP = 15, s = 11, l = 80 and lP = 120.
        final Bits y = AlgoUtils.bits(AlgoUtils.lg(w));

        final Bits m = AlgoUtils.bits(Integer.valueOf(5));

        // yP, yPPP and bP add ECC_BITS to y, yPP and b; they go only to the macro constructor and
        // the debug summary, never into a sub-algorithm request.
        final Bits yP = ArithUtils.add(y, AlgoUtils.ECC_BITS(y));

        final Bits yPP = ArithUtils.add(y, m);

        final Bits yPPP = ArithUtils.add(yPP, AlgoUtils.ECC_BITS(yPP));

        final Bits bP = ArithUtils.add(b, AlgoUtils.ECC_BITS(b));

        final Bits p = AlgoUtils.bits(Integer.valueOf(8));

        // r is derived from p through AlgoUtils.lg and is the bit width of the type3 and type4
        // requests.
        final Bits r = AlgoUtils.bits(AlgoUtils.lg(p));

        final Bits l = AlgoUtils.bits(ArithUtils.mult(y, p));

        final Bits lP = AlgoUtils.bits(ArithUtils.mult(yPP, p));

        final Bits s = AlgoUtils.bits(ArithUtils.add(y, Integer.valueOf(1)));

        // q fixes the depth of the type3 to type7 requests at 128 words, whatever w is.
        final Words q = AlgoUtils.words(Integer.valueOf(128));

        // wP is w divided by 2 through ArithUtils.div, so 1024 words give 512; it is the depth of
        // the type8 sub-macros.
        final Words wP = AlgoUtils.words(ArithUtils.div(w, Integer.valueOf(2)));

        // Strides come from the runner's strider factory, and their diagnostics join the outer
        // _diag directly.
        final BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), Integer.valueOf(1));
        RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        _diag._addAll(n_strides.diag());
        for (final BankCount n : n_strides.rv()) {
            final NumBanks numBanks = new NumBanks(n);
            // Each bank count rejected by the context's bcl adds one BCL_NEVER_SATISFIED and
            // queues no work for that stride.
            if (!_ax.bcl.accepts(numBanks)) {
                _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }
            // Gate count is 2.4 times a sum of terms in n, b, n times b, and b times f, so it is
            // fixed per stride and computed outside the closure. Taking the D values as 1 for n,
            // 32 for b and 1000 for f gives 1535.1794 + 36.50803 + 1943.075808 + 39.03744 +
            // 1968.850848 = 5522.651526, times 2.4 is about 13254.36.
            final Double gateCount = ArithUtils.mult(Double.valueOf(2.4), ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794), ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))), ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));

            // This task does no generation; it only wraps one closure and a Diag, so the real work
            // can run later under a chosen thread index.
            _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                @Override
                public RV<List<Utils.fn1<Void,Integer>>> call() {
                    List<Utils.fn1<Void,Integer>> _closures = Utils.<Utils.fn1<Void,Integer>>newArrList();
                    Diag _diag = Diag.NEW_EMPTY();
                    _closures.add(new Utils.fn1<Void,Integer>() {
                        @Override
                        public Void invoke(Integer _tidx) {
                            // Per-thread aggregator, diagnostics and worst property value.
                            HashMap<Latency, Aggregator<MM_1K2L_A404>> _aggr = _aggrs.get(_tidx);
                            Diag _diag = _diags.get(_tidx);
                            // The worst value is read once here, so pruning in this closure uses
                            // whatever the slot held when the closure started.
                            Object _worstPropVal = _worstPropVals.get(_tidx);
                            // _bPVTNow starts at propZeroVal and is carried through all eight
                            // pruning calls, each returning the value used by the next.
                            Object _bPVTNow = _ax.c.propZeroVal();

                            // stride stays empty unless debug logging was on at class load, so the
                            // trace lines then show no parameters.
                            String stride = "";
                            if (debug) {
                                stride = Utils.summaries(f, w, b, n, y, m, yP, yPP, yPPP, bP, p, r, l, lP, s, q, wP, numBanks, gateCount).toString();
                                L.debug("Generating one stride for params: "+stride);
                            }

                            // The per-slot count, 1 here, goes both to the pruning helper and to
                            // the macro constructor; type8 below uses 2.
                            int type1_n = 1;

                            HashMap<Latency, List<MacroLike>> type1_s = null;
                            if (type1_n != 0) {
                                // type1 asks A_MM_1R2W_A63 for depth w at width yPP with this
                                // stride's bank count; type2 below asks the same algorithm at
                                // width b.
                                RV<HashMap<Latency, List<MacroLike>>> res = A_MM_1R2W_A63_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_MM(f, w, yPP, MM_1K2L_A404.type1_roles, numBanks));
                                type1_s = res.rv();
                                // With efopt set, removeWorserTypesNCalcBestPropVal may shrink the
                                // map using the running and worst values, and its returned value
                                // replaces _bPVTNow.
                                if (_efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                                    type1_s = pair.first();
                                    _bPVTNow = pair.second();
                                }
                                // The sub-algorithm's diagnostics are kept even when the map ends
                                // up empty and the stride is dropped.
                                _diag._addAll(res.diag());
                            } else {
                                // For a zero count, the slot is filled with one null under
                                // Latency.ZERO, so the nested loops still make a single pass for
                                // it.
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type1_s = Utils.hashMap(Latency.ZERO, list);
                            }
                            // An empty map in any slot means no macro can be built for this
                            // stride, so the closure returns early and the later sub-algorithms
                            // are not queried.
                            if (type1_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                return null;
                            } else if (trace) {
                                L.trace("Constructed type1_s " + type1_s.size());
                            }

                            int type2_n = 1;

                            HashMap<Latency, List<MacroLike>> type2_s = null;
                            if (type2_n != 0) {
                                RV<HashMap<Latency, List<MacroLike>>> res = A_MM_1R2W_A63_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_MM(f, w, b, MM_1K2L_A404.type2_roles, numBanks));
                                type2_s = res.rv();
                                if (_efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                                    type2_s = pair.first();
                                    _bPVTNow = pair.second();
                                }
                                _diag._addAll(res.diag());
                            } else {
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type2_s = Utils.hashMap(Latency.ZERO, list);
                            }
                            if (type2_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                return null;
                            } else if (trace) {
                                L.trace("Constructed type2_s " + type2_s.size());
                            }

                            int type3_n = 1;

                            HashMap<Latency, List<MacroLike>> type3_s = null;
                            if (type3_n != 0) {
                                // type3 and type4 both request depth q at width r, from A_CM_1R1W
                                // and A_CM_2R2W respectively.
                                RV<HashMap<Latency, List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, q, r, MM_1K2L_A404.type3_roles));
                                type3_s = res.rv();
                                if (_efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
                                    type3_s = pair.first();
                                    _bPVTNow = pair.second();
                                }
                                _diag._addAll(res.diag());
                            } else {
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type3_s = Utils.hashMap(Latency.ZERO, list);
                            }
                            if (type3_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                return null;
                            } else if (trace) {
                                L.trace("Constructed type3_s " + type3_s.size());
                            }

                            int type4_n = 1;

                            HashMap<Latency, List<MacroLike>> type4_s = null;
                            if (type4_n != 0) {
                                RV<HashMap<Latency, List<MacroLike>>> res = A_CM_2R2W_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, q, r, MM_1K2L_A404.type4_roles));
                                type4_s = res.rv();
                                if (_efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type4_s, type4_n);
                                    type4_s = pair.first();
                                    _bPVTNow = pair.second();
                                }
                                _diag._addAll(res.diag());
                            } else {
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type4_s = Utils.hashMap(Latency.ZERO, list);
                            }
                            if (type4_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                return null;
                            } else if (trace) {
                                L.trace("Constructed type4_s " + type4_s.size());
                            }

                            int type5_n = 1;

                            HashMap<Latency, List<MacroLike>> type5_s = null;
                            if (type5_n != 0) {
                                // type5 and type6 both come from A_CM_3R3W at depth q, type5 at
                                // width s and type6 at width lP.
                                RV<HashMap<Latency, List<MacroLike>>> res = A_CM_3R3W_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, q, s, MM_1K2L_A404.type5_roles));
                                type5_s = res.rv();
                                if (_efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type5_s, type5_n);
                                    type5_s = pair.first();
                                    _bPVTNow = pair.second();
                                }
                                _diag._addAll(res.diag());
                            } else {
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type5_s = Utils.hashMap(Latency.ZERO, list);
                            }
                            if (type5_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                return null;
                            } else if (trace) {
                                L.trace("Constructed type5_s " + type5_s.size());
                            }

                            int type6_n = 1;

                            HashMap<Latency, List<MacroLike>> type6_s = null;
                            if (type6_n != 0) {
                                RV<HashMap<Latency, List<MacroLike>>> res = A_CM_3R3W_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, q, lP, MM_1K2L_A404.type6_roles));
                                type6_s = res.rv();
                                if (_efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type6_s, type6_n);
                                    type6_s = pair.first();
                                    _bPVTNow = pair.second();
                                }
                                _diag._addAll(res.diag());
                            } else {
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type6_s = Utils.hashMap(Latency.ZERO, list);
                            }
                            if (type6_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                return null;
                            } else if (trace) {
                                L.trace("Constructed type6_s " + type6_s.size());
                            }

                            int type7_n = 1;

                            HashMap<Latency, List<MacroLike>> type7_s = null;
                            if (type7_n != 0) {
                                // type7 comes from A_CM_2R2W at depth q and width l.
                                RV<HashMap<Latency, List<MacroLike>>> res = A_CM_2R2W_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, q, l, MM_1K2L_A404.type7_roles));
                                type7_s = res.rv();
                                if (_efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type7_s, type7_n);
                                    type7_s = pair.first();
                                    _bPVTNow = pair.second();
                                }
                                _diag._addAll(res.diag());
                            } else {
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type7_s = Utils.hashMap(Latency.ZERO, list);
                            }
                            if (type7_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                return null;
                            } else if (trace) {
                                L.trace("Constructed type7_s " + type7_s.size());
                            }

                            // type8 is the only slot with count 2; it is requested from A_CM_1R1W
                            // at depth wP and width y.
                            int type8_n = 2;

                            HashMap<Latency, List<MacroLike>> type8_s = null;
                            if (type8_n != 0) {
                                RV<HashMap<Latency, List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, wP, y, MM_1K2L_A404.type8_roles));
                                type8_s = res.rv();
                                if (_efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type8_s, type8_n);
                                    type8_s = pair.first();
                                    _bPVTNow = pair.second();
                                }
                                _diag._addAll(res.diag());
                            } else {
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type8_s = Utils.hashMap(Latency.ZERO, list);
                            }
                            if (type8_s.size() == 0) {
                                if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                                return null;
                            } else if (trace) {
                                L.trace("Constructed type8_s " + type8_s.size());
                            }

                            // The nested loops form the full cross product across every latency
                            // bucket of the eight maps, so the number of macros is the product of
                            // their total sizes: 2, 1, 3, 1, 1, 1, 1 and 2 entries give 12 macros.
                            for (List<MacroLike> type1_l : type1_s.values()) {
                            for (MacroLike type1 : type1_l) {
                            for (List<MacroLike> type2_l : type2_s.values()) {
                            for (MacroLike type2 : type2_l) {
                            for (List<MacroLike> type3_l : type3_s.values()) {
                            for (MacroLike type3 : type3_l) {
                            for (List<MacroLike> type4_l : type4_s.values()) {
                            for (MacroLike type4 : type4_l) {
                            for (List<MacroLike> type5_l : type5_s.values()) {
                            for (MacroLike type5 : type5_l) {
                            for (List<MacroLike> type6_l : type6_s.values()) {
                            for (MacroLike type6 : type6_l) {
                            for (List<MacroLike> type7_l : type7_s.values()) {
                            for (MacroLike type7 : type7_l) {
                            for (List<MacroLike> type8_l : type8_s.values()) {
                            for (MacroLike type8 : type8_l) {

                                // Each macro receives every derived width, the stride's bank count
                                // and gate count, and one pick per slot together with that slot's
                                // count.
                                MM_1K2L_A404 macro = new MM_1K2L_A404(algoRunner, _ax, f, w, b, n, y, m, yP, yPP, yPPP,
                                                                        bP,
                                                                        p, r, l, lP, s, q, wP, numBanks, gateCount,
                                                                        type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n, type5, type5_n, type6, type6_n, type7, type7_n, type8, type8_n);

                                // Adds into this thread's aggregator and passes the shared
                                // worst-value list with _tidx, so only this index's slot is
                                // involved.
                                AlgoBase.addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            }
                            return null;
                        }
                    });
                    // The closure's own diagnostics go to the per-thread list when it runs, not
                    // into the Diag returned here.
                    return RV.of(_closures, _diag);
                }
            }));
        }
        }
        // Waits for every first-phase task in submission order and drops each future once it is
        // read; get rethrows a task failure as ExecutionException.
        Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            _closures.addAll(fut.get().rv());
            _diag._addAll(fut.get().diag());
        }
        {
            // Distribute the closures round-robin over the worker threads.
            final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
            // Closure j goes to list j mod _nt, so 4 threads and 10 closures give lists of 3, 3, 2
            // and 2. _nt must be positive whenever any closure exists, since the modulo divides by
            // it.
            int k = 0;
            for (int i=0; i<_nt; ++i) lClosures.add(new ArrayList<>());
            for (Utils.fn1<Void, Integer> c : _closures) {
                lClosures.get(k).add(c);
                k = (k+1)%_nt;
            }
            List<Future<Void>> futs = Utils.newLinkedList();
            // One task per thread index runs its closures in sequence, so each index's aggregator,
            // Diag and worst-value slot is used by one task at a time.
            for (int i=0; i<_nt; ++i) {
                final int tidx = i;
                final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
                futs.add(_es.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        for (Utils.fn1<Void,Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
            }
            // Blocks until every worker ends; a failure in any closure surfaces here as
            // ExecutionException and stops generation before any merge.
            Iterator<Future<Void>> iter1 = futs.iterator();
            while (iter1.hasNext()) {
                Future<Void> fut = iter1.next();
                iter1.remove();
                fut.get();
            }
        }
        // The per-thread aggregators are merged into _aggr, and the per-thread diagnostics into
        // _diag, only after all workers have finished.
        for (HashMap<Latency, Aggregator<MM_1K2L_A404>> _a : _aggrs) {
            addToAggr(_ax, _aggr, _a);
        }
        for (Diag _d : _diags) {
            _diag._addAll(_d);
        }
        // aggrsToRes turns the merged aggregators and diagnostics into the returned RV keyed by
        // latency.
        return aggrsToRes(_aggr, _diag);
    }



}
