/*
 * Enumerates candidate 1R1W memory builds for one request context and returns them grouped by
 * latency, with diagnostics. Each word stride wb splits the w words into n full banks plus r
 * remainder banks. Each combination is built from four sub-macro sets: a 1R1W1p base, 1RW
 * remainder macros, and two 1R1W sets, one sized by the padded word width and one by the tag
 * width. Work runs in two pool phases. The first turns each word stride into closures, one per bit
 * stride. The second runs those closures on nt workers, each with its own aggregator and
 * diagnostics. Those are merged at the end, and results are memoised per context in the cache.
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

/*
 * Builds a 1R1W memory by striding over the bank depth: the words are split into n full banks
 * plus r remainder banks, and each stride combines a 1R1W1p base macro, 1RW remainder macros
 * and two kinds of 1R1W macros (data and tag bits).
 */

public final class A_MM_1R1W_RL_DRAMT2 extends AlgoBase<MM_1R1W_RL_DRAMT2> {

    /**
     * Trace and debug flags are read once at class load, so changing the log level at runtime does
     * not affect these guards.
     */
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_RL_DRAMT2.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Memo of finished results keyed by AlgoContext; its loader applies the mode configuration
     * before striding.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>>> mem;
    /**
     * Sub-algorithms supplying the four macro types; only the AlgoRunner constructor sets them.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and all sub-algorithm fields null; only the AlgoRunner constructor wires
     * them.
     */
    public A_MM_1R1W_RL_DRAMT2() {
        this.mem = null;

        // sub-ports types
        this.A_CM_1R1W1p_INSTANCE = null;
        this.A_CM_1RW_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1W_RL_DRAMT2
      (final AlgoRunner algoRunner)
    {
        super(algoRunner);

        // On a miss, the loader first consults the mode's AlgoConfig. If none exists, the context
        // is used unchanged.
        this.mem = this.algoRunner.newCache("A_MM_1R1W_RL_DRAMT2", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>>> () {
            public RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>> load(AlgoContext ax) {
                final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if(ac != null) {
                    // A context rejected by the configuration yields an empty map tagged
                    // ALGO_CONFIG_FILTERED, and that result is what gets cached for the key.
                    if(!ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    } else {
                        // An accepted context is replaced by the merged one, so striding sees the
                        // configuration's settings.
                        ax = ac.mergedAlgoContext(ax);
                    }
                }
                return genMacrosByStriding(ax);
          }
        });


        // Instances are fetched by the same names listed as dependencies in algoProps.
        A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");

        A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");

        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R1W_RL_DRAMT2";
        final PortCapability pc = PortCapability.portCap("1R1W");

        final List<String> tags = Utils.arrList("RL", "PSEUDO");
        final List<String> deps = Utils.arrList(
            "A_CM_1R1W1p", "A_CM_1RW", "A_CM_1R1W"
        );

        // One entry per macro type, in type1..type4 order; "1R1W" appears twice because type3 and
        // type4 both come from the 1R1W sub-algorithm.
        final List<TypeProps> typeProps =
          Utils.arrList(
            new TypeProps("1R1W1p", new Roles("BASE")),
            new TypeProps("1RW", new Roles("UNDEFINED")),
            new TypeProps("1R1W", new Roles("UNDEFINED")),
            new TypeProps("1R1W", new Roles("UNDEFINED"))
          );

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>> getMacros
      (final AlgoContext ax)
    {
        // The permission check runs before the cache lookup, so a disallowed context returns its
        // diagnostic without loading or caching anything.
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>(), allowed);
        }

        return mem.getUnchecked(ax);
    }

    /**
     * Owns the thread pool for one computation. The pool is created per call and always shut down,
     * whether the generation succeeds or throws.
     */
    private RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>> genMacrosByStriding
      (final AlgoContext ax)
    {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es  = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions, including ExecutionException from a worker, are rethrown
            // unchecked, so the cache loader sees them as runtime failures.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * Phase one submits one task per word stride; each task only builds closures. Phase two
     * executes the closures across nt workers. Per-worker state is indexed by tidx, and each
     * index's closures run sequentially inside one task, so the per-worker lists are never written
     * concurrently.
     */
    private RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT2>>> genMacrosByStriding
      (final AlgoContext ax,
       final ExecutorService es, final int nt) throws Exception
    {
        // The frequency at which the memory must operate
        final Frequency f = ax.f;

        // The total number of words
        final Words w = ax.w;

        // The total number of bits per word
        final Bits b = ax.b;

        // Whether worse sub-macros are pruned early
        final boolean efopt = ax.efopt;

        // the function that will return value for propchoice
        final Utils.fn1<Object, MM_1R1W_RL_DRAMT2> propFn = ax.c.getPropFn((MM_1R1W_RL_DRAMT2) null, true);

        // Aggregator for the algorithm
        final HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT2>> aggr = Utils.newHashMap();

        // Collects algorithm-level diagnostics from both phases and, at the end, from every
        // worker.
        final Diag diag = Diag.NEW_EMPTY();

        // Aggregators for threads
        final List<HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT2>>> threadAggrs = Utils.newArrList(nt);
        // One aggregator per worker, indexed by tidx; they are merged into aggr only after all
        // workers finish.
        for (int i = 0; i < nt; ++i) threadAggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT2>>());

        // Diagnostics info for the individual threads for the algorithm
        final List<Diag> threadDiags = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) threadDiags.add(Diag.NEW_EMPTY());

        // worst property values for threads
        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each worker's worst property value starts at the property's maximum. It is read at the
        // start of every closure for pruning and passed to addToAggr together with tidx.
        for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());

        // list of all closures generated
        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        // for all stride futures
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

        // Striding and getting macros for the entire range
        for (int rep = 0; rep < 1; ++rep) {

            // Produces the candidate bank depths wb that are tried for the total word count w.
            final WordsStrider wb_s = new WordsStrider(1024, w, 1024);
            final RV<List<Words>> wb_strides = algoRunner.getStriderFactory().getAllStrides(wb_s);
            diag._addAll(wb_strides.diag());
            for (final Words wb : wb_strides.rv()) {
                // n counts full banks. With floor and ceil of the quotient, w=5000 and wb=1024
                // give n=4, wp=4096, wr=904 and r=1. For w=4096, wr=0 and r=0, so there is no
                // remainder bank.
                final BankCount n = AlgoUtils.bank_count(ArithUtils.floor(w, wb));  // regular banks
                final Words wp = ArithUtils.mult(wb, n);
                final Words wr = ArithUtils.sub(w, wp);          // remainder banks
                final BankCount r = AlgoUtils.bank_count(ArithUtils.ceil(wr, wb));
                // The tag width is derived from the total bank count n+r. That bank count is also
                // what the bank-count limit checks.
                final Bits p = AlgoUtils.TAG_BITS(ArithUtils.add(n, r));
                final NumBanks numBanks = new NumBanks(ArithUtils.add(n,r));

                // A stride whose bank count the limit rejects is skipped before any work is
                // submitted, and BCL_NEVER_SATISFIED is recorded.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                final AlgoContext _ax = ax;

                // This task builds closures only and invokes no sub-algorithm. Its result carries
                // the closures and the bit-stride diagnostics for phase two.
                strideFuts.add
                  (es.submit
                   (new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                        public RV<List<Utils.fn1<Void, Integer>>> call() {
                            final List<Utils.fn1<Void, Integer>> callClosures = Utils.newArrList();
                            final Diag callDiag = Diag.NEW_EMPTY();

                            // The padded word width uses the first protection that applies, tested
                            // in the order ECC, HEC, QEC, OEC, parity. Parity adds exactly one
                            // bit, so b=32 strides from 33; with no protection it strides from b
                            // itself.
                            final BitsStrider bP_s = (new BitsStrider
                                                      (_ax.ecc.hasECC()
                                                       ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                                       : (_ax.ecc.hasHEC()
                                                          ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                                          : (_ax.ecc.hasQEC()
                                                             ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                                             : (_ax.ecc.hasOEC()
                                                                ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                                : (_ax.ecc.hasParity()
                                                                   ? b.getValue() + 1
                                                                   : b.getValue()))))));
                            final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            callDiag._addAll(bP_strides.diag());
                            for(final Bits bP : bP_strides.rv()) {
                                // Each closure covers one (wb, bP) pair. It receives the worker
                                // index when run, so it uses only that worker's aggregator,
                                // diagnostics and worst value.
                                callClosures.add(new Utils.fn1<Void, Integer>() {
                                    public Void invoke(final Integer tidx) {
                                        final HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT2>> threadAggr = threadAggrs.get(tidx);
                                        final Diag threadDiag = threadDiags.get(tidx);
                                        final Object worstPropVal = worstPropVals.get(tidx);
                                        // bPVTNow starts at the property's zero value and is
                                        // passed from one type's pruning step to the next. That
                                        // lets each later type be pruned against the value
                                        // accumulated from the types already chosen.
                                        Object bPVTNow = _ax.c.propZeroVal();
                                        String stride = "";
                                        if (debug) {
                                            stride = Utils.summaries(f, w, b, wb, bP, n, wp, wr, r, p, numBanks).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        // Always one base macro per build, spanning the wp words
                                        // of the n full banks.
                                        final int type1_n = 1;
                                        HashMap<Latency, List<MacroLike>> type1_s = null;
                                        if (type1_n != 0) {
                                            final RV<HashMap<Latency, List<MacroLike>>> rv
                                              = A_CM_1R1W1p_INSTANCE.getMacros
                                              (_ax.assocFWB_A_CM
                                               (f, wp, bP, n, MM_1R1W_RL_DRAMT2.type1_roles));
                                            type1_s = rv.rv();

                                            // When early pruning is on, the candidate map is
                                            // replaced by the pruned one, which can become empty.
                                            if (efopt) {
                                                final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1
                                                  = removeWorserTypesNCalcBestPropVal
                                                  (_ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                type1_s = p1.first();
                                                bPVTNow = p1.second();
                                            }

                                            threadDiag._addAll(rv.diag());
                                        } else {
                                            // This branch is unreachable while type1_n is the
                                            // constant 1. It mirrors the placeholder pattern of
                                            // the other types.
                                            final List<MacroLike> l = Utils.newArrList(1);
                                            l.add(null);
                                            type1_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                        // If any type has no candidates, no combination can be
                                        // formed, so the closure ends without adding macros for
                                        // this stride.
                                        if (type1_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                        // The remainder type is needed r times. When r is 0 it is
                                        // not requested at all.
                                        final int type2_n = r.intValue();
                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                        if (type2_n != 0) {
                                            final RV<HashMap<Latency, List<MacroLike>>> rv
                                              = A_CM_1RW_INSTANCE.getMacros
                                              (_ax.assocFWB_A_CM
                                               (f, wr, bP, MM_1R1W_RL_DRAMT2.type2_roles));
                                            type2_s = rv.rv();

                                            if (efopt) {
                                                final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1
                                                  = removeWorserTypesNCalcBestPropVal
                                                  (_ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                type2_s = p1.first();
                                                bPVTNow = p1.second();
                                            }

                                            threadDiag._addAll(rv.diag());
                                        } else {
                                            // A zero-count type becomes a single null entry under
                                            // Latency.ZERO. The cross product below then still
                                            // iterates once, with type2 null, instead of producing
                                            // nothing.
                                            final List<MacroLike> l = Utils.newArrList(1);
                                            l.add(null);
                                            type2_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                        if (type2_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace) L.trace("Constructed type2_s " + type2_s.size());

                                        // Two data-width 1R1W macros of depth wb are used per
                                        // build, sized by bP.
                                        final int type3_n = 2;
                                        HashMap<Latency, List<MacroLike>> type3_s = null;
                                        if (type3_n != 0) {
                                            final RV<HashMap<Latency, List<MacroLike>>> rv
                                              = A_CM_1R1W_INSTANCE.getMacros
                                              (_ax.assocFWB_A_CM
                                               (f, wb, bP, MM_1R1W_RL_DRAMT2.type3_roles));

                                            type3_s = rv.rv();

                                            if (efopt) {
                                                final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1
                                                  = removeWorserTypesNCalcBestPropVal
                                                  (_ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                type3_s = p1.first();
                                                bPVTNow = p1.second();
                                            }

                                            threadDiag._addAll(rv.diag());
                                        } else {
                                            final List<MacroLike> l = Utils.newArrList(1);
                                            l.add(null);
                                            type3_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                        if (type3_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace) L.trace("Constructed type3_s " + type3_s.size());

                                        // Two more 1R1W macros of depth wb, but sized by the tag
                                        // width p rather than the data width.
                                        final int type4_n = 2;
                                        HashMap<Latency, List<MacroLike>> type4_s = null;
                                        if (type4_n != 0) {
                                            final RV<HashMap<Latency, List<MacroLike>>> rv
                                              = A_CM_1R1W_INSTANCE.getMacros
                                              (_ax.assocFWB_A_CM
                                               (f, wb, p, MM_1R1W_RL_DRAMT2.type4_roles));

                                            type4_s = rv.rv();

                                            if (efopt) {
                                                final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1
                                                  = removeWorserTypesNCalcBestPropVal
                                                  (_ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                                                type4_s = p1.first();
                                                bPVTNow = p1.second();
                                            }

                                            threadDiag._addAll(rv.diag());
                                        } else {
                                            final List<MacroLike> l = Utils.newArrList(1);
                                            l.add(null);
                                            type4_s = Utils.hashMap(Latency.ZERO, l);
                                        }
                                        if (type4_s.size() == 0) {
                                            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if (trace) L.trace("Constructed type4_s " + type4_s.size());

                                        // Every combination across all latency buckets of the four
                                        // types becomes a macro. For example, 2 base × 1 remainder
                                        // × 3 × 3 candidates yields 18 macros for this stride.
                                        for (final List<MacroLike> type1_l : type1_s.values()) {
                                            for (final MacroLike type1 : type1_l) {
                                                for (final List<MacroLike> type2_l : type2_s.values()) {
                                                    for (final MacroLike type2 : type2_l) {
                                                        for (final List<MacroLike> type3_l : type3_s.values()) {
                                                            for (final MacroLike type3 : type3_l) {
                                                                for (final List<MacroLike> type4_l : type4_s.values()) {
                                                                    for (final MacroLike type4 : type4_l) {
                                                                        final MM_1R1W_RL_DRAMT2 m =
                                                                          new MM_1R1W_RL_DRAMT2
                                                                          (algoRunner, _ax, f, w, b, wb, bP, n, wp, wr, r, p, numBanks,
                                                                           type1, type1_n, type2, type2_n, type3, type3_n,
                                                                           type4, type4_n);

                                                                        // Adds to this worker's aggregator only, using the
                                                                        // worker's index for its worst-value slot.
                                                                        addToAggr(_ax, threadAggr, m, propFn, worstPropVals, tidx);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        return null;
                                    }});
                            }

                            return RV.of(callClosures, callDiag);
                        }
                  }));
            }
        }
        // Futures are awaited in submission order. The closure list is therefore ordered by word
        // stride and then bit stride, which makes the worker assignment below repeatable. Any task
        // failure surfaces here as an exception.
        final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        while(iter.hasNext()) {
            final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // One closure list per worker, filled in the next loop.
        final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());

        // distribute closures round-robin over the threads
        for (final Utils.fn1<Void, Integer> c : closures) {
            // Round-robin assignment: with nt=4 and 10 closures, workers 0 to 3 get 3, 3, 2 and 2
            // closures.
            lClosures.get(k).add(c);
            k = (k+1) % nt;
        }

        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; ++i) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add
              (es.submit
               (new Callable<Void>() {
                     public Void call() {
                         // Each worker runs its own closures one after another with its fixed
                         // index, so its aggregator and diagnostics are touched by one thread at a
                         // time.
                         for (final Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
                         return null;
                     }
               }));
        }

        // Waits for every worker before merging. A failing closure's exception is rethrown here
        // and aborts the whole result.
        final Iterator<Future<Void>> iter1 = futs.iterator();
        while(iter1.hasNext()) {
            final Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Merges the per-worker results into the single aggregator and diagnostic. This happens
        // only after all futures have completed.
        for (HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT2>> a : threadAggrs) addToAggr(ax, aggr, a);
        for (Diag d : threadDiags) diag._addAll(d);

        return aggrsToRes(aggr, diag);

    }
}
