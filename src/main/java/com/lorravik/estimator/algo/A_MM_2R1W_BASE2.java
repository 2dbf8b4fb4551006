/*
 * Builds 2R1W base macros by wrapping each 2R2W macro from the A_CM_2R2W algorithm, and remembers
 * the result for each AlgoContext. getMacros first asks the runner whether the algorithm is
 * allowed, then reads a cache. On a miss, the cache's loader applies any mode-specific AlgoConfig
 * filter and merge before generating. Generation runs in two phases on a fresh thread pool:
 * per-stride tasks first package work into closures, then those closures are spread round-robin
 * over nt worker tasks. Each closure uses the aggregator map, Diag and worst-value entry at its
 * own thread index, and the per-index results are finally merged into one latency-keyed map with
 * combined diagnostics.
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
import static com.lorravik.estimator.algo.AlgoRunnerUtils.createNewThreadPoolExecutor;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;
import static com.lorravik.estimator.algo.MM_2R1W_BASE2.type1_roles;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;
import static com.lorravik.estimator.common.PortCapability.portCap;

public final class A_MM_2R1W_BASE2 extends AlgoBase<MM_2R1W_BASE2> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_BASE2.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Holds generated results keyed by AlgoContext; the loader runs only on a miss, so a repeat
     * request with an equal context reuses the earlier map and diagnostics.
     */
    private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2R1W_BASE2>>>> mem;

    /**
     * Dependency algorithm whose 2R2W macros become the type1 component of each macro built here.
     */
    @SuppressWarnings("rawtypes")
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    /**
     * Leaves the cache and the dependency unset, so getMacros and generation need an instance
     * built with an AlgoRunner.
     */
    public A_MM_2R1W_BASE2() {
        super();
        this.mem             = null;
        this.A_CM_2R2W_INSTANCE = null;
    }

    public A_MM_2R1W_BASE2(final AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem             = this.algoRunner.newCache("A_MM_2R1W_BASE2", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R1W_BASE2>>>>() {
            @Override
            public RV<HashMap<Latency,List<MM_2R1W_BASE2>>> load(AlgoContext ax) {
                // When a config exists for this mode, algorithm name and rdepth but rejects the
                // context, the loader returns an empty map tagged ALGO_CONFIG_FILTERED; otherwise
                // it generates from the context merged with that config, or unchanged when no
                // config exists.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<Latency,List<MM_2R1W_BASE2>>(), Diag.of(ALGO_CONFIG_FILTERED));
                    }
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });
        // Looked up once here and reused by every generation run.
        this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    /**
     * Declares the 2R1W capability, the BASE tag, the A_CM_2R2W dependency fetched in the
     * constructor, and one 2R2W component type in the BASE role.
     */
    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_2R1W_BASE2";
        final PortCapability pc = portCap("2R1W");
        List<String> tags = arrList("BASE");
        List<String> deps = arrList("A_CM_2R2W");
        List<TypeProps> typeProps = arrList(new TypeProps("2R2W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency,List<MM_2R1W_BASE2>>> getMacros(AlgoContext ax) {
        // A non-empty Diag from the runner means the context is refused; it is returned with an
        // empty map without touching the cache, so refusals are not stored.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<Latency,List<MM_2R1W_BASE2>>(), allowed);
        return mem.getUnchecked(ax);
    }

    /* ----------------------------------------------------------------------------------------- *
     *                                  Private Methods                                          *
     * ----------------------------------------------------------------------------------------- */

    private RV<HashMap<Latency,List<MM_2R1W_BASE2>>> genMacrosByStriding(final AlgoContext ax) {
        // A fresh pool per cache load, where nt sizes all per-thread state below.
        // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked
        // ones such as ExecutionException in a RuntimeException; the finally block shuts the pool
        // down on every path.
        Pair<ExecutorService, Integer> pair = createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();

        try {
            RV<HashMap<Latency,List<MM_2R1W_BASE2>>> ret =  genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            shutdownPool(es);
        }
    }

    /**
     * Phase one submits one task per stride that only packages work into closures, and phase two
     * runs those closures with a thread index. Both phases block on their futures in submission
     * order, so a failing task surfaces here as an ExecutionException.
     */
    private RV<HashMap<Latency,List<MM_2R1W_BASE2>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {

        // -------------------------- Input params --------------
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        boolean efOpt = ax.efopt;

        @SuppressWarnings("unchecked")
        final fn1<Object,MM_2R1W_BASE2> propFn = ax.c.getPropFn((MM_2R1W_BASE2)null, true);

        // These collect the final merged result and are used only on the calling thread.
        final HashMap<Latency,Aggregator<MM_2R1W_BASE2>> aggr = newHashMap();
        final Diag diag = NEW_EMPTY();

        // Per-thread state has one entry per worker index from 0 to nt-1.
        final List<HashMap<Latency, Aggregator<MM_2R1W_BASE2>>> aggrs = newArrList(nt);
        for(int i=0; i<nt; i++) {aggrs.add(new HashMap<Latency, Aggregator<MM_2R1W_BASE2>>());}

        final List<Diag> diags = newArrList(nt);
        for(int i=0; i<nt; i++) diags.add(NEW_EMPTY());

        // Each thread's worst property value starts at propMaxVal.
        final List<Object> worstPropVals = newArrList(nt);
        for(int i=0; i<nt; i++) worstPropVals.add(ax.c.propMaxVal());
        final List<fn1<Void,Integer>> closures = newArrList();

        final List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = newLinkedList();

        // The stride loop runs once, with a single bank. If the bcl constraint rejects that bank
        // count, BCL_NEVER_SATISFIED is recorded and no work is submitted.
        for(int iteration=0; iteration<1; iteration+=1) {
            final NumBanks numBanks = new NumBanks(1);

            if (!ax.bcl.accepts(numBanks)) {
                diag._add(BCL_NEVER_SATISFIED);
                continue;
            }

            final Double gateCount = 0.0;

            // Submit to thread pool ---------------------------
            rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {public RV<List<fn1<Void,Integer>>> call() {
                // Diagnostics from running the closure go to the per-thread Diag, not to this one.
                List<fn1<Void,Integer>> closures = newArrList();
                Diag diag = NEW_EMPTY();

                closures.add(new fn1<Void,Integer>() {public Void invoke(final Integer threadIdx) {

                // threadIdx selects the slots of the worker task that runs this closure.
                final HashMap<Latency,Aggregator<MM_2R1W_BASE2>> aggr = aggrs.get(threadIdx);
                final Diag diag = diags.get(threadIdx);

                final Object worstPropVal = worstPropVals.get(threadIdx);
                // bestPropVal is local to one closure, starts at propZeroVal, and changes only
                // through the efOpt branch below.
                Object bestPropVal = ax.c.propZeroVal();

                String stride = "";
                if (debug) {
                    stride = summaries(f,w,b,numBanks,gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                }

                // ---------- Type1_s ----------
                final int type1Count = 1;
                HashMap<Latency,List<MacroLike>> type1Macros = null;

                // type1Count is fixed at 1, so type1 macros always come from A_CM_2R2W for this f,
                // w, b and type1_roles. The else branch would put a single null type1 under
                // Latency.ZERO so that the loop still builds one macro.
                if (type1Count != 0) {
                    RV<HashMap<Latency,List<MacroLike>>> type1Rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,w,b,type1_roles));
                    type1Macros = type1Rv.rv();
                    // With efOpt, the type1 map and bestPropVal are replaced by what
                    // removeWorserTypesNCalcBestPropVal returns, given this thread's worst value
                    // and type1Count.
                    if (efOpt) {
                        Pair<HashMap<Latency,List<MacroLike>>,Object> type1Pair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type1Macros, type1Count);
                        type1Macros = type1Pair.first();
                        bestPropVal = type1Pair.second();
                    }
                    diag._addAll(type1Rv.diag());
                }
                else {
                    List<MacroLike> singleList = newArrList(1);
                    singleList.add(null);
                    type1Macros = hashMap(Latency.ZERO, singleList);
                }

                // size counts latency keys, so zero means A_CM_2R2W returned nothing and this
                // stride builds no macros.
                if (type1Macros.size() == 0)
                {
                    if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                    return null;
                }

                if (trace) L.trace ("Constructed " + "type1_s " + type1Macros.size());

                // There is one candidate per type1 macro across all latencies; addToAggr decides
                // whether it is kept, using propFn and this thread's entry in worstPropVals.
                for(List<MacroLike> type1List : type1Macros.values())
                for(MacroLike type1 : type1List)
                {
                    MM_2R1W_BASE2 macro = new MM_2R1W_BASE2(algoRunner, ax, f, w, b, numBanks, gateCount, type1, (type1Count));

                    // add macro to results if it survives filters
                    AlgoBase.addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
                }
                return null;
                }});
                return RV.of(closures, diag);
            }}));
        }

        // Each packaging task is awaited in order; calling get twice on the same completed future
        // returns the same RV.
        Iterator<Future<RV<List<fn1<Void,Integer>>>>>rvFutIter = rvFuts.iterator();
        while (rvFutIter.hasNext()) {
            Future<RV<List<fn1<Void,Integer>>>> fut = rvFutIter.next();
            rvFutIter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Distribute closures round-robin over the threads
        final List<List<fn1<Void,Integer>>> lClosures = newArrList(nt);
        int next = 0;
        for(int i=0; i<nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
        for(fn1<Void,Integer> c : closures) {
            lClosures.get(next).add(c);
            next = (next+1) % nt;
        }

        List<Future<Void>> futs = newLinkedList();
        // Each index gets exactly one task, which runs its closures one after another, so no two
        // tasks use the same index's aggregator map or Diag at once.
        for(int i=0;i<nt;i++) { final int tidx = i; final List<fn1<Void,Integer>> closureList = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {public Void call() {
                for (fn1<Void,Integer> c : closureList) {
                    c.invoke(tidx);
                }
                return null;
            }}));
        }

        // Blocks until every worker finishes; get rethrows any closure failure as an
        // ExecutionException before the merge starts.
        Iterator<Future<Void>>voidFutIter = futs.iterator();
        while (voidFutIter.hasNext()) {
            Future<Void> fut = voidFutIter.next();
            voidFutIter.remove();
            fut.get();
        }

        // Merging starts only after all workers are done and runs on the calling thread.
        for(HashMap<Latency,Aggregator<MM_2R1W_BASE2>> a : aggrs) { addToAggr(ax, aggr, a); }
        for(Diag d : diags) { diag._addAll(d); }
        return aggrsToRes(aggr, diag);
    }
}
