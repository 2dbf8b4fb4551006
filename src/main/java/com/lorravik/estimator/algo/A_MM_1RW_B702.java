/*
 * Builds single-port (1RW) memory macros out of banks of 1R1W base macros supplied by the
 * A_CM_1R1W algorithm, and caches the result per context. For every accepted bank count and every
 * bits-per-bank stride it makes a closure that fetches base macros for that bank shape and wraps
 * each one in an MM_1RW_B702. The work runs in two phases on a fresh thread pool: first, tasks
 * enumerate strides and return closures without running them; then the closures are dealt
 * round-robin to per-thread tasks. Each task writes only its own aggregator, diagnostics and
 * worst-value slot, and these are merged once every task has finished.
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

public final class A_MM_1RW_B702 //
        extends AlgoBase<MM_1RW_B702> {
    private final static Logger L = LoggerFactory.getLogger(A_MM_1RW_B702.class);
    /**
     * Both flags are read once when the class loads, so later changes to the log level do not
     * affect this class.
     */
    private final static boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

    /**
     * Keyed by the context passed to getMacros. The loader applies the mode configuration filter
     * before striding, so contexts that are filtered out are also cached, as an empty map with a
     * diagnostic.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW_B702>>>> mem;
    /**
     * Looked up by name in the runner constructor and called from inside the stride closures to
     * obtain base macros.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the base-algorithm reference null, although getMacros and the striding
     * path both use them.
     */
    public A_MM_1RW_B702() {
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1RW_B702(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache("A_MM_1RW_B702", false, //
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW_B702>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_1RW_B702>>> load(AlgoContext ax) {
                        // The configuration is looked up by mode, a and rdepth. When none exists,
                        // the context is passed to striding unchanged.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax))
                                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            // Striding uses the merged context, but the cache entry stays keyed by
                            // the original ax.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });
        // The name matches the single dependency declared in algoProps.
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1RW_B702";
        PortCapability pc = PortCapability.portCap("1RW");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(//
                new TypeProps("1R1W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RW_B702>>> getMacros(AlgoContext ax) {
        // The permission check runs before the cache is consulted, so a denial returns an empty
        // map with its diagnostic and is never stored.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1RW_B702>>> genMacrosByStriding(AlgoContext ax) {
        // Each cache load creates its own pool. nt is the thread count that sizes the per-thread
        // slots and the round-robin split below.
        final Utils.Pair<ExecutorService, Integer> parr = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = parr.first();
        final int nt = parr.second();
        try {
            final RV<HashMap<Latency, List<MM_1RW_B702>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps
            // checked ones, such as ExecutionException from a task, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and on failure, so a pool is never left running after a load.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1RW_B702>>> genMacrosByStriding( //
            final AlgoContext ax, final ExecutorService executor, final int numThreads) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efOpt = ax.efopt;
        // This property function is handed to addToAggr for each macro built below.
        final Utils.fn1<Object, MM_1RW_B702> propFn = ax.c.<MM_1RW_B702>getPropFn(null, true);
        HashMap<Latency, Aggregator<MM_1RW_B702>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // Every list below is indexed by thread index, so closures that run on different threads
        // never share a map, a Diag or a worst-value slot.
        final List<HashMap<Latency, Aggregator<MM_1RW_B702>>> aggrs = Utils.newArrList(numThreads);
        for (int i = 0; i < numThreads; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1RW_B702>>());
        final List<Diag> diags = Utils.newArrList(numThreads);
        for (int i = 0; i < numThreads; i++) diags.add(Diag.NEW_EMPTY());
        final List<Object> worstPropVals = Utils.newArrList(numThreads);
        // Each thread's worst value starts at propMaxVal and is updated in place through the list
        // by addToAggr.
        for (int i = 0; i < numThreads; i++) worstPropVals.add(ax.c.propMaxVal());
        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
        // The loop body runs exactly once.
        for (int once = 0; once < 1; once++) {
            // Strides bank counts from 1 up to bcl.max(0).
            final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
            for (BankCount n : nStrides.rv()) {
                // The words per bank are derived from w and n and are shared by every bits stride
                // of this bank count.
                final Words wP = ArithUtils.ceil(w, n);
                final NumBanks numBanks = new NumBanks(new BankCount[]{n});
                // A bank count the limit rejects only records a diagnostic and submits no task.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // The task returns closures rather than running them, so that the later
                // round-robin split can balance the actual macro building across threads.
                strideFuts.add(executor.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        final Diag diag = Diag.NEW_EMPTY();
                        // derive bitsPerBanks striding factory
                        final BitsStrider bpStrider = new BitsStrider((ax.ecc.hasECC() ?
                                ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                        ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                        ax.ecc.hasParity() ? b.getValue() + 1 :
                                                                b.getValue()));
                        final RV<List<Bits>> bpStrides = algoRunner.getStriderFactory().getAllStrides(bpStrider);
                        diag._addAll(bpStrides.diag());
                        for (Bits bP : bpStrides.rv()) {
                            // Worked out once per bits stride and passed to every macro built from
                            // it.
                            final Double gateCount = ArithUtils.mult(1e3,
                                    ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
                            closures.add(new Utils.fn1<Void, Integer>() {
                                @Override
                                public Void invoke(final Integer threadIdx) {
                                    // threadIdx comes from the per-thread task, not from the pool
                                    // thread, so it selects this task's own slots.
                                    final HashMap<Latency, Aggregator<MM_1RW_B702>> aggr = aggrs.get(threadIdx);
                                    final Diag diag = diags.get(threadIdx);
                                    final Object worstPropVal = worstPropVals.get(threadIdx);
                                    // Starts from propZeroVal in each closure and is carried into
                                    // the pruning call.
                                    Object bpvtNow = ax.c.propZeroVal();
                                    String stride = "";
                                    if (debug) {
                                        stride = Utils.summaries(
                                                f, w, b, n, bP, wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }
                                    // get type1 macros
                                    final int type1_n = n.intValue() * 1;
                                    HashMap<Latency, List<MacroLike>> type1_s;
                                    // With a zero count a single null entry under Latency.ZERO
                                    // stands in, so the build loop still makes one macro, with a
                                    // null type1.
                                    if (type1_n != 0) {
                                        final RV<HashMap<Latency, List<MacroLike>>> typeRv =
                                                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP,
                                                        MM_1RW_B702.type1_roles));
                                        type1_s = typeRv.rv();
                                        // remove dominated types
                                        if (efOpt) {
                                            final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                    removeWorserTypesNCalcBestPropVal(ax.c,
                                                            bpvtNow, worstPropVal, type1_s, type1_n);
                                            type1_s = p1.first();
                                            bpvtNow = p1.second();
                                        }
                                        // The base call's diagnostics are kept whether or not
                                        // pruning ran.
                                        diag._addAll(typeRv.diag());
                                    } else {
                                        List<MacroLike> list = Utils.newArrList(1);
                                        list.add(null);
                                        type1_s = Utils.hashMap(Latency.ZERO, list);
                                    }
                                    // When no base macros are left, this stride contributes
                                    // nothing.
                                    if (type1_s.size() == 0) {
                                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                        return null;
                                    }
                                    if (trace) {
                                        L.trace("Constructed type1_s " + type1_s.size());
                                    }
                                    // make the macro entries
                                    for (List<MacroLike> type1_l : type1_s.values()) {
                                        for (MacroLike type1 : type1_l) {
                                            final MM_1RW_B702 m = new MM_1RW_B702(algoRunner,
                                                    ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, type1_n);
                                            // Receives the whole worst-value list plus threadIdx,
                                            // so it can update only this thread's slot.
                                            AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                                        }
                                    }
                                    return null;
                                }
                            });
                        }
                        return RV.of(closures, diag);
                    }
                }));
            }
        }
        // Waits for the stride tasks in submission order. A task's exception surfaces here as
        // ExecutionException. Calling get twice on a completed future returns the same result.
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter.hasNext(); ) {
            final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        // Deals the closures round-robin. For example, 7 closures on 3 threads give thread 0
        // closures 0, 3 and 6, thread 1 closures 1 and 4, and thread 2 closures 2 and 5.
        final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(numThreads);
        int k = 0;
        for (int i = 0; i < numThreads; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % numThreads;
        }
        final List<Future<Void>> futs = Utils.newLinkedList();
        // There is one task per thread index. tidx is fixed for each task, so its closures all
        // write the same slot set.
        for (int i = 0; i < numThreads; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(executor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        // After every future completes, no closure writes to the per-thread maps, Diags or slots,
        // so the merge below reads them without contention.
        for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
            final Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }
        // The per-thread aggregators are merged one after another on the calling thread.
        for (HashMap<Latency, Aggregator<MM_1RW_B702>> aggrEntry : aggrs) {
            addToAggr(ax, aggr, aggrEntry);
        }
        for (Diag d : diags) diag._addAll(d);
        return aggrsToRes(aggr, diag);
    }
}
