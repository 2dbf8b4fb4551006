/*
 * Generates MM_2RW_MT_DRAMA2 macros for an AlgoContext. It strides over bank count, block words
 * and bit width, and combines macros from the A_CM_1RW2p, A_CM_1RW and A_CM_2R2W algos at each
 * stride point. Results are memoized per context in a cache, and its loader applies any
 * mode-specific AlgoConfig filter before generating. Generation runs in two phases on a private
 * thread pool: one task per bank count builds closures, then nt tasks run those closures, each
 * writing only to its own aggregator, diag and worst-property slot. The per-thread results are
 * then merged into one latency-keyed result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.MT_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.bank_count;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.floor;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsStrider;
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

public final class A_MM_2RW_MT_DRAMA2 extends AlgoBase<MM_2RW_MT_DRAMA2> {
    /**
     * Logger whose trace and debug levels are read once, when the class is initialized, so later
     * level changes do not switch the extra logging below on or off.
     */
    private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_MT_DRAMA2.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    @Override
    protected AlgoProps algoProps() {
        // The declared deps name the same three algos whose instances the runner constructor looks
        // up, with 1RW2p as the BASE role and the other two UNDEFINED.
        String name = "A_MM_2RW_MT_DRAMA2";
        PortCapability pc = PortCapability.portCap("2RW");
        List<String> tags = arrList("MT", "PSEUDO");
        List<String> deps = arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_2R2W");
        List<TypeProps> typeProps = arrList(
                new TypeProps("1RW2p", new Roles("BASE")),
                new TypeProps("1RW", new Roles("UNDEFINED")),
                new TypeProps("2R2W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * Memo of generated results keyed by AlgoContext; it is filled only through the loader built
     * in the runner constructor.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT_DRAMA2>>>> mem;
    // algos that this algo depends on
    private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    /**
     * Leaves the cache and all three dependency algos null; only the runner-taking constructor
     * sets them, and getMacros and generation rely on both.
     */
    public A_MM_2RW_MT_DRAMA2() {
        this.mem = null;
        this.A_CM_1RW2p_INSTANCE = null;
        this.A_CM_1RW_INSTANCE = null;
        this.A_CM_2R2W_INSTANCE = null;
    }

    public A_MM_2RW_MT_DRAMA2(AlgoRunner algoRunner) {
        super(algoRunner);
        // The loader is what actually generates macros on a cache miss, so every getMacros call
        // that passes the allow check goes through it at most once per context key.
        this.mem =
                algoRunner.newCache("A_MM_2RW_MT_DRAMA2", false,
                        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT_DRAMA2>>>>() {
                            public RV<HashMap<Latency, List<MM_2RW_MT_DRAMA2>>> load(AlgoContext ax) {
                                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                // With no AlgoConfig for this mode, the context is used unchanged;
                                // with one, it either filters the context out with an empty result
                                // or merges its settings into the context before striding.
                                if (ac != null) {
                                    if (!ac.algoContextOk(ax))
                                        return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                    ax = ac.mergedAlgoContext(ax);
                                }
                                return genMacrosByStriding(ax);
                            }

                        });
        // Dependency instances are fetched by name from the runner; the closures later call
        // getMacros on them from worker threads.
        this.A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
        this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
        this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    @Override
    public RV<HashMap<Latency, List<MM_2RW_MT_DRAMA2>>> getMacros(AlgoContext ax) {
        // A non-empty diag from the runner means this algo is not allowed for the context; the
        // result is then empty, carries that diag and skips the cache.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())
            return RV.of(new HashMap<>(), allowed);
        // getUnchecked wraps any exception thrown by the loader in an unchecked exception instead
        // of a checked one.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_2RW_MT_DRAMA2>>> genMacrosByStriding(AlgoContext ax) {
        // Each generation gets its own pool, and nt is the thread count that sizes the per-thread
        // state below.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency, List<MM_2RW_MT_DRAMA2>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions from the futures, such as ExecutionException, are rethrown
            // unchecked so the cache loader can let them escape.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down on both success and failure, so no worker threads outlive one
            // generation call.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_2RW_MT_DRAMA2>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;

        final boolean efopt = ax.efopt;

        // The null cast only fixes the macro type for getPropFn; the returned function is passed
        // to addToAggr for each built macro.
        final fn1<Object, MM_2RW_MT_DRAMA2> propFn = ax.c.getPropFn((MM_2RW_MT_DRAMA2) null, true);
        final HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA2>> aggr = newHashMap();
        final Diag diag = Diag.NEW_EMPTY();

        // Per-thread state indexed by thread number; each phase-two task touches only the slot for
        // its own index, so these lists need no locking.
        final List<HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA2>>> aggrs = newArrList(nt);
        for (int i = 0; i < nt; i++)
            aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA2>>());
        final List<Diag> diags = newArrList(nt);
        for (int i = 0; i < nt; i++)
            diags.add(Diag.NEW_EMPTY());
        final List<Object> worstPropVals = newArrList(nt);
        // Each thread's worst property value starts at the cost model's maximum, the value before
        // any macro has been added.
        for (int i = 0; i < nt; i++)
            worstPropVals.add(ax.c.propMaxVal());

        List<fn1<Void, Integer>> closures = newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> closureFuts = newLinkedList();

        // This loop body runs exactly once; it only scopes the stride variables below.
        for (int tmp = 0; tmp < 1; tmp++) {
            // Doubled frequency, used only when asking A_CM_1RW2p for type1 macros; type2 and
            // type3 use the base frequency f.
            final Frequency fP = mult(f, 2);
            // Bank counts stride from 2 up to one more than the context's bank count limit at
            // index 0.
            final BankCountStrider m_s = new BankCountStrider(2, add(ax.bcl.max(0), 1));
            final RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
            diag._addAll(m_strides.diag());

            for (final BankCount m : m_strides.rv()) {
                // wP is ceil(w, m - 1); it is the same for every block size tried under this m.
                final Words wP = ceil(w, sub(m, 1));
                // Phase one: one task per bank count enumerates block sizes and bit widths and
                // returns closures, so the dependency algos are not called yet.
                closureFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<fn1<Void, Integer>>> call() {
                        List<fn1<Void, Integer>> closures = newArrList();
                        Diag diag = Diag.NEW_EMPTY();

                        final WordsStrider wb_s = new WordsStrider(1024, ceil(w, sub(m, 1)), 1024);
                        final RV<List<Words>> wb_strides = algoRunner.getStriderFactory().getAllStrides(wb_s);
                        diag._addAll(wb_strides.diag());

                        for (final Words wb : wb_strides.rv()) {
                            // wPP adds one block of wb words to wP, and the block counts n and r
                            // below are derived from it.
                            final Words wPP = add(wP, wb);
                            final BankCount n = bank_count(floor(wPP, wb));

                            final Words wp = mult(wb, n);
                            final Words wr = sub(wPP, wp);
                            // r counts blocks for the remainder wr; it is zero when wp covers all
                            // of wPP, which also makes type2_n zero later.
                            final BankCount r = bank_count(ceil(wr, wb));

                            // wPPP is one block of wb words for each of the m - 1 banks and sizes
                            // the type3 macro.
                            final Words wPPP = mult(wb, sub(m, 1));

                            // p is the bit width MT_BITS gives for n + r - 1, and it is the width
                            // requested for the type3 macro.
                            final Bits p = MT_BITS(sub(add(n, r), 1));

                            // Total banks is (m - 1) * (n + r - 1); for example m = 3, n = 5, r =
                            // 1 gives 2 * 5 = 10.
                            final NumBanks numBanks = new NumBanks(mult(sub(m, 1), sub(add(n, r), 1)));
                            // Stride points whose bank total the bank count limit rejects are
                            // skipped and only recorded as BCL_NEVER_SATISFIED.
                            if (!ax.bcl.accepts(numBanks)) {
                                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                                continue;
                            }

                            // bit width including the extra bits of the selected error correction
                            final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? add(b, ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? add(b, HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? add(b, QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? add(b, OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                            final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());

                            // One closure per bit width; it captures all stride values computed
                            // above and runs later on whichever phase-two thread receives it.
                            for (final Bits bP : bP_strides.rv())
                                closures.add(new fn1<Void, Integer>() {
                                    @Override
                                    public Void invoke(Integer tidx) {
                                        // These locals shadow the outer aggr and diag with this
                                        // thread's own slots, so concurrent closures never write
                                        // the same aggregator or diag.
                                        HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA2>> aggr = aggrs.get(tidx);
                                        Diag diag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);
                                        // bPVTNow accumulates property values across the three
                                        // types in order, so with efopt the pruning of type2 and
                                        // type3 accounts for what type1 already selected.
                                        Object bPVTNow = ax.c.propZeroVal();

                                        // The stride summary is built only when debug logging is
                                        // on; otherwise trace messages show an empty stride.
                                        String stride = "";
                                        if (debug) {
                                            stride = summaries(f, w, b, m, wb, bP, fP, wP, wPP, n, wp, wr, r, wPPP, p, numBanks).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        final int type1_n = m.intValue();
                                        HashMap<Latency, List<MacroLike>> type1_s = null;
                                        if (type1_n != 0) {
                                            // type1 macros are requested with the doubled
                                            // frequency fP, wp words, width bP and n.
                                            final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(ax.assocFWB_A_CM(fP, wp, bP, n, MM_2RW_MT_DRAMA2.type1_roles));
                                            type1_s = rv.rv();
                                            if (efopt) {
                                                Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = p.first();
                                                bPVTNow = p.second();
                                            }
                                            diag._addAll(rv.diag());
                                        } else {
                                            final List<MacroLike> list = newArrList(1);
                                            list.add(null);
                                            type1_s = hashMap(Latency.ZERO, list);
                                        }
                                        // An empty map means no usable type1 macro, so this stride
                                        // point yields no macros and the later dependency calls
                                        // are skipped.
                                        if (type1_s.size() == 0) {
                                            if (trace)
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace)
                                            L.trace("Constructed type1_s " + type1_s.size());

                                        // type2_n is m * r, so the A_CM_1RW call is made only when
                                        // there is a remainder block.
                                        final int type2_n = m.intValue() * r.intValue();
                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                        if (type2_n != 0) {
                                            // type2 macros cover the remainder wr words at width
                                            // bP and the base frequency.
                                            final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wr, bP, MM_2RW_MT_DRAMA2.type2_roles));
                                            type2_s = rv.rv();
                                            if (efopt) {
                                                Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                type2_s = p.first();
                                                bPVTNow = p.second();
                                            }
                                            diag._addAll(rv.diag());
                                        } else {
                                            final List<MacroLike> list = newArrList(1);
                                            list.add(null);
                                            type2_s = hashMap(Latency.ZERO, list);
                                        }
                                        if (type2_s.size() == 0) {
                                            if (trace)
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace)
                                            L.trace("Constructed type2_s " + type2_s.size());

                                        // type3_n is the constant 1, so the placeholder branch for
                                        // type3 is never taken.
                                        final int type3_n = 1;
                                        HashMap<Latency, List<MacroLike>> type3_s = null;
                                        if (type3_n != 0) {
                                            // The A_CM_2R2W macro is sized from wPPP words and p
                                            // bits, not from bP.
                                            final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, p, MM_2RW_MT_DRAMA2.type3_roles));
                                            type3_s = rv.rv();
                                            if (efopt) {
                                                Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                type3_s = p.first();
                                                bPVTNow = p.second();
                                            }
                                            diag._addAll(rv.diag());
                                        } else {
                                            final List<MacroLike> list = newArrList(1);
                                            list.add(null);
                                            type3_s = hashMap(Latency.ZERO, list);
                                        }
                                        if (type3_s.size() == 0) {
                                            if (trace)
                                                L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace)
                                            L.trace("Constructed type3_s " + type3_s.size());

                                        // Every combination across all latencies of the three
                                        // types becomes one macro; for example 3 type1, 1
                                        // placeholder type2 and 2 type3 entries yield 6 macros.
                                        for (final List<MacroLike> type1_l : type1_s.values())
                                            for (final MacroLike type1 : type1_l)
                                                for (final List<MacroLike> type2_l : type2_s.values())
                                                    for (final MacroLike type2 : type2_l)
                                                        for (final List<MacroLike> type3_l : type3_s.values())
                                                            for (final MacroLike type3 : type3_l) {
                                                                MM_2RW_MT_DRAMA2 macro = new MM_2RW_MT_DRAMA2(algoRunner, ax, f, w, b, m, wb, bP, fP, wP, wPP, n, wp, wr, r, wPPP, p, numBanks,
                                                                        type1, type1_n, type2, type2_n, type3, type3_n);
                                                                // The macro goes into this thread's aggregator;
                                                                // worstPropVals and tidx are passed so addToAggr can
                                                                // work with this thread's worst value slot.
                                                                addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                                                            }

                                        return null;
                                    }
                                });
                        }
                        // The task's diag gathers strider and bank-limit messages; the diags from
                        // dependency calls are added later by the closures into per-thread diags.
                        return RV.of(closures, diag);
                    }
                }));
            }
        }

        // Futures are consumed in submission order, so closures keep the bank-count order; get
        // rethrows a task failure, and removing each entry drops the reference to it.
        for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> closureIter = closureFuts.iterator(); closureIter.hasNext(); ) {
            Future<RV<List<fn1<Void, Integer>>>> fut = closureIter.next();
            closureIter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // distribute the closures round-robin over the threads
        List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
        // Closure c goes to thread c mod nt; with 7 closures and nt = 3, thread 0 gets 0, 3 and 6,
        // thread 1 gets 1 and 4, and thread 2 gets 2 and 5.
        int k = 0;
        for (int i = 0; i < nt; i++)
            lClosures.add(new ArrayList<fn1<Void, Integer>>());
        for (fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        // Phase two: exactly one task per thread index, which is what makes the per-thread slots
        // exclusive to it.
        List<Future<Void>> futs = newLinkedList();
        for (int i = 0; i < nt; i++) {
            // The index is copied to a final local so the anonymous Callable can capture it.
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (fn1<Void, Integer> c : cs)
                        c.invoke(tidx);
                    return null;
                }
            }));
        }

        // Waiting on every future ensures all per-thread aggregators are complete before merging,
        // and a failed closure surfaces here as an exception.
        for (Iterator<Future<Void>> futIter = futs.iterator(); futIter.hasNext(); ) {
            Future<Void> fut = futIter.next();
            futIter.remove();
            fut.get();
        }

        // Per-thread aggregators and diags are merged into the single result only after all
        // phase-two tasks have finished.
        for (HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA2>> a : aggrs)
            addToAggr(ax, aggr, a);
        for (Diag d : diags)
            diag._addAll(d);
        // The merged aggregator and the combined diag are turned into the final latency-keyed
        // macro lists.
        return aggrsToRes(aggr, diag);
    }

}
