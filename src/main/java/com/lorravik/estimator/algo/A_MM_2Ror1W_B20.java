/*
 * Generates candidate MM_2Ror1W_B20 macros for an AlgoContext by striding over bank counts and
 * physical bit widths, builds each candidate from A_CM_1RW sub-macros, and caches the result per
 * context, grouped by latency. getMacros checks permission first, then goes to the Guava cache,
 * whose loader may merge a mode-specific AlgoConfig into the context before striding. Striding
 * runs in two pooled phases. In the first, one task per accepted bank count builds a closure for
 * every bit-width stride. In the second, the closures are dealt round-robin to per-thread tasks,
 * and each closure reads the per-thread aggregator, Diag and worst-property slot at its task's
 * index; these are merged into one result at the end.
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
 * Results are maps from Latency to candidate lists, and each carries a Diag that records why
 * strides or whole contexts produced nothing.
 */
public final class A_MM_2Ror1W_B20 extends AlgoBase<MM_2Ror1W_B20> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_2Ror1W_B20.class);
    /**
     * Both log flags are read once, when the class loads. Changing the log level at runtime
     * therefore does not switch the debug stride summaries or trace messages here on or off.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memo of complete striding results for each context. It is filled by the loader built in the
     * AlgoRunner constructor, so an equal AlgoContext key reuses one result instead of running the
     * thread pools again.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_B20>>>>
                        mem;
    /**
     * Generator for the A_CM_1RW sub-macros that every candidate is built from. It is looked up by
     * the same name that algoProps lists as a dependency.
     */
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

    /**
     * Leaves the cache and the sub-macro generator null. getMacros dereferences the cache, so only
     * an instance built with an AlgoRunner can produce macros.
     */
    public A_MM_2Ror1W_B20() {
        this.mem = null;
        this.A_CM_1RW_INSTANCE = null;
    }

    public A_MM_2Ror1W_B20(final AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = algoRunner
                    .<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_B20>>>>
                        newCache("A_MM_2Ror1W_B20",
                                        false,
                                        new CacheLoader<AlgoContext,
                                                RV<HashMap<Latency, List<MM_2Ror1W_B20>>>
                                            >() {
                @Override
                public RV<HashMap<Latency, List<MM_2Ror1W_B20>>> load(
                                                                    AlgoContext ax
                                                                        ) {
                    //Use a algo-specific algoconfig instead of the the passed one.
                    AlgoConfig ac = ModeConfig
                                    .getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    // With no mode-specific config, the context is strided exactly as passed.
                    if (ac != null) {
                        // A context the config rejects yields an empty map tagged
                        // ALGO_CONFIG_FILTERED, and the cache keeps that empty result for this
                        // key.
                        if (!ac.algoContextOk(ax)) {
                            return RV
                                    .of(new HashMap<>(),
                                        Diag
                                            .of(Diag
                                                    .Msg
                                                    .ALGO_CONFIG_FILTERED));
                        }
                        // The cache key stays the caller's original ax; only the generation below
                        // sees the merged context.
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return A_MM_2Ror1W_B20.this
                                .genMacrosByStriding(ax);
                }
            });
        this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    }


    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_2Ror1W_B20";
        // The 2Ror1W capability, the A_CM_1RW dependency and the 1RW BASE type props describe the
        // sub-macro generator fetched in the constructor, so they must change together with it.
        PortCapability pc = PortCapability.portCap("2Ror1W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_1RW");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2Ror1W_B20>>> getMacros(AlgoContext ax) {
        // Permission is checked before the cache, so a disallowed context returns its Diag without
        // loading or storing anything.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_2Ror1W_B20>>(), allowed);
        }
        // The first use of ax runs the loader. Any exception from striding surfaces here as an
        // unchecked exception.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_2Ror1W_B20>>> genMacrosByStriding(
                                            AlgoContext ax) {
        // Each load creates its own pool and shuts it down afterwards. nt, the pool's thread
        // count, sizes every per-thread list in the worker method.
        Pair<ExecutorService, Integer> pair =
                            AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_2Ror1W_B20>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions, including task failures wrapped by Future.get, are rethrown
            // unchecked so the cache loader can pass them on. The finally block shuts the pool
            // down on success and on failure.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_2Ror1W_B20>>> genMacrosByStriding(
                                            final AlgoContext ax,
                                            ExecutorService executor,
                                            final int threadCount
                                            ) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efOpt = ax.efopt;
        final fn1<Object, MM_2Ror1W_B20> propFn =
                                                ax.c.getPropFn((MM_2Ror1W_B20) null, true);
        final HashMap<Latency, Aggregator<MM_2Ror1W_B20>> aggr =
                                Utils.<Latency, Aggregator<MM_2Ror1W_B20>>newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // Slot i of aggrs, diags and worstPropVals is read by the closures run in the phase-two
        // task given index i. That lets one task's closures share their own aggregator and Diag.
        final List<HashMap<Latency, Aggregator<MM_2Ror1W_B20>>> aggrs =
                                                Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_2Ror1W_B20>>());
        }
        final List<Diag> diags = Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> worstPropVals = Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            // Every thread's worst property value starts at propMaxVal. This is the bound first
            // handed to removeWorserTypesNCalcBestPropVal when efOpt is set.
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

        // Runs a single pass. A bank count that bcl rejects is skipped with BCL_NEVER_SATISFIED,
        // and the other bank counts still get their tasks.
        for (int pass = 0; pass < 1; pass++) {
            // DP: Banks
            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
            // Bank-count strides run from 1 up to ax.bcl.max(0), as the strider factory picks
            // them. The factory's diagnostics are kept even when no stride is accepted.
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory()
                                            .<BankCount>getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
                // wP comes from ArithUtils.ceil of w over the bank count n. It is wP, not w, that
                // the sub-macros are sized for.
                final Words wP = ArithUtils.ceil(w, n);
                final NumBanks numBanks = new NumBanks(n);
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Phase one: each task only builds closures. Nothing is aggregated until every
                // task's closure list has been collected.
                futs.add(executor.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<fn1<Void, Integer>>> call() {
                        List<fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();
                        // DP: Inner Cell Stridings
                        // Bit width is the data bits plus the check bits of the one ECC mode
                        // set, checked in this order; parity adds a single bit.
                        BitsStrider bP_s = new BitsStrider(
                                            ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                            : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                            : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                            : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                            : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                        // Bit-width strides start from the overhead-adjusted width. Each stride
                        // yields one closure, so the closure count is the sum of bit strides over
                        // all accepted bank counts.
                        RV<List<Bits>> bP_strides = algoRunner.getStriderFactory()
                                                    .<Bits>getAllStrides(bP_s);
                        diag._addAll(bP_strides.diag());
                        // gateCount charges 2000 for each unit of D(bP) above D(b). If D gives the
                        // bit count, a bP of 72 over a b of 64 gives 16000, and a bP equal to b
                        // gives zero.
                        for (Bits bP : bP_strides.rv()) {
                            //B mux area
                            Double gateCount = ArithUtils.mult((double) 2000,
                                        ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
                            //Final Construction and Aggregation
                            closures.add(new fn1<Void, Integer>() {
                                @Override
                                public Void invoke(Integer threadIdx) {
                                    // A closure takes state only at the index it is invoked with,
                                    // so its results land in the slot of whichever phase-two task
                                    // runs it.
                                    HashMap<Latency, Aggregator<MM_2Ror1W_B20>> aggr =
                                                        aggrs.get(threadIdx);
                                    Diag diag = diags.get(threadIdx);
                                    Object worstPropVal = worstPropVals.get(threadIdx);

                                    // bPVTNow starts at propZeroVal. With efOpt it is replaced by
                                    // the value returned alongside the filtered type map.
                                    Object bPVTNow = ax.c.propZeroVal();
                                    String stride = "";
                                    // The stride summary is only built when debug is on; otherwise
                                    // the trace messages print an empty stride.
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b,
                                                                n, bP, wP, numBanks, gateCount)
                                                        .toString();
                                        L.debug("Generating one stride for params: "
                                                                        + stride);
                                    }

                                    // Two A_CM_1RW sub-macros per bank: a bank count of 4 gives a
                                    // type1_n of 8. That count goes both to the pruning step and
                                    // into every macro.
                                    final int type1_n = n.intValue() * 2;
                                    HashMap<Latency, List<MacroLike>> type1_s;
                                    {
                                        // A zero count is modelled as a single null sub-macro at
                                        // zero latency, so the loop below still builds exactly one
                                        // macro for the stride.
                                        if (type1_n != 0) {
                                            // Sub-macros are requested at the per-bank word count
                                            // wP and the padded width bP, with the type1 roles.
                                            RV<HashMap<Latency, List<MacroLike>>>
                                                    rv = A_CM_1RW_INSTANCE
                                                        .getMacros(
                                                            ax.assocFWB_A_CM(f, wP, bP,
                                                                    MM_2Ror1W_B20.type1_roles));

                                            type1_s = rv.rv();
                                            // With efOpt, the sub-macro map is passed through
                                            // removeWorserTypesNCalcBestPropVal with this thread's
                                            // worstPropVal and type1_n, and the returned map
                                            // replaces it.
                                            if (efOpt) {
                                                Pair<HashMap<Latency, List<MacroLike>>, Object>
                                                        p1 = removeWorserTypesNCalcBestPropVal(
                                                                                ax.c,
                                                                                bPVTNow,
                                                                                worstPropVal,
                                                                                type1_s,
                                                                                type1_n);
                                                type1_s = p1.first();
                                                bPVTNow = p1.second();
                                            }
                                            // Sub-macro diagnostics go into this thread's Diag,
                                            // which is merged into the result after phase two.
                                            diag._addAll(rv.diag());
                                        } else {
                                            List<MacroLike> list = Utils.newArrList(1);
                                            list.add(null);
                                            type1_s = Utils.hashMap(Latency.ZERO, list);
                                        }
                                    }
                                    // An empty map, whether nothing came back or efOpt filtering
                                    // removed every entry, ends this stride without building a
                                    // macro.
                                    if (type1_s.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride "
                                                            + stride);
                                        }
                                        return null;
                                    } else if (trace) {
                                        L.trace("Constructed type1_s " + type1_s.size());
                                    }
                                    // Builds one macro for each surviving sub-macro across all
                                    // latencies. addToAggr is given the whole worstPropVals list
                                    // plus the thread index, not the local copy read above.
                                    for (List<MacroLike> type1_l : type1_s.values()) {
                                        for (MacroLike type1 : type1_l) {
                                            MM_2Ror1W_B20 m = new
                                                MM_2Ror1W_B20(algoRunner,
                                                                                                ax,
                                                                                                f,
                                                                                                w,
                                                                                                b,
                                                                                                n,
                                                                                                bP,
                                                                                                wP,
                                                                                                numBanks,
                                                                                                gateCount,
                                                                                                type1,
                                                                                                type1_n
                                                                                                );

                                            addToAggr(ax,
                                                                                                aggr,
                                                                                                m,
                                                                                                propFn,
                                                                                                worstPropVals,
                                                                                                threadIdx
                                                                                                );
                                        } // type1_l
                                    } // type1_s
                                    return null;
                                }
                            });
                        }
                        return RV.<List<fn1<Void, Integer>>>of(closures, diag);
                    }
                }));
            }
        }
        // Futures are drained in submit order and removed as they are read. get blocks until the
        // task ends and rethrows any task failure wrapped in ExecutionException.
        for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter =
                            futs.iterator(); iter.hasNext();) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Closures are dealt round-robin. For example, 5 closures over 2 threads give lists
        // holding closures 0, 2, 4 and 1, 3, which balances the counts but not the cost of each
        // closure.
        List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);
        {
            int k = 0;
            for (int i2 = 0; i2 < threadCount; i2++) {
                lClosures.add(new ArrayList<fn1<Void, Integer>>());
            }
            for (fn1<Void, Integer> c : closures) {
                lClosures.get(k).add(c);
                k = (k + 1) % threadCount;
            }
        }

        // Phase two: task i runs its list in order with index i, so each slot of the per-thread
        // state is used by only that task.
        List<Future<Void>> futs2 = Utils.newLinkedList();
        for (int i2 = 0; i2 < threadCount; i2++) {
            final int tidx = i2;
            final List<fn1<Void, Integer>> cs = lClosures.get(tidx);
            futs2.add(executor.submit(new Callable<Void>() {
                @Override
                    public Void call() {
                        for (fn1<Void, Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }
                ));
        }
        // Every task is waited on before merging, so no per-thread map is read while a closure may
        // still be writing to it.
        for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) {
            Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }

        // The per-thread aggregators are folded into aggr and every Diag into diag, then
        // aggrsToRes turns them into the latency map that is returned and cached.
        for (HashMap<Latency, Aggregator<MM_2Ror1W_B20>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }
        return aggrsToRes(aggr, diag);
    }

}
