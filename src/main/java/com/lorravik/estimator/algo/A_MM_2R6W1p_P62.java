/*
 * Generates 2R6W1p macros built from arrays of 1R1W macros supplied by A_CM_1R1W, trying every
 * combination of bank count, words array and widened bit width. getMacros screens the context with
 * the runner, then serves results from a per-runner cache; its loader applies any mode
 * configuration and calls the striding generator. Generation runs in two parallel phases on a pool
 * created for each call. One task per bank count enumerates closures; the closures are then dealt
 * round-robin to nt tasks, each writing only its own slot of per-thread aggregators, diagnostics
 * and worst property values, merged once all tasks finish.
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

public final class A_MM_2R6W1p_P62 extends AlgoBase<MM_2R6W1p_P62> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R6W1p_P62.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Results are cached per AlgoContext, so contexts the cache treats as equal reuse a single
     * generation; only the runner constructor creates the cache.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R6W1p_P62>>>> mem;

    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    public A_MM_2R6W1p_P62() {
        super();
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_2R6W1p_P62(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache
                (
                 "A_MM_2R6W1p_P62",
                 false
                 , new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R6W1p_P62>>>>() {
                     public RV<HashMap<Latency, List<MM_2R6W1p_P62>>> load(AlgoContext ax) {
                         // A configuration found for the mode, algorithm name and rdepth can
                         // reject the context, giving an empty map with ALGO_CONFIG_FILTERED that
                         // is cached like any other result. Otherwise it replaces the context with
                         // a merged one before generation; with no configuration the context is
                         // used as given.
                         AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                         if (ac != null) {
                             if (! ac.algoContextOk(ax)) {
                                 return RV.of(new HashMap<Latency, List<MM_2R6W1p_P62>>(), 
                                         Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                             }
                             ax = ac.mergedAlgoContext(ax);
                         }
                         return genMacrosByStriding(ax);
                     }
                 });
        // Looked up once here and then shared by every closure on every pool thread.
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_2R6W1p_P62";
        PortCapability pc = PortCapability.portCap("2R6W1p");
        List<String> tags = Utils.arrList("PSEUDO");
        List<String> deps = Utils.arrList(new String[] { "A_CM_1R1W"});
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R6W1p_P62>>> getMacros(AlgoContext ax) {
        // The permission check runs before the cache, so a refused context gets an empty map
        // carrying the refusal diagnostics and is never loaded or cached.
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if (! allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_2R6W1p_P62>>(), allowed);
        }
        return mem.getUnchecked(ax);
    }

    // Runs the striding generation on a fresh thread pool and shuts the pool down afterwards
    private RV<HashMap<Latency, List<MM_2R6W1p_P62>>> genMacrosByStriding(final AlgoContext ax) {
        // nt sets how many per-thread slots and phase-two tasks the generation uses.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_2R6W1p_P62>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones, including an ExecutionException from a failed task, in a
            // RuntimeException. The finally block still shuts the pool.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_2R6W1p_P62>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception
    {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;        
        final Utils.fn1<Object, MM_2R6W1p_P62> propFn = ax.c.getPropFn((MM_2R6W1p_P62) null, true);
        final HashMap<Latency, Aggregator<MM_2R6W1p_P62>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // Slot i of aggrs, diags and worstPropVals belongs to phase-two task i. Since exactly one
        // task runs with each index, these plain lists and maps are written without locking.
        final List<HashMap<Latency, Aggregator<MM_2R6W1p_P62>>> aggrs = Utils.newArrList(nt); 
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_2R6W1p_P62>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            // Each thread's worst property value starts at propMaxVal.
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        // The body runs exactly once.
        for (int pass = 0; pass < 1; pass++) {
            List<Future<RV<List<Utils.fn1<Void, Integer>>>>> fnFuts = Utils.newLinkedList();
            // Bank counts come from a strider built from 6 and the limit's max(0). Any count the
            // limit rejects adds BCL_NEVER_SATISFIED and gets no task.
            BankCountStrider n_s = new BankCountStrider(Integer.valueOf(6), ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
                NumBanks numBanks = new NumBanks(n);
                if (! ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Estimated gate count from bank count, width and frequency
                Double gateCount = ArithUtils.mult(Double.valueOf(1.3),
                        ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
                                ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
                                ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
                                ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
                                ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));
                // gateCount is 1.3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f). With n, b and f as 2, 32 and 100 that is 1.3 × 3826.23 ≈
                // 4974.1, computed once per bank count and shared by every macro built under it.
                Future<RV<List<Utils.fn1<Void, Integer>>>> fut = es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    // Phase one only enumerates work: it returns closures plus diagnostics, and no
                    // macros are built yet.
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();
                        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        diag._addAll(ws_strides.diag());
                        for (final WordsArray ws : ws_strides.rv()) {
                            // wP is the largest entry of the words array and is stored with every
                            // macro built from it.
                            final Words wP = ws.max();
                            // Widen the bit range for the error-correction or parity bits in use
                            BitsStrider bP_s = new BitsStrider(
                                    Integer.valueOf
                                    (
                                     ax.ecc.hasECC() ?
                                     ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                     :
                                     ax.ecc.hasHEC() ?
                                     ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                     :
                                     ax.ecc.hasQEC() ?
                                     ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                     :
                                     ax.ecc.hasOEC() ?
                                     ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                     :
                                     ax.ecc.hasParity() ?
                                     b.getValue() + 1
                                     :
                                     b.getValue()
                                    ));
                            // The ECC, HEC, QEC, OEC and parity checks are exclusive and taken in
                            // that order. With only parity and b = 32 the strider is built from
                            // 33; with none, from 32. Each bP it yields becomes one closure,
                            // giving one closure per (ws, bP) pair.
                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());
                            for (final Bits bP : bP_strides.rv()) {
                                // The closure captures n, ws, bP, wP, numBanks and gateCount and
                                // runs later in phase two, given the index of the task running it.
                                closures.add(new Utils.fn1<Void, Integer>() {
                                    @Override
                                    public Void invoke(Integer tidx) {
                                        // The closure reads only slot tidx of the shared lists,
                                        // which keeps threads apart.
                                        HashMap<Latency, Aggregator<MM_2R6W1p_P62>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);
                                        // bPvtNow starts at propZeroVal and is replaced by the
                                        // value the efopt pruning returns.
                                        Object bPvtNow = ax.c.propZeroVal();
                                        // stride is filled only when debug is enabled, so trace
                                        // lines show an empty string otherwise.
                                        String stride = "";
                                        if (debug) {
                                            stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }
                                        final int type1_n = 1;
                                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                        if (type1_n != 0) {
                                            // The A_CM_1R1W delegate is asked for macro arrays
                                            // matching this frequency, words array, widened width
                                            // and type1_roles; its results are grouped by lists of
                                            // latencies.
                                            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
                                                    A_CM_1R1W_INSTANCE.getMacroArrays
                                                    (ax.assocFWB_A_CM(f, ws, bP, MM_2R6W1p_P62.type1_roles));
                                            type1_s = rv.rv();
                                            // With efopt set, the delegate's arrays are filtered
                                            // against this thread's worst property value before
                                            // any macro is built.
                                            if (efopt) 
                                            {
                                                Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = 
                                                        removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
                                                type1_s = p1.first();
                                                bPvtNow = p1.second();
                                            } // efopt
                                            diag._addAll(rv.diag());
                                        } else {
                                            List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                                            l.add(null);
                                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                                        }
                                        // An empty map, whether from the delegate or from pruning,
                                        // ends the closure with no macros added.
                                        if (type1_s.size() == 0) {
                                            if (trace) {
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            }
                                            return null;
                                        }
                                        if (trace) L.trace("Constructed type1_s " + type1_s.size());
                                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                            for (MacroArray<MacroLike> type1 : type1_l) {
                                                // One macro is built per surviving array across all
                                                // latency groups and added to this thread's
                                                // aggregator. addToAggr also receives the full
                                                // worstPropVals list and tidx.
                                                MM_2R6W1p_P62 m = new MM_2R6W1p_P62(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n);
                                                addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                            }
                                        }
                                        return null;
                                    }});
                            }
                        }
                        return RV.of(closures, diag);
                    }});
                fnFuts.add(fut);
            }
            // Futures are drained in submission order, so closures keep bank-count order. get
            // blocks until the task ends and rethrows any failure wrapped in ExecutionException,
            // which aborts the generation.
            Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = fnFuts.iterator();
            while (iter.hasNext()) {
                Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
                iter.remove();
                closures.addAll(fut.get().rv());
                diag._addAll(fut.get().diag());
            }
            // Closures are dealt round-robin, with closure j going to list j % nt; 10 closures
            // over nt = 4 give lists of 3, 3, 2 and 2.
            List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
            int k = 0;
            for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
            for (Utils.fn1<Void, Integer> c: closures) {
                lClosures.get(k).add(c);
                k = (k + 1) % nt;
            }
            List<Future<Void>> futs = Utils.newLinkedList();
            for (int i = 0; i < nt; i++) {
                final int tidx = i;
                final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
                // Task i runs its list sequentially with tidx i, so each slot has a single writer.
                Future<Void> fut = es.submit(new Callable<Void>() {
                    public Void call() {
                        for (Utils.fn1<Void, Integer> c: cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }});
                futs.add(fut);
            }
            // Waiting on every future before merging makes the slot writes visible here, as
            // Future.get guarantees, and surfaces any closure failure.
            Iterator<Future<Void>> iter1 = futs.iterator();
            while (iter1.hasNext()) {
                Future<Void> fut = iter1.next();
                iter1.remove();
                fut.get();
            }
            // Per-thread aggregators and diagnostics are merged only after all tasks have
            // finished; the merged aggr then becomes the result.
            for (HashMap<Latency, Aggregator<MM_2R6W1p_P62>> a: aggrs) {
                addToAggr(ax, aggr, a);
            }
            for (Diag d: diags) diag._addAll(d);
        }
        return aggrsToRes(aggr, diag);
    }
}
