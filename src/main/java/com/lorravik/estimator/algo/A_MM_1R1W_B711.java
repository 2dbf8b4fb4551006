/*
 * Builds the list of MM_1R1W_B711 macros, keyed by latency, for one AlgoContext by striding over
 * bank counts and padded bit widths, and wraps child macros from the A_CM_1R1W algorithm. Results
 * are cached per context: getMacros first checks permission, then the cache loader filters or
 * merges the context through ModeConfig before generating. Generation runs in two phases on one
 * thread pool. First, one task per accepted bank count builds a closure for each bP stride. Then
 * the closures are dealt round-robin to nt workers, and each worker writes only into the
 * aggregator map, Diag and worst-value slot at its own index. The per-worker results are merged at
 * the end.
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

public final class A_MM_1R1W_B711 extends AlgoBase<MM_1R1W_B711> {

    /**
     * Both flags are read once when the class loads, so later changes to the log level do not
     * reach them.
     */
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_1R1W_B711.class);
    private static final boolean trace = LOG.isTraceEnabled();
    private static final boolean debug = LOG.isDebugEnabled();

    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B711>>>> mem;
    /**
     * Child algorithm whose macros become the type1 component of each composite; it is looked up
     * by the same name listed in deps.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the child algorithm null, so getMacros and generation need the
     * AlgoRunner constructor.
     */
    public A_MM_1R1W_B711() { mem = null; A_CM_1R1W_INSTANCE = null; }

    public A_MM_1R1W_B711(AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = this.algoRunner.newCache("A_MM_1R1W_B711", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B711>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_1R1W_B711>>> load(AlgoContext ax) {
                // A null config means the context is used as given; a config that rejects the
                // context yields an empty map tagged ALGO_CONFIG_FILTERED without striding, and
                // that result is cached like any other.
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

    @Override protected AlgoProps algoProps() {
        String name = "A_MM_1R1W_B711";
        PortCapability pc = PortCapability.portCap("1R1W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W",new Roles("BASE")));
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
    }

    @Override public RV<HashMap<Latency, List<MM_1R1W_B711>>> getMacros(AlgoContext ax) {
        // The permission check happens before the cache lookup, so a disallowed context gets an
        // empty result and is never stored in mem.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<>(),allowed);
        return mem.getUnchecked(ax);
    }

    /**
     * Owns the pool for one generation: the finally block shuts it down even on failure, and
     * checked exceptions are rethrown unchecked.
     */
    private RV<HashMap<Latency, List<MM_1R1W_B711>>> genMacrosByStriding(final AlgoContext ax) {
        Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R1W_B711>>> ret = genMacrosByStriding(ax,es,nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R1W_B711>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        boolean efopt = ax.efopt;
        // The property function is fetched once and handed to every addToAggr call across all
        // workers.
        final fn1<Object,MM_1R1W_B711> propFn = ax.c.<MM_1R1W_B711>getPropFn(null, true);
        HashMap<Latency, Aggregator<MM_1R1W_B711>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // Each worker gets its own slot in these three lists, so workers never share a HashMap or
        // Diag; worst values start at propMaxVal.
        List<HashMap<Latency, Aggregator<MM_1R1W_B711>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_B711>>());
        List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
        List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

        List<fn1<Void,Integer>> closures = Utils.newArrList();
        List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = Utils.newLinkedList();
        for (int pass = 0; pass < 1; pass++) {
            // Bank counts are strided from 1 up to ax.bcl.max(0).
            BankCountStrider nStrider = new BankCountStrider(1,ax.bcl.max(0));
            RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
            for (final BankCount n : nStrides.rv()) {
                Words wP = ArithUtils.ceil(w,n);
                NumBanks numBanks = new NumBanks(n);

                // A rejected bank count adds BCL_NEVER_SATISFIED and submits no task, so it
                // produces no closures.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // These tasks only enumerate bP strides and build closures; no child macros are
                // requested until the second phase.
                rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                    @Override public RV<List<fn1<Void,Integer>>> call() {
                        List<fn1<Void,Integer>> taskClosures = Utils.newArrList();
                        Diag taskDiag = Diag.NEW_EMPTY();
                        // smallest bP is b plus the ECC/parity bits required
                        BitsStrider bpStrider = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue() :
                                ax.ecc.hasHEC() ? ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue() :
                                ax.ecc.hasQEC() ? ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue() :
                                ax.ecc.hasOEC() ? ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue() :
                                ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
                        RV<List<Bits>> bpStrides = algoRunner.getStriderFactory().<Bits>getAllStrides(bpStrider);
                        taskDiag._addAll(bpStrides.diag());
                        for (final Bits bP : bpStrides.rv()) {

                            // The gate count is 1000 times the difference of D(bP) and D(b), so
                            // the smallest stride gives the lowest count.
                            final Double gateCount = ArithUtils.mult(1000.0,ArithUtils.sub(AlgoUtils.D(bP),AlgoUtils.D(b)));

                            taskClosures.add(new fn1<Void,Integer>() {
                                // tidx picks this worker's private slots, so a closure must run
                                // only on the worker that owns that index.
                                @Override public Void invoke(Integer tidx) {
                                    HashMap<Latency, Aggregator<MM_1R1W_B711>> tAggr = aggrs.get(tidx);
                                    Diag tDiag = diags.get(tidx);
                                    Object worstPropVal = worstPropVals.get(tidx);

                                    // bPVT starts at the zero value and changes only when efopt
                                    // pruning returns a new best value.
                                    Object bPVT = ax.c.propZeroVal();

                                    String stride = "";
                                    // The summary string is built only at debug level, so trace
                                    // messages show an empty stride otherwise.
                                    if (debug) { stride = Utils.summaries(f,w,b,n,bP,wP,numBanks,gateCount).toString();
                                        LOG.debug("Generating one stride for params: "+stride);
                                    }

                                    final int type1_n = n.intValue()*1;

                                    HashMap<Latency,List<MacroLike>> type1_s = null;
                                    // When the count is zero, a single null entry under
                                    // Latency.ZERO stands in for the child, and the loop below
                                    // still builds one composite with type1 null.
                                    if (!(type1_n==0)) {
                                        // The child is asked for banks of wP words and bP bits,
                                        // with the type1 roles.
                                        final RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,bP,MM_1R1W_B711.type1_roles));
                                        type1_s = rv.rv();
                                        // With efopt, child macros that
                                        // removeWorserTypesNCalcBestPropVal judges worse than this
                                        // worker's worst value are dropped before composites are
                                        // built.
                                        if (efopt) {
                                            Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVT,worstPropVal,type1_s,type1_n);
                                            type1_s = pair1.first(); bPVT = pair1.second();
                                        }
                                        tDiag._addAll(rv.diag());
                                    } else {
                                        List<MacroLike> list = Utils.newArrList(1); list.add(null);
                                        type1_s = Utils.hashMap(Latency.ZERO,list);
                                    }

                                    // If the child produced nothing, this stride contributes no
                                    // macros; its Diag is already recorded.
                                    if (type1_s.size() == 0) {
                                        if (trace) LOG.trace("Constructed 0 new macros for stride "+stride);
                                        return null;
                                    }

                                    if(trace) LOG.trace("Constructed type1_s "+type1_s.size());
                                    for (List<MacroLike> type1_l : type1_s.values()) {
                                        for (MacroLike type1 : type1_l) {
                                            // One composite is built per child macro, across every
                                            // latency bucket of the child result.
                                            MM_1R1W_B711 m = new MM_1R1W_B711(algoRunner,
                                                    ax,f,w,b,n,bP,wP,numBanks,gateCount,type1,
                                                    type1_n);
                                            addToAggr(ax,tAggr,m,propFn,worstPropVals,tidx);
                                        }
                                    }
                                    return null;
                                }
                            });
                        }
                        return RV.of(taskClosures,taskDiag);
                    }
                }));
            }
        }

        // Phase-one results are gathered in submission order; a failed task surfaces here as an
        // ExecutionException. The second get returns the same completed result.
        Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = rvFuts.iterator();
        while(iter.hasNext()) {
            Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Closures are dealt round-robin: with nt=4 and 10 closures, the workers get 3, 3, 2 and
        // 2.
        List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList());
        for (fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k+1)%nt;
        }

        List<Future<Void>> futs = Utils.newLinkedList();
        // Each worker runs its closures in sequence with its fixed index, which keeps access to
        // each slot on a single thread.
        for (int i = 0; i < nt; i++) { final int tidx = i; final List<fn1<Void,Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                @Override public Void call() {
                    for (fn1<Void,Integer> c : cs) c.invoke(tidx);
                    return null;
                }
            }));
        }
        // Waiting on every future before merging makes sure no worker is still writing to its map;
        // any worker failure propagates out of this loop.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while(iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }
        // Per-worker aggregators and diags are merged only after all workers have finished.
        for (HashMap<Latency,Aggregator<MM_1R1W_B711>> aggrPart : aggrs) addToAggr(ax,aggr,aggrPart);
        for (Diag diagPart : diags) diag._addAll(diagPart);

        // aggrsToRes turns the merged per-latency aggregators and the combined Diag into the
        // returned RV.
        return aggrsToRes(aggr,diag);
    }
}
