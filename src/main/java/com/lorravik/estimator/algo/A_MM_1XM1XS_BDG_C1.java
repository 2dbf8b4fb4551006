/*
 * Builds and caches candidate macros for one memory algorithm, grouped by latency, by combining
 * two macros obtained from the "A_CM_1R1W" algorithm for each accepted bank count. getMacros
 * checks whether the runner allows the context, then reads a per-context cache whose loader may
 * filter or merge the context through a mode-specific AlgoConfig before generating. Generation
 * runs in two phases on a private thread pool. First, one task per bank-count stride derives the
 * widths and a gate-count figure and returns a closure. Then the closures are spread round-robin
 * over per-thread buckets whose aggregators, diagnostics and worst property values are merged once
 * every worker has finished.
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

/**
 * The type argument ties every cached result and aggregator here to MM_1XM1XS_BDG_C1 candidates.
 */
public final class A_MM_1XM1XS_BDG_C1 extends AlgoBase<MM_1XM1XS_BDG_C1> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1XM1XS_BDG_C1.class);
    /**
     * Both flags are read once, when the class loads, so later changes to the logger level do not
     * affect what this class logs.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();


    /**
     * Memoises the generated result per AlgoContext, so repeated requests for an equal context
     * reuse one generation run.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C1>>>> mem;
    /**
     * Supplies the component macros for both halves of each candidate; it is looked up from the
     * runner by name and listed as a dependency in algoProps.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the dependency null, so getMacros cannot be used on an instance built
     * this way.
     */
    public A_MM_1XM1XS_BDG_C1() {
        super();
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1XM1XS_BDG_C1(AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = this.algoRunner.newCache(A_MM_1XM1XS_BDG_C1.class.getSimpleName(),
                                            false,
                                            new CacheLoader<AlgoContext,
                                            RV<HashMap<Latency, List<MM_1XM1XS_BDG_C1>>>>() {
                @Override
                public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C1>>> load(AlgoContext ax) {
                    // The config is looked up by the context's mode, a and rdepth. A null config
                    // means the context is used unchanged.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                        // A rejected context yields an empty map plus ALGO_CONFIG_FILTERED, and
                        // this result is cached like any other.
                        if (!ac.algoContextOk(ax)) {
                            return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C1>>(),
                                         Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        }
                        // Generation then runs with the merged context, while the cache key stays
                        // the original context.
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                }
            });
        // This must run after super(algoRunner) has set this.algoRunner, which the cache creation
        // above also relies on.
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = A_MM_1XM1XS_BDG_C1.class.getSimpleName();
        PortCapability pc = PortCapability.portCap("1XM1XS");
        List<String> tags = Utils.arrList("CACHE");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(
            new TypeProps("1R1W", new Roles("TAG")),
            new TypeProps("1R1W", new Roles("BASE"))
        );
        // The two TypeProps entries, one with roles "TAG" and one with roles "BASE", match the two
        // getMacros calls made for type1 and type2 in each stride.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C1>>> getMacros(AlgoContext ax) {
        // Any diagnostic from the permission check short-circuits to an empty map carrying that
        // diagnostic, without touching or filling the cache.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())
            return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C1>>(), allowed);

        return mem.getUnchecked(ax);
    }

    /**
     * Gives each generation run (each cache miss) its own pool, and nt is the number of worker
     * buckets used below.
     */
    private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C1>>> genMacrosByStriding(AlgoContext ax) {
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt  = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1XM1XS_BDG_C1>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Guava's propagate rethrows unchecked exceptions as they are and wraps checked ones,
            // such as ExecutionException from a failed worker, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down on both success and failure, so a failing stride does not leak
            // threads.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }


    private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C1>>>
    genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {

        Frequency f    = ax.f;
        Words w        = ax.w;
        Bits b         = ax.b;
        boolean efopt  = ax.efopt;
        // The null is cast so that the call resolves with the macro type. The returned function is
        // handed to addToAggr for every candidate.
        fn1<Object, MM_1XM1XS_BDG_C1> propfn = ax.c.getPropFn(
                                                    ((MM_1XM1XS_BDG_C1) null),
                                                    true);

        // The final merged aggregator. Workers never touch it; they write only to their own entry
        // in aggrs.
        HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C1>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Init thread-local datastructures with initial values
        final List<HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C1>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C1>>());
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
        // Worst propVal per thread, starting at the maximum value.
        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each thread starts from propMaxVal. That entry is read at the start of each closure and
        // also passed to addToAggr together with the thread index.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());


        List<fn1<Void, Integer>> closures = Utils.newArrList();
        // Futures from the first phase, each yielding the closures and diagnostics for one stride.
        List<Future<RV<List<fn1<Void, Integer>>>>> subFuts = Utils.newLinkedList();

        for (int rep = 0; rep < 1; rep++) {
            Bits bytes  = ArithUtils.ceil(b, 8);
            BankCountStrider strider = new BankCountStrider(4, 4);
            // Stride diagnostics are kept even when the list of strides is empty.
            RV<List<BankCount>> strides = algoRunner.getStriderFactory().getAllStrides(strider);
            diag._addAll(strides.diag());
            for (final BankCount n : strides.rv()) {

                // wP is the word count w rounded up with respect to the bank count n, as computed
                // by ArithUtils.ceil.
                final Words wP = ArithUtils.ceil(w, n);

                // btag is 31, minus the bit count derived from lg(wP), minus lg(bytes), plus 2. It
                // feeds p below.
                final Bits  btag   = AlgoUtils.bits(ArithUtils.add(ArithUtils.sub(ArithUtils.sub(31, AlgoUtils.bits(AlgoUtils.lg(wP))), AlgoUtils.lg(bytes)), 2));
                // The arithmetic here is p = 4*btag + 8 and pP = p + ceil(p, 8). For example, a
                // btag of 20 gives p = 88, before the rounded term is added.
                final Bits  p      = AlgoUtils.bits(ArithUtils.add(ArithUtils.mult(4, btag), 8));
                final Bits  pecc   = ArithUtils.ceil(p, 8);
                final Bits  pP     = ArithUtils.add(p, pecc);
                // bP is n times (b + bytes), and it is the width requested for the type2 macros.
                final Bits  bP     = ArithUtils.mult(ArithUtils.add(b, bytes), n);
                final NumBanks numBanks = new NumBanks(new BankCount[]{n});

                // A bank count rejected by the context's constraint adds BCL_NEVER_SATISFIED and
                // skips the stride. Several rejected strides add the message several times.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // The fixed formula is linear in n and b, plus an n·b term and a b·f term, with
                // the whole sum scaled by 1.3. It is computed once per stride and shared by all of
                // that stride's candidates.
                final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

                // This task only builds a closure and does not evaluate it. The closure runs
                // later, with the index of the bucket that receives it.
                subFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                        @Override
                        public RV<List<fn1<Void, Integer>>> call() {
                            List<fn1<Void, Integer>> closures = Utils.newArrList();
                            Diag diag = Diag.NEW_EMPTY();

                            closures.add(new fn1<Void, Integer>() {
                                    @Override
                                    public Void invoke(Integer tidx) {
                                        // Every structure is indexed by tidx, so a closure writes
                                        // only to its own bucket's entry. The diag declared here
                                        // shadows both outer ones.
                                        HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C1>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);

                                        // bPVTNow starts at the zero value and is threaded through
                                        // both filtering calls below.
                                        Object bPVTNow = ax.c.propZeroVal();

                                        // Without debug logging the stride stays empty, so the
                                        // trace messages below print no parameters.
                                        String stride = "";
                                        if (debug) {
                                            stride = Utils.summaries(
                                                f, w, b, n, wP, bytes, btag, p, pecc, pP, bP, numBanks, gateCount
                                            ).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        int type1_n = 1;
                                        HashMap<Latency, List<MacroLike>> type1_s = null;
                                        if (type1_n != 0) {
                                            RV<HashMap<Latency, List<MacroLike>>> rv
                                                = A_CM_1R1W_INSTANCE
                                                        .getMacros(ax.assocFWB_A_CM(f, wP, pP, MM_1XM1XS_BDG_C1.type1_roles));
                                            type1_s = rv.rv();
                                            // With efopt set, the candidate map is pruned against
                                            // this thread's worst value. The returned property
                                            // value then carries into the type2 call.
                                            if (efopt) {
                                                Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = p.first();
                                                bPVTNow = p.second();
                                            }
                                            diag._addAll(rv.diag());
                                        } else {
                                            List<MacroLike> l = Utils.newArrList(1); l.add(null);
                                            type1_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                        // If either map is empty, the stride produces no
                                        // candidates and the closure returns early.
                                        if (type1_s.size() == 0) {
                                            if (trace)
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                        int type2_n = 1;
                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                        if (type2_n != 0) {
                                            RV<HashMap<Latency, List<MacroLike>>> rv
                                                = A_CM_1R1W_INSTANCE
                                                        .getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1XM1XS_BDG_C1.type2_roles));
                                            type2_s = rv.rv();
                                            if (efopt) {
                                                Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                type2_s = p.first();
                                                bPVTNow = p.second();
                                            }
                                            diag._addAll(rv.diag());
                                        } else {
                                            List<MacroLike> l = Utils.newArrList(1); l.add(null);
                                            type2_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                        if (type2_s.size() == 0) {
                                            if (trace)
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace) L.trace("Constructed type2_s " + type2_s.size());

                                        // Every type1 is paired with every type2 across all
                                        // latency keys. For example, 3 type1 macros and 2 type2
                                        // macros give 6 candidates.
                                        for (List<MacroLike> type1_l : type1_s.values()) {
                                            for (MacroLike type1 : type1_l) {
                                                for (List<MacroLike> type2_l : type2_s.values()) {
                                                    for (MacroLike type2 : type2_l) {
                                                        MM_1XM1XS_BDG_C1 m = new MM_1XM1XS_BDG_C1(
                                                            algoRunner, ax, f, w, b, n, wP, bytes, btag, p, pecc, pP, bP, numBanks, gateCount, type1, type1_n, type2, type2_n
                                                        );
                                                        // Each candidate goes into this thread's aggregator,
                                                        // and the thread's worst value may be updated
                                                        // through worstPropVals at tidx.
                                                        addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
                                                    }
                                                }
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

        // Futures are consumed in submission order and removed as they go. get() blocks until the
        // stride task finishes and rethrows its failure.
        for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = subFuts.iterator(); iter.hasNext(); ) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll   (fut.get().rv  ());
            diag._addAll(fut.get().diag());
        }



        // Closures are dealt round-robin. For example, with 5 closures and nt = 2, bucket 0 gets
        // closures 0, 2 and 4, and bucket 1 gets closures 1 and 3.
        List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
        for (fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k+1) % nt;
        }


        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            // One task per bucket, so each tidx is used by only one running task at a time.
            futs.add(es.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        for (fn1<Void, Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
        }

        // All workers must finish before the per-thread aggregators are read below, because they
        // are still being written until then.
        for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
            Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }

        // Merges each thread's latency-keyed aggregator into the final one.
        for (HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C1>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }


        for (Diag d : diags) {
            diag._addAll(d);
        }
        // Converts the merged aggregators, together with all the collected diagnostics, into the
        // latency-to-list result that is cached.
        return aggrsToRes(aggr, diag);
    }
}
