/*
 * Builds candidate 1R1W memory macros for a request context, each made of one 1RW macro array plus
 * two 1R1W macros, and caches the per-context result by latency. A cache miss filters or merges
 * the context through its mode config and then runs a two-phase parallel search on a fresh thread
 * pool. In the first phase, one task per accepted bank count enumerates word arrays and bit widths
 * and returns closures, one per stride. In the second phase, those closures are dealt round-robin
 * to thread slots, and each slot fills its own aggregator, diagnostics and bound before everything
 * is merged.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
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

import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

/**
 * Result map keys are latencies, each holding the macros found with that latency, paired with the
 * diagnostics gathered along the way.
 */
public final class A_MM_1R1W_A721 extends AlgoBase<MM_1R1W_A721> {
    
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_1R1W_A721.class);
    /**
     * Both flags are read once when the class loads, so changing the log level later does not turn
     * the stride summaries or trace messages on or off.
     */
    private static final boolean trace = LOG.isTraceEnabled();
    private static final boolean debug = LOG.isDebugEnabled();

    /**
     * Holds one computed result per distinct context, so repeated getMacros calls for an equal
     * context reuse the first search.
     */
    private final Cache<AlgoContext/*key*/,
                        RV<HashMap<Latency,List<MM_1R1W_A721>>>/*val*/> mem;

    /**
     * Both are resolved by name from the runner and match the two dependencies declared in
     * algoProps; every stride calls into them.
     */
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and both dependent algorithms null, so getMacros and the striding search
     * need an instance built with a runner.
     */
    public A_MM_1R1W_A721() {
        super();
        mem = null;
        A_CM_1RW_INSTANCE = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1W_A721(AlgoRunner algoRunner) {
        super(algoRunner);

        // The loader runs only on a cache miss, with the context as given to getMacros.
        mem = this.algoRunner.newCache("A_MM_1R1W_A721", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R1W_A721>>>>() {
                public RV<HashMap<Latency,List<MM_1R1W_A721>>> load(AlgoContext ax) {
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
                    if (ac!=null) {
                        // A context the config rejects yields an empty map carrying
                        // ALGO_CONFIG_FILTERED, which is cached like any other result.
                        if (!ac.algoContextOk(ax)) {
                            return RV.of(new HashMap<Latency,List<MM_1R1W_A721>>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        } else {
                            // The merged context replaces the key's context for the search, while
                            // the cache entry stays under the original key.
                            ax = ac.mergedAlgoContext(ax);
                        }
                    }
                    // With no config for the mode, depth and algorithm, the context is searched
                    // unchanged.
                    return genMacrosByStriding(ax);
                }
            });
        
        A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
        A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
    }

    protected AlgoProps algoProps() {
        String name = "A_MM_1R1W_A721";
        PortCapability pc = PortCapability.portCap("1R1W");
        List<String> tags = Utils.arrList("RL");
        List<String> deps = Utils.arrList("A_CM_1RW","A_CM_1R1W");
        // The 1RW building block carries the BASE role, and the 1R1W block carries UNDEFINED.
        List<TypeProps> typeProps =
            Utils.arrList(new TypeProps("1RW",new Roles("BASE")),
                          new TypeProps("1R1W",new Roles("UNDEFINED")));
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
    }

    public RV<HashMap<Latency,List<MM_1R1W_A721>>> getMacros(AlgoContext ax) {
        // Any non-empty diagnostic from the runner means the request is refused, so the cache is
        // never consulted or filled for it.
        Diag allowed = algoRunner.isAllowed(ax,this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency,List<MM_1R1W_A721>>(),allowed);
        }
        // getUnchecked loads on a miss, and loader failures surface as unchecked exceptions.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency,List<MM_1R1W_A721>>> genMacrosByStriding(AlgoContext ax) {
        // Each search gets its own pool and thread count, which sizes the per-thread state in the
        // worker method.
        Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency,List<MM_1R1W_A721>>> ret = genMacrosByStriding(ax,es,nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions, including ExecutionException from a failed task, are wrapped as
            // runtime exceptions, and unchecked ones are rethrown as they are.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down whether the search succeeds or throws.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency,List<MM_1R1W_A721>>> genMacrosByStriding(AlgoContext ax,
                                                                        ExecutorService executor,
                                                                        int threadCount)
        throws Exception {
        
        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efOpt = ax.efopt;

        // The typed null only fixes the macro type for the property function; no instance is
        // passed.
        Utils.fn1<Object,MM_1R1W_A721> propFn = ax.c.getPropFn((MM_1R1W_A721) null, true);

        HashMap<Latency,Aggregator<MM_1R1W_A721>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Each list below has exactly threadCount slots, and slot i is touched only by the
        // closures later run under index i, so no slot is shared between tasks.
        List<HashMap<Latency,Aggregator<MM_1R1W_A721>>> aggrs = Utils.newArrList(threadCount);
        for (int i=0; i<threadCount; i++) {
            aggrs.add(new HashMap<Latency,Aggregator<MM_1R1W_A721>>());
        }
        List<Diag> diags = Utils.newArrList(threadCount);
        for (int i=0; i<threadCount; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        // Every slot's bound starts at the cost model's maximum property value.
        List<Object> worstPropVals = Utils.newArrList(threadCount);
        for (int i=0; i<threadCount; i++) {
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> closureFuts = Utils.newLinkedList();

        // The loop body runs exactly once.
        for (int pass=0; (pass<1); pass++) {
            
            // Width used for the 1R1W macros before tag bits: twice the data width plus ECC bits;
            // b of 32 gives 64 plus ECC_BITS(32).
            Bits bPP = add(add(b,b),ECC_BITS(b));

            // Bank counts are enumerated from 1 up to the limit's max, with 0 passed to max.
            BankCountStrider nStrider = new BankCountStrider(1,ax.bcl.max(0));
            RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
            for (BankCount n: nStrides.rv()) {
                Bits p = TAG_BITS(n);
                NumBanks numBanks = new NumBanks(n);
                // A bank count the limit rejects is skipped with a BCL_NEVER_SATISFIED diagnostic
                // and gets no task.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                final NumBanks _numBanks = numBanks;
                final BankCount _n = n;
                final Bits _p = p;

                // Each task only builds closures and its own diagnostic; no macros are generated
                // until every task has returned.
                closureFuts.add(executor.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                        public RV<List<Utils.fn1<Void,Integer>>> call() {

                            final BankCount n = _n;
                            final Bits p = _p;
                            final NumBanks numBanks = _numBanks;

                            List<Utils.fn1<Void,Integer>> localClosures = Utils.newArrList();
                            Diag localDiag = Diag.NEW_EMPTY();

                            // Word arrays are enumerated for this bank count, the requested words
                            // and the context's bank type.
                            WordsArrayStrider wsStrider =
                                new WordsArrayStrider(n,w,ax.bnkt);

                            RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                            localDiag._addAll(wsStrides.diag());
                            
                            for (WordsArray ws: wsStrides.rv()) {

                                // The 1R1W macros are sized to the deepest entry of the word
                                // array.
                                Words wP = ws.max();

                                // The starting width for the bit strider adds error-correction
                                // bits for the first kind the context has, checked in the order
                                // ECC, HEC, QEC, OEC, then parity adding one bit, else none;
                                // parity with b of 32 gives 33.
                                BitsStrider bPStrider =
                                    new BitsStrider(ax.ecc.hasECC() ? add(b,ECC_BITS(b)).getValue() :
                                                    (ax.ecc.hasHEC() ? add(b,HEC_BITS(b)).getValue() :
                                                     (ax.ecc.hasQEC() ? add(b,QEC_BITS(b)).getValue() :
                                                      (ax.ecc.hasOEC() ? add(b,OEC_BITS(b)).getValue() :
                                                       (ax.ecc.hasParity() ? (b.getValue()+1) :
                                                        b.getValue())))));
                                RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                                localDiag._addAll(bPStrides.diag());

                                // One closure per bit width; for the gate count below, taking
                                // D(n)=2, D(bP)=D(b)=32 and D(f)=1000 gives about 5598.20 inside
                                // the scaled sum, 7277.66 after scaling by 1.3, plus 1000 for each
                                // bit bP exceeds b.
                                for (Bits bP: bPStrides.rv()) {

                                    // Estimated gate count of the logic around the macros for this stride
                                    Double gateCount =
                                        add(mult(1.300,
                                                 add(add(add(add(1535.1794,
                                                                 mult(36.50803,D(n))),
                                                                 mult(60.721119,D(bP))),
                                                                 mult(mult(1.21992,D(n)),D(bP))),
                                                                 mult(mult(0.061526589,D(bP)),D(f)))),
                                                                 mult(1000.0,sub(D(bP),D(b))));

                                    // The closure receives a thread index and writes only to that
                                    // index's aggregator and diagnostic.
                                    localClosures.add(new Utils.fn1<Void,Integer>() {
                                            public Void invoke(Integer threadIdx) {
                                        
                                                HashMap<Latency,Aggregator<MM_1R1W_A721>> threadAggr = aggrs.get(threadIdx);
                                                Diag threadDiag = diags.get(threadIdx);
                                                Object worstPropVal = worstPropVals.get(threadIdx);
                                                // Running property total for this stride, starting
                                                // from zero and carried from the 1RW pruning into
                                                // the 1R1W pruning.
                                                Object bPVTNow = ax.c.propZeroVal();
                                                
                                                String stride = "";
                                                // The summary string is built only at debug level,
                                                // so trace messages show an empty stride when debug
                                                // is off.
                                                if (debug) {
                                                    stride = Utils.summaries(f,w,b,n,ws,bP,p,wP,bPP,numBanks,gateCount).toString();
                                                    LOG.debug("Generating one stride for params: "+stride);
                                                }
                        
                                                // One 1RW macro array, built from the word array and
                                                // width bP, per candidate.
                                                int type1_n = 1;
                                                // type1 is 1RW
                                                HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                                if (type1_n!=0) {
                                                    RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> type1Rv =
                                                        A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_1R1W_A721.type1_roles));
                            
                                                    type1_s = type1Rv.rv();
                                                    // With efOpt, latency groups that cannot beat this
                                                    // slot's bound are dropped, and the returned value
                                                    // replaces the running total.
                                                    if (efOpt) {
                                                        Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> type1Pair =
                                                            removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
                                                        type1_s = type1Pair.first();
                                                        bPVTNow = type1Pair.second();
                                                    }
                                                    threadDiag._addAll(type1Rv.diag());
                                                } else {
                                                    List<MacroArray<MacroLike>> type1L = Utils.newArrList(1);
                                                    type1L.add(null);
                                                    type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),type1L);
                                                }
                                                // If the 1RW lookup or its pruning leaves nothing,
                                                // the stride contributes no macros.
                                                if (type1_s.size()==0) {
                                                    if (trace) { LOG.trace("Constructed 0 new macros for stride " + stride); }
                                                    return null;
                                                } else {
                                                    if (trace) { LOG.trace("Constructed type1_s " + type1_s.size()); }
                                                }
                    
                                    
                                                // type2 is 1R1W
                                                int type2_n = 2;
                                                // Each candidate uses two 1R1W macros of depth wP
                                                // and width bPP plus the tag bits p.
                                                HashMap<Latency,List<MacroLike>> type2_s = null;
                                                if (type2_n!=0) {
                                                    RV<HashMap<Latency,List<MacroLike>>> type2Rv=
                                                        A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,add(bPP,p),MM_1R1W_A721.type2_roles));
                                                    type2_s = type2Rv.rv();
                                                    // Pruning here starts from the total already charged
                                                    // for the 1RW part, so both parts count against the
                                                    // same bound.
                                                    if (efOpt) {
                                                        Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> type2Pair =
                                                            removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
                                                        type2_s = type2Pair.first();
                                                        bPVTNow = type2Pair.second();
                                                    }
                                                    threadDiag._addAll(type2Rv.diag());
                                                } else {
                                                    List<MacroLike> type2L = Utils.newArrList(1);
                                                    type2L.add(null);
                                                    type2_s = Utils.hashMap(Latency.ZERO,type2L);
                                                }
                                                // An empty 1R1W map also ends the stride with no
                                                // macros.
                                                if (type2_s.size()==0) {
                                                    if (trace) { LOG.trace("Constructed 0 new macros for stride " + stride); }
                                                    return null;
                                                } else {
                                                    if (trace) { LOG.trace("Constructed type2_s " + type2_s.size()); }
                                                }
                    
                    
                                                // Every 1RW array is paired with every 1R1W macro
                                                // across all latency groups; 3 arrays and 4 macros
                                                // give 12 candidates.
                                                for (List<MacroArray<MacroLike>> type1_l: type1_s.values()) {
                                                    for (MacroArray<MacroLike> type1: type1_l) {
                                                        for (List<MacroLike> type2_l: type2_s.values()) {
                                                            for (MacroLike type2: type2_l) {
                                                                MM_1R1W_A721 m =
                                                                    new MM_1R1W_A721(algoRunner,
                                                                                     ax,f,w,b,n,ws,bP,p,wP,bPP,numBanks,gateCount,
                                                                                     type1,type1_n,type2,type2_n);
                                                                // The list of bounds and the index go along with the
                                                                // candidate, so the aggregator can consult this
                                                                // slot's bound.
                                                                addToAggr(ax,threadAggr,m,propFn,worstPropVals,threadIdx);
                                                            }
                                                        }
                                                    }
                                                }

                                                return null;
                                                
                                            }
                                        });
                                }
                            }

                            // Closures are returned unrun, together with the diagnostics from
                            // enumerating word arrays and bit widths.
                            return RV.of(localClosures,localDiag);

                        }
                    }));

            }
            
        }

        // Futures are consumed in bank-count submission order, blocking on each, so closure order
        // and the later slot assignment do not depend on timing.
        Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = closureFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            // A failed generation task throws ExecutionException here, which ends the whole
            // search.
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Closures are dealt round-robin, so with threadCount 2 and five closures, slot 0 gets
        // closures 0, 2 and 4, and slot 1 gets closures 1 and 3.
        List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(threadCount);
        int k =0;
        for (int i=0; i<threadCount; i++) {
            lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
        }
        for (Utils.fn1<Void,Integer> c: closures) {
            lClosures.get(k).add(c);
            k = (k+1)%threadCount;
        }

        List<Future<Void>> taskFuts = Utils.newLinkedList();
        
        // Exactly one task is submitted per slot, and each task runs its closures in order, which
        // keeps each slot's state single-threaded.
        for (int i=0; i<threadCount; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
            taskFuts.add(executor.submit(new Callable<Void>() {
                    public Void call() {
                        for (Utils.fn1<Void,Integer> c: cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
        }

        // Waiting on every task before merging ensures no slot is still being written when its
        // aggregator is read.
        Iterator<Future<Void>> taskIter = taskFuts.iterator();
        while (taskIter.hasNext()) {
            Future<Void> fut = taskIter.next();
            taskIter.remove();
            fut.get();
        }

        // Per-slot aggregators are merged into one, and all slot diagnostics are then added to
        // those from the generation phase.
        for (HashMap<Latency,Aggregator<MM_1R1W_A721>> a: aggrs) {
            addToAggr(ax,aggr,a);
        }
        for (Diag d: diags) {
            diag._addAll(d);
        }
        // The merged aggregators and diagnostics are converted into the cached latency-to-macros
        // result.
        return aggrsToRes(aggr,diag);

    }

}
