/*
 * Builds MM_1R1W1p_BASE1 macros for an AlgoContext, each from one macro returned by the
 * A_CM_1R1W1p algorithm, and groups them by Latency. getMacros first asks the runner whether the
 * algorithm may run, then reads from a cache. On a miss, the cache loader applies any AlgoConfig
 * for the mode, filtering the context or merging it, before generating. Generation uses a thread
 * pool created for that load: one task per accepted bank count wraps the stride's work in a
 * closure, the closures are dealt round-robin to worker slots, and each slot has its own
 * aggregator, diag and worst property value. When every worker has finished, the slot aggregators
 * and diags are merged into one result.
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

public final class A_MM_1R1W1p_BASE1 extends AlgoBase<MM_1R1W1p_BASE1> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W1p_BASE1.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Keyed by AlgoContext, so a later getMacros call with an equal context gets the stored RV
     * back without generating again; this includes empty results stored for contexts the config
     * filtered out.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W1p_BASE1>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;

    public A_MM_1R1W1p_BASE1(AlgoRunner algoRunner) {
        super(algoRunner);
        // The loader runs on a miss. If the mode has an AlgoConfig and that config rejects the
        // context, the result is an empty map tagged ALGO_CONFIG_FILTERED and nothing is
        // generated. An accepted context is replaced by the merged one. With no config, the
        // context is used as given.
        this.mem = this.algoRunner.newCache("A_MM_1R1W1p_BASE1", false,
                                            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W1p_BASE1>>>>() {
                                                public RV<HashMap<Latency, List<MM_1R1W1p_BASE1>>> load(AlgoContext ax) {
                                                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                                    if (ac != null) {
                                                        if (!ac.algoContextOk(ax)) {
                                                            return RV.of(new HashMap<Latency, List<MM_1R1W1p_BASE1>>(),
                                                                         Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                                        }
                                                        ax = ac.mergedAlgoContext(ax);
                                                    }
                                                    return genMacrosByStriding(ax);
                                                }
                                            });
        this.A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
    }
    public A_MM_1R1W1p_BASE1() {
        this.mem = null;
        this.A_CM_1R1W1p_INSTANCE = null;
    }

    protected AlgoProps algoProps() {
        String name = "A_MM_1R1W1p_BASE1";
        PortCapability pc   = PortCapability.portCap("1R1W1p");
        List<String> tags   = arrList("BASE","PSEUDO");
        List<String> deps = arrList("A_CM_1R1W1p");
        List<TypeProps> typeProps = arrList(new TypeProps("1R1W1p",
                                                          new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency,List<MM_1R1W1p_BASE1>>> getMacros(AlgoContext ax) {
        // Any diagnostic from the runner's permission check returns an empty map carrying that
        // diagnostic and bypasses the cache, so a refused context never triggers a load.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) { return RV.of(new HashMap<Latency, List<MM_1R1W1p_BASE1>>(), allowed); }
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1R1W1p_BASE1>>> genMacrosByStriding(final AlgoContext ax) {
        // A new pool is made for each generation, and the finally block shuts it down whether
        // generation returns or throws.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        final int threadCount = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R1W1p_BASE1>>> ret = genMacrosByStriding(ax, es, threadCount);
            return ret;
        } catch (Exception e) {
              // fut.get can throw ExecutionException or InterruptedException; Throwables.propagate
              // rethrows runtime exceptions and errors unchanged and wraps any other exception in
              // a RuntimeException.
              throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }
    private RV<HashMap<Latency, List<MM_1R1W1p_BASE1>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es,
                                                                            int threadCount)
        throws Exception
    {
        final Frequency f     = ax.f;
        final Words w         = ax.w;
        final Bits b          = ax.b;
        final boolean efopt   = ax.efopt;
        final fn1<Object,MM_1R1W1p_BASE1> propFn = ax.c.getPropFn((MM_1R1W1p_BASE1) null, true);

        final HashMap<Latency, Aggregator<MM_1R1W1p_BASE1>> aggr = newHashMap();
        final Diag diag = Diag.NEW_EMPTY();
        // One aggregator, diag and worst property value per worker thread.
        final List<HashMap<Latency, Aggregator<MM_1R1W1p_BASE1>>> aggrs = newArrList(threadCount);
        for (int i = 0; i < threadCount; ++i) { aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W1p_BASE1>>()); }
        final List<Diag> diags = newArrList(threadCount);
        for (int i = 0; i < threadCount; ++i) { diags.add(Diag.NEW_EMPTY()); }
        final List<Object> worstPropVals = newArrList(threadCount);
        // Every slot's worst property value starts at propMaxVal. A closure reads only the entry
        // at its slot index, hands it to pruning, and gives the whole list with that index to
        // addToAggr.
        for (int i = 0; i < threadCount; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

        List<fn1<Void,Integer>> closures = newArrList();
        List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = newLinkedList();
        for (int pass = 0; pass < 1; ++pass) {
            final Double gateCount = 0d;

            final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());

            for (BankCount n : n_strides.rv()) {
                final NumBanks numBanks = new NumBanks(new BankCount[]{bank_count(n)});
                // A bank count that the limit does not accept records BCL_NEVER_SATISFIED and gets
                // no task, so it adds no closure and no macros.
                if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }

                // The submitted task does not build macros; it only packages one stride's work as
                // a closure, which runs later when a worker invokes it with a slot index. The diag
                // returned alongside it starts empty.
                rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                        @Override
                        public RV<List<fn1<Void,Integer>>> call() {
                            final List<fn1<Void,Integer>> closures = newArrList();
                            final Diag diag = Diag.NEW_EMPTY();
                            closures.add(new fn1<Void,Integer>() {
                                    @Override
                                    public Void invoke(Integer threadIdx) {
                                        // Each slot index is run by exactly one worker task, so
                                        // this closure's aggregator and diag are never touched by
                                        // two threads at once.
                                        final HashMap<Latency, Aggregator<MM_1R1W1p_BASE1>> aggr = aggrs.get(threadIdx);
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
                                            RV<HashMap<Latency,List<MacroLike>>> strideRv = A_CM_1R1W1p_INSTANCE.
                                                getMacros(ax.assocFWB_A_CM(f, w, b, n, MM_1R1W1p_BASE1.type1_roles));
                                            type1_s = strideRv.rv();
                                            // With efopt set, removeWorserTypesNCalcBestPropVal
                                            // filters the dependency's map against this slot's
                                            // worst property value, and the first element of its
                                            // result replaces type1_s.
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

                                        // One macro is made per inner macro across every latency.
                                        // For example, the map {L1:[a,b], L2:[c]} yields three
                                        // macros, each offered to this slot's aggregator through
                                        // addToAggr.
                                        for (List<MacroLike> type1_l : type1_s.values()) {
                                            for (MacroLike type1 : type1_l) {
                                                MM_1R1W1p_BASE1 m = new MM_1R1W1p_BASE1(algoRunner, ax, f, w, b, n,
                                                                                        numBanks,gateCount,
                                                                                        type1, type1_n);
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

        // Future.get blocks until the task finishes and rethrows a task failure as
        // ExecutionException; a second get on the same finished future returns the same RV.
        // Removing each future as it is read empties the list.
        Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = rvFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Distribute the closures round-robin over the worker threads.
        List<List<fn1<Void,Integer>>> lClosures = newArrList(threadCount);
        int k = 0;
        for (int i = 0; i < threadCount; ++i) { lClosures.add(new ArrayList<fn1<Void,Integer>>()); }
        for (fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            // With 5 closures and 2 slots, slot 0 gets closures 0, 2 and 4 and slot 1 gets 1 and
            // 3; threadCount has to be positive for the modulo.
            k = (k + 1) % threadCount;
        }
        
        List<Future<Void>> futs = newLinkedList();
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

        // Merging has to wait for every worker. A completed Future.get makes that worker's writes
        // to its slot visible to this thread, and a worker's exception is rethrown here.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Folds every slot's aggregator and diag into the top-level ones; aggrsToRes then produces
        // the latency-keyed result together with the collected diagnostics.
        for (HashMap<Latency, Aggregator<MM_1R1W1p_BASE1>> partAggr : aggrs) { addToAggr(ax, aggr, partAggr); }
        for (Diag partDiag : diags) { diag._addAll(partDiag); }
        return aggrsToRes(aggr, diag);
    }
}
