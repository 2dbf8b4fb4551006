/*
 * Builds and caches candidate memory macros for one request context by combining four sub-macros
 * from two dependency algorithms. A cache loader first filters or merges the context through the
 * mode's AlgoConfig, then runs a two-phase parallel search. In the first phase, one task per m
 * bank count walks every n bank count and both bit widths and records a closure for each
 * combination. In the second phase, the closures are dealt round-robin to worker slots, and each
 * closure feeds per-slot aggregators. After all workers finish, those aggregators are merged into
 * one latency-keyed result with the collected diagnostics.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.MM_1RW_A27.type1_roles;
import static com.lorravik.estimator.algo.MM_1RW_A27.type2_roles;
import static com.lorravik.estimator.algo.MM_1RW_A27.type3_roles;
import static com.lorravik.estimator.algo.MM_1RW_A27.type4_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;

/**
 * Algorithm whose generated macros each combine two sub-macros from A_CM_1RW2p and two from
 * A_CM_1R1W, sized from bank counts m and n and bit widths bP and bPP.
 */
public final class A_MM_1RW_A27 extends AlgoBase<MM_1RW_A27> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW_A27.class);
    /**
     * Read once at class load, so a logger level changed at runtime does not switch the trace or
     * debug output in this class.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Results are keyed by the whole AlgoContext, so a repeated context returns the stored result
     * instead of searching again.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW_A27>>>> mem;

    /**
     * Supplies the type1 and type2 sub-macros; the A_CM_1R1W instance below supplies type3 and
     * type4.
     */
    private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and both dependency instances null, so getMacros needs an instance built
     * with an AlgoRunner.
     */
    public A_MM_1RW_A27() {
        mem = null;
        A_CM_1RW2p_INSTANCE = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1RW_A27(final AlgoRunner algoRunner) {
        super(algoRunner);
        // The loader runs only on a cache miss, and getUnchecked in getMacros is its only caller
        // in this class.
        mem = algoRunner.newCache("A_MM_1RW_A27", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW_A27>>>>() {
            public RV<HashMap<Latency, List<MM_1RW_A27>>> load(@SuppressWarnings("NullableProblems") AlgoContext ax) {
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    // A config that rejects the context yields an empty map with
                    // ALGO_CONFIG_FILTERED, and that filtered result is cached like any other.
                    if (!ac.algoContextOk(ax)) {
                        return RV.of(new HashMap<>(), Diag.of(ALGO_CONFIG_FILTERED));
                    }
                    // Generation then runs on the merged context, but the cache key stays the
                    // caller's original context.
                    ax = ac.mergedAlgoContext(ax);
                }
                // With no config for this mode, depth and parameter, the context is used
                // unchanged.
                return genMacrosByStriding(ax);
            }
        });
        // Fetched by the same names listed as deps in algoProps.
        A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1RW_A27";
        final PortCapability pc = PortCapability.portCap("1RW");
        final List<String> tags = arrList("RL", "PSEUDO");
        final List<String> deps = arrList("A_CM_1RW2p", "A_CM_1R1W");
        // There are four entries, in the order type1 to type4 of the combination step: two 1RW2p
        // types with BASE roles, matching the A_CM_1RW2p lookups, then two 1R1W types, matching
        // the A_CM_1R1W lookups.
        final List<TypeProps> typeProps = arrList(
                new TypeProps("1RW2p", new Roles("BASE")),
                new TypeProps("1RW2p", new Roles("BASE")),
                new TypeProps("1R1W", new Roles("UNDEFINED")),
                new TypeProps("1R1W", new Roles("UNDEFINED"))
        );
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RW_A27>>> getMacros(AlgoContext ax) {
        // The permission check runs before the cache, so a disallowed context never triggers
        // generation or caching.
        final Diag allowed = algoRunner.isAllowed(ax, this);
        // Any content in the Diag counts as a refusal, and it is returned with an empty map.
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1RW_A27>>> genMacrosByStriding(AlgoContext _ax) {
        // The pool and its thread count nt size every per-slot list in the worker method, so both
        // must come from this same pair.
        final Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = _pair.first();
        final int nt = _pair.second();
        try {
            final RV<HashMap<Latency, List<MM_1RW_A27>>> ret = genMacrosByStriding(_ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors as they are, and wraps
            // checked ones such as ExecutionException in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and on failure, so each cache load shuts down the pool it created.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1RW_A27>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
        final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;
        // The property function is passed to every addToAggr call and is shared by all closures.
        final fn1<Object, MM_1RW_A27> _propfn = _ax.c.getPropFn((MM_1RW_A27) null, true);
        // Final merged result; workers never touch it, because each one writes only to its own
        // slot in _aggrs.
        final HashMap<Latency, Aggregator<MM_1RW_A27>> _aggr = newHashMap();
        Diag _diag = Diag.NEW_EMPTY();

        // One aggregator map, one Diag and one worst-property value per worker index. A closure
        // invoked with index i reads and writes only slot i, and exactly one phase-two task uses
        // each index, so no slot is shared between threads.
        final List<HashMap<Latency, Aggregator<MM_1RW_A27>>> _aggrs = newArrList(_nt);
        for (int i = 0; i < _nt; i++) {
            _aggrs.add(new HashMap<>());
        }
        final List<Diag> _diags = newArrList(_nt);
        for (int i = 0; i < _nt; i++) {
            _diags.add(Diag.NEW_EMPTY());
        }
        // Every slot starts at the metric's maximum value, which is handed to the pruning step for
        // every sub-macro type.
        final List<Object> _worstPropVals = newArrList(_nt);
        for (int i = 0; i < _nt; i++) {
            _worstPropVals.add(_ax.c.propMaxVal());
        }

        final List<fn1<Void, Integer>> _closures = newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> _futs = newLinkedList();
        // The single-pass loop holds the m enumeration, whose tasks are submitted to the same pool
        // that later runs the closures.
        for (int rep = 0; rep < 1; rep++) {
            // m ranges over bank counts allowed by the first dimension of the bank-count limit;
            // strider diagnostics are kept even when no strides come back.
            final BankCountStrider m_s = new BankCountStrider(1, _ax.bcl.max(0));
            final RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
            _diag._addAll(m_strides.diag());
            for (BankCount m : m_strides.rv()) {
                final Words wP = ceil(w, m);
                // One task per m builds closures only; no sub-macro lookups happen until phase two
                // invokes them.
                _futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    public RV<List<fn1<Void, Integer>>> call() {
                        List<fn1<Void, Integer>> _closures = newArrList();
                        Diag _diag = Diag.NEW_EMPTY();

                        // Inside each m task, n ranges over the second dimension of the bank-count
                        // limit.
                        final BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(1));
                        final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
                        _diag._addAll(n_strides.diag());
                        for (BankCount n : n_strides.rv()) {
                            final BankCount nP = mult(n, 2);
                            final Words wPP = ceil(wP, n);
                            final Words wPPP = mult(wPP, n);
                            final Words wPPPP = mult(wPP, m);
                            final Bits p = TAG_BITS(n);
                            // The pair is stored with n first and m second, and that order is what
                            // the limit checks and what each macro receives.
                            final NumBanks numBanks = new NumBanks(arrList(n, m));
                            // A rejected pair is recorded as BCL_NEVER_SATISFIED and skipped
                            // before any bit-width strides are built for it.
                            if (!_ax.bcl.accepts(numBanks)) {
                                _diag._add(BCL_NEVER_SATISFIED);
                                continue;
                            }
                            // Estimated gate count computed from n, m, b and f: 1.3 times the sum
                            // of a constant, an n·m term, a b term, an n·m·b term and a b·f term.
                            // It is computed once per (m, n) pair and shared by every closure for
                            // that pair.
                            final Double gateCount = mult(1.3, add(add(add(add(1535.1794,
                                    mult(mult(36.50803,
                                            D(n)),
                                            D(m))),
                                    mult(60.721119,
                                            D(b))),
                                    mult(mult(mult(1.21992,
                                            D(n)),
                                            D(m)),
                                            D(b))),
                                    mult(mult(0.061526589,
                                            D(b)),
                                            D(f))));


                            // The first enabled option wins, in the order ECC, HEC, QEC, OEC, then
                            // parity. For example, with parity only and b = 32, the strider is
                            // given 33.
                            final BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? add(b, ECC_BITS(b)).getValue()
                                    : _ax.ecc.hasHEC() ? add(b, HEC_BITS(b)).getValue()
                                    : _ax.ecc.hasQEC() ? add(b, QEC_BITS(b)).getValue()
                                    : _ax.ecc.hasOEC() ? add(b, OEC_BITS(b)).getValue()
                                    : _ax.ecc.hasParity() ? b.getValue() + 1
                                    : b.getValue());
                            final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            _diag._addAll(bP_strides.diag());
                            for (Bits bP : bP_strides.rv()) {
                                // Same choice, applied to b + 1. With parity only and b = 32, this
                                // strider is given 34.
                                final BitsStrider bPP_s = new BitsStrider(_ax.ecc.hasECC() ? add(add(b, 1), ECC_BITS(add(b, 1))).getValue()
                                        : _ax.ecc.hasHEC() ? add(add(b, 1), HEC_BITS(add(b, 1))).getValue()
                                        : _ax.ecc.hasQEC() ? add(add(b, 1), QEC_BITS(add(b, 1))).getValue()
                                        : _ax.ecc.hasOEC() ? add(add(b, 1), OEC_BITS(add(b, 1))).getValue()
                                        : _ax.ecc.hasParity() ? add(b, 1).getValue() + 1
                                        : add(b, 1).getValue());
                                final RV<List<Bits>> bPP_strides = algoRunner.getStriderFactory().getAllStrides(bPP_s);
                                _diag._addAll(bPP_strides.diag());
                                // Each (m, n, bP, bPP) combination becomes one deferred closure
                                // that captures every derived size.
                                for (Bits bPP : bPP_strides.rv()) {
                                    //closure
                                    _closures.add(new fn1<Void, Integer>() {
                                        // Runs on a phase-two worker, and _tidx picks that
                                        // worker's aggregator, Diag and worst-value slots.
                                        public Void invoke(final Integer _tidx) {
                                            final HashMap<Latency, Aggregator<MM_1RW_A27>> _aggr = _aggrs.get(_tidx);
                                            final Diag _diag = _diags.get(_tidx);
                                            Object _worstPropVal = _worstPropVals.get(_tidx);
                                            // Running best-property total for this combination,
                                            // threaded through each pruning call from type1 to
                                            // type4 when efopt is set.
                                            Object _bPVTNow = _ax.c.propZeroVal();

                                            // The summary string is built only when debug is on;
                                            // otherwise the trace messages print an empty stride.
                                            String stride = "";
                                            if (debug) {
                                                stride = summaries(f, w, b, m, n, bP, bPP, nP, wP, wPP, wPPP, wPPPP, p, numBanks, gateCount).toString();
                                                L.debug("Generating one stride for params: " + stride);
                                            }
                                            // The type1 count equals m, while types 2 to 4 each
                                            // use a count of one.
                                            final int type1_n = m.intValue();
                                            HashMap<Latency, List<MacroLike>> type1_s;
                                            // A zero count skips the lookup and uses a single null
                                            // entry under Latency.ZERO, so the cross product below
                                            // still runs once for this type.
                                            if (type1_n != 0) {
                                                // Types 1 and 2 ask A_CM_1RW2p for the same words,
                                                // bits and bank count and differ only in roles.
                                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPPP, bPP, nP, type1_roles));
                                                type1_s = rv.rv();
                                                if (_efopt) {
                                                    // The pruning step gets the count so it can weigh
                                                    // this type's macros, and it returns both the
                                                    // filtered map and the updated running total.
                                                    final Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                                                    type1_s = pair.first();
                                                    _bPVTNow = pair.second();
                                                }
                                                _diag._addAll(rv.diag());
                                            } else {
                                                final List<MacroLike> defaults = newArrList(1);
                                                defaults.add(null);
                                                type1_s = hashMap(Latency.ZERO, defaults);
                                            }
                                            // An empty map after lookup or pruning means no
                                            // combination can exist, so the closure returns before
                                            // querying later types.
                                            if (type1_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride " + stride);
                                                }
                                                return null;
                                            }
                                            if (trace) {
                                                L.trace("Constructed type1_s " + type1_s.size());
                                            }
                                            final int type2_n = 1;
                                            HashMap<Latency, List<MacroLike>> type2_s;
                                            if (type2_n != 0) {
                                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPPP, bPP, nP, type2_roles));
                                                type2_s = rv.rv();
                                                if (_efopt) {
                                                    final Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                                                    type2_s = pair.first();
                                                    _bPVTNow = pair.second();
                                                }
                                                _diag._addAll(rv.diag());
                                            } else {
                                                final List<MacroLike> defaults = newArrList(1);
                                                defaults.add(null);
                                                type2_s = hashMap(Latency.ZERO, defaults);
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
                                            final int type3_n = 1;
                                            HashMap<Latency, List<MacroLike>> type3_s;
                                            if (type3_n != 0) {
                                                // type3 uses wPPPP words at tag width p, while type4
                                                // below uses the same words at width bP.
                                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPPPP, p, type3_roles));
                                                type3_s = rv.rv();
                                                if (_efopt) {
                                                    final Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
                                                    type3_s = pair.first();
                                                    _bPVTNow = pair.second();
                                                }
                                                _diag._addAll(rv.diag());
                                            } else {
                                                final List<MacroLike> defaults = newArrList(1);
                                                defaults.add(null);
                                                type3_s = hashMap(Latency.ZERO, defaults);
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
                                            final int type4_n = 1;
                                            HashMap<Latency, List<MacroLike>> type4_s;
                                            if (type4_n != 0) {
                                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPPPP, bP, type4_roles));
                                                type4_s = rv.rv();
                                                if (_efopt) {
                                                    final Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type4_s, type4_n);
                                                    type4_s = pair.first();
                                                    _bPVTNow = pair.second();
                                                }
                                                _diag._addAll(rv.diag());
                                            } else {
                                                final List<MacroLike> defaults = newArrList(1);
                                                defaults.add(null);
                                                type4_s = hashMap(Latency.ZERO, defaults);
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
                                            // Takes every combination of one macro from each type
                                            // across all latencies. For example, with two type1,
                                            // three type2, and one each of type3 and type4, it
                                            // builds six macros.
                                            for (List<MacroLike> type1_l : type1_s.values()) {
                                                for (MacroLike type1 : type1_l) {
                                                    for (List<MacroLike> type2_l : type2_s.values()) {
                                                        for (MacroLike type2 : type2_l) {
                                                            for (List<MacroLike> type3_l : type3_s.values()) {
                                                                for (MacroLike type3 : type3_l) {
                                                                    for (List<MacroLike> type4_l : type4_s.values()) {
                                                                        for (MacroLike type4 : type4_l) {
                                                                            final MM_1RW_A27 macro = new MM_1RW_A27(algoRunner, _ax, f, w, b, m, n, bP, bPP, nP, wP, wPP, wPPP, wPPPP, p, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n);
                                                                            // The worst-value list and the worker index are
                                                                            // passed so that aggregation uses this worker's
                                                                            // slot.
                                                                            addToAggr(_ax, _aggr, macro
                                                                                    , _propfn
                                                                                    , _worstPropVals
                                                                                    , _tidx
                                                                            );
                                                                        } //type4_l
                                                                    } //type4_s
                                                                } //type3_l
                                                            } //type3_s
                                                        } //type2_l
                                                    } //type2_s
                                                } //type1_l
                                            } //type1_s
                                            return null;
                                        } //invoke
                                    }); //closure
                                } //for bPP
                            } //for bP
                        } //for n in n_strides
                        // Closures and diagnostics from one m task come back together and are
                        // merged in order of submission.
                        return RV.of(_closures, _diag);
                    } //call
                })); //executor.submit
            } //for m in m_strides
        } //rep
        //wait till all threads have completed creating closures
        {
            // Blocks on each phase-one task in turn. A failed task makes get throw, which ends the
            // search before any closure runs.
            final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
            while (iter.hasNext()) {
                final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
                iter.remove();
                _closures.addAll(fut.get().rv());
                _diag._addAll(fut.get().diag());
            }
        }

        // Deals closures round-robin across the nt buckets. With three buckets and seven closures,
        // bucket 0 gets closures 0, 3 and 6, bucket 1 gets 1 and 4, and bucket 2 gets 2 and 5.
        List<List<fn1<Void, Integer>>> lClosures = newArrList(_nt);
        int k = 0;
        for (int i = 0; i < _nt; i++) {
            lClosures.add(new ArrayList<>());
        }
        for (fn1<Void, Integer> c : _closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % _nt;
        }

        List<Future<Void>> futs = newLinkedList();
        for (int i = 0; i < _nt; i++) {
            // Each bucket is bound to its own index, giving a one-to-one match between running
            // tasks and per-slot state.
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(
                    _es.submit(new Callable<Void>() {
                        public Void call() {
                            for (fn1<Void, Integer> c : cs) {
                                c.invoke(tidx);
                            }
                            return null;
                        }
                    })
            );
        }


        {
            final Iterator<Future<Void>> iter = futs.iterator();
            while (iter.hasNext()) {
                final Future<Void> fut = iter.next();
                iter.remove();
                // Waits for every worker and rethrows the first failure found, so merging below
                // starts only after all slots are final.
                fut.get();
            }
        }
        // Merging happens on the calling thread after all workers finish, so the per-slot maps
        // need no locking.
        for (HashMap<Latency, Aggregator<MM_1RW_A27>> _a : _aggrs) {
            addToAggr(_ax, _aggr, _a);
        }
        for (Diag _d : _diags) {
            _diag._addAll(_d);
        }
        // Converts the merged aggregators into the latency-keyed result, carrying diagnostics from
        // phase one, phase two and every slot.
        return aggrsToRes(_aggr, _diag);
    }
}
