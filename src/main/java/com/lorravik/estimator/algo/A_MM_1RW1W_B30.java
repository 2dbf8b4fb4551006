/*
 * Builds candidate 1RW1W macros by sweeping bank counts and padded bit widths, building each
 * candidate from 2RW macros supplied by the A_CM_2RW algorithm. getMacros first checks permission,
 * then serves results from a per-context cache whose loader applies mode-config filtering and
 * merging before generating. Generation runs on a fresh thread pool in two phases. First, tasks
 * per bank count turn each bit-width stride into a closure. Then the closures are dealt
 * round-robin to nt workers, each writing to the aggregator, diagnostic and worst-property slots
 * at its own thread index. Per-thread results are merged and converted once every worker has
 * finished.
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

public final class A_MM_1RW1W_B30 extends AlgoBase<MM_1RW1W_B30> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1W_B30.class);
    /**
     * Both flags are read once at class load, so changing log levels later does not change what
     * this class logs.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Cached results keyed by the caller's AlgoContext; the loader may generate from a merged
     * context, but the value is stored under the original key.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW1W_B30>>>> mem;

    /**
     * Supplies the 2RW sub-macros that every generated macro is built around.
     */
    private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
    
    // ** constructors
    public A_MM_1RW1W_B30() {
        // Both finals stay null here, and getMacros and generation dereference them, so macros can
        // only come from an instance built with an AlgoRunner.
        this.mem = null;
        A_CM_2RW_INSTANCE = null;
    }

    public A_MM_1RW1W_B30(final AlgoRunner algoRunner) {
        super(algoRunner);
        this.mem = algoRunner.newCache("A_MM_1RW1W_B30", false, 
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW1W_B30>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_1RW1W_B30>>> load(AlgoContext ax) {
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    if (!ac.algoContextOk(ax)) {
                        // A context the config rejects yields an empty map plus
                        // ALGO_CONFIG_FILTERED, and that result is cached like any other.
                        return RV.of(new HashMap<Latency, List<MM_1RW1W_B30>>(), 
                                     Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    // When no config exists for the mode, name and rdepth, generation uses the
                    // context unchanged.
                    ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });
        A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
    }

    // ** algoProps
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1RW1W_B30";
        PortCapability pc = PortCapability.portCap("1RW1W");
        List<String> tags = Utils.arrList("BASE");
        List<String> deps = Utils.arrList("A_CM_2RW");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("2RW", new Roles("BASE")));
        // Declares port capability 1RW1W, the tag BASE, one dependency on A_CM_2RW, and one 2RW
        // component type in the BASE role.
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    // ** getMacros
    @Override
    public RV<HashMap<Latency, List<MM_1RW1W_B30>>> getMacros(AlgoContext ax) {
        // A non-empty Diag means the runner refuses this context; returning before the cache
        // lookup keeps refusals out of the cache.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1RW1W_B30>>(), allowed);
        }
        // Guava's getUnchecked rethrows loader failures as unchecked exceptions.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1RW1W_B30>>> genMacrosByStriding(AlgoContext ax) {
        // Each cache load gets its own pool; nt is how many worker slots and per-thread structures
        // are created below.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            return genMacrosByStriding(ax, es, nt);
        } catch (Exception e) {
            // Throwables.propagate passes runtime exceptions and errors through unchanged and
            // wraps checked ones, such as ExecutionException from the futures.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and failure alike, so no pool outlives a load.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }
    
    private RV<HashMap<Latency, List<MM_1RW1W_B30>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
        // ** unpack some stuff
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        final Utils.fn1<Object, MM_1RW1W_B30> propFn = ax.c.getPropFn((MM_1RW1W_B30) null, true);
        final HashMap<Latency, Aggregator<MM_1RW1W_B30>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // ** init multithread stuff
        List<HashMap<Latency, Aggregator<MM_1RW1W_B30>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1RW1W_B30>>());
        List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
        List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

        // ** generate macros
        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
        // Runs exactly once.
        for (int rep = 0; rep < 1; rep++) {
            // Bank counts range from 1 up to the bound taken from ax.bcl.max(0).
            final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
                final Words wP = ArithUtils.ceil(w, n);
                final NumBanks numBanks = new NumBanks(n);
                // Every stride the bank-count limit rejects adds one BCL_NEVER_SATISFIED entry and
                // is skipped.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Stride tasks only build closures and do not run them, so the heavy work can be
                // spread evenly over the workers later.
                strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                        Diag diag = Diag.NEW_EMPTY();
                        // The bit width starts at the data bits plus check bits for the first ECC
                        // kind set, tested in the order ECC, HEC, QEC, OEC; parity adds one bit
                        // (32 becomes 33), and otherwise b is used as is.
                        final BitsStrider bP_s = new BitsStrider(
                                ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                ax.ecc.hasParity() ? b.getValue() + 1 :
                                b.getValue());
                        RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                        diag._addAll(bP_strides.diag());
                        for (final Bits bP : bP_strides.rv()) {
                            // Extra gates scale at 2000 per unit of difference between D(bP) and
                            // D(b), so the count is zero when the two are equal.
                            final Double gateCount = ArithUtils.mult(2000.,
                                    ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
                            // A closure touches only the per-thread slots for the tidx it is
                            // invoked with, which lets workers run without locking.
                            closures.add(new Utils.fn1<Void, Integer>() {
                                @Override
                                public Void invoke(Integer tidx) {
                                    HashMap<Latency, Aggregator<MM_1RW1W_B30>> aggr = aggrs.get(tidx);
                                    Diag diag = diags.get(tidx);
                                    Object worstPropVal = worstPropVals.get(tidx);
                                    // Starts at the property's zero value and is replaced by the
                                    // pruning step when efopt is set.
                                    Object bPvtNow = ax.c.propZeroVal();
                                    String stride = "";
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }
                                    // do type1 stuff
                                    int type1_n = n.intValue() * 1;
                                    HashMap<Latency, List<MacroLike>> type1_s = null;
                                    if (type1_n != 0) {
                                        // Going through getMacros means the dependency's own
                                        // permission check and cache apply to each (f, wP, bP)
                                        // query.
                                        RV<HashMap<Latency, List<MacroLike>>> typeRv = 
                                            A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1RW1W_B30.type1_roles));
                                        type1_s = typeRv.rv();
                                        // Pruning uses this thread's worst property value and the
                                        // sub-macro count to drop type1 candidates and to get an
                                        // updated property value.
                                        if (efopt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                                removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
                                            type1_s = pair.first();
                                            bPvtNow = pair.second();
                                        }
                                        diag._addAll(typeRv.diag());
                                    } else {
                                        // With zero type1 banks, a single null placeholder at
                                        // Latency.ZERO makes the loop below still build exactly
                                        // one macro.
                                        List<MacroLike> list = Utils.newArrList(1);
                                        list.add(null);
                                        type1_s = Utils.hashMap(Latency.ZERO, list);
                                    }
                                    // if we have 0 type1 configs, return
                                    if (type1_s.size() == 0) {
                                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                        return null;
                                    }
                                    if (trace) L.trace("Constructed type1_s " + type1_s.size()); 
                                    
                                    // generate all macros and add to aggr
                                    for (List<MacroLike> type1_l : type1_s.values()) {
                                        for (MacroLike type1 : type1_l) {
                                            MM_1RW1W_B30 macro = new MM_1RW1W_B30(algoRunner, ax, f, w, b, n, bP, wP, numBanks, gateCount, 
                                                    type1, type1_n);
                                            addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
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
        // Waits for the stride tasks in submission order; a failed task surfaces as
        // ExecutionException. Removing each future releases it once its closures have been
        // collected.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // ** multithreaded worker thread stuff
        // ** assign all to threads and run all
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        {
            int k = 0;
            for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
            for (Utils.fn1<Void, Integer> c : closures) {
                lClosures.get(k).add(c);
                k = (k + 1) % nt;
            }
        }
        
        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            // One long task per worker slot, and tidx is fixed for all of that slot's closures.
            futs.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
                    return null;
                }
            }));
        }
        // All workers must finish before merging, because the per-thread maps are not safe to read
        // while they are still being written.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // ** add together all aggr
        for (HashMap<Latency, Aggregator<MM_1RW1W_B30>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        
        // ** add all diag
        for (Diag d : diags) {
            diag._addAll(d);
        }
        return aggrsToRes(aggr, diag);
    }
}
