/*
 * Builds MM_2R2W_A653 macros for an AlgoContext and groups them by latency. It walks a grid of
 * strides: bank counts, then word arrays, then padded bit widths. For each grid point it asks the
 * A_CM_1R1W algorithm for three groups of component macros and builds one candidate for every
 * combination of them. Results are cached per context; on a miss, the loader applies the mode's
 * AlgoConfig filter and merge before generating. Generation uses one thread pool in two phases.
 * First, one task per bank count turns its strides into closures; then the closures are dealt to
 * nt workers, each writing only to its own per-thread slots, and the slots are merged at the end.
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
 * Generates 2R2W macros built from 1R1W macros supplied by the A_CM_1R1W allocator.
 */
public final class A_MM_2R2W_A653 extends AlgoBase<MM_2R2W_A653>
{
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_A653.class);
    /**
     * Both flags are read once when the class loads, so a logger level changed later does not
     * change which debug or trace output this class produces.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Leaves the cache and the A_CM_1R1W reference null; only the runner constructor wires both.
     */
    public A_MM_2R2W_A653()
    {
        super();
        this.mem = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_2R2W_A653(final AlgoRunner api)
    {
        super(api);

        // depends on A_CM_1R1W

        this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A653>>>>newCache
            ("A_MM_2R2W_A653", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A653>>>>()
                {
                    @Override
                    public RV<HashMap<Latency, List<MM_2R2W_A653>>> load(AlgoContext ax)
                    {
                        // The config is looked up by the context's mode, a and rdepth; with no
                        // config, generation runs on the context exactly as given.
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if (ac != null)
                        {
                            // A context the config rejects yields an empty map tagged
                            // ALGO_CONFIG_FILTERED, and that result is cached for the key like any
                            // other.
                            if (ac.algoContextOk(ax) == false)
                            {
                                return RV.of(new HashMap<Latency, List<MM_2R2W_A653>>(),
                                             Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            }
                            // Only generation sees the merged context; the cache entry stays keyed
                            // by the context that was requested.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
        });

        // The dependency is fetched by name; closures call it through getMacroArrays and getMacros
        // for the three component groups.
        this.A_CM_1R1W_INSTANCE = api.<MacroLike>getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps()
    {
        // The name and the dependency list both use the same strings that appear in the
        // constructor's cache name and getAlgoInstance call.
        String         name    = "A_MM_2R2W_A653";
        PortCapability pc      = PortCapability.portCap("2R2W");
        List<String>   tags    = Utils.arrList("RL");
        List<String>   deps    = Utils.arrList("A_CM_1R1W");
        // Three 1R1W type entries are listed: the first with role BASE, the other two UNDEFINED.
        List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                                                  new TypeProps("1R1W", new Roles("UNDEFINED")),
                                                  new TypeProps("1R1W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R2W_A653>>> getMacros(AlgoContext ax)
    {
        // Any non-empty Diag from the runner means refusal; the caller gets an empty map with that
        // Diag, and the cache is never consulted or filled.
        Diag allowed = this.algoRunner.isAllowed(ax, this);
        if (allowed.hasNothing() == false)
        {
            return RV.of(new HashMap<Latency, List<MM_2R2W_A653>>(),
                         allowed);
        }
        // getUnchecked generates on the first request for a context and returns the stored result
        // after that; loader failures come out as unchecked exceptions.
        return this.mem.getUnchecked(ax);
    }

    /* Algo objects below */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A653>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * A fresh pool is created for each cache miss and shut down in the finally block on success
     * and failure alike. Checked exceptions from the work, such as those raised when a task fails,
     * are rethrown unchecked through Throwables.propagate.
     */
    private RV<HashMap<Latency, List<MM_2R2W_A653>>> genMacrosByStriding
        (final AlgoContext ax)
    {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try
        {
            RV<HashMap<Latency, List<MM_2R2W_A653>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }
        finally
        {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * Phase one enumerates strides in parallel and returns closures without building macros. Phase
     * two runs those closures, which fetch component macros and build candidates. Each closure
     * receives a worker index and writes only to that index's aggregator, diag and worst-value
     * slot. The main thread merges all slots after every worker has finished.
     */
    private RV<HashMap<Latency, List<MM_2R2W_A653>>> genMacrosByStriding
        (final AlgoContext ax,
         final ExecutorService es,
         final int nt)
        throws Exception
    {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;

        // The null argument is cast only to fix the generic type of the property function obtained
        // from ax.c.
        final Utils.fn1<Object, MM_2R2W_A653> propFn = ax.c.<MM_2R2W_A653>getPropFn((MM_2R2W_A653) null, true);
        // Final merged aggregator; it is filled only after the join, from the per-thread maps.
        final HashMap<Latency, Aggregator<MM_2R2W_A653>> aggr = Utils.<Latency, Aggregator<MM_2R2W_A653>>newHashMap();

        final Diag diag = Diag.NEW_EMPTY();

        // Slot i of aggrs, diags and worstPropVals belongs to worker i alone, which lets workers
        // add macros without locking.
        final List<HashMap<Latency, Aggregator<MM_2R2W_A653>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i)
        {
            aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_A653>>());
        }

        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i)
        {
            diags.add(Diag.NEW_EMPTY());
        }

        // Each thread's worst property value starts at ax.c.propMaxVal(); the whole list and the
        // thread index are passed to addToAggr.
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i)
        {
            worstPropVals.add(ax.c.propMaxVal());
        }

        // Flat list of every stride closure from phase one, filled on the calling thread.
        final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        /* begin outer thread */
        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts =
           Utils.<Future<RV<List<Utils.fn1<Void, Integer>>>>> newLinkedList();
        // The body runs once, with index 0, and the index is not read inside it.
        for (int PHYSICAL_SUBARRAY_STRUX=0;
             PHYSICAL_SUBARRAY_STRUX<1;
             ++PHYSICAL_SUBARRAY_STRUX)
        {
            // bPP is twice b plus ECC_BITS(b); for b = 32 that is 64 + ECC_BITS(32). It is the
            // width requested for the second component group.
            Bits bPP = ArithUtils.add(ArithUtils.add(b,b),
                                      AlgoUtils.ECC_BITS(b));

            // Bank counts are enumerated from 1 up to ax.bcl.max(0) by the runner's strider
            // factory.
            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));

            RV<List<BankCount>> n_strides =
                this.algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
            diag._addAll(n_strides.diag());

            for (BankCount n : n_strides.rv())
            {
                // Final copy of the loop variable, captured by the Callable below.
                final BankCount nF = n;

                // p is TAG_BITS(n), the width requested for the third component group.
                final Bits p = AlgoUtils.TAG_BITS(n);

                final NumBanks numBanks = new NumBanks(n);

                /* stop if no way for all bank count context to ever be satisfied */
                if (ax.bcl.accepts(numBanks) == false)
                {
                    // A rejected bank count records BCL_NEVER_SATISFIED in the outer diag and
                    // submits no task.
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Each task only enumerates word arrays and bit widths and packages them as
                // closures. Every closure runs later, in phase two.
                strideFuts.add(es.<RV<List<Utils.fn1<Void, Integer>>>>submit
                (new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                     @Override
                     public RV<List<Utils.fn1<Void, Integer>>> call()
                     {
                         final BankCount n = nF;

                         List<Utils.fn1<Void, Integer>> localClosures = Utils.<Utils.fn1<Void, Integer>>newArrList();

                         // Local diag that shadows the outer one. It is returned with the closures
                         // and merged on the main thread, so tasks never write the shared diag
                         // concurrently.
                         Diag diag = Diag.NEW_EMPTY();

                         // Word arrays depend on the bank count, the requested words and ax.bnkt.
                         WordsArrayStrider ws_s =
                             new WordsArrayStrider(n, w, ax.bnkt);

                         RV<List<WordsArray>> ws_strides =
                             A_MM_2R2W_A653.this.algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s);
                         diag._addAll(ws_strides.diag());

                         for (WordsArray ws : ws_strides.rv())
                         {
                             // wP, the largest entry of the word array, is the word count
                             // requested for the second and third groups.
                             final Words wP = ws.max();

                             // The single value given to BitsStrider is b plus the check bits of
                             // the first scheme the context enables, tested in the order ECC, HEC,
                             // QEC, OEC. Parity adds one bit and no protection keeps b, so b = 32
                             // with parity passes 33.
                             BitsStrider bP_s =
                                 new BitsStrider
                                 (  ax.ecc.hasECC()   ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                  : ax.ecc.hasHEC()   ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                  : ax.ecc.hasQEC()   ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                  : ax.ecc.hasOEC()   ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                  : ax.ecc.hasParity()? b.getValue()+1
                                  :                     b.getValue() /* no ECC */
                                  );

                             RV<List<Bits>> bP_strides =
                                 A_MM_2R2W_A653.this.algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
                             diag._addAll(bP_strides.diag());

                             for (Bits bP : bP_strides.rv())
                             {
                                 // gateCount is 2 × (1535.17940 + 36.50803·n + 60.721119·bP +
                                 // 1.21992·n·bP + 0.061526589·bP·f), plus 4000 × (bP − b), all on
                                 // D(...) values. When bP equals b the last term is zero. It is
                                 // computed once per stride, so every macro built in that stride
                                 // shares it.
                                 final Double gateCount = ArithUtils.add
                                     ( ArithUtils.mult(2.0,
                                                       (ArithUtils.add
                                                       ( ArithUtils.add
                                                       ( ArithUtils.add
                                                       ( ArithUtils.add
                                                       ( 1535.17940
                                                       , ArithUtils.mult(36.50803,
                                                                         AlgoUtils.D(n)))
                                                       , ArithUtils.mult(60.721119,
                                                                         AlgoUtils.D(bP)))
                                                       , ArithUtils.mult(ArithUtils.mult(1.21992,
                                                                                         AlgoUtils.D(n)),
                                                                         AlgoUtils.D(bP)))
                                                       , ArithUtils.mult(ArithUtils.mult(0.061526589,
                                                                                         AlgoUtils.D(bP)),
                                                                         AlgoUtils.D(f)))))
                                     , ArithUtils.mult
                                           ( 4000.0
                                           , ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b))));

                                 // One closure per (word array, bit width) stride. It must be
                                 // invoked with the index of the worker running it, because it
                                 // writes that index's slots.
                                 localClosures.add(new Utils.fn1<Void, Integer>() {
                                         @Override
                                         public Void invoke(Integer threadIdx)
                                         {
                                             // These locals shadow the outer aggr and diag with
                                             // the slots of the invoking thread.
                                             final HashMap<Latency, Aggregator<MM_2R2W_A653>> aggr = aggrs.get(threadIdx);
                                             final Diag diag = diags.get(threadIdx);
                                             // Read once when the closure starts, so the pruning
                                             // calls below use the value the slot held at that
                                             // moment.
                                             final Object worstPropVal = worstPropVals.get(threadIdx);

                                             // bPVTNow starts at ax.c.propZeroVal(). It is
                                             // threaded through up to three pruning calls, each
                                             // receiving the value returned by the previous one.
                                             Object bPVTNow = ax.c.propZeroVal();

                                             // The summary is built only with debug enabled;
                                             // otherwise trace messages show an empty stride.
                                             String stride = "";
                                             if (debug)
                                             {
                                                 stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, bPP, numBanks, gateCount).toString();
                                                 L.debug("Generating one stride for params: " + stride);
                                             }

                                             // With type1_n fixed at 2, the placeholder branch
                                             // below is not reached. That branch puts a single
                                             // null under key [Latency.ZERO], so the cross product
                                             // would still iterate once.
                                             final int type1_n = 2;
                                             HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                             if (type1_n != 0)
                                             {
                                                 // The first group asks for macro arrays covering the
                                                 // whole word array ws at width bP, using
                                                 // type1_roles.
                                                 RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                                                     A_MM_2R2W_A653.this.A_CM_1R1W_INSTANCE.getMacroArrays
                                                      (ax.assocFWB_A_CM(f, ws, bP, MM_2R2W_A653.type1_roles));
                                                 type1_s = rv.rv();
                                                 if (efopt)
                                                 {
                                                     // With efopt, the helper receives the current
                                                     // bPVTNow, the thread's worst value, the group and
                                                     // its count. The pruned group and the new bPVTNow it
                                                     // returns replace the old ones.
                                                     Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = A_MM_2R2W_A653.this.<List<Latency>, MacroArray<MacroLike>>removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                     type1_s = p1.first();
                                                     bPVTNow = p1.second();
                                                 }
                                                 // The dependency's diag is kept whether or not
                                                 // pruning ran.
                                                 diag._addAll(rv.diag());
                                             }
                                             else
                                             {
                                                 List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1);
                                                 l.add(null);
                                                 type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), l);
                                             }
                                             // An empty group makes the cross product empty, so
                                             // the closure ends here without fetching the later
                                             // groups.
                                             if (type1_s.size() == 0)
                                             {
                                                 if (trace)
                                                 {
                                                     L.trace("Constructed 0 new macros for stride " + stride);
                                                 }
                                                 return null;
                                             }
                                             else if (trace)
                                             {
                                                 L.trace("Constructed type1_s " + type1_s.size());
                                             }

                                             // The second group asks for single macros of wP words
                                             // at width bPP, using type2_roles.
                                             final int type2_n = 3;
                                             HashMap<Latency, List<MacroLike>> type2_s = null;
                                             if (type2_n != 0)
                                             {
                                                 RV<HashMap<Latency, List<MacroLike>>> rv =
                                                     A_MM_2R2W_A653.this.A_CM_1R1W_INSTANCE.getMacros
                                                     (ax.assocFWB_A_CM(f, wP, bPP, MM_2R2W_A653.type2_roles));
                                                 type2_s = rv.rv();
                                                 if (efopt)
                                                 {
                                                     Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = A_MM_2R2W_A653.this.<Latency, MacroLike>removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                     type2_s = p1.first();
                                                     bPVTNow = p1.second();
                                                 }
                                                 diag._addAll(rv.diag());
                                             }
                                             else
                                             {
                                                 List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                                                 l.add(null);
                                                 type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                                             }
                                             // Same early exit as for the first group: an empty
                                             // second group skips fetching the third.
                                             if (type2_s.size() == 0)
                                             {
                                                 if (trace)
                                                 {
                                                     L.trace("Constructed 0 new macros for stride " + stride);
                                                 }
                                                 return null;
                                             }
                                             else if (trace)
                                             {
                                                 L.trace("Constructed type2_s " + type2_s.size());
                                             }

                                             // The third group asks for single macros of wP words
                                             // at the tag width p, using type3_roles.
                                             final int type3_n = 4;
                                             HashMap<Latency, List<MacroLike>> type3_s = null;
                                             if (type3_n != 0)
                                             {
                                                 RV<HashMap<Latency, List<MacroLike>>> rv =
                                                     A_MM_2R2W_A653.this.A_CM_1R1W_INSTANCE.getMacros
                                                     (ax.assocFWB_A_CM(f, wP, p, MM_2R2W_A653.type3_roles));
                                                 type3_s = rv.rv();
                                                 if (efopt)
                                                 {
                                                     Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = A_MM_2R2W_A653.this.<Latency, MacroLike>removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                     type3_s = p1.first();
                                                     bPVTNow = p1.second();
                                                 }
                                                 diag._addAll(rv.diag());
                                             }
                                             else
                                             {
                                                 List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                                                 l.add(null);
                                                 type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                                             }
                                             // Only when all three groups are non-empty do we
                                             // reach the cross product below.
                                             if (type3_s.size() == 0)
                                             {
                                                 if (trace)
                                                 {
                                                     L.trace("Constructed 0 new macros for stride " + stride);
                                                 }
                                                 return null;
                                             }
                                             else if (trace)
                                             {
                                                 L.trace("Constructed type3_s " + type3_s.size());
                                             }

                                             // Latency keys are ignored here; every element of
                                             // every list is combined. With 2, 3 and 4 elements in
                                             // the three groups this builds 2 × 3 × 4 = 24
                                             // candidates.
                                             for (List<MacroArray<MacroLike>> type1_l : type1_s.values())
                                             {
                                                 for (MacroArray<MacroLike> type1 : type1_l)
                                                 {
                                                     for (List<MacroLike> type2_l : type2_s.values())
                                                     {
                                                         for (MacroLike type2 : type2_l)
                                                         {
                                                             for (List<MacroLike> type3_l : type3_s.values())
                                                             {
                                                                 for (MacroLike type3 : type3_l)
                                                                 {
                                                                     // Each candidate receives every stride parameter,
                                                                     // the shared gateCount, and each component with its
                                                                     // group count.
                                                                     MM_2R2W_A653 m =
                                                                         new MM_2R2W_A653(algoRunner, ax, f, w, b,
                                                                                          n, ws, bP, p, wP, bPP, numBanks,
                                                                                          gateCount,
                                                                                          type1,   type1_n,
                                                                                          type2,   type2_n,
                                                                                          type3,   type3_n
                                                                                         );

                                                                     // addToAggr files the candidate in this thread's
                                                                     // aggregator under propFn, given the whole
                                                                     // worstPropVals list and this thread's index.
                                                                     AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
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

                         // The closures and the task's diag return together and are merged on the
                         // main thread.
                         return RV.<List<Utils.fn1<Void, Integer>>>of(localClosures, diag);
                     }
                 }));
            }
        }
        /* end outer thread */

        /* gather outer threads */
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
             iter.hasNext(); iter.remove())
        {
            // Futures are drained in submission order, so closures stay ordered by bank count,
            // then word array, then bit width. get() blocks and rethrows a task failure as
            // ExecutionException.
            Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            closures.addAll(fut.get().rv());
            // The second get() on a completed future returns the same result without waiting.
            diag._addAll(fut.get().diag());
        }

        /* shuffle closures across inner threadnum */
        final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.<List<Utils.fn1<Void, Integer>>>newArrList(nt);
        {
            // Closures are dealt round-robin: closure j goes to list j % nt. For example, seven
            // closures with nt = 3 give lists of 3, 2 and 2.
            int k = 0;
            for (int i = 0; i < nt; ++i)
            {
                lClosures.add(new ArrayList());
            }
            for (Utils.fn1<Void, Integer> c : closures)
            {
                lClosures.get(k).add(c);
                k = (k + 1) % nt;
            }
        }

        /* begin execution of closures on N threads */
        List<Future<Void>> futs = Utils.<Future<Void>> newLinkedList();
        // One worker per list. Each passes its own fixed index to every closure it runs, which
        // ties the closure's writes to that worker's slots.
        for (int i = 0; i < nt; ++i)
        {
            // Final copy of the index, captured by the Callable.
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(tidx);
            futs.add(es.<Void>submit(new Callable<Void>() {
                    @Override
                    public Void call()
                    {
                        for (Utils.fn1<Void, Integer> c : cs)
                        {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
        }

        /* join */
        for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); iter.remove())
        {
            Future<Void> fut = iter.next();
            // Every worker must finish before the per-thread maps are read. get() also rethrows
            // any failure inside a closure.
            fut.get();
        }

        /* aggregate */
        for (HashMap<Latency, Aggregator<MM_2R2W_A653>> a : aggrs)
        {
            // Per-thread aggregators are merged into aggr one at a time, in thread-index order, on
            // the calling thread.
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags)
        {
            // Thread diags are appended after the diags from the bank-count and stride
            // enumeration.
            diag._addAll(d);
        }
        // The merged aggregators and the combined diag are converted into the latency-to-macros
        // result that the cache stores.
        return aggrsToRes(aggr, diag);
    }
}
