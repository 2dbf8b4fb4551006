/*
 * Builds candidate macros for one AlgoContext by enumerating bank counts and bit widths on a
 * thread pool, and caches the result map per context. getMacros first checks with the runner that
 * the algorithm is allowed, then reads the cache. The cache loader applies any mode config
 * (filtering or merging the context) before calling genMacrosByStriding. Striding runs in two
 * phases on one pool: one task per accepted bank count builds one closure per bit-width stride,
 * then the closures are dealt round-robin to nt workers. Each worker writes only to its own
 * per-thread aggregator, diag and worst-value slot, and these are merged after all workers finish.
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

/**
 * Each generated macro combines nP sub-macros produced by the A_CM_1R1W algorithm with the stride
 * parameters chosen here.
 */
public final class A_MM_1Bor1HU_H1 extends AlgoBase<MM_1Bor1HU_H1> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1Bor1HU_H1.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memoizes generation results per AlgoContext, including the empty, diag-only results of
     * config-filtered contexts.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1Bor1HU_H1>>>> mem;
    /**
     * Resolved from the runner and called inside each stride closure to fetch the sub-macros.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Builds an instance without a runner, so both fields stay null and only the AlgoRunner
     * constructor can generate macros.
     */
    public A_MM_1Bor1HU_H1() {
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1Bor1HU_H1(final AlgoRunner algoRunner) {
        super(algoRunner);

        mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1Bor1HU_H1>>>>newCache("A_MM_1Bor1HU_H1", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1Bor1HU_H1>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_1Bor1HU_H1>>> load(AlgoContext ax) {
                // Config lookup is keyed by mode, algorithm string and rdepth; when no config
                // exists, the context is used unchanged.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    // A rejecting config yields an empty map with ALGO_CONFIG_FILTERED, and this
                    // result is cached like any other.
                    if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_1Bor1HU_H1>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });
        // Assigned after the cache is built, which is fine because the loader runs only on a later
        // getUnchecked.
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1Bor1HU_H1";
        PortCapability pc = PortCapability.portCap("1Bor1HU");
        List<String> tags = Utils.<String>arrList();
        List<String> deps = Utils.<String>arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.<TypeProps>arrList(new TypeProps("1R1W", new Roles("BASE")));

        // Declares a single dependency, A_CM_1R1W, and one type "1R1W" in role BASE, matching the
        // sub-macros fetched in the closures.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * {@inheritDoc}
     * Note that with efopt=true, it's possible to return an empty list (since we may have knowledge that no possible
     * configuration can meet some required property by lower-tier configurations).  Note that even if this algorithm is
     * directly prohibited by the algoconfig (and in consequence returns an empty HashMap), it may still be used in other
     * macros.
     */
    @Override
    public RV<HashMap<Latency, List<MM_1Bor1HU_H1>>> getMacros(AlgoContext ax) {
        /* Check whether this algorithm is allowed for the given context before consulting the cache */
        Diag allowed = algoRunner.isAllowed(ax, this);
        // Disallowed contexts return before the cache, so they never create a cache entry.
        if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1Bor1HU_H1>>(), allowed);

        // Loads on a miss; an exception from the loader comes back wrapped in Guava's unchecked
        // exception.
        return mem.getUnchecked(ax);
    }

    /**
     * Creates a thread pool and generates macros for the given AlgoContext by striding over its parameters.
     */
    private RV<HashMap<Latency, List<MM_1Bor1HU_H1>>> genMacrosByStriding(AlgoContext ax) {
        // A fresh pool is created for each cache load, and nt is the worker count that sizes the
        // per-thread state.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            return genMacrosByStriding(ax, es, nt);
        } catch (Exception e) {
            // Checked exceptions, such as ExecutionException from a failed task, are rethrown
            // wrapped as unchecked.
            throw Throwables.propagate(e);
        } finally {
            // Runs whether generation succeeds or throws, so the pool is never left running.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    @SuppressWarnings("unchecked")
    private RV<HashMap<Latency, List<MM_1Bor1HU_H1>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;

        final boolean efopt = ax.efopt;
        // The typed null argument only fixes the macro type for the property function returned by
        // the cost criterion.
        final Utils.fn1<Object,MM_1Bor1HU_H1> propfn = ax.c.getPropFn((MM_1Bor1HU_H1) null, true);

        HashMap<Latency, Aggregator<MM_1Bor1HU_H1>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Index i of these three lists belongs to worker i, so workers never write to the same
        // slot and need no locking.
        final List<HashMap<Latency, Aggregator<MM_1Bor1HU_H1>>> perThreadAggrs = Utils.<HashMap<Latency, Aggregator<MM_1Bor1HU_H1>>>newArrList(nt);
        for (int i = 0; i < nt; ++i) perThreadAggrs.add(new HashMap<Latency, Aggregator<MM_1Bor1HU_H1>>());
        final List<Diag> perThreadDiags = Utils.<Diag>newArrList(nt);
        for (int i = 0; i < nt; ++i) perThreadDiags.add(Diag.NEW_EMPTY());
        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each thread's worst value starts at propMaxVal, the starting bound for efopt pruning.
        for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());

        // Create closures.
        List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> stridesFuts = Utils.newLinkedList();
        // The loop body runs exactly once.
        for (int rep = 0; rep < 1; ++rep) {
            // Yields every bank count n to try; rejected counts are dropped below, before any task
            // is submitted.
            BankCountStrider n_s = new BankCountStrider(8, 8);
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
                final Words wP = ArithUtils.ceil(w, n);
                // For n = 4, nP is 5, so each stride's macros are built from 5 sub-macros.
                final BankCount nP = ArithUtils.add(n, 1);
                final NumBanks numBanks = new NumBanks(n);

                /* Skip bank counts that the bank-count limit never accepts, recording a diag msg */
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Phase one builds closures without touching shared state, returning them with a
                // task-local diag.
                stridesFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void,Integer>>> call() {
                        final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
                        final Diag diag = Diag.NEW_EMPTY();

                        // The width starts at b+1, plus check bits from the first matching mode in
                        // the order ECC, HEC, QEC, OEC; parity adds 1 bit and no mode adds
                        // nothing. For b = 32 with parity, the start is 33 + 1 = 34.
                        final BitsStrider bP_s = new BitsStrider((ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.ECC_BITS(ArithUtils.add(b, 1))).getValue() : (ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.HEC_BITS(ArithUtils.add(b, 1))).getValue() : (ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.QEC_BITS(ArithUtils.add(b, 1))).getValue() : (ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.OEC_BITS(ArithUtils.add(b, 1))).getValue() : (ax.ecc.hasParity() ? ArithUtils.add(b, 1).getValue() + 1 : ArithUtils.add(b,1).getValue()))))));
                        RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                        diag._addAll(bP_strides.diag());
                        for (Bits bP : bP_strides.rv()) {
                            // For example, D(bP) − D(b) = 3 gives a gateCount of 3000.0.
                            final Double gateCount = ArithUtils.mult(1000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
                            closures.add(new Utils.fn1<Void,Integer>() {
                                @Override
                                public Void invoke(Integer threadIdx) {
                                    // Because threadIdx selects the slot, whichever pool thread
                                    // runs the closure touches only that worker's aggregator, diag
                                    // and worst value.
                                    HashMap<Latency, Aggregator<MM_1Bor1HU_H1>> aggr = perThreadAggrs.get(threadIdx);
                                    Diag diag = perThreadDiags.get(threadIdx);
                                    Object worstPropVal = worstPropVals.get(threadIdx);
                                    // Starts at propZeroVal and, with efopt, becomes the best
                                    // value the pruning step computes.
                                    Object bPVTNow = ax.c.propZeroVal();

                                    String stride = "";
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b, n, bP, wP, nP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }

                                    /* Get all possible type1_s */
                                    int type1_n = nP.intValue() * 1;
                                    HashMap<Latency, List<MacroLike>> type1_s = null;
                                    // Fetches sub-macros for width wP and bits bP; with efopt,
                                    // types that cannot beat worstPropVal when used type1_n times
                                    // are removed.
                                    if (type1_n != 0) {
                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1Bor1HU_H1.type1_roles));
                                        type1_s = rv.rv();
                                        if (efopt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                            type1_s = p1.first();
                                            bPVTNow = p1.second();
                                        }
                                        diag._addAll(rv.diag());
                                    } else {
                                        // A single null entry under Latency.ZERO lets the loop
                                        // below still build exactly one macro.
                                        List<MacroLike> list = Utils.newArrList(1);
                                        list.add(null);
                                        type1_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO, list);
                                    }
                                    // An empty result means pruning or the dependency left
                                    // nothing, so this stride adds no macros.
                                    if (type1_s.size() == 0) {
                                        if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                                        return null;
                                    }
                                    if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                                    /* Go through each macro found from type1_s, and create a new MM_1Bor1HU_H1 instance */
                                    for (List<MacroLike> type1_l : type1_s.values()) for (MacroLike type1 : type1_l) {
                                        MM_1Bor1HU_H1 m = new MM_1Bor1HU_H1(algoRunner, ax, f, w, b, n, bP, wP, nP, numBanks, gateCount, type1, type1_n);
                                        addToAggr(ax, aggr, m, propfn, worstPropVals, threadIdx);
                                    }
                                    return null;
                                }
                            });
                        }
                        return RV.of(closures, diag);
                    }
                }));
            }
        }

        /* With all the futures, generate all closures */
        Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = stridesFuts.iterator();
        // Drains the futures in submission order; get blocks until the task ends and rethrows its
        // failure as ExecutionException.
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        /* Evenly distribute closures amongst nt entries, then run. */
        List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
        // Round-robin: 7 closures with nt = 3 give lists of 3, 2 and 2 closures (closures 0, 3 and
        // 6 go to list 0).
        for (Utils.fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; ++i) {
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
            // Exactly one task per index, so each per-thread slot has a single writer.
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void,Integer> c : cs) c.invoke(tidx);
                    return null;
                }
            }));
        }
        Iterator<Future<Void>> iter1 = futs.iterator();
        // Waiting on every future ensures all per-thread state is complete before the merge.
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        /* Now aggregate results back */
        for (HashMap<Latency, Aggregator<MM_1Bor1HU_H1>> partial : perThreadAggrs)
            addToAggr(ax, aggr, partial);
        for (Diag partDiag : perThreadDiags) diag._addAll(partDiag);

        // Turns the merged aggregators and the combined diags into the returned latency-keyed map.
        return aggrsToRes(aggr, diag);
    }
}
