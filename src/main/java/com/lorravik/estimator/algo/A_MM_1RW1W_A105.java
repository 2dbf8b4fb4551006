/*
 * Generates candidate MM_1RW1W_A105 macros for an AlgoContext by striding over bank counts, word
 * arrays and padded bit widths, and builds each candidate from sub-macros supplied by the A_CM_1RW
 * and A_CM_1R1W algorithm instances. Results are memoized per context in a cache whose loader
 * first applies any mode-specific AlgoConfig filter and merge. Generation runs in two phases on a
 * fresh thread pool: one task per bank count turns strides into closures, then the closures are
 * dealt round-robin to nt workers. Each worker writes only into its own aggregator, diagnostics
 * and worst-property slot, and these slots are merged at the end into a latency-keyed result.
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

public final class A_MM_1RW1W_A105 extends AlgoBase<MM_1RW1W_A105> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1W_A105.class);

    /**
     * Captured once when the class loads, so changing the log level later has no effect on these
     * flags.
     */
    private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

    /**
     * Keyed by the caller's original AlgoContext, so equal contexts that pass the permission check
     * share one generated result.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW1W_A105>>>> mem;
    /**
     * Looked up by name from the runner; A_CM_1RW supplies the type1 and type2 parts of each
     * candidate and A_CM_1R1W supplies the type3 part.
     */
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE, A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and both dependency instances null; only the runner-taking constructor sets
     * them up.
     */
    public A_MM_1RW1W_A105() {
        this.mem = null;
        this.A_CM_1RW_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1RW1W_A105(AlgoRunner algoRunner) {
        super(algoRunner);

        this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1RW1W_A105>>>>newCache("A_MM_1RW1W_A105", false,

            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW1W_A105>>>>() {

                @Override
                public RV<HashMap<Latency, List<MM_1RW1W_A105>>> load(AlgoContext ax) {

                    // When a config exists for this mode, a and rdepth, a rejected context yields
                    // an empty map tagged ALGO_CONFIG_FILTERED without any generation; otherwise
                    // generation runs on the merged context while the cache entry stays under the
                    // unmerged key.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                        if (!ac.algoContextOk(ax)) {
                            return RV.<HashMap<Latency, List<MM_1RW1W_A105>>>of(new HashMap<Latency, List<MM_1RW1W_A105>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        }
                        ax = ac.mergedAlgoContext(ax);
                    }

                    return genMacrosByStriding(ax);
                }

            });

        // The loader reads these fields only when a load actually runs, which happens after
        // construction, so assigning them after the cache is built is fine.
        this.A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
        this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        // The deps listed here match the two instances fetched in the constructor, and the three
        // TypeProps sit alongside the three part types built in each closure.
        String name = "A_MM_1RW1W_A105";
        PortCapability pc = PortCapability.portCap("1RW1W");
        List<String> tags = Utils.arrList("MT");
        List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
        List<TypeProps> typeProps = Utils.<TypeProps>arrList(
            new TypeProps("1RW", new Roles("BASE")),
            new TypeProps("1RW", new Roles("BASE", "SPARE")),
            new TypeProps("1R1W", new Roles("MT")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RW1W_A105>>> getMacros(AlgoContext ax) {
        // Any diagnostic from the permission check returns an empty map with that diagnostic
        // before the cache is consulted, so a refusal is never memoized.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.<HashMap<Latency, List<MM_1RW1W_A105>>>of(new HashMap<Latency, List<MM_1RW1W_A105>>(), allowed);
        // getUnchecked runs the loader on a miss and rethrows loader failures as unchecked
        // exceptions.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1RW1W_A105>>> genMacrosByStriding(AlgoContext ax) {
        // Each cache miss gets its own pool and thread count; the finally block shuts the pool
        // down even when generation throws, and checked exceptions are rethrown unchecked.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_1RW1W_A105>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch(Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1RW1W_A105>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {

        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;

        final boolean efOpt = ax.efopt;
        // propFn is passed to addToAggr with every candidate.
        final Utils.fn1<Object, MM_1RW1W_A105> propFn = ax.c.<MM_1RW1W_A105>getPropFn(null, true);

        HashMap<Latency, Aggregator<MM_1RW1W_A105>> aggr = Utils.<Latency, Aggregator<MM_1RW1W_A105>>newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // One slot per worker index 0..nt-1; a phase-two task touches only the slot matching its
        // index, so the slots need no locking. Worst values start at propMaxVal.
        final List<HashMap<Latency, Aggregator<MM_1RW1W_A105>>> aggrs = Utils.newArrList(nt); for (int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
        final List<Diag> diags = Utils.newArrList(nt); for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
        final List<Object> worstPropVals = Utils.newArrList(nt); for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

        final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> futs = Utils.newLinkedList();

        // Runs exactly one pass, with pass equal to 0.
        for (int pass = 0; pass < 1; pass++) {

            // Strides bank counts starting at 1, bounded by ax.bcl.max(0).
            BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());

            for(final BankCount n : n_strides.rv()) {
                final Bits p = AlgoUtils.MT_BITS(n);
                final NumBanks numBanks = new NumBanks(new BankCount[]{n});
                // Each count is checked as a one-element NumBanks; rejected counts record
                // BCL_NEVER_SATISFIED and submit no task.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // Computed once per bank count from n, b and f, scaled by 1.3, and shared by every
                // candidate built for this n.
                final Double gateCount = ArithUtils.mult(1.3,ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,ArithUtils.mult(36.50803,AlgoUtils.D(n))),ArithUtils.mult(60.721119,AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f)))) ;

                // Phase one: this task only enumerates strides and packages them as closures plus
                // diagnostics; no macros are built here.
                futs.add(
                es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                    public RV<List<Utils.fn1<Void,Integer>>> call() {

                        // Local to this task and shadows the outer list; the main thread collects
                        // it from the future.
                        final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();

                        Diag diag = Diag.NEW_EMPTY();
                                
                        final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        diag._addAll(ws_strides.diag());

                        for(final WordsArray ws : ws_strides.rv()) {
            		   
                            // wP, the largest entry of ws, sizes the type2 and type3 lookups,
                            // while type1 receives the whole array ws.
                            final Words wP = ws.max();
                            // Only the first true check in order ECC, HEC, QEC, OEC, parity adds
                            // bits; for example, parity alone with b of 32 starts the strider at
                            // 33, and no check at all starts it at b.
                            final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC()?ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue():ax.ecc.hasHEC()?ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue():ax.ecc.hasQEC()?ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue():ax.ecc.hasOEC()?ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue():ax.ecc.hasParity()?b.getValue()+1:b.getValue());
                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());

                            for(final Bits bP : bP_strides.rv()) {

                                // Captures one (n, ws, bP) stride; the worker index arrives only
                                // when phase two invokes it.
                                closures.add(new Utils.fn1<Void,Integer>() {

                                    public Void invoke(Integer threadIdx) {

                                    HashMap<Latency, Aggregator<MM_1RW1W_A105>> aggr = aggrs.get(threadIdx);
                                    Diag diag = diags.get(threadIdx);
                                    Object worstPropVal = worstPropVals.get(threadIdx);

                                    // When efOpt is set, this running value flows through the
                                    // three pruning calls in order, so each type is pruned against
                                    // what the earlier types already contributed.
                                    Object bPVTNow = ax.c.propZeroVal();

                                    String stride = "";
                                    // The summary string is built only when debug logging is on;
                                    // otherwise trace messages show an empty stride.
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }

                                    // type1_n is fixed at 1, so the branch that takes a single
                                    // null part at Latency.ZERO does not run here; the same holds
                                    // for type2 and type3.
                                    int type1_n = 1;
                                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                    if (type1_n != 0) {
                                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.<List<Latency>, MacroArray<MacroLike>>getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1RW1W_A105.type1_roles));
                                        type1_s = rv.rv();
                                        if (efOpt) {
                                            Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                            type1_s = p1.<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>first();
                                            bPVTNow = p1.<Object>second();
                                        }
                                        diag._addAll(rv.diag());
                                    } else {
                                        List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1); l.add(null);
                                        type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.<Latency>asList(Latency.ZERO), l);
                                    }
                                    // An empty part list would make the cross product below empty,
                                    // so returning here skips the remaining dependency lookups for
                                    // this stride.
                                    if (type1_s.size() == 0) {
                                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                        return null;
                                    }
                                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                    int type2_n = 1;
                                    HashMap<Latency, List<MacroLike>> type2_s = null;
                                    if (type2_n != 0) {
                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.<MacroLike>getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1RW1W_A105.type2_roles));
                                        type2_s = rv.rv();
                                        if (efOpt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                            type2_s = p1.<HashMap<Latency, List<MacroLike>>>first();
                                            bPVTNow = p1.<Object>second();
                                        }
                                        diag._addAll(rv.diag());
                                    } else {
                                        List<MacroLike> l = Utils.<MacroLike>newArrList(1); l.add(null);
                                        type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                                    }
                                    if (type2_s.size() == 0) {
                                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                        return null;
                                    }
                                    if (trace) L.trace("Constructed type2_s " + type2_s.size());

                                    int type3_n = 2;
                                    HashMap<Latency, List<MacroLike>> type3_s = null;
                                    if (type3_n != 0) {
                                        // type3 uses p, derived from the bank count, as its bit
                                        // width instead of the padded bP.
                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.<MacroLike>getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1RW1W_A105.type3_roles));
                                        type3_s = rv.rv();
                                        if (efOpt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                            type3_s = p1.<HashMap<Latency, List<MacroLike>>>first();
                                            bPVTNow = p1.<Object>second();
                                        }
                                        diag._addAll(rv.diag());
                                    } else {
                                        List<MacroLike> l = Utils.<MacroLike>newArrList(1); l.add(null);
                                        type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                                    }
                                    if (type3_s.size() == 0) {
                                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                        return null;
                                    }
                                    if (trace) L.trace("Constructed type3_s " + type3_s.size());

                                    // Builds one candidate per combination, so 3 type1 arrays, 2
                                    // type2 macros and 4 type3 macros give 24 constructions, each
                                    // passed to addToAggr with this worker's threadIdx.
                                    for(List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                        for(MacroArray<MacroLike> type1 : type1_l) {
                                            for(List<MacroLike> type2_l : type2_s.values()) {
                                            for(MacroLike type2 : type2_l) {
                                                for(List<MacroLike> type3_l : type3_s.values()) {
                                                    for(MacroLike type3 : type3_l) {
                                                        MM_1RW1W_A105 m = new MM_1RW1W_A105(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                                                        addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                                                    }
                                                }
                                            }
                                            }
                                        }
                                    }
                                    return null;
                                    }
                                });

                            }}
                        return RV.<List<Utils.fn1<Void,Integer>>>of(closures, diag);
                    }

                })
                );

            }
        }

        // Waits for phase-one tasks in submission order; a task failure surfaces from get as an
        // ExecutionException and aborts generation.
        Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = futs.iterator();
        while(iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Deals closures round-robin: with nt of 3 and 7 closures, worker 0 gets closures 0, 3 and
        // 6, worker 1 gets 1 and 4, and worker 2 gets 2 and 5.
        List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.<List<Utils.fn1<Void,Integer>>>newArrList(nt); 
        int k = 0; for (int i=0; i<nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
        for(Utils.fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % nt; }

        List<Future<Void>> futs1 = Utils.newLinkedList();

	// Phase two: one task per slot, and tidx binds the task to that slot regardless of which pool
	// thread runs it.
	for (int i=0; i<nt; i++) {

            final int tidx = i;
	    final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i); 

            futs1.add(
            es.submit(new Callable<Void>() {

                public Void call() {
		    
		    for (Utils.fn1<Void,Integer> c : cs) {
                   	c.invoke(tidx);
                    }	
           	    return null;
                    }
            
            }));

	}

        // Completing every get makes all slot writes visible to this thread before the merge, and
        // rethrows any worker failure.
        Iterator<Future<Void>> iter1 = futs1.iterator();
        while(iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Folds the per-worker aggregators and diagnostics into the shared ones before aggrsToRes
        // builds the latency-keyed result.
        for (HashMap<Latency, Aggregator<MM_1RW1W_A105>> a : aggrs) addToAggr(ax, aggr, a);
        for (Diag d : diags) diag._addAll(d);

        return aggrsToRes(aggr, diag);
    }

}
