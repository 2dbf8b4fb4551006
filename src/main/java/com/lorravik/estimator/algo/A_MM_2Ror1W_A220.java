/*
 * Builds and caches candidate MM_2Ror1W_A220 macros for a request context, each pairing an array
 * of A_CM_1RW macros with one more A_CM_1RW macro. A request first passes getMacros' permission
 * check, then goes to a per-context cache whose loader applies any mode-specific AlgoConfig before
 * striding. Striding runs in two phases on one thread pool: one task per bank count enumerates
 * word-array and bit-width strides into closures, then the closures are spread over nt workers,
 * each writing only to its own aggregator, diagnostics and worst-property slot. The per-worker
 * results are merged into one aggregator and turned into the latency-keyed result.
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

public final class A_MM_2Ror1W_A220 extends AlgoBase<MM_2Ror1W_A220>
{
  private static final Logger L
    = LoggerFactory.getLogger(A_MM_2Ror1W_A220.class);
  /**
   * Read once at class initialisation, so changing the logger level later does not turn trace
   * output on or off for this class.
   */
  private static final boolean trace
    = L.isTraceEnabled();
  /**
   * Captured the same way as trace; it also decides whether stride summaries are built, so with
   * debug off the trace messages show an empty stride.
   */
  private static final boolean debug
    = L.isDebugEnabled();
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_A220>>>>
    mem;
  /**
   * Dependency algorithm that supplies both component kinds; it is looked up by the name also
   * listed in algoProps' dependencies.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    
  /**
   * Leaves the cache and the dependency null; getMacros dereferences mem, so producing macros
   * needs an instance from the AlgoRunner constructor.
   */
  public A_MM_2Ror1W_A220()
  {
    super();
    mem = null;
    A_CM_1RW_INSTANCE = null;
  }
  
  public A_MM_2Ror1W_A220(AlgoRunner ar)
  {
    super(ar);
    this.mem = algoRunner.newCache
      ("A_MM_2Ror1W_A220", false,
       new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_A220>>>>()
       {
         @Override
         public RV<HashMap<Latency, List<MM_2Ror1W_A220>>>
         load(AlgoContext ax)
         {
           // Mode settings are looked up from the context's mode, a and rdepth; a null config
           // leaves the context unchanged.
           AlgoConfig ac
             = ModeConfig.getAlgoConfig
             (ax.mode, ax.a, ax.rdepth);
           if(ac != null)
           {
             // A config that rejects the context yields an empty map with ALGO_CONFIG_FILTERED
             // instead of an exception, and the cache stores that result like any other; otherwise
             // striding runs on the merged context.
             if(!ac.algoContextOk(ax))
               return RV.of(new HashMap<>(),
                            Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
             else ax = ac.mergedAlgoContext(ax);
           }
           return genMacrosByStriding(ax);            
         }
       });
    // Assigned after the cache is built; the loader reads it only when a getMacros call triggers a
    // load.
    this.A_CM_1RW_INSTANCE = ar.getAlgoInstance
      ("A_CM_1RW");
  }
  @Override
  protected AlgoProps algoProps()
  {
    // Declares the algorithm name, the 2Ror1W port capability, the XR tag, its single dependency
    // on A_CM_1RW and two 1RW type slots, one with role BASE and one with BASE plus SPARE.
    String name = "A_MM_2Ror1W_A220";
    PortCapability pc = PortCapability.portCap("2Ror1W");
    List<String> tags = Utils.arrList("XR");
    List<String> deps = Utils.arrList("A_CM_1RW");
    List<TypeProps> typeProps = Utils.arrList
      (new TypeProps("1RW", new Roles("BASE")),
       new TypeProps("1RW", new Roles("BASE", "SPARE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  @Override
  public RV<HashMap<Latency, List<MM_2Ror1W_A220>>>
  getMacros(AlgoContext ax)
  {
    // Any diagnostic from the runner's permission check blocks the request and returns an empty
    // map carrying that diagnostic, without touching the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing())
      return RV.of(new HashMap<>(), allowed);
    // getUnchecked does not declare checked exceptions, so a failure inside striding reaches the
    // caller as an unchecked exception.
    return mem.getUnchecked(ax);
  }
  private RV<HashMap<Latency, List<MM_2Ror1W_A220>>>
  genMacrosByStriding(AlgoContext ax)
  {
    // A fresh pool is created for each load; nt is the worker count and also sizes the per-worker
    // state lists.
    Utils.Pair<ExecutorService, Integer> pair
      = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2Ror1W_A220>>>
        ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch(Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked
      // ones, such as ExecutionException from a failed task, in a RuntimeException.
      throw Throwables.propagate(e);
    }
    finally {
      // Runs on both success and failure, so the pool created above is always shut down.
      AlgoRunnerUtils.shutdownPool(es);
    }
    
  }
  private RV<HashMap<Latency, List<MM_2Ror1W_A220>>>
  genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
    throws Exception
  {      
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // Property function for this macro type; it is passed to addToAggr with each candidate.
    final fn1<Object, MM_2Ror1W_A220> propFn
      = ax.c.getPropFn((MM_2Ror1W_A220)null, true);
    
    // algo specific aggregation.
    HashMap<Latency, Aggregator<MM_2Ror1W_A220>> aggr = Utils.newHashMap();
    Diag diag
      = Diag.NEW_EMPTY();
    // Per-worker state indexed by tidx: aggrs, diags and worstPropVals each get nt entries, so a
    // worker index reads and writes only its own slot.
    final List<HashMap<Latency, Aggregator<MM_2Ror1W_A220>>> aggrs
      = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i)
      aggrs.add(new HashMap<Latency, Aggregator<MM_2Ror1W_A220>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i)
      diags.add(Diag.NEW_EMPTY());
    // Each worker's worst property value starts at propMaxVal; when efopt is set, the closures use
    // it to filter components.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i)
      worstPropVals.add(ax.c.propMaxVal());
    
    final List<fn1<Void,Integer>>
      closures = Utils.newArrList();
    // Phase one futures, each yielding the closures and diagnostics for one bank count.
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts
      = Utils.newLinkedList();
    // The loop body runs exactly once, with rep = 0.
    for(int rep = 0; rep < 1; ++rep) {
      // Bank counts are strided from 1 up to the bank-count limit's max, with 0 passed to max.
      BankCountStrider
        n_s = new BankCountStrider
        (1,
         ax.bcl.max(0));
      RV<List<BankCount>>
        n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for(final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // A bank count the limit does not accept is skipped and recorded as BCL_NEVER_SATISFIED
        // rather than failing the whole request.
        if(!ax.bcl.accepts(numBanks))
        {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // This task only enumerates strides; the component lookups are deferred into closures so
        // that phase two can spread them over the workers.
        strideFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
            public RV<List<fn1<Void,Integer>>> call()
            {
              List<fn1<Void,Integer>> closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();
              
              // Word arrays depend on the bank count, the requested words and ax.bnkt.
              WordsArrayStrider
                ws_s = new WordsArrayStrider
                (n, w, ax.
                 bnkt);
              RV<List<WordsArray>>
                ws_strides = algoRunner.getStriderFactory()
                .getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());
              for(final WordsArray ws : ws_strides.rv()) {
                // wP, the largest entry of the word array, sizes the single type2 macro, while the
                // whole array sizes type1.
                final Words wP = ws.max();

                // bit width including the error-correction overhead
                final BitsStrider
                  bP_s = new BitsStrider
                  (ax.ecc.hasECC()?ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.ECC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasHEC()?ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.HEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasQEC()?ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.QEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasOEC()?ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.OEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasParity()?ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()+1: ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue());
                // The strider above starts from base = b + ECC_BITS(b) and uses the first matching
                // mode: ECC, HEC, QEC or OEC adds ECC_BITS, HEC_BITS, QEC_BITS or OEC_BITS of
                // base, parity adds 1, and otherwise base is used unchanged; for example, if
                // ECC_BITS(64) were 8, parity would start at 73.
                RV<List<Bits>>
                  bP_strides = algoRunner.getStriderFactory()
                  .getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                for(final Bits bP : bP_strides.rv()) {
                  // gateCount = 2.137 * (3659.488562 + bP*w / (281.10901 + bP + 0.00231219*w))
                  // uses the requested words w, not wP; for w = 0 the fraction vanishes and
                  // gateCount is about 7820.33 for any bP.
                  final Double gateCount = ArithUtils.mult(2.137, ArithUtils.add(3659.488562, ArithUtils.div(ArithUtils.mult(AlgoUtils.D(
                                    bP), AlgoUtils.D(w)), ArithUtils.add(ArithUtils.add(281.10901, AlgoUtils.D(
                                    bP)), ArithUtils.mult(0.00231219, AlgoUtils.D(
                                    w))))));
                  
                  // The closure runs later on whichever worker owns it and receives that worker's
                  // index, so the diag inside it is the worker's entry, shadowing this task's
                  // local diag.
                  closures.add(new fn1<Void,Integer>() {
                      public Void invoke(Integer tidx) {
                        
                        HashMap<Latency, Aggregator<MM_2Ror1W_A220>>
                          aggr = aggrs.get(tidx);
                        Diag diag = diags.get(tidx);
                        Object worstPropVal = worstPropVals.get(tidx);
                        // bPVTNow starts at propZeroVal and carries the property value produced by
                        // the type1 filtering step into the type2 filtering step.
                        Object bPVTNow = ax.c.propZeroVal();
                        String stride = "";
                        if(debug) {
                          stride = Utils.summaries(
                                   f,
                                   w,
                                   b,
                                   n,
                                   ws,
                                   bP,
                                   wP,
                                   numBanks,
                                   gateCount).toString();
                          L.debug("Generating one stride for params: "+stride);
                        }
                        
                        // type1_n and type2_n are fixed at 1, so both component lookups always
                        // take their first branch.
                        final int type1_n = 1;
                        HashMap<List<Latency>, List<MacroArray<MacroLike>>>
                          type1_s = null;
                        if(type1_n != 0) {
                          // type1 candidates are macro arrays built over the whole word array ws
                          // at bit width bP, in type1 roles.
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>
                            type1Rv = A_CM_1RW_INSTANCE.getMacroArrays
                            (ax.assocFWB_A_CM(f, ws, bP, MM_2Ror1W_A220.type1_roles));
                          type1_s = type1Rv.rv();
                          // With efopt, removeWorserTypesNCalcBestPropVal filters type1_s against
                          // this worker's worstPropVal and returns the filtered map together with
                          // an updated bPVTNow.
                          if(efopt) {
                            Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                              type1P = removeWorserTypesNCalcBestPropVal
                              (ax.c, bPVTNow, worstPropVal,
                               type1_s, type1_n);
                            type1_s = type1P.first();
                            bPVTNow = type1P.second();
                          }
                          diag._addAll(type1Rv.diag());
                        }
                        else {
                          List<MacroArray<MacroLike>>
                            type1L = Utils.newArrList(1);
                          type1L.add(null);
                          type1_s = Utils.hashMap
                            (Arrays.asList(Latency.ZERO), type1L);
                        }
                        // With no type1 arrays left, no macro can be formed for this stride;
                        // returning early also skips the type2 lookup.
                        if(type1_s.size() == 0) {
                          if(trace)
                            L.trace("Constructed 0 new "
                                    +"macros for stride "+stride);
                          return null;
                        }
                        if(trace) {
                          L.trace("Constructed type1_s "+type1_s.size());
                        }
                        final int type2_n = 1;
                        HashMap<Latency, List<MacroLike>>
                          type2_s = null;
                        if(type2_n != 0) {
                          // type2 is a single macro of wP words at bP bits, in type2 roles.
                          RV<HashMap<Latency, List<MacroLike>>>
                            type2Rv = A_CM_1RW_INSTANCE.getMacros
                            (ax.assocFWB_A_CM(f, wP, bP, MM_2Ror1W_A220.type2_roles));
                          type2_s = type2Rv.rv();
                          if(efopt) {
                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object>
                              type2P = removeWorserTypesNCalcBestPropVal
                              (ax.c, bPVTNow, worstPropVal,
                               type2_s, type2_n);
                            type2_s = type2P.first();
                            bPVTNow = type2P.second();
                          }
                          diag._addAll(type2Rv.diag());
                        }
                        else {
                          List<MacroLike>
                            type2L = Utils.newArrList(1);
                          type2L.add(null);
                          type2_s = Utils.hashMap(Latency.ZERO, type2L);
                        }
                        // An empty type2 map likewise ends this stride with no macros added.
                        if(type2_s.size() == 0) {
                          if(trace)
                            L.trace("Constructed 0 new "
                                    +"macros for stride "+stride);
                          return null;
                        }
                        if(trace) {
                          L.trace("Constructed type2_s "+type2_s.size());
                        }
                        // Every type1 array is paired with every type2 macro across all latency
                        // keys; for example, 3 arrays and 4 macros give 12 candidates.
                        for(List<MacroArray<MacroLike>> type1_l : type1_s.values())
                          for(MacroArray<MacroLike> type1 : type1_l)
                            for(List<MacroLike> type2_l : type2_s.values())
                              for(MacroLike type2 : type2_l)
                              {
                                final MM_2Ror1W_A220 m = new MM_2Ror1W_A220
                                  (algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1,
                                   type1_n, type2, type2_n);
                                // addToAggr receives the whole worstPropVals list along with tidx,
                                // so it can work with this worker's entry.
                                addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                              }
                        return null;
                      }
                    });
                }
              }
              return RV.of(closures, diag);
            }
          }));
      }
    }
    // Phase one results are collected in submission order; get blocks until each task finishes and
    // rethrows any task failure as ExecutionException.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> strideIter = strideFuts.iterator();
    while(strideIter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = strideIter.next();
      strideIter.remove();
      closures.addAll(fut.get().rv());
      // The second get returns the already completed result without blocking.
      diag._addAll(fut.get().diag());
    }
    // distribute the closures round-robin over the threads
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Round-robin assignment: with nt = 2 and five closures, worker 0 gets closures 0, 2 and 4,
    // and worker 1 gets 1 and 3; nt must be at least 1 for the modulo.
    int k = 0;
    for(int i = 0; i < nt; ++i)
      lClosures.add(new ArrayList<fn1<Void, Integer>>());    
    for(fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1)%nt;
    }
    List<Future<Void>> closureFuts = Utils.newLinkedList();
    for(int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // Each worker runs its own list in order with its fixed tidx, so two workers never use the
      // same slot.
      closureFuts.add(es.submit(new Callable<Void>() {
          public Void call() {
            for(fn1<Void, Integer> c : cs)
              c.invoke(tidx);
            return null;
          }
        }));
    }
    // Every worker must finish before the merge, since its aggregator is still being filled until
    // then.
    Iterator<Future<Void>> clIter = closureFuts.iterator();
    while(clIter.hasNext()) {
      Future<Void> fut = clIter.next();
      clIter.remove();
      fut.get();
    }
    // Per-worker aggregators and diagnostics are folded into the shared ones only after all
    // workers have completed.
    for(HashMap<Latency, Aggregator<MM_2Ror1W_A220>> a : aggrs)
      addToAggr(ax, aggr, a);
    for(Diag d : diags)
      diag._addAll(d);
    // aggrsToRes turns the merged aggregator and diagnostics into the latency-keyed result that
    // the cache stores.
    return aggrsToRes(aggr, diag);
    
  }
    
}
