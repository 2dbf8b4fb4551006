/*
 * Builds two-port (2RW) composite memory macros of type MM_2RW_RL_DRAMA_1 for a requested
 * AlgoContext, caching one result per context. A cache miss applies any mode-specific AlgoConfig,
 * then enumerates strides over two bank counts m and n and over padded data widths bP. For each
 * stride it asks three child algorithms for four kinds of sub-macros and builds one composite per
 * combination of their results. The work runs on a private thread pool in two phases: per-m tasks
 * first collect closures, then nt workers run them. Each worker writes only to its own aggregator,
 * diagnostics and worst-value slot, and these are merged at the end.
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

public final class A_MM_2RW_RL_DRAMA_1 extends AlgoBase<MM_2RW_RL_DRAMA_1> {
    private static final Logger L=LoggerFactory.getLogger(A_MM_2RW_RL_DRAMA_1.class);
    /**
     * Both log-level flags are read once at class load, so a later change of log level does not
     * turn debug or trace output on or off here.
     */
    private static final boolean trace=L.isTraceEnabled();
    private static final boolean debug=L.isDebugEnabled();
    /**
     * Memoized results keyed by AlgoContext, filled by the CacheLoader set in the AlgoRunner
     * constructor.
     */
    private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2RW_RL_DRAMA_1>>>> mem;
    /**
     * Child algorithms looked up by name from the runner; they supply the 1RW2p, 1RW and 1R1W
     * sub-macros combined below.
     */
    private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
    /**
     * Leaves the cache and all three child handles null; getMacros reads mem, which only the
     * AlgoRunner constructor assigns.
     */
    public A_MM_2RW_RL_DRAMA_1() {
        super();
        this.mem = null;
        A_CM_1RW2p_INSTANCE = null;
        A_CM_1RW_INSTANCE = null;
        A_CM_1R1W_INSTANCE = null;
    }
    public A_MM_2RW_RL_DRAMA_1(final AlgoRunner algoRunner) {
        super(algoRunner);
        mem=this.algoRunner.newCache("A_MM_2RW_RL_DRAMA_1",false,new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2RW_RL_DRAMA_1>>>>(){
            @Override
            public RV<HashMap<Latency,List<MM_2RW_RL_DRAMA_1>>> load(AlgoContext ax){
                // A mode-specific config may exist for this mode, a and rdepth; with none, the
                // context is used as given.
                AlgoConfig ac=ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
                if(ac!=null){
                    // A config that rejects the context yields an empty map tagged
                    // ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
                    if(!ac.algoContextOk(ax)){
                        return RV.of(new HashMap<>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    // The context is replaced by the config's merged version before striding, but
                    // the cache entry stays keyed by the original ax.
                    ax=ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
            }
        });
        A_CM_1RW2p_INSTANCE=algoRunner.getAlgoInstance("A_CM_1RW2p");
        A_CM_1RW_INSTANCE=algoRunner.getAlgoInstance("A_CM_1RW");
        A_CM_1R1W_INSTANCE=algoRunner.getAlgoInstance("A_CM_1R1W");
    }
    /**
     * Declares this algorithm to the runner: its name, the 2RW port capability, its tags, the
     * three child algorithms it depends on, and one TypeProps per sub-macro slot in order type1 to
     * type4. That is why 1R1W appears twice, once for type3 and once for type4.
     */
    @Override protected AlgoProps algoProps() {
        String name="A_MM_2RW_RL_DRAMA_1";
        PortCapability pc=PortCapability.portCap("2RW");
        List<String> tags=Utils.arrList("RL","PSEUDO");
        List<String> deps=Utils.arrList("A_CM_1RW2p","A_CM_1RW","A_CM_1R1W");
        List<TypeProps> typeProps=Utils.arrList(new TypeProps("1RW2p",new Roles("BASE")),new TypeProps("1RW",new Roles("UNDEFINED")),new TypeProps("1R1W",new Roles("UNDEFINED")),new TypeProps("1R1W",new Roles("UNDEFINED")));
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
    }
    @Override public RV<HashMap<Latency,List<MM_2RW_RL_DRAMA_1>>> getMacros(final AlgoContext ax){
        // The permission check runs before the cache lookup, so a disallowed context returns its
        // diagnostics without ever loading or caching a result.
        final Diag allowed=algoRunner.isAllowed(ax,this);
        if(!allowed.hasNothing()){
            return RV.of(new HashMap<>(),allowed);
        }
        return mem.getUnchecked(ax);
    }
    private RV<HashMap<Latency,List<MM_2RW_RL_DRAMA_1>>> genMacrosByStriding(final AlgoContext ax){
        // Each generation gets its own pool and thread count nt, and the finally block shuts the
        // pool down whether generation succeeds or throws.
        final Utils.Pair<ExecutorService,Integer> pair=AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es=pair.first();
        final int nt=pair.second();
        try{
            final RV<HashMap<Latency,List<MM_2RW_RL_DRAMA_1>>> ret=genMacrosByStriding(ax,es,nt);
            return ret;
        }catch(Exception e){
            // Guava's propagate rethrows unchecked exceptions unchanged and wraps checked ones,
            // such as ExecutionException from a failed task, in a RuntimeException, so the cache
            // loader can surface them.
            throw Throwables.propagate(e);
        }finally{
            AlgoRunnerUtils.shutdownPool(es);
        }
    }
    private RV<HashMap<Latency,List<MM_2RW_RL_DRAMA_1>>> genMacrosByStriding(final AlgoContext ax,final ExecutorService es,final int nt) throws java.lang.Exception{
        final Frequency f=ax.f;
        final Words w=ax.w;
        final Bits b=ax.b;
        final boolean efopt=ax.efopt;
        // Property function used by the aggregators to rank generated macros.
        final Utils.fn1<Object,MM_2RW_RL_DRAMA_1> propFn=ax.c.<MM_2RW_RL_DRAMA_1>getPropFn((MM_2RW_RL_DRAMA_1)null,true);
        final HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA_1>> aggr=Utils.newHashMap();
        final Diag diag=Diag.NEW_EMPTY();
        // The per-thread lists below each hold nt slots, and a worker touches only the slot at its
        // own index tidx. Workers therefore never share an aggregator map, diagnostics object or
        // worst-value entry while they run.
        final List<HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA_1>>> aggrs=Utils.newArrList(nt);{
            for(int i=0;i<nt;++i){ aggrs.add(new HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA_1>>());}
        }
        final List<Diag> diags=Utils.newArrList(nt);{
            for(int i=0;i<nt;++i){ diags.add(Diag.NEW_EMPTY());}
        }
        final List<Object> worstPropVals=Utils.newArrList(nt);{
            // Every worker's worst-value slot starts at the property's maximum value.
            for(int i=0;i<nt;++i){ worstPropVals.add(ax.c.propMaxVal());}
        }
        final List<Utils.fn1<Void,Integer>> closures=Utils.newArrList();
        final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> futs=Utils.newLinkedList();
        // This loop runs exactly once (rep takes only the value 0).
        for(int rep=0;rep<1;++rep){
            // Child sub-macros are requested at fP, derived by ArithUtils.mult from f and 2,
            // rather than at the composite's own frequency f.
            final Frequency fP=ArithUtils.mult(f,2);
            // The m strides are bounded by ax.bcl.max(0), and the n strides inside each task by
            // ax.bcl.max(1).
            final BankCountStrider mStrider=new BankCountStrider(1,ax.bcl.max(0));
            final RV<List<BankCount>> mStrides=algoRunner.getStriderFactory().<BankCount>getAllStrides(mStrider);
            diag._addAll(mStrides.diag());
            for(final BankCount m:mStrides.rv()) {
                final Words wP=ArithUtils.ceil(w,m);
                // Phase one submits one task per m value. Each task only enumerates n and bP and
                // packages closures; no child algorithm is called yet.
                futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>(){
                    @Override
                    public RV<List<Utils.fn1<Void,Integer>>> call(){
                        final List<Utils.fn1<Void,Integer>> closures=Utils.newArrList();
                        final Diag diag=Diag.NEW_EMPTY();
                        final BankCountStrider nStrider=new BankCountStrider(1,ax.bcl.max(1));
                        final RV<List<BankCount>> nStrides=algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
                        diag._addAll(nStrides.diag());
                        for(final BankCount n:nStrides.rv()) {
                            final Words wPP=ArithUtils.ceil(wP,n);
                            final Words wPPP=ArithUtils.mult(wPP,n);
                            final Words wPPPP=ArithUtils.mult(wPP,m);
                            final Bits p=AlgoUtils.TAG_BITS(n);
                            final NumBanks numBanks=new NumBanks(ArithUtils.mult(m,n));
                            // A pairing of m and n whose combined NumBanks the bank-count limit
                            // rejects records BCL_NEVER_SATISFIED and produces no closures.
                            if(!ax.bcl.accepts(numBanks)){
                                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                                continue;
                            }
                            // The starting width for the bP strider comes from the first ECC mode
                            // that applies, checked in the order ECC, HEC, QEC, OEC, parity, none.
                            // Each of the four ECC-style modes adds its extra bits via AlgoUtils;
                            // parity adds one bit, so b=32 starts at 33; with none, b is used
                            // unchanged.
                            final BitsStrider bPStrider=new BitsStrider(ax.ecc.hasECC()?ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue():ax.ecc.hasHEC()?ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue():ax.ecc.hasQEC()?ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue():ax.ecc.hasOEC()?ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue():ax.ecc.hasParity()?(b.getValue()+1):b.getValue());
                            final RV<List<Bits>> bPStrides=algoRunner.getStriderFactory().<Bits>getAllStrides(bPStrider);
                            diag._addAll(bPStrides.diag());
                            for(final Bits bP:bPStrides.rv()) {
                                // Each closure captures one (m, n, bP) stride. It receives the
                                // index of the worker that runs it and uses that index to pick its
                                // aggregator, diagnostics and worst value.
                                closures.add(new Utils.fn1<Void,Integer>(){
                                    @Override
                                    public Void invoke(final Integer tidx){
                                        final HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA_1>> aggr=aggrs.get(tidx);
                                        // This local diag shadows the task's diag, so child
                                        // diagnostics land in the worker's own slot.
                                        final Diag diag=diags.get(tidx);
                                        final Object worstPropVal=worstPropVals.get(tidx);
                                        // bPVTNow starts at the property's zero value and is
                                        // threaded through the pruning of each sub-macro type in
                                        // turn, so later types are pruned against the running
                                        // value built from earlier ones.
                                        Object bPVTNow=ax.c.propZeroVal();
                                        String stride="";
                                        // The stride summary is built only when debug logging is
                                        // on; otherwise the trace messages below show an empty
                                        // stride.
                                        if(debug) {
                                            stride=Utils.summaries(f,w,b,m,n,bP,fP,wP,wPP,wPPP,wPPPP,p,numBanks).toString();
                                            L.debug("Generating one stride for params: "+stride);
                                        }
                                        // The type1 count equals m. A count of zero substitutes a
                                        // single null entry under Latency.ZERO, so the nested
                                        // loops still run once for that slot.
                                        final int type1_n=m.intValue();
                                        HashMap<Latency,List<MacroLike>> type1_s=null;
                                        if(type1_n!=0){
                                            final RV<HashMap<Latency,List<MacroLike>>> rv=A_CM_1RW2p_INSTANCE.getMacros(ax.assocFWB_A_CM(fP,wPPP,bP,n,MM_2RW_RL_DRAMA_1.type1_roles));
                                            type1_s=rv.rv();
                                            if(efopt){
                                                // With efopt set, each child result is pruned before
                                                // combining, which can shrink the cross product
                                                // below.
                                                Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1=removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
                                                type1_s=p1.first();bPVTNow=p1.second();
                                            }
                                            diag._addAll(rv.diag());
                                        }else{
                                            final List<MacroLike> list=Utils.<MacroLike>newArrList(1);
                                            list.add(null);
                                            type1_s=Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
                                        }
                                        // An empty result for any type means no combination can
                                        // exist for this stride, so the closure stops before
                                        // querying the remaining types.
                                        if(type1_s.size()==0){
                                            if(trace) L.trace("Constructed 0 new macros for stride "+stride);
                                            return null;
                                        }
                                        if(trace) L.trace("Constructed type1_s "+type1_s.size());
                                        final int type2_n=1;
                                        HashMap<Latency,List<MacroLike>> type2_s=null;
                                        if(type2_n!=0){
                                            // type2 uses the A_CM_1RW child at the same frequency,
                                            // width wPPP and data width bP as type1, without the n
                                            // argument.
                                            final RV<HashMap<Latency,List<MacroLike>>> rv=A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(fP,wPPP,bP,MM_2RW_RL_DRAMA_1.type2_roles));
                                            type2_s=rv.rv();
                                            if(efopt){
                                                Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1=removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
                                                type2_s=p1.first();bPVTNow=p1.second();
                                            }
                                            diag._addAll(rv.diag());
                                        }else{
                                            final List<MacroLike> list=Utils.<MacroLike>newArrList(1);
                                            list.add(null);
                                            type2_s=Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
                                        }
                                        if(type2_s.size()==0){
                                            if(trace) L.trace("Constructed 0 new macros for stride "+stride);
                                            return null;
                                        }
                                        if(trace) L.trace("Constructed type2_s "+type2_s.size());
                                        final int type3_n=1;
                                        HashMap<Latency,List<MacroLike>> type3_s=null;
                                        if(type3_n!=0){
                                            // type3 uses the A_CM_1R1W child with width wPPPP
                                            // instead of wPPP.
                                            final RV<HashMap<Latency,List<MacroLike>>> rv=A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(fP,wPPPP,bP,MM_2RW_RL_DRAMA_1.type3_roles));
                                            type3_s=rv.rv();
                                            if(efopt){
                                                Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1=removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type3_s,type3_n);
                                                type3_s=p1.first();bPVTNow=p1.second();
                                            }
                                            diag._addAll(rv.diag());
                                        }else{
                                            final List<MacroLike> list=Utils.<MacroLike>newArrList(1);
                                            list.add(null);
                                            type3_s=Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
                                        }
                                        if(type3_s.size()==0){
                                            if(trace) L.trace("Constructed 0 new macros for stride "+stride);
                                            return null;
                                        }
                                        if(trace) L.trace("Constructed type3_s "+type3_s.size());
                                        final int type4_n=1;
                                        HashMap<Latency,List<MacroLike>> type4_s=null;
                                        if(type4_n!=0){
                                            // type4 also uses A_CM_1R1W at width wPPPP, but at tag
                                            // width p from TAG_BITS(n) rather than bP.
                                            final RV<HashMap<Latency,List<MacroLike>>> rv=A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(fP,wPPPP,p,MM_2RW_RL_DRAMA_1.type4_roles));
                                            type4_s=rv.rv();
                                            if(efopt){
                                                Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1=removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type4_s,type4_n);
                                                type4_s=p1.first();bPVTNow=p1.second();
                                            }
                                            diag._addAll(rv.diag());
                                        }else{
                                            final List<MacroLike> list=Utils.<MacroLike>newArrList(1);
                                            list.add(null);
                                            type4_s=Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
                                        }
                                        if(type4_s.size()==0){
                                            if(trace) L.trace("Constructed 0 new macros for stride "+stride);
                                            return null;
                                        }
                                        if(trace) L.trace("Constructed type4_s "+type4_s.size());
                                        // Every combination across the four lists becomes one
                                        // composite, so for example 2, 3, 1 and 4 entries across
                                        // all latencies of each type yield 2*3*1*4 = 24 macros for
                                        // this stride.
                                        for(List<MacroLike> type1_l : type1_s.values()) {
                                            for(MacroLike type1 : type1_l) {
                                                for(List<MacroLike> type2_l : type2_s.values()) {
                                                    for(MacroLike type2 : type2_l) {
                                                        for(List<MacroLike> type3_l : type3_s.values()) {
                                                            for(MacroLike type3 : type3_l) {
                                                                for(List<MacroLike> type4_l : type4_s.values()) {
                                                                    for(MacroLike type4 : type4_l) {
                                                                        final MM_2RW_RL_DRAMA_1 macro=new MM_2RW_RL_DRAMA_1(algoRunner,ax,f,w,b,m,n,bP,fP,wP,wPP,wPPP,wPPPP,p,numBanks,type1,type1_n,type2,type2_n,type3,type3_n,type4,type4_n);
                                                                        // aggr here is the worker's own map fetched by tidx,
                                                                        // not the method-level aggr; tidx also tells
                                                                        // addToAggr which worstPropVals slot belongs to this
                                                                        // worker.
                                                                        addToAggr(ax,aggr,macro,propFn,worstPropVals,tidx);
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
                        return RV.of(closures,diag);
                    }
                }));
            }
        }
        // Waits for the phase-one tasks in submission order. A failed task rethrows through get as
        // an ExecutionException, which ends generation. Removing each future drops it from the
        // list once consumed.
        final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter=futs.iterator();
        while(iter.hasNext()){
            final Future<RV<List<Utils.fn1<Void,Integer>>>> fut=iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        // Phase two deals the closures round-robin across nt lists. With nt=3 and 7 closures, list
        // 0 gets closures 0, 3 and 6, list 1 gets 1 and 4, and list 2 gets 2 and 5.
        final List<List<Utils.fn1<Void,Integer>>> lClosures=Utils.newArrList(nt);
        {
            int k=0;
            for(int i=0;i<nt;++i){ lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());}
            for(Utils.fn1<Void,Integer> c : closures) {
                lClosures.get(k).add(c);
                k=(k+1)%nt;
            }
        }
        final List<Future<Void>> futs2=Utils.newLinkedList();{
            // Each worker runs its own list in order, passing its fixed index i as tidx. No two
            // concurrent tasks ever use the same per-thread slot.
            for(int i=0;i<nt;++i){ final int tidx=i; final List<Utils.fn1<Void,Integer>> cs=lClosures.get(i);
                futs2.add(es.submit(new Callable<Void>(){
                    @Override
                    public Void call(){
                        for(Utils.fn1<Void,Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
            }
        }
        // All workers must finish before the per-thread maps are read; a worker failure surfaces
        // here through get.
        final Iterator<Future<Void>> iter1=futs2.iterator();
        while(iter1.hasNext()){
            final Future<Void> fut=iter1.next();
            iter1.remove();
            fut.get();
        }
        // Only after every worker has finished are the per-thread aggregators folded into the
        // single aggr, without locking, followed by each worker's diagnostics.
        for(HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA_1>> aggrOne : aggrs) {
            addToAggr(ax,aggr,aggrOne);
        }
        for(Diag d : diags) {
            diag._addAll(d);
        }
        // Converts the merged per-latency aggregators and collected diagnostics into the returned
        // map of macro lists.
        return AlgoBase.<MM_2RW_RL_DRAMA_1>aggrsToRes(aggr,diag);
    }
}
