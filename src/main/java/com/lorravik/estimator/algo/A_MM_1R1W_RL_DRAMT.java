/*
 * Builds candidate composite designs for a one-read, one-write memory request. It does so by
 * enumerating a bank count n, a count r of 1RW banks (at most 2) and a widened data width bP, then
 * asking three other algorithms for component macros and building a composite for every
 * combination of them. Results are memoized per AlgoContext in a cache whose loader first applies
 * any mode configuration that filters or merges the context. Each load runs on its own thread pool
 * in two phases: tasks per bank count produce closures, then the closures are dealt round-robin to
 * nt workers. Each worker writes only into its own aggregator, Diag and worst-value slot, chosen
 * by thread index, and these slots are merged once all workers finish.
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

@SuppressWarnings({"unused", "serial"})
final public class A_MM_1R1W_RL_DRAMT extends AlgoBase<MM_1R1W_RL_DRAMT> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_RL_DRAMT.class);
    // The trace and debug flags are read once when the class initializes, so changing the log
    // level later does not turn on the guarded logging or the stride summaries.
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();
    // Holds results keyed by the incoming AlgoContext; entries produced by config filtering are
    // cached too. Contexts rejected in getMacros never reach this cache.
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT>>>> mem;
    // Component algorithms resolved by name from the runner: type1 uses the 1R1W1p one, type2 the
    // 1RW one, and type3 and type4 both share the 1R1W one.
    private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    // Leaves the cache, the three component algorithms and the runner reference unset, so only the
    // runner-based constructor gives an instance that can generate macros.
    @SuppressWarnings("unused")
    public A_MM_1R1W_RL_DRAMT() {
        mem = null;
        A_CM_1R1W1p_INSTANCE = null;
        A_CM_1RW_INSTANCE = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R1W_RL_DRAMT(AlgoRunner algoRunner) {
        super(algoRunner);
        // The loader only runs on the first getUnchecked for a key, which happens after this
        // constructor returns, so the component-algorithm fields assigned below are already set
        // when it needs them.
        mem = this.algoRunner.newCache("A_MM_1R1W_RL_DRAMT",
                false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT>>> load(AlgoContext ax) {
                        // When a mode config exists and rejects the context, an empty map tagged
                        // ALGO_CONFIG_FILTERED is returned and cached. Otherwise generation uses
                        // the merged context, not the original key, so the key and the context the
                        // generator sees can differ.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            if (!ac.algoContextOk(ax)) {
                                return RV.of(new HashMap<Latency, List<MM_1R1W_RL_DRAMT>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });
        // These names must match the deps listed in algoProps.
        A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
        A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1R1W_RL_DRAMT";
        PortCapability pc = PortCapability.portCap("1R1W");
        // The typeProps entries follow the order type1 through type4 in the generator. type3 and
        // type4 are both 1R1W, and only type1 carries the BASE role.
        List<String> tags = Utils.arrList(new String[]{"RL", "PSEUDO"});
        List<String> deps = Utils.arrList(new String[]{"A_CM_1R1W1p", "A_CM_1RW", "A_CM_1R1W"});
        List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{new TypeProps("1R1W1p", new Roles("BASE")),
                new TypeProps("1RW", new Roles("UNDEFINED")),
                new TypeProps("1R1W", new Roles("UNDEFINED")),
                new TypeProps("1R1W", new Roles("UNDEFINED"))});
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT>>> getMacros(AlgoContext ax) {
        // The permission check runs before the cache lookup. Any non-empty Diag returns an empty
        // result carrying that Diag without loading or caching anything for this context.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1R1W_RL_DRAMT>>(), allowed);
        }
        // getUnchecked wraps any exception thrown by the loader in an unchecked exception instead
        // of returning a failed RV.
        return mem.getUnchecked(ax);
    }

    // Creates a fresh pool for each cache load and shuts it down in the finally block, so the pool
    // is released whether generation succeeds or throws. Checked exceptions, such as those from
    // Future.get, are rethrown unchecked through Throwables.propagate.
    private RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT>>> genMacrosByStriding(AlgoContext ax) {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils
                .createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        // nt is the worker count reported with the pool; it sizes every per-thread list below and
        // is the modulus for distributing closures.
        final int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R1W_RL_DRAMT>>> genMacrosByStriding(final AlgoContext ax,
                                                                              ExecutorService es, final int nt)
            throws Exception {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // propFn comes from the context's cost criterion c and is handed to addToAggr for every
        // composite built.
        final Utils.fn1<Object, MM_1R1W_RL_DRAMT> propFn = ax.c.getPropFn((MM_1R1W_RL_DRAMT) null, true);
        // aggr is touched only by this thread, and only after all workers finish, when the
        // per-thread maps are merged into it.
        final HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // One aggregator map per worker index. A closure reads the map at its tidx, so no two
        // workers write to the same map and no locking is needed.
        final List<HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            diags.add(Diag.NEW_EMPTY());
        }
        // Each thread's worst value starts at the criterion's maximum. The list and the thread
        // index go to addToAggr, and closures read their slot when they start to use it as the
        // bound for efopt pruning.
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) {
            worstPropVals.add(ax.c.propMaxVal());
        }
        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
        // This loop body runs exactly once, for round 0.
        for (int round = 0; round < 1; ++round) {
            // Bank counts are strided between 1 and the bank-count limit's max(0). Diagnostics
            // from the strider are kept even when it yields no strides.
            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
                // Words per bank are rounded up: for example, w=1000 and n=3 give wP=334. p is the
                // tag width for n banks and is used only as the width of the type4 macros.
                final Words wP = ArithUtils.ceil(w, n);
                final Bits p = AlgoUtils.TAG_BITS(n);
                final NumBanks numBanks = new NumBanks(new BankCount[]{n});
                // A bank count the limit rejects adds BCL_NEVER_SATISFIED and is skipped before
                // any task is submitted, so it contributes no closures.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Each accepted n gets one pool task, which only enumerates r and bP and returns
                // closures. No macros are built until the second phase.
                strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call() {

                        List<Utils.fn1<Void, Integer>> taskClosures = Utils.newArrList();
                        Diag taskDiag = Diag.NEW_EMPTY();

                        // r is strided between 0 and min(n-1, 2). For n=1 the upper bound is 0,
                        // and for any n of 3 or more it is capped at 2, so nP = n - r stays at
                        // least n - 2.
                        BankCountStrider r_s = new BankCountStrider(0, ArithUtils.min(ArithUtils.sub(n, 1), 2));
                        RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);
                        taskDiag._addAll(r_strides.diag());
                        for (final BankCount r : r_strides.rv()) {
                            final BankCount nP = ArithUtils.sub(n, r);
                            // The base macro holds nP banks' worth of words: for w=1000, n=3 and
                            // r=1, wP=334, nP=2 and wPP=668.
                            final Words wPP = ArithUtils.mult(wP, nP);
                            // The bP stride starts at b plus check bits for the first scheme found
                            // in the order ECC, HEC, QEC, OEC, parity. Parity adds exactly one
                            // bit, and with none of them the start is b itself.
                            BitsStrider bP_s = new BitsStrider(
                                    (ax.ecc.hasECC() ?
                                            ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                            (ax.ecc.hasHEC() ?
                                                    ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                    (ax.ecc.hasQEC() ?
                                                            ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                            (ax.ecc.hasOEC() ?
                                                                    ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                                    (ax.ecc.hasParity() ?
                                                                            b.getValue() + 1 : b.getValue()))))));
                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            taskDiag._addAll(bP_strides.diag());
                            // One closure is made per (n, r, bP) triple; it captures these values
                            // as finals and later runs on a worker, which passes in its thread
                            // index.
                            for (final Bits bP : bP_strides.rv()) {
                                taskClosures.add(new Utils.fn1<Void, Integer>() {
                                    @Override
                                    public Void invoke(Integer tidx) {
                                        // tidx selects this worker's slots and must lie in
                                        // 0..nt-1; the worker loop below guarantees that.
                                        HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT>> threadAggr = aggrs.get(tidx);
                                        Diag threadDiag = diags.get(tidx);
                                        Object worstPropVal = worstPropVals.get(tidx);
                                        // TODO: Create a poolable object
                                        Object bPVTNow = ax.c.propZeroVal();

                                        // The stride summary is built only at debug level, so the
                                        // trace messages below print an empty stride otherwise.
                                        String stride = "";
                                        if (debug) {
                                            stride = Utils.summaries(f, w, b, n, r, bP, wP, nP, wPP, p, numBanks).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

	/*
	* -----------------------------------------------------------------------
	* {type1,type2,type3,type4}
	* -----------------------------------------------------------------------
	*  - Each of these generate objects.
	*  - Each may be empty when either an estimator cannot be run for them,
	*    or the frontiers created for the type is empty
	*  - The estimate for a bank is the sum-total of all the estimates
	*    sub-type macros that make up the bank
	* -----------------------------------------------------------------------
	*/

	/*
	* -----------------------------------------------------------------------
	* Type1 : 1 x 1R1W1p base macro of wPP words and bP bits
	* -----------------------------------------------------------------------
	*/

                                        int type1_n = 1;
                                        HashMap<Latency, List<MacroLike>> type1_s = null;
                                        {
                                            // type1_n is fixed at 1, so the placeholder branch is
                                            // not taken here. The component request also passes
                                            // nP, which the type2 to type4 requests do not.
                                            if (type1_n != 0) {
                                                RV<HashMap<Latency, List<MacroLike>>> rv =
                                                        A_CM_1R1W1p_INSTANCE
                                                                .getMacros(ax.assocFWB_A_CM(f, wPP, bP, nP, MM_1R1W_RL_DRAMT.type1_roles));
                                                type1_s = rv.rv();
                                                // With efopt, the component map is filtered by
                                                // removeWorserTypesNCalcBestPropVal against this
                                                // thread's worst value, scaled by the instance
                                                // count. The call also returns the updated running
                                                // value.
                                                if (efopt) {
                                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                    type1_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                // The component's diagnostics are recorded before
                                                // the empty check, so a stride that yields nothing
                                                // still reports why.
                                                threadDiag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> l = Utils.newArrList(1);
                                                l.add(null);
                                                type1_s = Utils.hashMap(Latency.ZERO, l);
                                            }
                                            // An empty map means no combination can exist for this
                                            // stride, so the closure stops early and adds nothing,
                                            // skipping the later component lookups.
                                            if (type1_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros " + "for stride " + stride);
                                                }
                                                return null;
                                            }
                                            if (trace) {
                                                L.trace("Constructed type1_s " + type1_s.size());
                                            }
                                        }
	/*
	* -----------------------------------------------------------------------
	* Type2 : r x 1RW macros of wP words and bP bits
	* -----------------------------------------------------------------------
	*/

                                        int type2_n = r.intValue();
                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                        {
                                            if (type2_n != 0) {
                                                RV<HashMap<Latency, List<MacroLike>>> rv =
                                                        A_CM_1RW_INSTANCE
                                                                .getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_RL_DRAMT.type2_roles));
                                                type2_s = rv.rv();
                                                if (efopt) {
                                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                    type2_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                threadDiag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> l = Utils.newArrList(1);
                                                l.add(null);
                                                type2_s = Utils.hashMap(Latency.ZERO, l);
                                            }
                                            if (type2_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros " + "for stride " + stride);
                                                }
                                                return null;
                                            }
                                            if (trace) {
                                                L.trace("Constructed type2_s " + type2_s.size());
                                            }
                                        }
	/*
	* -----------------------------------------------------------------------
	* Type3 : 2 x 1R1W macros of wP words and bP bits
	* -----------------------------------------------------------------------
	*/

                                        int type3_n = 2;
                                        HashMap<Latency, List<MacroLike>> type3_s = null;
                                        {
                                            if (type3_n != 0) {
                                                RV<HashMap<Latency, List<MacroLike>>> rv =
                                                        A_CM_1R1W_INSTANCE
                                                                .getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_RL_DRAMT.type3_roles));
                                                type3_s = rv.rv();
                                                if (efopt) {
                                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                    type3_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                threadDiag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> l = Utils.newArrList(1);
                                                l.add(null);
                                                type3_s = Utils.hashMap(Latency.ZERO, l);
                                            }
                                            if (type3_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros " + "for stride " + stride);
                                                }
                                                return null;
                                            }
                                            if (trace) {
                                                L.trace("Constructed type3_s " + type3_s.size());
                                            }
                                        }
	/*
	* -----------------------------------------------------------------------
	* Type4 : 2 x 1R1W macros of wP words and p tag bits
	* -----------------------------------------------------------------------
	*/

                                        int type4_n = 2;
                                        HashMap<Latency, List<MacroLike>> type4_s = null;
                                        {
                                            if (type4_n != 0) {
                                                RV<HashMap<Latency, List<MacroLike>>> rv =
                                                        A_CM_1R1W_INSTANCE
                                                                .getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R1W_RL_DRAMT.type4_roles));
                                                type4_s = rv.rv();
                                                if (efopt) {
                                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                                                    type4_s = p1.first();
                                                    bPVTNow = p1.second();
                                                }
                                                threadDiag._addAll(rv.diag());
                                            } else {
                                                List<MacroLike> l = Utils.newArrList(1);
                                                l.add(null);
                                                type4_s = Utils.hashMap(Latency.ZERO, l);
                                            }
                                            if (type4_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros " + "for stride " + stride);
                                                }
                                                return null;
                                            }
                                            if (trace) {
                                                L.trace("Constructed type4_s " + type4_s.size());
                                            }
                                        }
	/*
	* -----------------------------------------------------------------------
	* Build one macro for every combination of the sub-type macros
	* -----------------------------------------------------------------------
	*/

                                        for (List<MacroLike> type1_l : type1_s.values()) {
                                            for (MacroLike type1 : type1_l) {
                                                for (List<MacroLike> type2_l : type2_s.values()) {
                                                    for (MacroLike type2 : type2_l) {
                                                        for (List<MacroLike> type3_l : type3_s.values()) {
                                                            for (MacroLike type3 : type3_l) {
                                                                for (List<MacroLike> type4_l : type4_s.values()) {
                                                                    for (MacroLike type4 : type4_l) {
                                                                        MM_1R1W_RL_DRAMT m = new MM_1R1W_RL_DRAMT(
                                                                                algoRunner,
                                                                                ax,
                                                                                f,
                                                                                w, b, n, r,
                                                                                bP,
                                                                                wP, nP, wPP,
                                                                                p, numBanks,
                                                                                type1, type1_n,
                                                                                type2, type2_n,
                                                                                type3, type3_n,
                                                                                type4, type4_n
                                                                        );
                                                                        // The composite goes into this thread's map;
                                                                        // worstPropVals and tidx let addToAggr work with
                                                                        // this thread's worst-value slot.
                                                                        addToAggr(ax, threadAggr, m, propFn, worstPropVals, tidx);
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
                        return RV.of(taskClosures, taskDiag);
                    }
                }));
            }
        }
        // The stride tasks are awaited in submission order. A task failure comes out of get as an
        // ExecutionException and aborts the whole load, and removing each future drops its
        // reference once its closures are taken.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        // Closures are dealt round-robin: closure i goes to list i mod nt, so with nt=4 and 10
        // closures the lists hold 3, 3, 2 and 2.
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; ++i) {
            lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        }
        for (Utils.fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }
        List<Future<Void>> futs = Utils.newLinkedList();
        // The same pool runs one task per list, each fixed to the list's index. That index is the
        // tidx every closure in the list receives, so one worker alone owns each per-thread slot.
        for (int i = 0; i < nt; ++i) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        // All workers must finish before the per-thread aggregators and Diags are read; get also
        // rethrows any exception thrown inside a closure.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }
        // The per-thread results are merged into aggr in thread-index order, then every thread's
        // Diag is appended to the main one.
        for (HashMap<Latency, Aggregator<MM_1R1W_RL_DRAMT>> perThread : aggrs) {
            addToAggr(ax, aggr, perThread);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }

        // aggrsToRes turns the merged per-latency aggregators and the combined Diag into the
        // returned RV, which the cache stores for this context.
        return aggrsToRes(aggr, diag);
    }
}
