/*
 * Generates 1R3W macros by wrapping macros from the A_CM_1R3W algorithm at each candidate bit
 * stride, with one bank and the full word count. Results are memoized per AlgoContext in a
 * runner-provided cache, and the cache loader applies the mode's AlgoConfig filter and merge
 * before generating. Generation uses a thread pool in two phases. First, one task per stride only
 * builds a closure. Then the closures are dealt round-robin to nt workers, and each worker runs
 * its share against its own aggregator map, Diag and worst-value slot, chosen by index. Once every
 * worker has finished, the per-worker maps and diags are merged into one result keyed by Latency.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;

public final
class A_MM_1R3W_B726 extends AlgoBase<MM_1R3W_B726>
{
    private static final Logger         L               = LoggerFactory.getLogger(A_MM_1R3W_B726.class);
    /**
     * Logging levels are read once when the class loads, so changing the logger level later does
     * not turn this class's trace or debug output on or off.
     */
    private static final boolean        trace           = L.isTraceEnabled();
    private static final boolean        debug           = L.isDebugEnabled();
                                                        
    /**
     * Memoized results keyed by the context passed to getMacros, before any config merge; left
     * null by the no-argument constructor.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_B726>>>> mem;

    /**
     * Source of the inner macros that each generated macro wraps, fetched once from the runner by
     * name.
     */
    private final AlgoBase<MacroLike>	A_CM_1R3W_INSTANCE;

    /**
     * Builds an instance with no runner, leaving the cache and the inner algorithm null.
     */
    public
    A_MM_1R3W_B726()
    {
        super();
        mem = null;
        A_CM_1R3W_INSTANCE = null;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public
    A_MM_1R3W_B726(AlgoRunner algoRunner)
    {
        super(algoRunner);
        // The loader runs only on a cache miss, so each distinct context is generated once and
        // later calls return the same RV, including empty filtered ones.
        mem = this.algoRunner.newCache(
                getClass().getSimpleName(), false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_B726>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_1R3W_B726>>> load(AlgoContext ax) {
                // A null config means no filter or merge applies, and the context is generated as
                // given.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        /* Not an error condition, just return empty */
                        return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    // The merged context drives generation, but the result is still cached under
                    // the caller's original key.
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });
        A_CM_1R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R3W");
    }

    /**
     * Declares 1R3W port capability, the BASE tag, a dependency on A_CM_1R3W and one 1R3W type in
     * the BASE role.
     */
    @Override
    protected
    AlgoProps algoProps()
    {
        String          name    = getClass().getSimpleName();
        PortCapability  pc      = PortCapability.portCap("1R3W");
        List<String>    tags    = arrList("BASE");
        List<String>    deps    = arrList("A_CM_1R3W");
        List<TypeProps> typeProps= arrList(
                                    new TypeProps("1R3W", new Roles("BASE"))
                                   );

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * Permission is checked on every call before the cache is consulted, so a rejected context
     * returns an empty map with the rejection diag and is never stored.
     */
    @Override 
    public
    RV<HashMap<Latency, List<MM_1R3W_B726>>> getMacros(AlgoContext ax)
    {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);

        return mem.getUnchecked(ax);
    }

    /**
     * Each generation run gets a fresh pool, which is shut down in finally whether the run
     * succeeds or throws. Checked exceptions such as ExecutionException or InterruptedException
     * are rethrown unchecked by Throwables.propagate, so they can surface from the cache loader.
     */
    private
    RV<HashMap<Latency, List<MM_1R3W_B726>>> genMacrosByStriding(AlgoContext ax)
    {
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService                es   = pair.first();
        // nt is the worker count; it also sizes the per-worker state lists below.
        int                            nt   = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R3W_B726>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        }
        catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private
    RV<HashMap<Latency, List<MM_1R3W_B726>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
    throws Exception
    {
        final Frequency                                     f           = ax.f;
        final Words                                         w           = ax.w;
        final Bits                                          b           = ax.b;
        final boolean                                       efopt       = ax.efopt;
        final fn1<Object, MM_1R3W_B726>                      propFn      = ax.c.getPropFn((MM_1R3W_B726) null, true);
        // The final merged aggregators, filled only after every worker has finished.
        final HashMap<Latency, Aggregator<MM_1R3W_B726>>     aggr        = newHashMap();
        final Diag                                          diag        = Diag.NEW_EMPTY();
        // One aggregator map, Diag and worst-value slot per worker index. Worker i only ever
        // touches slot i, so these plain HashMaps are never written by two threads.
        final List<HashMap<Latency, Aggregator<MM_1R3W_B726>>> aggrs      = newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
        final List<Diag>                                    diags       = newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
        final List<Object>                                  worstPropVals = newArrList(nt);
        // Each worker's worst value starts at propMaxVal.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

        List<fn1<Void, Integer>> closures = newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> futures = newLinkedList();

        // This loop runs once, so the continue below ends generation with no strides tried.
        for (int rep = 0; rep < 1; rep++) {
            final Words         wStride    = ArithUtils.ceil(w, Integer.valueOf(1));      // force wStride = w
            final NumBanks      numBanks   = new NumBanks(1);  // Always stride enough to be single banked
            // If the bank constraint rejects a single bank, the result is empty except for the
            // BCL_NEVER_SATISFIED diag.
            if (!ax.bcl.accepts(numBanks  )) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }
            // The strider starts from the data width plus check bits. The first matching ECC, HEC,
            // QEC or OEC option adds its computed bits, parity adds one bit (64 becomes 65), and
            // otherwise b is used unchanged.
            final BitsStrider   bStrider   = new BitsStrider(ax.ecc.hasECC     ()  ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
	                                          		     ax.ecc.hasHEC     ()  ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
	                                          		     ax.ecc.hasQEC     ()  ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
	                                          		     ax.ecc.hasOEC     ()  ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
	                                          		     ax.ecc.hasParity  ()  ? b.getValue() + 1       :
	                                                                           /*        otherwise */ b.getValue());
            // Diags from the stride factory are kept even when it yields no strides.
            final RV<List<Bits>>strides            = algoRunner.getStriderFactory().getAllStrides(bStrider);
            diag._addAll(strides.diag());
            for (Bits bStride : strides.rv()) {
                // Gate count scales with the bits a stride adds over b: 2000 times (bStride minus
                // b), so a 72-bit stride over 64 bits gives 16000.
                final Double    gateCount = ArithUtils.mult(Double.valueOf(2000.0),
                                                 /*---------------------*/
                                                 ArithUtils.sub( AlgoUtils.D(bStride), AlgoUtils.D(b))    );
                // These tasks do no generation; each one returns a list holding a single closure
                // bound to this stride's bStride and gateCount.
                futures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    @Override public RV<List<fn1<Void, Integer>>> call() {
                        List<fn1<Void, Integer>>    closures   = newArrList();
                        Diag                        diag       = Diag.NEW_EMPTY();
                        closures.add(new fn1<Void, Integer>() {
                            // Runs later on a worker, which passes its own index, so all mutable
                            // state below comes from that worker's slots.
                            @Override public Void invoke(Integer tidx) {
                                HashMap<Latency, Aggregator<MM_1R3W_B726>> aggr = aggrs.get(tidx);
                                Diag                                       diag = diags.get(tidx);
                                Object worstPropVal    =  worstPropVals.get(tidx);
                                Object bPropValNow         = ax.c.propZeroVal();
                                // The stride summary is built only under debug; otherwise trace
                                // messages show an empty stride.
                                String stride = "";
                                if (debug) {
                                    stride = summaries(f, w, b, bStride, wStride, numBanks, gateCount).toString();
                                    L.debug("Generating one stride for params: " +
                                            stride);
                                }

                                // type1Count is fixed at 1, so the inner algorithm is always
                                // queried.
                                int type1Count = 1;
                                HashMap<Latency, List<MacroLike>> type1Macros = null;
                                if (type1Count != 0) {
                                    // Asks A_CM_1R3W for macros at wStride and this bStride in the
                                    // type1 roles; its diag is kept even when no macros come back.
                                    RV<HashMap<Latency, List<MacroLike>>> rv =
                                        A_CM_1R3W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,
                                                                                      wStride,
                                                                                      bStride,
                                                                                      MM_1R3W_B726.type1_roles));
                                    type1Macros = rv.rv();
                                    // With efopt, the pruning helper receives this worker's worst
                                    // value and returns a reduced macro map plus a best value.
                                    if (efopt) {
                                        Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 = 
                                            removeWorserTypesNCalcBestPropVal(ax.c, bPropValNow, worstPropVal, type1Macros, type1Count);
                                        type1Macros  = pair1.first();
                                        bPropValNow = pair1.second();
                                    }
                                    diag._addAll(rv.diag());
                                } else {
                                    List<MacroLike> l = newArrList(1); l.add(null);
                                    type1Macros = hashMap(Latency.ZERO, l);
                                }

                                // No inner macros at this stride means there is nothing to wrap,
                                // so the closure stops here.
                                if (type1Macros.size() == 0) {
                                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                    return null;
                                }

                                if (trace) L.trace("Constructed " + "type1_s " + type1Macros.size());

                                // Every remaining inner macro, across all latencies, becomes one
                                // wrapper carrying the stride parameters and is added to this
                                // worker's map; addToAggr also receives the worst-value list and
                                // tidx.
                                for (List<MacroLike> type1List : type1Macros.values()) {
                                for (MacroLike typeMacro     : type1List       ) {
                                    MM_1R3W_B726 macro = new MM_1R3W_B726(algoRunner, ax, f, w, b, bStride, wStride, numBanks, gateCount, typeMacro, type1Count);
                                    addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                                }}
                                return null;
                            }
                        });
                        return RV.of(closures, diag);
                    }
                }));
            }
        }
        // Waits on the tasks in submission order; get rethrows a task failure as
        // ExecutionException, which aborts the whole run.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futures.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
        int     k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<>());
        // Closures are dealt round-robin: with 5 closures and nt = 2, worker 0 gets closures 0, 2
        // and 4, and worker 1 gets closures 1 and 3.
        for (final fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k+1) % nt;
        }
        List<Future<Void>> futs = newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int                              tidx = i;
            final List<fn1<Void, Integer>> cs  = lClosures.get(i);
            // One task per worker index, each running its closures in order against its own slots.
            futs.add(es.submit(new Callable<Void>() {
                @Override public
                Void call() {
                    for (fn1<Void, Integer> c : cs) c.invoke(tidx);
                    return null;
                }
            }));
        }
        // All workers must finish before merging; Future.get also makes each worker's writes
        // visible to this thread.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next(); iter1.remove();
            fut.get();
        }

        // Per-worker maps are folded into one aggregator map, and then all worker diags are
        // appended.
        for (HashMap<Latency, Aggregator<MM_1R3W_B726>> aggrMap : aggrs) {
            addToAggr(ax, aggr, aggrMap);
        }
        for (Diag d : diags) diag._addAll(d);

        // aggrsToRes turns the merged aggregators into the per-Latency lists that are returned and
        // cached.
        return aggrsToRes(aggr, diag);
    }
    
}
