/*
 * Builds 1RW1Ws macros out of 2n A_CM_1RW banks, trying each bank count n that the striders
 * produce. getMacros checks permission first, then serves results from a per-context cache whose
 * loader applies any mode config before striding. Striding works in two phases on one thread pool.
 * The first phase submits one task per accepted n, and that task only creates a closure. The
 * second phase deals the closures round-robin to nt workers. Each worker writes only to its own
 * slot in parallel lists of aggregators, diagnostics and worst property values. Once all workers
 * finish, those slots are merged into one result.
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

/**
 * Builds 1RW1Ws macros from 2n A_CM_1RW banks of ceil(w / 2n) words each,
 * striding over the bank count n.
 */
public final class A_MM_1RW1Ws_S105 extends AlgoBase<MM_1RW1Ws_S105> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1Ws_S105.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memoizes results per AlgoContext; entries are computed by the CacheLoader built in the
     * runner-taking constructor.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW1Ws_S105>>>> mem;

    /**
     * Looked up once from the runner and used for every stride to fetch the bank macros.
     */
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

    /**
     * Only the runner-taking constructor sets up the cache and the A_CM_1RW instance; this one
     * leaves both null.
     */
    public A_MM_1RW1Ws_S105() {
        mem = null;
        A_CM_1RW_INSTANCE = null;
    }

    public A_MM_1RW1Ws_S105(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache(A_MM_1RW1Ws_S105.class.getSimpleName(), false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW1Ws_S105>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_1RW1Ws_S105>>> load(AlgoContext ax) {
                        // A config found for this mode, algorithm and rdepth can reject the
                        // context outright, giving an empty map with ALGO_CONFIG_FILTERED.
                        // Otherwise its settings are merged into the context before striding. With
                        // no config, ax is used as it is.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<Latency, List<MM_1RW1Ws_S105>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            } else {
                                ax = ac.mergedAlgoContext(ax);
                            }
                        }
                        return genMacrosByStriding(ax);
                    }
                });

        A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = A_MM_1RW1Ws_S105.class.getSimpleName();
        final PortCapability pc = PortCapability.portCap("1RW1Ws");
        final boolean trivial = true;
        final List<String> tags = Utils.arrList("SEQ");
        final List<String> deps = Utils.arrList("A_CM_1RW");

        // Must implement the base port type (1RW)
        final List<TypeProps> typeProps = Utils.arrList(//
                new TypeProps("1RW", new Roles("BASE")) //
        );
        return new AlgoProps(name, pc, trivial, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RW1Ws_S105>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        // A non-empty Diag means the runner refused this context; that refusal is returned with no
        // macros and the cache is not consulted.
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1RW1Ws_S105>>(), allowed);
        }

        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1RW1Ws_S105>>> genMacrosByStriding(//
            final AlgoContext ax//
    ) {

        // A fresh pool is created for every cache load and always shut down in the finally block,
        // even when striding throws. Checked exceptions are rethrown unchecked through
        // Throwables.propagate.
        final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1RW1Ws_S105>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1RW1Ws_S105>>> genMacrosByStriding(//
            final AlgoContext ax, //
            final ExecutorService es, //
            final int nt //
    ) throws Exception {

        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;

        final Utils.fn1<Object, MM_1RW1Ws_S105> propFn = ax.c.<MM_1RW1Ws_S105>getPropFn(null, true);

        final HashMap<Latency, Aggregator<MM_1RW1Ws_S105>> aggr = Utils.newHashMap();
        final Diag diag = Diag.NEW_EMPTY();

        // The aggrs, diags and _worstPropVals lists hold one slot per worker thread, indexed by
        // tidx. Because each worker touches only its own slot, these lists need no locking.
        final List<HashMap<Latency, Aggregator<MM_1RW1Ws_S105>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_1RW1Ws_S105>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> _worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            // Each thread's worst property value starts at propMaxVal; addToAggr receives the list
            // and the index so that it can update that thread's slot.
            _worstPropVals.add(ax.c.propMaxVal());
        }

        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
        for (int pass = 0; pass < 1; pass++) {
            // Estimated gate count is 10 * bits + 5000; for example, 64 bits gives 5640.
            final Double gateCount = ArithUtils.add(ArithUtils.mult(Double.valueOf(10.0), AlgoUtils.D(b)),
                    Double.valueOf(5000.0));
            final BankCountStrider n_s = //
                    new BankCountStrider(1, ax.bcl.max(0));
            final RV<List<BankCount>> n_strides = //
                    algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
                // Words per bank is the word count divided across 2n banks, rounded up; for
                // example, w = 1000 and n = 3 gives ceil(1000 / 6) = 167.
                final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
                final NumBanks numBanks = new NumBanks(n);
                // Bank counts the limit rejects are skipped and only recorded as
                // BCL_NEVER_SATISFIED.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // The submitted task does no macro work itself; it only returns the closure that
                // will later run on a worker thread.
                rvFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        final Diag diag = Diag.NEW_EMPTY();

                        closures.add(new Utils.fn1<Void, Integer>() {
                            public Void invoke(Integer tidx) {
                                final HashMap<Latency, Aggregator<MM_1RW1Ws_S105>> aggr = aggrs.get(tidx);
                                final Diag diag = diags.get(tidx);
                                final Object worstPropVal = _worstPropVals.get(tidx);
                                // bPVTNow starts at propZeroVal and is replaced by the best value
                                // that the efopt pruning reports.
                                Object bPVTNow = ax.c.propZeroVal();
                                
                                String stride = "";
                                if (debug) {
                                    stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                                    L.debug("Generating one stride for params: " + stride);
                                }

                                int type1_n;
                                HashMap<Latency, List<MacroLike>> type1_s;

                                // Each stride uses two banks per unit of n, so n = 3 asks for 6
                                // A_CM_1RW banks.
                                type1_n = n.intValue() * 2;
                                if (type1_n != 0) {
                                    RV<HashMap<Latency, List<MacroLike>>> rv;
                                    rv = A_CM_1RW_INSTANCE.getMacros(//
                                            ax.assocFWB_A_CM(f, wP, b, MM_1RW1Ws_S105.type1_roles)//
                                    );
                                    type1_s = rv.rv();
                                    // With efopt set, removeWorserTypesNCalcBestPropVal prunes the
                                    // bank macros using this thread's worst value and the 2n
                                    // count, and also returns the best property value found.
                                    if (efopt) {
                                        final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 //
                                                = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                        type1_s = p1.first();
                                        bPVTNow = p1.second();
                                    }
                                    diag._addAll(rv.diag());
                                } else {
                                    // A zero bank count gets one null bank entry under
                                    // Latency.ZERO, so the loop below still builds one macro with
                                    // no bank type.
                                    List<MacroLike> l = Utils.newArrList(1);
                                    l.add(null);
                                    type1_s = Utils.hashMap(Latency.ZERO, l);
                                }
                                // If the bank algorithm returned no macros, or pruning removed
                                // them all, this stride adds nothing.
                                if (type1_s.size() == 0) {
                                    if (trace) {
                                        L.trace("Constructed 0 new macros for stride " + stride);
                                    }
                                    return null;
                                }
                                if (trace) {
                                    L.trace("Constructed type1_s " + type1_s.size());
                                }

                                for (final List<MacroLike> type1_l : type1_s.values()) {
                                    for (final MacroLike type1 : type1_l) {
                                        // One candidate is built for every bank macro at every
                                        // latency, and each is added to this thread's aggregator.
                                        final MM_1RW1Ws_S105 m = new MM_1RW1Ws_S105(//
                                                algoRunner,//
                                                ax,//
                                                f, w, b, n, wP, numBanks, gateCount, type1, type1_n//
                                        );
                                        addToAggr(ax, aggr, m, propFn, _worstPropVals, tidx);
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

        // Futures are drained in submission order. get blocks until each closure exists and
        // rethrows any failure from the task.
        final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter1 = rvFuts.iterator();
        while (iter1.hasNext()) {
            final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter1.next();
            iter1.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) {
            lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        }
        // Closures are dealt round-robin; for example, five closures with nt = 2 give worker 0
        // closures 0, 2 and 4, and worker 1 closures 1 and 3.
        for (final Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                public Void call() {
                    for (final Utils.fn1<Void, Integer> c : cs) {
                        // Passing tidx tells each closure which per-thread aggregator, Diag and
                        // worst-value slot it may write.
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        final Iterator<Future<Void>> iter = futs.iterator();
        while (iter.hasNext()) {
            final Future<Void> fut = iter.next();
            iter.remove();
            // Waiting on every worker ensures all per-thread slots are complete before they are
            // merged below.
            fut.get();
        }

        // Per-thread results are merged only after all workers have finished, which is what makes
        // the unsynchronized per-thread lists work.
        for (final HashMap<Latency, Aggregator<MM_1RW1Ws_S105>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (final Diag d : diags) {
            diag._addAll(d);
        }

        return aggrsToRes(aggr, diag);
    }
}
