/*
 * Builds candidate 16R16W1p memories, each wrapping macro arrays from the A_CM_1R1W algo, and
 * caches them per AlgoContext keyed by latency. getMacros first checks the runner's permission,
 * then reads the cache; the cache loader applies any matching user algo config (filter, then
 * merge) before striding. Striding runs in two phases on a fresh thread pool: one task per
 * accepted bank count turns word splits and bit widths into closures, then the closures are dealt
 * round-robin to nt workers. Each worker uses only its own aggregator, diag and worst-property
 * slot, picked by thread index, and these are merged after every worker finishes.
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

// Multiported memory built from 1R1W base macros
public final class A_MM_16R16W1p_P510 extends AlgoBase<MM_16R16W1p_P510> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_16R16W1p_P510.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Results per AlgoContext; a context rejected by the user config caches an empty map with
     * ALGO_CONFIG_FILTERED, so repeating it does not stride again.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_16R16W1p_P510>>>> mem;
    /**
     * Base 1R1W algo whose macro arrays every candidate wraps; like mem, it is null after the
     * no-arg constructor.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * getMacros reads mem, so only the runner-taking constructor gives a usable instance.
     */
    public A_MM_16R16W1p_P510() { mem = null; A_CM_1R1W_INSTANCE = null; }
    public A_MM_16R16W1p_P510(final AlgoRunner algoRunner) {
        super(algoRunner);

        mem = this.algoRunner.newCache("A_MM_16R16W1p_P510", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_16R16W1p_P510>>>>() {
                @Override public RV<HashMap<Latency, List<MM_16R16W1p_P510>>> load(AlgoContext ax) {
                    // If user specified any additional args that this instance is built to check - reject requests not conforming to that
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    // ac is null when no user config matches the mode, algo name and rdepth, and
                    // the context is then strided unchanged.
                    if (ac != null) {
                        // Rejection is reported as an empty map plus a diag, not an exception, and
                        // the cache keeps that result.
                        if (!ac.algoContextOk(ax))  return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        // Merge with any amendments that the user specified
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                }
            });
        // The loader runs lazily on first lookup, so it can use A_CM_1R1W_INSTANCE even though
        // that field is assigned after the cache is built.
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    // The Implementation of the Algo must override this.
    @Override protected AlgoProps algoProps() {
        String name = "A_MM_16R16W1p_P510";
        PortCapability pc = PortCapability.portCap("16R16W1p");
        List<String> tags = Utils.arrList("PSEUDO");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        // A single base type: each candidate is built from one 1R1W macro array in the BASE role,
        // matching type1_n of 1 below.
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override public RV<HashMap<Latency, List<MM_16R16W1p_P510>>> getMacros(AlgoContext ax) {
        // Any non-empty diag from the runner means the request is refused; it returns with an
        // empty map and never reaches the cache.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())  return RV.of(new HashMap<>(), allowed);
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_16R16W1p_P510>>>  genMacrosByStriding(AlgoContext ax) {
        // A new pool per cache load; nt is its worker count and sizes the per-thread result lists.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first(); int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_16R16W1p_P510>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions from the futures are rethrown unchecked so the cache loader can
            // surface them.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and failure alike, so each load releases its threads.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    // Use StriderFactory for all strides to be generated and store only those that pass the comparisions
    private RV<HashMap<Latency, List<MM_16R16W1p_P510>>> genMacrosByStriding(
            AlgoContext ax, ExecutorService es, int nt) throws Exception {
        // Variables from AlgoContext
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        // When set, base arrays are pruned against the thread's running worst property value
        // before any candidate is built.
        final boolean efopt = ax.efopt;

        // Variables from each AlgoContext
        final Utils.fn1<Object, MM_16R16W1p_P510> propFn = ax.c.getPropFn((MM_16R16W1p_P510) null, true);

        // Merged results
        HashMap<Latency, Aggregator<MM_16R16W1p_P510>> aggr        = Utils.newHashMap();
        // Collects messages raised outside the workers (bank filter, strider output, phase-one
        // tasks); per-thread diags join it at the end.
        Diag                                                          diag        = Diag.NEW_EMPTY();
        // Per-thread results
        List<HashMap<Latency, Aggregator<MM_16R16W1p_P510>>>  aggrs   = Utils.newArrList(nt);
        // One aggregator, diag and worst-property slot per worker index so workers never share a
        // map; each worst value starts at ax.c.propMaxVal().
        for (int i = 0; i < nt; ++i)                            aggrs.add(new HashMap<Latency, Aggregator<MM_16R16W1p_P510>>());
        List<Diag>                                                    diags      = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i)                            diags.add(Diag.NEW_EMPTY());
        List<Object>                                                  worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i)                            worstPropVals.add(ax.c.propMaxVal());

        // closures gathers every thunk from phase one; futs holds one future per bank count that
        // passed the filter.
        List<fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

        // Populate Q with thunks for execution later
        for (int pass = 0; pass < 1; ++pass) {
            // Generate strides for each level of hierarchy
            // Banks
            // Starting layer is default 4 banks as a base
            BankCountStrider nS = new BankCountStrider(4, ax.bcl.max(0));
            RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nS);
            diag._addAll(nStrides.diag());

            // For each N, guess number of blocks needed and generate all possible word splits
            for (final BankCount n : nStrides.rv()) {
                // Wraps the single bank count as a one-level NumBanks so the bank limit can test
                // it.
                final NumBanks numBanks = new NumBanks(new BankCount[]{n});
                // Post-filter on banks
                if (!ax.bcl.accepts(numBanks)) {
                    // A rejected count leaves a diag, so an empty final result can still be
                    // explained.
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;    // No need to proceed if bank prop was not satisfied on an interior node
                }
                // Gate count is a fixed linear fit in bank count n, width b and frequency f, with
                // an n*b term, all scaled by 1.3; it is computed once per bank count and shared by
                // every stride beneath it.
                final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(
                        ArithUtils.add(
                                ArithUtils.add(
                                        ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                                        ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                            ArithUtils.mult(
                                ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                        ArithUtils.mult(
                            ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
                // Phase one: each bank count is expanded on the pool; these tasks build only local
                // closures and diags, so they need no thread index.
                futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    @Override public RV<List<fn1<Void, Integer>>> call() {
                        List<fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();
                        // Word splits of the total words w across n banks, strided with ax.bnkt.
                        WordsArrayStrider wsS = new WordsArrayStrider(n, w, ax.bnkt);
                        RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsS);
                        diag._addAll(wsStrides.diag());
                        for (WordsArray ws : wsStrides.rv()) {
                            final Words wP = ws.max();
                            // Physical width adds check bits for the first enabled mode in the
                            // order ECC, HEC, QEC, OEC; parity adds one bit, so b=32 with parity
                            // gives 33, and with none b is used unchanged.
                            BitsStrider bPS = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                    ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                            ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                    ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                            ax.ecc.hasParity() ?  b.getValue() + 1 :
                                                                    b.getValue());
                                    RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
                                    diag._addAll(bPStrides.diag());
                                    for (final Bits bP : bPStrides.rv()) {
                                        // Each closure defers one (word split, bit width)
                                        // candidate to phase two, where it receives its worker
                                        // index.
                                        closures.add(new fn1<Void, Integer>() {
                                            @Override public Void invoke(Integer tIdx) {
                                                HashMap<Latency, Aggregator<MM_16R16W1p_P510>> aggr = aggrs.get(tIdx);
                                                Diag diag = diags.get(tIdx);
                                                Object worstPropVal = worstPropVals.get(tIdx);

                                                // Best property value seen in this stride; starts at
                                                // the cost model's zero value and is replaced by the
                                                // efopt pruning result.
                                                Object bPVTNow = ax.c.propZeroVal();
                                                String stride = "";
                                                // The summary string is built only when debug
                                                // logging is on, so trace messages otherwise show an
                                                // empty stride.
                                                if (debug) {
                                                    stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                                    L.debug("Generating one stride for params: " + stride);
                                                }
                                                ///////////////////////////////////////////////////////////////////////
                                                // Type 1
                                                final int type1_n = 1;
                                                HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                                if (type1_n != 0) {
                                                    // Asks the 1R1W algo for macro arrays matching this
                                                    // frequency, word split and physical width in the
                                                    // type1 roles, keyed by latency lists.
                                                    final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_16R16W1p_P510.type1_roles));

                                                    // Remove ones with WPROP worse than 1 PROP we've seen
                                                    type1_s = rv.rv();
                                                    if (efopt) {
                                                        // Drops arrays whose property is worse than this
                                                        // thread's worst value so far and returns the best
                                                        // value among those kept.
                                                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                                                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                        type1_s = p1.first();
                                                        bPVTNow = p1.second();
                                                    }

                                                    diag._addAll(rv.diag());
                                                } else {
                                                    List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                                                    type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                                                }
                                                ///////////////////////////////////////////////////////////////////////

                                                if (type1_s.size() == 0) {
                                                    if (trace)  L.trace("Constructed 0 new macros for stride " + stride);
                                                    // No base arrays left means this stride yields no
                                                    // candidate, and the worker's aggregator is left
                                                    // untouched.
                                                    return null;
                                                }
                                                if (trace)  L.trace("Constructed " + "type1_s " + type1_s.size());

                                                // Generate base types
                                                for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                                    for (MacroArray<MacroLike> type1 : type1_l) {
                                                        // Every remaining array, across all latency keys,
                                                        // becomes one candidate added to this worker's
                                                        // aggregator; worstPropVals and tIdx let addToAggr
                                                        // track this thread's worst value.
                                                        MM_16R16W1p_P510 m = new MM_16R16W1p_P510(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n);
                                                        AlgoBase.<MM_16R16W1p_P510>addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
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

        // Waits on phase-one tasks in submission order; get rethrows a task failure, which aborts
        // the whole load.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }


        {
            // Scatter closures to their respective threads
            List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
            // Round-robin dealing: with nt=4 and 10 closures, workers 0 and 1 get three each and
            // workers 2 and 3 get two.
            int k = 0;
            for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
            for (fn1<Void, Integer> c : closures) {
                lClosures.get(k).add(c);
                k = (k + 1) % nt;
            }

            // Run each thread's closures and wait for execution to complete
            List<Future<Void>> futs2 = Utils.newLinkedList();
            for (int i = 0; i < nt; ++i) {
                // Worker i always passes i, so its closures touch only slot i of aggrs, diags and
                // worstPropVals.
                final int tidx = i;
                final List<fn1<Void, Integer>> cs = lClosures.get(i);
                futs2.add(es.submit(new Callable<Void>() {
                    @Override public Void call() {
                        for (fn1<Void, Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
            }
            // Every worker must finish before merging, because the merge reads all per-thread
            // maps.
            Iterator<Future<Void>> iter1 = futs2.iterator();
            while (iter1.hasNext()) {
                Future<Void> fut = iter1.next();
                iter1.remove();
                fut.get();
            }
        }

        // Merges the per-thread aggregators, then the per-thread diags, and converts them into the
        // latency-keyed result.
        for (HashMap<Latency, Aggregator<MM_16R16W1p_P510>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags)  diag._addAll(d);
        return aggrsToRes(aggr, diag);
    }
}
