/*
 * Generates MM_8R8W1p_P54 macros, each built on a 1R1W base macro array, and memoizes the result
 * per AlgoContext. getMacros checks permission and then reads the cache, whose loader applies any
 * mode config before striding. Striding runs in two phases on one thread pool: per-bank-count
 * tasks enumerate word-array and bit-width strides into closures, and those closures are spread
 * round-robin over nt tasks. Each closure writes only to the per-thread aggregator, diag and
 * worst-property slot named by its thread index, so the slots are merged only after every task has
 * finished.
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

public final class A_MM_8R8W1p_P54 extends AlgoBase<MM_8R8W1p_P54> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_8R8W1p_P54.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();
    /**
     * Cache keyed by AlgoContext; a miss runs the loader below, and later equal contexts get the
     * stored result, including empty filtered results.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_8R8W1p_P54>>>> mem;
    /**
     * Base algorithm queried once per stride for the 1R1W macro arrays the macros are built on.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
    
    /**
     * Leaves the cache and base instance null; only the AlgoRunner constructor sets them up.
     */
    public A_MM_8R8W1p_P54() { mem = null; A_CM_1R1W_INSTANCE = null; }
    public A_MM_8R8W1p_P54(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache("A_MM_8R8W1p_P54", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_8R8W1p_P54>>>>() {
            @Override public RV<HashMap<Latency, List<MM_8R8W1p_P54>>> load(AlgoContext ax) {
                // algo config for current algo
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    // A config that rejects the context yields an empty map tagged
                    // ALGO_CONFIG_FILTERED, and that empty result is cached under this context.
                    if (ac.algoContextOk(ax) == false)
                        return RV.of(new HashMap<Latency, List<MM_8R8W1p_P54>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    // Striding uses the merged context, but the cache key stays the original ax.
                    ax = ac.mergedAlgoContext(ax);
                }

                return genMacrosByStriding(ax);
            }
        });
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }
    
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_8R8W1p_P54";
        PortCapability pc = PortCapability.portCap("8R8W1p");
        List<String> tags = Utils.arrList("PSEUDO");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(
            new TypeProps("1R1W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }
    
    @Override
    public RV<HashMap<Latency, List<MM_8R8W1p_P54>>> getMacros(final AlgoContext ax) {
        // The permission check runs before the cache lookup, so disallowed contexts are answered
        // with an empty map and never cached.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())
            return RV.of(new HashMap<Latency, List<MM_8R8W1p_P54>>(), allowed);
        return mem.getUnchecked(ax);
    }
    
    private RV<HashMap<Latency, List<MM_8R8W1p_P54>>> genMacrosByStriding(final AlgoContext ax) {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();

        // Checked exceptions, such as those from Future.get, are rethrown unchecked via
        // Throwables.propagate. The finally block shuts the pool down on both success and failure.
        try { return genMacrosByStriding(ax, es, nt); }
        catch (Exception e) { throw Throwables.propagate(e); }
        finally { AlgoRunnerUtils.shutdownPool(es); }
    }
    
    private RV<HashMap<Latency, List<MM_8R8W1p_P54>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // Property function from ax.c, handed to addToAggr to rank each macro.
        final Utils.fn1<Object, MM_8R8W1p_P54> propFn = ax.c.getPropFn((MM_8R8W1p_P54)null, true); 
        
        final HashMap<Latency, Aggregator<MM_8R8W1p_P54>> aggr = Utils.newHashMap();
        final Diag diag = Diag.NEW_EMPTY();
        
        // Per-thread slots indexed 0..nt-1. A closure touches only the slot of the index it is
        // invoked with, so these lists are filled here and never resized while tasks run.
        final List<HashMap<Latency, Aggregator<MM_8R8W1p_P54>>> aggrs = Utils.newArrList(nt);
        for (int i=0; i<nt; i++)
            aggrs.add(new HashMap<Latency, Aggregator<MM_8R8W1p_P54>>());
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i=0; i<nt; i++)
            diags.add(Diag.NEW_EMPTY());
        // Each thread's worst property value starts at ax.c.propMaxVal(). It is passed by thread
        // index to addToAggr and read by the efopt pruning.
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i=0; i<nt; i++)
            worstPropVals.add(ax.c.propMaxVal());
        
        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
        
        // The loop body runs exactly once, with pass 0.
        for (int pass = 0; pass < 1; pass++) {
            // Generate strides for N values
            
            BankCountStrider nStrider = new BankCountStrider(4, ax.bcl.max(0));
            // Bank-count strides come from a BankCountStrider built with 4 and ax.bcl.max(0);
            // stride diagnostics join the top-level diag.
            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
            
            for (final BankCount n : nStrides.rv()) {
                final NumBanks numBanks = new NumBanks(n);
                // Strides outside the bank-count limit are skipped with BCL_NEVER_SATISFIED.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                
                // Gate count estimate from n, b and f, scaled by 1.3
                final Double gateCount = ArithUtils.mult(1.3,
                                         ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                                             ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                                             ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                                             ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                                             ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
                // gateCount above is 1.3*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb +
                // 0.061526589bf) over the D() values. With D(n)=4, D(b)=32 and D(f)=1000, the sum
                // is 5749.29, giving about 7474.07. Phase one: this task only enumerates strides
                // for one n and returns closures; no macros are built yet.
                rvFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
                        final List<Utils.fn1<Void, Integer>> threadClosures = Utils.newArrList();
                        final Diag strideDiag = Diag.NEW_EMPTY();
                        WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
                        RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                        strideDiag._addAll(wsStrides.diag());

                        for (final WordsArray ws : wsStrides.rv()) {
                            // wP, the largest entry of the word array, is passed to each macro
                            // along with ws.
                            final Words wP = ws.max();

                            // Generate stride for parity bits--depending on # of bits
                            BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC() 
                                    ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() 
                                    : ax.ecc.hasHEC()
                                        ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                        : ax.ecc.hasQEC()
                                            ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                            : ax.ecc.hasOEC()
                                                ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                : ax.ecc.hasParity() 
                                                    ? b.getValue() + 1
                                                    : b.getValue());
                            // The strided bit width is b plus the extra bits of the first enabled
                            // mode, checked in the order ECC, HEC, QEC, OEC. Otherwise it is b+1
                            // with parity, else just b; for example, b=32 with only parity gives
                            // 33.
                            RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                            strideDiag._addAll(bPStrides.diag());
                            
                            for (final Bits bP : bPStrides.rv()) {
                                // One closure per (n, ws, bP) combination captures its stride
                                // values and is invoked later with the index of the per-thread
                                // slot it may write.
                                threadClosures.add(new Utils.fn1<Void, Integer>() {
                                    @Override public Void invoke(Integer threadIdx) {
                                        final HashMap<Latency, Aggregator<MM_8R8W1p_P54>> threadAggr = aggrs.get(threadIdx);
                                        final Diag threadDiag = diags.get(threadIdx);
                                        Object worstPropVal = worstPropVals.get(threadIdx);
                                        // bPvtNow starts at ax.c.propZeroVal() and is replaced by
                                        // the pruning result when efopt is set.
                                        Object bPvtNow = ax.c.propZeroVal();
                                        
                                        String stride = "";
                                        // The stride summary is built only with debug logging on;
                                        // otherwise the trace messages use the empty string.
                                        if (debug) {
                                            stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }
                                        
                                        
                                        // For each strided macro, loop on all possible type1
                                        int type1N = 1;
                                        // type1N is fixed at 1, so the base algorithm is always
                                        // queried. The else branch would instead supply a single
                                        // null array under [Latency.ZERO].
                                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1s = null;
                                        if (type1N != 0) {
                                            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv;
                                            // Requests 1R1W arrays sized by this stride's word
                                            // array and bit width, with the roles in
                                            // MM_8R8W1p_P54.type1_roles, keyed by lists of
                                            // latencies.
                                            rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_8R8W1p_P54.type1_roles));

                                            type1s = rv.rv();
                                            
                                            // Discard worst
                                            if (efopt) {
                                            // With efopt, the pruned map from
                                            // removeWorserTypesNCalcBestPropVal replaces type1s,
                                            // judged against this thread's current worst value.
                                            Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = 
                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal,
                                                    type1s, type1N);
                                            type1s = pair.first();
                                            bPvtNow  = pair.second();
                                            }
                                            
                                            // The diagnostics recorded are those of the base
                                            // query, added after pruning.
                                            threadDiag._addAll(rv.diag());
                                        } else { // 0 type1 needed
                                            List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                                            list.add(null);
                                            type1s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                                        }
                                        // No base arrays left means this stride yields no macros,
                                        // so the closure ends early.
                                        if (type1s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace) L.trace("Constructed type1_s " + type1s.size());
                                        
                                        for (List<MacroArray<MacroLike>> type1l : type1s.values()) {
                                            for (MacroArray<MacroLike> type1 : type1l) {
                                                // Every remaining base array, across all latency
                                                // keys, becomes one macro added to this thread's
                                                // aggregator.
                                                MM_8R8W1p_P54 macro = new MM_8R8W1p_P54(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1N);
                                                addToAggr(ax, threadAggr, macro, propFn, worstPropVals, threadIdx);
                                            }
                                        }
                                        return null;
                                    }
                                });
                                
                            }
                        }
                        return RV.of(threadClosures, strideDiag);
                    }
                }));
            }
        }

        // Phase-one results are collected in submission order. get blocks until each task is done
        // and rethrows a task failure as ExecutionException; entries are removed as they are
        // consumed.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = rvFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        {
            int k = 0;
            for (int i = 0; i < nt; i++)
                lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
            // Round-robin distribution: with nt=3 and 7 closures (0..6), slot 0 gets 0, 3 and 6,
            // slot 1 gets 1 and 4, and slot 2 gets 2 and 5.
            for (Utils.fn1<Void, Integer> c : closures) {
                lClosures.get(k).add(c); // distribute round-robin over threads
                k = (k + 1) % nt;
            }
        }
        
        List<Future<Void>> futs = Utils.newLinkedList();
        // Phase two: one task per slot runs its closures in order with tidx, so no two tasks share
        // a slot's aggregator, diag or worst value.
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                @Override public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) 
                        c.invoke(tidx);
                    return null;
                }
            }));
        }
        // Waits for every phase-two task, rethrowing any failure, before the per-thread slots are
        // read.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Per-thread aggregators are merged into the single result map only after all writers have
        // finished.
        for (HashMap<Latency, Aggregator<MM_8R8W1p_P54>> a : aggrs)
            addToAggr(ax, aggr, a);

        for (Diag d : diags)
            diag._addAll(d);
        
        // The merged aggregators and all collected diagnostics become the memoized result.
        return aggrsToRes(aggr, diag);
    }

}
