/*
 * Builds 2R4Wt macros from 1R1W macros supplied by A_CM_1R1W, combining one type1 array, three
 * type2 macros and four type3 macros in each candidate. getMacros first checks permission with
 * algoRunner, then reads a per-instance cache keyed by AlgoContext. The cache loader may filter or
 * merge the context through the mode config before calling genMacrosByStriding. That method runs
 * two phases on a private thread pool. First, one task per accepted bank count strides word arrays
 * and returns one closure per array. Second, the closures are dealt round-robin to nt workers, and
 * each worker builds cross products into its own aggregator, diagnostic and property slot,
 * selected by thread index; the slots are merged only after every worker finishes.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

import static com.lorravik.estimator.algo.common.AlgoUtils.D;

//
// We instantiate macros like this:
//
// RF0 (2R4Wt_BASE),      1R1W_BASE
// RF1 (2R4Wt_UNDEFINED) 1R1W_UNDEFINED
// RF2 (2R4Wt_UNDEFINED) 1R1W_UNDEFINED
//
public final class A_MM_2R4Wt_A668 extends AlgoBase<MM_2R4Wt_A668> {
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_2R4Wt_A668.class);
    private static final boolean trace = LOG.isTraceEnabled();
    private static final boolean debug = LOG.isDebugEnabled();

    /**
     * Memoizes whole results per AlgoContext. Only the AlgoRunner constructor creates it, so the
     * no-arg constructor leaves it null.
     */
    private final Cache<AlgoContext,
        RV<HashMap<Latency, List<MM_2R4Wt_A668>>>> mem;

    /**
     * The single 1R1W generator that all three component types are queried from, resolved once per
     * instance.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves both fields null, so getMacros and striding need an instance built with the
     * AlgoRunner constructor.
     */
    public A_MM_2R4Wt_A668() {
        this.mem = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_2R4Wt_A668(AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = this.algoRunner.newCache("A_MM_2R4Wt_A668", false,
            new CacheLoader<AlgoContext,
                RV<HashMap<Latency, List<MM_2R4Wt_A668>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_2R4Wt_A668>>> load(final AlgoContext ax) {
                        // A null config means no mode-specific rule applies, and the context is
                        // used as given.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        AlgoContext nax = ax;
                        if (ac != null) {
                            // A context the config rejects yields an empty map carrying
                            // ALGO_CONFIG_FILTERED instead of any generation.
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<Latency, List<MM_2R4Wt_A668>>(),
                                             Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            // Generation runs on the merged context, but the cache stores the
                            // result under the caller's original ax.
                            nax = ac.mergedAlgoContext(ax);
                        }                            
                        return genMacrosByStriding(nax);
                    }
                });
        // Assigned after the cache is built; this is enough because the loader only runs from
        // getMacros, after construction has finished.
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override protected AlgoProps algoProps() {
        String name = "A_MM_2R4Wt_A668";
        PortCapability pc = PortCapability.portCap("2R4Wt");
        List<String> tags = Utils.arrList("RL");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("1R1W", new Roles("BASE")),
                new TypeProps("1R1W", new Roles("UNDEFINED")),
                new TypeProps("1R1W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * A disallowed context returns an empty map with isAllowed's diagnostics and never touches the
     * cache. Otherwise the first request for a context loads it, and later equal contexts reuse
     * the stored result; getUnchecked rethrows loader failures unchecked.
     */
    @Override public RV<HashMap<Latency, List<MM_2R4Wt_A668>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2R4Wt_A668>>(), allowed);
        return mem.getUnchecked(ax);
    }

    /**
     * Each generation run owns one pool: created here and shut down in finally, even when
     * generation throws. Checked exceptions, such as those from Future.get, are rethrown
     * unchecked.
     */
    private RV<HashMap<Latency, List<MM_2R4Wt_A668>>> genMacrosByStriding(AlgoContext ax) {
        Utils.Pair<ExecutorService, Integer> pair =
            AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_2R4Wt_A668>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
    }
    }

    /**
     * nt must be positive whenever any closure is produced, since closures are dealt to
     * lClosures.get(k) with k taken modulo nt.
     */
    private RV<HashMap<Latency, List<MM_2R4Wt_A668>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {

        final Frequency freq = ax.f;
        final Words words = ax.w;
        final Bits bits = ax.b;

        final boolean efopt = ax.efopt;
        // The typed null fixes the macro type the returned property function accepts; addToAggr
        // uses it to rank each built macro.
        final fn1<Object, MM_2R4Wt_A668> propFn =
            ax.c.getPropFn((MM_2R4Wt_A668) null, true);

        HashMap<Latency,Aggregator<MM_2R4Wt_A668>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Component counts passed into every MM_2R4Wt_A668 and into the pareto pruning. A count of
        // 0 makes that type a single null placeholder under Latency.ZERO instead of a query to
        // A_CM_1R1W.
        final int type1_n = 1;
        final int type2_n = 3;
        final int type3_n = 4;
        // With 1, the repetition loop below runs exactly once.
        final int repetitionCount = 1;

        // One slot per thread index: each worker writes only to aggrs, diags and worstPropVals at
        // its own index, so the maps need no locking until the merge at the end.
        List<HashMap<Latency,Aggregator<MM_2R4Wt_A668>>> aggrs = Utils.newArrList(nt);
        for (int i=0; i<nt; ++i) aggrs.add(new HashMap<Latency,Aggregator<MM_2R4Wt_A668>>());

        List<Diag> diags = Utils.newArrList(nt);
        for (int i=0; i<nt; ++i) diags.add(Diag.NEW_EMPTY());

        List<Object> worstPropVals = Utils.newArrList(nt);
        // Each slot starts at propMaxVal and is handed to addToAggr together with the thread
        // index; the pruning steps read it as their bound.
        for (int i=0; i<nt; ++i) worstPropVals.add(ax.c.propMaxVal());

        List<fn1<Void, Integer>> closures = Utils.newArrList();

        List<Future<RV<List<fn1<Void, Integer>>>>> futures = Utils.newLinkedList();
        for (int rep=0; rep<repetitionCount; ++rep) {

        // Bank counts are strided from 2 up to ax.bcl.max(0).
        BankCountStrider nStrider =
            new BankCountStrider(2, ax.bcl.max(0)); // start numBank from 2

        RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
        diag._addAll(nStrides.diag());

        for (final BankCount bankCount : nStrides.rv()) {
            // The tag width depends only on the bank count and becomes the bit width of the type3
            // macros.
            final Bits tagBits = AlgoUtils.TAG_BITS(bankCount);
            final NumBanks numBanks = new NumBanks(bankCount);
            // A stride the bank-count limit rejects is recorded as BCL_NEVER_SATISFIED and gets no
            // task.
            if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }

            /////////////////
            // Cost = 2 x (1.535 x 10^3 + 3.65x10^1 x #banks + 6.07x10^1 x width(bits)
            // + 1.22x10^0 x #banks x width(bits) + 6.15x10-2 x width(bits) x frequency)
            // + 4x10^3 x (#bits-#bits)
            /////////////////////////
            final Double gateCount = 
                ArithUtils.add(
                ArithUtils.mult(2.0d,
                ArithUtils.add(
                ArithUtils.add(
                ArithUtils.add(
                ArithUtils.add(
                1.5351794e3,
                ArithUtils.mult(3.650803e1, D(bankCount))),
                ArithUtils.mult(6.0721119e1, D(bits))),
                ArithUtils.mult(ArithUtils.mult(1.21992e0, D(bankCount)), D(bits))),
                ArithUtils.mult(ArithUtils.mult(6.1526589e-2, D(bits)), D(freq)))),
                ArithUtils.mult(4e3, ArithUtils.sub(D(bits), D(bits))));


        // Each task captures this bankCount, tagBits, numBanks and the gateCount computed above.
        // For example, if D yields 4 banks, 32 bits and frequency 500, the inner sum is 1535.18 +
        // 146.03 + 1943.08 + 156.15 + 984.43 = 4764.86, doubled to about 9529.73. The last term
        // adds 4e3 × (32 − 32) = 0.
        futures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                @Override
                public RV<List<fn1<Void, Integer>>> call() {
                    List<fn1<Void, Integer>> closures = Utils.newArrList();
                    Diag diag = Diag.NEW_EMPTY();

            // Word arrays are strided per bank count using ax.bnkt, so each task explores only the
            // arrays valid for its bankCount.
            WordsArrayStrider wsStrider =
                new WordsArrayStrider(bankCount, words, ax.bnkt);

            RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());

            // Nothing is built here; each WordsArray becomes a closure that runs later on a
            // worker, with that worker's index as tidx.
            for (final WordsArray wordsArray : wsStrides.rv()) {
                final Words wordsMax = wordsArray.max();

                closures.add(new fn1<Void,Integer>() {
                        @Override public Void invoke(Integer tidx) {
                            // This closure's aggregator, diagnostics and bound all come from the
                            // slot of the worker running it, never from the task that created it.
                            HashMap<Latency,Aggregator<MM_2R4Wt_A668>> aggr = aggrs.get(tidx);
                            Diag diag = diags.get(tidx);
                            Object worstPropVal = worstPropVals.get(tidx);
                            // bPvtNow starts at propZeroVal and is carried through the pruning of
                            // type1, then type2, then type3, so each later type is pruned knowing
                            // the best values already picked.
                            Object bPvtNow = ax.c.propZeroVal();

            String stride = "";
            if (debug) {
                stride = Utils.summaries(
                    freq, words, bits, bankCount, wordsArray, tagBits, wordsMax, numBanks, gateCount
                    ).toString();
                LOG.debug("Generating one stride for params: " + stride);
            }

            HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
            // Type1 is queried with the whole wordsArray through getMacroArrays, keyed by lists of
            // latencies; type2 and type3 are queried with only wordsMax.
            if (type1_n != 0) {
                RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>
                    rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(freq, wordsArray, bits, MM_2R4Wt_A668.type1_roles));
                type1_s = rv.rv();

                // Early algo optimization: Set pareto optimality
                if (efopt) {
                    Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
                    type1_s = p.first();
                    bPvtNow = p.second();
                }
                diag._addAll(rv.diag());
            } else {
                List<MacroArray<MacroLike>> la = Utils.newArrList(1); la.add(null);
                type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), la);
            }
            // An empty candidate set, such as after pruning, means no macro can be built for this
            // word array. Returning null ends only this closure.
            if (type1_s.size() == 0) {
                if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                return null;
            }
            if (trace) LOG.trace("Constructed type1_s " + type1_s.size());

            HashMap<Latency, List<MacroLike>> type2_s = null;
            if (type2_n != 0) {
                // Type2 uses the full data width bits at depth wordsMax.
                RV<HashMap<Latency, List<MacroLike>>>
                    rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(freq, wordsMax, bits, MM_2R4Wt_A668.type2_roles));
                type2_s = rv.rv();

                // Early algo optimization: Set pareto optimality
                if (efopt) {
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type2_s, type2_n);
                    type2_s = p.first();
                    bPvtNow = p.second();
                }
                diag._addAll(rv.diag());
            } else {
                List<MacroLike> la = Utils.newArrList(1); la.add(null);
                type2_s = Utils.hashMap(Latency.ZERO, la);
            }
            if (type2_s.size() == 0) {
                if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                return null;
            }
            if (trace) LOG.trace("Constructed type2_s " + type2_s.size());

            HashMap<Latency, List<MacroLike>> type3_s = null;
            if (type3_n != 0) {
                // Type3 uses the same depth wordsMax but the narrower tagBits width.
                RV<HashMap<Latency, List<MacroLike>>>
                    rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(freq, wordsMax, tagBits, MM_2R4Wt_A668.type3_roles));
                type3_s = rv.rv();

                // Early algo optimization: Set pareto optimality
                if (efopt) {
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type3_s, type3_n);
                    type3_s = p.first();
                    bPvtNow = p.second();
                }
                diag._addAll(rv.diag());
            } else {
                List<MacroLike> la = Utils.newArrList(1); la.add(null);
                type3_s = Utils.hashMap(Latency.ZERO, la);
            }
            if (type3_s.size() == 0) {
                if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                return null;
            }
            if (trace) LOG.trace("Constructed type3_s " + type3_s.size());

            // Builds the full cross product: for example, 2 type1 arrays, 3 type2 candidates and 5
            // type3 candidates give 30 macros. Each one is offered to this worker's aggregator
            // through addToAggr.
            for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
            for (MacroArray<MacroLike> type1 : type1_l) {
            for (List<MacroLike> type2_l : type2_s.values()) {
            for (MacroLike type2 : type2_l) {
            for (List<MacroLike> type3_l : type3_s.values()) {
            for (MacroLike type3 : type3_l) {
                MM_2R4Wt_A668 m = new MM_2R4Wt_A668(
                    algoRunner, ax,
                    freq, words, bits, bankCount, wordsArray,
                    tagBits, wordsMax, numBanks, gateCount,
                    type1, type1_n, type2, type2_n, type3, type3_n);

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
            } // end for wordsArray

            // The task returns closures that have not run yet, plus the diagnostics from
            // word-array striding.
            return RV.of(closures, diag);
                }
            }));
        } // end for bankCount
        } // end for repetition iter

        // Waits for the striding tasks in submission order. A failed task makes get throw
        // ExecutionException, which leaves this method; the second get on a completed future
        // returns the same result.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futures.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        
        // Distribute the closures to the different threads using roundRobin
        List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        {
            // Round-robin dealing: with nt = 3 and 7 closures, workers 0, 1 and 2 receive 3, 2 and
            // 2 closures.
            int k = 0;
            for (int i=0; i<nt; ++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
            for (fn1<Void, Integer> c : closures) {
                lClosures.get(k).add(c);
                k = (k + 1) % nt;
            }
        }

        List<Future<Void>> futs = Utils.newLinkedList();
        // Exactly one task per thread index, so each slot in aggrs, diags and worstPropVals is
        // touched by one worker only.
        for (int i=0; i<nt; ++i) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i); // closures for one thread
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (fn1<Void, Integer> c : cs) c.invoke(tidx);
                    return null;
                }
            }));
        }

        // All workers must finish before the merge, because the per-thread maps are read without
        // synchronization. A worker's exception propagates from get.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Merges the per-thread aggregators into one map and then the per-thread diagnostics,
        // after the striding-phase diagnostics already added.
        for (HashMap<Latency,Aggregator<MM_2R4Wt_A668>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }
        return aggrsToRes(aggr, diag);
    }
}
