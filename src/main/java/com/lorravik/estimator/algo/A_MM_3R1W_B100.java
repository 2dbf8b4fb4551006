/*
 * Generates candidate 3R1W macros for one context by striding over bank counts and padded bit
 * widths, and builds each candidate on 1R1W sub-macros fetched from the A_CM_1R1W algorithm.
 * getMacros first asks the runner whether this algorithm may run, then serves the result from a
 * per-context cache whose loader applies any mode config before generating. Generation runs in two
 * phases on a fresh thread pool. First, one task per bank count builds deferred closures, one per
 * padded width. Then the closures are dealt round-robin to nt workers, each writing only to its
 * own aggregator, diag and worst-value slot, and the slots are merged after every worker finishes.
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

/**
 * Builds 3R1W macros from 1R1W sub-macros, three per bank.
 */
public final class A_MM_3R1W_B100 extends AlgoBase<MM_3R1W_B100> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W_B100.class);
    /**
     * Both flags are read once when the class loads, so a later change of log level does not
     * affect them.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Keyed by the caller's original context; a miss runs the loader below, and its result,
     * including a filtered empty one, is kept.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_B100>>>> mem;
    /**
     * Source of the 1R1W sub-macros that each candidate is built on.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the sub-macro source null; getMacros and generation use them, so they
     * need the runner-based constructor.
     */
    public A_MM_3R1W_B100() {
        super();
        // Set final fields to null
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_3R1W_B100(AlgoRunner algoRunner) {
        super(algoRunner);

        mem = this.algoRunner.newCache("A_MM_3R1W_B100", false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_B100>>>>() {
                @Override
                public RV<HashMap<Latency, List<MM_3R1W_B100>>> load(AlgoContext ax) {
                    // A null config means no mode-specific settings apply and the context is used
                    // unchanged.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    // Apply any configured algo config
                    if (ac != null) {
                        // A context the config rejects yields an empty map carrying
                        // ALGO_CONFIG_FILTERED, and that result is cached for this context.
                        if (!ac.algoContextOk(ax)) {
                            return RV.of(new HashMap<Latency, List<MM_3R1W_B100>>(),
                                Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        }
                        // Generation uses the merged context, while the cache key stays the
                        // caller's original context.
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                }
            });

        // Looked up by the same name that algoProps declares as a dependency.
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_3R1W_B100";
        PortCapability pc = PortCapability.portCap("3R1W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
        // Declares 3R1W capability, the BASE tag, the dependency on A_CM_1R1W and one 1R1W type in
        // the BASE role.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_3R1W_B100>>> getMacros(AlgoContext ax) {
        // Filter by what the runner allows
        com.lorravik.estimator.common.Diag allowed = algoRunner.isAllowed(ax, this);
        // Any message from the runner means the context is refused; that empty result bypasses the
        // cache.
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_3R1W_B100>>(), allowed);
        }
        // getUnchecked rethrows loader failures as unchecked exceptions.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_3R1W_B100>>>
    genMacrosByStriding(AlgoContext ax) {
        // A new pool is made for every generation; nt is its worker count and sizes the per-thread
        // slots below.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();

        try {
            RV<HashMap<Latency, List<MM_3R1W_B100>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (final Exception e) {
            // Checked exceptions from generation are rethrown wrapped as unchecked ones.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down even when generation fails.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    // Strides over bank counts and padded bit widths, builds one macro per
    // 1R1W sub-macro and merges the per-thread aggregators.
    private RV<HashMap<Latency, List<MM_3R1W_B100>>>
    genMacrosByStriding(
        AlgoContext ax, ExecutorService es, int nt
    ) throws Exception {
        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efopt = ax.efopt;
        final Utils.fn1<Object, MM_3R1W_B100> propFn = ax.c.getPropFn((MM_3R1W_B100) null, true);
        HashMap<Latency, Aggregator<MM_3R1W_B100>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // One slot per worker; a worker only touches the slot at its own index, so the lists need
        // no locking.
        final List<HashMap<Latency, Aggregator<MM_3R1W_B100>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_3R1W_B100>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            diags.add(Diag.NEW_EMPTY());
        }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            // Each worker's worst property value starts at the property's maximum.
            worstPropVals.add(ax.c.propMaxVal());
        }
        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

        // Only a single pass is run.
        int type1TagsN = 1;
        for (int pass = 0; pass < type1TagsN; ++pass) {

            // Bank counts start at 1, and the upper bound comes from the context's bank-count
            // limit.
            BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nS);
            diag._addAll(nStrides.diag());
            for (final BankCount n : nStrides.rv()) {
                // The word count passed to the sub-macros is derived from w and n by
                // ArithUtils.ceil.
                final Words wP = ArithUtils.ceil(w, n);

                final NumBanks numBanks = new NumBanks(n);
                // A bank count the limit rejects is skipped and recorded as BCL_NEVER_SATISFIED.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Each task only builds closures; nothing is generated until the second phase runs
                // them.
                futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        final Diag diag = Diag.NEW_EMPTY();

                        // The starting width adds check bits for the first matching kind, tested
                        // in the order ECC, HEC, QEC, OEC; parity adds one bit, so 32 data bits
                        // become 33, and otherwise b is used as is.
                        final BitsStrider bPS = new BitsStrider(
                            ax.ecc.hasECC()     ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                    ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                        ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                            ax.ecc.hasParity() ? b.getValue() + 1 :
                                                b.getValue());
                        RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
                        diag._addAll(bPStrides.diag());
                        // Loop on assignments of b_eff
                        for (final Bits bP : bPStrides.rv()) {
                            // Extra gates for the added check bits
                            Double gateCount = ArithUtils.mult(4000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

                            // Captures n, bP, wP and gateCount; the worker index is supplied only
                            // when the closure runs.
                            closures.add(new Utils.fn1<Void, Integer>() {
                                @Override
                                public Void invoke(Integer threadIdx) {
                                    HashMap<Latency, Aggregator<MM_3R1W_B100>> aggr = aggrs.get(threadIdx);
                                    Diag diag = diags.get(threadIdx);
                                    Object worstPropVal = worstPropVals.get(threadIdx);
                                    // Starts at the property's zero and is replaced by the value
                                    // returned from pruning when efopt is set.
                                    Object bPvtNow = ax.c.propZeroVal();

                                    // The summary is built only under debug logging.
                                    String stride = "";
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }

                                    // Three 1R1W sub-macros per bank; for example 4 banks need 12.
                                    int type1N = n.intValue() * 3;

                                    HashMap<Latency, List<MacroLike>> type1S = null;
                                    // With no sub-macros, a single null entry under Latency.ZERO
                                    // still lets one macro be built for the stride.
                                    if (type1N == 0) { // Mock one type1
                                        List<MacroLike> list = Utils.newArrList(1);
                                        list.add(null);
                                        type1S = Utils.hashMap(Latency.ZERO, list);
                                    } else {
                                        // Requests 1R1W macros at frequency f, per-bank words wP
                                        // and padded width bP, with the sub-macro roles.
                                        RV<HashMap<Latency, List<MacroLike>>> res =
                                            A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_3R1W_B100.type1_roles)); // f, wP, bP
                                        type1S = res.rv();
                                        // Pruning works against this worker's worst value and the
                                        // number of sub-macros needed.
                                        if (efopt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                                removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1S, type1N);
                                            type1S = pair.first();
                                            bPvtNow = pair.second();
                                        }
                                        diag._addAll(res.diag());
                                    }

                                    // An empty map means this stride yields no macros.
                                    if (type1S.size() == 0) {
                                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                        return null;
                                    }
                                    if (trace) L.trace("Constructed type1_s " + type1S.size());

                                    // Add all macros
                                    for (List<MacroLike> type1L : type1S.values()) {
                                        for (MacroLike type1 : type1L) {
                                            MM_3R1W_B100 m = new MM_3R1W_B100(algoRunner, ax, f, w, b,
                                                n, bP, wP, numBanks, gateCount,
                                                type1, type1N);

                                            // Adds to this worker's own aggregator, passing the
                                            // worst-value list and the worker index.
                                            addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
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
        // Tasks are awaited in submission order; a failed task's exception surfaces from get and
        // ends generation.
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext(); ) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            // A second get on a completed future returns the same result.
            diag._addAll(fut.get().diag());
        }
        // Split closures into nt lists
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        // Closure i goes to list i mod nt; for example 7 closures over 3 workers give lists of 3,
        // 2 and 2.
        int k = 0;
        for (int i = 0; i < nt; ++i) {
            lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        }
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }
        // Launch nt threads
        final List<Future<Void>> futs2 = Utils.newLinkedList();
        for (int i = 0; i < nt; ++i) {
            // The fixed index ties this worker to its own aggregator, diag and worst-value slots.
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs2.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        // Wait for all threads, then merge their aggregators
        for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext(); ) {
            Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }
        // Merging happens on this thread only, after all workers are done.
        for (HashMap<Latency, Aggregator<MM_3R1W_B100>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }
        // Converts the merged aggregators and collected diagnostics into the result.
        return aggrsToRes(aggr, diag);
    }


} // A_MM_3R1W_B100
