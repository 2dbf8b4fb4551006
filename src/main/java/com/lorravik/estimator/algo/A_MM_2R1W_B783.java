/*
 * Produces, for each AlgoContext, a map from Latency to lists of MM_2R1W_B783 macros, each built
 * around one sub-macro from the A_CM_2R1W algorithm. getMacros first asks the runner whether the
 * context is allowed, then reads a per-context cache whose loader applies any mode config filter
 * and runs the stride generation. Generation widens the requested bits by the error-correction
 * overhead, enumerates every stride of that width, and for each stride defers a closure that
 * fetches sub-macros and wraps them. The closures are dealt round-robin to a fixed number of pool
 * tasks, each writing only to its own aggregator, diag and worst-value slot, and the per-thread
 * results are merged at the end.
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
import com.lorravik.estimator.algo.common.BitsStrider;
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

public final class A_MM_2R1W_B783 extends AlgoBase<MM_2R1W_B783> {
    /**
     * Both flags are read once when the class loads, so later log-level changes do not turn the
     * debug stride text or the trace messages on or off.
     */
    private static final Logger L     = LoggerFactory.getLogger(A_MM_2R1W_B783.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();



    /**
     * Leaves both final fields null; only the runner-taking constructor sets up the cache and the
     * A_CM_2R1W reference that getMacros and generation rely on.
     */
    public A_MM_2R1W_B783() {
        super();

        mem = null;
        A_CM_2R1W_INSTANCE = null;
    }



    public A_MM_2R1W_B783(final AlgoRunner algoRunner) {
        super(algoRunner);

        // Memoizes generation per AlgoContext key. The loader looks up a mode config by ax.mode,
        // ax.a and ax.rdepth; when one exists and rejects the context, an empty map with
        // ALGO_CONFIG_FILTERED is cached instead, otherwise generation runs on the merged context
        // while the result stays keyed by the original context.
        mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B783>>>>newCache(
                "A_MM_2R1W_B783", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B783>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_2R1W_B783>>> load(AlgoContext ax) {
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<Latency, List<MM_2R1W_B783>>(),
                                             Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });


        // Fetched once here and reused by every stride closure to obtain the sub-macros that each
        // wrapped macro is built on.
        A_CM_2R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2R1W");
    }



    /**
     * Declares the name, the 2R1W port capability, the BASE tag and role, and the dependency on
     * A_CM_2R1W, which matches the sub-algorithm instance fetched in the constructor.
     */
    protected AlgoProps algoProps() {
        String name = "A_MM_2R1W_B783";
        PortCapability pc = PortCapability.portCap("2R1W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_2R1W");
        List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("2R1W", new Roles("BASE"))
                );

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }



    /**
     * A non-empty Diag from the runner's permission check short-circuits with an empty map
     * carrying that Diag; this early return bypasses the cache, so a refusal is checked again on
     * every call rather than memoized.
     */
    public RV<HashMap<Latency, List<MM_2R1W_B783>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.<HashMap<Latency, List<MM_2R1W_B783>>>of(new HashMap<Latency, List<MM_2R1W_B783>>(),
                                                               allowed);
        }
        return mem.getUnchecked(ax);
    }



    /**
     * Per-context memo of generated results, filled through the loader built in the runner
     * constructor.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B783>>>> mem;
    private final AlgoBase<MacroLike> A_CM_2R1W_INSTANCE;



    /**
     * Owns the pool lifetime: the pool and its task count nt come from AlgoRunnerUtils, any
     * exception, including an ExecutionException from a failed task, is rethrown unchecked through
     * Throwables.propagate, and the pool is shut down in finally whether generation succeeds or
     * not.
     */
    private RV<HashMap<Latency, List<MM_2R1W_B783>>> genMacrosByStriding(AlgoContext ax) {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int             nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_2R1W_B783>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }



    /**
     * Runs in two phases. First, one task per stride is submitted that only packages a deferred
     * closure; second, once all closures are collected, they are spread over nt tasks that do the
     * real work against per-thread state chosen by tidx. Because each tidx slot of aggrs, diags
     * and worstPropVals is used by exactly one run task, no two tasks write the same aggregator
     * before the single-threaded merge at the end.
     */
    private RV<HashMap<Latency, List<MM_2R1W_B783>>>
    genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        final Frequency f                                             = ax.f;
        final Words w                                                 = ax.w;
        final Bits b                                                  = ax.b;
        final boolean efopt                                           = ax.efopt;
        final Utils.fn1<Object, MM_2R1W_B783> propFn                  = ax.c.<MM_2R1W_B783>getPropFn(null, true);
        final HashMap<Latency, Aggregator<MM_2R1W_B783>> aggr         = Utils.<Latency, Aggregator<MM_2R1W_B783>>newHashMap();
        final Diag diag                                               = Diag.NEW_EMPTY();

        final List<HashMap<Latency, Aggregator<MM_2R1W_B783>>> aggrs  = Utils.<HashMap<Latency, Aggregator<MM_2R1W_B783>>>newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_2R1W_B783>>());
        }

        final List<Diag> diags                                        = Utils.<Diag>newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }

        // Each slot starts at the property's maximum value; the slot feeds that thread's efopt
        // pruning, and the whole list is handed to addToAggr together with the thread index.
        final List<Object> worstPropVals                              = Utils.<Object>newArrList(nt); /* per thread */
        for (int i = 0; i < nt; i++) {
            worstPropVals.add(ax.c.<MM_2R1W_B783>propMaxVal());
        }

        final List<Utils.fn1<Void,Integer>> closures                  = Utils.<Utils.fn1<Void,Integer>>newArrList();
        // Phase-one futures, kept in submission order so the collected closures, and thus their
        // round-robin assignment, follow stride order.
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideFuts     = Utils.<Future<RV<List<Utils.fn1<Void,Integer>>>>>newLinkedList();



        /* enumerate all reasonable strides */
        for (int pass = 0; pass < 1; pass++) {

            // The word count is rounded up with a step of 1 and a single bank is used, so the pass
            // covers one word/bank combination; if the bank-count constraint rejects one bank, the
            // diag records it and no strides are generated.
            Words wP = ArithUtils.<Words>ceil(w, 1);

            NumBanks numBanks = new NumBanks(1);
            if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }

            /* widen the data bits by the configured error-correction overhead */
            BitsStrider bPs = new BitsStrider(ax.ecc.hasECC() ?
                                              ArithUtils.<Bits>add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                              (ax.ecc.hasHEC() ? ArithUtils.<Bits>add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                               (ax.ecc.hasQEC() ? ArithUtils.<Bits>add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                (ax.ecc.hasOEC() ? ArithUtils.<Bits>add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                 (ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));
            // The overhead checks run in the order ECC, HEC, QEC, OEC, parity, so only the first
            // enabled scheme widens the width, and parity adds one bit. All strides of the widened
            // width are then enumerated, and the strider's diag is kept even when the list is
            // empty.
            RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPs);
            diag._addAll(bPStrides.diag());

            for (final Bits bP : bPStrides.rv()) {

                // Difference of D(bP) and D(b) scaled by 2000; for example b = 64 and bP = 72
                // gives 2000 × 8 = 16000.
                final Double gateCount = ArithUtils.<Double>mult(2000.0, ArithUtils.<Double, Bits>sub(AlgoUtils.D(bP), AlgoUtils.D(b)));


                // The submitted task does no generation itself; it returns a one-element closure
                // list with an empty diag, and the closure captures bP and gateCount for the later
                // run phase.
                strideFuts.add(
                        es.<RV<List<Utils.fn1<Void,Integer>>>>submit(
                                new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                                    public RV<List<Utils.fn1<Void,Integer>>> call() {

                                        List<Utils.fn1<Void,Integer>> taskClosures = Utils.<Utils.fn1<Void,Integer>>newArrList();
                                        Diag taskDiag = Diag.NEW_EMPTY();
                                        taskClosures.add(new Utils.fn1<Void,Integer>() {
                                            public Void invoke(Integer tidx) {

                                                // tidx is the index of the run task executing this
                                                // closure, so these reads pick that task's own
                                                // aggregator, diag and worst value.
                                                HashMap<Latency, Aggregator<MM_2R1W_B783>> threadAggr = aggrs.get(tidx);
                                                Diag               threadDiag = diags.get(tidx);
                                                Object        worstPropVal = worstPropVals.get(tidx);

                                                /* best values observed within this thread while generating macros
                                                 * for this particular stride */
                                                Object        bPvtNow = ax.c.<MM_2R1W_B783>propZeroVal();

                                                // The stride summary is built only when debug is
                                                // enabled; otherwise the trace messages below print
                                                // an empty stride.
                                                String stride = "";
                                                if (debug) {
                                                    stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
                                                    L.debug("Generating one stride for params: " + stride);
                                                }

                                                final int type1_n;
                                                final HashMap<Latency, List<MacroLike>> type1_s;
                                                {
                                                    /* create type1 */

                                                    type1_n = 1;

                                                    HashMap<Latency, List<MacroLike>> type1_s_;
                                                    if (type1_n != 0) {
                                                        // Sub-macros come from A_CM_2R1W for the rounded
                                                        // words wP and the stride width bP with the type1
                                                        // roles; the returned diag goes into this thread's
                                                        // diag whether or not pruning happens.
                                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2R1W_B783.this.A_CM_2R1W_INSTANCE
                                                            .getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R1W_B783.type1_roles));
                                                        type1_s_ = rv.rv();
                                                        // With efopt set, the sub-macro map is pruned
                                                        // against this thread's worst value, and the best
                                                        // value for this stride is replaced by the one
                                                        // returned.
                                                        if (efopt) {
                                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s_, type1_n);
                                                            type1_s_ = p1.first();
                                                            bPvtNow  = p1.second();
                                                        }
                                                        threadDiag._addAll(rv.diag());
                                                    } else {
                                                        List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                                                        list.add((MacroLike)null);
                                                        type1_s_ = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                                                    }
                                                    type1_s = type1_s_;
                                                }

                                                // An empty sub-macro map means this stride yields no
                                                // macros, so the closure exits with only the diag
                                                // already recorded.
                                                if (type1_s.size() == 0) {
                                                    if (trace) {
                                                        L.trace("Constructed 0 new macros for stride " + stride);
                                                    }
                                                    return null;
                                                }

                                                if (trace) {
                                                    L.trace("Constructed type1_s " + type1_s.size());
                                                }

                                                // Every sub-macro in every latency group becomes one
                                                // macro carrying the stride parameters, and
                                                // addToAggr files it in this thread's aggregator.
                                                for (List<MacroLike> type1_l : type1_s.values()) {
                                                    for (MacroLike type1 : type1_l) {
                                                        MM_2R1W_B783 m = new MM_2R1W_B783(algoRunner, ax,   // ax includes ecc
                                                                                          f, w, b, bP, wP, numBanks, 
                                                                                          gateCount,
                                                                                          type1, type1_n);
                                                        addToAggr(ax, threadAggr, m, propFn, worstPropVals, tidx);
                                                    } /* for type1 : type1_l */
                                                } /* for type1_l : type1_s */
                                                return null;
                                            } /* invoke() */
                                        });
                                        return RV.<List<Utils.fn1<Void,Integer>>>of(taskClosures, taskDiag);
                                    } /* call() */
                                })
                        ); /* submit() */
            }
        }

        // Waits on each phase-one future in order; get blocks until the task ends and rethrows a
        // failure as ExecutionException, and the second get on the same future returns the same
        // completed result.
        for (Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> it = strideFuts.iterator(); it.hasNext(); /* nop */) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = it.next();
            it.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }


        // Deals closures round-robin: with 5 closures and nt = 2, thread 0 gets closures 0, 2 and
        // 4 and thread 1 gets closures 1 and 3.
        List<List<Utils.fn1<Void,Integer>>> threadClosures = Utils.<List<Utils.fn1<Void,Integer>>>newArrList(nt);
        int idx = 0;
        for (int i = 0; i < nt; i++) {
            threadClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
        }
        for (Utils.fn1<Void,Integer> c : closures) {
            threadClosures.get(idx).add(c);
            idx = (idx + 1) % nt;
        }


        List<Future<Void>> runFuts = Utils.<Future<Void>>newLinkedList();
        // One run task per thread index, each invoking its closures one after another with its own
        // tidx.
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> tidxClosures = threadClosures.get(i);

            runFuts.add(
                    es.<Void>submit(
                            new Callable<Void>() {
                                public Void call() {
                                    for (Utils.fn1<Void,Integer> c : tidxClosures) {
                                        c.invoke(tidx);
                                    }
                                    return null;
                                }
                            } /* Callable */
                    )); /* submit() */
        } /* for 1..nt */

        // All run tasks must finish before merging, because the per-thread aggregators and diags
        // are still being written until then; a failed task surfaces here through get.
        for (Iterator<Future<Void>> it = runFuts.iterator(); it.hasNext(); /* nop */) {
            Future<Void> fut = it.next();
            it.remove();
            fut.get();
        } /* for run futs */

        // The merge is single-threaded: each per-thread aggregator is folded into aggr, the
        // per-thread diags join the stride-level diag, and aggrsToRes turns the merged aggregators
        // into the latency-keyed result.
        for (HashMap<Latency, Aggregator<MM_2R1W_B783>> threadAggr : aggrs) {
            addToAggr(ax, aggr, threadAggr);
        }
        for (Diag d : diags) { diag._addAll(d); }

        return aggrsToRes(aggr, diag);
    }

}
