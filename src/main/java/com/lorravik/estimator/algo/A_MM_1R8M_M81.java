/*
 * Builds the list of MM_1R8M_M81 macros for one AlgoContext and caches the result per context. A
 * cache loader first applies any AlgoConfig filter or merge, then runs a two-stage parallel search
 * on a fresh thread pool. The first stage sends one task per accepted bank count, and each task
 * turns every word-array stride into a closure. The second stage deals those closures round-robin
 * to nt lanes. Each closure asks A_CM_1R1W for two sets of component macro arrays and aggregates
 * every pairing into its lane's own state, and the lanes are merged once all of them finish.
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

/**
 * Only the AlgoRunner constructor sets up the cache and the A_CM_1R1W handle; the no-argument
 * constructor leaves both fields null.
 */
public final class A_MM_1R8M_M81 extends AlgoBase<MM_1R8M_M81> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R8M_M81.class);
    /**
     * Both log-level flags are read once when the class loads, so a later change to the logger
     * level does not alter which trace or debug branches run.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Results are memoized per AlgoContext key, so repeated getMacros calls with an equal context
     * reuse one computed map of latency to macros.
     */
    private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1R8M_M81>>>> mem;
    /**
     * Dependency algorithm, fetched once from the runner, that every stride closure queries for
     * its two component macro array sets.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    @SuppressWarnings("unchecked")
    public A_MM_1R8M_M81() {
        mem = null;
        A_CM_1R1W_INSTANCE=null;
    }
    public A_MM_1R8M_M81(final AlgoRunner algoRunner) {
        super(algoRunner);

        // The loader looks up an AlgoConfig from the mode, algorithm name and read depth. A config
        // that rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED. A config that
        // accepts it has its merged context generated instead. With no config, the context is used
        // unchanged. The result is stored under the original key either way.
        mem = this.algoRunner.newCache
            ("A_MM_1R8M_M81",
             false,
             new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R8M_M81>>>>() {
                 public RV<HashMap<Latency,List<MM_1R8M_M81>>> load(AlgoContext ax) {
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
                    if (ac != null) {
                        if (!ac.algoContextOk(ax)) {
                            return RV.of(new HashMap<Latency,List<MM_1R8M_M81>>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        } else {
                            ax = ac.mergedAlgoContext(ax);
                        }
                    }
                    return genMacrosByStriding(ax);
                }
            });

        // A_CM_1R1W is also the only entry in the deps list of algoProps, which keeps the declared
        // dependency and the instance used here in step.
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1R8M_M81";
        PortCapability pc = PortCapability.portCap("1R8M");
        List<String> tags = Utils.arrList("MALLOC");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W",new Roles("BASE")),
                                                  new TypeProps("1R1W",new Roles("UNDEFINED")));
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
    }

    @Override
    public RV<HashMap<Latency,List<MM_1R8M_M81>>> getMacros(final AlgoContext ax) {
        // The permission check runs before the cache lookup, so a disallowed context returns an
        // empty map with the reason and is never computed or cached.
        final Diag allowed = algoRunner.isAllowed(ax,this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency,List<MM_1R8M_M81>>(),allowed);
        }

        // getUnchecked runs the loader on a miss and wraps any exception it throws in an unchecked
        // exception.
        return mem.getUnchecked(ax);
    }

    /**
     * Each generation gets its own pool, and the finally block shuts it down whether genMacros
     * returns or throws. Checked exceptions are rethrown unchecked through Throwables.propagate.
     */
    private RV<HashMap<Latency,List<MM_1R8M_M81>>> genMacrosByStriding(final AlgoContext ax) {
        final Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency,List<MM_1R8M_M81>>> ret = genMacros(ax,es,nt);
            return ret;
        } catch (final Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * The pool is used in two phases: first to build closures per bank count, then to run those
     * closures in nt lanes. The closures must be fully collected before lanes are assigned,
     * because the round-robin split needs the complete list.
     */
    private RV<HashMap<Latency,List<MM_1R8M_M81>>> genMacros(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // Property function used by addToAggr to rank each new macro.
        final Utils.fn1<Object,MM_1R8M_M81> propFn = ax.c.getPropFn((MM_1R8M_M81)null,true);
        final HashMap<Latency,Aggregator<MM_1R8M_M81>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Per-lane state is indexed by lane number: an aggregator map, a Diag, and a worst
        // property value. Each lane runs its closures one after another in a single task, so each
        // slot is touched by only one task at a time.
        final List<HashMap<Latency,Aggregator<MM_1R8M_M81>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency,Aggregator<MM_1R8M_M81>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            // Every lane's worst value starts at the cost model's maximum and is handed to
            // addToAggr along with the lane index.
            worstPropVals.add(ax.c.propMaxVal());
        }
        final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();

        final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideFuts = Utils.newLinkedList();
        for (int stridePass = 0; stridePass < 1; stridePass++) {
            // Bank counts come from a strider built with 8 and the bank-count limit's maximum (0
            // as the default argument). Diagnostics from striding are merged into the overall
            // Diag.
            final BankCountStrider nStrider = new BankCountStrider(8,ax.bcl.max(0));
            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
            for (final BankCount n : nStrides.rv()) {
                final NumBanks numBanks = new NumBanks(n);
                // Each bank count that the limit rejects adds one BCL_NEVER_SATISFIED entry and is
                // skipped, so no task is submitted for it.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // The gate count is computed once per bank count and shared by every macro built
                // for it: gateCount = 3*(1535.1794 + 36.508030n + 60.721119b + 1.21992nb +
                // 0.061526589bf). For example, with D(n)=8, D(b)=32 and D(f)=1000 the sum is
                // 6051.469816, which gives 18154.409448.
                final Double gateCount = ArithUtils.mult(3.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.508030,AlgoUtils.D(n))), ArithUtils.mult(60.721119,AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));
                // This task only strides the word arrays for bank count n and builds closures; no
                // dependency queries or macro construction happen until the closures run in the
                // second phase.
                strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                        public RV<List<Utils.fn1<Void,Integer>>> call() {

                            final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
                            Diag diag = Diag.NEW_EMPTY();

                            final WordsArrayStrider wsStrider = new WordsArrayStrider(n,w,ax.bnkt);
                            final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                            diag._addAll(wsStrides.diag());
                            for (final WordsArray ws : wsStrides.rv()) {

                                // The second component's bit width is derived from the largest
                                // word count in this word array through AlgoUtils.lg and
                                // AlgoUtils.bits.
                                final Bits bP = AlgoUtils.bits(AlgoUtils.lg(ws.max()));

                                closures.add(new Utils.fn1<Void,Integer>() {
                                        // threadIdx is the lane index assigned in the second
                                        // phase, and it selects which per-lane aggregator, Diag
                                        // and worst value this closure writes to.
                                        public Void invoke(Integer threadIdx) {
                                            final HashMap<Latency,Aggregator<MM_1R8M_M81>> aggr = aggrs.get(threadIdx);
                                            Diag diag = diags.get(threadIdx);
                                            Object worstPropVal = worstPropVals.get(threadIdx);
                                            // The best value starts at zero for each closure. When
                                            // efopt is on, the type1 pruning updates it, and the
                                            // updated value then carries into the type2 pruning.
                                            Object bestPropVal = ax.c.propZeroVal();
                                            // The stride summary is built only when debug is on,
                                            // so trace messages show an empty stride string
                                            // otherwise.
                                            String stride = "";
                                            if (debug) {
                                                stride = Utils.summaries(f,w,b,n,ws,bP,numBanks,gateCount).toString();
                                                L.debug("Generating one stride for params: "+stride);
                                            }

                                            final int type1_n = 1;
                                            HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                            if (type1_n > 0) {
                                                // Type1 arrays are requested for the full bit width
                                                // b with the type1 roles; type2 below uses the
                                                // derived width bP with the type2 roles.
                                                final RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                                                    A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,b,MM_1R8M_M81.type1_roles));
                                                type1_s = rv.rv();
                                                // With efopt, removeWorserTypesNCalcBestPropVal
                                                // prunes the candidate map against the current best
                                                // and worst values and returns the pruned map plus a
                                                // new best value.
                                                if (efopt) {
                                                    final Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 =
                                                        removeWorserTypesNCalcBestPropVal(ax.c,bestPropVal,worstPropVal,type1_s,type1_n);
                                                    type1_s = p1.first();
                                                    bestPropVal = p1.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                final List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                                                type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),list);
                                            }
                                            // If type1 comes back empty, the closure ends before
                                            // querying type2, because the cross product below
                                            // could produce nothing.
                                            if (type1_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride "+stride);
                                                }
                                                return null;
                                            } else if (trace) {
                                                L.trace("Constructed type1_s "+type1_s.size());
                                            }

                                            final int type2_n = 1;
                                            HashMap<List<Latency>,List<MacroArray<MacroLike>>> type2_s = null;
                                            if (type2_n > 0) {
                                                final RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                                                    A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_1R8M_M81.type2_roles));
                                                type2_s = rv.rv();
                                                if (efopt) {
                                                    final Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 =
                                                        removeWorserTypesNCalcBestPropVal(ax.c,bestPropVal,worstPropVal,type2_s,type2_n);
                                                    type2_s = p1.first();
                                                    bestPropVal = p1.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                final List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                                                type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO),list);
                                            }
                                            // If type2 comes back empty, the closure returns
                                            // having added no macros for this stride.
                                            if (type2_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride "+stride);
                                                }
                                                return null;
                                            } else if (trace) {
                                                L.trace("Constructed type2_s "+type2_s.size());
                                            }

                                            // Every type1 array is paired with every type2 array
                                            // across all latency keys, so 3 type1 and 4 type2
                                            // candidates yield 12 macros, each aggregated into
                                            // this lane.
                                            for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                                for (final MacroArray<MacroLike> type1 : type1_l) {
                                                    for (final List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                                                        for (final MacroArray<MacroLike> type2 : type2_l) {
                                                            final MM_1R8M_M81 m = new MM_1R8M_M81(algoRunner,ax,f,w,b,n,ws,bP,numBanks,gateCount,type1,type1_n,type2,type2_n);
                                                            addToAggr(ax,aggr,m,propFn,worstPropVals,threadIdx);
                                                        }
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    });
                            }
                            return RV.of(closures,diag);
                        }
                    }));
            }
        }


        // Stride futures are awaited in submission order and removed as they are consumed. A
        // failed task's exception surfaces from get as an ExecutionException and aborts
        // generation.
        for (final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideIter = strideFuts.iterator(); strideIter.hasNext(); ) {
            final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = strideIter.next();
            strideIter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // distribute closures across available threads
        final List<List<Utils.fn1<Void,Integer>>> laneClosures = Utils.newArrList(nt);
        // Round-robin dealing gives lane i the closures at positions i, i+nt, and so on. For
        // example, 7 closures with nt=3 split 3, 2 and 2. Because k is taken modulo nt, nt must be
        // at least one whenever there are closures.
        int k = 0;
        for (int i = 0; i < nt; i++) {
            laneClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
        }
        for (final Utils.fn1<Void,Integer> c : closures) {
            laneClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        // One task is submitted per lane, and it invokes its closures sequentially with its own
        // lane index.
        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> laneClosure = laneClosures.get(i);
            futs.add(es.submit(new Callable<Void>(){
                    public Void call() {
                        // iterating one thread's closures
                        for (final Utils.fn1<Void,Integer> c : laneClosure) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
        }

        // All lanes must finish before merging, otherwise the merge would read aggregators that
        // are still being filled.
        for (final Iterator<Future<Void>> futIter = futs.iterator(); futIter.hasNext(); ) {
            final Future<Void> fut = futIter.next();
            futIter.remove();
            fut.get();
        }

        // Per-lane aggregators and diagnostics are folded into the overall ones, and aggrsToRes
        // turns the combined aggregator into the result map.
        for (final HashMap<Latency,Aggregator<MM_1R8M_M81>> threadAggr : aggrs) {
            addToAggr(ax,aggr,threadAggr);
        }
        for (final Diag threadDiag : diags) {
            diag._addAll(threadDiag);
        }

        return aggrsToRes(aggr,diag);
    }
}
