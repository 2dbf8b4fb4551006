/*
 * Builds candidate composite memory macros for a request context and caches the result per
 * context. It strides over a base word count and a padded bit width, asks three dependency
 * algorithms for sub-macros for each combination, and turns every cross-product of those
 * sub-macros into a macro that is fed to an aggregator. Generation runs on a fresh thread pool in
 * two phases. First, one task per accepted word stride enumerates bit strides into closures. Then
 * the closures are dealt round-robin to nt workers, and each worker writes only to its own
 * aggregator, diagnostic and worst-value slots. The per-thread results are then merged
 * sequentially, and the pool is shut down whether generation returns or throws.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsStrider;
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

/**
 * Produces MM_1R1W_MT_DRAMT2 macros from three lower-level algorithms that are looked up by name
 * from the runner at construction.
 */
public final class A_MM_1R1W_MT_DRAMT2 extends AlgoBase<MM_1R1W_MT_DRAMT2> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_MT_DRAMT2.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();
    
    /**
     * Memoizes generation per AlgoContext; the loader installed in the runner constructor fills
     * it, and getMacros reads it with getUnchecked, so equal contexts share one generation run.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT2>>>> mem;
    /**
     * Dependency algorithms whose macros become the three sub-macro types of each composite; the
     * names match the deps list declared in algoProps.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    // For scanning algo and extracting out props only.
    public A_MM_1R1W_MT_DRAMT2() {
        super();
        this.mem = null;
        this.A_CM_1R1W1p_INSTANCE = null;
        this.A_CM_1RW_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1W_MT_DRAMT2(final AlgoRunner ar) {
        super(ar);
        // Cache misses first consult the mode configuration, then run the pooled generation for
        // the possibly merged context.
        this.mem = algoRunner.newCache("A_MM_1R1W_MT_DRAMT2", false,
                                       new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT2>>>>() {
                                           @Override
                                           public RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT2>>> load(AlgoContext ax) {
                                               // A null config means no mode-specific rule applies,
                                               // and generation uses the context as given.
                                               AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                               if (ac != null) {
                                                   // A context rejected by the config yields an empty
                                                   // map tagged ALGO_CONFIG_FILTERED, and this
                                                   // rejection is itself cached under the original key.
                                                   if (!ac.algoContextOk(ax)) {
                                                       return RV.of(new HashMap<Latency, List<MM_1R1W_MT_DRAMT2>>(),
                                                                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                                   }
                                                   // The merged context drives generation, but the
                                                   // cache entry stays keyed by the original context
                                                   // passed to load.
                                                   ax = ac.mergedAlgoContext(ax);
                                               }
                                               return genMacrosByStriding(ax);
                                           }
                                       });

        this.A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
        this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * Declares the algorithm's name, its 1R1W port capability, tags, the three dependency names
     * and the role of each sub-macro type; only 1R1W1p is given the BASE role.
     */
    @Override protected AlgoProps algoProps() {
        String name = "A_MM_1R1W_MT_DRAMT2";
        PortCapability pc = PortCapability.portCap("1R1W");
        List<String> tags = Utils.arrList("MT", "PSEUDO");
        List<String> deps = Utils.arrList("A_CM_1R1W1p", "A_CM_1RW", "A_CM_1R1W");
        List<TypeProps> tprops = Utils.arrList(
            new TypeProps("1R1W1p", new Roles("BASE")),
            new TypeProps("1RW",    new Roles("UNDEFINED")),
            new TypeProps("1R1W",   new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, tprops);
    }
    
    /**
     * The permission check runs before the cache and its result is not cached, so a denied context
     * returns an empty map with the denial diagnostics on every call.
     */
    @Override public RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT2>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1R1W_MT_DRAMT2>>(), allowed);
        return mem.getUnchecked(ax);
    }

    @SuppressWarnings("unchecked")
    private RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT2>>> genMacrosByStriding(final AlgoContext ax) {
        // The helper returns both the executor and its thread count nt; nt sizes every per-thread
        // list below and the round-robin split.
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first(); final int nt = pair.second();
        try {
            return genMacrosByStriding(ax, es, nt);
        } catch (Exception e) {
            // Checked exceptions from Future.get are rethrown unchecked, because the cache
            // loader's load declares none.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and on failure, so no pool outlives one generation.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }
    
    private RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT2>>>
    genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // Property function from the context's criterion; it is handed to addToAggr for every
        // built macro.
        fn1<Object,MM_1R1W_MT_DRAMT2> propfn = ax.c.<MM_1R1W_MT_DRAMT2> getPropFn(null, true);

        // Final merged aggregation keyed by latency; it is filled only after all workers have
        // finished.
        HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT2>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        /* Concurrency: This sequential part of code has to be fast. */
        final List<HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT2>>> aggrs = Utils.newArrList(nt);
        // These per-thread lists are fully populated before any task runs and are never resized,
        // so workers only read list slots and mutate the object at their own index.
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT2>>());
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
        /* Each local best variable below is shared across only a single thread. */
        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each thread's worst-value slot starts at the criterion's maximum value and is passed to
        // the pruning step and to addToAggr together with the thread index.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
        /* Concurrency: end. */

        /* Sequential part of code to collect all the work into closures. */
        List<fn1<Void,Integer>> closures = Utils.newArrList();
        // Futures of the enumeration tasks, one per accepted word stride, consumed and removed in
        // submission order below.
        List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = Utils.newLinkedList();
        /* Concurrency: The following two loops should not take any useful time as it
                        is simply enumerating through possible parameter combos. */
        for (int pass = 0; pass < 1; pass++) {
            // This should be derived from type ratios.
            final WordsStrider wb_s = new WordsStrider(Integer.valueOf(1024), w, Integer.valueOf(1024));
            // Stride diagnostics are kept even when some strides are produced.
            RV<List<Words>> wb_strides = algoRunner.getStriderFactory().getAllStrides(wb_s);
            diag._addAll(wb_strides.diag());
            for (final Words wb : wb_strides.rv()) {
                // Derived sizes, e.g. w=3000 and wb=1024: wP=4024, n=floor(4024/1024)=3, wp=3072,
                // wr=952, r=ceil(952/1024)=1, numBanks=3+1-1=3 and p=MT_BITS(3); with w=4096, r
                // becomes 0 and numBanks=4.
                final Words wP = ArithUtils.add(w, wb);
                final BankCount n = AlgoUtils.bank_count(ArithUtils.floor(wP, wb));
                final Words wp = ArithUtils.mult(wb, n);
                final Words wr = ArithUtils.sub(wP, wp);
                final BankCount r = AlgoUtils.bank_count(ArithUtils.ceil(wr, wb));
                final Bits p = AlgoUtils.MT_BITS(ArithUtils.sub(ArithUtils.add(n, r), 1));
                final NumBanks numBanks = new NumBanks(ArithUtils.sub(ArithUtils.add(n, r), 1));
                
                // A bank count outside the context's limit records BCL_NEVER_SATISFIED and submits
                // no task for this word stride.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Each task builds closures only into its own local list and diag, returning them
                // in an RV; the closures touch shared state only later, when a worker invokes
                // them.
                rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                        public RV<List<fn1<Void,Integer>>> call() {
                            List<fn1<Void,Integer>> closures = Utils.<fn1<Void,Integer>>newArrList();
                            Diag diag = Diag.NEW_EMPTY();
                            // The first matching error-code option sets the padded width: ECC,
                            // HEC, QEC and OEC add their computed bit counts to b, parity adds one
                            // bit, and otherwise b is used as is.
                            final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                                     ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                                     ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                                     ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                                     ax.ecc.hasParity() ? b.getValue() + 1 :
                                                                     b.getValue());
                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());
                            for (final Bits bP : bP_strides.rv()) {
                                // Each closure captures one (wb, bP) pair with its derived sizes,
                                // and it receives the worker index at invocation so it writes only
                                // that worker's slots.
                                closures.add(new fn1<Void,Integer>() {
                                        @Override public Void invoke(Integer tidx) {
                                            HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT2>> aggr = aggrs.get(tidx);
                                            Diag diag = diags.get(tidx);
                                            Object worstPropVal = worstPropVals.get(tidx);
                                            // Running value accumulated across the three sub-macro
                                            // types within this one closure, starting from the
                                            // criterion's zero value.
                                            Object bPVTNow = ax.c.propZeroVal(); // Note this is local to this closure.
                                            String stride = "";
                                            if (debug) {
                                                stride = Utils.summaries(f, w, b, wb, bP, wP, n, wp, wr, r, p, numBanks).toString();
                                                L.debug("Generating one stride for params: " + stride);
                                            }

                                            int type1_n = 1;
                                            HashMap<Latency, List<MacroLike>> type1_s = null;
                                            if (type1_n != 0) {
                                                // Type 1 is queried with the wp words, padded width
                                                // bP and bank count n, using one instance.
                                                RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W1p_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wp, bP, n, MM_1R1W_MT_DRAMT2.type1_roles));
                                                type1_s = rv.rv();
                                                // With efopt set, pruning gets the running value,
                                                // this thread's worst bound and the instance count,
                                                // and returns the reduced map plus the updated
                                                // running value used by the next type.
                                                if (efopt) {
                                                    Pair<HashMap<Latency, List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal
                                                            (ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                    type1_s = p1.first(); bPVTNow = p1.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                /* Add a single null entry when none of this type is needed, just to keep going. */
                                                List<MacroLike> singleNull = Utils.newArrList(1);
                                                // The null sub-macro reaches the macro constructor
                                                // with a count of zero.
                                                singleNull.add(null);
                                                type1_s = Utils.hashMap(Latency.ZERO, singleNull);
                                            }
                                            // An empty map means no combination can be built for
                                            // this stride, so the closure returns early and skips
                                            // querying the later types.
                                            if (type1_s.size() == 0) { 
                                                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            }
                                            if (trace) L.trace("Constructed type1_s " + type1_s.size());


                                            // The type 2 count equals r, so with r=0 no 1RW query
                                            // is made and the null placeholder is used.
                                            int type2_n = r.intValue();
                                            HashMap<Latency, List<MacroLike>> type2_s = null;
                                            if (type2_n != 0) {
                                                // Type 2 covers the wr remainder words at width bP.
                                                RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wr, bP, MM_1R1W_MT_DRAMT2.type2_roles));
                                                type2_s = rv.rv();
                                                if (efopt) {
                                                    Pair<HashMap<Latency, List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal
                                                            (ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                    type2_s = p1.first(); bPVTNow = p1.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> singleNull = Utils.newArrList(1);
                                                singleNull.add(null);
                                                type2_s = Utils.hashMap(Latency.ZERO, singleNull);
                                            }
                                            if (type2_s.size() == 0) { 
                                                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            }
                                            if (trace) L.trace("Constructed type2_s " + type2_s.size());
                                            
                                            
                                            int type3_n = 2;
                                            HashMap<Latency, List<MacroLike>> type3_s = null;
                                            if (type3_n != 0) {
                                                // Type 3 uses two instances of wb words at width p.
                                                RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wb, p, MM_1R1W_MT_DRAMT2.type3_roles));
                                                type3_s = rv.rv();
                                                if (efopt) {
                                                    Pair<HashMap<Latency, List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal
                                                            (ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                    type3_s = p1.first(); bPVTNow = p1.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> singleNull = Utils.newArrList(1);
                                                singleNull.add(null);
                                                type3_s = Utils.hashMap(Latency.ZERO, singleNull);
                                            }
                                            if (type3_s.size() == 0) { 
                                                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            }
                                            if (trace) L.trace("Constructed type3_s " + type3_s.size());

                                            
                                            // Cross-product over all latency buckets of the three
                                            // types, e.g. 3 type-1, 1 type-2 and 2 type-3
                                            // candidates give 3×1×2=6 macros, each built with
                                            // every derived size.
                                            for (List<MacroLike> type1_l : type1_s.values()) {
                                            for (MacroLike type1 : type1_l) {
                                            for (List<MacroLike> type2_l : type2_s.values()) {
                                            for (MacroLike type2 : type2_l) {
                                            for (List<MacroLike> type3_l : type3_s.values()) {
                                            for (MacroLike type3 : type3_l) {
                                                MM_1R1W_MT_DRAMT2 m = new MM_1R1W_MT_DRAMT2(algoRunner, ax, f, w, b, wb, bP, wP, n, wp, wr, r, p, numBanks,
                                                                                            type1, type1_n, type2, type2_n, type3, type3_n);
                                                // The macro goes into this worker's own aggregator;
                                                // addToAggr is also given all worst values plus tidx
                                                // to locate this worker's slot.
                                                addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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
                            return RV.of(closures, diag);
                        }
                    }));
            }
        }
        /* Ending part of the sequential code. */

        
        /* Concurrency: How long each closure is taking is the big deal. */
        Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = rvFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            // Future.get blocks until the task finishes and rethrows a task failure wrapped in
            // ExecutionException, which ends generation.
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        
        /* Concurrency: Enough for setup. Sizeable CPU work begins now.
                        This is divided evenly among the threads here. */
        List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
        // Round-robin dealing, e.g. 10 closures with nt=4 gives workers 3, 3, 2 and 2 closures.
        for (fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k+1)%nt; }
        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            // A fixed index per worker ensures no two workers mutate the same aggregator, diag or
            // worst-value slot.
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            futs.add(es.<Void> submit(new Callable<Void>() { public Void call() {
                        for (fn1<Void,Integer> c : cs) { c.invoke(tidx); }
                        return null;
                    }
                }));
        }
        Iterator<Future<Void>> futureIter = futs.iterator();
        // Waits for every worker before merging, so the per-thread maps are complete and no longer
        // changing when read.
        while (futureIter.hasNext()) {
            Future<Void> fut = futureIter.next();
            futureIter.remove();
            fut.get();
        }
        
        /* We have to restitch all the aggregations together into the one returned aggregator hashmap. Sequential. */
        for (HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT2>> a : aggrs) {
            // Sequential merge of each worker's latency-keyed aggregators into the single result
            // map.
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) { diag._addAll(d); }
        // The merged aggregation and all collected diagnostics become the cached result.
        return aggrsToRes(aggr, diag);
    }
}
