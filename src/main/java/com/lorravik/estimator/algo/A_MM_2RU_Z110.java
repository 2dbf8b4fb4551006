/*
 * Generates and memoizes candidate MM_2RU_Z110 macros for an algorithm context, grouped by
 * latency, by striding over bank count n, per-bank word arrays ws and stored bit width bPrime.
 * getMacros runs the admission check and then reads the cache, whose loader applies any mode
 * config filter or merge before genMacrosByStriding runs. Generation uses a private thread pool in
 * two phases: first one task per bank count builds a closure for every (n, ws, bPrime) point, then
 * the closures are dealt round-robin to nt workers. Each worker writes only to its own aggregator,
 * diagnostic and worst-value slot, and the calling thread merges all slots once every worker is
 * done.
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

//@formatter:off
// dims: f, w, b, n, ws, bPrime, wPrime
public final class A_MM_2RU_Z110 extends AlgoBase<MM_2RU_Z110> 
{
    private static final Logger L = LoggerFactory.getLogger(A_MM_2RU_Z110.class);
    /**
     * The logger level is read once when the class loads, so later level changes do not switch the
     * trace or debug output of this class.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Keyed by the incoming context; each entry holds the per-latency macro lists with their
     * diagnostics. Null when the no-argument constructor is used.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RU_Z110>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves both the cache and the A_CM_1R1W instance null; only the AlgoRunner constructor
     * prepares an instance for generation.
     */
    public A_MM_2RU_Z110() { this.mem = null; this.A_CM_1R1W_INSTANCE = null; }

    public A_MM_2RU_Z110(AlgoRunner algoRunner)
    {
        super(algoRunner);
        this.mem =
            this.algoRunner
                .<AlgoContext, RV<HashMap<Latency, List<MM_2RU_Z110>>>>newCache
                (
                    "A_MM_2RU_Z110", 
                    false,
                    new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RU_Z110>>>>() 
                    {
                        @Override
                        public RV<HashMap<Latency, List<MM_2RU_Z110>>> load(AlgoContext ax)
                        {
                            // The cache key stays the original context even when striding runs on
                            // the merged one.
                            AlgoConfig algoConfig = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                            if (algoConfig != null) 
                            {
                                // A context the config rejects is cached as an empty map with
                                // ALGO_CONFIG_FILTERED. Without a config the context is used
                                // unchanged.
                                if (!algoConfig.algoContextOk(ax))
                                    return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                else
                                    ax = algoConfig.mergedAlgoContext(ax);
                            }
                            return genMacrosByStriding(ax);
                        }
                    }
                );
        // Looked up once here; it must match the A_CM_1R1W dependency declared in algoProps, since
        // every macro is built over its arrays.
        A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps()
    {
        String name = "A_MM_2RU_Z110";
        PortCapability pc = PortCapability.portCap("2RU");
        List<String> tags = Utils.arrList("XR");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2RU_Z110>>> getMacros(AlgoContext ax)
    {
        // Any content in the returned Diag counts as a rejection, so rejected contexts never reach
        // the cache loader and are never cached.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())
            return RV.of(new HashMap<>(), allowed);
        // Failures inside the loader surface here as unchecked exceptions from Guava.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_2RU_Z110>>> genMacrosByStriding(AlgoContext ax)
    {
        // Each cache load gets its own pool; nt is the number of per-thread slots and round-robin
        // lanes used by the overload below.
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try
        {
            RV<HashMap<Latency, List<MM_2RU_Z110>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        }
        catch (Exception e)
        {
            // Checked exceptions from the futures are wrapped in a RuntimeException by Guava;
            // runtime exceptions and errors pass through unchanged. The finally block shuts the
            // pool down in both cases.
            throw Throwables.propagate(e);
        }
        finally 
        {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }
    
    private RV<HashMap<Latency, List<MM_2RU_Z110>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception
    {
        Frequency freq = ax.f;
        Words words = ax.w;
        Bits bits = ax.b;
        boolean efOpt = ax.efopt;
        Utils.fn1<Object,  MM_2RU_Z110> propFn = ax.c.<MM_2RU_Z110>getPropFn(null, true);
        HashMap<Latency, Aggregator<MM_2RU_Z110>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        
        // Slot i of these three lists belongs to worker i alone, so closures update them without
        // locking. The worst values start at ax.c.propMaxVal().
        List<HashMap<Latency, Aggregator<MM_2RU_Z110>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_2RU_Z110>>>newArrList(nt);
        for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<Latency, Aggregator<MM_2RU_Z110>>());
        List<Diag> diags = Utils.<Diag>newArrList(nt);
        for (int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
        List<Object> worstPropVals = Utils.<Object>newArrList(nt);
        for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());
        List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
        
        List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
        for (int pass = 0; pass < 1; ++pass)
        {
            // Bank counts from 1 up to ax.bcl.max(0); strider diagnostics are kept even when no
            // stride is produced.
            final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
            {
                RV<List<BankCount>> rv = algoRunner.getStriderFactory().getAllStrides(nStrider);
                diag._addAll(rv.diag());
                for (int idx = 0; idx < rv.rv().size(); ++idx)
                {
                    final BankCount n = rv.rv().get(idx);
                    // n+1 becomes the number of A_CM_1R1W arrays per macro; for example n=4 gives
                    // a type1Count of 5.
                    final BankCount nPlusOne = ArithUtils.add(n, 1);
                    final NumBanks numBanks = new NumBanks(n);
                    if (!ax.bcl.accepts(numBanks)) 
                    { 
                        // The rejected n is skipped, but the loop still visits the remaining bank
                        // counts.
                        diag._add(Diag.Msg.BCL_NEVER_SATISFIED); // no point striding wrt remaining ruled-out points in n
                        continue;
                    }
                    // Equals 2 × (1535.1794 + 36.50803·(n+1) + 60.721119·b + 1.21992·(n+1)·b +
                    // 0.061526589·b·f), with the requested bits and not the widened width. If D
                    // gives n+1=4, b=32 and f=1000, the sum is 5749.287936 and gateCount is
                    // 11498.575872.
                    final Double gateCount = ArithUtils.mult(2.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(nPlusOne))), ArithUtils.mult(60.721119, AlgoUtils.D(bits))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(nPlusOne)), AlgoUtils.D(bits))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(bits)), AlgoUtils.D(freq))));
                    // Phase-one task: it only enumerates strides and builds closures, so word and
                    // bit striding for different n run in parallel and no macro is built yet.
                    futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>()
                    {
                        @Override public RV<List<fn1<Void, Integer>>> call()
                        {
                            List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
                            Diag diag = Diag.NEW_EMPTY();
                            final WordsArrayStrider wsStrider = new WordsArrayStrider(n, words, ax.bnkt);
                            {
                                RV<List<WordsArray>> rv = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                                diag._addAll(rv.diag());
                                for (int jdx = 0; jdx < rv.rv().size(); ++jdx)
                                {
                                    final WordsArray ws = rv.rv().get(jdx);
                                    // wPrime is the largest word count among the banks of this
                                    // array.
                                    final Words wPrime = ws.max();
                                    // The width to stride from is the data bits plus ECC, HEC, QEC
                                    // or OEC bits, taking the first option present in that order,
                                    // plus one bit for parity, or else the raw bits. For example,
                                    // parity alone on 32 bits gives 33.
                                    final BitsStrider bitsStrider = new BitsStrider
                                        (
                                            ax.ecc.hasECC() ? ArithUtils.add(bits, AlgoUtils.ECC_BITS(bits)).getValue() :
                                            ax.ecc.hasHEC() ? ArithUtils.add(bits, AlgoUtils.HEC_BITS(bits)).getValue() :
                                            ax.ecc.hasQEC() ? ArithUtils.add(bits, AlgoUtils.QEC_BITS(bits)).getValue() :
                                            ax.ecc.hasOEC() ? ArithUtils.add(bits, AlgoUtils.OEC_BITS(bits)).getValue() :
                                            ax.ecc.hasParity() ? bits.getValue() + 1 :
                                            bits.getValue()
                                        );
                                    {
                                        RV<List<Bits>> rv2 = algoRunner.getStriderFactory().getAllStrides(bitsStrider);
                                        diag._addAll(rv2.diag());
                                        for (int kdx = 0; kdx < rv2.rv().size(); ++kdx)
                                        {
                                            final Bits bPrime = rv2.rv().get(kdx);
                                            // Each closure captures one (n, ws, bPrime) point and
                                            // receives the worker index at run time. It touches
                                            // only the slots at that index, so it can run on any
                                            // worker.
                                            closures.add(new fn1<Void, Integer>()
                                            {
                                                @Override public Void invoke(Integer tidx)
                                                {
                                                    HashMap<Latency, Aggregator<MM_2RU_Z110>> aggr = aggrs.get(tidx);
                                                    Diag diag = diags.get(tidx);
                                                    Object worstPropVal = worstPropVals.get(tidx);
                                                    Object bPropValNow = ax.c.propZeroVal();
                                                    // The summary is only built when debug is on, so
                                                    // trace messages otherwise show an empty stride.
                                                    String stride = "";
                                                    if (debug)
                                                    {
                                                        stride = Utils.summaries(freq, words, bits, n, ws, bPrime, wPrime, nPlusOne, numBanks, gateCount).toString();
                                                        L.debug("Generating one stride for params: " + stride);
                                                    }
                                                    final int type1Count = nPlusOne.intValue();
                                                    
                                                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1Map = null;
                                                    if (type1Count != 0)
                                                    {
                                                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.<MacroLike>getMacroArrays(ax.assocFWB_A_CM(freq, ws, bPrime, MM_2RU_Z110.type1_roles));
                                                        type1Map = rv.rv();
                                                        if (efOpt)
                                                        {
                                                            // With efOpt, both the map and bPropValNow are
                                                            // replaced by the values
                                                            // removeWorserTypesNCalcBestPropVal returns for this
                                                            // worker's worst value and type1Count copies.
                                                            Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPropValNow, worstPropVal, type1Map, type1Count);
                                                            type1Map = p1.first();
                                                            bPropValNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    }
                                                    else
                                                    {
                                                        // A zero count yields a single null array under
                                                        // latency [ZERO], so the loop below still builds
                                                        // exactly one macro, with no type1 arrays.
                                                        List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                                                        list.add(null);
                                                        type1Map = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), list);
                                                    }
                                                    // An empty map, from the dependency or after
                                                    // pruning, gives no macros for this point. Null is
                                                    // simply the closure's Void result.
                                                    if (type1Map.size() == 0) 
                                                    {
                                                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                        return null;
                                                    }
                                                    if (trace) L.trace("Constructed type1_s " + type1Map.size());
    
                                                    for (List<MacroArray<MacroLike>> type1_l : type1Map.values())
                                                    {
                                                        // One macro for each array under every latency key.
                                                        // addToAggr also receives the worst-value list and
                                                        // this worker's index.
                                                        for (MacroArray<MacroLike> type1 : type1_l)
                                                        {
                                                            MM_2RU_Z110 macro = new MM_2RU_Z110(algoRunner, ax, freq, words, bits, n, ws, bPrime, wPrime, nPlusOne, numBanks, gateCount, type1, type1Count);
                                                            addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                                                        }
                                                    }
                                                    return null;
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            return RV.of(closures, diag);
                        }
                    }));
                }
            }
        }
        // Futures are drained in submission order; get blocks, and a failed task rethrows as an
        // ExecutionException. Closures and diagnostics are gathered on the calling thread, so
        // these lists are not shared.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> futIter = futs.iterator();
        while (futIter.hasNext())
        {
            Future<RV<List<fn1<Void, Integer>>>> fut = futIter.next(); 
            futIter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
        // Round-robin dealing: with nt=3 and 7 closures, lanes 0, 1 and 2 receive closures
        // {0,3,6}, {1,4} and {2,5}.
        int k = 0;
        for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
        for (final fn1<Void, Integer> closure : closures) 
        { 
            lClosures.get(k).add(closure); 
            k = (k + 1) % nt; 
        }
        List<Future<Void>> voidFuts = Utils.newLinkedList();
        for (int i = 0; i < nt; ++i)
        {
            // The index is fixed per lane, so a given slot is only ever used by one worker.
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            voidFuts.add(es.submit(new Callable<Void>()
            {
                @Override public Void call()
                {
                    for (fn1<Void, Integer> closure : cs) closure.invoke(tidx);
                    return null;
                }
            }));
        }
        // Waits for every worker before merging, since the per-thread aggregators are still being
        // written until then. A worker failure rethrows here.
        Iterator<Future<Void>> voidIter = voidFuts.iterator();
        while (voidIter.hasNext())
        {
            Future<Void> fut = voidIter.next();
            voidIter.remove();
            fut.get();
        }
        // The per-thread results are combined into aggr only after all workers have finished.
        // aggrsToRes then turns the aggregators into the per-latency result.
        for (HashMap<Latency, Aggregator<MM_2RU_Z110>> part : aggrs) addToAggr(ax, aggr, part);
        for (Diag diagPart : diags) diag._addAll(diagPart);
        return aggrsToRes(aggr, diag);
    }

}
