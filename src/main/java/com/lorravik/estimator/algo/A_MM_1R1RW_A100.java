/*
 * Builds and caches the MM_1R1RW_A100 macro candidates for an AlgoContext, grouped by latency,
 * from two sets of components taken from the A_CM_1R1W algorithm. A cache miss looks up the mode's
 * algo config, then either returns an empty filtered result or merges the config into the context
 * before striding. Striding has two phases on a thread pool made for that call. First, one task
 * per accepted bank count lists word arrays and padded bit widths and returns deferred closures.
 * Second, the closures are dealt round-robin to per-thread tasks that build and aggregate macros
 * into per-thread state, which is merged at the end.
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
 * Generator for MM_1R1RW_A100 macros that delegates component sizing to the A_CM_1R1W algorithm
 * for both of its component roles.
 */
public final class A_MM_1R1RW_A100 extends AlgoBase<MM_1R1RW_A100> {
    private static final Logger
            L = LoggerFactory.getLogger(A_MM_1R1RW_A100.class);
    /**
     * Both flags are read once when the class is initialised, so a later change of log level does
     * not alter which trace and debug lines are produced.
     */
    private static final boolean
            trace = L.isTraceEnabled(),
            debug = L.isDebugEnabled();

    /**
     * Memo of loaded results per context; the loader runs only on a miss, so an identical context
     * reuses the earlier result, including an empty filtered one.
     */
    private final Cache<AlgoContext,
            RV<HashMap<Latency, List<MM_1R1RW_A100>>>> mem;
    /**
     * Component generator resolved by name from the runner and used for both the type1 macro
     * arrays and the type2 single macros.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * getMacros dereferences mem, so it needs an instance built with the runner constructor; this
     * one only leaves both fields null.
     */
    public A_MM_1R1RW_A100() {
        this.mem = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1RW_A100(final AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = this.algoRunner.newCache("A_MM_1R1RW_A100", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_A100>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_1R1RW_A100>>>
                    load(AlgoContext ax)
                    {
                        // The config is chosen by mode, the a field and read depth; when none
                        // exists the context is used unchanged.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(
                                ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            // A rejected context yields an empty latency map carrying
                            // ALGO_CONFIG_FILTERED, and that result is cached like any other.
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(
                                        new HashMap<Latency,
                                                List<MM_1R1RW_A100>>(),
                                        Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            // Striding uses the merged context, so config settings override or
                            // extend the caller's values for every later step.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });
        // Assigned after the cache is built; this is enough because the loader only runs lazily on
        // getUnchecked, after construction has finished.
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        // Declares the 1R1RW port capability, the XR tag, a dependency on A_CM_1R1W and two 1R1W
        // base type entries; the boolean true is passed on as given.
        final String name = "A_MM_1R1RW_A100";
        final PortCapability pc = PortCapability.portCap("1R1RW");
        final List<String> tags = Utils.arrList("XR");
        final List<String> deps = Utils.arrList("A_CM_1R1W");
        final List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("1R1W", new Roles("BASE")),
                new TypeProps("1R1W", new Roles("BASE"))
        );
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1RW_A100>>>
    getMacros(final AlgoContext ax)
    {
        // Checked before the cache, so a disallowed context never triggers or fills a cache load;
        // any non-empty diag counts as a refusal and is returned with an empty map.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1R1RW_A100>>(), allowed);
        }
        // Guava's getUnchecked wraps a loader exception in an unchecked exception instead of
        // declaring it.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1R1RW_A100>>>
    genMacrosByStriding(final AlgoContext ax) {
        // A fresh pool per load; its thread count sizes all per-thread state, and the finally
        // block shuts it down whether generation succeeds or throws.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int threadCount = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R1RW_A100>>> ret = genMacrosByStriding(ax, es, threadCount);
            return ret;
        } catch (Exception e) {
            // Checked exceptions such as ExecutionException or InterruptedException are rethrown
            // wrapped as runtime exceptions.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R1RW_A100>>>
    genMacrosByStriding(final AlgoContext ax, final ExecutorService pool, final int threadCount) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // Property function from the context's cost criterion, used by addToAggr to score each
        // built macro.
        final Utils.fn1<Object, MM_1R1RW_A100> propFn = ax.c.getPropFn((MM_1R1RW_A100) null, true);

        // aggr and diag hold the merged result. The per-thread lists are indexed by thread index
        // so closures on one thread update their own slot without locking.
        HashMap<Latency, Aggregator<MM_1R1RW_A100>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        List<HashMap<Latency, Aggregator<MM_1R1RW_A100>>> aggrs = Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_1R1RW_A100>>());
        }
        List<Diag> diags = Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        List<Object> worstPropVals = Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            // Each thread's worst value starts at the criterion's maximum and is passed by list
            // and index to addToAggr and the pruning calls.
            worstPropVals.add(ax.c.propMaxVal());
        }


        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        {
            List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
            // The loop body runs exactly once, with pass equal to 0.
            for (int pass = 0; pass < 1; pass++) {
                // Bank counts run from 1 to the limit's max with 0 as argument; a count the limit
                // does not accept is skipped and recorded as BCL_NEVER_SATISFIED.
                BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
                RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
                diag._addAll(nStrides.diag());
                for (BankCount n : nStrides.rv()) {
                    final NumBanks numBanks = new NumBanks(n);
                    if (!ax.bcl.accepts(numBanks)) {
                        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                        continue;
                    }
                    // Gate estimate is 1.3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                    // 0.061526589·b·f). If D gives n=2, b=32, f=1000, the terms are 1535.1794 +
                    // 73.01606 + 1943.075808 + 78.07488 + 1968.850848 = 5598.196996, times 1.3 ≈
                    // 7277.66.
                    final Double gateCount = ArithUtils.mult(1.3,
                            ArithUtils.add(
                                    ArithUtils.add(
                                            ArithUtils.add(
                                                    ArithUtils.add(
                                                            1535.1794,
                                                            ArithUtils.mult(36.50803, AlgoUtils.D(n))
                                                    ),
                                                    ArithUtils.mult(60.721119, AlgoUtils.D(b))
                                            ),
                                            ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))
                                    ),
                                    ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))
                            )
                    );

                    // Each task only enumerates strides for its bank count and returns closures;
                    // no macros are built here, so this phase's cost is listing combinations.
                    futs.add(pool.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                        @Override
                        public RV<List<Utils.fn1<Void, Integer>>> call() {
                            List<Utils.fn1<Void, Integer>> localClosures = Utils.newArrList();
                            final Diag localDiag = Diag.NEW_EMPTY();
                            // generate all stride combinations for this #banks
                            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                            localDiag._addAll(ws_strides.diag());
                            for (final WordsArray ws : ws_strides.rv()) {
                                // The largest entry of the word array sizes the type2 component,
                                // while the full array sizes type1.
                                final Words wP = ws.max();
                                // Stored width is b plus check bits for the first mode found in
                                // the order ECC, HEC, QEC, OEC, then parity (+1 bit). With none of
                                // them it is b unchanged.
                                BitsStrider bP_s = new BitsStrider(
                                        ax.ecc.hasECC()?
                                                ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue():
                                                ax.ecc.hasHEC()?
                                                        ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue():
                                                        ax.ecc.hasQEC()?
                                                                ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue():
                                                                ax.ecc.hasOEC()?
                                                                        ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue():
                                                                        ax.ecc.hasParity()?
                                                                                b.getValue() + 1:
                                                                                b.getValue()
                                );
                                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                                localDiag._addAll(bP_strides.diag());
                                for (final Bits bP : bP_strides.rv()) {
                                    // One closure per (word array, bit width) pair. The thread
                                    // index it receives selects which per-thread aggregator, diag
                                    // and worst value it touches.
                                    localClosures.add(new Utils.fn1<Void, Integer>() {
                                        @Override
                                        public Void invoke(Integer threadIdx) {
                                            HashMap<Latency, Aggregator<MM_1R1RW_A100>> aggr = aggrs.get(threadIdx);
                                            Diag diag = diags.get(threadIdx);
                                            Object worstPropVal = worstPropVals.get(threadIdx);
                                            // Running property value of the components chosen so
                                            // far; it is updated only when efopt pruning runs.
                                            Object bPVTNow = ax.c.propZeroVal();

                                            // The summary is built only under debug, so with debug
                                            // off the trace lines print an empty stride.
                                            String stride = "";
                                            if (debug) {
                                                stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                                L.debug("Generating one stride for params: " + stride);
                                            }

                        /* CM_1R1W */
                                            int type1Count = 1;
                                            HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1s = null;
                                            if (type1Count != 0) {
                                                // Type1 candidates are macro arrays sized by the
                                                // whole word array and bP, keyed by lists of
                                                // latencies.
                                                RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(
                                                        ax.assocFWB_A_CM(f, ws, bP, MM_1R1RW_A100.type1_roles)
                                                );
                                                type1s = rv.rv();
                                                // With efopt, the candidates go with the running and
                                                // worst values to removeWorserTypesNCalcBestPropVal,
                                                // and its returned map and value replace type1s and
                                                // bPVTNow.
                                                if (efopt) {
                                                    Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p = removeWorserTypesNCalcBestPropVal(
                                                            ax.c, bPVTNow, worstPropVal, type1s, type1Count
                                                    );
                                                    type1s = p.first();
                                                    bPVTNow = p.second();
                                                }
                                                // This diag is the thread's own entry from diags,
                                                // shadowing the outer one, so no cross-thread writes
                                                // occur.
                                                diag._addAll(rv.diag());
                                            } else {
                                                List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                                                list.add(null);
                                                type1s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                                            }
                                            // With no type1 candidate no combination exists, so
                                            // the closure ends without adding anything for this
                                            // stride.
                                            if (type1s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride " + stride);
                                                }
                                                return null;
                                            }
                                            if (trace) {
                                                L.trace("Constructed type1_s " + type1s.size());
                                            }
                                            int type2Count = 1;
                                            HashMap<Latency, List<MacroLike>> type2s = null;
                                            if (type2Count != 0) {
                                                // Type2 candidates are single macros sized by the
                                                // largest word count wP and bP. Their pruning starts
                                                // from the bPVTNow left by type1.
                                                RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(
                                                        ax.assocFWB_A_CM(f, wP, bP, MM_1R1RW_A100.type2_roles)
                                                );
                                                type2s = rv.rv();
                                                if (efopt) {
                                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(
                                                            ax.c, bPVTNow, worstPropVal, type2s, type2Count
                                                    );
                                                    type2s = p.first();
                                                    bPVTNow = p.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> list = Utils.newArrList(1);
                                                list.add(null);
                                                type2s = Utils.hashMap(Latency.ZERO, list);
                                            }
                                            if (type2s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride " + stride);
                                                }
                                                return null;
                                            }
                                            if (trace) {
                                                L.trace("Constructed type2_s " + type2s.size());
                                            }
                                            // Full cross product over all latency keys: 3 type1
                                            // arrays and 4 type2 macros give 12 combined macros,
                                            // each scored and offered to the aggregator.
                                            for (List<MacroArray<MacroLike>> type1List : type1s.values()) {
                                                for (MacroArray<MacroLike> type1 : type1List) {
                                                    for (List<MacroLike> type2List : type2s.values()) {
                                                        for (MacroLike type2 : type2List) {
                                                            MM_1R1RW_A100 m = new MM_1R1RW_A100(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1Count, type2, type2Count);
                                                            // The whole worstPropVals list plus threadIdx is
                                                            // passed so the call can read and update this
                                                            // thread's worst value.
                                                            AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                                                        }
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    });
                                }
                            }
                            return RV.of(localClosures, localDiag);
                        }
                    }));
                }
            }
            // Futures are drained in submission order. get blocks until each listing task ends and
            // rethrows a task failure as ExecutionException, which stops generation.
            Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
            while (iter.hasNext()) {
                Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
                iter.remove();
                // get is called twice on the same completed future and returns the same result
                // both times, so closures and diag come from one listing.
                closures.addAll(fut.get().rv());
                diag._addAll(fut.get().diag());
            }
        }

        //distribute closures to multiple threads
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);
        {
            // Round-robin dealing: 7 closures on 3 threads put indices 0, 3, 6 on thread 0,
            // indices 1, 4 on thread 1 and indices 2, 5 on thread 2.
            int k = 0;
            for (int i = 0; i < threadCount; i++) {
                lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
            }
            for (Utils.fn1<Void, Integer> c : closures) {
                lClosures.get(k).add(c);
                k = (k + 1) % threadCount;
            }
        }
        List<Future<Void>> poolFuts = Utils.newLinkedList();
        for (int i = 0; i < threadCount; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            // One task per thread index, and its closures are only invoked with that index, so
            // each per-thread slot is used by a single task at a time.
            poolFuts.add(pool.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        {
            // All build tasks must finish before merging; a failure in any closure surfaces here
            // through get.
            Iterator<Future<Void>> iter = poolFuts.iterator();
            while (iter.hasNext()) {
                Future<Void> fut = iter.next();
                iter.remove();
                fut.get();
            }
        }

        // merge into main aggr and diag
        for (HashMap<Latency, Aggregator<MM_1R1RW_A100>> a : aggrs) {
            // Per-thread aggregators are folded into the main one only after every thread stops
            // writing to them.
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }

        // The merged aggregators and all collected diagnostics are turned into the latency map
        // returned to the cache.
        return aggrsToRes(aggr, diag);
    }
}
