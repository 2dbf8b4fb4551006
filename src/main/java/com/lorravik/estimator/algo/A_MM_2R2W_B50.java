/*
 * Builds banked 2R2W macros: for each bank count and each padded bit width, it asks the A_CM_2R2W
 * algorithm for component macros sized to one bank and wraps each in an MM_2R2W_B50, grouping
 * results by latency. Results are memoized per AlgoContext in a runner-built cache, and getMacros
 * checks permission before touching it. A cache miss runs two phases on a fresh thread pool.
 * First, per-bank-count tasks build closures in parallel. Then those closures are dealt
 * round-robin to workers that write into per-thread aggregators, diagnostics and worst-property
 * slots, which are merged at the end.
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

/**
 *  Banked macro for 2R2W ports
 *
 */
public final class A_MM_2R2W_B50 extends AlgoBase<MM_2R2W_B50> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_B50.class);

    /**
     * Both flags are read once when the class loads, so later log-level changes do not alter which
     * trace or debug messages this class builds.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memo of generated results keyed by the caller's AlgoContext; a filtered result is stored
     * like any other.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_B50>>>> mem;
    /**
     * Component algorithm that supplies the single-bank macros wrapped by each MM_2R2W_B50.
     */
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    /**
     *  Algorithm constructor
     */
    public A_MM_2R2W_B50() {
        // Leaves the cache and component algorithm null; algoProps is the only method here that
        // touches neither.
        mem = null; A_CM_2R2W_INSTANCE = null;
    }

    /**
     *  Algorithm constructor
     *  @param algoRunner algoRunner instance of the back-end
     */
    public A_MM_2R2W_B50(AlgoRunner algoRunner) {
        super(algoRunner);
        // On a cache miss the loader looks up an AlgoConfig by mode, a and rdepth. A config that
        // rejects the context yields an empty map with ALGO_CONFIG_FILTERED. Otherwise the
        // config's merged context drives generation, while the cache key stays the original
        // context.
        this.mem = this.algoRunner.newCache("A_MM_2R2W_B50", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_B50>>>>() {
           @Override
           public RV<HashMap<Latency, List<MM_2R2W_B50>>> load(AlgoContext ax) {
               AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
               if(ac != null) {
                   if(!ac.algoContextOk(ax)) {
                       return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                   }
                   // Override AlgoContext with that specified via algo config
                   ax = ac.mergedAlgoContext(ax);
               }
               return genMacrosByStriding(ax);
           }
        });


        // The name matches the dependency declared in algoProps.
        this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_2R2W_B50";
        PortCapability pc = PortCapability.portCap("2R2W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_2R2W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R2W",  new Roles("BASE")));
        // Declares port capability 2R2W, the BASE tag and role, and the A_CM_2R2W dependency.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     *  Main function that constructs 2r2w macros of banked type
     *  @param ax AlgoContext call context
     *  @return RV object wrapping a hash map of <Latency, List of macros> key-value pairs
     */
    @Override
    public RV<HashMap<Latency, List<MM_2R2W_B50>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        // A disallowed context returns the runner's diagnostics at once and never reaches or fills
        // the cache.
        if(!allowed.hasNothing()) { return RV.of(new HashMap<>(), allowed); }
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_2R2W_B50>>> genMacrosByStriding(AlgoContext ax) {
        // A new pool is created per generation and sized to nt workers. The finally block shuts it
        // down even on failure, and checked exceptions are rethrown unchecked.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second().intValue();
        try {
            RV<HashMap<Latency, List<MM_2R2W_B50>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_2R2W_B50>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {

        // Fixed parameters
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        final Utils.fn1<Object, MM_2R2W_B50> propFn = ax.c.getPropFn((MM_2R2W_B50) null, true);

        final HashMap<Latency, Aggregator<MM_2R2W_B50>> aggr = Utils.newHashMap();

        Diag diag = Diag.NEW_EMPTY();

        // Each worker index gets its own aggregator map, Diag and worst property value, so
        // closures run by different workers never share mutable state.
        final List<HashMap<Latency, Aggregator<MM_2R2W_B50>>> aggrs = Utils.newArrList(nt);
        for(int i = 0; i < nt; i++) { aggrs.add(new HashMap<>()); }

        final List<Diag> diags = Utils.newArrList(nt);
        for(int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }

        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each worst value starts at the property maximum, so the first macro added to a slot can
        // tighten it.
        for(int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }

        List<fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

        for(int pass = 0; pass < 1; pass++) {
            // Bank counts are strided from 1 up to the limit's maximum, with 0 passed as its
            // argument.
            BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nS);
            diag._addAll(nStrides.diag());
            for(final BankCount n: nStrides.rv()) {
                // Words each bank must hold for this bank count, computed by ArithUtils.ceil from
                // w and n.
                final Words wP = ArithUtils.ceil(w, n);
                final NumBanks numBanks = new NumBanks(n);
                // Strides the bank count limit rejects are recorded as BCL_NEVER_SATISFIED and
                // produce no work.
                if(!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Phase one only builds closures, one per padded bit width; no component macros
                // are requested until phase two.
                futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<fn1<Void, Integer>>> call() {
                                final List<fn1<Void, Integer>> closures = Utils.newArrList();
                                Diag diag = Diag.NEW_EMPTY();
                                // The bit strider starts at the data width plus check bits. The
                                // first ECC mode present wins; parity adds one bit, and no
                                // protection uses b itself.
                                BitsStrider bPS = new BitsStrider((ax.ecc.hasECC()) ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                        : (ax.ecc.hasHEC()) ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                        : (ax.ecc.hasQEC()) ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                        : (ax.ecc.hasOEC()) ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                        : (ax.ecc.hasParity()) ? b.getValue() + 1 : b.getValue());
                                RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
                                diag._addAll(bPStrides.diag());
                                for(final Bits bP: bPStrides.rv()) {
                                    // Gate count is 3000 per padding bit: with b = 32 and bP = 33,
                                    // it is 3000 × (33 − 32) = 3000.
                                    final Double gateCount = ArithUtils.mult(Double.valueOf(3000.0), ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
                                    closures.add(new fn1<Void, Integer>() {
                                        @Override
                                        public Void invoke(Integer threadIdx) {
                                            // threadIdx selects this worker's private slots, set
                                            // by the phase-two task that invokes the closure.
                                            HashMap<Latency, Aggregator<MM_2R2W_B50>> aggr = aggrs.get(threadIdx);
                                            Diag diag = diags.get(threadIdx);
                                            Object worstPropVal = worstPropVals.get(threadIdx);
                                            Object bPVTNow = ax.c.propZeroVal();
                                            String stride = "";
                                            if(debug) { stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                                                L.debug("Generating one stride for params: " + stride); }

                                            // Generate type1_s
                                            int type1_n = n.intValue() * 1;
                                            HashMap<Latency, List<MacroLike>> type1_s = null;
                                            // With n = 0 the else branch puts a single null macro
                                            // at Latency.ZERO, so one MM_2R2W_B50 is still built
                                            // without a component.
                                            if(type1_n != 0) {
                                                RV<HashMap<Latency, List<MacroLike>>> type1Rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R2W_B50.type1_roles));
                                                type1_s = type1Rv.rv();
                                                // With efopt, pruning returns a reduced map plus the
                                                // best property value for this stride, which
                                                // replaces bPVTNow.
                                                if(efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); type1_s = p1.first(); bPVTNow = p1.second(); };
                                                diag._addAll(type1Rv.diag());
                                            } else {
                                                List<MacroLike> l = Utils.newArrList(1); l.add(null);
                                                type1_s = Utils.hashMap(Latency.ZERO, l);
                                            }

                                            // An empty map means the component algorithm produced
                                            // nothing for this width, so the stride adds no
                                            // macros.
                                            if(type1_s.size() == 0) {
                                                if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            } else {
                                                if(trace) L.trace("Constructed type1_s " + type1_s.size());
                                            }
                                            for(List<MacroLike> type1_l: type1_s.values()) {
                                                for(MacroLike type1: type1_l) {
                                                    MM_2R2W_B50 m = new MM_2R2W_B50(algoRunner, ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, type1_n);
                                                    // addToAggr receives the whole worst-value list and
                                                    // the thread index so it can read and update this
                                                    // worker's slot.
                                                    addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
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

        {
            Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
            while(iter.hasNext()) {
                Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
                // Futures are drained in submission order and removed once read; get rethrows a
                // task failure as ExecutionException, which the wrapper converts.
                iter.remove();
                closures.addAll(fut.get().rv());
                diag._addAll(fut.get().diag());
            }
        }

        // Closures are dealt round-robin: with nt = 4 and 10 closures, the lists hold 3, 3, 2 and
        // 2.
        List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for(int i = 0; i < nt; i++) { lClosures.add(new ArrayList<>()); }
        for(fn1<Void, Integer> c: closures) {
            lClosures.get(k).add(c); k = (k + 1) % nt;
        }

        List<Future<Void>> futs2 = Utils.newLinkedList();
        for(int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            // The worker's list position, not the pool thread, becomes threadIdx, so each slot is
            // written by exactly one task.
            futs2.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for(fn1<Void, Integer> c: cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        {
            // All workers must finish before merging, since the per-thread maps are still being
            // written until then.
            Iterator<Future<Void>> iter = futs2.iterator();
            while(iter.hasNext()) {
                Future<Void> fut = iter.next();
                iter.remove();
                fut.get();
            }
        }

        // Per-thread aggregators and diagnostics are folded into the shared ones, and aggrsToRes
        // turns them into the latency map result.
        for(HashMap<Latency, Aggregator<MM_2R2W_B50>> a: aggrs) {
            addToAggr(ax, aggr, a);
        }
        for(Diag d: diags) {
            diag._addAll(d);
        }
        return aggrsToRes(aggr, diag);
    }

}
