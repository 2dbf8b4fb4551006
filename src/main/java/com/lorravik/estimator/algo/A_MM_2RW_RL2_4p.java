/*
 * Builds every candidate MM_2RW_RL2_4p macro for a given AlgoContext by walking bank counts m and
 * n, per-bank word splits and stored bit widths, then combining sub-macros obtained from the
 * A_CM_1RW and A_CM_2R2W algorithms. Requests go through getMacros, which filters disallowed
 * contexts and otherwise asks the mem cache, whose loader adjusts the context and calls the
 * generator. Generation runs in two phases on one fresh thread pool: tasks per m enumerate strides
 * and return deferred closures, then the closures are dealt round-robin to nt workers. Each worker
 * writes only to its own aggregator, diagnostic and worst-value slot, indexed by tidx, and the
 * slots are merged once all workers finish.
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
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

public final class A_MM_2RW_RL2_4p extends AlgoBase<MM_2RW_RL2_4p> {

    /**
     * The level checks run once when the class loads, so a later log level change does not alter
     * these flags; they keep the costly stride summaries from being built when nobody logs them.
     */
    private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_RL2_4p.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Results per AlgoContext, filled by the CacheLoader set up in the constructor; a filtered
     * result returned by the loader is stored for that key just like a generated one.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_4p>>>> mem;
    /**
     * Sub-algorithms that supply the three component kinds: 1RW for the first two, 2R2W for the
     * third.
     */
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE, A_CM_2R2W_INSTANCE;

    /**
     * Leaves the cache and both sub-algorithm references null, so only members that do not touch
     * them, such as algoProps, work on an instance made this way.
     */
    public A_MM_2RW_RL2_4p() {
        mem = null;
        A_CM_1RW_INSTANCE = null;
        A_CM_2R2W_INSTANCE = null;
    }

    /**
     * Builds the cache first and then fetches the sub-algorithms by the same names listed as deps
     * in algoProps.
     */
    public A_MM_2RW_RL2_4p(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache("A_MM_2RW_RL2_4p", false,
                                       new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_4p>>>>() {
                                           public RV<HashMap<Latency, List<MM_2RW_RL2_4p>>> load(AlgoContext ax) {
                                               // A null config means no mode-specific rules apply,
                                               // and the context goes to generation unchanged.
                                               AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                               if (ac != null) {
                                                   // A context the config rejects yields an empty map
                                                   // carrying ALGO_CONFIG_FILTERED, and no striding is
                                                   // done.
                                                   if (!ac.algoContextOk(ax)) {
                                                       return RV.of(new HashMap<Latency, List<MM_2RW_RL2_4p>>(),
                                                                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                                   } else {
                                                       // Generation uses the merged context, while the
                                                       // cache entry stays keyed by the caller's original
                                                       // context.
                                                       ax = ac.mergedAlgoContext(ax);
                                                   }
                                               }
                                               return genMacrosByStriding(ax);
                                           }
                                       });

        A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
        A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    /**
     * Declares a 2RW port capability with tag RL; the three TypeProps follow the order of the
     * sub-macros built below, two 1RW entries with role BASE and one 2R2W entry with role
     * UNDEFINED.
     */
    protected AlgoProps algoProps() {
        String name = "A_MM_2RW_RL2_4p";
        PortCapability pc = PortCapability.portCap("2RW");
        List<String> tags = Utils.arrList("RL");
        List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_2R2W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW", new Roles("BASE")),
                                                  new TypeProps("1RW", new Roles("BASE")),
                                                  new TypeProps("2R2W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * A non-empty diagnostic from isAllowed returns an empty map at once, so disallowed contexts
     * never reach the cache and never start generation.
     */
    public RV<HashMap<Latency, List<MM_2RW_RL2_4p>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_2RW_RL2_4p>>(), allowed);
        } else {
            return mem.getUnchecked(ax);
        }
    }

    /**
     * A new pool is made for each generation and shut down in the finally block even when
     * generation throws; checked exceptions from the futures are rethrown through
     * Throwables.propagate, which wraps them in a RuntimeException.
     */
    private RV<HashMap<Latency, List<MM_2RW_RL2_4p>>> genMacrosByStriding(final AlgoContext ax) {
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency, List<MM_2RW_RL2_4p>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * Both phases share the pool es; nt is the number of per-thread slots and the number of worker
     * tasks in the second phase.
     */
    private RV<HashMap<Latency, List<MM_2RW_RL2_4p>>> genMacrosByStriding(final AlgoContext ax,
                                                                          final ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // The null cast only selects the getPropFn overload for this macro type; propFn is later
        // handed to addToAggr to rank the built macros.
        final fn1<Object, MM_2RW_RL2_4p> propFn = ax.c.getPropFn((MM_2RW_RL2_4p) (null), true);

        // Final merged aggregator, filled only after every worker has finished.
        final HashMap<Latency, Aggregator<MM_2RW_RL2_4p>> aggr = Utils.newHashMap();
        final Diag diag = Diag.NEW_EMPTY();
        // One aggregator, one Diag and one worst-value slot per thread index, so workers never
        // share mutable state and need no locking.
        final List<HashMap<Latency, Aggregator<MM_2RW_RL2_4p>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_RL2_4p>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            // Each slot starts at propMaxVal, the worst possible value, before any macro has been
            // seen.
            worstPropVals.add(ax.c.propMaxVal());
        }

        final List<fn1<Void, Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
        // The pass loop runs exactly once, with pass 0.
        for (int pass = 0; pass < 1; pass++) {
            // m ranges over bank counts from 1 to the first bank-count limit; each m gets its own
            // task that enumerates everything below it.
            final BankCountStrider mS = new BankCountStrider(1, ax.bcl.max(0));
            final RV<List<BankCount>> mStrides = algoRunner.getStriderFactory().getAllStrides(mS);
            diag._addAll(mStrides.diag());
            for (final BankCount m : mStrides.rv()) {
                strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                        public RV<List<fn1<Void, Integer>>> call() {
                            final List<fn1<Void, Integer>> localClosures = Utils.newArrList();
                            // Diagnostics from a stride task are kept local and returned with its
                            // closures, so these tasks never write to the shared diag.
                            final Diag localDiag = Diag.NEW_EMPTY();
                            // n uses the second bank-count limit, bcl.max(1), and is re-enumerated
                            // inside every m task.
                            final BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(1));
                            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nS);
                            localDiag._addAll(nStrides.diag());
                            for (final BankCount n : nStrides.rv()) {
                                // Tag bits depend only on n; they are added to the width of the
                                // third sub-macro.
                                final Bits p = AlgoUtils.TAG_BITS(n);
                                // Total banks is the product, for example m = 2 and n = 4 give 8;
                                // a product that bcl rejects skips this n and records
                                // BCL_NEVER_SATISFIED.
                                final NumBanks numBanks = new NumBanks(ArithUtils.mult(m, n));
                                if (!ax.bcl.accepts(numBanks)) {
                                    localDiag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                                    continue;
                                }

                                // Splits the requested words w over the m by n grid, taking bank
                                // type bnkt into account.
                                final Words2DArrayStrider wsS = new Words2DArrayStrider(m, n, w, ax.bnkt);
                                final RV<List<Words2DArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsS);
                                localDiag._addAll(wsStrides.diag());
                                for (final Words2DArray ws : wsStrides.rv()) {
                                    // Derived sizes: wPP is the largest cell, wc the maxima per
                                    // column, wr the maxima per row, and wPPP the sum of the row
                                    // maxima, for example row maxima 100 and 120 give 220.
                                    final Words wPP = ws.max();
                                    final WordsArray wc = ws.cols_max();
                                    final WordsArray wr = ws.rows_max();
                                    final Words wPPP = wr.sum();
                                    // The width to stride over is the data bits plus check bits of
                                    // the first matching mode in the order ECC, HEC, QEC, OEC,
                                    // parity; parity adds one bit, for example b = 32 gives 33,
                                    // and without any mode the width is b.
                                    final BitsStrider bPS = new BitsStrider(
                                        (ax.ecc.hasECC() ? Integer.valueOf(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()) :
                                         ax.ecc.hasHEC() ? Integer.valueOf(ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()) :
                                         ax.ecc.hasQEC() ? Integer.valueOf(ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()) :
                                         ax.ecc.hasOEC() ? Integer.valueOf(ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()) :
                                         ax.ecc.hasParity() ? Integer.valueOf(b.getValue() + 1) : b.getValue())
                                        );
                                    final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
                                    localDiag._addAll(bPStrides.diag());
                                    // Each stored width bP becomes one deferred closure that
                                    // captures every value of this stride; it is invoked later
                                    // with the index of the worker thread running it.
                                    for (final Bits bP : bPStrides.rv()) {
                                        localClosures.add(new fn1<Void, Integer>() {
                                                public Void invoke(final Integer tidx) {
                                                    // All writes inside the closure go to the slots of
                                                    // tidx, which belong to the worker that was handed
                                                    // this closure.
                                                    final HashMap<Latency, Aggregator<MM_2RW_RL2_4p>> threadAggr = aggrs.get(tidx);
                                                    final Diag threadDiag = diags.get(tidx);
                                                    final Object worstPropVal = worstPropVals.get(tidx);
                                                    // Starts from propZeroVal and, when efopt is on,
                                                    // accumulates the best value contributed by each
                                                    // sub-macro kind in turn.
                                                    Object bPVTNow = ax.c.propZeroVal();

                                                    // The summary string is built only with debug
                                                    // logging on; otherwise trace messages print an
                                                    // empty stride.
                                                    String stride = "";
                                                    if (debug) {
                                                        stride = Utils.summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks).toString();
                                                        L.debug("Generating one stride for params: " + stride);
                                                    }

                                                    // The count is fixed at 1, so the else branch that
                                                    // inserts a single null placeholder under
                                                    // Latency.ZERO is never taken here; the same holds
                                                    // for the second and third kinds.
                                                    int type1_n = 1;
                                                    HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
                                                    if (type1_n != 0) {
                                                        // First kind: 2D arrays of 1RW macros sized by the
                                                        // full word split ws and width bP.
                                                        final RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.
                                                            getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2RW_RL2_4p.type1_roles));
                                                        type1_s = rv.rv();
                                                        // With efopt, worse candidates are pruned against
                                                        // this thread's worstPropVal, and bPVTNow is
                                                        // replaced by the updated running value.
                                                        if (efopt) {
                                                            final Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object>
                                                                p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                                                                                                       worstPropVal, type1_s, type1_n);
                                                            type1_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        threadDiag._addAll(rv.diag());
                                                    } else {
                                                        List<Macro2DArray<MacroLike>> list = Utils.newArrList(1);
                                                        list.add(null);
                                                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                                                    }
                                                    // No candidates for a kind means no macro can be
                                                    // built for this stride, so the closure ends early
                                                    // and skips the later sub-algorithm calls.
                                                    if (type1_s.size() == 0) {
                                                        if (trace) {
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        }
                                                        return null;
                                                    } else {
                                                        if (trace) {
                                                            L.trace("Constructed type1_s " + type1_s.size());
                                                        }
                                                    }

                                                    int type2_n = 1;
                                                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                                                    if (type2_n != 0) {
                                                        // Second kind: 1D arrays of 1RW macros sized by the
                                                        // column maxima wc and the same width bP.
                                                        final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.
                                                            getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_2RW_RL2_4p.type2_roles));
                                                        type2_s = rv.rv();
                                                        if (efopt) {
                                                            final Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                                                                p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                                                                                                       worstPropVal, type2_s, type2_n);
                                                            type2_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        threadDiag._addAll(rv.diag());
                                                    } else {
                                                        List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                                                        list.add(null);
                                                        type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                                                    }
                                                    if (type2_s.size() == 0) {
                                                        if (trace) {
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        }
                                                        return null;
                                                    } else {
                                                        if (trace) {
                                                            L.trace("Constructed type2_s " + type2_s.size());
                                                        }
                                                    }

                                                    int type3_n = 1;
                                                    HashMap<Latency, List<MacroLike>> type3_s = null;
                                                    if (type3_n != 0) {
                                                        // Third kind: a 2R2W macro holding wPPP words at
                                                        // width bP plus the tag bits p.
                                                        final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.
                                                            getMacros(ax.assocFWB_A_CM(f, wPPP, ArithUtils.add(bP, p),
                                                                                       MM_2RW_RL2_4p.type3_roles));
                                                        type3_s = rv.rv();
                                                        if (efopt) {
                                                            final Pair<HashMap<Latency, List<MacroLike>>, Object>
                                                                p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                                                                                                       worstPropVal, type3_s, type3_n);
                                                            type3_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        threadDiag._addAll(rv.diag());
                                                    } else {
                                                        List<MacroLike> list = Utils.newArrList(1);
                                                        list.add(null);
                                                        type3_s = Utils.hashMap(Latency.ZERO, list);
                                                    }
                                                    if (type3_s.size() == 0) {
                                                        if (trace) {
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        }
                                                        return null;
                                                    } else {
                                                        if (trace) {
                                                            L.trace("Constructed type3_s " + type3_s.size());
                                                        }
                                                    }

                                                    // Build one macro for every combination of the three sub-macro types
                                                    for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) {
                                                        // Latency keys are ignored here and all lists are
                                                        // walked, so the count of macros is the product of
                                                        // the candidate counts, for example 3 × 2 × 4 gives
                                                        // 24.
                                                        for (Macro2DArray<MacroLike> type1 : type1_l) {
                                                            for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                                                                for (MacroArray<MacroLike> type2 : type2_l) {
                                                                    for (List<MacroLike> type3_l : type3_s.values()) {
                                                                        for (MacroLike type3 : type3_l) {
                                                                            final MM_2RW_RL2_4p mm = new MM_2RW_RL2_4p(
                                                                                algoRunner, ax, f, w, b, m, n, ws, bP,
                                                                                wPP, wc, wr, wPPP, p, numBanks,
                                                                                type1, type1_n,
                                                                                type2, type2_n,
                                                                                type3, type3_n
                                                                                );
                                                                            // Goes into this thread's aggregator; worstPropVals
                                                                            // and tidx are passed along with it, so only this
                                                                            // thread's slot is touched.
                                                                            addToAggr(ax, threadAggr, mm, propFn, worstPropVals, tidx);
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
                            }
                            // The closures are only collected here; none of them runs until the
                            // second phase.
                            return RV.of(localClosures, localDiag);
                        }
                    }));
            }
        }

        // Futures are drained in submission order and removed as they are read; a failed stride
        // task surfaces through get as an ExecutionException, and calling get twice on a finished
        // future returns the same result.
        final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        while (iter.hasNext()) {
            final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Distribute the closures round-robin over the worker threads
        final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        // k cycles from 0 to nt - 1, so with 7 closures and nt = 3, thread 0 gets closures 0, 3
        // and 6, thread 1 gets 1 and 4, and thread 2 gets 2 and 5.
        int k = 0;
        for (int i = 0; i < nt; i++) {
            lClosures.add(new ArrayList<fn1<Void, Integer>>());
        }
        for (fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }
        final List<Future<Void>> futs = Utils.newLinkedList();
        // One task per thread index; because each task always passes its own fixed tidx, no two
        // running closures ever share an aggregator slot.
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                    public Void call() {
                        for (fn1<Void, Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
        }
        // Waits for all workers before merging, since the per-thread aggregators are still being
        // written until then; a worker failure is rethrown here.
        final Iterator<Future<Void>> voidIter = futs.iterator();
        while (voidIter.hasNext()) {
            final Future<Void> fut = voidIter.next();
            voidIter.remove();
            fut.get();
        }
        // The merge runs on the calling thread after every worker is done, so the shared aggr is
        // written by one thread only.
        for (HashMap<Latency, Aggregator<MM_2RW_RL2_4p>> perThreadAggr : aggrs) {
            addToAggr(ax, aggr, perThreadAggr);
        }
        for (Diag perThreadDiag : diags) {
            diag._addAll(perThreadDiag);
        }
        // Turns the merged aggregators and the collected diagnostics into the per-latency result
        // map.
        return aggrsToRes(aggr, diag);
    }

}
