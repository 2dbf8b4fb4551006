/*
 * Generates MM_4Ror2W_BASE1 macros by wrapping macros from the A_CM_2RW algorithm, with results
 * cached per AlgoContext. getMacros checks the runner's permission diagnostics, then reads the
 * cache. The cache loader applies any mode-specific AlgoConfig filter or merge before calling
 * genMacrosByStriding. That method creates a fresh thread pool and builds work closures in pool
 * tasks. It then deals the closures round-robin over nt threads, and each thread writes into the
 * aggregator map and Diag at its own thread index. Those per-thread parts are merged into one
 * result, and the pool is shut down whether generation succeeds or throws.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_4Ror2W_BASE1 extends AlgoBase<MM_4Ror2W_BASE1> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2W_BASE1.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Holds the memoized results per AlgoContext; it is null only after the no-arg constructor,
     * where getMacros would fail with NullPointerException.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror2W_BASE1>>>> mem;

    /**
     * Leaves both mem and A_CM_2RW_INSTANCE null, so macro generation needs an instance built with
     * an AlgoRunner.
     */
    public A_MM_4Ror2W_BASE1() {
        this.mem = null;
        this.A_CM_2RW_INSTANCE = null;
    }

    public A_MM_4Ror2W_BASE1(AlgoRunner algoRunner) {

        super(algoRunner);
        this.mem = this.algoRunner.newCache("A_MM_4Ror2W_BASE1", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror2W_BASE1>>>>() {
                    public RV<HashMap<Latency, List<MM_4Ror2W_BASE1>>> load(
                            final AlgoContext ax) {

                        // Looks up a config for ax.mode, ax.a and ax.rdepth; with no config, the
                        // context passes through unchanged.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        AlgoContext newAx = ax;
                        if (ac != null) {
                            // A rejected context yields an empty map with ALGO_CONFIG_FILTERED,
                            // and the cache stores that result like any other.
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<Latency, List<MM_4Ror2W_BASE1>>(),
                                        Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            newAx = ac.mergedAlgoContext(ax);
                        }

                        return genMacrosByStriding(newAx);
                    }
                });

        // Resolved once after super, so every generation and every pool thread reuses the same
        // A_CM_2RW instance.
        this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
    }

    protected AlgoProps algoProps() {
        String name = "A_MM_4Ror2W_BASE1";
        PortCapability pc = PortCapability.portCap("4Ror2W");
        List<String> tags = Utils.arrList(new String[]{"BASE"});
        List<String> deps = Utils.arrList(new String[]{"A_CM_2RW"});
        List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{
                new TypeProps("2RW", new Roles("BASE"))});
        // Unlike the wrapper algorithms, the flag here is true and typeProps lists one 2RW type
        // with role BASE, matching the single A_CM_2RW dependency.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    public RV<HashMap<Latency, List<MM_4Ror2W_BASE1>>> getMacros(
            AlgoContext ax) {
        // Permission is checked before the cache on every call, so a disallowed context returns
        // its diagnostics without loading or storing anything.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_4Ror2W_BASE1>>(), allowed);
        }

        // Repeat calls with an equal context return the stored result while it stays cached.
        // Loader failures reach the caller wrapped by Guava's unchecked execution exception.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_4Ror2W_BASE1>>> genMacrosByStriding(final AlgoContext ax) {
        // The pool and its thread count nt come as a pair; nt sets how many per-thread slots are
        // created below.
        Utils.Pair<ExecutorService, Integer> p = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = p.first();
        final int nt = p.second();

        try {
            RV<HashMap<Latency, List<MM_4Ror2W_BASE1>>> ret =
                    genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions, such as ExecutionException from Future.get, are rethrown
            // unchecked because the CacheLoader's load declares none.
            throw Throwables.propagate(e);
        } finally {
            // Runs on both success and failure, so the pool created for this one load is always
            // handed to shutdownPool.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /* function below may be called concurrently but uses the current
     * thread pool for its tasks
     */
    private RV<HashMap<Latency, List<MM_4Ror2W_BASE1>>> genMacrosByStriding(
            final AlgoContext ax, final ExecutorService es, final int nt)
        throws Exception
    {

        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efopt = ax.efopt;
        // propFn is obtained once and passed to addToAggr for every new macro, in every thread.
        final Utils.fn1<Object, MM_4Ror2W_BASE1> propFn = ax.c
                .getPropFn((MM_4Ror2W_BASE1) null, true);

        HashMap<Latency, Aggregator<MM_4Ror2W_BASE1>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // One aggregator map per thread index from 0 to nt-1. Each closure writes only to the map
        // at the tidx it is invoked with, and each pool task uses a distinct tidx.
        final List<HashMap<Latency, Aggregator<MM_4Ror2W_BASE1>>> aggrs =
                Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_4Ror2W_BASE1>>());
        }

        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            diags.add(Diag.NEW_EMPTY());
        }

        // Each thread's slot starts at ax.c.propMaxVal(); addToAggr receives the whole list
        // together with tidx.
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i=0; i < nt; ++i) {
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> stripeFutures = Utils.newLinkedList();

        // Exactly one pass runs, always with one bank. If ax.bcl rejects one bank, the pass adds
        // BCL_NEVER_SATISFIED and submits nothing, so no closures exist and no macros are
        // aggregated.
        for (int pass = 0; pass < 1;
                ++pass) {

            NumBanks numBanks = new NumBanks(1);
            if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }
            // gateCount stays 0.0 and is passed to every new macro and to the debug summary.
            Double gateCount = 0.0;

            // The stripe task only builds one closure and returns it. No macros are generated
            // until the closures run in the per-thread phase below.
            stripeFutures.add(es.submit(
                    new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                        public RV<List<Utils.fn1<Void, Integer>>> call() {

                            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                            Diag diag = Diag.NEW_EMPTY();

                            closures.add(new Utils.fn1<Void, Integer>() {
                                public Void invoke(final Integer tidx) {

                                    HashMap<Latency, Aggregator<MM_4Ror2W_BASE1>> aggr =
                                            aggrs.get(tidx);
                                    Diag diag = diags.get(tidx);
                                    Object worstPropVal = worstPropVals.get(tidx);
                                    // bestPropVal starts fresh on each closure run and changes
                                    // only through the efopt pruning.
                                    Object bestPropVal = ax.c.propZeroVal();

                                    String stride = "";
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b,
                                                numBanks, gateCount).toString();
                                        L.debug(
                                            "Generating one stride for params: "
                                                            + stride);
                                    }

                                    final int typeCount = 2;

                                    HashMap<Latency, List<MacroLike>> typeMacros = null;
                                    if (typeCount != 0) {
                                        // Fetches 2RW macros for the same f, w and b with
                                        // type1_roles. The shared A_CM_2RW instance can be called
                                        // from several pool threads at once.
                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                A_CM_2RW_INSTANCE.getMacros(
                                                        ax.
                                                        assocFWB_A_CM(f, w, b,
                                                                MM_4Ror2W_BASE1.type1_roles));
                                        typeMacros = rv.rv();
                                        // With efopt, typeMacros is replaced by the pruned map
                                        // from removeWorserTypesNCalcBestPropVal, and bestPropVal
                                        // by the value that helper returns, using this thread's
                                        // worstPropVal.
                                        if (efopt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object>
                                                prunedPair =
                                                    removeWorserTypesNCalcBestPropVal(
                                                            ax.c,
                                                            bestPropVal,
                                                            worstPropVal,
                                                            typeMacros,
                                                            typeCount);
                                            typeMacros = prunedPair.first();
                                            bestPropVal = prunedPair.second();
                                        }
                                        // Diagnostics go into this thread's own Diag, which is
                                        // merged into the result only after all threads finish.
                                        diag._addAll(rv.diag());
                                    } else {
                                        List<MacroLike> list = Utils.newArrList(1);
                                        list.add(null);
                                        typeMacros = Utils.hashMap(Latency.ZERO, list);
                                    }

                                    // An empty map, because A_CM_2RW returned nothing or pruning
                                    // removed everything, ends the closure with nothing added.
                                    if (typeMacros.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride " + stride);
                                        }
                                        return null;
                                    }

                                    if (trace) {
                                        L.trace("Constructed type1_s " + typeMacros.size());
                                    }

                                    for (List<MacroLike> macroList : typeMacros.values()) {
                                        for (MacroLike macro : macroList) {
                                            // Each sub-macro, across all latencies, becomes one
                                            // MM_4Ror2W_BASE1 built with the stride parameters.
                                            // worstPropVals is passed with tidx, which selects
                                            // this thread's entry.
                                            MM_4Ror2W_BASE1 newMacro = new MM_4Ror2W_BASE1(
                                                    algoRunner, ax, f, w, b, numBanks, gateCount, macro, typeCount);
                                            addToAggr(ax, aggr, newMacro, propFn, worstPropVals, tidx);
                                        }
                                    }

                                    return null;
                                }
                            });
                            return RV.of(closures, diag);
                        }

                    }));

        }

        // Futures are awaited in submission order. get blocks until each stripe task finishes and
        // rethrows its failure as ExecutionException; the second get returns the same finished
        // value.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = stripeFutures.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // now stripe these across threads
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        {
            // Round-robin dealing: with nt = 3 and five closures, k runs 0, 1, 2, 0, 1, so threads
            // 0 and 1 get two closures each and thread 2 gets one.
            int k=0;
            for (int i=0; i < nt; ++i) {
                lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
            }
            for (Utils.fn1<Void, Integer> c: closures) {
                lClosures.get(k).add(c);
                k = (k+1)%nt;
            }
        }

        // run each thread's share of closures with its own index
        List<Future<Void>> threadFutures = Utils.newLinkedList();
        // Each task runs its own list with the fixed tidx i, so it is the only writer of aggrs and
        // diags at that index.
        for (int i=0; i < nt; ++i) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs =
                    lClosures.get(i);
            threadFutures.add(
                    es.submit(new Callable<Void>() {
                        public Void call() {
                            for (Utils.fn1<Void, Integer> c : cs) {
                                c.invoke(tidx);
                            }
                            return null;
                        }
                    }));
        }

        Iterator<Future<Void>> threadIter = threadFutures.iterator();
        while (threadIter.hasNext()) {
            Future<Void> fut = threadIter.next();
            threadIter.remove();
            // Every thread must finish before the merge below reads the per-thread maps; a failed
            // thread's exception is rethrown here.
            fut.get();
        }

        // Per-thread maps are folded into aggr in thread-index order, and the per-thread
        // diagnostics are merged the same way.
        for (HashMap<Latency, Aggregator<MM_4Ror2W_BASE1>> aggrMap : aggrs) {
            addToAggr(ax, aggr, aggrMap);
        }

        for (Diag diagPart: diags) {
            diag._addAll(diagPart);
        }

        return aggrsToRes(aggr, diag);
    }

    private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
}
