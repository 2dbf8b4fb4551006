/*
 * Builds the list of MM_2R1W_A70 macros for a given AlgoContext, grouped by Latency, by combining
 * a macro array from A_MM_2Ror1W_A20, more macros from A_MM_2Ror1W_A20 and macros from A_CM_1R1W.
 * Results are cached per context, and requests the runner disallows return early without using the
 * cache. Generation runs in two phases on one thread pool. First, one task per bank count strides
 * the word arrays and returns unexecuted closures. Those closures are then dealt round-robin to
 * numThreads workers, each writing only to its own aggregator, diagnostics and worst-value slot,
 * and the slots are merged once all workers finish.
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

public final class A_MM_2R1W_A70 extends AlgoBase<MM_2R1W_A70> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_A70.class);
  /**
   * Both flags are read once when the class loads, so a log level changed later does not switch
   * tracing or debug summaries on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's AlgoContext, not by the merged context the loader builds, so a filtered
   * or generated result is reused for every later request with an equal key.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2R1W_A70>>>> mem;
  private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and both dependency instances null; only the runner-based constructor sets
   * them up.
   */
  public A_MM_2R1W_A70() {
    super();
    mem = null;
    A_MM_2Ror1W_A20_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2R1W_A70(AlgoRunner algoRunner) {
    super(algoRunner);
    // On a miss, a mode config for the context (if any) can reject the context, giving an empty
    // map with ALGO_CONFIG_FILTERED that is cached like any other result.
    mem = this.algoRunner.newCache("A_MM_2R1W_A70", false,
      new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R1W_A70>>>>() {
      @Override
      public RV<HashMap<Latency,List<MM_2R1W_A70>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency,List<MM_2R1W_A70>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // Generation uses the merged context, while the cache still stores the result under the
          // original key.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // These must match the deps listed in algoProps; type1 and type2 come from the first instance
    // and type3 from the second.
    A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R1W_A70";
    PortCapability pc = PortCapability.portCap("2R1W");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_MM_2Ror1W_A20","A_CM_1R1W");
    // Three entries, in the same order as the type1, type2 and type3 parts combined per macro
    // below.
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("2Ror1W_A20",new Roles("BASE")),
      new TypeProps("2Ror1W_A20",new Roles("BASE")),
      new TypeProps("1R1W",new Roles("UNDEFINED")));
    return new AlgoProps(name,pc,true,tags,deps,typeProps);
  }

  @Override
  public RV<HashMap<Latency,List<MM_2R1W_A70>>> getMacros(AlgoContext ax) {
    // The check runs before the cache lookup, so a refusal is returned fresh on each call and
    // never stored.
    Diag allowed = algoRunner.isAllowed(ax,this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency,List<MM_2R1W_A70>>(),allowed);
    }
    return mem.getUnchecked(ax); 
  }


  private RV<HashMap<Latency,List<MM_2R1W_A70>>> genMacrosByStriding(AlgoContext ax) {
    // Each generation gets its own pool of nt threads, and nt also sets how many per-thread slots
    // are built below.
    Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    // Checked exceptions from the futures are rethrown unchecked, and the pool is shut down in
    // finally whether generation succeeds or fails.
    try {
      RV<HashMap<Latency,List<MM_2R1W_A70>>> ret = genMacrosByStriding(ax,es,nt);
      return ret;
    } 
    catch (Exception e) { throw Throwables.propagate(e); }
    finally { AlgoRunnerUtils.shutdownPool(es); }
  }

  private RV<HashMap<Latency,List<MM_2R1W_A70>>> genMacrosByStriding(final AlgoContext ax, ExecutorService executor, int numThreads) throws Exception{
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    fn1<Object,MM_2R1W_A70> propFn = ax.c.getPropFn((MM_2R1W_A70)null,true);

    HashMap<Latency,Aggregator<MM_2R1W_A70>> aggr = Utils.newHashMap(); 
    final Diag diag = Diag.NEW_EMPTY(); 
    // One aggregator, Diag and worst value per worker index; a worker only touches the entries at
    // its own tidx, so the lists need no locking while workers run.
    final List<HashMap<Latency,Aggregator<MM_2R1W_A70>>> aggrs = Utils.newArrList(numThreads);
    for (int i = 0; i < numThreads; i++) {
      aggrs.add(new HashMap<Latency,Aggregator<MM_2R1W_A70>>());
    }
    final List<Diag> diags = Utils.newArrList(numThreads);
    for (int i = 0; i < numThreads; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(numThreads);
    for (int i = 0; i < numThreads; i++) {
      // Each worker's worst value starts at propMaxVal and is passed with tidx to addToAggr for
      // every macro that worker builds.
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<fn1<Void,Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> strideFuts = Utils.newLinkedList();
    // With the bound of 1, the body runs exactly once.
    for (int rep = 0; rep < 1; rep++) {
      // Bank counts are strided from 1 up to the largest count the context's bcl allows, with its
      // default argument 0.
      BankCountStrider n_s = new BankCountStrider(1,ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // The bit width handed to the A_CM_1R1W query is derived from n+1, not from the context's
        // width b.
        Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n,1));

        NumBanks numBanks = new NumBanks(new BankCount[]{n});
        // Bank counts the bcl rejects are skipped and leave BCL_NEVER_SATISFIED in the
        // diagnostics.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // estimated gate count for this bank count, bit width and frequency
        Double gateCount = ArithUtils.mult(1.6,ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
          1535.1794,ArithUtils.mult(36.50803,AlgoUtils.D(n))),
          ArithUtils.mult(60.721119,AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));
    
        // Phase one tasks only stride word arrays and return closures; no sub-macro queries run
        // until the closures are invoked in phase two.
        strideFuts.add(executor.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
          @Override
          public RV<List<fn1<Void,Integer>>> call() {
            List<fn1<Void,Integer>> closures = Utils.newArrList(); 
            Diag diag = Diag.NEW_EMPTY();
            WordsArrayStrider ws_s = new WordsArrayStrider(n,w,ax.bnkt);

            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws : ws_strides.rv()) {
              // wP, the largest entry of the word array, sizes the type2 and type3 queries, while
              // the whole array ws sizes the type1 query.
              final Words wP = ws.max();
               
              closures.add(new fn1<Void,Integer>() {
                @Override
                public Void invoke(final Integer tidx) {
                  HashMap<Latency,Aggregator<MM_2R1W_A70>> aggr = aggrs.get(tidx);
                  final Diag diag = diags.get(tidx);
                  final Object worstPropVal = worstPropVals.get(tidx);

                  // bPVTNow starts at the zero value for this stride and is threaded through the
                  // three pruning calls, so later parts see the value left by earlier parts.
                  Object bPVTNow = ax.c.propZeroVal(); 
                  String stride = "";
                  // The stride summary is built only with debug on; otherwise the trace messages
                  // print an empty stride.
                  if (debug) {
                    stride = Utils.summaries(f,w,b,n,ws,wP,p,numBanks,gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  final int type1_n = 1; 
                  HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                  if (type1_n != 0) {
                    RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = 
                        A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(f,ws,b,
                        MM_2R1W_A70.type1_roles,numBanks));
                    type1_s = rv.rv(); 
                    if (efopt) { 
                      // With efopt, the pruning helper replaces the candidate map, using this
                      // worker's worst value, and returns the updated best value for the next
                      // part.
                      Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
                      type1_s = pair.first();
                      bPVTNow = pair.second();
                    }
                    diag._addAll(rv.diag());
                  } // end if
                  else {
                    List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                    l.add(null);
                    type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                  }
                  // If any part yields no candidates, no macro can be formed for this stride, so
                  // the closure returns at once and skips the remaining sub-macro queries.
                  if (type1_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null; 
                  }
                  if (trace) L.trace("Constructed type1_s " + type1_s.size());

                  final int type2_n = 2; 
                  HashMap<Latency,List<MacroLike>> type2_s = null;
                  if (type2_n != 0) {
                    RV<HashMap<Latency,List<MacroLike>>> rv = 
                        A_MM_2Ror1W_A20_INSTANCE.getMacros(ax.assocFWB_A_MM(f,wP,b,
                        MM_2R1W_A70.type2_roles,numBanks));
                    type2_s = rv.rv(); 
                    if (efopt) { 
                      Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
                      type2_s = pair.first();
                      bPVTNow = pair.second();
                    }
                    diag._addAll(rv.diag());
                  } // end if
                  else {
                    List<MacroLike> l = Utils.newArrList(1);
                    l.add(null);
                    type2_s = Utils.hashMap(Latency.ZERO, l);
                  }
                  if (type2_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null; 
                  }
                  if (trace) L.trace("Constructed type2_s " + type2_s.size());

                  final int type3_n = 3; 
                  HashMap<Latency,List<MacroLike>> type3_s = null;
                  if (type3_n != 0) {
                    // Unlike types 1 and 2, no numBanks is passed here, and the width is p, not b.
                    RV<HashMap<Latency,List<MacroLike>>> rv = 
                        A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,p,
                        MM_2R1W_A70.type3_roles));
                    type3_s = rv.rv(); 
                    if (efopt) { 
                      Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type3_s,type3_n);
                      type3_s = pair.first();
                      bPVTNow = pair.second();
                    }
                    diag._addAll(rv.diag());
                  } // end if
                  else {
                    List<MacroLike> l = Utils.newArrList(1);
                    l.add(null);
                    type3_s = Utils.hashMap(Latency.ZERO, l);
                  }
                  if (type3_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null; 
                  }
                  if (trace) L.trace("Constructed type3_s " + type3_s.size());


                  // Forms the full cross product, ignoring the latency keys. For example, 2 type1
                  // arrays, 3 type2 macros and 4 type3 macros give 24 macros for this stride.
                  for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) { for (MacroArray<MacroLike> type1 : type1_l) {
                  for (List<MacroLike> type2_l : type2_s.values()) { for (MacroLike type2 : type2_l) {
                  for (List<MacroLike> type3_l : type3_s.values()) { for (MacroLike type3 : type3_l) {
                    MM_2R1W_A70 m = new MM_2R1W_A70(algoRunner,ax,f,w,b,n,ws,wP,p,numBanks,gateCount,type1,type1_n,type2,type2_n,type3,type3_n);
                    // Each macro goes into this worker's own aggregator, so workers never write to
                    // the same map.
                    addToAggr(ax,aggr,m,propFn,worstPropVals,tidx);
                  } } } } } } // end for

                  return null;
                } // end invoke
              }); // end closures

            } // end for each ws

            return RV.of(closures, diag);
          } // end call
        })); // end strideFuts
      } // end for each n
    } // end for

    // Waiting on every stride future ensures all closures exist before any are dealt out; a
    // failure in a task surfaces here as an exception from get.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(numThreads);
    int k = 0;
    for (int i = 0; i < numThreads; i++) {
      lClosures.add(new ArrayList<fn1<Void,Integer>>());
    }

    // Deals closures round-robin. For example, with 5 closures and 2 threads, worker 0 gets
    // closures 0, 2 and 4 and worker 1 gets 1 and 3.
    for (fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % numThreads;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < numThreads; i++) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      // Each worker runs its closures in order on one pool thread, passing its fixed index so they
      // all share that thread's slots.
      futs.add(executor.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // All workers must finish before the per-thread slots are read, or the merge below could miss
    // macros still being added.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread aggregators and diagnostics are folded into the combined ones only now, after
    // every worker has stopped writing.
    for (HashMap<Latency,Aggregator<MM_2R1W_A70>> a : aggrs) {
      addToAggr(ax,aggr,a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    // The combined aggregator and all collected diagnostics become the latency-keyed result
    // returned to the cache loader.
    return aggrsToRes(aggr,diag);
  }

  
}
