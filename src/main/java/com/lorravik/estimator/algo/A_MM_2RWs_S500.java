/*
 * Generates MM_2RWs_S500 macros by stepping over bank counts and building, for each count n, a
 * closure that asks the A_CM_1RW algorithm for 1RW base macros sized to ceil(w, 2n) words and
 * wraps each one in an MM_2RWs_S500. Stride closures are built in parallel on a fresh thread pool,
 * dealt round-robin to nt workers, and run so that each worker fills only its own aggregator,
 * diagnostic and worst-value slot. Those per-thread results are then merged into one latency-keyed
 * result. Results are memoized per AlgoContext in a cache, and getMacros consults
 * algoRunner.isAllowed before touching it.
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

public final class A_MM_2RWs_S500 extends AlgoBase<MM_2RWs_S500> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2RWs_S500.class);
    /**
     * Read once when the class loads, so a logger level changed later is not seen by this class.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Keyed by the whole AlgoContext, so any field difference triggers a fresh generation; both
     * fields stay null when the no-argument constructor is used.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RWs_S500>>>> mem;

    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

    public A_MM_2RWs_S500() {
        super();
        this.mem = null;
        this.A_CM_1RW_INSTANCE = null;
    }

    public A_MM_2RWs_S500(AlgoRunner algoRunner) {
        super(algoRunner);

        // On a miss, looks up an AlgoConfig for the context's mode, algorithm name and rdepth. If
        // one exists and rejects the context, it caches an empty map with ALGO_CONFIG_FILTERED
        // instead of generating. Otherwise it generates with the merged context, or with the
        // context unchanged when no config exists.
        this.mem = this.algoRunner.newCache("A_MM_2RWs_S500", false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RWs_S500>>>>() {
                @Override
                public RV<HashMap<Latency, List<MM_2RWs_S500>>> load(AlgoContext ax) {
                    {
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<Latency, List<MM_2RWs_S500>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            } else {
                                // Generate with the context merged with the algo config
                                ax = ac.mergedAlgoContext(ax);
                            }
                        }
                    }

                    return genMacrosByStriding(ax);
                }
            });

        // Fetched once here and shared by every stride closure; this is the same algorithm named
        // in the deps list below.
        this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name      = "A_MM_2RWs_S500";
        final PortCapability pc = PortCapability.portCap("2RWs");
        final List<String> tags = Utils.arrList("SEQ");
        final List<String> deps = Utils.arrList("A_CM_1RW");
        final List<TypeProps> typeProps =
            Utils.arrList(new TypeProps("1RW", new Roles("BASE")));

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2RWs_S500>>> getMacros(final AlgoContext ax) {
        // Any diagnostic from isAllowed returns an empty map before the cache is consulted, so
        // disallowed contexts are rechecked on every call and never cached.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_2RWs_S500>>(), allowed);
        }
        else {
            return this.mem.getUnchecked(ax);
        }
    }

    /**
     * A new pool is created for every cache miss and shut down in finally, even when generation
     * throws. Throwables.propagate rethrows checked exceptions wrapped as RuntimeException.
     */
    private RV<HashMap<Latency, List<MM_2RWs_S500>>> genMacrosByStriding (AlgoContext ax) {
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        final int nt = pair.second();

        try {
            RV<HashMap<Latency, List<MM_2RWs_S500>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally { AlgoRunnerUtils.shutdownPool(es); }
    }

    private RV<HashMap<Latency, List<MM_2RWs_S500>>> genMacrosByStriding(
        final AlgoContext ax, ExecutorService es, final int nt
    ) throws Exception {
        final Frequency        f       = ax.f;
        final Words            w       = ax.w;
        final Bits             b       = ax.b;
        final boolean          efopt   = ax.efopt;

        final fn1<Object, MM_2RWs_S500> propFn = ax.c.<MM_2RWs_S500>getPropFn(null, true);

        final HashMap<Latency, Aggregator<MM_2RWs_S500>> aggr = Utils.newHashMap();

        final Diag diag = Diag.NEW_EMPTY();

        // Per-thread slots indexed by worker number, so workers never share an aggregator or Diag
        // while running. They are merged only after all workers finish.
        final List<HashMap<Latency, Aggregator<MM_2RWs_S500>>>
            aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2RWs_S500>>());

        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

        final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
        // Each worker's worst value starts at the property maximum.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

        final List<fn1<Void, Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

        // Only a single pass over the strides
        for (int _i = 0; _i < 1; _i++) {

            // Fixed estimate of 10 times D(b) plus 5000; for example, D(b) of 64 gives 5640.
            final Double gateCount = ArithUtils.add(ArithUtils.mult((double) 10, AlgoUtils.D(b)), (double) 5000);
            // Bank counts run from 1 up to the bank-count limit's max, with 0 passed as the
            // argument to max.
            final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());

            for (final BankCount n: nStrides.rv()) {

                // Words per base macro: two base macros per bank share w. For example, w=1000 and
                // n=3 give ceil(1000/6)=167.
                final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
                final NumBanks numBanks = new NumBanks(n);

                // Counts the limit rejects are skipped with BCL_NEVER_SATISFIED, so no task is
                // submitted for them.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // This task only builds the closure; the actual macro generation runs later, when
                // a worker invokes it with its index.
                strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>> () {
                    @Override
                    public RV<List<fn1<Void, Integer>>> call () {
                        List<fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();

                        closures.add(new fn1<Void, Integer> () {
                        @Override
                        public Void invoke(final Integer tidx) {
                        // State is looked up by the index passed at invocation rather than
                        // captured here, so the same closure works on whichever worker it is dealt
                        // to.
                        final HashMap<Latency, Aggregator<MM_2RWs_S500>> aggr = aggrs.get(tidx);
                        final Diag diag = diags.get(tidx);
                        final Object worstPropVal = worstPropVals.get(tidx);

                        final int type1_n = 2 * n.intValue();
                        Object bPvtNow = ax.c.propZeroVal();

                        String stride = "";
                        if (debug) {
                            stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                            L.debug("Generating one stride for params: " + stride);
                        }

                        HashMap<Latency, List<MacroLike>> type1_s = null;
                        // With type1_n of zero, a single null placeholder at Latency.ZERO lets the
                        // loop below still build exactly one macro.
                        if (type1_n != 0) {
                            RV<HashMap<Latency, List<MacroLike>>> typeRv =
                                A_CM_1RW_INSTANCE.getMacros(
                                    ax.assocFWB_A_CM(f, wP, b, MM_2RWs_S500.type1_roles)
                                );

                            type1_s = typeRv.rv();

                            // Pruning uses this worker's own worst value as the bound and starts
                            // from the property's zero value.
                            if (efopt) {
                                Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                    removeWorserTypesNCalcBestPropVal
                                        (ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
                                type1_s = p1.first();
                                bPvtNow = p1.second();
                            }

                            diag._addAll(typeRv.diag());
                        } else {
                            List<MacroLike> ones = Utils.<MacroLike>newArrList(1);
                            ones.add(null);
                            type1_s = Utils.hashMap(Latency.ZERO, ones);
                        }

                        // An empty base-macro map means no macro can be built for this stride.
                        if (type1_s.size() == 0) {
                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                            return null;
                        } else {
                            if (trace) L.trace("Constructed type1_s " + type1_s.size());
                        }

                        for (List<MacroLike> type1_l: type1_s.values()) {
                        for (MacroLike type1: type1_l) {
                            MM_2RWs_S500 m =
                                new MM_2RWs_S500(
                                    algoRunner, ax, f, w, b, n, wP, numBanks, gateCount, type1, type1_n);

                            // Receives the whole worst-value list plus tidx, so it can reach this
                            // worker's slot.
                            addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                        }
                        }

                        return null;
                        }
                        });

                        return RV.of(closures, diag);
                    }
                }));
            }
        }

        // Waits in submission order; a failed stride task surfaces here as an ExecutionException
        // from get.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Round-robin dealing: with 5 closures and nt=2, worker 0 gets closures 0, 2 and 4, and
        // worker 1 gets closures 1 and 3.
        List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
        for (fn1<Void, Integer> c: closures) {
            lClosures.get(k).add(c);
            k = (k+1)%nt;
        }

        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (fn1<Void, Integer> c: cs) c.invoke(tidx); return null;
                }
            }));
        }

        // All workers must finish before the merge below reads their aggregators.
        Iterator<Future<Void>> futIter = futs.iterator();
        while (futIter.hasNext()) {
            Future<Void> fut = futIter.next();
            futIter.remove();
            fut.get();
        }

        // Single-threaded merge of the per-thread aggregators into the combined one.
        for (HashMap<Latency, Aggregator<MM_2RWs_S500>> a: aggrs) {
            addToAggr(ax, aggr, a);
        }

        for (Diag d: diags) {
            diag._addAll(d);
        }

        return aggrsToRes(aggr, diag);
    }

}
