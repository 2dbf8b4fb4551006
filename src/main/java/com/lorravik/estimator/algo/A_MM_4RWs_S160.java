/*
 * Generates MM_4RWs_S160 macros by striding over bank counts, building each macro on base macros
 * from A_MM_4Ror2R1Wor2W_A1000. getMacros first checks the runner's permission, then serves
 * results from a per-context cache. The cache loader applies any mode-specific AlgoConfig filter
 * and merge before striding. Striding uses a fresh thread pool in two phases: per-stride tasks
 * return closures, and those closures are dealt round-robin into nt lists and run with a thread
 * index. Each closure writes only to its own slot of the per-thread aggregator, diagnostic and
 * worst-value lists, and the slots are merged at the end.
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

public final class A_MM_4RWs_S160 extends AlgoBase<MM_4RWs_S160> {
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_4RWs_S160.class);
    private static final boolean trace = LOG.isTraceEnabled();
    private static final boolean debug = LOG.isDebugEnabled();

    /**
     * Keyed by the context the caller passed in, before any AlgoConfig merge.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4RWs_S160>>>> mem;

    private final AlgoBase<MacroLike> A_MM_4Ror2R1Wor2W_A1000_INSTANCE;

    /**
     * Leaves the cache and the base-algorithm instance null; only the AlgoRunner constructor
     * builds them.
     */
    public A_MM_4RWs_S160() {
        mem = null;
        A_MM_4Ror2R1Wor2W_A1000_INSTANCE = null;
    }

    public A_MM_4RWs_S160(final AlgoRunner algoRunner) {
        super(algoRunner);

        mem = this.algoRunner.newCache("A_MM_4RWs_S160", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4RWs_S160>>>>() {
            @Override public RV<HashMap<Latency, List<MM_4RWs_S160>>> load(AlgoContext ax) {
                // A rejected context caches an empty map carrying ALGO_CONFIG_FILTERED. Otherwise
                // the merged context is used only for generation, while the cache key stays the
                // original context.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_4RWs_S160>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    ax = ac.mergedAlgoContext(ax);
                }

                RV<HashMap<Latency, List<MM_4RWs_S160>>> ret = genMacrosByStriding(ax);
                return ret;
            }
        });

        // Looked up once here and reused by every stride closure.
        A_MM_4Ror2R1Wor2W_A1000_INSTANCE = algoRunner.getAlgoInstance("A_MM_4Ror2R1Wor2W_A1000");
    }

    @Override protected AlgoProps algoProps() {
        final String name = "A_MM_4RWs_S160";
        final PortCapability pc = PortCapability.portCap("4RWs");
        final List<String> tags = Utils.arrList("SEQ");
        final List<String> deps = Utils.arrList("A_MM_4Ror2R1Wor2W_A1000");
        final List<TypeProps> typeProps = Utils.arrList(
            new TypeProps("4Ror2R1Wor2W_A1000", new Roles("BASE"))
        );
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override public RV<HashMap<Latency, List<MM_4RWs_S160>>> getMacros(AlgoContext ax) {
        // filter out macros based on algo
        Diag allowed = algoRunner.isAllowed(ax, this);
        // Any diagnostic from isAllowed counts as a rejection. The empty result is returned before
        // the cache is consulted, so rejected contexts are never cached.
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_4RWs_S160>>(), allowed);
        }
        // On a miss this runs the loader; an exception from the loader reaches the caller wrapped
        // unchecked by Guava.
        return mem.getUnchecked(ax);
    }
    
    private RV<HashMap<Latency, List<MM_4RWs_S160>>> genMacrosByStriding(final AlgoContext ax) {
        final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_4RWs_S160>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions, such as an ExecutionException from a failed task, are wrapped in
            // a RuntimeException, while runtime exceptions pass through unchanged.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_4RWs_S160>>> genMacrosByStriding(
        final AlgoContext ax,
        final ExecutorService es,
        final int nt
    ) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efOpt = ax.efopt;
        // Computes the property value of each macro; it is handed to addToAggr with every new
        // macro.
        final Utils.fn1<Object, MM_4RWs_S160> propFn = ax.c.getPropFn((MM_4RWs_S160) null, true);

        final HashMap<Latency, Aggregator<MM_4RWs_S160>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Each of these lists has one slot per thread, indexed by tidx. A phase-two thread touches
        // only its own index, so the lists need no locking.
        final List<HashMap<Latency, Aggregator<MM_4RWs_S160>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_4RWs_S160>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

        final List<Object> worstPropVals = Utils.newArrList(nt);     // per-thread
        // Each thread's worst value starts at propMaxVal.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> tasks = Utils.newLinkedList();
        for (int once = 0; once < 1; once++) {
            // calc gate count
            final Double gateCount = ArithUtils.add(ArithUtils.mult(10.0D, AlgoUtils.D(b)), 5000.0D);
    
            // generate strides
            final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
            // Bank counts run from 1 up to ax.bcl.max(0); strider diagnostics join the overall
            // result.
            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
    
            // for each stride n...
            for (final BankCount n : nStrides.rv()) {
                // Word count for each base macro, derived from w and 2n, which matches the type1_n
                // = 2n base macros built below.
                final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
                final NumBanks numBanks = new NumBanks(n);
                // A stride whose bank count the constraint rejects is recorded as
                // BCL_NEVER_SATISFIED and submits no task.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Phase one only wraps a closure per stride. The real work runs later in phase
                // two, where a thread index is available.
                tasks.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
                        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();

                        closures.add(new Utils.fn1<Void,Integer>() {
                            @Override public Void invoke(final Integer tidx) {
                                final HashMap<Latency, Aggregator<MM_4RWs_S160>> aggr = aggrs.get(tidx);
                                Diag diag = diags.get(tidx);
                                Object worstPropVal = worstPropVals.get(tidx);
                                // Starts at propZeroVal and may be replaced by the efOpt pruning
                                // below.
                                Object bestPropVal = ax.c.propZeroVal();

                                // calculate type1 length, which is the first sub-macro, if any
                                String stride = "";
                                if (debug) {
                                    stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                                    LOG.debug("Generating one stride for params: " + stride);
                                }
                                // Two base macros per bank; for example, n = 3 needs 6 base
                                // macros.
                                final int type1_n = n.intValue() * 2;
                                HashMap<Latency, List<MacroLike>> type1_s = null;
                                if (type1_n != 0) {
                                    // Base macros are requested at the reduced width wP, using the
                                    // type1 roles and this stride's bank count.
                                    RV<HashMap<Latency, List<MacroLike>>> rv =
                                        A_MM_4Ror2R1Wor2W_A1000_INSTANCE.getMacros(
                                            ax.assocFWB_A_MM(f , wP, b, MM_4RWs_S160.type1_roles, numBanks));
                                    type1_s = rv.rv();
                                    if (efOpt) {
                                        // Prunes the base list against this thread's current worst
                                        // value and returns the updated best value along with it.
                                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                            removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
                                        type1_s = pair.first();
                                        bestPropVal = pair.second();
                                    }
                                    diag._addAll(rv.diag());
                                } else {
                                    // With no base macros, a single null placeholder at
                                    // Latency.ZERO makes the loop below build exactly one macro
                                    // without a base.
                                    List<MacroLike> list = Utils.newArrList(1);
                                    list.add(null);
                                    type1_s = Utils.hashMap(Latency.ZERO, list);
                                }

                                // An empty result, for example when every base macro was pruned,
                                // ends this stride without adding anything.
                                if (type1_s.size() == 0) {
                                    if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                                    return null;
                                }

                                if (trace) LOG.trace("Constructed type1_s " + type1_s.size());

                                for (List<MacroLike> type1_l : type1_s.values()) {
                                    for (MacroLike type1 : type1_l) {
                                        final MM_4RWs_S160 m = new MM_4RWs_S160(algoRunner, ax, f, w, b, n, wP, numBanks, gateCount, type1, type1_n);
                                        // addToAggr also receives worstPropVals and tidx, so it
                                        // works against this thread's worst-value slot.
                                        addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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

        // Futures are drained in submission order. Each get blocks until its task ends and
        // rethrows any task failure as an ExecutionException, which the caller's catch propagates.
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = tasks.iterator(); iter.hasNext(); ) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // distribute macros to be created into nt sets
        List<List<Utils.fn1<Void, Integer>>> perThreadClosures = Utils.newArrList(nt);
        // Round-robin dealing: with 5 closures and nt = 2, the slots go 0,1,0,1,0, so thread 0
        // gets 3 closures and thread 1 gets 2.
        int slot = 0;
        for (int i = 0; i < nt; i++) perThreadClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        for (Utils.fn1<Void, Integer> c : closures) {
            perThreadClosures.get(slot).add(c);
            slot = (slot + 1) % nt;
        }

        // distribute macros to thread pools
        List<Future<Void>> futs = Utils.newLinkedList(); 
        // Each task carries a fixed tidx in 0..nt-1, which matches the slot count of the
        // per-thread lists.
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> threadClosures = perThreadClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                @Override public Void call() {
                    for (Utils.fn1<Void, Integer> c : threadClosures) c.invoke(tidx);
                    return null;
                }
            }));
        }

        // Every task must finish before merging, so no thread is still writing to its aggregator
        // while it is read.
        for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
            Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }

        // merge macros from different threads together
        for (HashMap<Latency, Aggregator<MM_4RWs_S160>> part : aggrs) {
            addToAggr(ax, aggr, part);
        }

        // merge Diagnostics from different threads together
        for (Diag partDiag : diags) {
            diag._addAll(partDiag);
        }

        return aggrsToRes(aggr, diag);
    }
}
