/*
 * Generates MM_4K1L_A441 macros by searching over bank counts and WordsArray strides, building
 * each candidate from A_CM_1R1W macro arrays. getMacros checks permission first, then reads a
 * Guava cache; on a miss, its loader applies any ModeConfig filter and runs the stride search. The
 * search runs in two phases on a thread pool made for the call. In the first, one task per bank
 * count lists WordsArray strides and returns closures that have not yet run. In the second, those
 * closures are spread round-robin over nt workers, each filling only its own aggregator, Diag and
 * worst-property slot. The per-worker results are merged after every future has finished.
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

public final class A_MM_4K1L_A441 extends AlgoBase<MM_4K1L_A441> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_4K1L_A441.class);
    private static final boolean trace = L.isTraceEnabled(); 
    private static final boolean debug = L.isDebugEnabled();     

    /**
     * Memoizes the full result per AlgoContext, so a repeated request with an equal context skips
     * the ModeConfig check and the whole search.
     */
    private final Cache<AlgoContext,RV<HashMap<Latency, List<MM_4K1L_A441>>>> mem;

    /**
     * Looked up once at construction and used by every stride closure to fetch 1R1W macro arrays.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Both fields stay null here, and getMacros dereferences mem, so generating macros needs the
     * AlgoRunner constructor.
     */
    public A_MM_4K1L_A441() {super(); mem = null; A_CM_1R1W_INSTANCE = null;} 

    public A_MM_4K1L_A441(AlgoRunner algoRunner) {
        super(algoRunner);        
        this.mem = this.algoRunner.newCache("A_MM_4K1L_A441", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4K1L_A441>>>>(){
            @Override 
            public RV<HashMap<Latency, List<MM_4K1L_A441>>> load(AlgoContext ax) {     
                AlgoConfig ac;
                // When a config exists for this mode, algo and rdepth, a context it rejects yields
                // an empty map tagged ALGO_CONFIG_FILTERED. The cache stores that empty result
                // like any other. An accepted context is replaced by the merged one before
                // striding.
                if ((ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth)) != null) {
                    if (! ac.algoContextOk(ax)) return RV.of(new HashMap<Latency,List<MM_4K1L_A441>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    ax = ac.mergedAlgoContext(ax);
                }
            	return genMacrosByStriding(ax);
            }
        });

        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }
            
    protected @Override AlgoProps algoProps() {        
        String name = "A_MM_4K1L_A441";
        PortCapability pc = PortCapability.portCap("4K1L");
        List<String> tags = Utils.arrList("RL");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W",new Roles("BASE")));                
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
    }

    public @Override RV<HashMap<Latency, List<MM_4K1L_A441>>> getMacros(AlgoContext ax) {
        // Permission is checked before the cache is touched, so a disallowed context returns an
        // empty map carrying the refusal Diag and is never loaded or stored.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (! allowed.hasNothing()) return RV.of(new HashMap<Latency,List<MM_4K1L_A441>>(), allowed);
        // On a miss, getUnchecked runs the loader, and any exception thrown while loading surfaces
        // as Guava's UncheckedExecutionException.
        return mem.getUnchecked(ax); 
    }
    
    private RV<HashMap<Latency, List<MM_4K1L_A441>>> genMacrosByStriding(final AlgoContext ax) {                        
        // Each search gets its own pool and worker count nt. The finally block shuts the pool down
        // whether striding returns or throws.
        Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();

        try {
            RV<HashMap<Latency, List<MM_4K1L_A441>>> ret = genMacrosByStriding(ax,es,nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
            // in a RuntimeException. An example of a checked one is an ExecutionException from
            // Future.get.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }        
    }

    @SuppressWarnings("unchecked")
    private RV<HashMap<Latency, List<MM_4K1L_A441>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception
    {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        
        final Utils.fn1<Object,MM_4K1L_A441> propFn = ax.c.<MM_4K1L_A441>getPropFn((MM_4K1L_A441)null, true);        
        
        HashMap<Latency, Aggregator<MM_4K1L_A441>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        
        // Slot i of strideAggrs, strideDiags and worstPropVals belongs to worker i in phase two,
        // so no two workers write the same slot. The slots are read together only after every
        // worker has finished.
        final List<HashMap<Latency, Aggregator<MM_4K1L_A441>>> strideAggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) strideAggrs.add(new HashMap<Latency, Aggregator<MM_4K1L_A441>>());
        
        final List<Diag> strideDiags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) strideDiags.add(Diag.NEW_EMPTY());

        final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
        // Each worker's worst property value starts at propMaxVal. It is passed with the worker's
        // index to addToAggr, so pruning in one worker reads only that worker's slot.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
                
        List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();        
        List<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideFuts = Utils.newLinkedList();      
        
        for (int pass = 0; pass < 1; pass++) {
            
        // y and yP depend only on w, so they are computed once and captured by every bank count's
        // task and every closure.
        final Bits y = AlgoUtils.bits(AlgoUtils.lg(w));
        final Bits yP = ArithUtils.add(y, AlgoUtils.ECC_BITS(y));
            
        // Phase one enumerates bank counts from a strider built with 4 and ax.bcl.max(0). Each
        // count the limit does not accept adds BCL_NEVER_SATISFIED and is skipped, so gateCount
        // and the task below exist only for accepted counts.
        final BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
        RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());

        for (final BankCount n : n_strides.rv()) {          
            final NumBanks numBanks = new NumBanks(n);
            if (! ax.bcl.accepts(numBanks)) {diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;}
            
            // Gate count estimate fitted over bank count, bits and frequency
            final Double gateCount = ArithUtils.mult(Double.valueOf(2.4), 
                    ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),ArithUtils.mult(Double.valueOf(36.50803),AlgoUtils.D(n))),ArithUtils.mult(Double.valueOf(60.721119),AlgoUtils.D(b))),
                            ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992),AlgoUtils.D(n)),AlgoUtils.D(b))),  
                            ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589),AlgoUtils.D(b)),AlgoUtils.D(f))));
            
            // One task per accepted bank count lists that count's WordsArray strides and returns
            // one closure per WordsArray, leaving macro building to phase two. n, numBanks and
            // gateCount are captured for that count.
            strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                @Override
                public RV<List<Utils.fn1<Void,Integer>>> call() {
                    List<Utils.fn1<Void,Integer>> wsClosures = new ArrayList<Utils.fn1<Void,Integer>>();
                    Diag wsDiag = Diag.NEW_EMPTY();
                    
                    WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                    RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                    wsDiag._addAll(ws_strides.diag());

                    for (final WordsArray ws : ws_strides.rv()) {                                                                                                
                        
                        wsClosures.add(new Utils.fn1<Void,Integer>() {
                            public Void invoke(Integer tidx) {
                                // tidx is the phase-two worker index. The closure uses only that
                                // worker's aggregator, Diag and worst value, plus a bestPropVal
                                // that starts fresh from propZeroVal for each WordsArray.
                                HashMap<Latency, Aggregator<MM_4K1L_A441>> strideAggr = strideAggrs.get(tidx);
                                Diag strideDiag = strideDiags.get(tidx);
                                Object worstPropVal = worstPropVals.get(tidx);
                                Object bestPropVal = ax.c.propZeroVal();

                                String stride = "";
                                if (debug) {stride = Utils.summaries(f,w,b,n,ws,y,yP,numBanks, gateCount).toString(); L.debug("Generating one stride for params: " + stride);}
                                
                                final int type1_n = 1; HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                if (type1_n != 0) {
                                    // Asks A_CM_1R1W for macro arrays for f, this ws and yP with
                                    // type1_roles. The result is keyed by lists of latencies.
                                    RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> macroArrays = 
                                            A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, yP, MM_4K1L_A441.type1_roles));
                                    type1_s = macroArrays.rv();   
                                    // With efopt set, removeWorserTypesNCalcBestPropVal prunes the
                                    // arrays against this worker's current worst value before any
                                    // macro is built.
                                    if (efopt) {
                                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>,Object> p1 = 
                                                removeWorserTypesNCalcBestPropVal(ax.c,bestPropVal,worstPropVal,type1_s,type1_n);
                                        type1_s = p1.first();
                                        bestPropVal = p1.second();
                                    }
                                    strideDiag._addAll(macroArrays.diag());
                                } else {
                                    List<MacroArray<MacroLike>> singleton = Utils.<MacroArray<MacroLike>>newArrList(1);
                                    singleton.add(null);
                                    type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), singleton);
                                }
                                // An empty map means no 1R1W arrays were returned or all were
                                // pruned, so this WordsArray adds no macros. Its diagnostics were
                                // already kept above.
                                if (type1_s.size() == 0) {if (trace) L.trace("Constructed 0 new macros for stride " + stride);  return null;}
                                if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                // Every MacroArray under every latency key becomes one
                                // MM_4K1L_A441. For example, two keys holding three and two arrays
                                // give five macros, each offered to this worker's aggregator.
                                for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                    for (MacroArray<MacroLike> type1 : type1_l) {                                
                                        MM_4K1L_A441 m = new MM_4K1L_A441(algoRunner, ax,
                                                f,w,b,n,ws,y,yP,numBanks,gateCount,type1,type1_n);                                
                                        
                                        addToAggr(ax, strideAggr, m, propFn, worstPropVals, tidx);   
                                    }
                                }
                                return null;
                            }
                        });                        
                    }
                    return RV.of(wsClosures, wsDiag);
                }
            }));
        }
        }
        // Waits on the phase-one futures in submission order, removing each one as it is read. A
        // failed task surfaces from get as an ExecutionException.
        Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = strideFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next(); iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Distribute closures round-robin over the worker threads
        final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.<List<Utils.fn1<Void,Integer>>>newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
        // With nt = 3 and seven closures, worker 0 gets closures 0, 3 and 6; worker 1 gets 1 and
        // 4; worker 2 gets 2 and 5.
        for (Utils.fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k+1)%nt;}
        
        List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
            // Phase two submits one task per worker, which runs its closures in order with its own
            // index, so each slot is used by one thread only.
            futs.add(es.submit(new Callable<Void>() {
                @Override public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
                    return null;
                }
            }));
        }
        // Every worker must finish before the merge below reads their aggregators. get rethrows
        // any failure from a closure.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next(); iter1.remove();
            fut.get();
        }
        
        // Folds the per-worker aggregators and diagnostics into one map and one Diag, in worker
        // order.
        for (HashMap<Latency, Aggregator<MM_4K1L_A441>> strideAggr : strideAggrs) addToAggr(ax, aggr, strideAggr);
        for (Diag d : strideDiags) diag._addAll(d);

        return aggrsToRes(aggr, diag);
    }    
}
