/*
 * Generates MM_1R1W1p_LIB macros for a context, each built from one macro returned by the
 * A_CM_1R1W1p algorithm, and returns them grouped by Latency with diagnostics. A permission check
 * comes first, and results are then served from a cache whose loader filters the context or merges
 * it through any AlgoConfig for the mode. A load enumerates bank counts and turns each accepted
 * count into a closure. The closures are spread round-robin over a fixed number of worker slots,
 * and each slot owns its own aggregator, diag and worst property value. After all slots finish,
 * their partial aggregators and diags are combined into the returned RV.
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.bank_count;

public final class A_MM_1R1W1p_LIB extends AlgoBase<MM_1R1W1p_LIB> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W1p_LIB.class);
    /**
     * Both flags are fixed when the class loads, so a later change to the logger's level does not
     * change which debug or trace lines below run.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memoizes generation per AlgoContext; once a key is loaded, later equal requests reuse the
     * same RV, even an empty filtered one.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W1p_LIB>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;

    public A_MM_1R1W1p_LIB(AlgoRunner algoRunner) {
        super(algoRunner);
        // On a cache miss, a present AlgoConfig that rejects the context short-circuits with an
        // empty map and ALGO_CONFIG_FILTERED. Otherwise the context is swapped for the merged one
        // before genMacrosByStriding, or passed on unchanged when the mode has no config.
        this.mem = this.algoRunner.newCache("A_MM_1R1W1p_LIB", false,
                                            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W1p_LIB>>>>() {
                                                public RV<HashMap<Latency, List<MM_1R1W1p_LIB>>> load(AlgoContext ax) {
                                                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                                    if (ac != null) {
                                                        if (!ac.algoContextOk(ax)) {
                                                            return RV.of(new HashMap<Latency, List<MM_1R1W1p_LIB>>(),
                                                                         Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                                        }
                                                        ax = ac.mergedAlgoContext(ax);
                                                    }
                                                    return genMacrosByStriding(ax);
                                                }
                                            });
        this.A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
    }
    /**
     * Leaves both the cache and the dependency null, and getMacros and generation both dereference
     * these fields.
     */
    public A_MM_1R1W1p_LIB() {
        this.mem = null;
        this.A_CM_1R1W1p_INSTANCE = null;
    }

    /**
     * The single dependency listed, A_CM_1R1W1p, is the same algorithm the constructor fetches
     * from the runner; the tags add LIB next to BASE and PSEUDO.
     */
    protected AlgoProps algoProps() {
        String name = "A_MM_1R1W1p_LIB";
        PortCapability pc = PortCapability.portCap("1R1W1p");
        List<String> tags = arrList("BASE","LIB","PSEUDO");
        List<String> deps = arrList("A_CM_1R1W1p");
        List<TypeProps> typeProps = arrList(new TypeProps("1R1W1p",
                                            new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency,List<MM_1R1W1p_LIB>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        // A non-empty diagnostic from isAllowed yields an empty map with that diagnostic, without
        // touching the cache, so refused contexts never cause generation.
        if (!allowed.hasNothing()) { return RV.of(new HashMap<Latency, List<MM_1R1W1p_LIB>>(), allowed); }
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1R1W1p_LIB>>> genMacrosByStriding(final AlgoContext ax) {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        final int threadCount = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R1W1p_LIB>>> ret = genMacrosByStriding(ax, es, threadCount);
            return ret;
        } catch (Exception e) {
              // Exceptions from the worker futures are checked; Throwables.propagate passes
              // runtime exceptions and errors through and wraps the rest in RuntimeException,
              // while the finally block still shuts the pool down.
              throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }
    private RV<HashMap<Latency, List<MM_1R1W1p_LIB>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es,
                                                                            int threadCount)
        throws Exception
    {
        final Frequency f     = ax.f;
        final Words w         = ax.w;
        final Bits b          = ax.b;
        final boolean efopt   = ax.efopt;
        // The null is cast only to give getPropFn the macro type; the returned function goes with
        // every built macro into addToAggr.
        final fn1<Object,MM_1R1W1p_LIB> propFn = ax.c.getPropFn((MM_1R1W1p_LIB) null, true);

        final HashMap<Latency, Aggregator<MM_1R1W1p_LIB>> aggr = newHashMap();
        final Diag diag = Diag.NEW_EMPTY();
        // One aggregator, diag and worst property value per worker thread.
        final List<HashMap<Latency, Aggregator<MM_1R1W1p_LIB>>> aggrs = newArrList(threadCount);
        for (int i = 0; i < threadCount; ++i) { aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W1p_LIB>>()); }
        final List<Diag> diags = newArrList(threadCount);
        for (int i = 0; i < threadCount; ++i) { diags.add(Diag.NEW_EMPTY()); }
        final List<Object> worstPropVals = newArrList(threadCount);
        for (int i = 0; i < threadCount; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

        List<fn1<Void,Integer>> closures = newArrList();
        List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = newLinkedList();
        for (int pass = 0; pass < 1; ++pass) {
            final Double gateCount = 0d;

            // Bank counts run from 1 up to ax.bcl.max(0), as enumerated by the runner's strider
            // factory; its diagnostics are added to the top-level diag.
            final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());

            for (BankCount n : n_strides.rv()) {
                final NumBanks numBanks = new NumBanks(new BankCount[]{bank_count(n)});
                // A rejected bank count leaves only a BCL_NEVER_SATISFIED diagnostic and no
                // closure for that stride.
                if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }

                rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                        @Override
                        public RV<List<fn1<Void,Integer>>> call() {
                            final List<fn1<Void,Integer>> closures = newArrList();
                            final Diag diag = Diag.NEW_EMPTY();
                            // The closure is only created here; it runs later when a worker
                            // invokes it with its slot index.
                            closures.add(new fn1<Void,Integer>() {
                                    @Override
                                    public Void invoke(Integer threadIdx) {
                                        // Each slot index is run by one worker task only, so this
                                        // slot's aggregator, diag and worst property value are
                                        // never shared between threads.
                                        final HashMap<Latency, Aggregator<MM_1R1W1p_LIB>> aggr = aggrs.get(threadIdx);
                                        final Diag diag = diags.get(threadIdx);
                                        Object worstPropVal = worstPropVals.get(threadIdx);
                                        Object bPVTNow = ax.c.propZeroVal();

                                        String stride = "";
                                        if (debug) { 
                                            stride = summaries(f,w,b,n,numBanks,gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride); 
                                        }

                                        final int type1_n = 1;
                                        HashMap<Latency,List<MacroLike>> type1_s = null;
                                        if (type1_n != 0) {
                                            // The dependency is queried with this frequency,
                                            // words, bits and bank count plus the type1 roles; its
                                            // diagnostics go into this slot's diag a few lines
                                            // below.
                                            RV<HashMap<Latency,List<MacroLike>>> strideRv = A_CM_1R1W1p_INSTANCE.
                                                getMacros(ax.assocFWB_A_CM(f, w, b, n, MM_1R1W1p_LIB.type1_roles));
                                            type1_s = strideRv.rv();
                                            if (efopt) {
                                                Pair<HashMap<Latency, List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(
                                                    ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = p1.first();
                                                bPVTNow = p1.second();
                                            }
                                            diag._addAll(strideRv.diag());
                                        } else {
                                            List<MacroLike> l = newArrList(1); l.add(null);
                                            type1_s = hashMap(Latency.ZERO, l);
                                        }
                                        if (type1_s.size() == 0) {
                                            if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                                            return null;
                                        }
                                        if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                                        // Every inner macro in every latency list becomes one
                                        // MM_1R1W1p_LIB. For example, {L1:[a], L2:[b,c]} gives
                                        // three macros, each passed to addToAggr for this slot.
                                        for (List<MacroLike> type1_l : type1_s.values()) {
                                            for (MacroLike type1 : type1_l) {
                                                MM_1R1W1p_LIB m = new MM_1R1W1p_LIB(algoRunner, ax, f, w, b, n,
                                                            numBanks, gateCount, type1, type1_n);
                                                addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                                            }
                                        }

                                        return null;
                                    }
                                });
                            return RV.of(closures, diag);
                        }
                    }));
            }
        }

        Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = rvFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            // Each future's result is read and the future removed from the list, so rvFuts is
            // empty afterwards; a second get on a completed future returns the same RV.
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Distribute the closures round-robin over the worker threads.
        List<List<fn1<Void,Integer>>> lClosures = newArrList(threadCount);
        int k = 0;
        for (int i = 0; i < threadCount; ++i) { lClosures.add(new ArrayList<fn1<Void,Integer>>()); }
        for (fn1<Void,Integer> c : closures) {
            // Round-robin: with 3 slots and 7 closures, slots get closures {0,3,6}, {1,4} and
            // {2,5}. A threadCount of zero would make the modulo throw.
            lClosures.get(k).add(c);
            k = (k + 1) % threadCount;
        }
        
        List<Future<Void>> futs = newLinkedList();
        // Exactly one task per slot index, each running its closures in sequence; a slot with an
        // empty list still gets a task that returns immediately.
        for (int i = 0; i < threadCount; ++i) {
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        for (fn1<Void,Integer> c : cs) { c.invoke(tidx); }
                        return null;
                    }
                }));
        }

        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            // Each get waits for that worker, rethrows its failure, and makes the worker's writes
            // to its slot visible before the merge below.
            fut.get();
        }

        // Partial aggregators and diags from all slots are merged into the top-level ones before
        // aggrsToRes builds the latency-keyed result.
        for (HashMap<Latency, Aggregator<MM_1R1W1p_LIB>> partAggr : aggrs) { addToAggr(ax, aggr, partAggr); }
        for (Diag partDiag : diags) { diag._addAll(partDiag); }
        return aggrsToRes(aggr, diag);
    }
}
