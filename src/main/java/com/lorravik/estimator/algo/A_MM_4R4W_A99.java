/*
 * Builds MM_4R4W_A99 macros by pairing two sets of A_CM_1R1W results for every stride of bank
 * count, words array and bit width, and caches the result for each AlgoContext. getMacros first
 * checks the runner's permission and then reads the cache. On a miss, the cache loader applies any
 * mode-specific AlgoConfig before striding. Generation runs in two phases on one private pool:
 * per-bank-count tasks build closures, then the closures are dealt round-robin to threadCount
 * tasks. Each of those tasks writes only its own aggregator, diag and worst-property slot, and the
 * slots are merged into one aggregator map at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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

/*
 * First generate type1, type2, and then merge to form final meta-macro.
 */
public final class A_MM_4R4W_A99 extends AlgoBase<MM_4R4W_A99> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4R4W_A99.class);
  /**
   * Log levels are read once when the class loads, so changing a level later does not switch this
   * class's trace or debug output on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Per-context memo of generated macros. Whatever the loader returns for a context stays cached,
   * including an empty filtered result.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_4R4W_A99>>>> mem;

  /**
   * Algorithm that supplies both the type-1 macro arrays and the type-2 macros. It is resolved
   * from the runner under the name A_CM_1R1W.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  /**
   * Leaves the cache and the A_CM_1R1W instance null, so macro generation needs an instance built
   * with an AlgoRunner.
   */
  public A_MM_4R4W_A99() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  
  public A_MM_4R4W_A99(AlgoRunner algoRunner) {
    super(algoRunner);
    // On a miss for a context, the loader below computes the macros for that context, and the
    // cache keeps its return value.
    this.mem = this.algoRunner.newCache("A_MM_4R4W_A99", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_4R4W_A99>>>>() {
            @Override
            public RV<HashMap<Latency,List<MM_4R4W_A99>>> load(AlgoContext ax) {

              // Only some combinations of mode, algorithm and rdepth have a config; when there is
              // none, the context is used unchanged.
              AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
              if (ac != null) {
                if (!ac.algoContextOk(ax)) {
                  // A rejected context yields an empty map tagged ALGO_CONFIG_FILTERED, and that
                  // result is cached like any other.
                  return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                } else {
                  // An accepted context is replaced by the config's merged context, so striding
                  // sees the merged settings.
                  ax = ac.mergedAlgoContext(ax);
                }
              } 
              
              // generate macros by striding
              return genMacrosByStriding(ax);
            }
        });

    // Looked up after the cache is built; the loader only reads it when a miss runs generation.
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    // Properties read by the framework: port capability 4R4W, tag MT, the single dependency
    // A_CM_1R1W, and two 1R1W type entries with roles BASE and UNDEFINED.
    String name = "A_MM_4R4W_A99";
    PortCapability pc = PortCapability.portCap("4R4W");
    List<String> tags = Utils.arrList("MT");

    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")), new TypeProps("1R1W", new Roles("UNDEFINED")));

   return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  /*
   * Get by striding.
   */
  @Override
  public RV<HashMap<Latency,List<MM_4R4W_A99>>> getMacros(AlgoContext ax) {
    
    // The permission check comes before the cache, so a disallowed context returns its diag
    // without being generated or cached.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    
    // getUnchecked runs the loader on a miss and reports a loader failure as an unchecked
    // exception.
    return mem.getUnchecked(ax);
  }
  
  /**
   * Owns the pool for one generation: it creates the pool with its thread count, runs the worker
   * overload, and shuts the pool down in finally whether generation returns or throws.
   * Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones, such as
   * an ExecutionException from a failed task, in a RuntimeException.
   */
  private RV<HashMap<Latency,List<MM_4R4W_A99>>> genMacrosByStriding(final AlgoContext ax) {

    Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor(); 
    ExecutorService es = pair.first();
    int nt = pair.second();
    
    try {
      RV<HashMap<Latency,List<MM_4R4W_A99>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  /**
   * Phase one submits one task per accepted bank count, and each task builds closures. Phase two
   * runs those closures across threadCount tasks. The per-thread lists below are indexed by thread
   * index, and each index goes to exactly one phase-two task, so no task writes another task's
   * slots.
   */
  private RV<HashMap<Latency,List<MM_4R4W_A99>>> genMacrosByStriding(final AlgoContext ax, ExecutorService executor, int threadCount) throws Exception {
    
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object,MM_4R4W_A99> propFn = ax.c.getPropFn((MM_4R4W_A99) null /* only for type*/, true);
    
    // Final aggregator; it is filled only after every phase-two task has finished.
    final HashMap<Latency,Aggregator<MM_4R4W_A99>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();
    
    final List<HashMap<Latency,Aggregator<MM_4R4W_A99>>> aggrs = Utils.<HashMap<Latency,Aggregator<MM_4R4W_A99>>>newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) {
      aggrs.add(new HashMap<>());
    }
    
    final List<Diag> diags = Utils.<Diag>newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    
    // Each thread's worst property value starts at the context's maximum value. addToAggr receives
    // the whole list together with the thread index, and each closure reads its own slot before
    // pruning.
    final List<Object> worstPropVals = Utils.<Object>newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }
    
    // Generate closures
    final List<fn1<Void,Integer>> closures = Utils.<fn1<Void,Integer>>newArrList();
    final List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = Utils.<Future<RV<List<fn1<Void,Integer>>>>>newLinkedList();
    
   // The body runs once, with repetProb 0.
   for (int repetProb = 0; repetProb < 1; repetProb++) {
      
      // Bank counts stride from 1 up to the limit that ax.bcl.max(0) returns. Strider diagnostics
      // go to the shared diag, which only this thread writes during phase one.
      final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> nStrides =  algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {
               
        NumBanks numBanks = new NumBanks(n);
        
        // A strided count that the bank-count list rejects adds BCL_NEVER_SATISFIED and is
        // skipped, and the loop moves on to the next count.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        } 
               
        // The gate count depends only on n, b and f, so it is computed once per bank count and
        // shared by every closure for that count. It is 4 times the sum of 1535.1794, 36.50803·n,
        // 60.721119·b, 1.21992·n·b and 0.061526589·b·f, each taken through D.
        final Double gateCount = mult(Math.pow(2,2),add(add(add(add(1535.1794, mult(36.50803, D(n))), mult(60.721119, D(b))),
                  mult(mult(1.21992, D(n)), D(b))), mult(mult(0.061526589, D(b)), D(f))));

        // Each bank count's closures are built in a separate task that keeps its own list and diag
        // and returns them in an RV, so nothing shared is written here.
        rvFuts.add(executor.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
            public RV<List<fn1<Void,Integer>>> call() {
              
              final List<fn1<Void,Integer>> localClosures = Utils.<fn1<Void,Integer>>newArrList();
              final Diag localDiag = Diag.NEW_EMPTY();
              
              final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
              final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
              localDiag._addAll(wsStrides.diag());
              
              for (final WordsArray ws : wsStrides.rv()) {
                
                // Type-2 macros are requested with the largest word count in the array, while
                // type-1 arrays use the whole words array.
                final Words wP = ws.max();
                // Sets the bit width to stride from. The first enabled option among ECC, HEC, QEC
                // and OEC adds its bit count to b; otherwise parity adds one bit; otherwise b is
                // used as is. For example, parity alone with b of 32 gives 33.
                final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? add(b,ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? add(b,HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? add(b,QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? add(b,OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
                
                final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                
                localDiag._addAll(bP_strides.diag());

                for (final Bits bP : bP_strides.rv()) { 
                  
                  // One deferred closure per words-array and bits stride. It runs later, in phase
                  // two, with the index of the task that runs it.
                  localClosures.add(new fn1<Void,Integer>() {

                    @Override
                    public Void invoke(final Integer threadIdx) {
                      final HashMap<Latency,Aggregator<MM_4R4W_A99>> threadAggr = aggrs.get(threadIdx);
                      final Diag threadDiag = diags.get(threadIdx);
                      final Object worstPropVal = worstPropVals.get(threadIdx);
                      // The running property value starts at zero and is carried from the type-1
                      // step into the type-2 step, so type-1 must be fetched first.
                      Object bPVTNow = ax.c.propZeroVal();
  
                      String stride = "";
                      if (debug) {
                        stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }

                      // ** get type-1
                      final int type1_n = 4; 
                      HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s  = null;
                      if (type1_n != 0) {
                        // Type-1 candidates are macro arrays over ws at width bP, grouped by a
                        // list of latencies.
                        RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_4R4W_A99.type1_roles));
                        type1_s = rv.rv();
                        // With efopt, the candidates pass through
                        // removeWorserTypesNCalcBestPropVal together with this thread's worst
                        // value and type1_n. The value it returns replaces the running one.
                        if (efopt) {
                          final Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        threadDiag._addAll(rv.diag());
                      } else {
                        // With type1_n fixed at 4 this branch is not taken. It would give a single
                        // null entry under Latency.ZERO, so the cross product would still run
                        // once.
                        List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                        list.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                      }
                      
                      // No type-1 candidates means no macros for this stride, so the closure ends
                      // before fetching type-2.
                      if (type1_s.size() == 0) {
                        if (trace) {
                          L.trace("Constructed 0 new macros for stride " + stride);
                        }
                        return null;
                      } else {
                        if (trace) {
                          L.trace("Constructed type1_s " + type1_s.size());
                        }
                      }
                      
                      // ** get type-2 
                      final int type2_n = 12;
                      HashMap<Latency,List<MacroLike>> type2_s  = null;
                      if (type2_n != 0) {
                        // Type-2 candidates are plain macros of wP words by bP bits, grouped by
                        // latency.
                        RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_4R4W_A99.type2_roles));
                        type2_s = rv.rv();
                        if (efopt) {
                          final Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                        list.add(null);
                        type2_s = Utils.hashMap(Latency.ZERO, list);
                      }
                      
                      // An empty type-2 map likewise ends the closure with nothing added.
                      if (type2_s.size() == 0) {
                        if (trace) {
                          L.trace("Constructed 0 new macros for stride " + stride);
                        }
                        return null;
                      } else {
                        if (trace) {
                          L.trace("Constructed type2_s " + type2_s.size());
                        }
                      }

                      // ** cross multiply each type
                      for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                        for (final MacroArray<MacroLike> type1 : type1_l) {
                          for (final List<MacroLike> type2_l : type2_s.values()) {
                            for (final MacroLike type2 : type2_l) {
                              final MM_4R4W_A99 macro = new MM_4R4W_A99(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n, type2, type2_n);
                              addToAggr(ax, threadAggr, macro, propFn, worstPropVals, threadIdx.intValue());
                            }
                          }
                        }
                      }
                      return null;
                    }
                  });
                }
              }
              return RV.of(localClosures, localDiag);
            }
        }));
      }
    } 
    
    // Gather Future
    {
      // Futures are read in submission order. get blocks until a task ends and rethrows any
      // failure wrapped in an ExecutionException, which stops generation before phase two starts.
      final Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = rvFuts.iterator();
      while (iter.hasNext()) {
        final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
      }
    }

    // Closures are dealt round-robin: with 5 closures and 2 threads, list 0 gets closures 0, 2 and
    // 4 and list 1 gets closures 1 and 3.
    final List<List<fn1<Void,Integer>>> lClosures = Utils.<List<fn1<Void,Integer>>>newArrList(threadCount);
    int k = 0;
    for (int i = 0; i < threadCount; i++) {
      lClosures.add(new ArrayList<fn1<Void,Integer>>());
    }
    for (fn1<Void,Integer> c : closures) {
      (lClosures.get(k)).add(c);
      k = (k+1) % threadCount;
    }
    
    // Run it
    final List<Future<Void>> voidFuts = Utils.<Future<Void>>newLinkedList();
    for (int i = 0; i < threadCount; i++) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      // Each task runs its own list in order with its fixed index, so no per-thread slot is ever
      // written by two tasks.
      voidFuts.add(executor.submit(new Callable<Void>() {
        public Void call() {
          for (fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    
    // Gather Future
    {
      // Waiting on every future makes sure all per-thread aggregators and diags are complete
      // before merging; a failed task's exception is rethrown here.
      final Iterator<Future<Void>> iter = voidFuts.iterator();
      while (iter.hasNext()) {
        final Future<Void> fut = iter.next();
        iter.remove();
        fut.get();
      }
    }
    
    // Per-thread aggregators are merged one after another into the final map, then every
    // per-thread diag is added to the shared one.
    for (final HashMap<Latency,Aggregator<MM_4R4W_A99>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (final Diag d : diags) {
      diag._addAll(d);
    }
    
    // Turns the merged aggregators and the combined diag into the returned latency-keyed lists.
    return aggrsToRes(aggr, diag);
  }
}
