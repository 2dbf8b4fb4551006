/*
 * Builds candidate single-read single-write memory macros (MM_1R1W_B712) for a given AlgoContext,
 * grouped by Latency, by wrapping one A_CM_1R1W macro per physical bit-width stride. getMacros
 * checks whether the algorithm is allowed, then serves results from a per-context cache whose
 * loader filters and merges the context through ModeConfig before generating. Generation runs in
 * two phases on a fresh thread pool. First, one task per bit stride builds work closures. Then
 * those closures are spread round robin over nt worker slots, each with its own aggregator map,
 * Diag and worst property value, and the slots are merged once all workers finish.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_1R1W_B712 extends AlgoBase<MM_1R1W_B712> {
    private final static Logger L = LoggerFactory.getLogger(A_MM_1R1W_B712.class);
    /**
     * Both flags are read once when the class loads, so a logger level changed later does not
     * switch tracing or debug output on or off here.
     */
    private final static boolean trace = L.isTraceEnabled();
    private final static boolean debug = L.isDebugEnabled();
    /**
     * Results are keyed by the whole AlgoContext and built by the loader in the runner
     * constructor, so each distinct context is generated only once while it stays cached.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B712>>>> mem;
    
    /**
     * Dependency that supplies the inner A_CM_1R1W macros each generated macro is built from; it
     * is looked up by name from the runner.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves both the cache and the A_CM_1R1W dependency null; only the runner constructor wires
     * them.
     */
    public A_MM_1R1W_B712() {
         super();
         this.mem = null;
         this.A_CM_1R1W_INSTANCE = null;
    }
 
    public A_MM_1R1W_B712(AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = this.algoRunner.newCache("A_MM_1R1W_B712", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B712>>>>() {
                @Override public RV<HashMap<Latency, List<MM_1R1W_B712>>> load(AlgoContext ax) {
                    // When no AlgoConfig exists for this mode, a and rdepth, generation uses the
                    // context unchanged; a config that rejects the context yields an empty map
                    // tagged ALGO_CONFIG_FILTERED instead of any macros.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                        if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                }
            });
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
        
    }

    /**
     * Declares the algorithm as 1R1W, tagged BASE, depending on A_CM_1R1W, and offering one 1R1W
     * type with the BASE role.
     */
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1R1W_B712";
        PortCapability pc = PortCapability.portCap("1R1W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_1R1W");

        List<TypeProps> typeProps = Utils.arrList(
                   new TypeProps("1R1W", new Roles("BASE"))
            );
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }
    
    @Override
    public RV<HashMap<Latency, List<MM_1R1W_B712>>> getMacros(AlgoContext ax) {
        // Any message in the allowed Diag blocks generation, and the empty result carries that
        // Diag; only a Diag with nothing in it reaches the cache.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
        return this.mem.getUnchecked(ax);
    }

    /**
     * Each load gets its own pool, which is shut down in the finally block even when generation
     * throws. Checked exceptions, such as those from Future.get, are rethrown unchecked through
     * Throwables.propagate.
     */
    private RV<HashMap<Latency, List<MM_1R1W_B712>>> genMacrosByStriding(AlgoContext ax) {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R1W_B712>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R1W_B712>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {

        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efopt = ax.efopt;
        
        // The null argument is cast only so the call resolves to the MM_1R1W_B712 variant of
        // getPropFn.
        Utils.fn1<Object, MM_1R1W_B712> propFn = ax.c.getPropFn((MM_1R1W_B712) null, true);
        HashMap<Latency, Aggregator<MM_1R1W_B712>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        
        // setup for doing multi-threaded calculation using entries in "aggrs"
        final List<HashMap<Latency, Aggregator<MM_1R1W_B712>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each slot tracks its own worst property value, starting from the cost's maximum value.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

        // The loop body runs exactly once, with one bank and word count w rounded up by
        // ArithUtils.ceil with step 1.
        for (int round = 0; round < 1; round++) {
            
            Words wP = ArithUtils.ceil(w, Integer.valueOf(1));
            NumBanks numBanks = new NumBanks(1);
            
            // If the bank-count limit rejects a single bank, the stride loop is skipped and only
            // BCL_NEVER_SATISFIED is recorded, giving an empty result.
            if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }

            // physical bits: data bits plus the selected error-correction bits
            BitsStrider bP_s = new BitsStrider(Integer.valueOf(ax.ecc.hasECC()
                    ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                    : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                    : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                    : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                    : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);

            diag._addAll(bP_strides.diag());
            
            for (Bits bP : bP_strides.rv()) {

                // Gate count is 2000 per physical bit beyond the data bits; for example, b = 64
                // and a stride bP = 65 give 2000 * (65 - 64) = 2000.
                Double gateCount = ArithUtils.mult(Double.valueOf(2000.0),
                        ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
                // spawn futures for each stride
                futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                        @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
                            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                            Diag diag = Diag.NEW_EMPTY();
                            closures.add(new Utils.fn1<Void, Integer>() {
                                @Override public Void invoke(Integer tidx) {
                                    
                                    // These locals take this worker slot's own aggregator, Diag
                                    // and worst value, and the slot Diag hides the task-level Diag
                                    // declared above.
                                    HashMap<Latency, Aggregator<MM_1R1W_B712>> aggr = aggrs.get(tidx);
                                    Diag diag = diags.get(tidx);
                                    Object worstPropVal = worstPropVals.get(tidx);
                                    // Stays at the cost's zero value unless efopt pruning below
                                    // replaces it.
                                    Object bPVTNow = ax.c.propZeroVal();
                                    String stride = "";

                                    // The stride summary is built only when debug is on; otherwise
                                    // trace messages show an empty stride string.
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }

                                        // generate type1_s
                                    int type1_n = 1; // number of type1_s required
                                    HashMap<Latency, List<MacroLike>> type1_s = null;
                                    if (type1_n != 0) {
                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_B712.type1_roles));
                                        type1_s = rv.rv();
                                        if (efopt) {
                                            // With efopt, candidate types are pruned against this
                                            // slot's worst value before any macros are built, and
                                            // the returned best value replaces bPVTNow.
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                            type1_s = p1.first();
                                            bPVTNow = p1.second();
                                        }
                                        diag._addAll(rv.diag());
                                    } else {
                                        List<MacroLike> list = Utils.newArrList(1); list.add(null);
                                        type1_s = Utils.hashMap(Latency.ZERO, list);
                                    }

                                    // No inner macros at any latency means this stride contributes
                                    // nothing.
                                    if (type1_s.size() == 0) {
                                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                        return null; // early exit
                                    }

                                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                    for (List<MacroLike> type1_l : type1_s.values()) {
                                        for (MacroLike type1 : type1_l) {
                                            // Every inner macro, at every latency, becomes one
                                            // candidate that goes into this slot's aggregator
                                            // through AlgoBase.addToAggr.
                                            MM_1R1W_B712 m = new MM_1R1W_B712(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
                                            AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
        
        // Waiting on each stride task in turn means every closure exists before distribution
        // starts; a failed task makes get throw and ends generation.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        // round robin closures
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<>());
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }
        
        // spawn futures for running lClosures lists
        List<Future<Void>> futs2 = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            // Phase two: one task per slot runs its closures in order with that slot's index, so
            // two tasks never write the same aggregator.
            futs2.add(es.submit(new Callable<Void>() {
                    @Override public Void call() {
                        for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
                        return null;
                    }
                }));
        }

        Iterator<Future<Void>> iter1 = futs2.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            // All workers must finish before the merge below reads the per-slot aggregators and
            // Diags.
            fut.get();
        }
        
        // Slot results are folded into the single aggregator map and Diag that aggrsToRes turns
        // into the latency-keyed result.
        for (HashMap<Latency, Aggregator<MM_1R1W_B712>> a : aggrs) addToAggr(ax, aggr, a);
        for (Diag d : diags) diag._addAll(d);

        return aggrsToRes(aggr, diag);
    }

    
}
