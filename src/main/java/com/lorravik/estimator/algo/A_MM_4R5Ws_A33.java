/*
 * Builds and caches candidate MM_4R5Ws_A33 macros for an AlgoContext by walking combinations of
 * bank counts, bit widths and word arrays, and combining five groups of 1R1W sub-macros taken from
 * the A_CM_1R1W algorithm instance. getMacros checks the runner's permission first, then reads a
 * cache whose loader applies the mode's AlgoConfig filter and merge before calling
 * genMacrosByStriding. Generation runs in two phases on a pool created for each call. In the first
 * phase, one task per accepted bank count enumerates the inner strides and returns closures. In
 * the second, those closures are dealt round-robin to numThreads workers, each writing only to its
 * own aggregator, Diag and worst-property slot by thread index, and the per-thread results are
 * merged at the end.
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

/**
 * Algorithm whose candidates are each built from one element of each of five sub-macro groups, all
 * supplied by the A_CM_1R1W instance declared as its dependency.
 */
public final class A_MM_4R5Ws_A33 extends AlgoBase<MM_4R5Ws_A33> {

    // @formatter:off
    private static final Logger L            = LoggerFactory.getLogger(A_MM_4R5Ws_A33.class);
    /**
     * Read once when the class loads, so a later change of log level does not switch these guarded
     * trace or debug blocks on or off.
     */
    private static final boolean trace       = L.isTraceEnabled();
    private static final boolean debug       = L.isDebugEnabled();
    /**
     * Maps each requested context to its generated result, including empty filtered results; it is
     * null when the instance is built with the no-argument constructor.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R5Ws_A33>>>> mem;
    /**
     * Source of every type1 to type5 sub-macro group; it is resolved by name from the runner in
     * the main constructor and is null otherwise.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    // @formatter:on

    public A_MM_4R5Ws_A33() {
        // Leaves the cache and the dependency unset, so getMacros and generation need an instance
        // built with an AlgoRunner.
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_4R5Ws_A33(AlgoRunner algoRunner) {
        super(algoRunner);
        // The loader runs on a cache miss, and whatever it returns, including a filtered empty
        // result, is stored under the context that was asked for.
        mem = this.algoRunner.newCache("A_MM_4R5Ws_A33", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R5Ws_A33>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_4R5Ws_A33>>> load(AlgoContext ax) {
                        // The config is chosen by mode, a and rdepth; when none exists the context
                        // is passed to generation unchanged.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            // A context the config rejects yields an empty map carrying
                            // ALGO_CONFIG_FILTERED, with no generation.
                            if (!ac.algoContextOk(ax))
                                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            // Generation sees the merged context, but the cache entry stays keyed
                            // by the caller's original context.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return A_MM_4R5Ws_A33.this.genMacrosByStriding(ax);
                    }
                });

        // Looked up at construction, so the runner must already be able to supply the A_CM_1R1W
        // instance named in the deps list below.
        A_CM_1R1W_INSTANCE = this.algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        // @formatter:off
        String name = "A_MM_4R5Ws_A33";
        // The port capability, tags, dependency list and five 1R1W type entries describe this
        // algorithm to the runner; the true flag is passed through as given.
        PortCapability pc = PortCapability.portCap("4R5Ws");
        List<String> tags = Utils.arrList("RL");
        List<String> deps = Utils.arrList("A_CM_1R1W");
        // Five entries, in the order two BASE, one UNDEFINED and two MT, matching the count of
        // 1R1W groups drawn during generation.
        List<TypeProps> typeProps = Utils.arrList(
                new TypeProps("1R1W",new Roles("BASE")),
                new TypeProps("1R1W",new Roles("BASE")),
                new TypeProps("1R1W",new Roles("UNDEFINED")),
                new TypeProps("1R1W",new Roles("MT")),
                new TypeProps("1R1W",new Roles("MT"))
        );
        return new AlgoProps(name,pc,true,tags,deps,typeProps);
        // @formatter:on
    }

    @Override
    public RV<HashMap<Latency, List<MM_4R5Ws_A33>>> getMacros(AlgoContext ax) {
        // The permission check runs on every call and is never cached, so a disallowed context
        // returns an empty map with the runner's Diag even when a cached result exists.
        Diag allowed = this.algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing())
            return RV.of(new HashMap<>(), allowed);
        // getUnchecked loads on a miss and wraps any unchecked failure from the loader in Guava's
        // unchecked exception.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_4R5Ws_A33>>> genMacrosByStriding(AlgoContext ax) {
        // A fresh executor is created for each cache miss; the pair also gives the thread count
        // that sizes the per-thread state.
        Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es  = pair.first();
        final int             numThreads = pair.second();
        try {
            RV<HashMap<Latency, List<MM_4R5Ws_A33>>> ret = genMacrosByStriding(ax,es,numThreads);
            return ret;
        }catch(Exception e) {
            // Guava's propagate rethrows runtime exceptions and errors as they are and wraps
            // checked ones, such as an ExecutionException from a future, in a RuntimeException.
            throw Throwables.propagate(e);
        }finally {
            // The pool is shut down whether generation succeeds or throws.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_4R5Ws_A33>>> genMacrosByStriding(final AlgoContext ax,final ExecutorService es,final int numThreads) throws Exception {
        //@formatter:off
        final     Frequency f     = ax.f;              // Frequency of operation
        final     Words     w     = ax.w;              // Width of memory
        final     Bits      b     = ax.b;              // Bit-width of the memory
        final     boolean   efopt = ax.efopt;          // Optimize by evaluation function ?

        // Property function handed to each aggregator insertion to rank the macros built.
        final    Utils.fn1<Object,MM_4R5Ws_A33> propfn = ax.c.<MM_4R5Ws_A33>getPropFn(null,true);

        // Final merged aggregator, filled only after every worker has finished.
        final    HashMap<Latency,Aggregator<MM_4R5Ws_A33>>         aggr       = Utils.newHashMap();
        final    Diag                                              diag       = Diag.NEW_EMPTY();
        // Each worker owns the slot at its thread index, so it writes to its aggregator without
        // sharing maps with other workers.
        final    List<HashMap<Latency,Aggregator<MM_4R5Ws_A33>>>   threadAggrs= Utils.newArrList(numThreads); for(int i=0;i<numThreads;i++) threadAggrs.add(new HashMap());
        final    List<Diag>                                        threadDiags= Utils.newArrList(numThreads); for(int i=0;i<numThreads;i++) threadDiags.add(Diag.NEW_EMPTY());
        // Every slot starts at the property's maximum value, the starting point used when pruning
        // sub-macro groups.
        final    List<Object>                                      worstPropVals = Utils.newArrList(numThreads); for(int i=0;i<numThreads;i++) worstPropVals.add(ax.c.propMaxVal());

        final    List<Utils.fn1<Void,Integer>>                     closures = Utils.newArrList();
        // Futures of the first phase; each yields the closures and Diag for one accepted bank
        // count.
        final    List<Future<RV<List<Utils.fn1<Void,Integer>>>>>   strideFuts= Utils.newLinkedList();

        // Runs exactly once; the block only scopes the final values shared by all strides below.
        for(int once=0;once<1;once++) {
            // wPP, fP and bPP are fixed for every stride: wPP comes from w and 18*4 = 72, fP from
            // 2f and 3, and bPP is 144 bits.
            final    Words     wPP   = ArithUtils.ceil(w,ArithUtils.mult(18,4));
            final    Frequency fP    = ArithUtils.ceil(ArithUtils.mult(f,2),3);
            final    Bits      bPP   = AlgoUtils.bits(144);
            // Every macro built here gets a gate count of zero.
            final    Double    gateCount = 0.0;

            // Bank counts n are stepped from 1 up to the context limit returned by bcl.max(0).
            final BankCountStrider  n_s = new BankCountStrider(1,ax.bcl.max(0));
            final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for(final BankCount n : n_strides.rv()) {
                final Bits      p = AlgoUtils.TAG_BITS(n); // Tag bits for n banks, used by type3
                final NumBanks  numBanks = new NumBanks(n);
                // A bank count the limit rejects adds BCL_NEVER_SATISFIED and submits no task, so
                // it contributes no closures.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                } else { strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() { public RV<List<Utils.fn1<Void,Integer>>> call() {
                    final List<Utils.fn1<Void,Integer>> callClosures = Utils.newArrList();
                    final Diag callDiag = Diag.NEW_EMPTY();
                    // The second bank count nP is stepped independently, bounded by bcl.max(1).
                    final BankCountStrider  nP_s = new BankCountStrider(1,ax.bcl.max(1));
                    final RV<List<BankCount>> nP_strides = algoRunner.getStriderFactory().getAllStrides(nP_s);
                    callDiag._addAll(nP_strides.diag());
                    for(final BankCount        nP      : nP_strides.rv()) {
                        // The start width for bit strides is b plus the extra bits of the first
                        // matching code in the order ECC, HEC, QEC, OEC; parity alone adds one
                        // bit, so b = 32 with parity gives 33.
                        final BitsStrider       bP_s      = new BitsStrider((
                                                            (ax.ecc.hasECC()    ? ArithUtils.<Bits>add(b,AlgoUtils.ECC_BITS(b)).getValue() :
                                                                ax.ecc.hasHEC()   ? ArithUtils.<Bits>add(b,AlgoUtils.HEC_BITS(b)).getValue() :
                                                                    ax.ecc.hasQEC()   ? ArithUtils.<Bits>add(b,AlgoUtils.QEC_BITS(b)).getValue() :
                                                                        ax.ecc.hasOEC()   ? ArithUtils.<Bits>add(b,AlgoUtils.OEC_BITS(b)).getValue() :
                                                                            ax.ecc.hasParity()?b.getValue() + 1 :
                                                                                b.getValue()
                                                            )));
                        final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                        callDiag._addAll(bP_strides.diag());
                        for(final Bits             bP      : bP_strides.rv()) {
                            // bPPP is what remains of bP after the fixed 144 bits, so bP = 160
                            // gives 16 bits for type5.
                            final Bits             bPPP  = ArithUtils.sub(bP,bPP); // Bits of bP left after bPP
                            // Word arrays over the n banks are bounded by the same expression used
                            // for wPP.
                            final WordsArrayStrider ws_s = new WordsArrayStrider(n,ArithUtils.ceil(w,ArithUtils.mult(18,4)),ax.bnkt);
                            final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                            callDiag._addAll(ws_strides.diag());
                            for(final WordsArray       ws      : ws_strides.rv()) {
                                // The largest entry of the array is the width used for the type2
                                // and type3 groups.
                                final Words            wP    = ws.max();
                                // Word arrays over the nP banks use a bound from 17w and 72.
                                final WordsArrayStrider wsP_s = new WordsArrayStrider(nP,ArithUtils.ceil(ArithUtils.mult(17,w),ArithUtils.mult(18,4)),ax.bnkt);
                                final RV<List<WordsArray>> wsP_strides = algoRunner.getStriderFactory().getAllStrides(wsP_s);
                                callDiag._addAll(wsP_strides.diag());
                                for(final WordsArray        wsP   : wsP_strides.rv()) {

                                    // Each closure captures one full stride and runs later on a
                                    // worker, reading and writing only the slots at the index it
                                    // is given.
                                    callClosures.add(new Utils.fn1<Void,Integer>() { public Void invoke(final Integer threadIdx) {
                                        final HashMap<Latency,Aggregator<MM_4R5Ws_A33>>  threadAggr = threadAggrs.get(threadIdx);
                                        final Diag              threadDiag = threadDiags.get(threadIdx);
                                        final Object   worstPropVal= worstPropVals.get(threadIdx);

                                        // Figure out types
                                        Object bPVTNow = ax.c.propZeroVal();

                                        // The summary is built only when debug is on; otherwise
                                        // trace messages show an empty stride.
                                        String stride = "";
                                        if (debug) {
                                            stride = Utils.summaries(f,w,b,n,nP,bP,ws,wsP,p,wPP,wP,fP,bPP,bPPP,numBanks,gateCount).toString();
                                            L.debug("Generating one stride for params: " + stride);
                                        }

                                        // List of macros needed for the top-level algorithm
                                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s    = null;
                                        HashMap<Latency,List<MacroLike>>                    type2_s    = null;
                                        HashMap<Latency,List<MacroLike>>                    type3_s    = null;
                                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type4_s    = null;
                                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type5_s    = null;

                                        // Each group block fetches its candidates, prunes them
                                        // when efopt is set, and records the fetch's Diag; the
                                        // else branch uses a single null placeholder under
                                        // Latency.ZERO.
                                        int type1_n = 4; // # of banks of baseline 1R1W memory to use as type1 memory
                                        if (type1_n != 0) { // Macros for type 1
                                            // Type1 takes macro arrays, keyed by lists of
                                            // latencies, for frequency f, the n-bank word array ws
                                            // and width bP.
                                            RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_4R5Ws_A33.type1_roles));
                                            type1_s = rv.rv();
                                            // Pruning drops candidates judged worse given the
                                            // running best value and this thread's worst value,
                                            // using the group's bank count.
                                            if (efopt) { Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n); type1_s=pair.first();bPVTNow=pair.second(); }
                                            threadDiag._addAll(rv.diag());
                                        } else { List<MacroArray<MacroLike>> defaults = Utils.newArrList(1);
                                            defaults.add((MacroArray<MacroLike>)null);
                                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),defaults); }

                                            // An empty group makes the cross product below empty,
                                            // so the closure returns at once without building
                                            // anything.
                                            if (type1_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; };
                                            if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                                        int type2_n = 8; // # of banks of baseline 1R1W memory to use as type2 memory
                                        if (type2_n != 0) { // Macros for type 2
                                            // Type2 takes single macros keyed by one latency, at
                                            // width wP and bP bits.
                                            RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,bP,MM_4R5Ws_A33.type2_roles));
                                            type2_s = rv.rv();
                                            if (efopt) { Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n); type2_s=pair.first();bPVTNow=pair.second(); }
                                            threadDiag._addAll(rv.diag());
                                        } else { List<MacroLike> defaults = Utils.newArrList(1);
                                            defaults.add((MacroLike)null);
                                            type2_s = Utils.hashMap(Latency.ZERO,defaults); }

                                            if (type2_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; };
                                            if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }

                                        int type3_n = 12; // # of banks of baseline 1R1W memory to use as type3 memory
                                        if (type3_n != 0) { // Macros for type 3
                                            // Type3 uses the same width wP but only the tag bits p
                                            // computed for n banks.
                                            RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,p,MM_4R5Ws_A33.type3_roles));
                                            type3_s = rv.rv();
                                            if (efopt) { Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type3_s,type3_n); type3_s=pair.first();bPVTNow=pair.second(); }
                                            threadDiag._addAll(rv.diag());
                                        } else { List<MacroLike> defaults = Utils.newArrList(1);
                                            defaults.add((MacroLike)null);
                                            type3_s = Utils.hashMap(Latency.ZERO,defaults); }

                                            if (type3_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; };
                                            if (trace) { L.trace("Constructed type3_s " + type3_s.size()); }

                                        int type4_n = 4; // # of banks of baseline 1R1W memory to use as type4 memory
                                        if (type4_n != 0) { // Macros for type 4
                                            // Type4 uses the derived frequency fP, the nP-bank
                                            // word array wsP and the fixed 144 bits.
                                            RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(fP,wsP,bPP,MM_4R5Ws_A33.type4_roles));
                                            type4_s = rv.rv();
                                            if (efopt) { Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type4_s,type4_n); type4_s=pair.first();bPVTNow=pair.second(); }
                                            threadDiag._addAll(rv.diag());
                                        } else { List<MacroArray<MacroLike>> defaults = Utils.newArrList(1);
                                            defaults.add((MacroArray<MacroLike>)null);
                                            type4_s = Utils.hashMap(Arrays.asList(Latency.ZERO),defaults); }

                                            if (type4_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; };
                                            if (trace) { L.trace("Constructed type4_s " + type4_s.size()); }

                                        int type5_n = 4; // # of banks of baseline 1R1W memory to use as type5 memory
                                        if (type5_n != 0) { // Macros for type 5
                                            // Type5 matches type4 except that it uses the
                                            // remaining bits bPPP.
                                            RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(fP,wsP,bPPP,MM_4R5Ws_A33.type5_roles));
                                            type5_s = rv.rv();
                                            if (efopt) { Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type5_s,type5_n); type5_s=pair.first();bPVTNow=pair.second(); }
                                            threadDiag._addAll(rv.diag());
                                        } else { List<MacroArray<MacroLike>> defaults = Utils.newArrList(1);
                                            defaults.add((MacroArray<MacroLike>)null);
                                            type5_s = Utils.hashMap(Arrays.asList(Latency.ZERO),defaults); }

                                            if (type5_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; };
                                            if (trace) { L.trace("Constructed type5_s " + type5_s.size()); }


                                        // Construct all macros for all curType_ls
                                        for(final List<MacroArray<MacroLike>> type1_l : type1_s.values()) for(final MacroArray<MacroLike> type1 : type1_l) {
                                            for(final List<MacroLike> type2_l : type2_s.values()) for(final MacroLike type2 : type2_l) {
                                                for(final List<MacroLike> type3_l : type3_s.values()) for(final MacroLike type3 : type3_l) {
                                                    for(final List<MacroArray<MacroLike>> type4_l : type4_s.values()) for(final MacroArray<MacroLike> type4 : type4_l) {
                                                        for(final List<MacroArray<MacroLike>> type5_l : type5_s.values()) for(final MacroArray<MacroLike> type5 : type5_l) {

                                                            MM_4R5Ws_A33 macro = new MM_4R5Ws_A33( algoRunner
                                                                                                 , ax
                                                                                                 , f,w,b,n,nP,bP,ws,wsP,p,wPP,wP,fP,bPP,bPPP,numBanks,gateCount
                                                                                                 , type1,type1_n,type2,type2_n,type3,type3_n,type4,type4_n,type5,type5_n
                                                                                                 );
                                                            // Inserts into this thread's aggregator, passing the
                                                            // whole worstPropVals list with the thread index.
                                                            AlgoBase.<MM_4R5Ws_A33>addToAggr(ax,threadAggr,macro,propfn,worstPropVals,threadIdx);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        return null;
                                    }});
                                }
                            }
                        }
                    }
                    return RV.of(callClosures,callDiag);
                }}));
            }}}

        // Iterate over the futures, retrieve their results, and aggregate the results
        Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = strideFuts.iterator();
        while(iter.hasNext()) {
            Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
            // Each future is dropped from the list once consumed, so the list is empty afterwards.
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Distribute the closures round-robin over the threads
        List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(numThreads);
        // With 5 closures and 2 threads, worker 0 gets closures 0, 2 and 4 and worker 1 gets
        // closures 1 and 3.
        int k = 0;
        for(int i=0; i<numThreads; i++) lClosures.add(new ArrayList());
        for(Utils.fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k++; k = k % numThreads; }

        List<Future<Void>> futs = Utils.newLinkedList();
        for(int i=0; i<numThreads; ++i) {
            final int tidx = i;
            final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
            // One task per index runs its closures in order, so each per-thread slot is touched by
            // only one task.
            futs.add(es.submit(new Callable<Void>() { public Void call() {
                for(Utils.fn1<Void,Integer> c : cs) { c.invoke(tidx); }
                return null;
            }}));
        }

        // Every worker must finish before merging; get rethrows any closure's failure.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while(iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }

        // Merged only after all futures complete, so no worker is still writing to these maps.
        for(HashMap<Latency,Aggregator<MM_4R5Ws_A33>>  threadAggr : threadAggrs) { addToAggr(ax,aggr,threadAggr); }
        for(Diag                    threadDiag : threadDiags) { diag._addAll(threadDiag); }

        // Converts the merged aggregators and collected diagnostics into the latency-keyed result
        // that is cached.
        return aggrsToRes(aggr,diag);
    }

}
