/*
 * Builds the candidate 2R1W macros for an algorithm context by combining one macro array from the
 * A_MM_2Ror1W_A20 algorithm (type1) with two A_CM_1R1W macros (type2 and type3). Results are
 * cached per AlgoContext, and the cache loader runs the striding generator. Generation has three
 * phases on a private thread pool. First, one task per accepted bank count enumerates the
 * words-array and bits strides and returns a closure per stride. Next, the closures are dealt
 * round-robin to nt workers, each writing only to its own slot of the per-thread aggregator, diag
 * and worst-value lists. Last, the slots are merged into one result.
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

public final class A_MM_2R1W_A82 extends AlgoBase<MM_2R1W_A82> {

    /**
     * The trace and debug flags are read once when the class loads, so later changes to the logger
     * level do not alter what this class builds or logs.
     */
    static private final Logger L = LoggerFactory.getLogger(A_MM_2R1W_A82.class);
    static private final boolean trace = L.isTraceEnabled();
    static private final boolean debug = L.isDebugEnabled();

    /**
     * Holds the latency-bucketed macro lists per AlgoContext, so repeated getMacros calls with an
     * equal context reuse one generation run.
     */
    final private Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A82>>>> mem;

    private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and both dependency instances null; only the AlgoRunner constructor sets
     * them up.
     */
    public A_MM_2R1W_A82() {
        this.mem = null;
        this.A_MM_2Ror1W_A20_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }
    
    public A_MM_2R1W_A82(final AlgoRunner algoRunner) {
        super(algoRunner);

        // On a miss, the loader first looks up a mode-specific AlgoConfig. A config that rejects
        // the context yields an empty map with ALGO_CONFIG_FILTERED and no generation. An
        // accepting config replaces the context with its merged form before striding. With no
        // config, the context is used as given.
        this.mem = this.algoRunner.newCache("A_MM_2R1W_A82", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A82>>>>() {
            public RV<HashMap<Latency, List<MM_2R1W_A82>>> load(AlgoContext ax) {
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax))
                        return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });

        // Both instances are fetched by name from the runner and match the two names listed as
        // dependencies in algoProps.
        this.A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * Declares the algorithm name, its 2R1W port capability, tag and dependencies. The three
     * TypeProps line up with type1, type2 and type3 as built in the generator: the A20 array has
     * role BASE, and both 1R1W parts are UNDEFINED.
     */
    protected AlgoProps algoProps() {
        String name = "A_MM_2R1W_A82";
        PortCapability pc = PortCapability.portCap("2R1W");
        List<String> tags = Utils.arrList("RL");
        List<String> deps = Utils.arrList("A_MM_2Ror1W_A20", "A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("2Ror1W_A20", new Roles("BASE")), // type1
            new TypeProps("1R1W", new Roles("UNDEFINED")), // type2
            new TypeProps("1R1W", new Roles("UNDEFINED"))); // type3
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
    }

    /**
     * The runner's permission check comes before the cache, so a refused context returns an empty
     * map carrying the refusal diag and never fills the cache.
     */
    public RV<HashMap<Latency, List<MM_2R1W_A82>>> getMacros(AlgoContext ax) {
        Diag allowed = this.algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())
            return RV.of(new HashMap<>(), allowed);
        return this.mem.getUnchecked(ax);
    }

    /**
     * Owns the thread pool for one generation run. Any exception from the worker phases is
     * rethrown unchecked through Throwables.propagate. The finally block shuts the pool down
     * whether generation succeeds or fails.
     */
    private RV<HashMap<Latency, List<MM_2R1W_A82>>> genMacrosByStriding(AlgoContext ax) {

        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();

        try {
            RV<HashMap<Latency, List<MM_2R1W_A82>>> ret;
            ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_2R1W_A82>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // The typed null only selects the getPropFn overload for this macro type; propFn is later
        // handed to addToAggr with each built macro.
        final fn1<Object, MM_2R1W_A82> propFn = ax.c.getPropFn((MM_2R1W_A82) null, true);

        final HashMap<Latency, Aggregator<MM_2R1W_A82>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Each of the three per-thread lists has exactly nt slots, indexed by the worker's tidx. A
        // closure therefore only touches its own worker's aggregator, diag and worst value, and
        // the threads never share a mutable slot.
        List<HashMap<Latency, Aggregator<MM_2R1W_A82>>> aggrs = Utils.newArrList(nt);
        for (int i = 0 ; i < nt ; i++) {
            aggrs.add(new HashMap<>());
        }


        List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0 ; i < nt ; i++) {
            diags.add(Diag.NEW_EMPTY());
        }


        // Every worker's worst property value starts at the comparator's maximum and is handed by
        // index to addToAggr along with the list.
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0 ; i < nt ; i++) {
            worstPropVals.add(ax.c.propMaxVal());
        }

        List<fn1<Void, Integer>> closures = Utils.newArrList();
        {
            List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
            // The pass loop runs exactly once.
            for (int pass = 0; pass < 1; pass++) {
                // Bank counts are strided from 1 up to the bank-count limit's max(0), and the
                // strider's own diags are merged into the run's diag.
                BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
                RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
                diag._addAll(n_strides.diag());

                for (BankCount n : n_strides.rv()) {
                    Bits p = AlgoUtils.TAG_BITS(n);
                    NumBanks nb = new NumBanks(n);
                    // A bank count the limit rejects records BCL_NEVER_SATISFIED and gets no task,
                    // so it yields no macros.
                    if (!ax.bcl.accepts(nb)) {
                        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                        continue;
                    }

                    // One task per bank count does the stride enumeration in parallel. It only
                    // builds closures and touches no shared state; its local diag is returned
                    // alongside them.
                    strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                        public RV<List<fn1<Void, Integer>>> call() {
                            List<fn1<Void, Integer>> closures = Utils.newArrList();
                            Diag diag = Diag.NEW_EMPTY();

                            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                            diag._addAll(ws_strides.diag());

                            for (WordsArray ws : ws_strides.rv()) {
                                // wP, the largest entry of the words array, is the word count
                                // requested from both 1R1W types.
                                Words wP = ws.max();


                                // The bits strider starts from the data width widened for error
                                // correction. The checks run in order ECC, HEC, QEC, OEC, parity,
                                // and the first match wins. For example, b=32 with only parity set
                                // gives 33, and with none set it stays 32.
                                BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                                diag._addAll(bP_strides.diag());

                                for (Bits bP : bP_strides.rv()) {

                                    // Evaluates 1.6*(1535.1794 + 36.50803*n + 60.721119*b +
                                    // 1.21992*n*b + 0.061526589*b*f) + 2000*(bP - b). With D(n)=2,
                                    // D(b)=32, D(f)=0 and bP equal to b, the bracket is
                                    // 3629.346148 and the result is about 5806.95. Each bit of bP
                                    // above b adds 2000.
                                    Double gateCount = ArithUtils.add(ArithUtils.mult(1.6, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f)))), ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b))));


                                    // The closure captures the stride values (n, ws, bP, p, wP,
                                    // nb, gateCount) and is only run later in the second phase,
                                    // with the index of the worker that executes it.
                                    closures.add(new fn1<Void, Integer>() {
                                        public Void invoke(final Integer tidx) {

                                            HashMap<Latency, Aggregator<MM_2R1W_A82>> aggr = aggrs.get(tidx);
                                            Diag diag = diags.get(tidx);
                                            // The worst value is read once at the start of the
                                            // closure, so later updates by addToAggr within this
                                            // closure are not seen by the pruning steps below.
                                            Object worstPropVal = worstPropVals.get(tidx);

                                            // bPVTNow starts at the comparator's zero for every
                                            // stride and is threaded through the three pruning
                                            // calls in order.
                                            Object bPVTNow = ax.c.propZeroVal();

                                            // The stride summary is only built when debug logging
                                            // is on, so trace messages print an empty stride
                                            // otherwise.
                                            String stride = "";
                                            if (debug) {
                                                stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, nb, gateCount).toString();

                                                L.debug("Generating one stride for params: " + stride);
                                            }

                                            List<MacroLike> l;

                                            int type1_n = 1;
                                            HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                            if (type1_n != 0) {
                                                // Type1 arrays are requested for this stride's
                                                // frequency, words array, widened bits, type1 roles
                                                // and bank count. When efopt is set, the returned
                                                // set and running value from
                                                // removeWorserTypesNCalcBestPropVal replace type1_s
                                                // and bPVTNow.
                                                RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(f, ws, bP, MM_2R1W_A82.type1_roles, nb));
                                                type1_s = rv.rv();
                                                if (efopt) {
                                                    Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); 
                                                    type1_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                List<MacroArray<MacroLike>> l1 = Utils.newArrList(1);
                                                l1.add(null);
                                                type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l1);
                                            }

                                            // Any type with no candidates ends the stride early,
                                            // since no macro can be built without all three parts.
                                            // The same check follows type2 and type3.
                                            if (type1_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride " + stride);
                                                }
                                                return null;
                                            }

                                            if (trace) {
                                                L.trace("Constructed type1_s " + type1_s.size());
                                            }

                                            int type2_n = 6;
                                            HashMap<Latency, List<MacroLike>> type2_s = null;
                                            if (type2_n != 0) {
                                                // Type2 asks A_CM_1R1W for wP words of width p,
                                                // where p comes from AlgoUtils.TAG_BITS of the bank
                                                // count rather than from the data bits.
                                                RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_2R1W_A82.type2_roles));
                                                type2_s = rv.rv();
                                                if (efopt) {
                                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n); 
                                                    type2_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                l = Utils.newArrList(1);
                                                l.add(null);
                                                type2_s = Utils.hashMap(Latency.ZERO, l);
                                            }

                                            if (type2_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride " + stride);
                                                }
                                                return null;
                                            }

                                            if (trace) {
                                                L.trace("Constructed type2_s " + type2_s.size());
                                            }

                                            int type3_n = 6;
                                            HashMap<Latency, List<MacroLike>> type3_s = null;
                                            if (type3_n != 0) {
                                                // Type3 uses the same A_CM_1R1W algorithm as type2,
                                                // but with the widened bits bP and the type3 roles.
                                                RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R1W_A82.type3_roles));
                                                type3_s = rv.rv();
                                                if (efopt) {
                                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n); 
                                                    type3_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                l = Utils.newArrList(1);
                                                l.add(null);
                                                type3_s = Utils.hashMap(Latency.ZERO, l);
                                            }

                                            if (type3_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride " + stride);
                                                }
                                                return null;
                                            }

                                            if (trace) {
                                                L.trace("Constructed type3_s " + type3_s.size());
                                            }

                                            // Takes the full cross product over every latency
                                            // bucket of the three types. For example, 2 type1, 3
                                            // type2 and 4 type3 candidates build 24 macros for
                                            // this stride, each added to this worker's aggregator.
                                            for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                                for (MacroArray<MacroLike> type1 : type1_l) {
                                                    for (List<MacroLike> type2_l : type2_s.values()) {
                                                        for (MacroLike type2 : type2_l) {
                                                            for (List<MacroLike> type3_l : type3_s.values()) {
                                                                for (MacroLike type3 : type3_l) {
                                                                    MM_2R1W_A82 m = new MM_2R1W_A82(algoRunner, ax, f, w, b, n, ws, bP, p, wP, nb, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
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
                                }
                            }
                            return RV.of(closures, diag);
                        }
                    }));
                }
            }

            // Futures are awaited in submission order, so closures end up grouped by bank count. A
            // failed stride task throws from get here, which stops the run before any closure
            // executes.
            Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
            while (iter.hasNext()) {
                Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
                // Removing each future after use drops the reference held by the list while the
                // rest are awaited.
                iter.remove();
                closures.addAll(fut.get().rv());
                diag._addAll(fut.get().diag());
            }
        }

        {
            // distribute the closures round-robin over the worker threads
            List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
            // For example, with nt=3 and 7 closures, slot 0 gets closures 0, 3 and 6; slot 1 gets
            // 1 and 4; and slot 2 gets 2 and 5.
            int k = 0;
            for (int i = 0 ; i < nt ; i++) {
                lClosures.add(new ArrayList<>());
            }
            for (fn1<Void, Integer> c : closures) {
                lClosures.get(k).add(c);
                k = (k + 1) % nt;
            }

            List<Future<Void>> futs = Utils.newLinkedList();
            for (int i = 0; i < nt; i++) {
                // tidx equals the list slot the closures were dealt to, so this worker alone uses
                // that index into aggrs, diags and worstPropVals.
                final int tidx = i;
                final List<fn1<Void, Integer>> cs = lClosures.get(i);
                futs.add(es.submit(new Callable<Void>() {
                    public Void call() {

                        for (fn1<Void, Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
            }

            // Every worker must finish before merging; get rethrows a worker failure, which leaves
            // through the outer propagate.
            Iterator<Future<Void>> iter = futs.iterator();
            while (iter.hasNext()) {
                Future<Void> fut = iter.next();
                iter.remove();
                fut.get();
            }
        }

        // Merging happens on the calling thread only after all workers are done, so the per-thread
        // maps can be folded into aggr without locking.
        for (HashMap<Latency, Aggregator<MM_2R1W_A82>> a : aggrs) {
           addToAggr(ax, aggr, a);
        }

        for (Diag d : diags) {
           diag._addAll(d);
        }

        // The merged aggregators and the diag collected from strides, tasks and workers are turned
        // into the latency-keyed result cached for this context.
        return aggrsToRes(aggr, diag);
    }
}
