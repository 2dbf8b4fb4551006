/*
 * Generates candidate MM_1R6M_M61 macros for an AlgoContext and groups them by latency, caching
 * each context's result. Bank counts and then words arrays are enumerated through the runner's
 * strider factory. For each pair, two sets of 1R1W macro arrays are fetched from A_CM_1R1W: one at
 * the context's bit width and one at a width derived from the words array. Each pairing of one
 * array from each set becomes a macro. Work runs on a fresh pool in two phases. First, one task
 * per bank count produces closures. Then the closures are dealt to nt workers, and each worker
 * writes only to its own per-thread aggregator, diag and worst-value slot; these are merged once
 * every worker has finished.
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
import com.lorravik.estimator.algo.common.BankCountStrider;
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

import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.bits;
import static com.lorravik.estimator.algo.common.AlgoUtils.lg;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;

public final class A_MM_1R6M_M61 extends AlgoBase<MM_1R6M_M61> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R6M_M61.class);
    /**
     * Both flags are read once when the class loads, so changing the log level later does not
     * switch this class's debug or trace output on or off.
     */
    private final static boolean trace = L.isTraceEnabled();
    private final static boolean debug = L.isDebugEnabled();

    /**
     * Memoizes results per AlgoContext; the loader stores filtered (empty) results too, so a
     * filtered context is not re-evaluated on a later call.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R6M_M61>>>> mem;
    /**
     * Supplies the 1R1W macro arrays for both sub-macro types; resolved by name in the
     * runner-taking constructor.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    @SuppressWarnings("unused")
    public A_MM_1R6M_M61() {
        super();
        this.mem = (Cache)null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R6M_M61(final AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = this.algoRunner.newCache("A_MM_1R6M_M61", false,
                                            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R6M_M61>>>>() {
                                                @Override
                                                public RV<HashMap<Latency, List<MM_1R6M_M61>>> load(AlgoContext ax) {
                                                    // The config is looked up by mode, algorithm name
                                                    // and rdepth; a null config means the context is
                                                    // used unchanged.
                                                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                                    if(ac != null) {
                                                        if (!ac.algoContextOk(ax)) {
                                                            // A context the config rejects yields an empty
                                                            // latency map carrying ALGO_CONFIG_FILTERED instead
                                                            // of running any generation.
                                                            return RV.of(new HashMap<Latency, List<MM_1R6M_M61>>(),
                                                                         Diag.of(ALGO_CONFIG_FILTERED));
                                                        }
                                                        // Generation runs on the merged context, but the
                                                        // cache entry stays keyed by the original context
                                                        // passed to load.
                                                        ax = ac.mergedAlgoContext(ax);
                                                    }
                                                    return genMacrosByStriding(ax);
                                                }
                                            });
        // Looked up under the same name declared as a dependency in algoProps.
        A_CM_1R1W_INSTANCE = this.algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps () {
        String name = "A_MM_1R6M_M61";
        PortCapability pc = PortCapability.portCap("1R6M");
        List<String> tags = Utils.arrList("MALLOC");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                                                  new TypeProps("1R1W", new Roles("UNDEFINED")));
        // The four arguments after the name carry the 1R6M port capability, the MALLOC tag, the
        // A_CM_1R1W dependency and two 1R1W TypeProps with roles BASE and UNDEFINED.
        AlgoProps ans = new AlgoProps(name, pc, true, tags, deps, typeProps);
        return ans;
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R6M_M61>>> getMacros(AlgoContext ax) {
        // The permission check runs before the cache on each call, so a disallowed context never
        // loads or stores a cache entry and gets an empty map with the runner's diag.
        Diag allowed = this.algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1R6M_M61>>(), allowed);
        }
        // getUnchecked runs the loader on a miss; an exception thrown while loading reaches the
        // caller wrapped in an unchecked exception.
        return this.mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency,List<MM_1R6M_M61>>> genMacrosByStriding (AlgoContext ax) {
        // Each cache miss gets its own pool, and nt is the worker count the helper reports for it.
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R6M_M61>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions, such as ExecutionException from a failed task, are rethrown
            // unchecked; the finally block shuts the pool down whether generation succeeded or
            // failed.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency,List<MM_1R6M_M61>>> genMacrosByStriding (AlgoContext ax,
                                                                        ExecutorService es,
                                                                        final int nt) throws Exception {
        // Consider all combinations of bank counts and words arrays.
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;

        final fn1<Object,MM_1R6M_M61> propFn = ax.c.getPropFn((MM_1R6M_M61)null, true);
        // Final latency-keyed aggregator, filled only after every worker has finished, by merging
        // the per-thread aggregators.
        HashMap<Latency,Aggregator<MM_1R6M_M61>> aggr = newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // The three per-thread lists are filled to size nt before any task starts and are never
        // resized afterwards; a closure reads or writes only the slot at the tidx it is invoked
        // with.
        final List<HashMap<Latency,Aggregator<MM_1R6M_M61>>> aggrs = newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            aggrs.add(new HashMap<Latency,Aggregator<MM_1R6M_M61>>());
        }
        final List<Diag> diags = newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> worstPropVals = newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            // Each thread's worst property value is seeded from propMaxVal() and handed to
            // addToAggr together with the list and the thread index.
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<fn1<Void,Integer>> closures = newArrList();
        List<Future<RV<List<fn1<Void,Integer>>>>> closureFuts = newLinkedList();

        // The loop body runs exactly once.
        for(int pass=0; pass < 1; ++pass) {
            BankCountStrider nStrider = new BankCountStrider(6, ax.bcl.max(0));
            // Diagnostics from the strider are kept even when it yields no bank counts.
            RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
            for (final BankCount n : nStrides.rv()) {
                final NumBanks numBanks = new NumBanks(n);
                // A bank count that ax.bcl rejects adds BCL_NEVER_SATISFIED and spawns no task, so
                // its words arrays are never enumerated.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(BCL_NEVER_SATISFIED);
                    continue;
                }
                // Computes 3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f). For D values n=2, b=16, f=100 the sum is 1535.1794 + 73.016 +
                // 971.538 + 39.037 + 98.443 = 2717.213, giving about 8151.64. It depends only on
                // n, b and f, so every words array under this bank count shares it.
                final Double gateCount =
                    mult( 3.
                       , add(add(add(add(1535.1794
                                        , mult(36.50803, D(n)))
                                    , mult(60.721119, D(b)))
                                , mult(mult(1.21992, D(n)), D(b)))
                            , mult(mult(0.061526589, D(b)), D(f))
                            ));

                // Phase one submits one task per accepted bank count. The task enumerates that
                // count's words arrays and returns one unevaluated closure per array, with no
                // macros built yet.
                closureFuts.add(
                    es.submit(
                        new Callable<RV<List<fn1<Void,Integer>>>>() {
                            @Override
                            public RV<List<fn1<Void,Integer>>> call() {
                                List<fn1<Void,Integer>> closures = newArrList();
                                Diag diag = Diag.NEW_EMPTY();
                                WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
                                RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                                diag._addAll(wsStrides.diag());
                                for (final WordsArray ws: wsStrides.rv()) {
                                    // The second type's bit width comes from the largest entry of
                                    // ws through lg and bits. The first type uses the context's b.
                                    final Bits bP = bits(lg(ws.max()));
                                    closures.add(
                                        new fn1<Void, Integer>() {
                                            @Override
                                            public Void invoke(Integer tidx) {
                                                // The closure resolves its thread's slots from tidx
                                                // at run time, so the closure itself does not depend
                                                // on which worker runs it.
                                                HashMap<Latency, Aggregator<MM_1R6M_M61>> aggr = aggrs.get(tidx);
                                                Diag diag = diags.get(tidx);
                                                Object worstPropVal = worstPropVals.get(tidx);

                                                // The running best value starts at propZeroVal() and
                                                // is passed through both pruning calls, so the
                                                // second pruning sees what the first one computed.
                                                Object bPVTNow = ax.c.propZeroVal();
                                                // The stride summary is built only when debug is on;
                                                // otherwise the trace messages print an empty
                                                // stride.
                                                String stride = "";
                                                if (debug) {
                                                    stride = summaries(f, w, b, n, ws, bP, numBanks, gateCount).toString();
                                                    L.debug("Generating one stride for params: " + stride);
                                                }

                                                // With type1_n set to 1, the else branch runs. A
                                                // count of 0 would instead use a single null array
                                                // under Latency.ZERO, so the cross product below
                                                // still runs once.
                                                int type1_n = 1;
                                                HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                                if (type1_n == 0) {
                                                    List<MacroArray<MacroLike>> l = newArrList(1);
                                                    l.add((MacroArray<MacroLike>)null);
                                                    type1_s = hashMap(Arrays.asList(Latency.ZERO), l);
                                                } else {
                                                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                                                        A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, b, MM_1R6M_M61.type1_roles));
                                                    type1_s = rv.rv();
                                                    // With efopt, the fetched arrays are pruned against
                                                    // the running best and this thread's worst value,
                                                    // and the best value is updated for the next type.
                                                    if (efopt) {
                                                        Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object>
                                                            p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                                                                  type1_s, type1_n);
                                                        type1_s = p.first();
                                                        bPVTNow = p.second();
                                                    }
                                                    diag._addAll(rv.diag());
                                                }
                                                // An empty first set returns before the second set
                                                // is requested, because the cross product below
                                                // would produce nothing.
                                                if (type1_s.size() == 0) {
                                                    if (trace) {
                                                        L.trace("Constructed 0 new macros for stride " + stride);
                                                    }
                                                    return null;
                                                }
                                                if (trace) {
                                                    L.trace("Constructed type1_s " + type1_s.size());
                                                }

                                                int type2_n = 1;
                                                HashMap<List<Latency>,List<MacroArray<MacroLike>>> type2_s = null;
                                                if (type2_n == 0) {
                                                    List<MacroArray<MacroLike>> l = newArrList(1);
                                                    l.add((MacroArray<MacroLike>)null);
                                                    type2_s = hashMap(Arrays.asList(Latency.ZERO), l);
                                                } else {
                                                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                                                        A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R6M_M61.type2_roles));
                                                    type2_s = rv.rv();
                                                    if (efopt) {
                                                        Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object>
                                                            p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                                                                  type2_s, type2_n);
                                                        type2_s = p.first();
                                                        bPVTNow = p.second();
                                                    }
                                                    diag._addAll(rv.diag());
                                                }
                                                // An empty second set likewise ends this words array
                                                // with no macros.
                                                if (type2_s.size() == 0) {
                                                    if (trace) {
                                                        L.trace("Constructed 0 new macros for stride " + stride);
                                                    }
                                                    return null;
                                                }
                                                if (trace) {
                                                    L.trace("Constructed type2_s " + type2_s.size());
                                                }

                                                // Pairs every array of the first set with every
                                                // array of the second, across all latency buckets of
                                                // both. For example, 3 first-type and 4 second-type
                                                // arrays produce 12 macros for this words array.
                                                for(List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                                    for(MacroArray<MacroLike> type1 : type1_l) {
                                                        for(List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                                                            for(MacroArray<MacroLike> type2 : type2_l) {
                                                                MM_1R6M_M61 m = new MM_1R6M_M61(algoRunner, ax 
                                                                                                , f, w, b, n, ws, bP, numBanks, gateCount
                                                                                                , type1, type1_n
                                                                                                , type2, type2_n
                                                                    );
                                                                // Each macro goes into this thread's own aggregator,
                                                                // together with the shared list of worst values and
                                                                // this thread's index.
                                                                AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                                            }
                                                        }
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
        // Futures are awaited in submission order. A failed task makes get throw, which ends
        // generation, and removing each future releases it once its closures are collected.
        for (Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = closureFuts.iterator(); iter.hasNext(); ) {
            Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();

            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Closures are dealt round-robin, so closure i goes to worker list i mod nt. For example,
        // 7 closures with nt = 3 give lists of sizes 3, 2 and 2.
        List<List<fn1<Void,Integer>>> lClosures = newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; ++i) {
            lClosures.add(new ArrayList<fn1<Void,Integer>>());
        }
        for (fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }
        List<Future<Void>> futs = newLinkedList();
        // One task per worker list, each passing its own fixed index as tidx, so no two tasks
        // share a per-thread slot.
        for (int i = 0 ; i < nt; ++i) {
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            futs.add(
                es.submit(
                    new Callable<Void>() {
                        @Override
                        public Void call() {
                            for (fn1<Void,Integer> c : cs) {
                                c.invoke(tidx);
                            }
                            return null;
                        }
                    }));
        }
        // Every worker must finish before the merge below reads the per-thread aggregators. get
        // also rethrows any worker's failure.
        for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
            Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }
        // Per-thread results are folded into the single aggregator, and per-thread diagnostics
        // into the overall diag, before being converted into the latency map.
        for (HashMap<Latency,Aggregator<MM_1R6M_M61>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }
        return aggrsToRes(aggr, diag);
    }
}
