/*
 * Builds 4R4Ws macros, each on top of 2R2W base macros taken from the A_CM_2R2W algorithm, and
 * caches the result for each AlgoContext. On a cache miss the loader applies any mode-specific
 * AlgoConfig and then strides over bank counts. Work runs in two phases on a new thread pool: one
 * task per accepted bank count only wraps a closure, then the closures are dealt round-robin to nt
 * slots and each slot runs its share with its own index. A closure finds its aggregator map, Diag
 * and worst-property value by that index. After every future completes, the per-slot aggregators
 * and Diags merge into one result keyed by latency.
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

public final class A_MM_4R4Ws_S970 extends AlgoBase<MM_4R4Ws_S970> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_4R4Ws_S970.class);
    /**
     * These flags are read once, when the class loads, so later logger level changes do not switch
     * tracing or debug output on or off here.
     */
    private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

    /**
     * Holds one generated result per context: the macro lists by latency together with the Diag
     * gathered while building them.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_4R4Ws_S970>>>> mem;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    /**
     * Leaves the cache and the 2R2W dependency null, so on such an instance only members that use
     * neither, such as algoProps, can run.
     */
    public A_MM_4R4Ws_S970() {
        super();
        mem = null;
        A_CM_2R2W_INSTANCE = null;
    }

    public A_MM_4R4Ws_S970(AlgoRunner algoRunner) {
        super(algoRunner);
        // With a config for (mode, a, rdepth), a context the config rejects gives an empty map
        // plus ALGO_CONFIG_FILTERED and no striding. An accepted context is replaced by the
        // config's merged context. With no config, ax is used as it is.
        mem = this.algoRunner.<AlgoContext,RV<HashMap<Latency,List<MM_4R4Ws_S970>>>>newCache("A_MM_4R4Ws_S970", false, new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_4R4Ws_S970>>>>() {
            public RV<HashMap<Latency,List<MM_4R4Ws_S970>>> load(AlgoContext ax) {
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });
        A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_4R4Ws_S970";
        PortCapability pc = PortCapability.portCap("4R4Ws");
        List<String> tags = Utils.arrList("SEQ"); // This is one of the SEQ algos
        List<String> deps = Utils.arrList("A_CM_2R2W");
        List<TypeProps> typeProps = Utils.arrList(
            new TypeProps("2R2W", new Roles("BASE"))
        );
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency,List<MM_4R4Ws_S970>>> getMacros(AlgoContext ax) {
        // The permission check comes before the cache lookup, so a refused context returns its
        // Diag with an empty map and never creates a cache entry.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        return mem.<AlgoContext,RV<HashMap<Latency,List<MM_4R4Ws_S970>>>>getUnchecked(ax);
    }

    private RV<HashMap<Latency,List<MM_4R4Ws_S970>>> genMacrosByStriding(final AlgoContext ax) {
        // Each cache miss gets its own pool, which the finally block shuts down even when
        // generation throws; checked exceptions leave as unchecked ones through
        // Throwables.propagate.
        final Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_4R4Ws_S970>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch(Exception e) { throw Throwables.propagate(e); }
        finally { AlgoRunnerUtils.shutdownPool(es); }
    }

    private RV<HashMap<Latency,List<MM_4R4Ws_S970>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        final fn1<Object, MM_4R4Ws_S970> propFn = ax.c.getPropFn((MM_4R4Ws_S970)null, true);
        final HashMap<Latency,Aggregator<MM_4R4Ws_S970>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // There is one entry per slot index in each of these three lists; a slot's worst property
        // value starts at propMaxVal.
        final List<HashMap<Latency,Aggregator<MM_4R4Ws_S970>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) { aggrs.add(new HashMap<>()); }

        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }

        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }

        final List<fn1<Void,Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = Utils.newLinkedList();
        // This loop body runs exactly once.
        for (int __ = 0; __ < 1; __++) {
            // Gate count is 10·D(b) + 5000; for example, if D(b) is 64, it is 10·64 + 5000 = 5640.
            Double gateCount = ArithUtils.add(ArithUtils.mult(10.0, AlgoUtils.D(b)), 5000.0);
            // Bank counts are strided from 1 up to ax.bcl.max(0).
            BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());

            for (final BankCount n: nStrides.rv()) {
                Words wP = ArithUtils.ceil(w,ArithUtils.mult(2,n));
                final NumBanks numBanks = new NumBanks(n);
                // A count the bank-count limit rejects gets BCL_NEVER_SATISFIED and no task.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // The submitted task returns a closure without generating anything. Generation
                // happens only when the closure is later invoked with a slot index, so its Diag
                // here stays empty.
                rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                    public RV<List<fn1<Void,Integer>>> call() {
                        List<fn1<Void,Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();
                        closures.add(new fn1<Void,Integer>() {
                            public Void invoke(Integer tidx) {
                                HashMap<Latency,Aggregator<MM_4R4Ws_S970>> aggr = aggrs.get(tidx);
                                Diag diag = diags.get(tidx);
                                Object worstPropVal = worstPropVals.get(tidx);

                                Object bPVTNow = ax.c.propZeroVal();
                                String stride = "";
                                if (debug) {
                                    stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                                    L.debug("Generating one stride for params: " + stride);
                                }

                                // Two base macros per bank; for example, n = 3 gives type1_n = 6.
                                int type1_n = n.intValue()*2;
                                HashMap<Latency,List<MacroLike>> type1_s = null;
                                if (type1_n != 0) {
                                    // The dependency is asked for bases built for this stride's f,
                                    // wP and b, with the type1 roles.
                                    RV<HashMap<Latency,List<MacroLike>>> typeRv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, b, MM_4R4Ws_S970.type1_roles));
                                    type1_s = typeRv.rv();
                                    // With efopt, bases are pruned against this slot's worst
                                    // property value for type1_n copies, and the best property
                                    // value is recalculated.
                                    if (efopt) {
                                        Pair<HashMap<Latency,List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                        type1_s = p1.first(); bPVTNow = p1.second();
                                    }
                                    diag._addAll(typeRv.diag());
                                } else {
                                    // With a zero base count, a single null base under
                                    // Latency.ZERO still lets the loop below build one macro.
                                    List<MacroLike> list = Utils.newArrList(1); list.add(null);
                                    type1_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO, list);
                                }

                                // An empty base map means this stride adds no macros.
                                if (type1_s.size() == 0) {
                                    if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                                    return null;
                                }
                                if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
                                for (List<MacroLike> type1_l: type1_s.values()) for (MacroLike type1: type1_l) {
                                    MM_4R4Ws_S970 m = new MM_4R4Ws_S970(algoRunner, ax, f, w, b, n, wP, numBanks, gateCount, type1, type1_n);
                                    // addToAggr receives the whole worstPropVals list with tidx,
                                    // so it can reach this slot's own entry.
                                    addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                }

                                return null;
                            }
                        });

                        return RV.of(closures, diag);
                    }
                }));
            }
        }

        // Phase one: wait for every wrapping task and collect its closures and Diag, dropping each
        // future from the list as it is consumed.
        for (Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = rvFuts.iterator(); iter.hasNext(); ) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            {
                iter.remove();
            }
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Round-robin: with 5 closures and nt = 2, slot 0 gets the 1st, 3rd and 5th, and slot 1
        // gets the 2nd and 4th.
        List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
        for (fn1<Void,Integer> c: closures) {
            lClosures.get(k).add(c); k = (k+1)%nt;
        }

        List<Future<Void>> futs = Utils.newLinkedList();
        // Each slot's closures run one after another inside a single task, so only that task
        // touches the slot's aggregator and Diag.
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                public Void call() {
                    for (fn1<Void,Integer> c: cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
            Future<Void> fut = iter.next();
            {
                iter.remove();
            }
            // A worker failure is rethrown here as an ExecutionException, which the outer method
            // propagates after shutting down the pool.
            fut.get();
        }

        // Merging waits until every slot task has finished, so no worker is still writing to the
        // per-slot maps.
        for (HashMap<Latency,Aggregator<MM_4R4Ws_S970>> a: aggrs) addToAggr(ax, aggr, a);
        for (Diag d: diags) diag._addAll(d);

        return aggrsToRes(aggr, diag);
    }
}
