/*
 * Generates MM_1K6L_A114 macros by searching over bank counts, word splits and padded bit widths,
 * and pairing arrays and macros from the A_CM_1R1W algorithm. getMacros first checks
 * algoRunner.isAllowed and then answers from a cache keyed by AlgoContext. On a miss, the cache
 * loader applies any mode config and starts the search. The search runs in two phases on one
 * thread pool. The first phase has one task per bank count that turns each (words array, bit
 * width) stride into a deferred closure. The second phase spreads those closures round-robin over
 * nt tasks, each writing only to its own aggregator, Diag and worst-value slot, and the slots are
 * merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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

/********************************************************************************
Algorithm: Memory Macros - 1K6L - A114
//*******************************************************************************/
final public class A_MM_1K6L_A114 extends AlgoBase<MM_1K6L_A114> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1K6L_A114.class);
    /**
     * Both flags are fixed at class load, so log-level changes after startup are not seen.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();
    /**
     * Memoizes the full result per AlgoContext, so a repeated context skips the whole threaded
     * search.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1K6L_A114>>>> mem;
    /**
     * Looked up once per instance and shared by every closure to fetch the core arrays and the
     * second macro type.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    public A_MM_1K6L_A114() {
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1K6L_A114(AlgoRunner algoRunner) {
        super(algoRunner);
        // The loader runs only on a cache miss. A config that rejects the context yields an empty
        // map with ALGO_CONFIG_FILTERED, and that empty result is cached too. Otherwise the
        // context is merged with the config before striding. Without a config, the context is used
        // as given.
        mem = this.algoRunner.newCache("A_MM_1K6L_A114", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1K6L_A114>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_1K6L_A114>>> load(AlgoContext ax) {
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<Latency, List<MM_1K6L_A114>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1K6L_A114";
        PortCapability pc = PortCapability.portCap("1K6L");
        List<String> tags = arrList("MT");
        List<String> deps = arrList("A_CM_1R1W");
        // Declares two 1R1W component types, one with role BASE and one with role UNDEFINED.
        List<TypeProps> typeProps = arrList(new TypeProps("1R1W", new Roles("BASE")),
                                new TypeProps("1R1W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1K6L_A114>>> getMacros(AlgoContext ax) {
        // Checked before the cache lookup, so a refused context returns the refusal Diag without
        // being cached.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1K6L_A114>>(), allowed);
        }
        // getUnchecked rethrows loader failures as unchecked exceptions.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1K6L_A114>>> genMacrosByStriding(final AlgoContext ax) {
        // The pool and its thread count nt come as a pair. The finally block shuts the pool down
        // on both success and failure.
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency, List<MM_1K6L_A114>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged, while checked ones, such as
            // ExecutionException from a failed task, are wrapped in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1K6L_A114>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        //Stride over: n,ws,wP,bP
        final Frequency f = ax.f;        // Frequency of Operation
        final Words w = ax.w;            // Number of Words
        final Bits b = ax.b;             // Word Size

        final boolean efOpt = ax.efopt;

        // One property function is built per search and shared by all closures; it is handed to
        // addToAggr when each macro is added.
        final fn1<Object, MM_1K6L_A114> propFn = ax.c.getPropFn((MM_1K6L_A114) null, true);
        final HashMap<Latency, Aggregator<MM_1K6L_A114>> aggr = newHashMap();
        Diag diag = NEW_EMPTY();
        // Each of the nt aggregator, Diag and worst-value slots is touched only by the closures
        // run with that index, so threads never share a slot during phase two.
        final List<HashMap<Latency, Aggregator<MM_1K6L_A114>>> aggrs = newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_1K6L_A114>>());
        }
        final List<Diag> diags = newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(NEW_EMPTY());
        }
        List<Object> worstPropVals = newArrList(nt);
        for (int i = 0; i < nt; i++) {
            // Each slot starts at the property's maximum value, the starting worst value for that
            // thread.
            worstPropVals.add(ax.c.propMaxVal());
        }

        final List<fn1<Void, Integer>> closures = newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = newLinkedList();
        /* the stride around bank count runs once */
        int beginRep = 0;
        // This evaluates to 1, so the loop runs once with rep 0, and 0 is the value passed to
        // ax.bcl.max.
        int endRep = (0 < 1 ? 1 : 0);
        for (int rep = beginRep; rep < endRep; rep++) {
            

  // Bank counts are strided from 1 up to the limit from ax.bcl.
  BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(rep));

            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {// Banks
                final NumBanks numBanks = new NumBanks(n);
                // Every rejected count adds its own BCL_NEVER_SATISFIED entry and gets no task.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Gate count = 4*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf).
                // For n=2, b=32, f=0 that is 4*(1535.1794+73.01606+1943.075808+78.07488) =
                // 14517.384592. It is computed once per bank count and captured by all of that
                // count's closures.
                final Double gateCount = mult(Double.valueOf(4.0), add(add(add(add(Double.valueOf(1535.1794), mult(Double.valueOf(36.50803), D(n))), mult(Double.valueOf(60.721119), D(b))), mult(mult(Double.valueOf(1.21992), D(n)), D(b))), mult(mult(Double.valueOf(0.061526589), D(b)), D(f))));
                // Phase one. This task only enumerates strides and builds closures; no macros are
                // made until the closures run in phase two.
                rvFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<fn1<Void, Integer>>> call() {
                        List<fn1<Void, Integer>> closures = newArrList();
                        Diag diag = NEW_EMPTY();
                        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);

                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        diag._addAll(ws_strides.diag());
                        for (final WordsArray ws : ws_strides.rv()) {
                            // wP, the largest entry of the words array, sizes the second macro
                            // type.
                            final Words wP = ws.max();
                    
           
             // The base width is b plus check bits for the first mode that matches, tested in the
             // order ECC, HEC, QEC, OEC, then parity. Parity adds one bit, so b=32 becomes 33;
             // with no mode, b is used as is.
             BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? add(b, AlgoUtils.ECC_BITS(b)).getValue() : (ax.ecc.hasHEC() ? add(b, AlgoUtils.HEC_BITS(b)).getValue() : (ax.ecc.hasQEC() ? add(b, AlgoUtils.QEC_BITS(b)).getValue() : (ax.ecc.hasOEC() ? add(b, AlgoUtils.OEC_BITS(b)).getValue() : (ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));


                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());
                            for (final Bits bP : bP_strides.rv()) {

                                closures.add(new fn1<Void, Integer>() {
                                    @Override
                                    public Void invoke(Integer tidx) {
                                        // tidx is the phase-two task index, so these reads and
                                        // later writes stay in that thread's own slot.
                                        HashMap<Latency, Aggregator<MM_1K6L_A114>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);
                                        // Starts at the property's zero value; when efOpt is set,
                                        // each pruning step returns the updated value, and the
                                        // next step takes it.
                                        Object bPVTNow = ax.c.propZeroVal();
    
                                        String stride = "";
                                        if (debug) {
                                            // The summary is only built when debug is on;
                                            // otherwise trace messages show an empty stride.
                                            stride = summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        
        // Core arrays
        int type1_n = (1 * 2);
        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
        if (type1_n != 0) {
            // Core arrays come from A_CM_1R1W, sized by the words array ws and padded width bP,
            // grouped by latency lists.
            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1K6L_A114.type1_roles));
            type1_s = rv.rv();
            // When efOpt is set, types worse than the thread's worst value are dropped, given the
            // type1_n copies each macro would use.
            if (efOpt) {
                Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                type1_s = p.first();
                bPVTNow = p.second();
            }
            diag._addAll(rv.diag());
        } 
        else {
            List<MacroArray<MacroLike>> l = newArrList(1);
            l.add(null);
            type1_s = hashMap(Arrays.asList(new Latency[]{Latency.ZERO}), l);
        }
        
        // With no core arrays this stride yields nothing, and the closure returns before the
        // second lookup.
        if (type1_s.size() == 0) {
            if (trace) {
                L.trace("Constructed 0 new macros for stride " + stride);
            }
            return null;
        }
        if (trace) {
            L.trace("Constructed type1_s " + type1_s.size());
        }


                                        
        // Second 1R1W macro type, sized by wP
        int type2_n = (1 * 4);
        HashMap<Latency, List<MacroLike>> type2_s = null;
        if (type2_n != 0) {
            // The second type is sized by wP rather than the whole words array, with four per
            // macro.
            RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1K6L_A114.type2_roles));
            type2_s = rv.rv();
            if (efOpt) {
                Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                type2_s = p.first();
                bPVTNow = p.second();
            }
            diag._addAll(rv.diag());
        } 
        else {
            List<MacroLike> l = newArrList(1);
            l.add(null);
            type2_s = hashMap(Latency.ZERO, l);
        }
        
        // No second-type macros means no pairs are possible, so the closure stops here.
        if (type2_s.size() == 0) {
            if (trace) {
                L.trace("Constructed 0 new macros for stride " + stride);
            }
            return null;
        }
        if (trace) {
            L.trace("Constructed type2_s " + type2_s.size());
        }



                                        
        // Every core array is paired with every second-type macro across all latency groups; 3
        // arrays and 2 macros give 6 candidates.
        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
            for (MacroArray<MacroLike> type1 : type1_l) {
                for (List<MacroLike> type2_l : type2_s.values()) {
                    for (MacroLike type2 : type2_l) {

                                        
                            MM_1K6L_A114 m = new MM_1K6L_A114(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount,
                                                type1, type1_n,
                                                type2, type2_n
                                            );
                            // Adds the candidate to this thread's aggregator using its worst-value
                            // slot.
                            addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                    }
                    }
                    }
                                        }
                                        return null;
                                    }
                }
            );
                    }
                                }
            return RV.of(closures, diag);
                    }
            }));
        }
            }
        
        // fut.get blocks until the task finishes and rethrows a task failure as
        // ExecutionException. Removing each entry drops the future once its closures are copied.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        //Evenly distribute the closures based on number of threads.
        List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) {
            lClosures.add(new ArrayList<fn1<Void, Integer>>());
        }
        // Round-robin assignment puts closure i in list i % nt; with nt=3, seven closures split
        // into lists of 3, 2 and 2.
        for (final fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        List<Future<Void>> futs = newLinkedList();
        for (int i = 0; i < nt; i++) {
            // Each task gets a distinct index, and its closures run one after another within it,
            // so no slot is used by two threads.
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        // All phase-two tasks must finish before the per-thread slots are read below.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // The per-thread aggregators are merged into one only after every task is done, followed
        // by their diagnostics.
        for (HashMap<Latency, Aggregator<MM_1K6L_A114>> part : aggrs) {
            addToAggr(ax, aggr, part);
        }
        for (Diag partDiag : diags) {
            diag._addAll(partDiag);
        }
        return aggrsToRes(aggr, diag);
    }
}
