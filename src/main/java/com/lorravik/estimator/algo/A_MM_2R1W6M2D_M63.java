/*
 * Builds and caches MM_2R1W6M2D_M63 macro candidates for a context, grouped by latency, from two
 * kinds of 1R1W macro arrays supplied by the A_CM_1R1W algorithm. getMacros screens the context,
 * and a per-context cache then runs the generator, which first applies any matching AlgoConfig.
 * Generation uses a thread pool in two phases. Pool tasks first stride bank counts and word arrays
 * into a list of closures. The closures are then dealt round-robin to one task per thread index,
 * and each closure adds macros to the aggregator of its index; these aggregators are merged once
 * every task finishes.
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

public final class A_MM_2R1W6M2D_M63 extends AlgoBase<MM_2R1W6M2D_M63>{
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W6M2D_M63.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Generator of the 1R1W macro arrays for both the type1 and type2 parts; it is looked up by name
   * from the runner, matching the dependency declared in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  /**
   * Results keyed by AlgoContext, so equal contexts are generated once.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W6M2D_M63>>>> mem;
  
  /**
   * Leaves the cache and the dependent instance null, so getMacros can only run on an object built
   * with an AlgoRunner.
   */
  @SuppressWarnings("unused")
  public A_MM_2R1W6M2D_M63() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  
  public A_MM_2R1W6M2D_M63(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2R1W6M2D_M63", false, 
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W6M2D_M63>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_2R1W6M2D_M63>>> load(AlgoContext ax) {
          // If a config exists for this mode, algorithm and rdepth, a rejected context yields an
          // empty map with ALGO_CONFIG_FILTERED, and an accepted one is replaced by the merged
          // context; with no config the context is used as given.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if(ac != null) {
            if(!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<>(), 
                Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            } else {
              ax = ac.mergedAlgoContext(ax);
            }
          }
          
          return genMacrosByStriding(ax);
        }
      });
    A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R1W6M2D_M63";
    PortCapability pc = PortCapability.portCap("2R1W6M2D");
    List<String> tags = Utils.arrList("MALLOC");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1R1W", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_2R1W6M2D_M63>>> getMacros(AlgoContext ax) {
    // Contexts the runner rejects return its diagnostics with an empty map and never reach the
    // cache, so nothing is stored for them.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    // getUnchecked loads on a miss and wraps any checked exception from the loader in an unchecked
    // one.
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_2R1W6M2D_M63>>> 
  genMacrosByStriding(AlgoContext ax) {
    // Each cache load creates its own pool together with nt, the number of per-thread slots used
    // below; the finally block shuts the pool down whether generation returns or throws.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    
    try {
      RV<HashMap<Latency, List<MM_2R1W6M2D_M63>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      // Runtime exceptions pass through unchanged, and checked ones, such as ExecutionException
      // from a failed task, are wrapped as unchecked.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_2R1W6M2D_M63>>> 
  genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    
    Utils.fn1<Object, MM_2R1W6M2D_M63> propFn = 
      ax.c.<MM_2R1W6M2D_M63>getPropFn((MM_2R1W6M2D_M63)null, true);
    
    // aggr and diag receive the merged results at the end; the lists below hold one aggregator,
    // one diagnostic and one worst property value per thread index, so a closure run with index i
    // touches only slot i.
    HashMap<Latency, Aggregator<MM_2R1W6M2D_M63>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    List<HashMap<Latency, Aggregator<MM_2R1W6M2D_M63>>> aggrs = 
      Utils.newArrList(nt);
    for(int i = 0; i < nt; i++) { aggrs.add(new HashMap<>()); } 
    
    List<Diag> diags = Utils.newArrList(nt);
    for(int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }
    
    List<Object> worstPropVals = Utils.newArrList(nt);
    for(int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }
    
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFutures = Utils.newLinkedList();
    
    /* top level params */
    for(int round = 0; round < 1; round++) {
      // The outer loop runs once; bank counts are strided up to ax.bcl.max(0), and any count the
      // bank-count limit rejects adds BCL_NEVER_SATISFIED and is skipped.
      BankCountStrider nStrider = new BankCountStrider(6, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      
      for(BankCount n : nStrides.rv()) {
        NumBanks numBanks = new NumBanks(n);
        if(!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        
        @SuppressWarnings("unused")
        Double gateCount =  ArithUtils.mult(3.0,ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
          ArithUtils.mult(36.50803, AlgoUtils.D(n))),
          ArithUtils.mult(60.721119, AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
        
        // Phase one: each bank count becomes a task that only strides word arrays and returns
        // closures plus diagnostics; no macros are built here.
        rvFutures.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            
            WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> wsStrides = A_MM_2R1W6M2D_M63.this.algoRunner.
              getStriderFactory().getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());
            
            for(WordsArray ws : wsStrides.rv()) {
              /* raw data array */
              Bits bP = AlgoUtils.bits(AlgoUtils.lg(ws.max()));
              Bits bPP = ArithUtils.add(ArithUtils.mult(2, bP), AlgoUtils.ECC_BITS(bP));
              
              closures.add(new Utils.fn1<Void, Integer>() {
                @Override
                public Void invoke(Integer tidx) {
                  // The closure runs in phase two with a thread index and reads that index's
                  // aggregator, diagnostics and worst value; each index belongs to exactly one
                  // task, so slots are not shared between concurrent tasks.
                  HashMap<Latency, Aggregator<MM_2R1W6M2D_M63>> aggr = aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  
                  // bPVTNow starts at the property's zero value, is updated by the type1 pruning
                  // and is then passed into the type2 pruning.
                  Object bPVTNow = ax.c.propZeroVal();
                  
                  String stride = "";
                  if(debug) {
                    stride = Utils.summaries(f, w, b, n, ws, bP, bPP, 
                      numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }
                  
                  /* ARRAY TYPE1 */
                  int type1_n = 1;
                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                  
                  if(type1_n != 0) {
                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
                      A_MM_2R1W6M2D_M63.this.A_CM_1R1W_INSTANCE.getMacroArrays(
                        ax.assocFWB_A_CM(f, ws, b, MM_2R1W6M2D_M63.type1_roles));
                    type1_s = rv.rv();
                    // With efopt, removeWorserTypesNCalcBestPropVal returns a filtered map and an
                    // updated bPVTNow; the diagnostics from the request are added in either case.
                    if(efopt) {
                      Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = 
                        A_MM_2R1W6M2D_M63.this.removeWorserTypesNCalcBestPropVal(
                          ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                      type1_s = pair.first();
                      bPVTNow = pair.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                    list.add(null); /* only one element is needed */
                    type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                  }
                  
                  // An empty type1 map means no macro can be formed for this word array, so type2
                  // arrays are never requested.
                  if(type1_s.size() == 0) {
                    if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if(trace) { L.trace("Constructed type1_s " + type1_s.size()); }
                  
                  /* ARRAY TYPE2 */
                  int type2_n = 2;
                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                  if(type2_n != 0) {
                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
                      A_MM_2R1W6M2D_M63.this.A_CM_1R1W_INSTANCE.getMacroArrays(
                        ax.assocFWB_A_CM(f, ws, bPP, MM_2R1W6M2D_M63.type2_roles));
                    type2_s = rv.rv();
                    if(efopt) {
                      Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = 
                        A_MM_2R1W6M2D_M63.this.removeWorserTypesNCalcBestPropVal(
                          ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                      type2_s = pair.first();
                      bPVTNow = pair.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                    list.add(null); /* only one element is needed */
                    type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                  }
                  
                  // Same early exit for type2: an empty map in either part produces nothing for
                  // this word array.
                  if(type2_s.size() == 0) {
                    if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if(trace) { L.trace("Constructed type2_s " + type2_s.size()); }
                  
                  // Every type1 array is paired with every type2 array across all latency groups;
                  // for example, 3 type1 and 4 type2 arrays give 12 macros, each offered to this
                  // slot's aggregator.
                  for(List<MacroArray<MacroLike>> type1_list : type1_s.values()) {
                    for(MacroArray<MacroLike> type1: type1_list) {
                      for(List<MacroArray<MacroLike>> type2_list : type2_s.values()) {
                        for(MacroArray<MacroLike> type2: type2_list) {
                          MM_2R1W6M2D_M63 m = new MM_2R1W6M2D_M63(A_MM_2R1W6M2D_M63.this.algoRunner, 
                            ax, f, w, b, 
                            n, ws, bP, bPP, 
                            numBanks, gateCount, 
                            type1, type1_n, 
                            type2, type2_n);
                          addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                        }
                      }
                    }
                  }
                  return null;
                }
              });
            }
            return RV.of(closures, diag);
          }
        }));
      }
    }
    // Futures are awaited in submission order, and a failed task's ExecutionException leaves this
    // method; consumed futures are removed from the list as they are read.
    for(Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> 
        rvIter = rvFutures.iterator(); rvIter.hasNext();) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = rvIter.next();
      rvIter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    // Closures are dealt round-robin over nt lists: with nt=3 and 7 closures, lists 0, 1 and 2 get
    // closures 0,3,6 / 1,4 / 2,5. nt must be positive when any closure exists, or the modulo
    // throws.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for(int i = 0; i < nt; i++) { lClosures.add(new ArrayList<>()); } 
    for(Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    
    List<Future<Void>> taskFutures = Utils.newLinkedList();
    // Phase two: one task per thread index runs its list in order with that index, so all closures
    // for a slot run on a single task.
    for(int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      taskFutures.add(es.submit(new Callable<Void>() { 
        @Override
        public Void call() {
          for(Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    
    for(Iterator<Future<Void>> 
      taskIter = taskFutures.iterator(); taskIter.hasNext();) {
      Future<Void> fut = taskIter.next();
      taskIter.remove();
      // Waiting on every task before merging ensures each slot aggregator is complete; a task
      // failure propagates from get.
      fut.get();
    }
    
    // Slot aggregators and diagnostics are folded into aggr and diag, and aggrsToRes then turns
    // the aggregators into the latency-keyed lists.
    for(HashMap<Latency, Aggregator<MM_2R1W6M2D_M63>> a : aggrs) { 
      addToAggr(ax, aggr, a);
    }
    for(Diag d : diags) { diag._addAll(d); }
    return aggrsToRes(aggr, diag);
  }
}
