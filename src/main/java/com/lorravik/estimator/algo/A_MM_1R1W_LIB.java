/*
 * Builds the library set of single-bank 1R1W memory macros by asking the A_CM_1R1W algorithm for
 * candidate cells and wrapping each one in an MM_1R1W_LIB. getMacros first checks whether the
 * runner allows this algorithm for the context. It then serves results from a per-context cache,
 * whose loader applies any mode configuration and runs the generator. Generation runs in two
 * phases on a fresh thread pool: tasks first produce closures, then the closures are spread
 * round-robin over nt workers, each writing only into its own aggregator, Diag and worst-value
 * slot by index. At the end the per-worker results are merged into one latency-keyed aggregator.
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

public final class A_MM_1R1W_LIB extends AlgoBase<MM_1R1W_LIB> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_LIB.class);
    /**
     * Log levels are read once at class load, so changing the logger level at runtime does not
     * switch these guards.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memoizes the full generation result per AlgoContext, including filtered empty results with
     * their diagnostic, so repeated queries with an equal context skip the thread pool and the
     * A_CM_1R1W calls.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_LIB>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    public A_MM_1R1W_LIB() {
        super();
        // The no-argument form leaves the cache and the A_CM_1R1W instance null; they are set only
        // by the AlgoRunner constructor below.
        this.mem = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1W_LIB(final AlgoRunner algoRunner) {
        super(algoRunner);

        this.mem = this.algoRunner.newCache("A_MM_1R1W_LIB", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_LIB>>>> () {
                @Override
                public RV<HashMap<Latency, List<MM_1R1W_LIB>>> load(AlgoContext ax) {
                    // Looks up a mode configuration by mode, algorithm name and rdepth; when none
                    // exists the context is generated as given.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                        // A context the configuration rejects yields an empty map tagged
                        // ALGO_CONFIG_FILTERED, and that result is cached like any other.
                        if (!ac.algoContextOk(ax)) {
                            return RV.of(
                                    new HashMap<Latency, List<MM_1R1W_LIB>>(),
                                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        }
                        // Generation then runs on the merged context, while the cache key stays
                        // the caller's original context.
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                }
            });
        // Resolved once here; every stride closure calls this instance for its candidate cells.
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R1W_LIB";
        final PortCapability pc = PortCapability.portCap("1R1W");
        final List<String> tags = Utils.arrList("BASE", "LIB");

        final List<String> deps = Utils.arrList(
                "A_CM_1R1W");

        final List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("1R1W", new Roles("BASE")));
        // A_CM_1R1W is the only declared dependency, matching the instance fetched in the
        // constructor.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1W_LIB>>> getMacros(AlgoContext ax) {

        // An empty Diag means the runner permits this algorithm; anything else is returned with an
        // empty map and bypasses the cache, so disallowed contexts are never generated or stored.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        } else {
            // getUnchecked runs the loader on a miss; a failure inside it surfaces as Guava's
            // UncheckedExecutionException rather than a checked exception.
            return mem.getUnchecked(ax);
        }
    }

    private RV<HashMap<Latency, List<MM_1R1W_LIB>>>
        genMacrosByStriding(AlgoContext ax) {

        // Each uncached generation gets its own pool; pair.second() is the worker count nt that
        // sizes the per-worker slots.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R1W_LIB>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones, such as an ExecutionException from a failed worker, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // Shutting down in finally releases the pool's threads whether generation succeeds or
            // throws.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R1W_LIB>>>
        genMacrosByStriding(AlgoContext ax, ExecutorService es, final int nt) throws Exception {

        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        final Utils.fn1<Object, MM_1R1W_LIB> propFn = ax.c.getPropFn((MM_1R1W_LIB) null, true);

        final HashMap<Latency, Aggregator<MM_1R1W_LIB>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // One aggregator, Diag and worst property value per worker index; each closure touches
        // only the slot for the tidx it is invoked with, so these need no locking and are merged
        // after all workers finish.
        final List<HashMap<Latency, Aggregator<MM_1R1W_LIB>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_LIB>>());
        }

        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }

        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            worstPropVals.add(ax.c.propMaxVal());
        }

        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();

        // The loop runs once with a single bank count; if the bank constraint rejects it,
        // BCL_NEVER_SATISFIED is recorded, no task is submitted and the result is empty apart from
        // diagnostics.
        for (int rep = 0; rep < 1; rep++) {

            // this is set 1 because this is a 1 bank algo
            final NumBanks numBanks = new NumBanks(1);

            if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }

            // Gate count is fixed at zero for every macro built here.
            final Double gateCount = 0.0;

            // Phase one: the submitted task only builds the closure list; the actual macro
            // construction waits until the closure is run with a worker index.
            rvFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {

                @Override
                public RV<List<Utils.fn1<Void, Integer>>> call() {

                    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                    Diag diag = Diag.NEW_EMPTY();

                    closures.add(new Utils.fn1<Void, Integer>() {

                        @Override
                        public Void invoke(Integer tidx) {
                            
                            // The closure reads its aggregator, Diag and worst value from slot
                            // tidx, so it must be invoked with an index below nt.
                            final HashMap<Latency, Aggregator<MM_1R1W_LIB>> aggr = aggrs.get(tidx);
                            final Diag diag = diags.get(tidx);
                            Object worstPropVal = worstPropVals.get(tidx);
                            
                            // bPvtNow starts at the property's zero value and, with efopt, is
                            // replaced by the best value returned from pruning.
                            Object bPvtNow = ax.c.propZeroVal();
                            String stride = "";
                            // The stride summary is built only when debug logging is on; otherwise
                            // the trace messages below print it as an empty string.
                            if (debug) {
                                stride = 
                                        Utils.summaries(f, w, b, numBanks, gateCount).toString();
                                L.debug("Generating one stride for params: " + stride);
                            }
                            
                            final int type1_n = 1;
                            HashMap<Latency, List<MacroLike>> type1_s;

                            if (type1_n != 0) {

                                // Asks A_CM_1R1W for cells matching this stride's frequency, words
                                // and bits under the type1 roles; its diagnostics go into this
                                // worker's Diag, not the shared one.
                                final RV<HashMap<Latency, List<MacroLike>>> rv =
                                        A_CM_1R1W_INSTANCE.getMacros(
                                                ax.assocFWB_A_CM(f, w, b, MM_1R1W_LIB.type1_roles));

                                type1_s = rv.rv();
                                // With efopt, candidates judged worse against this worker's worst
                                // value are dropped before any macro is built.
                                if (efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = 
                                            removeWorserTypesNCalcBestPropVal(
                                            ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
                                    type1_s = pair.first();
                                    bPvtNow = pair.second();
                                }
                                diag._addAll(rv.diag());
                            } else {
                                List<MacroLike> list = Utils.newArrList(1);
                                list.add(null);
                                type1_s = Utils.hashMap(Latency.ZERO, list);
                            }

                            // No candidate cells at any latency means no macros for this stride,
                            // so nothing is added to the aggregator.
                            if (type1_s.size() == 0) {
                                if (trace) {
                                    L.trace("Constructed 0 new macros for stride " + stride);
                                }
                                return null;
                            }

                            if (trace) {
                                L.trace("Constructed type1_s " + type1_s.size());
                            }

                            // Every candidate across all latency buckets becomes one MM_1R1W_LIB;
                            // addToAggr gets the whole worst-value list with tidx, so it works on
                            // this worker's entry.
                            for (List<MacroLike> type1_l: type1_s.values()) {
                                for (MacroLike type1: type1_l) {
                                    MM_1R1W_LIB m =
                                            new MM_1R1W_LIB(algoRunner, ax, f, w, b, numBanks, gateCount,
                                                   type1, type1_n);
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

        // Waits for each phase-one task in submission order; get() rethrows a task failure as
        // ExecutionException, which aborts generation.
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = rvFuts.iterator(); iter.hasNext(); ) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);

        // Deals closures round-robin over nt lists; with nt = 4 and 6 closures, lists 0 and 1 get
        // two each and lists 2 and 3 get one.
        int k = 0;
        for (int i = 0; i < nt; i++) {
            lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        }
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1)%nt;
        }

        List<Future<Void>> futs =  Utils.newLinkedList();

        // Phase two: one task per worker index runs its list in order, passing its own index so
        // writes stay in that index's slots; a list may be empty.
        for (int i = 0; i < nt; i++) {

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

        // All workers must finish before the merge below, because the per-worker maps are still
        // being filled until then.
        for (Iterator<Future<Void>> iter1 = futs.iterator(); iter1.hasNext(); ) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();

        }

        // Folds each worker's latency-keyed aggregator into the combined one, then gathers every
        // per-worker Diag into the shared one.
        for (HashMap<Latency, Aggregator<MM_1R1W_LIB>> a: aggrs) {
            addToAggr(ax, aggr, a);
        }

        for (Diag d: diags) {
            diag._addAll(d);
        }

        return aggrsToRes(aggr, diag);
    }
}
