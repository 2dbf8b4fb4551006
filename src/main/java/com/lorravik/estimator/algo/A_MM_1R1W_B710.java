/*
 * Builds 1R1W memory macros by splitting the requested words across a range of bank counts,
 * widening the data bits for the selected error-correction mode, and asking the A_CM_1R1W
 * algorithm for component macros at each resulting shape. Results are cached per AlgoContext, and
 * a cache miss runs generation on a fresh thread pool in two phases. First, each bank count
 * becomes a task that turns every bits stride into a deferred closure. Then the closures are dealt
 * round-robin to nt workers, and each worker writes only to its own aggregator, Diag and
 * worst-property slot. The slots are merged once all workers finish.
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

public final class A_MM_1R1W_B710 extends AlgoBase<MM_1R1W_B710> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_B710.class);
    /**
     * Both flags are read once when the class loads, so later changes to the logger level do not
     * affect them.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Keyed by the context as the caller passed it; the loader may merge in mode configuration
     * before generating, but it stores the result under the unmerged key.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B710>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the dependency unset; getMacros and generation rely on the AlgoRunner
     * constructor.
     */
    public A_MM_1R1W_B710() {
        this.mem = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1W_B710(AlgoRunner algoRunner) {
        super(algoRunner);

        this.mem = this.algoRunner.newCache("A_MM_1R1W_B710",
                false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B710>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_1R1W_B710>>> load(AlgoContext ax) {
                        // With no AlgoConfig for this mode, size and depth, the context is used
                        // unchanged.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            // A rejected context yields an empty map carrying
                            // ALGO_CONFIG_FILTERED, and that empty result is cached like any
                            // other.
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });

        // Looked up by the same name that algoProps lists as a dependency; every closure uses it
        // to fetch component macros.
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1R1W_B710";
        PortCapability pc = PortCapability.portCap("1R1W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1W_B710>>> getMacros(AlgoContext ax) {
        // Any diagnostic from the permission check returns an empty result straight away, before
        // the cache is consulted or filled.
        Diag allowed = this.algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        return this.mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1R1W_B710>>> genMacrosByStriding(AlgoContext ax) {

        // Each cache miss gets its own pool of nt threads, which the finally block shuts down on
        // success and on failure alike; checked exceptions are rethrown unchecked.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();

        try {
            RV<HashMap<Latency, List<MM_1R1W_B710>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R1W_B710>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt)
            throws Exception {

        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efOpt = ax.efopt;

        // Property function that addToAggr uses to rank each generated macro.
        Utils.fn1<Object, MM_1R1W_B710> propFn = ax.c.getPropFn((MM_1R1W_B710) null, true);
        HashMap<Latency, Aggregator<MM_1R1W_B710>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Each worker index owns one aggregator, one Diag and one worst property value, so workers
        // never write to a shared map.
        List<HashMap<Latency, Aggregator<MM_1R1W_B710>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<>());
        }
        List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            // Each worker's worst value starts at the property maximum and is tightened as macros
            // are added.
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

        // Runs exactly once.
        for (int rep = 0; rep < 1; rep++) {
            // Strides bank counts from 1 up to the bank-count limit's maximum, with 0 passed to
            // max.
            BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nS);
            diag._addAll(nStrides.diag());

            for (BankCount n : nStrides.rv()) {
                // Per-bank word count handed to A_CM_1R1W together with the widened bits.
                Words wP = ArithUtils.ceil(w, n);
                NumBanks numBanks = new NumBanks(n);
                // Bank counts the limit rejects add BCL_NEVER_SATISFIED and submit no task.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();
                        // Starting width is the data bits plus check bits for the first mode
                        // found, in the order ECC, HEC, QEC, OEC; parity adds exactly one bit, so
                        // b = 32 with parity starts at 33.
                        BitsStrider bPs = new BitsStrider(
                                ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                : ax.ecc.hasParity() ? (b.getValue() + 1)
                                : b.getValue());
                        RV<List<Bits>> bPStrides = A_MM_1R1W_B710.this.algoRunner.getStriderFactory().getAllStrides(bPs);
                        diag._addAll(bPStrides.diag());

                        for (Bits bP : bPStrides.rv()) {
                            // Extra bits over the data width times 1000; for example bP = 39 and b
                            // = 32 give 7000.
                            Double gateCount = ArithUtils.mult(1000., ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

                            // The per-stride work is deferred into a closure that runs later on a worker thread.
                            closures.add(new Utils.fn1<Void, Integer>() {
                                @Override
                                public Void invoke(Integer tidx) {

                                    // tidx selects this worker's private slots.
                                    HashMap<Latency, Aggregator<MM_1R1W_B710>> aggr = aggrs.get(tidx);
                                    Diag diag = diags.get(tidx);
                                    Object worstPropVal = worstPropVals.get(tidx);
                                    // Best value seen for this stride; it is updated only when
                                    // efOpt pruning runs.
                                    Object bPVTNow = ax.c.propZeroVal();
                                    String stride = "";
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }
                                    // One component per bank, so the component count equals the
                                    // bank count.
                                    int type1N = n.intValue() * 1;
                                    HashMap<Latency, List<MacroLike>> type1S = null;
                                    if (type1N != 0) {
                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_B710.this.A_CM_1R1W_INSTANCE.getMacros(
                                                ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_B710.type1_roles));
                                        type1S = rv.rv();
                                        if (efOpt) {
                                            // Drops component candidates that cannot beat this
                                            // worker's worst kept value for type1N copies, and
                                            // returns the pruned map with an updated best value.
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1S, type1N);
                                            type1S = p1.first();
                                            bPVTNow = p1.second();
                                        }
                                        diag._addAll(rv.diag());
                                    } else {
                                        // A single null component at Latency.ZERO still lets one
                                        // macro be built when no components are needed.
                                        List<MacroLike> l = Utils.newArrList(1);
                                        l.add(null);
                                        type1S = Utils.hashMap(Latency.ZERO, l);
                                    }

                                    // With no components left, nothing is built for this stride.
                                    if (type1S.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride " + stride);
                                        }
                                        return null;
                                    }
                                    if (trace) {
                                        L.trace("Constructed type1_s " + type1S.size());
                                    }

                                    for (List<MacroLike> type1L : type1S.values()) {
                                        for (MacroLike type1 : type1L) {
                                            // One macro is built for every component candidate at
                                            // every latency.
                                            MM_1R1W_B710 m = new MM_1R1W_B710(A_MM_1R1W_B710.this.algoRunner, ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, type1N);
                                            // Receives the whole worst-value list plus tidx, so
                                            // only this worker's entry is read or changed.
                                            AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                        }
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

        // Waits for the stride tasks in submission order; a task that threw makes get throw, and
        // the outer method propagates that.
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter.hasNext();) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) {
            lClosures.add(new ArrayList<>());
        }
        // Round-robin distribution: 7 closures with nt = 3 give workers 3, 2 and 2 closures.
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            // Each worker runs its closures one after another with a fixed tidx, so no two tasks
            // ever touch the same slot.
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
        // being written until then.
        for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
            Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }

        // Folds each worker's aggregator into the combined one by latency.
        for (HashMap<Latency, Aggregator<MM_1R1W_B710>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        // Worker diagnostics join the stride-level diagnostics collected earlier.
        for (Diag d : diags) {
            diag._addAll(d);
        }

        // Converts the combined aggregators and diagnostics into the latency-to-macros result that
        // the cache stores.
        return aggrsToRes(aggr, diag);
    }
}
