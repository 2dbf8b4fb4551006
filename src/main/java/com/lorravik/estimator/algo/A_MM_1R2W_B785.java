/*
 * Builds and caches 1R2W memory-macro candidates for one context, each made from exactly one
 * sub-macro obtained from the A_CM_1R2W algorithm. getMacros checks permission first, then reads a
 * per-context cache whose loader applies any mode-specific config filter and merge before
 * generating. Generation uses a fresh thread pool in two phases: tasks for each candidate bit
 * width build closures, then the closures run round-robin on threadCount workers. Each worker
 * writes into its own aggregator map, diag and worst-value slot, chosen by thread index. After
 * every worker finishes, the per-thread maps and diags are merged into one result.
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

public final class A_MM_1R2W_B785 extends AlgoBase<MM_1R2W_B785> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R2W_B785.class);
    /**
     * Both flags are computed once when the class loads, so changing the log level later does not
     * switch tracing or debug output on or off here.
     */
    private final static boolean trace = L.isTraceEnabled();
    private final static boolean debug = L.isDebugEnabled();

    /**
     * Maps each context to its latency-grouped macro lists; a loaded result, including a filtered
     * empty one, is kept and reused for equal contexts.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_B785>>>> mem;
    /**
     * Sub-algorithm that supplies the single inner macro of every candidate; it matches the
     * dependency declared in algoProps.
     */
    private final AlgoBase<MacroLike> A_CM_1R2W_INSTANCE;

    /**
     * Leaves both the cache and the sub-algorithm null, so getMacros and generation need the
     * runner-taking constructor.
     */
    public A_MM_1R2W_B785() {
        super();
        mem = null;
        A_CM_1R2W_INSTANCE = null;
    }

    public A_MM_1R2W_B785(final AlgoRunner algoRunner) {
        super(algoRunner);
        // The loader runs only on a cache miss; a config that rejects the context yields an empty
        // map tagged ALGO_CONFIG_FILTERED, and without a config the context is used unchanged.
        mem = this.algoRunner.newCache("A_MM_1R2W_B785", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_B785>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_1R2W_B785>>> load(AlgoContext ax) {
                        // use algo config to generate macros with specific characteristics
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                }
        );
        // Looked up after the cache is built, which is fine because the loader only reads this
        // field when it is invoked, after construction.
        A_CM_1R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R2W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1R2W_B785";
        PortCapability pc = PortCapability.portCap("1R2W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_1R2W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R2W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R2W_B785>>> getMacros(AlgoContext ax) {
        // Checking permission before touching the cache means a disallowed context never triggers
        // generation and gets an empty map carrying the reason.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        return mem.getUnchecked(ax);
    }


    private RV<HashMap<Latency, List<MM_1R2W_B785>>> genMacrosByStriding(AlgoContext ax) {
        // A new pool is created per cache load; the pair's second value is the worker count used
        // to size the per-thread state below.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R2W_B785>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Unchecked exceptions and errors pass through as they are, checked ones are wrapped;
            // the finally block shuts the pool down on both success and failure.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R2W_B785>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService executor, final int threadCount) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;

        final Utils.fn1<Object, MM_1R2W_B785> propFn = ax.c.getPropFn(null, true);
        // initialization and declaration
        final HashMap<Latency, Aggregator<MM_1R2W_B785>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // the following collections are indexed by a tidx of the corresponding closure
        final List<HashMap<Latency, Aggregator<MM_1R2W_B785>>> aggrs
                = Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            aggrs.add(new HashMap<>());
        }
        final List<Diag> diags = Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        // Each worker's worst property value starts at the model's maximum and is passed along
        // when its macros are added.
        final List<Object> worstPropVals = Utils.newArrList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            worstPropVals.add(ax.c.propMaxVal());
        }

        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter;
        {
            final
            List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

            // wP: a single row configuration with one bank
            for (int unused = 0; unused < 1; unused++) {
                Words wP = ArithUtils.ceil(w, 1);
                NumBanks numBanks = new NumBanks(1);
                // If one bank is not accepted, only BCL_NEVER_SATISFIED is recorded and no task is
                // submitted, so the result is empty apart from diagnostics.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // bP
                BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                        : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                        : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                        : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                        : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                // Every width the strider factory yields gets its own task below, and the
                // factory's diagnostics are kept.
                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                for (Bits bP : bP_strides.rv()) {
                    // gate count grows with the bits added on top of the data width
                    Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
                    // The task only wraps the work in a closure; the real generation happens
                    // later, when the closure is invoked with a worker index.
                    futs.add(executor.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                        @Override
                        public RV<List<Utils.fn1<Void, Integer>>> call() {
                            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                            Diag diag = Diag.NEW_EMPTY();
                            closures.add(new Utils.fn1<Void, Integer>() {
                                @Override
                                public Void invoke(Integer threadIdx) {
                                    HashMap<Latency, Aggregator<MM_1R2W_B785>> aggr
                                            = aggrs.get(threadIdx);
                                    Diag diag = diags.get(threadIdx);
                                    Object worstPropVal = worstPropVals.get(threadIdx);
                                    Object bPVTNow = ax.c.propZeroVal();

                                    String stride = "";
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }

                                    HashMap<Latency, List<MacroLike>> type1_s;
                                    // a single instance of the type1 macro is used
                                    int type1_n = 1;
                                    if (type1_n != 0) {
                                        // The inner macro is requested at this candidate's row
                                        // count wP and physical width bP with the type1 roles.
                                        RV<HashMap<Latency, List<MacroLike>>> result = A_CM_1R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R2W_B785.type1_roles));
                                        type1_s = result.rv();
                                        // With efopt set, sub-macros judged worse than this
                                        // worker's current worst value are dropped before any
                                        // macro is built.
                                        if (efopt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                            type1_s = pair.first();
                                            bPVTNow = pair.second();
                                        }
                                        diag._addAll(result.diag());
                                    } else {
                                        List<MacroLike> list = Utils.newArrList(1);
                                        list.add(null);
                                        type1_s = Utils.hashMap(Latency.ZERO, list);
                                    }

                                    // No usable sub-macro means this stride contributes nothing,
                                    // so the closure ends without touching the aggregator.
                                    if (type1_s.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride " + stride);
                                        }
                                        return null;
                                    }
                                    if (trace) {
                                        L.trace("Constructed type1_s " + type1_s.size());
                                    }

                                    // One candidate is built per sub-macro across every latency
                                    // group and added to this worker's own aggregator.
                                    for (List<MacroLike> type1_l : type1_s.values()) {
                                        for (MacroLike type1 : type1_l) {
                                            MM_1R2W_B785  macro = new MM_1R2W_B785(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
                                            addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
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

            // turn the future list of one-sized lists into a single list
            iter = futs.iterator();
            while (iter.hasNext()) {
                Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
                iter.remove();
                closures.addAll(fut.get().rv());
                diag._addAll(fut.get().diag());
            }
        }

        // distribute the closures round-robin over the threads and run them
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);
        // Closures are dealt round-robin, e.g. five closures on two workers give worker 0 closures
        // 0, 2, 4 and worker 1 closures 1, 3.
        int k = 0;
        for (int i=0; i< threadCount; i++) {
            lClosures.add(new ArrayList<>());
        }
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % threadCount;
        }

        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i=0; i<threadCount; i++) {
            // Worker i invokes each of its closures with i, so they all select slot i of the
            // per-thread lists.
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(executor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }

            }));
        }

        // All workers must finish before merging, since the merge reads the per-thread maps they
        // fill.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Per-thread aggregators are folded into the single map, then every worker's diagnostics
        // are appended to the shared diag.
        for (HashMap<Latency, Aggregator<MM_1R2W_B785>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }
        // The merged aggregators and collected diagnostics become the latency-grouped result that
        // the cache stores.
        return aggrsToRes(aggr, diag);
    }
}
