/*
 * Generates candidate MM_1R3W_dp_RL macros for one AlgoContext and caches the result per context.
 * Each macro combines three parts: one A_CM_2RW macro array and two groups of A_CM_2R2W macros.
 * Generation runs on a new thread pool in two phases. First, one task per accepted bank count
 * enumerates word-array and bit-width strides and turns each combination into a closure. Then the
 * closures are spread round-robin over the threads, and each thread builds macros into its own
 * aggregator, diag and worst-property slot, chosen by thread index. Finally these per-thread slots
 * are merged into a single result.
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

public final class A_MM_1R3W_dp_RL extends AlgoBase<MM_1R3W_dp_RL> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W_dp_RL.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Holds one generated result per AlgoContext, filled by the loader set up in the constructor.
     * The no-arg constructor leaves this field and both dependency fields null.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_dp_RL>>>> mem;

    /**
     * Dependency instances are looked up by name from the runner. A_CM_2RW supplies macro arrays
     * for the first part, and A_CM_2R2W supplies macros for the second and third parts.
     */
    private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
    
    public A_MM_1R3W_dp_RL(){
        mem = null;
        A_CM_2RW_INSTANCE = null;
        A_CM_2R2W_INSTANCE = null;
    }

    public A_MM_1R3W_dp_RL(final AlgoRunner algoRunner){
        super(algoRunner);
        // When a context is missing from the cache, the loader first checks for an AlgoConfig. If
        // one exists and rejects the context, an empty map tagged ALGO_CONFIG_FILTERED is cached
        // instead of generating anything. Otherwise the config's merged context drives generation,
        // while the cache key stays the original context.
        mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_dp_RL>>>>newCache("A_MM_1R3W_dp_RL",false,new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_dp_RL>>>>() {
        	@Override
        	public RV<HashMap<Latency, List<MM_1R3W_dp_RL>>> load(AlgoContext ax){
        		AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        		if(ac!=null){
        			boolean b = ac.algoContextOk(ax);
        			if(!b){
        				return RV.<HashMap<Latency, List<MM_1R3W_dp_RL>>>of(new HashMap<Latency, List<MM_1R3W_dp_RL>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
        			}
        			ax=ac.mergedAlgoContext(ax);
        		}
        		return genMacrosByStriding(ax);
	        }
    	});

        // These fields are assigned after the cache is built, but the loader reads them only when
        // it runs.
        A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
        A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");       
    }

    @Override
    protected AlgoProps algoProps(){
        String name = "A_MM_1R3W_dp_RL";
        PortCapability pc = PortCapability.portCap("1R3W");
        List<String> tags = Utils.arrList("RL");
        List<String> deps = Utils.arrList("A_CM_2RW", "A_CM_2R2W");
        List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("2RW", new Roles("BASE")),
                new TypeProps("2R2W", new Roles("UNDEFINED")),
                new TypeProps("2R2W", new Roles("UNDEFINED")));
        return   new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R3W_dp_RL>>> getMacros(AlgoContext ax){
    	// A disallowed context returns an empty map carrying the diag from isAllowed and never
    	// reaches the cache, so rejections are not memoized.
    	Diag allowed = algoRunner.isAllowed(ax, this);
    	if(!allowed.hasNothing()) return RV.<HashMap<Latency, List<MM_1R3W_dp_RL>>>of(new HashMap<Latency, List<MM_1R3W_dp_RL>>(), allowed);
        // With Guava's getUnchecked, an exception thrown by the loader reaches the caller wrapped
        // in an unchecked exception.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1R3W_dp_RL>>> genMacrosByStriding(AlgoContext _ax){
        // Each uncached generation creates its own pool. nt is its thread count and sizes all the
        // per-thread state below.
        Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = _pair.first();
        int nt = _pair.second();

        try{
            RV<HashMap<Latency, List<MM_1R3W_dp_RL>>> ret = genMacrosByStriding(_ax, es, nt);
            return ret;            
        } catch(Exception e) {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones, such as those from Future.get. The finally block shuts the pool down
            // on both the success and failure paths.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1R3W_dp_RL>>> genMacrosByStriding(final AlgoContext _ax,
                                                                          final ExecutorService _es,
                                                                          final int _nt)
    throws Exception
    {
        final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;

        // _propfn scores each macro when addToAggr places it into an aggregator.
        final Utils.fn1<Object, MM_1R3W_dp_RL> _propfn = _ax.c.<MM_1R3W_dp_RL>getPropFn((MM_1R3W_dp_RL)null, 
                                                                                    true);
        
        // _aggr and _diag receive the merged result. The three lists that follow hold one slot per
        // thread index, which the closures pick with the index they are invoked with.
        final HashMap<Latency, Aggregator<MM_1R3W_dp_RL>> _aggr = Utils.newHashMap();
        final Diag _diag = Diag.NEW_EMPTY();
        final List<HashMap<Latency, Aggregator<MM_1R3W_dp_RL>>> _aggrs = Utils.newArrList(_nt);
        for(int i=0; i<_nt; i++)
            _aggrs.add(new HashMap<Latency, Aggregator<MM_1R3W_dp_RL>>());
        
        final List<Diag> _diags = Utils.newArrList(_nt);
        for(int i=0; i<_nt; i++)
            _diags.add(Diag.NEW_EMPTY());

        // Each thread's worst property value starts at propMaxVal. It is read by the efopt pruning
        // and passed to addToAggr together with the thread index.
        final List<Object> _worstPropVals = Utils.newArrList(_nt);
        for(int i=0; i<_nt; i++)
            _worstPropVals.add(_ax.c.propMaxVal());

        final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();
        // This loop body runs exactly once.
        for(int __=0; __<1; __++){
            // Bank counts are enumerated from 1 up to the limit bcl.max(0). Any count that bcl
            // does not accept is skipped and recorded as BCL_NEVER_SATISFIED.
            BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
            final RV<List<BankCount>> n_strides = algoRunner.<BankCount>getStriderFactory().getAllStrides(n_s); 
            _diag._addAll(n_strides.diag());
            for(final BankCount n : n_strides.rv()) {
                // p is derived once per bank count and later serves as the bit width of the third
                // part.
                final Bits p = AlgoUtils.TAG_BITS(n);
                final NumBanks numBanks = new NumBanks(n);

                if(!_ax.bcl.accepts(numBanks)){
                    _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Each task only builds closures and does not generate macros. The closures are
                // gathered once every task finishes, so they can be balanced over the threads.
                _futs.add(_es.<RV<List<Utils.fn1<Void, Integer>>>>submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>(){
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call() {
                        List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
                        Diag _diag = Diag.NEW_EMPTY();
                        // Word arrays are enumerated for this bank count. ws.max() gives wP, the
                        // word width used by the second and third parts, while the first part
                        // receives the whole ws.
                        final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
                        final RV<List<WordsArray>> ws_strides = algoRunner.<WordsArray>getStriderFactory().getAllStrides(ws_s);
                        _diag._addAll(ws_strides.diag());
                        for(final WordsArray ws : ws_strides.rv()) {
                            Words wP = ws.max();
                            // Bit width including the selected error-correction overhead
                            final BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? 
                                                                        ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                                        _ax.ecc.hasHEC() ? 
                                                                        ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                                        _ax.ecc.hasQEC() ? 
                                                                        ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                                        _ax.ecc.hasOEC() ? 
                                                                        ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                                        _ax.ecc.hasParity() ?
                                                                        b.getValue() + 1 :
                                                                        b.getValue()
                                                                    );
                            // The bit strider starts from b plus the selected overhead. With
                            // parity only and b of 32, for example, it is built from 33.
                            final RV<List<Bits>> bP_strides = algoRunner.<Bits>getStriderFactory().getAllStrides(bP_s); 
                            _diag._addAll(bP_strides.diag());
                            for(final Bits bP : bP_strides.rv()){
                                // Each closure covers one (n, ws, bP) combination and receives its
                                // thread index only when it is invoked.
                                _closures.add(new Utils.fn1<Void, Integer>(){
                                    @Override
                                    public Void invoke(final Integer _tidx){
                                        // These locals shadow the outer _aggr and _diag, so every
                                        // write lands in the invoking thread's slot.
                                        HashMap<Latency, Aggregator<MM_1R3W_dp_RL>> _aggr = _aggrs.get(_tidx);
                                        Diag _diag = _diags.get(_tidx);
                                        Object _worstPropVal = _worstPropVals.get(_tidx);
                                        // _bPVTNow starts at propZeroVal and carries the value
                                        // returned by each pruning step into the next one. If
                                        // efopt is off it stays at zero.
                                        Object _bPVTNow = _ax.c.propZeroVal();

                                        String stride = "";
                                        if(debug){
                                            stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        // The part counts are fixed here: 1 for the first part and
                                        // 2 each for the second and third. They are passed to the
                                        // pruning calls and to the macro constructor.
                                        int type1_n = 1;
                                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                        if(type1_n != 0){
                                            // The first part is requested as macro arrays keyed by
                                            // latency lists, built for f, the whole ws, bP and
                                            // type1_roles.
                                            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>  __rv = 
                                            A_CM_2RW_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, ws, bP, MM_1R3W_dp_RL.type1_roles));
                                            type1_s = __rv.rv();
                                            // With efopt, candidates that cannot beat the thread's
                                            // worst value are dropped, and the updated accumulated
                                            // value is returned. Because that value feeds the next
                                            // step, pruning depends on running part 1, then part
                                            // 2, then part 3 in order.
                                            if(_efopt){
                                                Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, 
                                                     /*best*/Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                                                type1_s = __p.first(); 
                                                _bPVTNow = __p.second();
                                            }
                                            _diag._addAll(__rv.diag());
                                        } else {
                                            List<MacroArray<MacroLike>> __l = Utils.newArrList(1);
                                            __l.add(null);
                                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), __l);
                                        }
                                        // An empty map, whether produced by generation or by
                                        // pruning, ends this closure with no macros. The later
                                        // parts are then never requested.
                                        if(type1_s.size() == 0){
                                            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if(trace) L.trace("Constructed type1_s " + type1_s.size());

                                        int type2_n = 2;
                                        HashMap<Latency,List<MacroLike>> type2_s = null;
                                        if(type2_n != 0){
                                            // The second part uses the word width wP and the bit
                                            // width bP.
                                            RV<HashMap<Latency, List<MacroLike>>> __rv =
                                            A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, bP, MM_1R3W_dp_RL.type2_roles));
                                            type2_s = __rv.rv();
                                            if(_efopt){
                                                Utils.Pair<HashMap<Latency, List<MacroLike>>, 
                                                     /*best*/Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                                                type2_s = __p.first(); 
                                                _bPVTNow = __p.second();
                                            }
                                            _diag._addAll(__rv.diag());
                                        } else {
                                            List<MacroLike> __l = Utils.newArrList(1);
                                            __l.add(null);
                                            type2_s = Utils.hashMap(Latency.ZERO, __l);
                                        }
                                        if(type2_s.size() == 0){
                                            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if(trace) L.trace("Constructed type2_s " + type2_s.size());

                                        int type3_n = 2;
                                        HashMap<Latency, List<MacroLike>> type3_s = null;
                                        if(type3_n != 0){
                                            // The third part uses wP with the bank-count bits p
                                            // rather than bP.
                                            RV<HashMap<Latency, List<MacroLike>>> __rv = 
                                            A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, p, MM_1R3W_dp_RL.type3_roles));
                                            type3_s = __rv.rv();
                                            if(_efopt){
                                                Utils.Pair<HashMap<Latency, List<MacroLike>>, 
                                                     /*best*/Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
                                                type3_s = __p.first(); 
                                                _bPVTNow = __p.second();
                                            }
                                            _diag._addAll(__rv.diag());
                                        } else {
                                            List<MacroLike> __l = Utils.newArrList(1);
                                            __l.add(null);
                                            type3_s = Utils.hashMap(Latency.ZERO, __l);
                                        }
                                        if(type3_s.size() == 0){
                                            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                                            return null;
                                        }
                                        if(trace) L.trace("Constructed type3_s " + type3_s.size());

                                        // Every combination across the three parts becomes one
                                        // macro. For example, 2 arrays, 3 second-part macros and 4
                                        // third-part macros yield 24 macros, each added to this
                                        // thread's aggregator.
                                        for(final List<MacroArray<MacroLike>> type1_l : type1_s.values()){
                                        for(final MacroArray<MacroLike> type1 : type1_l){
                                        for(final List<MacroLike> type2_l : type2_s.values()){
                                        for(final MacroLike type2 : type2_l){
                                        for(final List<MacroLike> type3_l : type3_s.values()){
                                        for(final MacroLike type3 : type3_l){
                                             MM_1R3W_dp_RL __m = new MM_1R3W_dp_RL(algoRunner, _ax,
                                                                                f, w, b, n, ws, bP, p, wP, numBanks,
                                                                                type1, type1_n,
                                                                                type2, type2_n,
                                                                                type3, type3_n);
                                             AlgoBase.addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                                        }}}}}}
                                        return null;
                                    }
                                });
                            }
                        }
                        return RV.of(_closures, _diag);
                    }
                }));
            }
        }
        // Futures are consumed in submission order and removed as they go. A failed task surfaces
        // here as an ExecutionException, which is propagated by the caller.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator();
        while(iter.hasNext()){
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            _closures.addAll(fut.get().rv());
            _diag._addAll(fut.get().diag());
        }
        
        // Distribute the closures round-robin over the worker threads
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
        // Closures are dealt out round-robin. With 5 closures and 2 threads, for example, list 0
        // gets closures 0, 2 and 4, and list 1 gets closures 1 and 3.
        int k = 0;
        for(int i=0; i<_nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        for(final Utils.fn1<Void, Integer> c : _closures){
            lClosures.get(k).add(c);
            k = (k+1) % _nt;
        }
        final List<Future<Void>> futs = Utils.newLinkedList();
        // One task is submitted per thread index. Each task runs its list in sequence under that
        // index, so only one task ever uses a given per-thread slot.
        for(int i=0; i<_nt; i++){
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(_es.<Void>submit(new Callable<Void>(){
                @Override
                public Void call(){
                    for(final Utils.fn1<Void, Integer> c : cs)
                        c.invoke(tidx);
                    return null;
                }
            }));
        }
        // Merging waits until every thread task has finished, so no per-thread slot is still being
        // written.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while(iter1.hasNext()){
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }
        // Per-thread aggregators and diags are folded into _aggr and _diag, and aggrsToRes then
        // turns the merged aggregators into the result.
        for(HashMap<Latency, Aggregator<MM_1R3W_dp_RL>> _a : _aggrs){
            addToAggr(_ax, _aggr, _a);
        }
        for(Diag _d : _diags)
            _diag._addAll(_d);
        return aggrsToRes(_aggr, _diag);
    }
}
