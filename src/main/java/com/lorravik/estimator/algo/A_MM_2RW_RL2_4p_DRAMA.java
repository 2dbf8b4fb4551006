/*
 * Generates candidate MM_2RW_RL2_4p_DRAMA macros for an AlgoContext by enumerating stride
 * parameters and combining macros fetched from three dependency algorithms. getMacros first checks
 * the context with the runner, then serves results from a per-context cache; on a miss, the cache
 * loader filters or merges the context through ModeConfig and runs the striding search. The search
 * runs in two phases on a fresh thread pool. First, one task per bank count m enumerates n, r and
 * the data width and returns deferred closures. Then the closures are dealt round-robin to nt
 * thread slots, each with its own aggregator, diagnostics and worst property value, and the slots
 * are merged once all have finished.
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
 * Combines one group of 1RW2p macros (the BASE role), an optional group of 1RW macros and one 2R2W
 * macro into each candidate, as the striding closures below show.
 */
public final class A_MM_2RW_RL2_4p_DRAMA extends AlgoBase<MM_2RW_RL2_4p_DRAMA> {

    private final static Logger L = LoggerFactory.getLogger(A_MM_2RW_RL2_4p_DRAMA.class);
    /**
     * Both flags are static finals, so they are read once when the class initializes; changing the
     * log level later does not turn on the guarded trace or debug output.
     */
    private final static boolean trace = L.isTraceEnabled();
    private final static boolean debug = L.isDebugEnabled();
    /**
     * Memoizes the full result for each AlgoContext, diagnostics included, so repeated getMacros
     * calls with an equal context skip the whole striding search.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>>> mem;
    /**
     * Dependency algorithms looked up by name in the runner constructor; their names match the
     * deps and typeProps declared in algoProps.
     */
    private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    /**
     * Builds an instance with no runner, leaving the cache and the dependency instances null;
     * algoProps does not use these fields.
     */
    public A_MM_2RW_RL2_4p_DRAMA() {
        super();
        mem = null;
        A_CM_1RW2p_INSTANCE = null;
        A_CM_1RW_INSTANCE = null;
        A_CM_2R2W_INSTANCE = null;
    }

    public A_MM_2RW_RL2_4p_DRAMA(final AlgoRunner algoRunner_) {
        super(algoRunner_);

        // The loader runs only on a cache miss, so ModeConfig filtering and striding happen once
        // per distinct context.
        mem = algoRunner.newCache("A_MM_2RW_RL2_4p_DRAMA", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>> load(AlgoContext ax) {
                        final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            // A context rejected by its mode config gives an empty map carrying
                            // ALGO_CONFIG_FILTERED; that empty result is cached like any other.
                            if (!ac.algoContextOk(ax))
                                return RV.of(new HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>(),
                                             Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            // The search below uses the merged context, not the caller's, while
                            // the cache key stays the original context.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        // With no AlgoConfig for the mode, a and rdepth, the context is searched
                        // unchanged.
                        return genMacrosByStriding(ax);
                    }
                });

        A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
        A_CM_1RW_INSTANCE   = algoRunner.getAlgoInstance("A_CM_1RW");
        A_CM_2R2W_INSTANCE  = algoRunner.getAlgoInstance("A_CM_2R2W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_2RW_RL2_4p_DRAMA";
        // Declares the 2RW port capability, the RL and PSEUDO tags, the three dependency
        // algorithms and their roles; only 1RW2p carries the BASE role.
        PortCapability pc = PortCapability.portCap("2RW");
        List<String> tags = Utils.arrList("RL", "PSEUDO");
        List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_2R2W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW2p", new Roles("BASE")),
                                                  new TypeProps("1RW", new Roles("UNDEFINED")),
                                                  new TypeProps("2R2W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>> getMacros(final AlgoContext ax) {
        // Any content in the returned Diag counts as a refusal.
        final Diag allowed = algoRunner.isAllowed(ax, this);
        // A refused context returns an empty map carrying the refusal reasons and never reaches
        // the cache, so nothing is loaded or stored for it.
        if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>(), allowed);
        // getUnchecked runs the loader on a miss; an exception thrown during loading comes out as
        // Guava's unchecked wrapper rather than a checked exception.
        return mem.getUnchecked(ax);
    }

    // striding

    private RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>> genMacrosByStriding(AlgoContext ax) {
        // Each search gets its own pool; nt is the number of thread slots sized below for the
        // per-thread state.
        final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (final Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps
            // checked ones, such as the ExecutionException from a failed future, in a
            // RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down on success and on failure alike, so no threads outlive a
            // single cache load.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA>>> genMacrosByStriding(final AlgoContext ax,
                                                                                final ExecutorService es, final int nt)
        throws Exception {

        final Frequency f = ax.f;
        final Words     w = ax.w;
        final Bits      b = ax.b;
        final boolean efopt = ax.efopt;

        // The property function passed to every addToAggr call; it is fetched once and shared by
        // all closures.
        @SuppressWarnings("unchecked") final Utils.fn1<Object, MM_2RW_RL2_4p_DRAMA>   propFn       =
                ax.c.getPropFn((MM_2RW_RL2_4p_DRAMA) null, true);
        // The merged result; it is filled only after all thread slots finish, from the per-thread
        // maps.
        final HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA>> aggr      = Utils.newHashMap();
        Diag diag      = Diag.NEW_EMPTY();

        // Per-thread aggregators, diagnostics and worst property values
        final List<HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA>>> aggrs = Utils.newArrList(nt);
        for (int i=0; i<nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA>>());

        final List<Diag> diags                         = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Every slot's worst property value starts at the cost's maximum value.
        for (int i=0; i<nt; i++) worstPropVals.add(ax.c.propMaxVal());

        // Collects every stride closure in the submission order of the m tasks; only the calling
        // thread adds to it.
        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts =
                Utils.newLinkedList();

        // The body runs exactly once; the loop only gives fP and the m strides their own scope.
        for (int __ = 0; __ < 1; __++) {
            // fP is twice the requested frequency and is passed only to the 1RW2p dependency.
            final Frequency fP = ArithUtils.mult(f, 2);

            final BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(0));
            final RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
            diag._addAll(m_strides.diag());

            // For each m, wP is w split over m banks and mP is m plus one; mP is the number of
            // 1RW2p macros per candidate, so m equal to 2 gives 3.
            for (final BankCount m : m_strides.rv()) {

                final Words wP = ArithUtils.ceil(w, m);
                final BankCount mP = ArithUtils.add(m, 1);

                // Each per-m task builds its own closures list and diag, which shadow the outer
                // ones, so concurrent tasks never write to a shared list; the macros themselves
                // are built later, when the closures run.
                strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        final Diag diag = Diag.NEW_EMPTY();

                        // n is bounded by the second bank-count limit, m by the first.
                        final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(1));
                        final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
                        diag._addAll(n_strides.diag());

                        for (final BankCount n : n_strides.rv()) {

                            final Words wPP = ArithUtils.ceil(wP, n);

                            final Words wPPPP = ArithUtils.mult(wPP,m);
                            // p is the number of tag bits for n banks; it is added to bP only for
                            // the 2R2W macro's width.
                            final Bits p = AlgoUtils.TAG_BITS(n);

                            // The total bank count is m times n, so m equal to 2 and n equal to 3
                            // gives 6.
                            final NumBanks numBanks = new NumBanks(ArithUtils.mult(m, n));
                            // A product that the bank-count limits reject skips this n entirely,
                            // leaving only the BCL_NEVER_SATISFIED diagnostic.
                            if (!ax.bcl.accepts(numBanks)) {
                                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                                continue;
                            }

                            // r is capped at the smaller of n minus one and 2; with n equal to 1
                            // the cap is 0, so r can only be 0.
                            final BankCountStrider r_s = new BankCountStrider(0, ArithUtils.min(ArithUtils.sub(n, 1), 2));
                            final RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);
                            diag._addAll(r_strides.diag());

                            for (final BankCount r : r_strides.rv()) {

                                // nP equals n minus r, so with n equal to 3 and r equal to 1, nP
                                // is 2; wPPP is wPP times nP, the width given to the 1RW2p
                                // dependency.
                                final BankCount nP = ArithUtils.sub(n,r);
                                final Words wPPP = ArithUtils.mult(wPP,nP);

                                // Data width including the error-correction or parity bits
                                final BitsStrider bP_s = new BitsStrider((ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                        ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue()+1 : b.getValue()));
                                // The starting width follows the first protection that ax.ecc
                                // reports, in the order ECC, HEC, QEC, OEC, parity: parity adds
                                // one bit, and no protection leaves b as it is.
                                final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                                diag._addAll(bP_strides.diag());

                                for (final Bits bP : bP_strides.rv()) {

                                    // One closure per (m, n, r, bP) combination; it captures all
                                    // derived stride values and receives only the thread-slot
                                    // index when it runs.
                                    closures.add(new Utils.fn1<Void, Integer>() {
                                        @Override
                                        public Void invoke(Integer tidx) {

                                            // Builds the macros of one stride into the aggregator of thread tidx
                                            final HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA>> aggr = aggrs.get(tidx);
                                            final Diag  diag = diags.get(tidx);
                                            // The slot's worst property value is read once here,
                                            // so pruning for all three types in this stride uses
                                            // the value current when the closure starts.
                                            final Object worstPropVal = worstPropVals.get(tidx);

                                            // bPVTNow starts at the cost's zero value and, when
                                            // efopt is on, accumulates the best property value of
                                            // the types chosen so far, feeding each later pruning
                                            // step.
                                            Object bPVTNow = ax.c.propZeroVal();

                                            String stride = "";
                                            // The stride summary is built only with debug logging
                                            // on; otherwise trace messages carry an empty stride
                                            // string.
                                            if (debug) {
                                                stride = Utils.summaries(f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, mP, numBanks).toString();
                                                L.debug("Generating one stride for params: " + stride);
                                            }

                                            final int type1_n = mP.intValue();
                                            HashMap<Latency, List<MacroLike>> type1_s = null;
                                            if (type1_n != 0) {
                                                // The type1 request uses the doubled frequency fP,
                                                // width wPPP, data width bP and nP as an extra
                                                // parameter.
                                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(ax.assocFWB_A_CM(fP, wPPP, bP, nP, MM_2RW_RL2_4p_DRAMA.type1_roles));

                                                type1_s = rv.rv();
                                                // With efopt on, the pruning helper may shrink
                                                // type1_s based on type1_n copies and the current
                                                // best value, and it returns the updated bPVTNow.
                                                if (efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); type1_s = p1.first(); bPVTNow = p1.second(); }
                                                diag._addAll(rv.diag());
                                            } else {
                                                // A zero count is replaced by a single null macro
                                                // under Latency.ZERO, so the cross product below
                                                // still runs once for this type.
                                                List<MacroLike> l = Utils.newArrList(1); l.add(null); type1_s = Utils.hashMap(Latency.ZERO, l);
                                            }

                                            // An empty map, from the dependency or from pruning,
                                            // means no candidate can be formed for this stride;
                                            // returning here also skips the later dependency
                                            // queries.
                                            if (type1_s.size() == 0) {
                                                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            }

                                            if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                            // With mP equal to 3 and r equal to 2, there are 6 1RW
                                            // macros; r equal to 0 gives a count of 0 and the null
                                            // placeholder.
                                            final int type2_n = mP.intValue() * r.intValue();
                                            HashMap<Latency, List<MacroLike>> type2_s = null;
                                            if (type2_n != 0) {
                                                // The type2 request uses the base frequency f and
                                                // width wPP, not the doubled frequency.
                                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, bP, MM_2RW_RL2_4p_DRAMA.type2_roles));

                                                type2_s = rv.rv();
                                                if (efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n); type2_s = p1.first(); bPVTNow = p1.second(); }
                                                diag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> l = Utils.newArrList(1); l.add(null); type2_s = Utils.hashMap(Latency.ZERO, l);
                                            }

                                            if (type2_s.size() == 0) {
                                                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            }

                                            if (trace) L.trace("Constructed type2_s " + type2_s.size());

                                            // Each candidate has exactly one 2R2W macro, so this
                                            // branch always queries the dependency.
                                            final int type3_n = 1;
                                            HashMap<Latency, List<MacroLike>> type3_s = null;
                                            if (type3_n != 0) {
                                                // The 2R2W macro's width is bP plus the tag bits p,
                                                // and its depth is wPPPP.
                                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPPP, ArithUtils.add(bP, p), MM_2RW_RL2_4p_DRAMA.type3_roles));

                                                type3_s = rv.rv();
                                                if (efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n); type3_s = p1.first(); bPVTNow = p1.second(); }
                                                diag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> l = Utils.newArrList(1); l.add(null); type3_s = Utils.hashMap(Latency.ZERO, l);
                                            }

                                            if (type3_s.size() == 0) {
                                                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                return null;
                                            }

                                            if (trace) L.trace("Constructed type3_s " + type3_s.size());

                                            // Every latency group of each type is crossed with
                                            // every other; for example, 3 type1, 2 type2 and 4
                                            // type3 macros yield 24 candidates for this stride.
                                            for (List<MacroLike> type1_l : type1_s.values()) {
                                                for (MacroLike type1 : type1_l) {
                                                    for (List<MacroLike> type2_l : type2_s.values()) {
                                                        for (MacroLike type2 : type2_l) {
                                                            for (List<MacroLike> type3_l : type3_s.values()) {
                                                                for (MacroLike type3 : type3_l) {

                                                                    final MM_2RW_RL2_4p_DRAMA macro =
                                                                            new MM_2RW_RL2_4p_DRAMA(algoRunner,
                                                                                    ax, f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, mP, numBanks,
                                                                                    type1, type1_n, type2, type2_n, type3, type3_n);
                                                                    // The macro goes into this slot's own aggregator;
                                                                    // addToAggr also receives the whole worst-value list
                                                                    // and the slot index.
                                                                    addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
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
                        }

                        // Returns only closures and strider or bank-count diagnostics; the
                        // dependency diagnostics are gathered later, in the per-slot diags.
                        return RV.of(closures, diag);
                    }
                }));
            }
        }

        // The futures are drained in the submission order of m, so closures keep a deterministic
        // order; a failed task makes get throw an ExecutionException that ends the search.
        final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        while (iter.hasNext()) {
            final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
            closures.addAll(fut.get().rv());
            // A second get on a completed future returns the same result without waiting again.
            diag._addAll(fut.get().diag());
        }

        // Distribute the closures round-robin over the threads
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i=0; i<nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
        // Closure i goes to slot i modulo nt; with nt equal to 4 and 10 closures, the slots
        // receive 3, 3, 2 and 2 closures.
        for (final Utils.fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k+1)%nt; }

        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i=0; i<nt; i++) {
            final int tidx = i;

            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);

            // Each slot index is used by exactly one task, which runs its closures one after
            // another, so a slot's aggregator, diag and worst value are touched by one thread at a
            // time.
            futs.add(es.submit(new Callable<Void>() {
                @Override public Void call() {
                    for (Utils.fn1<Void,Integer> c : cs) c.invoke(tidx);
                    return null;
                }
            }));
        }

        final Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) { final Future<Void> fut = iter1.next(); iter1.remove();
                                  // All slot tasks must finish before the merge, since the
                                  // per-slot maps are still being filled until then.
                                  fut.get(); }

        // Slot results are merged in slot order into the single aggregator.
        for (HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA>> part : aggrs)
            addToAggr(ax, aggr, part);

        for (Diag d : diags) diag._addAll(d);
        // The per-slot diagnostics are added after the stride diagnostics, and aggrsToRes turns
        // the merged aggregators into the latency map returned to the cache.
        return aggrsToRes(aggr, diag);
    }
}
