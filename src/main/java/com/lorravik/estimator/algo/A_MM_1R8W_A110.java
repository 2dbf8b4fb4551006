/*
 * Generates multi-port macro candidates by striding over bank counts, per-bank word splits and
 * padded bit widths. Each candidate combines arrays of one kind and single macros of another, both
 * taken from the A_CM_1R1W algorithm, and candidates are aggregated by latency. getMacros checks
 * permission and then reads a per-context cache. On a miss, the cache loader filters or merges the
 * context against the mode config before generating. Generation runs in two phases on a fresh
 * thread pool: per-bank-count tasks return closures, and those closures are then split over nt
 * slots whose aggregators and diagnostics are merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.AlgoRunnerUtils.createNewThreadPoolExecutor;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;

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
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.algo.common.WordsArrayStrider;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

public final class A_MM_1R8W_A110 extends AlgoBase<MM_1R8W_A110> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R8W_A110.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memoizes the full result per AlgoContext, including filtered results, so a repeated context
     * skips both the config check and the generation.
     */
    private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1R8W_A110>>>> mem;
    /**
     * Supplies both constituent macro kinds; it is resolved by the same name that algoProps lists
     * as a dependency.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the dependency unset, so only members that use neither can be called on
     * such an instance.
     */
    public A_MM_1R8W_A110() { this.mem = null; this.A_CM_1R1W_INSTANCE = null; }

    public A_MM_1R8W_A110(AlgoRunner algoRunner) {
        super(algoRunner);
        // On a miss, the loader looks up the config by mode, algorithm name and rdepth. If the
        // config rejects the context, it yields an empty map tagged ALGO_CONFIG_FILTERED, and that
        // result is cached. Otherwise it generates with the merged context, or with the context
        // unchanged when no config exists.
        this.mem = this.algoRunner.newCache("A_MM_1R8W_A110", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R8W_A110>>>>() {
            @Override public RV<HashMap<Latency,List<MM_1R8W_A110>>> load(AlgoContext ax) {
                final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<Latency,List<MM_1R8W_A110>>(), Diag.of(Msg.ALGO_CONFIG_FILTERED));
                    }
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * Declares 1R8W capability, the MT tag, the single dependency on A_CM_1R1W and two 1R1W type
     * roles, BASE and UNDEFINED.
     */
    @Override protected final AlgoProps algoProps() {
        final String name = "A_MM_1R8W_A110";
        final PortCapability pc = PortCapability.portCap("1R8W");
        final List<String> tags = Utils.arrList("MT");
        final List<String> deps = Utils.arrList("A_CM_1R1W");
        final List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("1R1W", new Roles("BASE")),
                new TypeProps("1R1W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * A non-empty Diag from isAllowed short-circuits with an empty map, and nothing is cached.
     * Guava's getUnchecked runs the loader on a miss and wraps checked exceptions in an unchecked
     * one.
     */
    @Override public final RV<HashMap<Latency,List<MM_1R8W_A110>>> getMacros(final AlgoContext ax) {
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) { return RV.of(new HashMap<Latency,List<MM_1R8W_A110>>(), allowed); }
        return mem.getUnchecked(ax);
    }

    /**
     * Each generation gets its own pool of nt threads, and the finally block shuts it down whether
     * generation succeeds or throws. Guava's Throwables.propagate rethrows runtime exceptions
     * unchanged and wraps checked ones.
     */
    private final RV<HashMap<Latency,List<MM_1R8W_A110>>> genMacrosByStriding(final AlgoContext ax) {
        final Pair<ExecutorService,Integer> pair = createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency,List<MM_1R8W_A110>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch(final Exception e) {
            throw Throwables.propagate(e);
        } finally {
            shutdownPool(es);
        }
    }

    private final RV<HashMap<Latency,List<MM_1R8W_A110>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;

        // These counts go into every macro and into the pruning calls. Both are nonzero, so the
        // Latency.ZERO placeholder branches below are not taken.
        final int type1_n = 2;
        final int type2_n = 6;

        final fn1<Object,MM_1R8W_A110> propFn = ax.c.getPropFn((MM_1R8W_A110)null, true);

        final HashMap<Latency,Aggregator<MM_1R8W_A110>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Every per-slot list has nt entries, indexed by the tidx that phase two hands to each
        // closure. Worst property values start at propMaxVal.
        final List<HashMap<Latency,Aggregator<MM_1R8W_A110>>> aggrs = Utils.newArrList(nt);
        for(int i = 0; i < nt; i++) { aggrs.add(new HashMap<Latency,Aggregator<MM_1R8W_A110>>()); }
        final List<Diag> diags = Utils.newArrList(nt);
        for(int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for(int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }

        final List<fn1<Void,Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<fn1<Void,Integer>>>>> futs = Utils.newLinkedList();
        // This loop runs exactly once, with pass 0.
        for(int pass = 0; pass < 1; pass++) {
            // Bank counts range from 1 to bcl.max(0). Each count that bcl rejects adds
            // BCL_NEVER_SATISFIED once and is skipped.
            final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
            for(final BankCount n : nStrides.rv()) {
                final NumBanks numBanks = new NumBanks(n);
                if (!ax.bcl.accepts(numBanks)) { diag._add(Msg.BCL_NEVER_SATISFIED); continue; }

                // The formula is 4 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f). For n=2, b=32 and D(f)=1000 this gives 4 × 5598.197 ≈
                // 22392.79. It depends only on n, b and f, so every stride under one bank count
                // shares it.
                final Double gateCount = ArithUtils.mult(
                        4.0,
                        ArithUtils.add(
                            ArithUtils.add(
                                ArithUtils.add(
                                    ArithUtils.add(
                                        1535.1794,
                                        ArithUtils.mult(
                                            36.50803,
                                            D(n)
                                        )
                                    ),
                                    ArithUtils.mult(
                                        60.721119,
                                        D(b)
                                    )
                                ),
                                ArithUtils.mult(
                                    ArithUtils.mult(
                                        1.21992,
                                        D(n)
                                    ),
                                    D(b)
                                )
                            ),
                            ArithUtils.mult(
                                ArithUtils.mult(
                                    0.061526589,
                                    D(b)
                                ),
                                D(f)
                            )
                        )
                    );

                // Phase one: each bank count becomes a task that only enumerates strides and
                // returns closures. It keeps its own closure list and Diag, shadowing the outer
                // ones.
                futs.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                    @Override public RV<List<fn1<Void,Integer>>> call() {
                        final List<fn1<Void,Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();
                        // Splits w over n banks according to bnkt. wP, the largest per-bank word
                        // count in the split, sizes the single type2 macro.
                        final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
                        final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                        diag._addAll(wsStrides.diag());
                        for(final WordsArray ws : wsStrides.rv()) {
                            final Words wP = ws.max();
                            // The padded width checks ECC, HEC, QEC, OEC and then parity, and the
                            // first match wins. Parity adds one bit, and with none of them the
                            // width stays b. BitsStrider then enumerates widths from this value.
                            final BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC()    ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                  ax.ecc.hasHEC()    ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                  ax.ecc.hasQEC()    ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                  ax.ecc.hasOEC()    ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                  ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                            final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                            diag._addAll(bPStrides.diag());
                            for(final Bits bP : bPStrides.rv()) {
                                // Each closure works only on the aggregator, Diag and worst value
                                // at its tidx, which phase two guarantees a single thread owns.
                                closures.add(new fn1<Void,Integer>() {
                                    @Override public Void invoke(final Integer tidx) {
                                        final HashMap<Latency,Aggregator<MM_1R8W_A110>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);
                                        // bPVTNow starts at propZeroVal and is threaded through
                                        // both pruning calls, so type2 pruning sees the value left
                                        // by type1 pruning.
                                        Object bPVTNow = ax.c.propZeroVal();
                                        String stride = "";
                                        if (debug) {
                                            // The stride summary is built only under debug.
                                            // Otherwise the trace messages print an empty stride
                                            // string.
                                            stride = Utils.summaries(f,w,b,n,ws,bP,wP,numBanks,gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                        if (type1_n != 0) {
                                            // Type1 candidates are macro arrays for frequency f,
                                            // word split ws and width bP, keyed by latency lists.
                                            // With efopt, removeWorserTypesNCalcBestPropVal drops
                                            // entries judged against worstPropVal and returns the
                                            // updated best value.
                                            final RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> t1Rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R8W_A110.type1_roles));
                                            type1_s = t1Rv.rv();
                                            if (efopt) {
                                                final Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> t1Pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = t1Pair.first();
                                                bPVTNow = t1Pair.second();
                                            }
                                            diag._addAll(t1Rv.diag());
                                        } else {
                                            List<MacroArray<MacroLike>> t1l = Utils.newArrList(1);
                                            t1l.add(null);
                                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), t1l);
                                        }

                                        // An empty type1 map means no combination can form, so the
                                        // closure returns before requesting type2. Anything
                                        // already added to this slot's Diag stays.
                                        if (type1_s.size() == 0) {
                                            if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                                            return null;
                                        }
                                        if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                                        HashMap<Latency,List<MacroLike>> type2_s = null;
                                        if (type2_n != 0) {
                                            // Type2 is a single macro sized to wP, the largest
                                            // bank, rather than an array over ws.
                                            final RV<HashMap<Latency,List<MacroLike>>> t2Rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R8W_A110.type2_roles));
                                            type2_s = t2Rv.rv();
                                            if (efopt) {
                                                final Pair<HashMap<Latency,List<MacroLike>>,Object> t2Pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                type2_s = t2Pair.first();
                                                bPVTNow = t2Pair.second();
                                            }
                                            diag._addAll(t2Rv.diag());
                                        } else {
                                            List<MacroLike> t2l = Utils.newArrList(1);
                                            t2l.add(null);
                                            type2_s = Utils.hashMap(Latency.ZERO, t2l);
                                        }
                                        // As with type1, an empty map ends this stride with
                                        // nothing added.
                                        if (type2_s.size() == 0) {
                                            if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                                            return null;
                                        }
                                        if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }

                                        // Forms the full cross product: every type1 array in any
                                        // latency group pairs with every type2 macro. For example,
                                        // three arrays and four macros yield twelve candidates.
                                        for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                            for(final MacroArray<MacroLike> type1 : type1_l) {
                                                for (final List<MacroLike> type2_l : type2_s.values()) {
                                                    for(final MacroLike type2 : type2_l) {
                                                        final MM_1R8W_A110 m = new MM_1R8W_A110(algoRunner, ax,
                                                                f, w, b,
                                                                n, ws,
                                                                bP, wP, numBanks, gateCount,
                                                                type1, type1_n,
                                                                type2, type2_n);
                                                       // The whole worstPropVals list is passed along with
                                                       // tidx, so addToAggr can work with this slot's
                                                       // entry.
                                                       addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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

        // Waits on the phase-one tasks in submission order and drops each future from the linked
        // list once consumed. A task failure surfaces here as an ExecutionException. The second
        // get returns the already-computed result.
        Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futs.iterator();
        while (iter.hasNext()) {
            final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Spread the closures round-robin over the worker threads
        final List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        // Round-robin example: five closures with nt=2 give slot 0 closures 0, 2 and 4, and slot 1
        // closures 1 and 3.
        int k = 0;
        for(int i = 0; i < nt; i++) { lClosures.add(new ArrayList<fn1<Void,Integer>>()); }
        for(final fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k+1) % nt;
        }

        // Phase two: one task per slot runs its closures sequentially with that slot's index, so
        // no two threads share a slot's aggregator, Diag or worst value.
        final List<Future<Void>> voidFuts = Utils.newLinkedList();
        for(int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            voidFuts.add(es.submit(new Callable<Void>() {
                @Override public Void call() {
                    for(fn1<Void,Integer> c : cs) { c.invoke(tidx); }
                    return null;
                }
            }));
        }
        // All phase-two tasks must finish before the merge reads the per-slot state, and any
        // closure failure is rethrown here.
        Iterator<Future<Void>> voidIter = voidFuts.iterator();
        while (voidIter.hasNext()) {
            final Future<Void> fut = voidIter.next();
            voidIter.remove();
            fut.get();
        }
        // Per-slot aggregators and diagnostics are folded into the shared ones only after every
        // worker has joined.
        for(final HashMap<Latency,Aggregator<MM_1R8W_A110>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for(final Diag d : diags) {
            diag._addAll(d);
        }
        return aggrsToRes(aggr, diag);
    }

}
