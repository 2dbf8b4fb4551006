/*
 * Builds and caches the composite MM_1RW1W_A107 candidates for one AlgoContext, assembling each
 * candidate from one A_CM_1RW macro array and two A_CM_1R1W macros. A cache loader filters and
 * merges the context through its AlgoConfig, then hands it to a two-phase generator that shares
 * one thread pool. In the first phase, one task per bank count enumerates the word-array and bit
 * strides and returns unrun closures. In the second phase, those closures are dealt round-robin to
 * nt workers, each writing only to its own slot of per-thread aggregators, diagnostics and worst
 * property values. The slots are then merged into one result.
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
 * The three parts of each candidate match the three TypeProps declared in algoProps: one 1RW part
 * with role BASE, and two 1R1W parts. The counts 1, 2 and 2 set in the generator are passed to the
 * MM_1RW1W_A107 constructor along with the chosen parts.
 */
public final class A_MM_1RW1W_A107 extends AlgoBase<MM_1RW1W_A107> {
    
    private static final Logger L =
            LoggerFactory.getLogger(A_MM_1RW1W_A107.class);
    
    /**
     * Both flags are read once, at class initialisation, so a log level changed later does not
     * switch the debug stride summaries or the trace messages on or off.
     */
    private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();
    
    /**
     * Holds one generated result per distinct AlgoContext key; it is filled only by the loader
     * built in the AlgoRunner constructor.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW1W_A107>>>> mem;
    
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE, A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and both dependency instances null; only the AlgoRunner constructor wires
     * them up.
     */
    public A_MM_1RW1W_A107() {
        this.mem = null;
        this.A_CM_1RW_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }
    
    /**
     * Creates the named cache through the runner and then looks up the two dependency algorithms
     * by the same names listed in deps by algoProps.
     */
    @SuppressWarnings("unchecked")
    public A_MM_1RW1W_A107(AlgoRunner algoRunner) {
        
        super(algoRunner);
        
        this.mem = this.algoRunner.newCache(
                "A_MM_1RW1W_A107", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW1W_A107>>>>() {
                    
                    @Override
                    public RV<HashMap<Latency, List<MM_1RW1W_A107>>> load(AlgoContext ax) {
                        // The config is looked up by the mode, a and rdepth of the context; when
                        // there is none, the context is passed to generation unchanged.
                        AlgoConfig ac = ModeConfig.<MM_1RW1W_A107>getAlgoConfig(
                                ax.mode, ax.a, ax.rdepth);
                        if (ac != null) {
                            // A context rejected by its config yields an empty map with
                            // ALGO_CONFIG_FILTERED, and no generation runs; this empty result is
                            // still cached under the key.
                            if (!ac.<MM_1RW1W_A107>algoContextOk(ax))
                                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            // Only generation sees the merged context; the cache entry stays keyed
                            // by the original context that getUnchecked was called with.
                            ax = ac.<MM_1RW1W_A107>mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
                });
        
        this.A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
        this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
    }
    
    /**
     * Declares the name, the 1RW1W port capability, the RL tag, the two algorithms this one
     * depends on, and the type props of its three component slots.
     */
    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1RW1W_A107";
        final PortCapability pc = PortCapability.portCap("1RW1W");
        final List<String> tags = Utils.<String>arrList("RL");
        final List<String> deps = Utils.<String>arrList("A_CM_1RW", "A_CM_1R1W");
        final List<TypeProps> typeProps = Utils.<TypeProps>arrList(
                new TypeProps("1RW", new Roles("BASE")),
                new TypeProps("1R1W", new Roles("UNDEFINED")),
                new TypeProps("1R1W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }
    
    /**
     * The allow check runs before the cache, so a refused context returns an empty map carrying
     * the refusal diagnostics and is never loaded or stored. An allowed context is generated at
     * most once per cache entry; later calls return the stored value.
     */
    @Override
    public RV<HashMap<Latency, List<MM_1RW1W_A107>>> getMacros(AlgoContext ax) {
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.<HashMap<Latency, List<MM_1RW1W_A107>>>of(
                new HashMap<Latency, List<MM_1RW1W_A107>>(), allowed);
        return mem.getUnchecked(ax);
    }
    
    /**
     * Each generation gets a fresh pool, which is shut down in the finally block whether
     * generation returns or throws. Checked exceptions, such as ExecutionException from a failed
     * task, are rethrown unchecked by Throwables.propagate.
     */
    private RV<HashMap<Latency, List<MM_1RW1W_A107>>> genMacrosByStriding(AlgoContext ax) {
        
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        // nt sizes both the per-thread state lists and the round-robin buckets below, so every
        // tidx in 0..nt-1 has its own slot.
        int nt = pair.second();
        
        try {
            RV<HashMap<Latency, List<MM_1RW1W_A107>>> ret =
                    genMacrosByStriding(ax, es, nt);
            return ret;
        }
        catch (Exception e) {
            throw Throwables.<RuntimeException>propagate(e);
        }
        finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }
    
    /**
     * Runs on the given pool in two phases. Root tasks only enumerate strides and collect
     * closures. The closures then run on nt worker tasks. This method waits for each phase before
     * moving on, so the per-thread slots are complete when they are merged.
     */
    private RV<HashMap<Latency, List<MM_1RW1W_A107>>>
                genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
                    throws Exception {
        
        final Frequency f  = ax.f;
        final Words     w  = ax.w;
        final Bits      b  = ax.b;
        final boolean   efopt = ax.efopt;
        // propFn is fixed once per generation and given to every addToAggr call made by the
        // closures.
        final fn1<Object, MM_1RW1W_A107> propFn = ax.c.<MM_1RW1W_A107>getPropFn(null, true);
        
        // aggr receives the merged result only after all workers finish. The aggrs, diags and
        // worstPropVals lists have one slot per thread index, and a closure touches only the slot
        // for the tidx it is invoked with, so workers share no mutable state.
        final HashMap<Latency, Aggregator<MM_1RW1W_A107>> aggr = Utils.<Latency, Aggregator<MM_1RW1W_A107>>newHashMap();
        final Diag                  diag     = Diag.<MM_1RW1W_A107>NEW_EMPTY();
        final List<HashMap<Latency, Aggregator<MM_1RW1W_A107>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_1RW1W_A107>>>newArrList(nt);
        for (int i=0;i<nt;++i) aggrs.add(new HashMap<Latency, Aggregator<MM_1RW1W_A107>>());
        
        final List<Diag> diags = Utils.<Diag>newArrList(nt);
        for (int i=0;i<nt;++i) diags.add(Diag.<MacroLike>NEW_EMPTY());
        
        final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
        // Each thread's worst value starts at ax.c.propMaxVal(); the list and the thread index are
        // both passed to addToAggr.
        for (int i=0;i<nt;++i) worstPropVals.add(ax.c.<MacroLike>propMaxVal());
        
        final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
        
        List<Future<RV<List<fn1<Void, Integer>>>>> rootFuts = Utils.<Future<RV<List<fn1<Void, Integer>>>>>newLinkedList();
        
        for (int rep=0;rep<1;++rep) {
            
            // Enumerates bank counts from 1 up to the first maximum given by ax.bcl; diagnostics
            // from the striding are kept in the outer diag.
            BankCountStrider n_s = new BankCountStrider(
                    1,
                    ax.bcl.<MM_1RW1W_A107>max(0));
            
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            
            for (final BankCount n : n_strides.rv()) {
                
                // p depends only on the bank count and is the bit width requested for the type2
                // macros.
                final Bits p = AlgoUtils.TAG_BITS(n);

                final NumBanks numBanks = new NumBanks(n);

                // A bank count that ax.bcl does not accept is skipped before any task is
                // submitted, and BCL_NEVER_SATISFIED is recorded once for each such count.
                if (!ax.bcl.<MM_1RW1W_A107>accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                
                // gateCount is 1.3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f), computed with ArithUtils on D() values. It depends only on n,
                // b and f, so it is computed once per bank count and shared by all of its
                // candidates. For example, with n=2, b=8 and the f term at zero, the sum is
                // 2113.483132 and the result is about 2747.53.
                final Double gateCount = ArithUtils.mult(
                        1.3,
                        ArithUtils.add(
                                ArithUtils.add(
                                        ArithUtils.add(
                                                ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                                                ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                                        ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                                ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
                
                // Each bank count gets one root task that only builds closures. Its local closures
                // and diag shadow the outer ones and are merged into them after the task
                // completes.
                rootFuts.add(es.<RV<List<fn1<Void, Integer>>>>submit(
                        new Callable<RV<List<fn1<Void, Integer>>>>() {
                            
                            @Override
                            public RV<List<fn1<Void, Integer>>> call() {
                                final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
                                final Diag diag = Diag.<MM_1RW1W_A107>NEW_EMPTY();

                                // Word arrays are enumerated per bank count from the requested
                                // words and ax.bnkt.
                                WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);

                                RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s);
                                diag._addAll(ws_strides.diag());
                                
                                for (final WordsArray ws : ws_strides.rv()) {
                                    
                                    // wP, the largest entry of the word array, is the word count
                                    // requested for both 1R1W parts.
                                    final Words wP = ws.max();

                                    // The bit striding starts from b widened by the first matching
                                    // protection option, checked in the order ECC, HEC, QEC, OEC,
                                    // then parity (one extra bit), or from plain b if none apply.
                                    // With both ECC and parity set, only the ECC bits are added.
                                    BitsStrider bP_s = new BitsStrider(
                                            (ax.ecc.hasECC())
                                                ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                                : (ax.ecc.hasHEC())
                                                ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                                : (ax.ecc.hasQEC())
                                                ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                                : (ax.ecc.hasOEC())
                                                ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                : (ax.ecc.hasParity())
                                                ? (b.getValue() + 1)
                                                : b.getValue());

                                    RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
                                    diag._addAll(bP_strides.diag());
                                    
                                    for (final Bits bP : bP_strides.rv()) {
                                        
                                        // One closure per (bank count, word array, bit width)
                                        // triple; the thread index that decides which per-thread
                                        // slot it writes is supplied only when it runs.
                                        closures.add(new fn1<Void, Integer>() {
                                            
                                            @Override
                                            public Void invoke(Integer tidx) {
                                                final HashMap<Latency,Aggregator<MM_1RW1W_A107>> aggr = aggrs.get(tidx);
                                                final Diag                  diag     = diags.get(tidx);
                                                // The worst value is read once when the closure
                                                // starts, so the pruning below uses the value as it
                                                // stood then.
                                                final Object     worstPropVal = worstPropVals.get(tidx);
                                                // bPVTNow starts at ax.c.propZeroVal() and is
                                                // threaded through the three pruning calls, so each
                                                // call sees the value accumulated over the part
                                                // types pruned before it.
                                                Object           bPVTNow      = ax.c.propZeroVal();

                                                // The summary string is built only when debug is
                                                // enabled; otherwise the trace messages print it
                                                // empty.
                                                String  stride = "";
                                                if (debug) {
                                                    stride = Utils.<CharSequence, CharSequence>summaries(
                                                            f, w, b,
                                                            n, ws, bP, p, wP,
                                                            numBanks, gateCount).toString();
                                                    L.debug("Generating one stride for params: " + stride);
                                                }
                                                
                                                int type1_n = 1;
                                                HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                                                if (type1_n != 0) {
                                                    RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                                                            A_CM_1RW_INSTANCE.getMacroArrays(
                                                                    ax.assocFWB_A_CM(f, ws, bP, MM_1RW1W_A107.type1_roles));
                                                    type1_s = rv.rv();
                                                    // When efopt is set, the type1 options are pruned
                                                    // against the thread's worst value, and the property
                                                    // value carried forward is updated. The diagnostics
                                                    // added afterwards come from the unpruned call.
                                                    if (efopt) {
                                                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pr =
                                                                removeWorserTypesNCalcBestPropVal(
                                                                        ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                        type1_s = pr.first();
                                                        bPVTNow = pr.second();
                                                    }
                                                    diag._addAll(rv.diag());
                                                }
                                                else {
                                                    List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1);
                                                    l.add(null);
                                                    type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(
                                                            Arrays.<Latency>asList(Latency.ZERO),
                                                            l);
                                                }
                                                // If any part type has no options, the product below
                                                // is empty, so returning early skips querying the
                                                // remaining dependencies for this stride.
                                                if (type1_s.size() == 0) {
                                                    if (trace)
                                                        L.trace("Constructed 0 new macros for stride " + stride);
                                                    return null;
                                                }
                                                if (trace)
                                                    L.trace("Constructed type1_s " + type1_s.size());

                                                int type2_n = 2;
                                                HashMap<Latency, List<MacroLike>> type2_s = null;
                                                if (type2_n != 0) {
                                                    RV<HashMap<Latency, List<MacroLike>>> rv =
                                                            A_CM_1R1W_INSTANCE.getMacros(
                                                                    ax.assocFWB_A_CM(f, wP, p, MM_1RW1W_A107.type2_roles));
                                                    type2_s = rv.rv();
                                                    if (efopt) {
                                                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr =
                                                                removeWorserTypesNCalcBestPropVal(
                                                                                ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                        type2_s = pr.first();
                                                        bPVTNow = pr.second();
                                                    }
                                                    diag._addAll(rv.diag());
                                                }
                                                else {
                                                    List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                                                    l.add(null);
                                                    type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                                                }
                                                if (type2_s.size() == 0) {
                                                    if (trace)
                                                        L.trace("Constructed 0 new macros for stride " + stride);
                                                    return null;
                                                }
                                                if (trace)
                                                    L.trace("Constructed type2_s " + type2_s.size());

                                                int type3_n = 2;
                                                HashMap<Latency, List<MacroLike>> type3_s = null;
                                                if (type3_n != 0) {
                                                    RV<HashMap<Latency, List<MacroLike>>> rv =
                                                            A_CM_1R1W_INSTANCE.getMacros(
                                                                    ax.assocFWB_A_CM(f, wP, bP, MM_1RW1W_A107.type3_roles));
                                                    type3_s = rv.rv();
                                                    if (efopt) {
                                                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr =
                                                                removeWorserTypesNCalcBestPropVal(
                                                                                ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                        type3_s = pr.first();
                                                        bPVTNow = pr.second();
                                                    }
                                                    diag._addAll(rv.diag());
                                                }
                                                else {
                                                    List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                                                    l.add(null);
                                                    type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                                                }
                                                if (type3_s.size() == 0) {
                                                    if (trace)
                                                        L.trace("Constructed 0 new macros for stride " + stride);
                                                    return null;
                                                }
                                                if (trace)
                                                    L.trace("Constructed type3_s " + type3_s.size());

                                                // Forms the full cross product, flattening away the
                                                // latency keys of the three maps. The number of
                                                // candidates is the product of the option counts;
                                                // for example, 3 type1, 2 type2 and 4 type3 options
                                                // give 24 constructions, each added to this thread's
                                                // aggregator.
                                                for (List<MacroArray<MacroLike>> type1_l : type1_s.<List<MacroArray<MacroLike>>>values())
                                                    for (MacroArray<MacroLike> type1 : type1_l)

                                                        for (List<MacroLike> type2_l : type2_s.<List<MacroLike>>values())
                                                            for (MacroLike type2 : type2_l)

                                                                for (List<MacroLike> type3_l : type3_s.<List<MacroLike>>values())
                                                                    for (MacroLike type3 : type3_l) {

                                                                        MM_1RW1W_A107 m = new MM_1RW1W_A107(
                                                                                algoRunner, ax,
                                                                                f, w, b, n, ws, bP, p, wP, numBanks, gateCount,
                                                                                type1, type1_n,
                                                                                type2, type2_n,
                                                                                type3, type3_n);

                                                                        addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                                                    }
                                                return null;    
                                            }
                                        });
                                    }
                                }
                                return RV.<List<fn1<Void, Integer>>>of(closures, diag);
                            }
                        }));
            }
        }
        
        // Root futures are read in submission order, so closures are collected grouped by bank
        // count in stride order. A root task that threw surfaces here as ExecutionException, and
        // the pool is still shut down by the caller.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rootFuts.iterator();
        while (iter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            // Each future is dropped from the list as soon as it has been read.
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }
        
        // distribute the closures round-robin over the worker threads
        List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
        // Closure i goes to bucket i mod nt. For example, 7 closures with nt=3 fill buckets of 3,
        // 2 and 2, holding indices 0,3,6 / 1,4 / 2,5. The modulo needs nt to be at least 1
        // whenever there are closures.
        int k=0; for (int i=0;i<nt;++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
        for (final fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c); k = (k+1) % nt;
        }
        
        List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
        // Each worker task owns one bucket and a fixed tidx, which is what keeps per-thread slots
        // from being written by two tasks. It reuses the pool, whose root tasks have all finished
        // by now.
        for (int i=0;i<nt;++i) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.<Void>submit(new Callable<Void>() {
                public Void call() {
                    for (final fn1<Void, Integer> c : cs) c.invoke(tidx);
                    return null;
                }
            }));
        }
        
        // Waits for every worker; any exception thrown inside a closure is rethrown here before
        // anything is merged.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }
        
        // Per-thread aggregators are merged into aggr in thread-index order through the two-map
        // overload of addToAggr. The per-thread diagnostics are merged after that.
        for (HashMap<Latency, Aggregator<MM_1RW1W_A107>> a : aggrs)
            addToAggr(ax, aggr, a);

        for (Diag d : diags) diag._addAll(d);
        
        // aggrsToRes turns the merged per-latency aggregators and the combined diagnostics into
        // the returned map of candidate lists.
        RV<HashMap<Latency, List<MM_1RW1W_A107>>> ret = aggrsToRes(aggr, diag);
        
        return ret;
        
    }
}
