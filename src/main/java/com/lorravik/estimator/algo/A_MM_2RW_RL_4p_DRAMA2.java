/*
 * Builds and caches candidate MM_2RW_RL_4p_DRAMA2 macros for an AlgoContext by sweeping bank
 * count, per-bank word block and padded bit width, and combining sub-macros from three other
 * algorithms (A_CM_1RW2p, A_CM_1RW, and A_CM_2R2W used twice) into full macros. getMacros first
 * checks the runner's permission, then serves results from a per-instance cache whose loader
 * merges any mode-specific AlgoConfig into the context before generating. Generation runs in two
 * phases on a fresh thread pool. First, one task per bank-count stride enumerates word-block and
 * bit strides and returns closures without building anything. Then the closures are dealt
 * round-robin to per-thread workers that fill thread-indexed aggregators, which are merged by
 * latency at the end.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

/**
 * The type argument ties AlgoBase to MM_2RW_RL_4p_DRAMA2, the macro type this algorithm produces
 * and aggregates by Latency.
 */
public final class A_MM_2RW_RL_4p_DRAMA2 extends
        AlgoBase<MM_2RW_RL_4p_DRAMA2> {

    private static final Logger L = LoggerFactory
            .getLogger(A_MM_2RW_RL_4p_DRAMA2.class);
    /**
     * Both flags are read once at class load, so a log level changed later is not reflected in the
     * stride summaries or trace messages below.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Results are keyed by the AlgoContext as given to getMacros, before any AlgoConfig merge. A
     * repeated context is therefore served without regenerating.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>>> mem;

    /**
     * These are the sub-macro generators for the four component types, fetched by name from the
     * runner. The 2R2W instance serves both the third and the fourth component.
     */
    private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    /**
     * All four fields stay null here, so getMacros and generation need the AlgoRunner constructor,
     * which sets up the cache and the dependencies.
     */
    public A_MM_2RW_RL_4p_DRAMA2() {
        mem = null;
        A_CM_1RW2p_INSTANCE = null;
        A_CM_1RW_INSTANCE = null;
        A_CM_2R2W_INSTANCE = null;
    }

    /**
     * The cache loader runs on a miss. It either returns an empty result carrying a filter
     * diagnostic or delegates to the pool-owning genMacrosByStriding.
     */
    public A_MM_2RW_RL_4p_DRAMA2(AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = this.algoRunner.newCache("A_MM_2RW_RL_4p_DRAMA2",
                false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>> load(AlgoContext ax) {
                        // A null config means no mode-specific override exists for this mode,
                        // algorithm and depth, and the context is used unchanged.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            // A context the config rejects yields an empty map with
                            // ALGO_CONFIG_FILTERED. This empty result is also what gets cached for
                            // that key.
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>(), 
                                             Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            // Only the merged context reaches generation, so config-supplied
                            // settings override or extend the caller's context for every stride
                            // below.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });
        // The names match the deps list in algoProps. The instances are looked up once here and
        // shared by all generation threads.
        A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
        A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
        A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    /**
     * Declares the name, the 2RW port capability, the RL and PSEUDO tags, the three dependencies
     * and the component types that the runner uses to describe this algorithm.
     */
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_2RW_RL_4p_DRAMA2";
        PortCapability pc = PortCapability.portCap("2RW");
        List<String> tags = Utils.arrList("RL", "PSEUDO");
        List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_2R2W");
        // Order follows the components built in generation: 1RW2p as BASE is type1, 1RW is type2,
        // and the two 2R2W entries are type3 and type4. The duplicate entry is what makes four
        // types.
        List<TypeProps> typeProps = Utils.arrList(
                // base
                new TypeProps("1RW2p", new Roles("BASE")), 
                // 1RW
                new TypeProps("1RW", new Roles("UNDEFINED")),
                // 2R2W
                new TypeProps("2R2W", new Roles("UNDEFINED")),
                // 2R2W
                new TypeProps("2R2W", new Roles("UNDEFINED"))
                );
        // The boolean passed here is a flag of AlgoProps whose meaning is defined there.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * A context the runner disallows returns an empty map plus the runner's diagnostic and never
     * touches the cache. Only allowed contexts load and store results.
     */
    @Override
    public RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>(), allowed);
        }
        // getUnchecked surfaces a loader exception as an unchecked exception rather than a checked
        // one.
        return mem.getUnchecked(ax);
    }

    /**
     * Owns the thread pool for one generation run. The pool's size nt comes from AlgoRunnerUtils
     * and sets how many per-thread aggregators and workers the inner overload uses.
     */
    private RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>>
    genMacrosByStriding(AlgoContext ax) {
        final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>> ret =
                    genMacrosByStriding(ax, es, nt);
            return ret;
        } catch(Exception e) {
            // Runtime exceptions and errors are rethrown as they are. Checked ones, such as
            // ExecutionException from a worker future, are wrapped in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down on success and on failure, so every cache miss creates and
            // releases its own threads.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * The result map keys candidate macros by Latency. The diagnostic collects strider, filter and
     * sub-macro messages from every stride and thread.
     */
    private RV<HashMap<Latency, List<MM_2RW_RL_4p_DRAMA2>>>
    genMacrosByStriding(AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // propFn extracts, from a macro, the property compared during aggregation. It is passed to
        // addToAggr together with the per-thread worst values.
        final fn1<Object, MM_2RW_RL_4p_DRAMA2> propFn = ax.c.getPropFn((MM_2RW_RL_4p_DRAMA2) null, true);
        final HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA2>> aggr = Utils.newHashMap();
        final Diag diag = Diag.NEW_EMPTY();
        // Each list holds one slot per worker thread: aggregator, Diag and worst property value. A
        // closure only touches slot tIdx, and each thread's closures run one after another inside
        // a single task, so no slot is shared between threads.
        final List<HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA2>>> aggrs =
                Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA2>>());
        }
        final List<Diag> diags = Utils.<Diag> newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        // Each thread's worst value starts at the property's maximum. addToAggr receives the list
        // and the thread index, and the efopt filtering reads that slot.
        final List<Object> worstPropVals = Utils.<Object> newArrList(nt);
        for (int i = 0; i < nt; i++) {
            worstPropVals.add(ax.c.propMaxVal());
        }

        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        final List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
        for (int rep = 0; rep < 1; rep++) {
            // Only the first component is requested at twice the target frequency. The other three
            // use f.
            final Frequency fP = ArithUtils.mult(f, 2);
            // Bank counts are swept starting at 1 up to the context's bank-count limit. Strider
            // messages go into the shared diag on the calling thread.
            BankCountStrider mStrider = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> mStrides = algoRunner.getStriderFactory().getAllStrides(mStrider);
            diag._addAll(mStrides.diag());
            for (final BankCount m : mStrides.rv()) {

                // wP is the words each bank must hold. For w=10000 and m=4 that is 2500 when ceil
                // divides. mP, which is m+1, becomes the count of type1 sub-macros.
                final Words wP = ArithUtils.ceil(w, m);
                final BankCount mP = ArithUtils.add(m, 1);
                    // One task per bank count only enumerates strides and builds closures. Its
                    // local closures and diag shadow the outer ones and come back through the
                    // future.
                    rvFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                        @Override
                        public RV<List<fn1<Void, Integer>>> call() {
                            final List<fn1<Void, Integer>> closures = Utils.newArrList();
                            final Diag diag = Diag.NEW_EMPTY();
                                // Word-block sizes are strided using 1024 and the per-bank word
                                // count ceil(w, m).
                                WordsStrider wbStrider = new WordsStrider(1024, ArithUtils.ceil(w, m), 1024);
                                RV<List<Words>> wbStrides = algoRunner.getStriderFactory().getAllStrides(wbStrider);
                                diag._addAll(wbStrides.diag());
                                for (final Words wb : wbStrides.rv()) {

                                    // This splits wP into n full blocks of wb words and a
                                    // remainder wr covered by r blocks. For wP=2500 and wb=1024:
                                    // n=2, wp=2048, wr=452, r=1. With wP=2048 the remainder is 0,
                                    // so r=0.
                                    final BankCount n = AlgoUtils.bank_count(ArithUtils.floor(wP, wb));
                                    final Words wp = ArithUtils.mult(wb, n);
                                    final Words wr = ArithUtils.sub(wP, wp);
                                    final BankCount r = AlgoUtils.bank_count(ArithUtils.ceil(wr, wb));
                                    // wPP is one block per bank, wb*m words. It is the depth given
                                    // to both 2R2W components.
                                    final Words wPP = ArithUtils.mult(wb, m);
                                    // p is derived only from the block count n+r. It becomes the
                                    // bit width of the fourth component, while the third uses bP.
                                    final Bits p = AlgoUtils.TAG_BITS(ArithUtils.add(n, r));

                                    // The total bank count is m*(n+r), for example 4*(2+1)=12. A
                                    // stride the bank-count limit rejects is skipped with
                                    // BCL_NEVER_SATISFIED and gets no closures.
                                    final NumBanks numBanks = new NumBanks(ArithUtils.mult(m,
                                            ArithUtils.add(n, r)));
                                    if (!ax.bcl.accepts(numBanks)) {
                                        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                                        continue;
                                    }
                                        // The bit strider starts from b widened by the first code
                                        // enabled, checked in this order: ECC, HEC, QEC, OEC, then
                                        // parity, which adds one bit (b=32 gives 33). With none
                                        // enabled it starts from b.
                                        BitsStrider bPStrider = 
                                            new BitsStrider((ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                    ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                        ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                            ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                                ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
                                        RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                                        diag._addAll(bPStrides.diag());
                                        for (final Bits bP : bPStrides.rv()) {

                                            // Each closure captures one (m, wb, bP) combination
                                            // and its derived values. It runs later on whichever
                                            // worker index it is dealt to.
                                            closures.add(new fn1<Void, Integer>() {
                                                @Override
                                                public Void invoke(Integer tIdx) {

                                                    // This aggr and diag shadow the outer shared ones,
                                                    // so a closure writes only to its own thread's slot.
                                                    HashMap<Latency, Aggregator<MM_2RW_RL_4p_DRAMA2>> aggr =
                                                            aggrs.get(tIdx);
                                                    Diag diag = diags.get(tIdx);
                                                    Object worstPropVal = worstPropVals.get(tIdx);

                                                    // bPVTNow starts at the property's zero. Each efopt
                                                    // call below returns an updated value that is passed
                                                    // to the next component's call, so type2 to type4
                                                    // are filtered against what earlier components
                                                    // already contributed.
                                                    Object bPVTNow = ax.c.propZeroVal();

                                                    String stride = "";
                                                    // The stride summary is built only when debug
                                                    // logging is on. Otherwise the trace messages print
                                                    // an empty stride.
                                                    if (debug) {
                                                        stride =
                                                                Utils.summaries(f, w, b, m, wb, bP, fP, wP, n, wp, wr, r, wPP,
                                                                        p, mP, numBanks).toString();
                                                        L.debug("Generating one stride for params: " + stride);
                                                    }

                                                    // type1 uses the 1RW2p generator at frequency fP
                                                    // with depth wp, width bP and n. A count of zero
                                                    // would instead yield a one-element placeholder.
                                                    int type1_n = mP.intValue();
                                                    HashMap<Latency, List<MacroLike>> type1_s = null;
                                                    if (type1_n != 0) {
                                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                                A_CM_1RW2p_INSTANCE.getMacros(
                                                                        ax.assocFWB_A_CM(fP, wp, bP, n,
                                                                                MM_2RW_RL_4p_DRAMA2.type1_roles));
                                                        type1_s = rv.rv();
                                                        // With efopt, the result is passed through
                                                        // removeWorserTypesNCalcBestPropVal with the
                                                        // instance count. That call returns a possibly
                                                        // smaller map and the new running value.
                                                        if (efopt) {
                                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                                                                            worstPropVal, type1_s, type1_n);
                                                            type1_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    } else {
                                                        // The placeholder is a single null keyed by
                                                        // Latency.ZERO. The combining loops below still
                                                        // iterate once, and the macro receives null for this
                                                        // component along with a count of 0.
                                                        List<MacroLike> l = Utils.<MacroLike> newArrList(1);
                                                        l.add(null);
                                                        type1_s = Utils.hashMap(Latency.ZERO,
                                                                l);
                                                    }
                                                    // An empty map, whether no sub-macros exist or efopt
                                                    // dropped them all, ends this closure before the
                                                    // later components are requested, so nothing is
                                                    // built for the stride.
                                                    if (type1_s.size() == 0) {
                                                        if (trace) {
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        }
                                                        return null;
                                                    }
                                                    if (trace) {
                                                        L.trace("Constructed type1_s " + type1_s.size());
                                                    }

                                                    // The type2 count is mP*r, so it is zero when wP
                                                    // divides evenly into blocks (wr=0). In that case
                                                    // the placeholder is used instead of requesting a
                                                    // 1RW macro for a zero-word remainder.
                                                    int type2_n = mP.intValue() * r.intValue();
                                                    HashMap<Latency, List<MacroLike>> type2_s = null;
                                                    if (type2_n != 0) {
                                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                                A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wr, bP,
                                                                        MM_2RW_RL_4p_DRAMA2.type2_roles));
                                                        type2_s = rv.rv();
                                                        if (efopt) {
                                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                                                                            worstPropVal, type2_s, type2_n);
                                                            type2_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    } else {
                                                        List<MacroLike> l = Utils.<MacroLike> newArrList(1);
                                                        l.add(null);
                                                        type2_s = Utils.hashMap(Latency.ZERO,
                                                                l);
                                                    }
                                                    if (type2_s.size() == 0) {
                                                        if (trace) {
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        }
                                                        return null;
                                                    }
                                                    if (trace) {
                                                        L.trace("Constructed type2_s " + type2_s.size());
                                                    }

                                                    // type3 is always a single 2R2W sub-macro of depth
                                                    // wPP and width bP.
                                                    int type3_n = 1;
                                                    HashMap<Latency, List<MacroLike>> type3_s = null;
                                                    if (type3_n != 0) {
                                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                                A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, bP,
                                                                        MM_2RW_RL_4p_DRAMA2.type3_roles));
                                                        type3_s = rv.rv();
                                                        if (efopt) {
                                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                                                                            worstPropVal, type3_s, type3_n);
                                                            type3_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    } else {
                                                        List<MacroLike> l = Utils.<MacroLike> newArrList(1);
                                                        l.add(null);
                                                        type3_s = Utils.hashMap(Latency.ZERO,
                                                                l);
                                                    }
                                                    if (type3_s.size() == 0) {
                                                        if (trace) {
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        }
                                                        return null;
                                                    }
                                                    if (trace) {
                                                        L.trace("Constructed type3_s " + type3_s.size());
                                                    }

                                                    // type4 is a second single 2R2W sub-macro, also of
                                                    // depth wPP but with width p.
                                                    int type4_n = 1;
                                                    HashMap<Latency, List<MacroLike>> type4_s = null;
                                                    if (type4_n != 0) {
                                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                                A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, p,
                                                                        MM_2RW_RL_4p_DRAMA2.type4_roles));
                                                        type4_s = rv.rv();
                                                        if (efopt) {
                                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                                                                            worstPropVal, type4_s, type4_n);
                                                            type4_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    } else {
                                                        List<MacroLike> l = Utils.<MacroLike> newArrList(1);
                                                        l.add(null);
                                                        type4_s = Utils.hashMap(Latency.ZERO,
                                                                l);
                                                    }
                                                    if (type4_s.size() == 0) {
                                                        if (trace) {
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        }
                                                        return null;
                                                    }
                                                    if (trace) {
                                                        L.trace("Constructed type4_s " + type4_s.size());
                                                    }

                                                    // Every combination across all latency buckets of
                                                    // the four component maps becomes one macro. The
                                                    // number built is the product of the four list
                                                    // sizes.
                                                    for (List<MacroLike> type1_l : type1_s.values()) {
                                                        for (MacroLike type1 : type1_l) {
                                                            for (List<MacroLike> type2_l : type2_s.values()) {
                                                                for (MacroLike type2 : type2_l) {
                                                                    for (List<MacroLike> type3_l : type3_s.values()) {
                                                                        for (MacroLike type3 : type3_l) {
                                                                            for (List<MacroLike> type4_l : type4_s.values()) {
                                                                                for (MacroLike type4 : type4_l) {
                                                                                    MM_2RW_RL_4p_DRAMA2 mac =
                                                                                        new MM_2RW_RL_4p_DRAMA2(
                                                                                                algoRunner,
                                                                                                ax,
                                                                                                f,
                                                                                                w,
                                                                                                b,
                                                                                                m,
                                                                                                wb,
                                                                                                bP,
                                                                                                fP,
                                                                                                wP,
                                                                                                n,
                                                                                                wp,
                                                                                                wr,
                                                                                                r,
                                                                                                wPP,
                                                                                                p,
                                                                                                mP,
                                                                                                numBanks,
                                                                                                type1,
                                                                                                type1_n,
                                                                                                type2,
                                                                                                type2_n,
                                                                                                type3,
                                                                                                type3_n,
                                                                                                type4,
                                                                                                type4_n);
                                                                                    // addToAggr files the macro into this thread's
                                                                                    // aggregator by latency and can update this thread's
                                                                                    // worst property value in worstPropVals.
                                                                                    AlgoBase.addToAggr(ax, aggr,
                                                                                            mac, propFn,
                                                                                            worstPropVals, tIdx);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    return null;
                                                }

                                            });
                                        }
                                }
                            return RV.of(closures, diag);
                        }

                    }));
            }
        }
        // Futures are drained in submission order. get blocks and rethrows a task failure as
        // ExecutionException, and each entry is removed once consumed.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter =
                rvFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        // distribute the closures round-robin over the worker threads
        List<List<fn1<Void, Integer>>> lClosures =
                Utils.<List<fn1<Void, Integer>>> newArrList(nt);
        // Closures are dealt round-robin. With nt=3 and seven closures, thread 0 gets closures 0,
        // 3 and 6, thread 1 gets 1 and 4, and thread 2 gets 2 and 5.
        int k = 0;
        for (int i = 0; i < nt; i++) {
            lClosures.add(new ArrayList<fn1<Void, Integer>>());
        }
        for (fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }
        List<Future<Void>> futs = Utils.newLinkedList();
        // Each worker runs its whole list serially with its fixed index, which keeps every
        // per-thread slot confined to one task.
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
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
        // All workers must finish before merging, because the per-thread aggregators are read
        // next. A failing worker surfaces here through get.
        Iterator<Future<Void>> iter1 =
                futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }
        // Per-thread aggregators are folded into the shared map by latency, and per-thread
        // diagnostics are appended to the shared diag.
        for (HashMap<Latency,Aggregator<MM_2RW_RL_4p_DRAMA2>> a :
            aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }

        // aggrsToRes turns the merged aggregators into the latency-to-macro-list result returned
        // and cached by the loader.
        return aggrsToRes(aggr, diag);
    }

}
