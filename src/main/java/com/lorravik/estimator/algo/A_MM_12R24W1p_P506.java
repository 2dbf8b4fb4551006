/*
 * Generates and caches candidate MM_12R24W1p_P506 macros for an AlgoContext, grouped by Latency.
 * It enumerates bank counts, per-bank word splits and stored bit widths, and builds each candidate
 * on top of 1R1W macro arrays obtained from the A_CM_1R1W algorithm. getMacros first asks the
 * AlgoRunner whether the context is allowed, then serves results from a per-context cache whose
 * loader applies any mode config before striding. Striding runs in two phases on one thread pool:
 * bank-count tasks enumerate parameter combinations into closures, then the closures are dealt
 * round-robin to one task per thread index, and each task fills its own aggregator, diagnostics
 * and worst property value. The per-thread aggregators and diagnostics are merged at the end into
 * a single result.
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

public final class A_MM_12R24W1p_P506 extends AlgoBase<MM_12R24W1p_P506> {


    private static final Logger L = LoggerFactory.getLogger(A_MM_12R24W1p_P506.class);
    /**
     * Log levels are sampled once when the class loads, so later level changes do not switch the
     * debug stride summaries or trace messages on or off.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();


    /**
     * Leaves the cache and the A_CM_1R1W instance null; only the AlgoRunner constructor prepares
     * them for generating macros.
     */
    public A_MM_12R24W1p_P506() {
        super();
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_12R24W1p_P506(AlgoRunner algoRunner) {
        super(algoRunner);
        // Results are memoized per AlgoContext, so repeated requests for an equal context reuse
        // the first computed result, including its diagnostics.
        mem = this.algoRunner.newCache("A_MM_12R24W1p_P506", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_12R24W1p_P506>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_12R24W1p_P506>>> load(AlgoContext _ax) {
                        AlgoContext ax = _ax;
                        // A config is looked up from the context's mode, algorithm and rdepth;
                        // when none exists the context is strided unchanged.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            /* this is the top level algo, so trying to configure it */
                            if (!ac.algoContextOk(ax)) {
                                // A context rejected by the config yields an empty map carrying
                                // ALGO_CONFIG_FILTERED, and that empty result is cached like any
                                // other.
                                return RV.of(new HashMap<Latency, List<MM_12R24W1p_P506>>(),
                                        Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            /* apply any algo configs to the parameters of the algo */
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });
        // Resolved once here and shared by every closure, which call it from pool threads in
        // parallel.
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_12R24W1p_P506";
        PortCapability pc = PortCapability.portCap("12R24W1p");
        List<String> tags = Utils.arrList("PSEUDO");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps =
        (List)Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
        // The single dependency declared here is the A_CM_1R1W instance fetched in the
        // constructor, and the one 1R1W type in the BASE role is what each macro's type1 array
        // supplies.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_12R24W1p_P506>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    public RV<HashMap<Latency, List<MM_12R24W1p_P506>>> getMacros(AlgoContext ax) {
        // Any diagnostic from the permission check short-circuits with an empty map carrying that
        // diagnostic; such refusals bypass the cache, so the check reruns on every call.
        Diag allowed = algoRunner.isAllowed(ax,this);
        if (!allowed.hasNothing())
            return RV.of(
                    new HashMap<Latency, List<MM_12R24W1p_P506>>(),
                    allowed);
        // getUnchecked runs the loader on a miss, so an exception thrown while striding surfaces
        // here wrapped in an unchecked exception.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_12R24W1p_P506>>> genMacrosByStriding(AlgoContext ax) {
        // The pool and its thread count nt come together; nt fixes how many per-thread slots exist
        // and how many worker tasks run in the second phase.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            return genMacrosByStriding(ax, es, nt);
        } catch (Exception e) {
            // Checked exceptions from futures, such as ExecutionException, are rethrown unchecked;
            // the finally block shuts the pool down whether striding succeeds or fails.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_12R24W1p_P506>>> genMacrosByStriding(AlgoContext ax,
            ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        final Utils.fn1<Object,MM_12R24W1p_P506> propFn = ax.c.getPropFn(null, true);
        HashMap<Latency, Aggregator<MM_12R24W1p_P506>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // One aggregator, Diag and worst property value per thread index; a closure only touches
        // the slot of the tidx it is invoked with, so worker tasks need no locking on them.
        final List<HashMap<Latency, Aggregator<MM_12R24W1p_P506>>> aggrs = Utils.newArrList(nt);
        for(int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency,Aggregator<MM_12R24W1p_P506>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for(int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for(int i = 0; i < nt; i++) {
            // Each slot starts at the property's maximum value, the starting point for efopt
            // filtering and for addToAggr's tracking at that index.
            worstPropVals.add(ax.c.propMaxVal());
        }
        List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
        for (int rep = 0; rep < 1; rep ++) {
            /* #banks = n */
            BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
                NumBanks _numBanks = new NumBanks(new BankCount[] { n });
                // A bank count the limit rejects is skipped and recorded as BCL_NEVER_SATISFIED,
                // once per rejected count.
                if (!ax.bcl.accepts(_numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                final NumBanks numBanks = _numBanks;

            /* estimated gate count from the bank count n, bits b and frequency f */
            Double gateCount = ArithUtils.mult(1.30, ArithUtils.add(ArithUtils.add(ArithUtils
                    .add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                    ArithUtils.mult(60.721119, AlgoUtils.D(b))), 
                    ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
            
            // gateCount above is 1.30 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
            // 0.061526589·b·f); for D(n)=4, D(b)=32, D(f)=1000 this gives 1.30 × 5749.2879 ≈
            // 7474.07. One task is submitted per accepted bank count, and it only enumerates
            // closures without building macros itself.
            _futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                @Override
                public RV<List<Utils.fn1<Void, Integer>>> call() {
                    List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
                    Diag diag =Diag.NEW_EMPTY();
                        // Each task strides word splits for its bank count n, the total words w
                        // and the bank type, and for each split takes the largest entry as the
                        // per-bank word count wP.
                        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        diag._addAll(ws_strides.diag());
                        for (final WordsArray ws : ws_strides.rv()) {
                            final Words wP = ws.max();           
                            // The bit-width stride starts from b plus check bits for the first
                            // protection found in the order ECC, HEC, QEC, OEC; parity adds one
                            // bit, and with none it starts from b itself, so parity with b=32
                            // starts from 33.
                            BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : (
                                    ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : (
                                    ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : (
                                    ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : (
                                    ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));
                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());
                            for (final Bits bP : bP_strides.rv()) {             
                                
                                // One closure per pair of word split and bit width; it runs later
                                // in the second phase with a thread index that selects its slots.
                                _closures.add(new Utils.fn1<Void, Integer>() {
                                    @Override
                                    public Void invoke(Integer tidx) {
                                        HashMap<Latency, Aggregator<MM_12R24W1p_P506>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);
                                        int n_type1 = 1;
                                        Object bPVTNow = ax.c.propZeroVal();
                                        String stride = "";
                                        if (debug) { 
                                            stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount)
                                                    .toString();
                                            L.debug("Generating one stride for params: " + stride); 
                                        }
                                        
                                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = (
                                            null);
                                        if (n_type1 != 0) {
                                            RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                                                A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_12R24W1p_P506.type1_roles));
                                            type1_s = rv.rv();
                                            // With efopt, removeWorserTypesNCalcBestPropVal
                                            // filters type1_s against this slot's worst property
                                            // value and returns the filtered map with a new
                                            // bPVTNow; the request's diagnostics are added after
                                            // this step.
                                            if (efopt) {
                                                Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair =
                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, n_type1);
                                                type1_s = pair.first();
                                                bPVTNow = pair.second();
                                            }
                                            diag._addAll(rv.diag());
                                        } else {
                                            List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                                            list.add(null);
                                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                                        }

                                        // No remaining 1R1W arrays means no macros for this
                                        // stride, and the closure returns without touching the
                                        // aggregator.
                                        if (type1_s.size() == 0) {
                                            if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                                            return null;
                                        }
                                        if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
                                    
                                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                            for (MacroArray<MacroLike> type1 : type1_l) {
                                                // Every remaining array in every latency group
                                                // yields one macro, which addToAggr merges into this
                                                // slot's aggregator using propFn and the worst value
                                                // at tidx.
                                                MM_12R24W1p_P506 macro = new MM_12R24W1p_P506(algoRunner, ax,
                                                f, w, b, n, ws, bP, wP, numBanks, gateCount, 
                                                    type1, n_type1);
                                                addToAggr(ax,aggr,macro,propFn,worstPropVals,tidx);
                                            }                                
                                        }
                                        return null;
                                    }
                                });
                            }
                        }
                    return RV.of(_closures, diag);
                }    
            }));
                    
                
            }
        }
        // Futures are drained in submission order; get blocks until each enumeration task finishes
        // and rethrows its failure as ExecutionException.
        Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator();
        while(iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        // Closures are dealt round-robin: with nt=3 and 7 closures, lists 0, 1 and 2 receive
        // closures 0,3,6 then 1,4 then 2,5, and lists stay empty when there are fewer closures
        // than threads.
        List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        {
            int k = 0;
            for(int i = 0; i < nt; i++) {
                lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
            }
            for (Utils.fn1<Void, Integer> c : closures) {
                lClosures.get(k).add(c);
                k = (k + 1) % nt;
            }
        }
        List<Future<Void>> futs = Utils.newLinkedList();
        for(int _i = 0; _i < nt; _i++) {
            final int i = _i;
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
            // One worker per thread index runs its list in order, so each index's aggregator, Diag
            // and worst value are used by a single task.
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        {
            Iterator<Future<Void>> iter1 = futs.iterator();
            while(iter1.hasNext()) {
                Future<Void> fut = iter1.next();
                iter1.remove();
                // Waiting on every worker before merging ensures all per-thread aggregators are
                // complete; a worker's exception is rethrown here.
                fut.get();   
            }
        }
        // Per-thread results are folded into the shared aggregator in thread-index order, then all
        // diagnostics are combined before aggrsToRes builds the latency map.
        for (HashMap<Latency,Aggregator<MM_12R24W1p_P506>> a : aggrs) {
            addToAggr(ax,aggr,a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }
        
        return aggrsToRes(aggr, diag);
    }
}
