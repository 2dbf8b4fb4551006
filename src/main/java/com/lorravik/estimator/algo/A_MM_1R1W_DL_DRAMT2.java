/*
 * Generates candidate MM_1R1W_DL_DRAMT2 macros for a request context, grouped by latency, and
 * caches the result per context. getMacros first asks the runner whether this algorithm is
 * allowed, then reads the cache, whose loader applies any mode configuration filter and merge
 * before calling genMacrosByStriding. That method strides bank word widths and splits the words
 * into n full banks plus r remainder banks. For each stored-bit width it builds closures that
 * combine sub-macros from the A_CM_1R1W1p, A_CM_1RW and A_CM_1R1W algorithms in a full cross
 * product. Closure building and closure running are two separate phases on a private thread pool,
 * and per-thread aggregators are merged at the end.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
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

public final class A_MM_1R1W_DL_DRAMT2 extends AlgoBase<MM_1R1W_DL_DRAMT2> {
    private final static Logger L
        = LoggerFactory.getLogger(A_MM_1R1W_DL_DRAMT2.class);
    
    /**
     * Levels are read once at class load, so a logger level changed later does not switch tracing
     * or debug summaries on or off here.
     */
    private final static boolean trace = L.isTraceEnabled();
    private final static boolean debug = L.isDebugEnabled();
    
    /**
     * Keyed by the full request context; a second request with an equal context gets the stored
     * result without regenerating.
     */
    private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>>> mem;
    /**
     * Sub-algorithm instances are looked up by name from the runner once, in the runner
     * constructor, and are shared by every generation thread.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE, A_CM_1RW_INSTANCE, A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the sub-algorithm references null; only the runner constructor wires
     * them up for getMacros.
     */
    public A_MM_1R1W_DL_DRAMT2() {
        super();
        mem = null;
        A_CM_1R1W1p_INSTANCE = null;
        A_CM_1RW_INSTANCE = null;
        A_CM_1R1W_INSTANCE = null;
     }

    public A_MM_1R1W_DL_DRAMT2(final AlgoRunner algoRunner) {
        super(algoRunner);

        // The loader runs once per distinct context that is missing from the cache.
        mem = this.algoRunner.newCache("A_MM_1R1W_DL_DRAMT2",false,new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>>>() {
                public RV<HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>> load(AlgoContext ax) {
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
                    if(ac != null) {
                        // A config that rejects the context yields an empty latency map tagged
                        // ALGO_CONFIG_FILTERED, and that empty result is what gets cached.
                        if(!ac.algoContextOk(ax)) {
                            return RV.of(new HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        }
                        // Generation uses the context after the config has merged its settings
                        // into it, not the caller's original one.
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax); 
                }
            });

        A_CM_1R1W1p_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W1p");
        A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
        A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
    }

    @Override protected AlgoProps algoProps() {
        final String name = "A_MM_1R1W_DL_DRAMT2";
        final PortCapability pc = PortCapability.portCap("1R1W");
        final List<String> tags = Utils.arrList("DL","PSEUDO");
        final List<String> deps = Utils.<String>arrList("A_CM_1R1W1p","A_CM_1RW","A_CM_1R1W");
        // Four entries, one for each sub-macro type built in the closures; the first, 1R1W1p,
        // carries the BASE role and the other three are UNDEFINED.
        final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W1p",new Roles("BASE")),new TypeProps("1RW",new Roles("UNDEFINED")),new TypeProps("1R1W",new Roles("UNDEFINED")),new TypeProps("1R1W",new Roles("UNDEFINED")));
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
    }

    public  RV<HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>> getMacros(AlgoContext ax) {
        // A diag that is not empty means the runner refuses this request; that diag is returned
        // with an empty map, and the cache is never consulted or filled.
        Diag allowed = algoRunner.isAllowed(ax,this);
        if(!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>(),allowed);
        }
        return mem.getUnchecked(ax);
    }
    
    private RV<HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>> genMacrosByStriding(final AlgoContext _ax) {
        // The pool and its thread count come together because the per-thread state in the inner
        // method is sized by that count.
        final Utils.Pair<ExecutorService,Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = _pair.first();
        final int nt = _pair.second();

        try {
            final RV<HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>> ret = genMacrosByStriding(_ax,es,nt);
            return ret;
        }catch(Exception e) {
            // Checked exceptions from the futures are rethrown unchecked; the finally block still
            // shuts the pool down whether generation succeeds or fails.
            throw Throwables.propagate(e);
        }finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency,List<MM_1R1W_DL_DRAMT2>>> genMacrosByStriding(final AlgoContext _ax,final ExecutorService _es,final int _nt) throws Exception {
        final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;
        // Property function from the context's criteria object, passed to every addToAggr call to
        // rank the built macros.
        final fn1<Object,MM_1R1W_DL_DRAMT2> _propfn = _ax.c.<MM_1R1W_DL_DRAMT2>getPropFn(null,true);
        
        
        // Global aggregator, keyed by latency; it is filled only by the final merge of the
        // per-thread maps.
        final HashMap<Latency,Aggregator<MM_1R1W_DL_DRAMT2>> _aggr = Utils.<Latency,Aggregator<MM_1R1W_DL_DRAMT2>>newHashMap();
        final Diag _diag = Diag.NEW_EMPTY();

        // One aggregator, diag and worst-value slot per pool thread, indexed by the thread index
        // the run phase gives to each closure.
        final List<HashMap<Latency,Aggregator<MM_1R1W_DL_DRAMT2>>> _aggrs = Utils.newArrList(_nt);
        for(int i = 0; i < _nt; i++)
            _aggrs.add(new HashMap<Latency,Aggregator<MM_1R1W_DL_DRAMT2>>());
        final List<Diag> _diags = Utils.newArrList(_nt);
        for(int i = 0;i  < _nt ; i++)
            _diags.add(Diag.NEW_EMPTY());
        final List<Object> _worstPropVals = Utils.newArrList(_nt);
        for(int i = 0; i < _nt; i++)
            _worstPropVals.add(_ax.c.propMaxVal());

        final List<fn1<Void,Integer>> _closures = Utils.newArrList();
        final List<Future<RV<List<fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
        // The loop body runs exactly once.
        for(int rep = 0; rep < 1; rep++) {
            final WordsStrider wb_s = new WordsStrider(1024,w,1024);
            final RV<List<Words>> wb_strides =  algoRunner.getStriderFactory().<Words>getAllStrides(wb_s);
            _diag._addAll(wb_strides.diag());

            for(final Words wb : wb_strides.rv()) {
                // With floor and ceil dividing by wb with rounding, w=5000 and wb=1024 give n=4,
                // wp=4096, wr=904 and r=1, so numBanks=5 and p is the tag width for 5 banks.
                final BankCount n = AlgoUtils.<MM_1R1W_DL_DRAMT2>bank_count(ArithUtils.<Words>floor(w,wb));

                final Words wp = ArithUtils.mult(wb,n);

                final Words wr = ArithUtils.<Words,Words>sub(w,wp);
                final BankCount r = AlgoUtils.<MM_1R1W_DL_DRAMT2>bank_count(ArithUtils.<Words>ceil(wr,wb));


                final Bits p = AlgoUtils.<BankCount>TAG_BITS(ArithUtils.<BankCount,BankCount>add(n,r));

                final NumBanks numBanks = new NumBanks(ArithUtils.<BankCount,BankCount>add(n,r));

                // Bank counts the context's constraint rejects are skipped before any work is
                // submitted; only the diag records them.
                if(!_ax.bcl.accepts(numBanks)) {
                    _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                

                // First phase: this task only builds closures for one wb and does not run them, so
                // sub-macro lookups happen later, in the run phase.
                _futs.add(_es.<RV<List<fn1<Void,Integer>>>>submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                    public RV<List<fn1<Void,Integer>>> call() {
                        final List<fn1<Void,Integer>> _closures = Utils.newArrList();
                        final Diag _diag = Diag.NEW_EMPTY();
                
                        // Only the first matching protection counts, checked in the order ECC,
                        // HEC, QEC, OEC, then parity; parity adds a single bit (64 becomes 65) and
                        // no protection keeps b.
                        final BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? ArithUtils.<Bits,Bits>add(b,AlgoUtils.ECC_BITS(b)).getValue() : _ax.ecc.hasHEC() ? ArithUtils.<Bits,Bits>add(b,AlgoUtils.HEC_BITS(b)).getValue() : _ax.ecc.hasQEC() ? ArithUtils.<Bits,Bits>add(b,AlgoUtils.QEC_BITS(b)).getValue() : _ax.ecc.hasOEC() ? ArithUtils.<Bits,Bits>add(b,AlgoUtils.OEC_BITS(b)).getValue() : _ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
                
                        final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
                        _diag._addAll(bP_strides.diag());
                
                        for(final Bits bP : bP_strides.rv()) {                
                            _closures.add(new fn1<Void,Integer>() { public Void invoke(final Integer _tidx) {
                        
                                //Pick best metric values locally and find best only globally
                                final HashMap<Latency,Aggregator<MM_1R1W_DL_DRAMT2>> _aggr = _aggrs.get(_tidx);
                                final Diag _diag = _diags.get(_tidx);
                                final Object _worstPropVal = _worstPropVals.get(_tidx);
                                // Reset for every bP closure, then threaded through the four type
                                // lookups so each pruning call sees the value left by the types
                                // before it.
                                Object _bPVTNow = _ax.c.propZeroVal();

                                // Built only when debug logging is on; trace messages otherwise
                                // print an empty stride.
                                String stride = "";
                                if(debug) {
                                    stride = Utils.summaries(f, w, b, wb, bP, n, wp, wr, r, p, numBanks).toString();
                                    L.debug("Generating one stride for params: " + stride);
                                }
        
                                //Number of sub-macros of each type; a count of 0 means the type is absent
                                final int type1_n = 1;
                                HashMap<Latency,List<MacroLike>> type1_s = null;
                                if(type1_n != 0) {
                                    // Type 1 covers the wp words of the n full banks, and n is
                                    // passed along as well.
                                    final RV<HashMap<Latency,List<MacroLike>>> res = A_CM_1R1W1p_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wp,bP,n,MM_1R1W_DL_DRAMT2.type1_roles));
                                    type1_s = res.rv();
                                    if(_efopt) {
                                        // With efopt, candidate lists are pruned against this
                                        // thread's worst value, and the returned value replaces
                                        // the running one.
                                        final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = A_MM_1R1W_DL_DRAMT2.this.removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type1_s,type1_n);
                                        type1_s = pair.first();
                                        _bPVTNow = pair.second();
                                    }
                                    _diag._addAll(res.diag());
                                } else {
                                    final List<MacroLike> singles = Utils.<MacroLike>newArrList(1);
                                    singles.add(null);
                                    type1_s = Utils.hashMap(Latency.ZERO,singles);
                                }
                                // An empty candidate map for any type means no combination can be
                                // formed, so the closure stops before asking for the later types.
                                if(type1_s.size() == 0) {
                                    if(trace)
                                        L.trace("Constructed 0 new macros for stride " + stride);
                                    return null;
                                } else {
                                    if(trace)
                                        L.trace("Constructed type1_s " + type1_s.size());
                                }

                                // The remainder count decides whether a remainder sub-macro is
                                // needed at all.
                                final int type2_n = r.intValue();
                                HashMap<Latency,List<MacroLike>> type2_s = null;
                                if(type2_n != 0) {
                                    // Type 2 is sized to the wr leftover words only.
                                    final RV<HashMap<Latency,List<MacroLike>>> res = A_CM_1RW_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wr,bP,MM_1R1W_DL_DRAMT2.type2_roles));
                                    type2_s = res.rv();
                                    if(_efopt) {
                                        final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = A_MM_1R1W_DL_DRAMT2.this.removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type2_s,type2_n);
                                        type2_s = pair.first();
                                        _bPVTNow = pair.second();
                                    }
                                    _diag._addAll(res.diag());
                                } else {
                                    final List<MacroLike> singles = Utils.<MacroLike>newArrList(1);
                                    singles.add(null);
                                    type2_s = Utils.hashMap(Latency.ZERO,singles);
                                }
                                if(type2_s.size() == 0) {
                                    if(trace)
                                        L.trace("Constructed 0 new macros for stride " + stride);
                                    return null;
                                } else {
                                    if(trace)
                                        L.trace("Constructed type2_s " + type2_s.size());
                                }

                                final int type3_n = 1;
                                HashMap<Latency,List<MacroLike>> type3_s = null;
                                if(type3_n != 0) {
                                    // Type 3 is one wb-word block at the full stored-bit width bP.
                                    final RV<HashMap<Latency,List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wb,bP,MM_1R1W_DL_DRAMT2.type3_roles));
                                    type3_s = res.rv();
                                    if(_efopt) {
                                        final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = A_MM_1R1W_DL_DRAMT2.this.removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type3_s,type3_n);
                                        type3_s = pair.first();
                                        _bPVTNow = pair.second();
                                    }
                                    _diag._addAll(res.diag());
                                } else {
                                    final List<MacroLike> singles = Utils.<MacroLike>newArrList(1);
                                    singles.add(null);
                                    type3_s = Utils.hashMap(Latency.ZERO,singles);
                                }
                                if(type3_s.size() == 0) {
                                    if(trace)
                                        L.trace("Constructed 0 new macros for stride " + stride);
                                    return null;
                                } else {
                                    if(trace)
                                        L.trace("Constructed type3_s " + type3_s.size());
                                }

                                final int type4_n = 2;
                                HashMap<Latency,List<MacroLike>> type4_s = null;
                                if(type4_n != 0) {
                                    // Type 4 uses tag width p instead of bP, and two of them are
                                    // built into each macro.
                                    final RV<HashMap<Latency,List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f,wb,p,MM_1R1W_DL_DRAMT2.type4_roles));
                                    type4_s = res.rv();
                                    if(_efopt) {
                                        final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = A_MM_1R1W_DL_DRAMT2.this.removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type4_s,type4_n);
                                        type4_s = pair.first();
                                        _bPVTNow = pair.second();
                                    }
                                    _diag._addAll(res.diag());
                                } else {
                                    final List<MacroLike> singles = Utils.<MacroLike>newArrList(1);
                                    singles.add(null);
                                    type4_s = Utils.hashMap(Latency.ZERO,singles);
                                }
                                if(type4_s.size() == 0) {
                                    if(trace)
                                        L.trace("Constructed 0 new macros for stride " + stride);
                                    return null;
                                } else {
                                    if(trace)
                                        L.trace("Constructed type4_s " + type4_s.size());
                                }


                                // Every combination across all latency groups is built, so the
                                // macro count is the product of the four candidate list sizes;
                                // e.g. 3, 1, 2 and 2 entries give 12 macros.
                                for(final List<MacroLike> type1_l : type1_s.values())
                                    for(final MacroLike type1 : type1_l)
                                        for(final List<MacroLike> type2_l : type2_s.values())
                                            for(final MacroLike type2 : type2_l)
                                                for(final List<MacroLike> type3_l : type3_s.values())
                                                    for(final MacroLike type3 : type3_l)
                                                        for(final List<MacroLike> type4_l : type4_s.values())
                                                            for(final MacroLike type4 : type4_l) {
                                                                final MM_1R1W_DL_DRAMT2 macro = new MM_1R1W_DL_DRAMT2(algoRunner,_ax,f,w,b,wb,bP,n,wp,wr,r,p,numBanks
                                                       ,type1,type1_n,type2,type2_n,type3,type3_n,type4,type4_n
                                                       );
                                                                // Writes only into this thread's slot, chosen by
                                                                // _tidx.
                                                                A_MM_1R1W_DL_DRAMT2.<MM_1R1W_DL_DRAMT2>addToAggr(_ax,_aggr,macro,_propfn,_worstPropVals,_tidx);
                                                            }
                                return null;
                            }});
                        } 
                        return RV.<List<fn1<Void,Integer>>>of(_closures,_diag);
                    }}));
                }
            }
        // Waits on phase-one tasks in submission order; a failed task makes get throw, which
        // aborts generation. Removing each future drops its reference once its closures are taken.
        final Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator();
        while(iter.hasNext()) {
            final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            _closures.addAll(fut.get().rv());
            // A second get on a finished future returns the same result, so closures and diag come
            // from one run.
            _diag._addAll(fut.get().diag());
        } 
        
        // Round-robin split: with 7 closures and 3 threads, lists 0, 1 and 2 get closures {0,3,6},
        // {1,4} and {2,5}.
        final List<List<fn1<Void,Integer>>> lClosures = Utils.<List<fn1<Void,Integer>>>newArrList(_nt);
        int k = 0;
        for(int i = 0; i < _nt; i++)
            lClosures.add(new ArrayList<fn1<Void,Integer>>());
        for(final fn1<Void,Integer> c : _closures) {
            lClosures.get(k).add(c);
            k = (k+1)%_nt;
        }

        
        final List<Future<Void>> futs = Utils.newLinkedList();
        for(int i = 0; i  < _nt; i++) {
            // Each run task has a fixed index, so every per-thread slot is touched by just one
            // task and needs no locking.
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            futs.add(_es.<Void>submit(new Callable<Void>() {
                public Void call() {
                    for(final fn1<Void,Integer> c : cs)
                        c.invoke(tidx);
                    return null;
                }
            }));
        }
        // All run tasks must finish before the merge below reads the per-thread aggregators and
        // diags.
        final Iterator<Future<Void>> iter1 = futs.iterator();
        while(iter1.hasNext()) {
            final Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        //Merge the thread local aggregates into one
        for(final HashMap<Latency,Aggregator<MM_1R1W_DL_DRAMT2>> _a : _aggrs)
            A_MM_1R1W_DL_DRAMT2.<MM_1R1W_DL_DRAMT2>addToAggr(_ax,_aggr,_a);

        for(final Diag _d : _diags)
            _diag._addAll(_d);

        // Converts the merged aggregators into the latency-to-macro-list result along with all
        // collected diagnostics.
        return A_MM_1R1W_DL_DRAMT2.<MM_1R1W_DL_DRAMT2>aggrsToRes(_aggr,_diag);
    }
}
