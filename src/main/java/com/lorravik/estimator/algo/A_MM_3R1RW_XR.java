/*
 * Produces MM_3R1RW_XR macros by enumerating bank counts, word arrays and bit widths. For each
 * combination it pairs macro arrays (type1) with single macros (type2), both fetched from the
 * A_MM_3R1W_A90 instance. Results are cached per AlgoContext, and the cache loader first applies
 * any matching mode config. Generation runs on a fresh thread pool in two phases. First, one task
 * per accepted bank count enumerates the remaining strides and returns closures. Second, those
 * closures are dealt round-robin to nt workers, each of which writes only to its own per-index
 * aggregator, diag and worst-value slot; the slots are merged once all workers finish.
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

public final class A_MM_3R1RW_XR extends AlgoBase<MM_3R1RW_XR> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_3R1RW_XR.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Set only by the AlgoRunner constructor; the loader's result for a context is what getMacros
     * returns.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1RW_XR>>>> mem;
    /**
     * Single dependency instance that serves both the type1 array queries and the type2 macro
     * queries.
     */
    private final AlgoBase<MacroLike> A_MM_3R1W_A90_INSTANCE;

    /**
     * Leaves the cache and the dependency null, so getMacros works only on instances built with an
     * AlgoRunner.
     */
    public A_MM_3R1RW_XR() {this.mem = null; this.A_MM_3R1W_A90_INSTANCE = null;}
    public A_MM_3R1RW_XR(AlgoRunner algoRunner) {
        super(algoRunner);

        // cache.
        this.mem = this.algoRunner.newCache
                ("A_MM_3R1RW_XR", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1RW_XR>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_3R1RW_XR>>>
                    load(AlgoContext ax) {
                        // When no config matches mode, algorithm name and rdepth, the context goes
                        // to generation unchanged.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax))
                                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            // Reassigning ax changes only the context used for generation; the
                            // cache entry stays keyed by the original context.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }});

        // instances of dependencies.
        this.A_MM_3R1W_A90_INSTANCE = algoRunner.getAlgoInstance("A_MM_3R1W_A90");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_3R1RW_XR";
        PortCapability pc = PortCapability.portCap("3R1RW");
        List<String> tags = Utils.arrList("XR");
        List<String> deps = Utils.arrList(
                "A_MM_3R1W_A90");
        // Two entries, both 3R1W_A90 with role BASE, one for each of the type1 and type2 parts
        // combined into every macro.
        List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("3R1W_A90", new Roles("BASE")),
                new TypeProps("3R1W_A90", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_3R1RW_XR>>> getMacros(AlgoContext ax) {
        // The permission check runs before the cache lookup, so a rejected context never triggers
        // generation; any non-empty Diag counts as a rejection.
        Diag allowed = this.algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);

        return this.mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_3R1RW_XR>>>
    genMacrosByStriding(AlgoContext ax) {
        // Each cache load gets its own pool, which is shut down in finally even when generation
        // throws. Checked exceptions, including those from futures, are rethrown unchecked through
        // Throwables.propagate.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_3R1RW_XR>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_3R1RW_XR>>>
    genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt)
            throws Exception {

        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;

        final Utils.fn1<Object, MM_3R1RW_XR> propFn = ax.c.getPropFn((MM_3R1RW_XR) null, true);

        final HashMap<Latency, Aggregator<MM_3R1RW_XR>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // per thread accumulators.
        final List<HashMap<Latency, Aggregator<MM_3R1RW_XR>>> aggrs = Utils.newArrList(nt);
        for (int i=0; i<nt; i++) { aggrs.add(new HashMap<>()); }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i=0; i<nt; i++) { diags.add(Diag.NEW_EMPTY()); }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each worker's worst value starts at propMaxVal() and is handed to the efopt pruning and
        // to addToAggr along with its index.
        for (int i=0; i<nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }

        // list of closures constructed in first pass, to be evaluated in 2nd pass.
        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
        // The loop body runs once, with pass 0.
        for (int pass = 0; pass < 1; pass++) {

            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
            final RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());

            for (final BankCount n: n_strides.rv()) {
                final NumBanks numBanks = new NumBanks(n);
                // Each rejected count adds BCL_NEVER_SATISFIED and is skipped, so no task is
                // submitted for it.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;
                }
                // Equals 2*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf),
                // computed once per bank count outside the task; for example, n=2, b=32, f=1000
                // gives 2*5598.197 ≈ 11196.39.
                final Double gateCount = ArithUtils.mult(2.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
                rvFuts.add
                    (es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                        @Override
                        public RV<List<Utils.fn1<Void, Integer>>> call() {
                            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                            Diag diag = Diag.NEW_EMPTY();

                            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                            final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                            diag._addAll(ws_strides.diag());

                            for (final WordsArray ws: ws_strides.rv()) {
                                // wP, the largest entry of the array, is the word count later used
                                // for the type2 query.
                                final Words wP = ws.max();
                                // The width starts at b+1 and adds check bits from ECC_BITS,
                                // HEC_BITS, QEC_BITS or OEC_BITS of b+1, tried in that order.
                                // Parity adds a single bit instead, and with none of these the
                                // width stays at b+1. For example, b=32 with parity gives 34.
                                BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(b,1),AlgoUtils.ECC_BITS(ArithUtils.add(b,1))).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(b,1),AlgoUtils.HEC_BITS(ArithUtils.add(b,1))).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(b,1),AlgoUtils.QEC_BITS(ArithUtils.add(b,1))).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(b,1),AlgoUtils.OEC_BITS(ArithUtils.add(b,1))).getValue() : ax.ecc.hasParity() ? ArithUtils.add(b,1).getValue()+1 : ArithUtils.add(b,1).getValue());
                                    RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                                    diag._addAll(bP_strides.diag());

                                for (final Bits bP: bP_strides.rv()) {
                                    closures.add(new Utils.fn1<Void, Integer>() {
                                        @Override
                                        public Void invoke(Integer tidx) {

                                            HashMap<Latency, Aggregator<MM_3R1RW_XR>> aggr = aggrs.get(tidx);
                                            Diag diag = diags.get(tidx);

                                            Object worstPropVal = worstPropVals.get(tidx);
                                            // bPVTNow starts at propZeroVal(), and the value
                                            // returned by the type1 pruning is carried into the
                                            // type2 pruning.
                                            Object bPVTNow = ax.c.propZeroVal();

                                            String stride = "";
                                            if (debug) {
                                                stride = Utils.summaries(f, w, b, 
                                                                    n, ws, bP, wP, 
                                                                    numBanks, gateCount).toString();
                                                L.debug("Generating one stride for params: " + stride);
                                            }

                                            int type1_n = 1;
                                            HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                if (type1_n != 0)  {
                    // type1 asks for macro arrays over the whole word array ws with type1_roles;
                    // type2 below asks for plain macros over the single width wP with type2_roles.
                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                        A_MM_3R1W_A90_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(f, ws, bP, MM_3R1RW_XR.type1_roles, numBanks));
                    type1_s = rv.rv();
                    // With efopt on, candidates are filtered against this worker's worst value,
                    // and the running best value is returned alongside the filtered map.
                    if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                            removeWorserTypesNCalcBestPropVal(
                                    ax.c,
                                    bPVTNow, worstPropVal,
                                    type1_s, type1_n);
                        type1_s = p1.first(); bPVTNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                } else {
                    List<MacroArray<MacroLike>> typeList = Utils.newArrList(1);
                    typeList.add(null);
                    type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), typeList);
                }
                // An empty type1 map means no combination can form, so the closure returns before
                // querying type2.
                if (type1_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                }
                if (trace) L.trace("Constructed type1_s " + type1_s.size());

                int type2_n = 1;
                HashMap<Latency, List<MacroLike>> type2_s = null;
                if (type2_n != 0) {
                    RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_MM_3R1W_A90_INSTANCE.getMacros(ax.assocFWB_A_MM(f, wP, bP, MM_3R1RW_XR.type2_roles, numBanks));
                    type2_s = rv.rv();
                    if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                            removeWorserTypesNCalcBestPropVal(
                                    ax.c,
                                    bPVTNow, worstPropVal,
                                    type2_s, type2_n);
                        type2_s = p1.first(); bPVTNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                } else {
                    List<MacroLike> typeList = Utils.newArrList(1);
                    typeList.add(null);
                    type2_s = Utils.hashMap(Latency.ZERO, typeList);
                }
                if (type2_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                }
                if (trace) L.trace("Constructed type2_s " + type2_s.size());

                // Cross product of all type1 arrays and all type2 macros across their latency
                // keys; 3 arrays and 4 macros yield 12 macros.
                for (List<MacroArray<MacroLike>> type1_l: type1_s.values()) {
                    for (MacroArray<MacroLike> type1: type1_l) {
                        for (List<MacroLike> type2_l: type2_s.values()) {
                            for (MacroLike type2: type2_l) {
                                MM_3R1RW_XR macro =
                                    new MM_3R1RW_XR(algoRunner,
                                            ax,
                                            f, w, b, n, ws, bP, wP,
                                            numBanks, gateCount,
                                            type1, type1_n,
                                            type2, type2_n);
                                // add to partial aggregation.
                                addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                            }

                        }
                    }
                }
                return null;
            }});
                            }

                        }

                        return RV.of(closures, diag);
                    }
                }));
            }
        }
        // Futures are drained in submission order, so closures keep bank-count order; a failed
        // task surfaces here as an ExecutionException.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = rvFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // do 2nd pass
        final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        {
            // Round-robin dealing: with nt=4 and 10 closures, workers 0 and 1 get 3 each, and
            // workers 2 and 3 get 2 each.
            int k = 0;
            for (int i=0; i<nt; i++) lClosures.add(new ArrayList<>());
            for (Utils.fn1<Void, Integer> c: closures) {
                lClosures.get(k).add(c); k = (k+1)%nt;
            }
        }
        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i=0; i<nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            // One task per worker index, so each per-index slot is written by a single thread.
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c: cs) c.invoke(tidx);
                    return null;
                }}));
        }
        // All workers must finish before the merge below reads their slots; any failure propagates
        // first.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next(); iter1.remove();
            fut.get();
        }

        // merge per thread aggregations.
        for (HashMap<Latency, Aggregator<MM_3R1RW_XR>> partAggr: aggrs) {
            addToAggr(ax, aggr, partAggr);
        }
        for (Diag partDiag: diags) diag._addAll(partDiag);

        return aggrsToRes(aggr, diag);
    }
}
