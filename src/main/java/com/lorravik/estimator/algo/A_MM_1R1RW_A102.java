/*
 * Builds every MM_1R1RW_A102 candidate macro for an AlgoContext and caches the per-latency result
 * for each context. getMacros first asks the runner whether the context is allowed, then reads the
 * cache. On a miss, the cache loader applies the mode's AlgoConfig filter and merge, then runs
 * genMacrosByStriding on a fresh thread pool. Generation happens in two pooled phases. First, one
 * task per bank count strides over bank word arrays and bit widths, producing one closure per
 * combination. Second, those closures are dealt round-robin to threadCount tasks, each of which
 * combines A_CM_1R1W parts into macros and stores them in its own per-index aggregator; the
 * aggregators are merged at the end.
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

public final class A_MM_1R1RW_A102 extends AlgoBase<MM_1R1RW_A102>
{
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RW_A102.class);
    /**
     * Both flags are read once at class load, so a later change to the logger level does not
     * affect this class's tracing or debug output.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Maps each requested context to its generated macros grouped by latency, together with
     * diagnostics; entries are filled by the loader on the first lookup of a context.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_A102>>>> mem;

    /* Dependencies. */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the dependency null; only the AlgoRunner constructor wires them up.
     */
    public A_MM_1R1RW_A102()
    {
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1RW_A102(AlgoRunner algoRunner)
    {
        super(algoRunner);
        mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_A102>>>> newCache(
            "A_MM_1R1RW_A102",
            false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_A102>>>>() {
                @Override
                public RV<HashMap<Latency, List<MM_1R1RW_A102>>> load(AlgoContext ax)
                {
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a,
                                                             ax.rdepth);
                    if (ac != null) {
                        // A context the config rejects yields an empty map tagged
                        // ALGO_CONFIG_FILTERED, and that result is cached under the original key
                        // like any other.
                        if (!ac.algoContextOk(ax))
                            return RV.of(new HashMap<Latency, List<MM_1R1RW_A102>>(),
                                         Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        // Generation sees the config-merged context, while the cache key stays the
                        // context the caller passed in.
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                }
            });

        // The dependency is fetched by the same name listed in deps, and it supplies both
        // component macro kinds used in each stride.
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps()
    {
        String name = "A_MM_1R1RW_A102";
        PortCapability pc = PortCapability.portCap("1R1RW");
        List<String> tags = Utils.arrList("XR");

        List<String> deps = Utils.arrList("A_CM_1R1W");

        // The two entries describe the two component kinds (type1 arrays and type2 single macros),
        // both 1R1W with the BASE role.
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W",
                                                  new Roles("BASE")),
                                                  new TypeProps("1R1W",
                                                  new Roles("BASE")));

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1RW_A102>>> getMacros(AlgoContext ax)
    {
        /* Check if allowed. */
        Diag allowed = algoRunner.isAllowed(ax, this);
        // A disallowed context returns an empty map carrying the runner's diagnostic, without
        // touching the cache.
        if (!allowed.hasNothing())
            return RV.of(new HashMap<Latency, List<MM_1R1RW_A102>>(), allowed);

        return mem.getUnchecked(ax);
    }

    /* Generate macros by striding through all param configurations. */
    private RV<HashMap<Latency, List<MM_1R1RW_A102>>> genMacrosByStriding(final AlgoContext ax)
    {
        // Each cache miss gets its own pool; nt is the thread count, which also sizes every
        // per-thread list in the overload below.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();

        try {
            @SuppressWarnings("UnnecessaryLocalVariable")
            RV<HashMap<Latency, List<MM_1R1RW_A102>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones, such as ExecutionException from a failed task, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down in every case, including when a stride task throws.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /* Generate macros by striding through all param configurations. */
    private RV<HashMap<Latency, List<MM_1R1RW_A102>>> genMacrosByStriding(
        final AlgoContext ax,
        final ExecutorService executor,
        final int threadCount) throws Exception
    {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        boolean efopt = ax.efopt;
        // The null argument carries no data; it only fixes the generic type of the property
        // function obtained from ax.c.
        final Utils.fn1<Object, MM_1R1RW_A102> propFn = ax.c.getPropFn((MM_1R1RW_A102 /* Unused. */ ) null, true);

        HashMap<Latency, Aggregator<MM_1R1RW_A102>> aggr = Utils.<Latency, Aggregator<MM_1R1RW_A102>>newHashMap();

        Diag diag = Diag.NEW_EMPTY();

        // Aggregators, diagnostics and worst property values are kept per thread index, so each
        // second-phase task writes only to its own slot and needs no locking.
        final List<HashMap<Latency, Aggregator<MM_1R1RW_A102>>> aggrs = Utils.newArrList(threadCount);
        for (int i=0; i<threadCount; ++i)
            aggrs.add(new HashMap<Latency, Aggregator<MM_1R1RW_A102>>());

        final List<Diag> diags = Utils.newArrList(threadCount);
        for (int i=0; i<threadCount; ++i)
            diags.add(Diag.NEW_EMPTY());

        final List<Object> worstPropVals = Utils.newArrList(threadCount);
        // Each slot starts at the cost's maximum value, the starting bound for efopt pruning.
        for (int i=0; i<threadCount; ++i)
            worstPropVals.add(ax.c.propMaxVal());

        List<Utils.fn1<Void, Integer>> closures =
            Utils.<Utils.fn1<Void, Integer>>newArrList();

        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts =
            Utils.<Future<RV<List<Utils.fn1<Void, Integer>>>>>newLinkedList();

        // This loop body runs exactly once.
        for (int rep=0; rep<1; ++rep) {

        /********************************************************************************
         * Iterate over the number of banks.
         ********************************************************************************/
        final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0 /* Ignored. */));
        RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
        diag._addAll(n_strides.diag());

        for (final BankCount n : n_strides.rv()) {
            final NumBanks numBanks = new NumBanks(n);

            // Counts the limit rejects are skipped and recorded as BCL_NEVER_SATISFIED.
            if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }

            /********************************************************************************
             * Estimate the gate count.
             ********************************************************************************/
            final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

            // Each bank count is one task that only enumerates the inner strides into closures; no
            // macros are built here. Each task returns its closures with its own local
            // diagnostics.
            strideFuts.add(executor.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                @Override
                public RV<List<Utils.fn1<Void, Integer>>> call()
                {
                    List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>> newArrList();

                    Diag diag = Diag.NEW_EMPTY();

        /********************************************************************************
         * Iterate over the bank widths.
         ********************************************************************************/
        final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s);
        diag._addAll(ws_strides.diag());

        for (final WordsArray ws : ws_strides.rv()) {

            // The largest bank depth in the array sets the depth of the type2 macro.
            final Words wP = ws.max();

        /********************************************************************************
         * Iterate over the word widths.
         ********************************************************************************/
        final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC()? ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.ECC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasHEC()? ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.HEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasQEC()? ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.QEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasOEC()? ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.OEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasParity()? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() + 1: ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue());
        RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
        diag._addAll(bP_strides.diag());

        for (final Bits bP : bP_strides.rv()) {
            // The closure captures this stride's n, ws, bP, wP and gateCount, and runs later with
            // the index of the task that executes it.
            closures.add(new Utils.fn1<Void, Integer>() {
                @Override
                public Void invoke(Integer tidx)
                {
                    HashMap<Latency, Aggregator<MM_1R1RW_A102>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);

                    // Starts at the cost's zero value; each efopt pruning step returns an updated
                    // value that is passed to the next step.
                    Object bPVTNow = ax.c.propZeroVal();

        /********************************************************************************
         * Logging (optional).
         ********************************************************************************/
            String stride = "";
            // The stride summary is built only when debug logging is on; otherwise the trace
            // messages below print an empty stride.
            if (debug) {
                stride = Utils.summaries(
                    f, w, b, n, ws, bP, wP, numBanks, gateCount
                ).toString();
                L.debug("Generating one stride for params: " + stride);
            }

        /********************************************************************************
         * Construct all type1 macros.
         ********************************************************************************/
        final int type1_n = 1;
        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
        if (type1_n != 0) {
            // Requests type1 macro arrays for this bank word array and width from A_CM_1R1W, keyed
            // by lists of latencies.
            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1RW_A102.type1_roles));
            type1_s = rv.rv();
            // With efopt, candidates are pruned against this thread's worst property value, and
            // bPVTNow is updated for the type2 step.
            if (efopt) {
                Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                type1_s = p1.first();
                bPVTNow = p1.second();
            }
            diag._addAll(rv.diag());
        } else {
            List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1);
            l.add(null);
            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
        }

        // With no type1 candidates the stride yields nothing, and the type2 lookup is skipped.
        if (type1_s.size() == 0) {
           if (trace)
                L.trace("Constructed 0 new macros for stride " + stride);
            return null;
        }

        if (trace)
            L.trace("Constructed type1_s " + type1_s.size());

        /********************************************************************************
         * Construct all type2 macros.
         ********************************************************************************/
        final int type2_n = 1;
        HashMap<Latency, List<MacroLike>> type2_s = null;
        if (type2_n != 0) {
            // Type2 macros are single A_CM_1R1W macros sized wP words by bP bits.
            RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1RW_A102.type2_roles));
            type2_s = rv.rv();
            if (efopt) {
                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p2 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                type2_s = p2.first();
                bPVTNow = p2.second();
            }
            diag._addAll(rv.diag());
        } else {
            List<MacroLike> l = Utils.<MacroLike>newArrList(1);
            l.add(null);
            type2_s = Utils.hashMap(Latency.ZERO, l);
        }

        if (type2_s.size() == 0) {
           if (trace)
                L.trace("Constructed 0 new macros for stride " + stride);
            return null;
        }

        if (trace)
            L.trace("Constructed type2_s " + type2_s.size());

        /********************************************************************************
         * Construct all macros for this stride.
         ********************************************************************************/
        for (List<MacroArray<MacroLike>> type1_l : type1_s.values())
            for (MacroArray<MacroLike> type1 : type1_l)
                for (List<MacroLike> type2_l : type2_s.values())
                    for (MacroLike type2 : type2_l) {
                        MM_1R1RW_A102 m = new MM_1R1RW_A102(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n, type2, type2_n);
                        // Each candidate goes into the aggregator for this task's index, together
                        // with the per-thread worst values and the index.
                        addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                    }
            return null;
                }
            });
        } // bP_s
            } // ws_ss
                    return RV.of(closures, diag);
                }
            }));
        } // n_s
        } // repeat

        @SuppressWarnings("Convert2Diamond")
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        // Futures are awaited in submission order; get rethrows any task failure as
        // ExecutionException. The second get on the same future returns the already-computed
        // result.
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();

            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Closures are dealt round-robin: with 5 closures and 2 threads, list 0 gets closures 0, 2
        // and 4, and list 1 gets closures 1 and 3.
        final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);
        int k = 0;
        for (int i=0; i<threadCount; ++i)
            lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % threadCount;
        }

        List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();

        // Each list runs in a single task under a fixed index, which keeps each per-thread slot
        // owned by exactly one task.
        for (int i=0; i<threadCount; ++i) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(executor.submit(new Callable<Void>() {
                @Override
                public Void call()
                {
                    for (Utils.fn1<Void, Integer> c : cs)
                        c.invoke(tidx);
                    return null;
                }
            }));
        }

        @SuppressWarnings("Convert2Diamond")
        Iterator<Future<Void>> iter1 = futs.iterator();
        // All tasks must finish before merging, because the per-thread aggregators are still being
        // written until then.
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();

            fut.get();
        }

        // Merging happens on the calling thread after every task is done, so the shared map is
        // never accessed concurrently.
        for (HashMap<Latency, Aggregator<MM_1R1RW_A102>> a : aggrs)
            AlgoBase.addToAggr(ax, aggr, a);

        for (Diag d : diags)
            diag._addAll(d);

        // Converts the merged per-latency aggregators and the combined diagnostics into the
        // returned result.
        return aggrsToRes(aggr, diag);
    }
}
