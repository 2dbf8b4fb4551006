/*
 * Enumerates candidate memory macros with four read ports or one write port, each built from two
 * kinds of parts produced by the "A_MM_2Ror1W_A20" algorithm, over every accepted bank count,
 * words split and widened bit width. getMacros checks with the runner that the context is allowed,
 * then serves results from a per-context cache whose loader applies any mode configuration and
 * runs the striding search. The search has two phases on one thread pool: stride tasks build
 * closures, one per (banks, words array, bits) combination, and the closures are then spread
 * round-robin over the workers. Each worker writes only to its own aggregator, diagnostics and
 * property slots, which are merged once every future has completed.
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

// 4 read or 1 write ports, built from two 2Ror1W (A20) macro types, banked

public final class A_MM_4Ror1W_A194 extends AlgoBase<MM_4Ror1W_A194> {

    private static final Logger LOG = LoggerFactory.getLogger(A_MM_4Ror1W_A194.class);
    /**
     * Both flags are read once when the class loads, so changing the logger level later does not
     * turn tracing or debug output on or off here.
     */
    private static final boolean trace = LOG.isTraceEnabled();
    private static final boolean debug = LOG.isDebugEnabled();

    /**
     * Keyed by the incoming context; a filtered or empty result is cached as well, so each context
     * is computed once.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_A194>>>> mem;
    private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;

    /**
     * Only the runner-based constructor sets up the cache and the sub-algorithm instance; this one
     * leaves both null.
     */
    public A_MM_4Ror1W_A194() {
        super();
        mem = null;
        A_MM_2Ror1W_A20_INSTANCE = null;
    }

    @SuppressWarnings("unchecked")
    public A_MM_4Ror1W_A194(final AlgoRunner algoRunner) {
        super(algoRunner);
        mem = algoRunner.newCache("A_MM_4Ror1W_A194", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_A194>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_4Ror1W_A194>>> load(AlgoContext ax) {
                // When no configuration exists for the mode, address width and depth, the context
                // is used unchanged.
                final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        // A context rejected by the configuration yields an empty map with a
                        // diagnostic instead of running the search.
                        return RV.of(new HashMap<Latency, List<MM_4Ror1W_A194>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    // The merged context replaces the original before striding, while the cache
                    // key stays the context the caller passed in.
                    ax = ac.mergedAlgoContext(ax);
                }

                return genMacrosByStriding(ax);
            }
        });

        // Looked up by name from the runner; it supplies both the type1 macro arrays and the type2
        // macros.
        A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_4Ror1W_A194";
        final PortCapability pc = PortCapability.portCap("4Ror1W");
        final List<String> tags = Utils.arrList("XR");
        final List<String> deps = Utils.arrList("A_MM_2Ror1W_A20");
        // Both part types come from the same 2Ror1W_A20 algorithm and carry the BASE role,
        // matching the single entry in deps.
        final List<TypeProps> typeProps = Utils.arrList(
            new TypeProps("2Ror1W_A20", new Roles("BASE")),
            new TypeProps("2Ror1W_A20", new Roles("BASE"))
        );

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency,List<MM_4Ror1W_A194>>> getMacros(final AlgoContext ax) {
        // The permission check runs before the cache, so a refused context returns an empty map
        // with the refusal diagnostic and nothing is cached for it.
        final Diag allowed = algoRunner.isAllowed(ax, this);

        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency,List<MM_4Ror1W_A194>>(), allowed);
        }

        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency,List<MM_4Ror1W_A194>>> genMacrosByStriding(final AlgoContext ax) {
        // A fresh pool is created for each cache load and its thread count decides how many
        // per-thread slots are set up below.
        final Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency,List<MM_4Ror1W_A194>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;

        } catch (Exception e) {
            // Checked exceptions from futures, such as ExecutionException, are rethrown unchecked
            // so the cache loader can pass them on.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and on failure, so no pool threads outlive a single search.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency,List<MM_4Ror1W_A194>>> genMacrosByStriding(
        final AlgoContext ax,
        final ExecutorService executor,
        final int numThreads
    )
        throws Exception
    {
        /* Extract data from AlgoContext */
        final Frequency f        = ax.f;
        final Words w            = ax.w;
        final Bits b             = ax.b;
        final boolean efOpt = ax.efopt;
        // Property function handed to addToAggr for each new macro; the null argument only selects
        // the MM_4Ror1W_A194 overload.
        final Utils.fn1<Object, MM_4Ror1W_A194> propFn = ax.c.getPropFn((MM_4Ror1W_A194) null, true);

        HashMap<Latency,Aggregator<MM_4Ror1W_A194>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // One aggregator, diagnostic and worst-property slot per worker thread, indexed by the
        // thread index passed to each closure; a closure touches only its own thread's slots, so
        // the workers need no locking among themselves.
        List<HashMap<Latency,Aggregator<MM_4Ror1W_A194>>> aggrs = Utils.newArrList(numThreads);
        for (int i = 0; i < numThreads; i++) { aggrs.add(new HashMap<Latency,Aggregator<MM_4Ror1W_A194>>()); }
        List<Diag> diags = Utils.newArrList(numThreads);
        for (int i = 0; i < numThreads; i++) { diags.add(Diag.NEW_EMPTY()); }
        List<Object> worstPropVals = Utils.newArrList(numThreads);
        // Each slot starts at the property's maximum value.
        for (int i = 0; i < numThreads; i++) { worstPropVals.add(ax.c.<Object>propMaxVal()); }

        List<Utils.fn1<Void,Integer>> closures = Utils.<Utils.fn1<Void,Integer>>newArrList();
        // Stride futures are collected in submission order and drained before any closure runs.
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideFuts = Utils.<Future<RV<List<Utils.fn1<Void,Integer>>>>>newLinkedList();

        // The pass loop runs its body exactly once.
        for (int pass = 0; pass < 1; pass++) {
            // Stride (multiple-banks-port)
            final BankCountStrider nStrider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
            // Bank counts range from 1 up to the bank-count limit's max(0).
            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());

            for (BankCount n : nStrides.rv()) {
                final NumBanks numBanks = new NumBanks(n);
                // Counts the limit rejects are skipped with a BCL_NEVER_SATISFIED diagnostic, so
                // an empty result can be traced back to the limit.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                strideFuts.add(executor.submit(
                    new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                        @Override
                        public RV<List<Utils.fn1<Void,Integer>>> call() {
                            List<Utils.fn1<Void,Integer>> localClosures = Utils.<Utils.fn1<Void,Integer>>newArrList();
                            Diag localDiag = Diag.NEW_EMPTY();

                            // Stride (multiple banks)
                            final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
                            // Each words array splits the total words over n banks under the
                            // context's bank type; wP below is its largest entry.
                            final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                            localDiag._addAll(wsStrides.diag());

                            for (WordsArray ws : wsStrides.rv()) {
                                final Words wP = ws.max();

                                // Bits per word, widened by the configured error-correction bits
                                final BitsStrider bPStrider = new BitsStrider(Integer.valueOf(
                                    ax.ecc.hasECC()    ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                    ax.ecc.hasHEC()    ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                    ax.ecc.hasQEC()    ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                    ax.ecc.hasOEC()    ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                    ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()
                                ));
                                // The widened width is only the starting point; the bits strider
                                // can yield several candidate widths bP.
                                final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                                localDiag._addAll(bPStrides.diag());

                                for (Bits bP : bPStrides.rv()) {

                                    // Estimate depends only on bP and the total words w, not on
                                    // the split: with bP = 32 and w = 1024 the quotient is 32768 /
                                    // (281.10901 + 32 + 2.36768) ≈ 103.87, plus 3659.488562 gives
                                    // ≈ 3763.36, times 4.274 gives ≈ 16084.6.
                                    final Double gateCount = ArithUtils.mult(
                                        Double.valueOf(4.274),
                                        ArithUtils.add(
                                            Double.valueOf(3659.488562),
                                            ArithUtils.div(
                                                ArithUtils.mult(AlgoUtils.D(bP), AlgoUtils.D(w)),
                                                ArithUtils.add(
                                                    ArithUtils.add(
                                                        Double.valueOf(281.10901),
                                                        AlgoUtils.D(bP)
                                                    ),
                                                    ArithUtils.mult(
                                                        Double.valueOf(0.00231219),
                                                        AlgoUtils.D(w)
                                                    )
                                                )
                                            )
                                        )
                                    );

                                    // The closure captures n, ws, bP, wP and gateCount and runs
                                    // later on a worker thread with that thread's index.
                                    localClosures.add(new Utils.fn1<Void,Integer>() {
                                        @Override
                                        public Void invoke(final Integer tidx) {
                                            HashMap<Latency,Aggregator<MM_4Ror1W_A194>> aggrT = aggrs.get(tidx);
                                            Diag diagT = diags.get(tidx);
                                            Object worstPropVal = worstPropVals.get(tidx);
                                            // Best property value for this stride, threaded
                                            // through the type1 pruning and then the type2
                                            // pruning.
                                            Object bPVTNow = ax.c.<Object>propZeroVal();

                                            String stride = "";
                                            if (debug) {
                                                // The summary is built only when debug is on;
                                                // otherwise trace messages below carry no parameter
                                                // list.
                                                stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                                LOG.debug("Generating one stride for params: " + stride);
                                            }

                                            final int type1_n = 1;
                                            HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                            if (type1_n != 0) {
                                                // Type1 parts are requested as arrays sized by the
                                                // full words array ws, one per bank.
                                                final RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(f, ws, bP, MM_4Ror1W_A194.type1_roles, numBanks));
                                                type1_s = rv.rv();
                                                if (efOpt) {
                                                    // With efOpt, candidates that cannot beat this
                                                    // thread's worst property value are dropped and the
                                                    // best value seen so far is returned.
                                                    final Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                    type1_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                diagT._addAll(rv.diag());
                                            } else {
                                                final List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1);
                                                l.add(null);
                                                type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                                            }
                                            // If no type1 part remains, the stride adds nothing
                                            // and the type2 lookup is skipped.
                                            if (type1_s.size() == 0) {
                                                if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            }
                                            if (trace) LOG.trace("Constructed type1_s " + type1_s.size());

                                            final int type2_n = 1;
                                            HashMap<Latency,List<MacroLike>> type2_s = null;
                                            if (type2_n != 0) {
                                                // Type2 parts are sized by the largest per-bank word
                                                // count wP rather than the whole array.
                                                final RV<HashMap<Latency,List<MacroLike>>> rv = A_MM_2Ror1W_A20_INSTANCE.getMacros(ax.assocFWB_A_MM(f, wP, bP, MM_4Ror1W_A194.type2_roles, numBanks));
                                                type2_s = rv.rv();
                                                if (efOpt) {
                                                    final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                    type2_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                diagT._addAll(rv.diag());
                                            } else {
                                                final List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                                                l.add(null);
                                                type2_s = Utils.hashMap(Latency.ZERO, l);
                                            }
                                            // An empty type2 result likewise ends the stride
                                            // without adding macros.
                                            if (type2_s.size() == 0) {
                                                if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            }
                                            if (trace) LOG.trace("Constructed type2_s " + type2_s.size());

                                            // Every pairing of a type1 array with a type2 macro
                                            // becomes one candidate: with 3 arrays and 4 macros,
                                            // 12 candidates reach the aggregator.
                                            for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                                for (final MacroArray<MacroLike> type1 : type1_l) {
                                                    for (final List<MacroLike> type2_l : type2_s.values()) {
                                                        for (final MacroLike type2 : type2_l) {
                                                            final MM_4Ror1W_A194 m = new MM_4Ror1W_A194(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n, type2, type2_n);
                                                            // Passes the whole worst-value list with the thread
                                                            // index so only this thread's slot is read or
                                                            // written.
                                                            addToAggr(ax, aggrT, m, propFn, worstPropVals, tidx);
                                                        }
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    });
                                }
                            }
                            return RV.of(localClosures, localDiag);
                        }
                    }));
            }
        }

        // Draining in submission order; get blocks until each stride task has finished and
        // rethrows any failure it hit.
        for (final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideIter = strideFuts.iterator(); strideIter.hasNext(); ) {
            final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = strideIter.next();
            // Removing each drained future lets the list shrink as closures are gathered.
            strideIter.remove();

            // A finished Future returns the same result on every get, so the two calls read one
            // RV.
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Distribute the closures round-robin over the worker threads
        final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(numThreads);
        int k = 0;
        for (int i = 0; i < numThreads; i++) { lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>()); }
        // Round-robin assignment: with 5 closures and 2 threads, thread 0 runs closures 0, 2 and 4
        // and thread 1 runs 1 and 3.
        for (final Utils.fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k+1) % numThreads;
        }

        final List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();

        for (int i = 0; i < numThreads; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);

            // Exactly one task per thread index, so no two tasks share an aggregator or diagnostic
            // slot.
            futs.add(executor.submit(
                new Callable<Void>() {
                    @Override
                    public Void call() {
                        for (final Utils.fn1<Void,Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
        }

        for (final Iterator<Future<Void>> futIter = futs.iterator(); futIter.hasNext(); ) {
            final Future<Void> fut = futIter.next();
            futIter.remove();

            // Waiting on every worker before merging ensures all per-thread aggregators are
            // complete; a worker failure surfaces here.
            fut.get();
        }

        // Per-thread results are merged into the single aggregator only after all workers are
        // done, so no merge overlaps a write.
        for (final HashMap<Latency,Aggregator<MM_4Ror1W_A194>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (final Diag d : diags) {
            diag._addAll(d);
        }
        
        // Turns the merged aggregator and diagnostics into the latency-keyed macro map.
        return aggrsToRes(aggr, diag);
    }
}
