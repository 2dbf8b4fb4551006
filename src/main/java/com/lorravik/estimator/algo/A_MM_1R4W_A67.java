/*
 * Builds candidate 1R4W macros of the A67 kind for one AlgoContext by striding over bank counts,
 * per-bank word splits and padded bit widths. Each combination is crossed with one macro array and
 * two macro kinds fetched from the A_CM_2R2W algorithm. Results are memoized per context in a
 * runner-made cache whose loader may filter or merge the context through a mode-specific
 * AlgoConfig. Striding runs in two phases on a fresh thread pool: first, tasks per bank count turn
 * strides into closures; then the closures are dealt to nt workers, and each worker writes only to
 * its own slot of the per-worker maps, diagnostics and worst-property list. The slots are merged
 * once all workers finish.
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

/**
 * AlgoBase class implementing the 1R4W design A67.
 *
 */
public final class A_MM_1R4W_A67 extends AlgoBase<MM_1R4W_A67> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R4W_A67.class);
    /**
     * Levels are read once at class load, so later logger level changes do not toggle these
     * guards.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Null for instances built without a runner, so getMacros must only be called on the
     * runner-backed constructor's instances.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_A67>>>> mem;
    /**
     * Single dependency instance that supplies all three component kinds of each A67 macro.
     */
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    // Instance without a runner: no cache and no dependency instance
    public A_MM_1R4W_A67() {
        mem = null;
        A_CM_2R2W_INSTANCE = null;
    }

    // Instance backed by the runner's memoizing cache
    public A_MM_1R4W_A67(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache("A_MM_1R4W_A67", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_A67>>>>() {
                    // Loader run on a cache miss; a null config leaves the context unchanged.
                    public RV<HashMap<Latency, List<MM_1R4W_A67>>> load(AlgoContext ax) {
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax)) {
                                // A context the config rejects yields an empty map plus
                                // ALGO_CONFIG_FILTERED without any striding, and that empty result
                                // is cached too.
                                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            // Only the striding sees the merged context; the cache entry stays
                            // keyed by the original context passed to load.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });
        this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    protected AlgoProps algoProps() {
        String name = "A_MM_1R4W_A67";
        PortCapability pc = PortCapability.portCap("1R4W");
        List<String> tags = Utils.arrList("RL");
        List<String> deps = Utils.arrList("A_CM_2R2W");
        // Three 2R2W entries, first with role BASE and the other two UNDEFINED, one per component
        // kind the macro is assembled from.
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R2W", new Roles("BASE")),
                new TypeProps("2R2W", new Roles("UNDEFINED")),
                new TypeProps("2R2W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R4W_A67>>> getMacros(AlgoContext ax) {
        // Any content in the returned Diag means not allowed: the empty map is returned with that
        // Diag and the cache is bypassed.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        // getUnchecked runs the loader on a miss and rethrows checked loader failures as unchecked
        // exceptions.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1R4W_A67>>> genMacrosByStriding(AlgoContext ax) {
        // A new pool per cache miss, paired with its thread count nt, which sizes all per-worker
        // lists below.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first(); int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R4W_A67>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows RuntimeExceptions and Errors unchanged and wraps
            // checked ones, such as ExecutionException from a failed task, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and failure alike, so no pool outlives a single generation.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R4W_A67>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efopt = ax.efopt;
        // Property function handed to every addToAggr call; the null cast only selects the
        // overload for MM_1R4W_A67.
        Utils.fn1<Object, MM_1R4W_A67> propFn = ax.c.getPropFn((MM_1R4W_A67) null, true);

        // Final merged aggregator, filled only after every worker has finished.
        HashMap<Latency, Aggregator<MM_1R4W_A67>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // One latency map per worker index, so concurrent workers never add into the same map.
        List<HashMap<Latency, Aggregator<MM_1R4W_A67>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1R4W_A67>>());

        List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

        // Per-worker worst property value, seeded with propMaxVal; read by efopt pruning and given
        // to addToAggr along with the worker index.
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        // Linked list so each future can be removed cheaply as soon as its result is consumed.
        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> stridesFuts = Utils.newLinkedList();

        // Single pass over the bank-count strides
        for (int i = 0; i < 1; i++) {
            // Bank counts from 1 up to ax.bcl.max(0).
            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (BankCount n : n_strides.rv()) {
                // Tag bit width derived from the bank count; used as the width of the third
                // component.
                Bits p = AlgoUtils.TAG_BITS(n);
                NumBanks numBanks = new NumBanks(n);
                // Counts the bank-count limit rejects add BCL_NEVER_SATISFIED once each and
                // produce no task.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Computed as 2.4 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f) on the D() values; e.g. n=4, b=32, f=1000 gives 2.4 × 5749.2879
                // ≈ 13798.29.
                Double gateCount = ArithUtils.mult(2.4,
                        ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                                        ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                                        ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                                        ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
                // Phase one: one task per accepted bank count that only enumerates strides into
                // closures; no macros are built here.
                stridesFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();
                        // Splits w across the n banks under ax.bnkt; each resulting WordsArray is
                        // one stride.
                        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        diag._addAll(ws_strides.diag());
                        for (WordsArray ws : ws_strides.rv()) {
                            // The largest per-bank share, used as the word count for the second
                            // and third components.
                            Words wP = ws.max();
                            // Width padded by the first matching check scheme in the order ECC,
                            // HEC, QEC, OEC, parity (one extra bit, so 32 becomes 33); with none,
                            // b itself.
                            BitsStrider bP_s = new BitsStrider(
                                    ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                    ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                    ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                    ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                    ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());

                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());
                            for (Bits bP : bP_strides.rv()) {
                                // Each closure covers one (n, ws, bP) combination and runs later
                                // on whichever worker index it is dealt to.
                                closures.add(new Utils.fn1<Void, Integer>() {
                                    public Void invoke(Integer tidx) {
                                        HashMap<Latency, Aggregator<MM_1R4W_A67>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);

                                        // Running best property value across the three kinds; each
                                        // efopt pruning call receives it and returns the updated
                                        // value.
                                        Object bPVTNow = ax.c.propZeroVal();

                                        // The summary is built only when debug logging is on;
                                        // otherwise it stays empty in trace messages.
                                        String stride = "";
                                        if (debug) {
                                            stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                                            L.debug ("Generating one stride for params: " + stride);
                                        }


                                        int type1_n = 1;
                                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                        if (type1_n != 0) {
                                            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                                                    A_CM_2R2W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R4W_A67.type1_roles));
                                            type1_s = rv.rv();
                                            if (efopt) {
                                                // With efopt, the map and the running value are
                                                // replaced by the two parts of the pruning result,
                                                // measured against this worker's worst value.
                                                Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = p1.first();
                                                bPVTNow = p1.second();
                                            }
                                            // Dependency diagnostics go into this worker's own
                                            // Diag, not the shared one.
                                            diag._addAll(rv.diag());
                                        } else {
                                            List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1);
                                            l.add(null);
                                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                                        }
                                    	// An empty kind makes the cross product empty, so the
                                    	// closure stops here and skips requesting the later kinds.
                                    	if (type1_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                    		return null;
                                    	}
                                    	if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                        int type2_n = 2;
                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                        if (type2_n != 0) {
                                            // Second component: 2R2W macros of wP words at the
                                            // padded width bP.
                                            RV<HashMap<Latency, List<MacroLike>>> rv =
                                                    A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R4W_A67.type2_roles));
                                            type2_s = rv.rv();
                                            if (efopt) {
                                                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                type2_s = p1.first();
                                                bPVTNow = p1.second();
                                            }
                                            diag._addAll(rv.diag());
                                        } else {
                                            List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                                            l.add(null);
                                            type2_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                    	if (type2_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                    		return null;
                                    	}
                                    	if (trace) L.trace("Constructed type2_s " + type2_s.size());

                                        int type3_n = 3;
                                        HashMap<Latency, List<MacroLike>> type3_s = null;
                                        if (type3_n != 0) {
                                            // Third component: 2R2W macros of wP words at the tag
                                            // width p.
                                            RV<HashMap<Latency, List<MacroLike>>> rv =
                                                    A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R4W_A67.type3_roles));
                                            type3_s = rv.rv();
                                            if (efopt) {
                                                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                type3_s = p1.first();
                                                bPVTNow = p1.second();
                                            }
                                            diag._addAll(rv.diag());
                                        } else {
                                            List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                                            l.add(null);
                                            type3_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                    	if (type3_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                    		return null;
                                    	}
                                    	if (trace) L.trace("Constructed type3_s " + type3_s.size());

                                        // Full cross product over all latency groups; e.g. 2
                                        // arrays × 3 second-kind macros × 4 third-kind macros
                                        // build 24 macros.
                                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                            for (MacroArray<MacroLike> type1 : type1_l) {
                                                for (List<MacroLike> type2_l : type2_s.values()) {
                                                    for (MacroLike type2 : type2_l) {
                                                        for (List<MacroLike> type3_l : type3_s.values()) {
                                                            for (MacroLike type3 : type3_l) {
                                                                MM_1R4W_A67 m = new MM_1R4W_A67(algoRunner, ax,
                                                                        f, w, b,
                                                                        n, ws, bP, p, wP, numBanks, gateCount,
                                                                        type1, type1_n,
                                                                        type2, type2_n,
                                                                        type3, type3_n);
                                                                // Adds into this worker's own map, with tidx
                                                                // selecting its worst-property slot.
                                                                addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                });
                            }
                        }
                        return RV.of(closures, diag);
                    }
                }));
            }
        }
        // Waits for phase one in submission order; a failed task surfaces here as an
        // ExecutionException.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = stridesFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Round-robin dealing: closure j goes to list j % nt, so 7 closures on 3 workers give
        // lists of 3, 2 and 2; nt must be at least 1 once any closure exists.
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) {
            lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        }
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }


        // Phase two: one task per worker index, running its closures one after another with that
        // index, so each per-worker slot is touched by a single thread.
        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        // All workers must finish before the merge below reads their maps; any failure is rethrown
        // from get.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Folds the per-worker maps into the final aggregator; this is safe only after the wait
        // above.
        for (HashMap<Latency, Aggregator<MM_1R4W_A67>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }

        // Turns the latency-keyed aggregators and collected diagnostics into the returned result.
        return aggrsToRes(aggr, diag);
    }

}
