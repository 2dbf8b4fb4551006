/*
 * Builds every MM_2R1W_A71 candidate for a request context, grouped by latency, and keeps the
 * result per context in a cache. Generation runs in two phases on one thread pool. First, one task
 * per accepted bank count expands the word-array and bit-width strides into closures. Second,
 * those closures are dealt round-robin to nt worker tasks, and each closure fetches and prunes the
 * three kinds of component macros, then aggregates their cartesian product. Each worker index owns
 * its own aggregator map, diag and worst-property slot, and these are merged only after all
 * workers finish.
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

public final class A_MM_2R1W_A71 extends AlgoBase<MM_2R1W_A71> {

    /**
     * These flags are read once, when the class loads, so a later change to the logger level does
     * not switch tracing or debug output on or off here.
     */
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_A71.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();


    /**
     * Caches one result per AlgoContext. Only the AlgoRunner constructor sets it, and getMacros
     * reads it.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A71>>>> mem;
    /**
     * Both are resolved by name from the runner. A_CM_2RW supplies the first two component kinds
     * and A_CM_1R1W supplies the third.
     */
    private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE, A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and both sub-algorithm instances null.
     */
    public A_MM_2R1W_A71() {
        super();
        this.mem = null;
        A_CM_2RW_INSTANCE = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_2R1W_A71(AlgoRunner algoRunner) {
        super(algoRunner);
        // The cache stays keyed by the caller's context even though generation may run on the
        // merged one. When a config exists and rejects the context, an empty map with
        // ALGO_CONFIG_FILTERED is cached instead of generating anything. When no config exists,
        // the context is used unchanged.
        this.mem = this.algoRunner.newCache("A_MM_2R1W_A71", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A71>>>>() {
            public RV<HashMap<Latency, List<MM_2R1W_A71>>> load(AlgoContext ax) {
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax))
                        return RV.of(new HashMap<Latency, List<MM_2R1W_A71>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });

        A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * Declares port capability 2R1W, the MT tag and the two sub-algorithms this one depends on.
     * The type list has three entries: two 2RW entries with the BASE role and one 1R1W entry with
     * the UNDEFINED role.
     */
    protected AlgoProps algoProps() {
        final String name = "A_MM_2R1W_A71";
        PortCapability pc = PortCapability.portCap("2R1W");
        List<String> tags = Utils.arrList("MT");

        List<String> deps = Utils.arrList("A_CM_2RW","A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("2RW", new Roles("BASE")),
                                      new TypeProps("2RW", new Roles("BASE")),
                                      new TypeProps("1R1W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * The permission check runs before the cache is consulted. A refused context gets an empty map
     * carrying the runner's diag, and that result is never stored, so a later call with changed
     * permissions is evaluated afresh.
     */
    public RV<HashMap<Latency,List<MM_2R1W_A71>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())
            return RV.of(new HashMap<Latency,List<MM_2R1W_A71>>(), allowed);

        return mem.getUnchecked(ax);
    }


    /**
     * A fresh pool is created for each generation and is shut down in finally, even when
     * generation throws. Checked exceptions such as ExecutionException are rethrown unchecked
     * through Throwables.propagate.
     */
    private RV<HashMap<Latency,List<MM_2R1W_A71>>> genMacrosByStriding(AlgoContext ax) {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();

        try {
            RV<HashMap<Latency,List<MM_2R1W_A71>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency,List<MM_2R1W_A71>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt)
        throws Exception {

        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;

        final boolean efopt = ax.efopt;

        final Utils.fn1<Object,MM_2R1W_A71> propfn = ax.c.getPropFn((MM_2R1W_A71) null, true);

        // This is the final merged result. Workers never write to it directly; they write to their
        // own entries in aggrs.
        final HashMap<Latency,Aggregator<MM_2R1W_A71>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Each per-worker slot is indexed by tidx, so a closure running in worker i touches only
        // the aggregator, diag and worst value at index i.
        final List<HashMap<Latency,Aggregator<MM_2R1W_A71>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency,Aggregator<MM_2R1W_A71>>());

        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each worker's worst value starts at the property maximum, so nothing is pruned against
        // it until addToAggr records a real candidate.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
        
        
        final List<Utils.fn1<Void,Integer>> allClosures = Utils.newArrList();
        
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> workFuts = Utils.newLinkedList();

        for (int r = 0; r < 1; r++) {

            // Strides bank counts starting from 1, with the upper end taken from the context's
            // bank-count limit.
            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));

            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);

            diag._addAll(n_strides.diag());            
            
            for (final BankCount n : n_strides.rv()) {

                // The bit width derived from the bank count is the width used for the third
                // component.
                final Bits p = AlgoUtils.MT_BITS(n);

                final NumBanks numBanks = new NumBanks(n);

                // A bank count the limit rejects is skipped, with BCL_NEVER_SATISFIED recorded in
                // the method-level diag.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // gateCount = 1.6 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f). For example, with D giving 4, 16 and 1000, the sum is
                // 3715.249728 and gateCount is about 5944.40.
                final Double gateCount =
                        ArithUtils.mult(1.6, 
                            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, 
                                    ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                                ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                                    ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                                        ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

                // Phase one. This task only enumerates strides and builds closures; no
                // sub-algorithm is queried and no macro is built here.
                workFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {

                    public RV<List<Utils.fn1<Void,Integer>>> call() {

                        List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();

                        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);

                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        
                        diag._addAll(ws_strides.diag());
                        
                        for (final WordsArray ws : ws_strides.rv()) {

                            // Only the largest word count of the array sizes the second and third
                            // components, while the first component receives the whole array.
                            final Words wP = ws.max();
                            // The first flag that matches wins, checked in the order ECC, HEC,
                            // QEC, OEC, parity. For example, with parity only and b = 32, striding
                            // starts from 33.
                            BitsStrider bP_s =
                                    new BitsStrider(
                                        ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                        ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                        ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                        ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                        ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
    
                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory()
                                        .getAllStrides(bP_s);
                            
                            diag._addAll(bP_strides.diag());
                            
                            for (final Bits bP : bP_strides.rv()) {
    
                                // The closure captures one (n, ws, bP) stride and runs later in
                                // phase two with the worker index it is given.
                                closures.add(new Utils.fn1<Void,Integer>() {
                                    public Void invoke(Integer tidx) {
    
                                        // worstPropVal is read once, on entry. A value that
                                        // addToAggr stores while this closure runs is only seen by
                                        // the next closure on this worker.
                                        final HashMap<Latency,Aggregator<MM_2R1W_A71>> aggr = aggrs.get(tidx);                                            
                                        final Diag diag = diags.get(tidx);
                                        final Object worstPropVal = worstPropVals.get(tidx);
                                        // Accumulates the best achievable property value across
                                        // the components chosen so far, and is passed into each
                                        // pruning step.
                                        Object bPVTNow = ax.c.propZeroVal();
                                        
                                        // The summary string is built only when debug logging is
                                        // enabled, since it is used only for logging.
                                        String stride = "";
                                        if (debug) {
                                            stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }
    
                                        final int type1_n = 1;
                                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                        if (type1_n != 0) {
                                            
                                            // The first component is fetched as macro arrays keyed
                                            // by latency lists, sized by the full word array and
                                            // the widened bit count.
                                            RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> res = 
                                                A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP,
                                                    MM_2R1W_A71.type1_roles));
    
                                            type1_s = res.rv();
                                            // When efopt is set, the pruned map replaces the
                                            // fetched one and bPVTNow carries the improved bound
                                            // into the next component's pruning. The
                                            // sub-algorithm's diag is kept either way.
                                            if (efopt) {
                                                Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>, Object> pair =
                                                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = pair.first();
                                                bPVTNow = pair.second();
                                            }
                                            diag._addAll(res.diag());
    
                                        } else {
                                            List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                                            list.add(null);
                                            type1_s =
                                                Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                                        }
    
                                        // An empty component map means the product below would be
                                        // empty, so returning here also skips fetching the
                                        // remaining components.
                                        if (type1_s.size() == 0) {
                                            if (trace)
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace)
                                            L.trace("Constructed type1_s " + type1_s.size());
    
                                        final int type2_n = 1;
                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                        if (type2_n != 0) {
                                            
                                            // The second component is one A_CM_2RW macro sized wP
                                            // × bP.
                                            RV<HashMap<Latency, List<MacroLike>>>  res =
                                                A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, 
                                                    MM_2R1W_A71.type2_roles));
    
                                            type2_s = res.rv();
                                            if (efopt) {
                                                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                type2_s = pair.first();
                                                bPVTNow = pair.second();
                                            }
                                            diag._addAll(res.diag());
    
                                        } else {
                                            List<MacroLike> list = Utils.newArrList(1);
                                            list.add(null);
                                            type2_s =
                                                Utils.hashMap(Latency.ZERO, list);
                                        }
                                        if (type2_s.size() == 0) {
                                            if (trace)
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace)
                                            L.trace("Constructed type2_s " + type2_s.size());
    
                                        // A count of 3 goes both to pruning and to the macro
                                        // constructor.
                                        final int type3_n = 3;
                                        HashMap<Latency, List<MacroLike>> type3_s = null;
                                        if (type3_n != 0) {
                                                
                                            // The third component comes from A_CM_1R1W, sized wP ×
                                            // p, the width derived from the bank count.
                                            RV<HashMap<Latency, List<MacroLike>>>  res =
                                                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, 
                                                    MM_2R1W_A71.type3_roles));
    
                                            type3_s = res.rv();
                                            if (efopt) {
                                                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                type3_s = pair.first();
                                                bPVTNow = pair.second();
                                            }
                                            diag._addAll(res.diag());
    
                                        } else {
                                            List<MacroLike> list = Utils.newArrList(1);
                                            list.add(null);
                                            type3_s =
                                                Utils.hashMap(Latency.ZERO, list);
                                        }
                                        if (type3_s.size() == 0) {
                                            if (trace)
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace)
                                            L.trace("Constructed type3_s " + type3_s.size());
    
    
                                        // This is the full cartesian product over every latency
                                        // bucket of each component. For example, 2 arrays × 3
                                        // second macros × 4 third macros gives 24 new macros.
                                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values())
                                        for (MacroArray<MacroLike> type1 : type1_l)
                                        for (List<MacroLike> type2_l : type2_s.values())
                                        for (MacroLike type2 : type2_l)
                                        for (List<MacroLike> type3_l : type3_s.values())
                                        for (MacroLike type3 : type3_l) {
    
                                            MM_2R1W_A71 m = new MM_2R1W_A71(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
    
                                            // Each macro goes into this worker's aggregator, and
                                            // worstPropVals is passed with tidx so that only this
                                            // worker's slot is updated.
                                            addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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
        
        
        // Phase-one tasks are joined in submission order. A failure in any task surfaces from
        // get() as ExecutionException. The two get() calls on the same finished future return the
        // same result.
        Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = workFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            allClosures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        
        // distribute the closures round-robin over the worker threads
        List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        // For example, 7 closures with nt = 3 go to worker 0 (closures 0, 3, 6), worker 1 (1, 4)
        // and worker 2 (2, 5).
        int k = 0;
        for (int i = 0; i < nt; i++)
            lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
        
        for (Utils.fn1<Void,Integer> c : allClosures) {
            lClosures.get(k).add(c);
            k = (k+1) % nt;
        }
        
        List<Future<Void>> tidFuts = Utils.newLinkedList();
        
        // Phase two. Exactly one task per index runs its closures one after another, so the
        // per-index slots are never used by two threads at once.
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
            tidFuts.add(es.submit(new Callable<Void>() {
               public Void call() {
                   for (Utils.fn1<Void,Integer> c : cs) {
                       c.invoke(tidx);
                   }
                   return null;
               }
            }));
        }
        
        // Every worker must finish before the per-worker maps and diags are read below.
        Iterator<Future<Void>> iter1 = tidFuts.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }
        
        // The per-worker aggregators are folded into aggr, and then all worker diags are appended
        // to the method diag.
        for (HashMap<Latency,Aggregator<MM_2R1W_A71>> a : aggrs)
            addToAggr(ax, aggr, a);
        
        for (Diag d : diags)
            diag._addAll(d);
        
        // aggrsToRes turns the merged aggregators and diag into the latency-keyed result that the
        // cache stores.
        return aggrsToRes(aggr, diag);

        }
    

}
