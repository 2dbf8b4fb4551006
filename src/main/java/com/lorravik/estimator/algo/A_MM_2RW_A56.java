/*
 * Generates candidate 2RW macros by sweeping bank counts, per-bank word splits and padded data
 * widths. Each candidate combines one 1RW macro array with two 1R1W macros, all obtained from the
 * two dependent algorithms. Results are cached per AlgoContext; a cache miss first filters or
 * merges the context through its mode config, then runs a two-phase parallel search. Phase one
 * submits one task per bank count that only enumerates strides and returns closures; phase two
 * deals those closures round-robin to nt workers, each writing into the aggregator, diagnostics
 * and worst-value slot for its own thread index. The per-thread results are merged at the end into
 * one latency-keyed result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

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

public final class A_MM_2RW_A56
    extends AlgoBase<MM_2RW_A56>
{
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_2RW_A56.class);
    /**
     * Both flags are read once when the class loads, so a later change of log level does not
     * affect the guards below.
     */
    private static final boolean trace = LOG.isTraceEnabled();
    private static final boolean debug = LOG.isDebugEnabled();

    /**
     * Cache of finished results per context; the value is the latency-to-macros map together with
     * the diagnostics produced while generating it.
     */
    private final Cache<AlgoContext , RV<HashMap<Latency,List<MM_2RW_A56>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * All three fields stay null here, so an instance built this way can only serve methods that
     * never read them, such as algoProps.
     */
    public A_MM_2RW_A56()
    {
        mem = null;
        A_CM_1RW_INSTANCE = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_2RW_A56(AlgoRunner _algoRunner)
    {
        super(_algoRunner);

        mem = algoRunner.<AlgoContext, RV<HashMap<Latency,List<MM_2RW_A56>>>>newCache
            ("A_MM_2RW_A56", false, new CacheLoader<AlgoContext , RV<HashMap<Latency,List<MM_2RW_A56>>>>(){
                @Override
                public RV<HashMap<Latency,List<MM_2RW_A56>>> load(AlgoContext ax)
                {
                    // A mode config, when present, can reject the context outright or widen it;
                    // without one the context is used unchanged.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                        if (!ac.algoContextOk(ax)) {
                            // A rejected context still yields a cacheable result: an empty map
                            // carrying the filter diagnostic, so the same context is not
                            // re-checked.
                            return RV.of(new HashMap<Latency,List<MM_2RW_A56>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        } else {
                            ax = ac.mergedAlgoContext(ax);
                        }
                    }

                    // Runs the full parallel search; its result becomes the cached value for this
                    // context.
                    return genMacrosByStriding(ax);
                }
            });

        //and store instances of all algos we depend on
        A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * The three TypeProps entries match the three component kinds built per candidate: type1 from
     * A_CM_1RW in the BASE role, then type2 and type3 from A_CM_1R1W; deps names the same two
     * algorithms fetched in the constructor.
     */
    protected AlgoProps algoProps()
    {
        String name = "A_MM_2RW_A56";
        PortCapability pc = PortCapability.portCap("2RW");
        List<String> tags = Utils.arrList(new String[]{"XR","RL"});
        List<String> deps = Utils.arrList(new String[]{
                "A_CM_1RW"
                ,"A_CM_1R1W"
                });
        List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{
                new TypeProps("1RW", new Roles("BASE")),
                new TypeProps("1R1W", new Roles("UNDEFINED")),
                new TypeProps("1R1W", new Roles("UNDEFINED"))
                });
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * A non-empty diagnostic from isAllowed short-circuits with an empty map and that diagnostic,
     * which is never cached; otherwise the cache returns a stored result or computes it on first
     * use.
     */
    public RV<HashMap<Latency,List<MM_2RW_A56>>> getMacros(AlgoContext ax)
    {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())
            return RV.of(new HashMap<Latency,List<MM_2RW_A56>>(), allowed);
        else
            return mem.getUnchecked(ax);
    }

    /**
     * Owns the thread pool for one search: the pool is created here and shut down in the finally
     * block whether generation succeeds or throws.
     */
    private RV<HashMap<Latency,List<MM_2RW_A56>>> genMacrosByStriding(final AlgoContext ax)
    {
        Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();

        try {
            final RV<HashMap<Latency,List<MM_2RW_A56>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged; checked ones, such as
            // ExecutionException from a worker, are wrapped in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * Does the two-phase search on the given pool; nt is the number of worker slots, and every
     * per-thread list below is sized to it.
     */
    private RV<HashMap<Latency,List<MM_2RW_A56>>>
        genMacrosByStriding
        (
         final AlgoContext ax,
         final ExecutorService es,
         final int nt
        ) throws Exception
    {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // Property function used by addToAggr to rank candidates.
        final fn1<Object,MM_2RW_A56> propFn = ax.c.getPropFn((MM_2RW_A56) null, true);

        final HashMap<Latency,Aggregator<MM_2RW_A56>> aggr = Utils.<Latency,Aggregator<MM_2RW_A56>>newHashMap();
        final Diag diag = Diag.NEW_EMPTY();

        // One aggregator, diagnostic and worst property value per thread index; a worker only
        // touches the slot for the index it was given, so the workers share none of them.
        final List<HashMap<Latency,Aggregator<MM_2RW_A56>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency,Aggregator<MM_2RW_A56>>());
        }

        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }

        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            // Each worst-value slot starts at the maximum property value.
            worstPropVals.add(ax.c.propMaxVal());
        }

        // Filled only after all phase-one tasks finish; the closures list inside each task is a
        // separate local.
        final List<fn1<Void,Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<fn1<Void,Integer>>>>> closureFuts = Utils.newLinkedList();
        // The loop body runs exactly once.
        for (int rep = 0; rep < 1; rep++) {
            // bPP is twice the data width plus ECC bits for b; for b=32 it is 64 plus
            // ECC_BITS(32), and it sizes the type3 component.
            final Bits bPP = add(add(b, b), ECC_BITS(b));

            {
                // Bank counts are strided from 1 up to the limit's maximum.
                final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
                final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
                diag._addAll(n_strides.diag());
                for (final BankCount n : n_strides.rv()) {
                    final Bits p = TAG_BITS(n);
                    final NumBanks numBanks = new NumBanks(new BankCount[]{n});
                    // Bank counts the limit rejects are recorded as a diagnostic and produce no
                    // task.
                    if (!ax.bcl.accepts(numBanks)) {
                        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                        continue;
                    }

                    // Gate-count estimate, linear in n and b plus n*b and b*f terms, scaled by
                    // 1.3; with D values n=2, b=32, f=1000 it is 1.3 * (1535.1794 + 73.01606 +
                    // 1943.075808 + 78.07488 + 1968.850848) = 1.3 * 5598.196996, about 7277.66.
                    final Double gateCount = mult(1.3, add(add(add(add(1535.1794, mult(36.50803, D(n))), mult(60.721119, D(b))), mult(mult(1.21992, D(n)), D(b))), mult(mult(0.061526589, D(b)), D(f))));

                    // The task only enumerates word splits and widths and returns deferred
                    // closures; no component macros are fetched here.
                    closureFuts.add(
                    es.submit(new Callable<RV<List<fn1<Void,Integer>>>>(){
                        public RV<List<fn1<Void,Integer>>> call()
                        {
                            final List<fn1<Void,Integer>> closures = Utils.newArrList();
                            // This diag is local to the task, so concurrent tasks never write to
                            // the outer one.
                            final Diag diag = Diag.NEW_EMPTY();

            final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws : ws_strides.rv()) {
                final Words wP = ws.max();
                // The padded width starting the bit stride comes from the first matching
                // protection mode: ECC, HEC, QEC, OEC, then parity (one extra bit), else b
                // unchanged.
                final BitsStrider bP_s = new BitsStrider
                    (ax.ecc.hasECC() ? add(b, ECC_BITS(b)).getValue()
                     : ax.ecc.hasHEC() ? add(b, HEC_BITS(b)).getValue()
                     : ax.ecc.hasQEC() ? add(b, QEC_BITS(b)).getValue()
                     : ax.ecc.hasOEC() ? add(b, OEC_BITS(b)).getValue()
                     : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                for (final Bits bP : bP_strides.rv()) {
                    // One closure per (n, ws, bP) combination; it captures the stride values and
                    // runs later on a phase-two worker.
                    closures.add(
                    new fn1<Void,Integer>(){
                        public Void invoke(Integer tIdx)
                        {
                            // These names shadow the outer ones, so all writes in the closure go
                            // to the slot for tIdx.
                            final HashMap<Latency,Aggregator<MM_2RW_A56>> aggr = aggrs.get(tIdx);
                            final Diag diag = diags.get(tIdx);
                            Object worstPropVal = worstPropVals.get(tIdx);
                            // bPVTNow starts at zero and is passed through the three pruning
                            // steps, so each step sees the best value accumulated from the
                            // component types before it.
                            Object bPVTNow = ax.c.propZeroVal();

    String stride = "";
    // The stride summary is built only when debug is on; otherwise the trace messages below show
    // an empty string.
    if (debug) {
        stride = Utils.<String,Double>summaries(f, w, b, n, ws, bP, p, wP, bPP, numBanks, gateCount).toString();
        LOG.debug("Generating one stride for params: "+stride);
    }

    final int type1_n = 2;
    HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s;
    if (type1_n != 0) {
        // The 1RW component is requested as macro arrays for the split ws at padded width bP,
        // keyed by lists of latencies.
        RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> typeRv = A_CM_1RW_INSTANCE.getMacroArrays(ax.<MM_2RW_A56>assocFWB_A_CM(f, ws, bP, MM_2RW_A56.type1_roles));
        type1_s = typeRv.rv();

                                    // With efopt, dominated candidates are pruned and the best
                                    // running value is updated; the count 2 is passed as this
                                    // type's multiplicity.
                                    if (efopt) {
                                        final Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair
                                            = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                        type1_s = pair.first();
                                        bPVTNow = pair.second();
                                    }

        diag._addAll(typeRv.diag());
    } else {
        final List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
        list.add(null);
        type1_s = Utils.hashMap
            (Arrays.<Latency>asList(Latency.ZERO), list);
    }
    
    // Without any type1 candidate no macro can be formed for this stride, so the closure returns
    // before querying the other two algorithms.
    if (type1_s.size() == 0) {
        if (A_MM_2RW_A56.trace)
            A_MM_2RW_A56.LOG.trace("Constructed 0 new macros for stride "+stride);
        return null;
    }
    if (A_MM_2RW_A56.trace)
        A_MM_2RW_A56.LOG.trace("Constructed type1_s " + type1_s.size());
    
    final int type2_n = 2;
    HashMap<Latency,List<MacroLike>> type2_s;
    if (type2_n != 0) {
        // The type2 component is a 1R1W macro sized to the largest word count in the split and to
        // tag bits p for this bank count.
        RV<HashMap<Latency,List<MacroLike>>> typeRv = A_CM_1R1W_INSTANCE.getMacros(ax.<MM_2RW_A56>assocFWB_A_CM(f, wP, p, MM_2RW_A56.type2_roles));
        type2_s = typeRv.rv();

                                    if (efopt) {
                                        final Pair<HashMap<Latency,List<MacroLike>>,Object> pair
                                            = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                        type2_s = pair.first();
                                        bPVTNow = pair.second();
                                    }

        diag._addAll(typeRv.diag());
    } else {
        final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
        list.add(null);
        type2_s = Utils.hashMap
            (Latency.ZERO, list);
    }
    
    // An empty type2 set ends this stride the same way, before type3 is requested.
    if (type2_s.size() == 0) {
        if (A_MM_2RW_A56.trace)
            A_MM_2RW_A56.LOG.trace("Constructed 0 new macros for stride "+stride);
        return null;
    }
    if (A_MM_2RW_A56.trace)
        A_MM_2RW_A56.LOG.trace("Constructed type2_s " + type2_s.size());
    
    final int type3_n = 2;
    HashMap<Latency,List<MacroLike>> type3_s;
    if (type3_n != 0) {
        // The type3 component uses the same word count wP but the width bPP.
        RV<HashMap<Latency,List<MacroLike>>> typeRv = A_CM_1R1W_INSTANCE.getMacros(ax.<MM_2RW_A56>assocFWB_A_CM(f, wP, bPP, MM_2RW_A56.type3_roles));
        type3_s = typeRv.rv();

                                    if (efopt) {
                                        final Pair<HashMap<Latency,List<MacroLike>>,Object> pair
                                            = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                        type3_s = pair.first();
                                        bPVTNow = pair.second();
                                    }

        diag._addAll(typeRv.diag());
    } else {
        final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
        list.add(null);
        type3_s = Utils.hashMap
            (Latency.ZERO, list);
    }
    
    // An empty type3 set likewise yields no macros for this stride.
    if (type3_s.size() == 0) {
        if (A_MM_2RW_A56.trace)
            A_MM_2RW_A56.LOG.trace("Constructed 0 new macros for stride "+stride);
        return null;
    }
    if (A_MM_2RW_A56.trace)
        A_MM_2RW_A56.LOG.trace("Constructed type3_s " + type3_s.size());
    

                    
                        // Full cross product over all latency groups: with 3 type1, 2 type2 and 4
                        // type3 candidates, 24 macros are built and offered to the aggregator.
                        for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                            for (final MacroArray<MacroLike> type1 : type1_l) {
                                for (final List<MacroLike> type2_l : type2_s.values()) {
                                    for (final MacroLike type2 : type2_l) {
                                        for (final List<MacroLike> type3_l : type3_s.values()) {
                                            for (final MacroLike type3 : type3_l) {
                                                final MM_2RW_A56 m = new MM_2RW_A56
                                                    (algoRunner, ax, f, w, b, n, ws, bP, p, wP, bPP, numBanks, gateCount
                                                     , type1, type1_n, type2, type2_n, type3, type3_n);

                                                // Adds the macro to this thread's aggregator;
                                                // worstPropVals and tIdx are passed so only this
                                                // thread's slot is involved.
                                                AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
                    }}}}}}

                    return null;
                        }
                    });
                }
            }

                        // Returns the closures with diagnostics from the stride enumeration.
                        return RV.of(closures, diag);
                    }
                }));

        }
        }
        }
        {
        // Waits for phase-one tasks in submission order; a failed task makes get throw, which ends
        // the search and reaches the caller's finally.
        Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = closureFuts.iterator();
        while (iter.hasNext()) {
            final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            // Removing each future once consumed lets it be released while the rest are still
            // awaited.
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }}
        
        // distribute the closures round-robin over the worker threads
        final List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        { int k = 0;
        for (int i = 0; i < nt; i++)
            lClosures.add(new ArrayList<fn1<Void,Integer>>());
        // Closure i goes to list i mod nt; with nt=4 and 10 closures the lists receive 3, 3, 2 and
        // 2.
        for (final fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k+1) % nt;
        }}

        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            // Each worker runs its closures one after another with its own index, which selects
            // the per-thread slots used inside them.
            futs.add(es.submit(new Callable<Void>(){
                public Void call()
                {
                    for (final fn1<Void,Integer> c : cs)
                        c.invoke(tidx);
                    return null;
                }
            }));
        }

        {
        // Every worker must finish before merging, since the per-thread aggregators are read next.
        Iterator<Future<Void>> iter = futs.iterator();
        while (iter.hasNext()) {
            final Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }}

        // Merges each thread's aggregator into the combined one.
        for (final HashMap<Latency,Aggregator<MM_2RW_A56>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }

        for (final Diag d : diags) {
            diag._addAll(d);
        }

        // Turns the combined aggregator and all collected diagnostics into the latency-keyed
        // result stored in the cache.
        final RV<HashMap<Latency,List<MM_2RW_A56>>> ret = aggrsToRes(aggr, diag);
        return ret;
    }
    
}
