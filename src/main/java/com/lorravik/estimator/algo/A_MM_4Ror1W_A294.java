/*
 * Builds and caches four-read-or-one-write memory macros, each made from two sub-macros supplied
 * by the A_MM_2Ror1W_A220 algorithm. A request passes an allow check, then a per-context cache
 * whose loader applies the mode's algorithm config before generation. Generation runs on a private
 * thread pool in two phases. First, one task per accepted bank count strides word arrays and bit
 * widths and only builds closures. Then those closures are dealt round-robin to one task per
 * thread, and each task fills its own aggregator, diagnostics and worst-value slot, which are
 * merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.MM_4Ror1W_A294.type1_roles;
import static com.lorravik.estimator.algo.MM_4Ror1W_A294.type2_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.div;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

@SuppressWarnings("rawtypes")
public final class A_MM_4Ror1W_A294 extends AlgoBase<MM_4Ror1W_A294> {
    /**
     * The two flags below are read once at class load, so later log-level changes do not affect
     * which messages are built.
     */
    private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror1W_A294.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memo of generated macros per algorithm context; entries are produced by the loader set up in
     * the runner constructor.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_A294>>>> mem;

    /**
     * Sub-macro generator looked up by name from the runner; it supplies both the type1 macro
     * arrays and the type2 macros.
     */
    private final AlgoBase<MacroLike> A_MM_2Ror1W_A220_INSTANCE;

    /**
     * Leaves the cache and sub-algorithm unset; only the runner constructor wires them.
     */
    public A_MM_4Ror1W_A294() {
        mem = null;
        A_MM_2Ror1W_A220_INSTANCE = null;
    }

    public A_MM_4Ror1W_A294(AlgoRunner algoRunner) {
        super(algoRunner);

        mem = this.algoRunner.newCache(A_MM_4Ror1W_A294.class.getSimpleName(), false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_A294>>>>() {
                    // When a config exists for the context's mode, a context it rejects is cached
                    // as an empty map carrying ALGO_CONFIG_FILTERED, and an accepted one is merged
                    // with the config before generation.
                    public RV<HashMap<Latency, List<MM_4Ror1W_A294>>> load(AlgoContext ax_) {
                        AlgoContext ax = ax_;

                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<Latency, List<MM_4Ror1W_A294>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            ax = ac.mergedAlgoContext(ax);
                        }

                        return genMacrosByStriding(ax);
                    }
                });

        // The dependency declared in algoProps is resolved here by its string name, so the two
        // must match.
        A_MM_2Ror1W_A220_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A220");
    }

    @SuppressWarnings({"null"})
    @Override
    protected AlgoProps algoProps() {
        //@formatter:off

        String name = A_MM_4Ror1W_A294.class.getSimpleName();
        // Declares this algorithm's port capability, a dependency on A_MM_2Ror1W_A220, and two
        // type entries with the BASE role, one for each sub-macro combined in every generated
        // macro.
        PortCapability pc = portCap("4Ror1W");
        List<String> tags = arrList("XR");
        List<String> deps = arrList("A_MM_2Ror1W_A220");
        List<TypeProps> typeProps = arrList(
                new TypeProps("2Ror1W_A220", new Roles("BASE")),
                new TypeProps("2Ror1W_A220", new Roles("BASE")));


        return new AlgoProps(name, pc, true, tags, deps, typeProps);

        //@formatter:on
    }

    @Override
    public RV<HashMap<Latency, List<MM_4Ror1W_A294>>> getMacros(AlgoContext ax) {
        // The allow check runs before the cache lookup, so a refused context returns its
        // diagnostics without creating or reading a cache entry.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_4Ror1W_A294>>(), allowed);
        }

        // On a miss, the cache loader runs generation synchronously on the calling thread.
        return mem.getUnchecked(ax);
    }

    @SuppressWarnings("ThrowFromFinallyBlock")
    private RV<HashMap<Latency, List<MM_4Ror1W_A294>>> genMacrosByStriding(AlgoContext ax) {
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        final int nt = pair.second();

        try {
            RV<HashMap<Latency, List<MM_4Ror1W_A294>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_4Ror1W_A294>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt)
            throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // The null is cast so the property function is obtained for MM_4Ror1W_A294; it is later
        // handed to addToAggr for each new macro.
        final fn1<Object, MM_4Ror1W_A294> propFn = ax.c.getPropFn((MM_4Ror1W_A294) null, true);

        final HashMap<Latency, Aggregator<MM_4Ror1W_A294>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // One aggregator, diagnostics object and worst-property slot per thread index, so each
        // worker task writes only to the entries at its own index and needs no locking.
        final List<HashMap<Latency, Aggregator<MM_4Ror1W_A294>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_4Ror1W_A294>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }

        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            // Every thread's worst value starts at the context's maximum property value.
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> rvFutures = Utils.newLinkedList();

        // The loop runs a single pass.
        for (int pass = 0; pass < 1; pass++) {
            BankCountStrider n_s;
            // Bank counts are strided from 1 up to the bank-count limit's max(0); strides the
            // limit does not accept are skipped with BCL_NEVER_SATISFIED.
            n_s = new BankCountStrider(1, ax.bcl.max(0));

            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());

            for (final BankCount n : n_strides.rv()) {
                final NumBanks numBanks = new NumBanks(n);
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                //@formatter:off

                rvFutures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>(){
                    @Override
                    public RV<List<fn1<Void, Integer>>> call() {

                        List<fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();

                        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        diag._addAll(ws_strides.diag());

                        for (final WordsArray ws : ws_strides.rv()) {
                            // The largest word count in the array sizes the type2 sub-macro, while
                            // the whole array goes to type1.
                            final Words wP = ws.max();

                            BitsStrider bP_s;

                            // The bit-width range includes ECC bits: b plus ECC_BITS(b), plus a
                            // second code's bits on that sum for ECC, HEC, QEC or OEC, tested in
                            // that order, or plus one bit for parity, and only b plus ECC_BITS(b)
                            // otherwise.
                            bP_s = new BitsStrider(
                                    ax.ecc.hasECC()?
                                            add(add(b, ECC_BITS(b)), ECC_BITS(add(b, ECC_BITS(b)))).getValue():
                                            ax.ecc.hasHEC()?
                                                    add(add(b, ECC_BITS(b)), HEC_BITS(add(b, ECC_BITS(b)))).getValue():
                                                    ax.ecc.hasQEC()?
                                                            add(add(b, ECC_BITS(b)), QEC_BITS(add(b, ECC_BITS(b)))).getValue():
                                                            ax.ecc.hasOEC()?
                                                                    add(add(b, ECC_BITS(b)), OEC_BITS(add(b, ECC_BITS(b)))).getValue():
                                                                    ax.ecc.hasParity()?
                                                                            add(b, ECC_BITS(b)).getValue() + 1:
                                                                            add(b, ECC_BITS(b)).getValue()
                            );

                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());

                            for (final Bits bP : bP_strides.rv()) {
                                // Gate count depends only on bP and w, so it is computed once per
                                // bit-width stride and shared by every macro that closure builds.
                                final Double gateCount = mult(4.274, add(3659.488562, div(mult(D(bP), D(w)), (add(add(281.10901, D(bP)), mult(0.00231219, D(w)))))));

                                // The closure receives its thread index at run time and uses it to
                                // choose the per-thread aggregator, diagnostics and worst value.
                                closures.add(new fn1<Void,Integer>(){
                                    @Override
                                    public Void invoke(Integer tidx) {
                                        HashMap<Latency, Aggregator<MM_4Ror1W_A294>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);

                                        Object worstPropVal = worstPropVals.get(tidx);
                                        // Accumulated best property value for this stride,
                                        // starting at zero and carried from the type1 pruning into
                                        // the type2 pruning.
                                        Object bPVTNow = ax.c.propZeroVal();
                                        String stride = "";

                                        if (debug) {
                                            stride = summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        //
                                        // type1
                                        //

                                        int type1_n = 1;
                                        // Type1 candidates are macro arrays grouped by a list of
                                        // latencies, obtained with the full words array and
                                        // type1_roles.
                                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                        if (type1_n != 0) {

                                            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv =
                                                    A_MM_2Ror1W_A220_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(f, ws, b, type1_roles, numBanks));

                                            type1_s = type1Rv.rv();

                                            // With efopt set, candidates that cannot beat this
                                            // thread's worst value are removed, and the returned
                                            // value becomes the running best for the type2 step.
                                            if (efopt) {
                                                Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair =
                                                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = type1Pair.first();
                                                bPVTNow = type1Pair.second();
                                            }

                                            diag._addAll(type1Rv.diag());

                                        } else {
                                            List<MacroArray<MacroLike>> type1List = Utils.newArrList(1);
                                            type1List.add(null);
                                            type1_s = hashMap(Arrays.asList(Latency.ZERO), type1List );
                                        }

                                        // An empty candidate set means no macro can be formed for
                                        // this stride, so the closure stops before querying type2.
                                        if (type1_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);

                                            return null;
                                        }

                                        if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                        //
                                        // type2
                                        //

                                        int type2_n = 1;
                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                        if (type2_n != 0) {

                                            // Type2 uses the single widest word count wP and
                                            // type2_roles, and goes through getMacros, so it also
                                            // passes the sub-algorithm's own allow check and
                                            // cache.
                                            RV<HashMap<Latency, List<MacroLike>>> type2Rv =
                                                    A_MM_2Ror1W_A220_INSTANCE.getMacros(ax.assocFWB_A_MM(f, wP, b, type2_roles, numBanks));

                                            type2_s = type2Rv.rv();

                                            if (efopt) {
                                                Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair =
                                                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                type2_s = type2Pair.first();
                                                bPVTNow = type2Pair.second();
                                            }

                                            diag._addAll(type2Rv.diag());

                                        } else {
                                            List<MacroLike> type2List = Utils.newArrList(1);
                                            type2List.add(null);
                                            type2_s = hashMap(Latency.ZERO, type2List);
                                        }

                                        if (type2_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);

                                            return null;
                                        }

                                        if (trace) L.trace("Constructed type2_s " + type2_s.size());


                                        //
                                        // create
                                        //

                                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                            for (MacroArray<MacroLike> type1 : type1_l) {

                                                for (List<MacroLike> type2_l : type2_s.values()) {
                                                    for (MacroLike type2 : type2_l) {

                                                        MM_4Ror1W_A294 macro  = new MM_4Ror1W_A294(algoRunner, ax,
                                                                f, w, b, n, ws, bP, wP, numBanks, gateCount,
                                                                type1, type1_n,
                                                                type2, type2_n);
                                                        //
                                                        // add
                                                        //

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

                //@formatter:on
            }
        }

        {
            // Closures are gathered in submission order; get blocks until each bank-count task
            // finishes, and a task failure surfaces here as an exception.
            Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFutures.iterator();
            while (iter.hasNext()) {
                Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
                // Removing each future once read drops the reference to its result list.
                iter.remove();

                closures.addAll(fut.get().rv());
                diag._addAll(fut.get().diag());
            }
        }

        // Closures are dealt round-robin across nt lists; with 5 closures and nt of 2, list 0 gets
        // closures 0, 2 and 4 and list 1 gets 1 and 3.
        List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) {
            lClosures.add(new ArrayList<fn1<Void, Integer>>());
        }
        for (fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        //@formatter:off

        List<Future<Void>> futs = Utils.newLinkedList();
        // One task per list, each running its closures in sequence with its own index h, so no two
        // tasks share an aggregator, diagnostics object or worst-value slot.
        for (int h = 0; h < nt; h++) {
            final int tidx = h;
            final List<fn1<Void, Integer>> cs = lClosures.get(h);
            futs.add(es.submit(new Callable<Void>(){
                @Override
                public Void call() {
                    for (fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }

        //@formatter:on

        {
            // All second-phase tasks must finish before merging, because the per-thread maps are
            // still being filled until then.
            Iterator<Future<Void>> iter = futs.iterator();
            while (iter.hasNext()) {
                Future<Void> fut = iter.next();
                iter.remove();
                fut.get();
            }
        }

        // Per-thread partial aggregators and diagnostics are folded into the shared ones, which
        // collected only the bank-count diagnostics until now.
        for (HashMap<Latency, Aggregator<MM_4Ror1W_A294>> partialAggr : aggrs) {
            addToAggr(ax, aggr, partialAggr);
        }
        for (Diag diagPart : diags) {
            diag._addAll(diagPart);
        }

        // The merged aggregator and diagnostics are turned into the latency-keyed result that the
        // cache stores.
        return aggrsToRes(aggr, diag);

    }
}
