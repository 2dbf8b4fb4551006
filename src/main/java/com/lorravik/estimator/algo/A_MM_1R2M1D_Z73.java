/*
 * Builds candidate MM_1R2M1D_Z73 macros for an AlgoContext by walking bank counts, word-array
 * splits and padded bit widths, then pairing two sets of macro arrays taken from the A_CM_1R1W
 * algorithm. Results are cached per context, and on a cache miss a mode config can filter or merge
 * the context before generation starts. Generation runs in two phases on a fresh thread pool.
 * First, one task per accepted bank count turns its strides into deferred closures. Then those
 * closures are dealt round-robin to nt workers, each writing only to its own aggregator, diag and
 * worst-value slot, and the slots are merged at the end.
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

public final class A_MM_1R2M1D_Z73 extends AlgoBase<MM_1R2M1D_Z73> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R2M1D_Z73.class);
    /**
     * Both flags are read once when the class loads, so a log level changed later is not seen by
     * this class.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_1R2M1D_Z73>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and the dependency null, so only the AlgoRunner constructor yields an
	 * instance whose getMacros can run.
	 */
	public A_MM_1R2M1D_Z73() {
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1R2M1D_Z73(AlgoRunner algoRunner) {
        super(algoRunner);
		// The loader runs only for a context not already in the cache, so each distinct context is
		// generated at most once while its entry stays cached.
		this.mem = this.algoRunner.newCache("A_MM_1R2M1D_Z73", false, new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_1R2M1D_Z73>>>>() {
                public RV<HashMap<Latency,List<MM_1R2M1D_Z73>>> load(AlgoContext ax) {
                    // A null config means the context is used unchanged; a context the config
                    // rejects is cached as an empty map carrying ALGO_CONFIG_FILTERED.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
                    if(ac != null) {
                        if(!ac.algoContextOk(ax)) {
                            return RV.of(new HashMap<>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        } else {
                            ax = ac.mergedAlgoContext(ax);
                        }
                    }
                    return genMacrosByStriding(ax);
                }
            });
		// Fetched once at construction and used by every closure; the same name appears in the
		// deps list of algoProps.
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    protected AlgoProps algoProps() {
        String name = "A_MM_1R2M1D_Z73";
        PortCapability pc = PortCapability.portCap("1R2M1D");
        List<String> tags = Utils.arrList("MALLOC");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W",new Roles("BASE")),new TypeProps("1R1W",new Roles("UNDEFINED")));
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
    }

    public RV<HashMap<Latency,List<MM_1R2M1D_Z73>>> getMacros(AlgoContext ax) {
        Diag allowed = algoRunner.isAllowed(ax,this);
        // The permission check runs before the cache lookup, so a disallowed context returns an
        // empty map with the reason and never fills a cache entry.
        if(!allowed.hasNothing()) { return RV.of(new HashMap<>(),allowed); }
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency,List<MM_1R2M1D_Z73>>> genMacrosByStriding(AlgoContext ax) {
        // A new pool is made for each generation; its reported thread count nt sizes the
        // per-thread slots and the worker split below.
        Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency,List<MM_1R2M1D_Z73>>> ret = genMacrosByStriding(ax,es,nt);
            return ret;
        } catch(Exception e) {
            // Guava's propagate rethrows runtime exceptions and errors as they are and wraps
            // checked ones, such as an ExecutionException from a failed future, in a
            // RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // The pool is shut down on success and on failure alike.
            AlgoRunnerUtils.shutdownPool(es);
        }

    }

    private RV<HashMap<Latency,List<MM_1R2M1D_Z73>>> genMacrosByStriding(AlgoContext ax,
            ExecutorService es, int nt) throws Exception {
        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efopt = ax.efopt;
        fn1<Object,MM_1R2M1D_Z73> propFn = ax.c.<MM_1R2M1D_Z73>getPropFn((MM_1R2M1D_Z73) null,true);
        HashMap<Latency,Aggregator<MM_1R2M1D_Z73>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Each list holds one slot per worker index, so closures on different workers never write
        // to the same aggregator, diag or worst-value slot. Worst values start at the property's
        // maximum.
        List<HashMap<Latency,Aggregator<MM_1R2M1D_Z73>>> aggrs = Utils.newArrList(nt);
        for(int i=0;i<nt;i++) { aggrs.add(new HashMap<Latency,Aggregator<MM_1R2M1D_Z73>>()); }
        List<Diag> diags = Utils.newArrList(nt);
        for(int i=0;i<nt;i++) { diags.add(Diag.NEW_EMPTY()); }
        List<Object> worstPropVals = Utils.newArrList(nt);
        for(int i=0;i<nt;i++) { worstPropVals.add(ax.c.<Object>propMaxVal()); }

        List<fn1<Void,Integer>> closures = Utils.newArrList();
        List<Future<RV<List<fn1<Void,Integer>>>>> tasks = Utils.newLinkedList();

        for(int pass=0;pass<1;pass++) {
            // Bank counts are strided from 2, bounded by ax.bcl.max(0).
            BankCountStrider n_s = new BankCountStrider(2,ax.bcl.max(0));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
for(BankCount n : n_strides.rv()) {
            NumBanks numBanks = new NumBanks(n);
            // A count rejected by bcl records a diag and submits no task.
            if(!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }
            // The gate count is 3*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb +
            // 0.061526589bf), computed once per bank count and shared by all of its strides. For
            // example, n=2, b=32 and D(f)=0 give 3*3629.346148 = 10888.04.
            final Double gateCount = ArithUtils.mult(3.0,ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,ArithUtils.mult(36.50803,AlgoUtils.D(n))),ArithUtils.mult(60.721119,AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));
            // Each task only collects closures and its own diag. The per-thread state is not
            // touched until the closures run in the second phase.
            tasks.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                public RV<List<fn1<Void,Integer>>> call() {
                List<fn1<Void,Integer>> closures = Utils.newArrList();
                Diag diag = Diag.NEW_EMPTY();
                 {
                        WordsArrayStrider ws_s = new WordsArrayStrider(n,w,ax.bnkt);
                        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                        diag._addAll(ws_strides.diag());
                        for(WordsArray ws : ws_strides.rv()) {
                            // bPP comes from the largest entry of the words array; bPPP adds ECC
                            // bits to it and is the width requested for the second arrays.
                            final Bits bPP = AlgoUtils.bits(AlgoUtils.lg(ws.max()));
                            final Bits bPPP = ArithUtils.add(bPP,AlgoUtils.ECC_BITS(bPP));

                            // The lower bound for bP uses the first protection mode that is set,
                            // checked in the order ECC, HEC, QEC, OEC, parity, then none. For
                            // example, parity alone with b=32 starts at 33.
                            BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());
                            for(Bits bP : bP_strides.rv()) {

            // The closure defers the costly macro-array lookups. It receives a worker index and
            // reads only that index's slots.
            closures.add(new fn1<Void,Integer>() {
                public Void invoke(Integer tidx) {
                    final HashMap<Latency,Aggregator<MM_1R2M1D_Z73>> aggr = aggrs.get(tidx);
                    final Diag diag = diags.get(tidx);
                    final Object worstPropVal = worstPropVals.get(tidx);

                    // bPVTNow starts at the property's zero value and, when efopt is set, is
                    // updated by each pruning step, so the second pruning sees the value left by
                    // the first.
                    Object bPVTNow = ax.c.<Object>propZeroVal();
                    // The stride summary is built only when debug is on; otherwise the trace
                    // messages show an empty string.
                    String stride = "";
                    if(debug) {
                        stride = Utils.summaries(f,w,b,n,ws,bP,bPP,bPPP,numBanks,gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);
                    }

                    int type1_n = 1;
                    HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s;
                    if(type1_n != 0) {
                        // The first arrays are requested at width bP with type1_roles.
                        RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> res = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_1R2M1D_Z73.type1_roles));
                        type1_s = res.rv();
                        if(efopt) {
                            Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
                            type1_s = pair.first();
                            bPVTNow = pair.second();
                        }
                        diag._addAll(res.diag());
                    } else {
                        List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),list);
                    }
                    // An empty first set ends this stride before the second lookup is made.
                    if(type1_s.size() == 0) {
                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                    } else {
                        if(trace) L.trace("Constructed type1_s " + type1_s.size());
                    }

                    int type2_n = 1;
                    HashMap<List<Latency>,List<MacroArray<MacroLike>>> type2_s;
                    if(type2_n != 0) {
                        RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> res = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bPPP,MM_1R2M1D_Z73.type2_roles));
                        type2_s = res.rv();
                        if(efopt) {
                            Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
                            type2_s = pair.first();
                            bPVTNow = pair.second();
                        }
                        diag._addAll(res.diag());
                    } else {
                        List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                        type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO),list);
                    }
                        if(type2_s.size() == 0) {
                            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                            return null;
                        } else {
                            if(trace) L.trace("Constructed type2_s " + type2_s.size());
                        }
                        // Every first array is paired with every second array across all latency
                        // keys. For example, 3 first arrays and 2 second arrays yield 6 macros.
                        // Each macro goes to this worker's aggregator together with the
                        // worst-value list and tidx.
                        for(List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                        for(MacroArray<MacroLike> type1 : type1_l) {
                        for(List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                        for(MacroArray<MacroLike> type2 : type2_l) {
                            MM_1R2M1D_Z73 m = new MM_1R2M1D_Z73(algoRunner,ax,f,w,b,n,ws,bP,bPP,bPPP,numBanks,gateCount,type1,type1_n,type2,type2_n);
                            addToAggr(ax,aggr,m,propFn,worstPropVals,tidx);
                        }}}}
                        return null;
                }
            });
                                }
                            }
                            return RV.of(closures,diag);
                        }
                        }
                    }));
}
        }
        // Tasks are awaited in submission order. The second get on a finished future returns the
        // same result, and removing each entry drops the list's reference to it.
        Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = tasks.iterator();
        while(iter.hasNext()) {
            Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Spread the closures round-robin over the worker threads
        List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        // For example, nt=3 and 7 closures give workers 0, 1 and 2 the closures {0,3,6}, {1,4} and
        // {2,5}.
        int k = 0;
        for(int i=0;i<nt;i++) { lClosures.add(new ArrayList<fn1<Void,Integer>>()); }
        for(fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }
        List<Future<Void>> futs = Utils.newLinkedList();
        // The same pool runs this phase. Each worker index gets exactly one callable that runs its
        // closures in sequence, so each slot is used by one thread only.
        for(int i=0;i<nt;i++) {
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                public Void call() {
                    for(fn1<Void,Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }

        {
            Iterator<Future<Void>> iter1 = futs.iterator();
            while(iter1.hasNext()) {
                Future<Void> fut = iter1.next();
                iter1.remove();
                // A closure that threw makes get throw an ExecutionException, which ends
                // generation through the outer wrapper.
                fut.get();
            }
        }

        // Per-thread results are merged into the shared aggregator only after all workers have
        // finished, and the per-thread diags follow the task diags.
        for(HashMap<Latency,Aggregator<MM_1R2M1D_Z73>> a : aggrs) {
            addToAggr(ax,aggr,a);
        }
        for(Diag d : diags) { diag._addAll(d); }
        return aggrsToRes(aggr,diag);
    }

}
