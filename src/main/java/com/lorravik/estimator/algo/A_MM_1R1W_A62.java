/*
 * Generates candidate 1R1W memory macros for an AlgoContext, each combining one 1RW macro array
 * (type1), one 1RW spare macro (type2) and two 1R1W macros (type3). Results are cached per
 * context, and disallowed or config-filtered contexts get an empty map with a diagnostic.
 * Generation runs on a private thread pool in two phases. First, one task per accepted bank count
 * enumerates word-array and bit-width strides and returns one closure per stride. Then the
 * closures are dealt round-robin to nt worker tasks, each writing only into its own aggregator,
 * diag and worst-property slot; after all finish, the slots are merged into one result grouped by
 * latency.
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

/**
 * Builds MM_1R1W_A62 macros by striding over bank count, word split and stored bit width,
 * delegating component sizing to the A_CM_1RW and A_CM_1R1W algorithms.
 */
public final class A_MM_1R1W_A62 extends AlgoBase<MM_1R1W_A62> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A62.class);
    /**
     * Both flags are read once when the class loads, so later log-level changes do not alter which
     * trace or debug work the closures do.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memoizes whole generation results per AlgoContext; the value holds the latency-keyed macro
     * lists together with their diagnostics.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A62>>>> mem;

    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and both dependency instances null, while getMacros and generation
     * dereference them, so generation needs the AlgoRunner constructor.
     */
    @SuppressWarnings("unused")
    public A_MM_1R1W_A62() {
        this.mem = null;
        this.A_CM_1RW_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1W_A62(AlgoRunner algoRunner) {
        super(algoRunner);
        // The loader runs only on a cache miss: it applies the mode's AlgoConfig, if one exists,
        // before generating, so a filtered context is cached as an empty result.
        this.mem = this.algoRunner.newCache("A_MM_1R1W_A62", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A62>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_1R1W_A62>>> load(AlgoContext ax) {
                // When no AlgoConfig exists for this mode, a and rdepth, the context is used
                // unchanged.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    // Generation sees the merged context, while the cache entry stays keyed by the
                    // caller's original context.
                    ax = ac.mergedAlgoContext(ax);
                }

                return genMacrosByStriding(ax);
            }
        });
        // These lookups use the same names declared in deps; the loader reads them only lazily, so
        // assigning them after the cache is built is enough.
        this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        // Declares the 1R1W port capability, the MT tag, the two dependencies and the three
        // component types with the roles the macro's component slots use.
        String name = "A_MM_1R1W_A62";
        PortCapability pc = PortCapability.portCap("1R1W");
        List<String> tags = Utils.arrList("MT");
        List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("1RW", new Roles("BASE")),
                new TypeProps("1RW", new Roles("BASE", "SPARE")),
                new TypeProps("1R1W", new Roles("MT"))
        );
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1W_A62>>> getMacros(AlgoContext ax) {
        // The permission check runs before the cache, so a disallowed context returns its
        // diagnostic without triggering or storing any generation.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1R1W_A62>>(), allowed);
        }
        // getUnchecked runs the loader on a miss; a RuntimeException thrown during generation
        // reaches the caller wrapped by Guava as an unchecked execution exception.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1R1W_A62>>> genMacrosByStriding(AlgoContext ax) {
        // Each cache load gets its own pool and thread count; the count nt sizes the per-thread
        // slots and the number of worker tasks.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R1W_A62>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions from Future.get are rethrown wrapped as RuntimeException;
            // unchecked ones pass through unchanged.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down in every case, including when a task fails.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * Runs both phases on es, using nt per-thread slots, and returns the merged aggregation and
     * diagnostics.
     */
    private RV<HashMap<Latency, List<MM_1R1W_A62>>> genMacrosByStriding(
            AlgoContext ax, ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // The typed null only selects the overload for MM_1R1W_A62; the returned function extracts
        // the property value that the aggregators compare.
        final Utils.fn1<Object, MM_1R1W_A62> propFn = ax.c.getPropFn((MM_1R1W_A62) null, true);

        HashMap<Latency, Aggregator<MM_1R1W_A62>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Slot i of aggrs, diags and worstPropVals belongs to worker i alone, so phase two needs
        // no locking; all three lists must have exactly nt entries.
        final List<HashMap<Latency, Aggregator<MM_1R1W_A62>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A62>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            // Each worker's worst property value starts at the maximum, so nothing is pruned
            // before that worker has aggregated a macro.
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> pendingFuts = Utils.newLinkedList();
        // The loop body runs once, with pass 0.
        for (int pass = 0; pass < 1; ++pass) {
            // Bank counts are strided from 1 up to ax.bcl.max(0).
            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (BankCount n : n_strides.rv()) {
                // p is the bit width given to the two type3 1R1W macros, derived from the bank
                // count alone.
                final Bits p = AlgoUtils.MT_BITS(n);

                NumBanks numBanks = new NumBanks(n);
                // A bank count the limit rejects records a diagnostic and submits no task, so it
                // yields no closures.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // gate count estimate from banks, width and frequency
                final Double gateCount = ArithUtils.mult(1.30,
                        ArithUtils.add(
                                ArithUtils.add(
                                        ArithUtils.add(
                                                ArithUtils.add(1535.1794,
                                                        ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                                                ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                                        ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                                ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

                // Each accepted bank count submits one phase-one task that only builds closures
                // and runs none. gateCount, computed once per bank count just above, is captured
                // by all of them. With D(n)=4, D(b)=32 and D(f)=1000, the sum is
                // 1535.1794+146.03212+1943.075808+156.14976+1968.850848 = 5749.287936, and times
                // 1.30 it is about 7474.07.
                pendingFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();

                        // Enumerates the ways to spread w words over n banks, constrained by
                        // ax.bnkt.
                        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        diag._addAll(ws_strides.diag());

                        for (WordsArray ws : ws_strides.rv()) {
                            // The largest word count in the split sizes the type2 and type3
                            // macros.
                            final Words wP = ws.max();

                            // The starting stored width is b plus the overhead of the first
                            // enabled scheme, checked in the order ECC, HEC, QEC, OEC, then
                            // parity, which adds one bit, so b=32 with parity only gives 33; with
                            // none it is b.
                            BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ?
                                    ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                    ax.ecc.hasHEC() ?
                                            ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                            ax.ecc.hasQEC() ?
                                                    ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                    ax.ecc.hasOEC() ?
                                                            ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                            ax.ecc.hasParity() ?
                                                                    b.getValue() + 1 :
                                                                    b.getValue());
                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());

                            for (Bits bP : bP_strides.rv()) {
                                // One closure per (ws, bP) stride; it runs later with the index of
                                // the worker that owns it.
                                closures.add(new Utils.fn1<Void, Integer>() {
                                    @Override
                                    public Void invoke(final Integer tidx) {
                                        // These locals shadow the outer aggr and diag, so this
                                        // stride writes only to its worker's slot.
                                        HashMap<Latency, Aggregator<MM_1R1W_A62>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);

                                        // bPVTNow accumulates the best property contribution of
                                        // the component types chosen so far; pruning of type2 and
                                        // type3 depends on the value left by the earlier types.
                                        Object bPVTNow = ax.c.propZeroVal();

                                        // The summary string is built only when debug logging is
                                        // on; otherwise trace messages show an empty stride.
                                        String stride = "";
                                        if (debug) {
                                            stride = Utils.summaries(f, w, b, n, ws, bP,
                                                    p, wP, numBanks, gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        // Component counts per macro: one type1 array, one type2
                                        // and two type3; they go to both pruning and the macro
                                        // constructor.
                                        final int type1_n = 1, type2_n = 1, type3_n = 2;

                                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                        if (type1_n != 0) {
                                            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv =
                                                    A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1W_A62.type1_roles));
                                            type1_s = type1Rv.rv();
                                            // With efopt, candidates that cannot beat the worker's
                                            // current worst value, given bPVTNow and the count of
                                            // this type, are dropped and bPVTNow is raised.
                                            if (efopt) {
                                                Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> t =
                                                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = t.first();
                                                bPVTNow = t.second();
                                            }
                                            diag._addAll(type1Rv.diag());
                                        } else {
                                            List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                                            //noinspection ConstantConditions
                                            l.add(null);
                                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                                        }
                                        // With no type1 candidates no macro can exist for this
                                        // stride, so it returns before asking for type2 or type3.
                                        if (type1_s.size() == 0) {
                                            if (trace) {
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            }
                                            return null;
                                        }
                                        if (trace) {
                                            L.trace("Constructed type1_s " + type1_s.size());
                                        }

                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                        if (type2_n != 0) {
                                            RV<HashMap<Latency, List<MacroLike>>> type2Rv =
                                                    A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_A62.type2_roles));
                                            type2_s = type2Rv.rv();
                                            if (efopt) {
                                                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> t =
                                                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                type2_s = t.first();
                                                bPVTNow = t.second();
                                            }
                                            diag._addAll(type2Rv.diag());
                                        } else {
                                            List<MacroLike> l = Utils.newArrList(1);
                                            //noinspection ConstantConditions
                                            l.add(null);
                                            type2_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                        // An empty type2 map likewise ends the stride before type3
                                        // is requested.
                                        if (type2_s.size() == 0) {
                                            if (trace) {
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            }
                                            return null;
                                        }
                                        if (trace) {
                                            L.trace("Constructed type2_s " + type2_s.size());
                                        }

                                        HashMap<Latency, List<MacroLike>> type3_s = null;
                                        if (type3_n != 0) {
                                            RV<HashMap<Latency, List<MacroLike>>> type3Rv =
                                                    A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R1W_A62.type3_roles));
                                            type3_s = type3Rv.rv();
                                            if (efopt) {
                                                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> t =
                                                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                type3_s = t.first();
                                                bPVTNow = t.second();
                                            }
                                            diag._addAll(type3Rv.diag());
                                        } else {
                                            List<MacroLike> l = Utils.newArrList(1);
                                            //noinspection ConstantConditions
                                            l.add(null);
                                            type3_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                        // An empty type3 map ends the stride with nothing
                                        // aggregated.
                                        if (type3_s.size() == 0) {
                                            if (trace) {
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            }
                                            return null;
                                        }
                                        if (trace) {
                                            L.trace("Constructed type3_s " + type3_s.size());
                                        }

                                        // Every combination is built, so the macro count is the
                                        // product of the three candidate totals; for example 2
                                        // type1 arrays, 3 type2 and 4 type3 candidates give 24
                                        // macros.
                                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                            for (MacroArray<MacroLike> type1 : type1_l) {
                                                for (List<MacroLike> type2_l : type2_s.values()) {
                                                    for (MacroLike type2 : type2_l) {
                                                        for (List<MacroLike> type3_l : type3_s.values()) {
                                                            for (MacroLike type3 : type3_l) {
                                                                MM_1R1W_A62 macro = new MM_1R1W_A62(algoRunner,
                                                                        ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount,
                                                                        type1, type1_n, type2, type2_n, type3, type3_n);
                                                                // addToAggr receives the whole worstPropVals list
                                                                // and tidx rather than the local worstPropVal read
                                                                // at the top of the closure.
                                                                addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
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

                        // The task's diagnostics come back with its closures and are merged into
                        // the main diag below.
                        return RV.of(closures, diag);
                    }
                }));
            }
        }
        // Waits for phase-one tasks in submission order; a failed task surfaces here as an
        // ExecutionException and stops generation.
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> pendingIter = pendingFuts.iterator(); pendingIter.hasNext(); ) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = pendingIter.next();
            pendingIter.remove();
            closures.addAll(fut.get().rv());
            // The second get returns the result of the already completed future, without
            // recomputing it.
            diag._addAll(fut.get().diag());
        }

        // Closures are dealt round-robin: with nt=3 and 7 closures, worker 0 gets closures 0, 3
        // and 6, worker 1 gets 1 and 4, worker 2 gets 2 and 5.
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; ++i) {
            lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        }
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        // Exactly one task per slot index, so no two tasks ever share an aggregator, diag or worst
        // value.
        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; ++i) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        // All workers must finish before merging, since the merge reads every per-thread
        // aggregator.
        for (Iterator<Future<Void>> futIter = futs.iterator(); futIter.hasNext(); ) {
            Future<Void> fut = futIter.next();
            futIter.remove();
            fut.get();
        }
        // Per-thread aggregators and diagnostics are folded into the single aggr and diag only
        // after all workers have finished.
        for (HashMap<Latency, Aggregator<MM_1R1W_A62>> partAggr : aggrs) {
            addToAggr(ax, aggr, partAggr);
        }
        for (Diag partDiag : diags) {
            diag._addAll(partDiag);
        }

        // Converts the merged aggregators into the latency-keyed macro lists stored in the cache.
        return aggrsToRes(aggr, diag);
    }
}
