/*
 * Builds and caches MM_3RWs_S1500 macros for a request by trying each bank count the strider
 * yields and pairing it with 2RW macros from the A_CM_2RW algorithm. getMacros first checks the
 * runner's permission, then serves from a per-context cache whose loader applies any mode config
 * before calling the striding generator. The generator runs in two phases on a fresh thread pool.
 * First, one task per accepted bank count packages a work closure; then the closures are dealt
 * round-robin to nt worker tasks, each writing only to the aggregator, diagnostics and worst-value
 * slots at its own thread index. After every worker finishes, the per-thread results are merged
 * and returned grouped by latency.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.estimator.algo.MM_3RWs_S1500.type1_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public final class A_MM_3RWs_S1500 extends AlgoBase<MM_3RWs_S1500> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_3RWs_S1500.class);

    /**
     * Both flags are read once when the class loads, so a later change to the log level does not
     * change which trace and debug messages are built.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memoizes results per AlgoContext; a load runs the whole striding generation, so a repeated
     * request with an equal context reuses it.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3RWs_S1500>>>> mem;

    /**
     * Supplies the 2RW sub-macros every stride needs; it is the algorithm named under deps in
     * algoProps.
     */
    private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

    /**
     * Creates an instance without a cache and without the dependent
     * A_CM_2RW algorithm.
     */
    public A_MM_3RWs_S1500() {
        this.mem = null;
        this.A_CM_2RW_INSTANCE = null;
    }

    /**
     * Creates an instance with a macro cache and the dependent A_CM_2RW
     * algorithm obtained from the given runner.
     */
    public A_MM_3RWs_S1500(AlgoRunner algoRunner) {
        super(algoRunner);

        this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_3RWs_S1500>>>>newCache(
            getClass().getSimpleName(), false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3RWs_S1500>>>>() {
                public RV<HashMap<Latency, List<MM_3RWs_S1500>>> load(AlgoContext ax) {
                    // The config lookup uses mode, algorithm name and rdepth; when it finds none,
                    // the context is used unchanged.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                        // Ensure that the config is applicable in the first place. So, return
                        // empty if not applicable.
                        if (!ac.algoContextOk(ax)) {
                            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        }
                        // From here on, generation sees the context merged with the config, not
                        // the one passed in.
                        ax = ac.mergedAlgoContext(ax);
                    }

                    return genMacrosByStriding(ax);
                }
            }
        );

        this.A_CM_2RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2RW");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_3RWs_S1500";
        PortCapability pc = PortCapability.portCap("3RWs");
        List<String> tags = arrList("SEQ");

        List<String> deps = arrList("A_CM_2RW");
        List<TypeProps> typeProps = arrList(new TypeProps("2RW", new Roles("BASE")));

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_3RWs_S1500>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        // Any diagnostic from the permission check refuses the request: an empty map is returned
        // with that diagnostic, and the cache is not consulted.
        if (!allowed.hasNothing()) {
            return RV.<HashMap<Latency, List<MM_3RWs_S1500>>>of(new HashMap<>(), allowed);
        }
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_3RWs_S1500>>> genMacrosByStriding(AlgoContext ax) {
        // A new pool is made for every cache load and always shut down in finally, even when
        // generation throws; checked exceptions come back wrapped as unchecked ones.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            return genMacrosByStriding(ax, es, nt);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_3RWs_S1500>>> genMacrosByStriding(AlgoContext ax,
            ExecutorService es, int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        fn1<Object, MM_3RWs_S1500> propFn = ax.c.getPropFn((MM_3RWs_S1500) null, true);
        HashMap<Latency, Aggregator<MM_3RWs_S1500>> aggr = newHashMap();

        final Diag diag = Diag.NEW_EMPTY();

        // Per thread data structures for algorithmic optimizations.
        final List<HashMap<Latency, Aggregator<MM_3RWs_S1500>>> aggrs = newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_3RWs_S1500>>());
        }

        final List<Diag> diags = newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            diags.add(Diag.NEW_EMPTY());
        }

        final List<Object> worstPropVals = newArrList(nt);
        // Each thread's worst value starts at propMaxVal and reaches addToAggr together with that
        // thread's index.
        for (int i = 0; i < nt; ++i) { worstPropVals.add(ax.c.propMaxVal()); }


        // Each closure when invoked generates an MM_3RWs_S1500
        // instance(s) for a specific stride. The macro generation is split
        // this way to make use of multithreading. It is guaranteed that
        // each closure will be invoked by one thread only. Generation of
        // the macros by closure invocation is next.
        List<fn1<Void, Integer>> closures = newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> strideFutures = newLinkedList();

        for (int __ = 0; __ < 1; ++__) {
        // Gate count of the glue logic.
        Double gateCount = add(mult(10d, D(b)), 5000d);

        // The strider spans bank counts from 1 to ax.bcl.max(0); the factory decides which counts
        // in that range are returned.
        BankCountStrider strider = new BankCountStrider(1, ax.bcl.max(0));
        RV<List<BankCount>> strides = algoRunner.getStriderFactory().getAllStrides(strider);
        diag._addAll(strides.diag());

        for (BankCount n : strides.rv()) {
            // wBanked is derived by ceil from w and 2*n, the same count of sub-macros as type1_n
            // below.
            Words wBanked = ceil(w, mult(2, n));
            NumBanks numBanks = new NumBanks(n);
            // A count the limit rejects adds BCL_NEVER_SATISFIED and gets no task, so it yields no
            // macros.
            if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }

            // Phase one: each stride task only packages a closure and builds no macros, so these
            // tasks finish quickly.
            strideFutures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                public RV<List<fn1<Void, Integer>>> call() {
                    List<fn1<Void, Integer>> closures = newArrList();
                    Diag diag = Diag.NEW_EMPTY();
                    closures.add(new fn1<Void, Integer>() {
                        public Void invoke(Integer tIdx) {
                            // tIdx is the worker index fixed during the split below, so these
                            // lookups reach state private to the calling worker.
                            final HashMap<Latency, Aggregator<MM_3RWs_S1500>> aggr = aggrs.get(tIdx);
                            Diag diag = diags.get(tIdx);
                            Object worstPropVal = worstPropVals.get(tIdx);
                            // bpvtNow starts at propZeroVal and, when efopt is on, is replaced by
                            // the value returned from the pruning step.
                            Object bpvtNow = ax.c.propZeroVal();

                            String stride = "";
                            if (debug) {
                                stride = Utils.summaries(f, w, b, n, wBanked, numBanks, gateCount).toString();
                                L.debug("Generating one stride for params: " + stride);
                            }

                            // Type 1 - 2RW macros.
                            final int type1_n = n.intValue() * 2;
                            HashMap<Latency, List<MacroLike>> type1_s = null;
                            if (type1_n != 0) {
                                // The 2RW request carries the banked word count and type1_roles
                                // instead of w, so the sub-macros are sized per bank.
                                RV<HashMap<Latency, List<MacroLike>>> typeRv = A_CM_2RW_INSTANCE.getMacros(
                                        ax.assocFWB_A_CM(f, wBanked, b, type1_roles));
                                type1_s = typeRv.rv();
                                // With efopt, type1_s is pruned against this thread's worst value
                                // before any macro is built from it.
                                if (efopt) {
                                    Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 =
                                        removeWorserTypesNCalcBestPropVal(
                                            ax.c, bpvtNow, worstPropVal, type1_s, type1_n);
                                    type1_s = pair1.first();
                                    bpvtNow = pair1.second();
                                }
                                // Diagnostics from the 2RW call go to this thread's diag slot,
                                // which shadows the outer diag.
                                diag._addAll(typeRv.diag());
                            } else {
                                // A map holding a single null at Latency.ZERO lets the loop below
                                // still build exactly one macro with no 2RW part.
                                List<MacroLike> list = newArrList(1);
                                list.add(null);
                                type1_s = hashMap(Latency.ZERO, list);
                            }

                            // No 2RW candidates, for example after pruning, means this stride adds
                            // nothing.
                            if (type1_s.size() == 0) {
                                if (trace) {
                                    L.trace("Constructed 0 new macros for stride " + stride);
                                }
                                return null;
                            }
                            if (trace) {
                                L.trace("Constructed type1_s " + type1_s.size());
                            }

                            for (List<MacroLike> type1_l: type1_s.values()) {
                                for (MacroLike type1: type1_l) {
                                    // One macro is built per 2RW candidate across all latencies;
                                    // addToAggr receives worstPropVals and tIdx so it works with
                                    // this thread's entry.
                                    MM_3RWs_S1500 m = new MM_3RWs_S1500(algoRunner, ax,
                                            f, w, b, n, wBanked, numBanks, gateCount, type1, type1_n);
                                    addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
                                }
                            }

                            return null;
                        } // invoke
                    });

                    return RV.of(closures, diag);
                } // call
            }));
        } // For each stride.
        }

        // Extract the futures (one per stride)
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> it = strideFutures.iterator();
        // fut.get blocks until that stride task finishes, so closures keep stride order; a failed
        // task surfaces as an ExecutionException.
        while (it.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = it.next();
            it.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Split the closures by number of threads.
        List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; ++i) {
            lClosures.add(new ArrayList<fn1<Void, Integer>>());
        }
        // Round-robin: with nt=4 and 10 closures, workers 0 and 1 get three each and workers 2 and
        // 3 get two.
        for (fn1<Void, Integer> c: closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        // One future per thread.
        List<Future<Void>> futs = newLinkedList();
        // Phase two: each worker runs its closures in sequence with its own fixed index tidx.
        for (int i = 0; i < nt; ++i) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                public Void call() {
                    for (fn1<Void, Integer> c: cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }

        // Extract the futures (one per thread) and wait for the tasks to
        // complete.
        Iterator<Future<Void>> it2 = futs.iterator();
        while (it2.hasNext()) {
            Future<Void> fut = it2.next();
            it2.remove();
            // Waiting on every worker ensures all per-thread aggregators are complete before the
            // merge; an exception from any closure is rethrown here.
            fut.get();
        }

        // Merge the outputs of different threads.
        for (HashMap<Latency, Aggregator<MM_3RWs_S1500>> a: aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) { diag._addAll(d); }

        // aggrsToRes turns the merged aggregator and the collected diagnostics into the
        // latency-keyed result.
        return aggrsToRes(aggr, diag);
    }
}
