/*
 * Generates 1R6W macros by walking bank counts, per-bank word splits and physical bit widths, and
 * for each combination pairing macro arrays and macros taken from the A_CM_1R1W algorithm. Results
 * are memoized per AlgoContext in a cache whose loader first applies the mode's AlgoConfig filter
 * and merge. Generation uses a fresh thread pool in two phases: enumeration tasks produce
 * closures, then the closures are dealt round-robin to nt workers. Each closure works on the
 * aggregator, diag and worst property value at its worker's index. When all workers finish, these
 * are merged into one result.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

public final class A_MM_1R6W_A113 extends AlgoBase<MM_1R6W_A113> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6W_A113.class);
  /**
   * Both flags are read once when the class loads, so a log level changed later does not switch
   * trace or debug output on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Null when built without an AlgoRunner, so getMacros needs the runner constructor. Filtered
   * contexts are cached too, as empty maps carrying ALGO_CONFIG_FILTERED.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R6W_A113>>>> mem;

  public A_MM_1R6W_A113() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R6W_A113(final AlgoRunner algoRunner) {
    super(algoRunner);

    this.mem = this.algoRunner
        .<AlgoContext, RV<HashMap<Latency, List<MM_1R6W_A113>>>> newCache(
            "A_MM_1R6W_A113", false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R6W_A113>>>>() {
              @Override
              public RV<HashMap<Latency, List<MM_1R6W_A113>>> load(AlgoContext ax) {
                // With no config for the mode, the context is used unchanged. Otherwise a rejected
                // context yields an empty result, and an accepted one is merged with the config
                // before generation.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if(ac != null) {
                  if(ac.algoContextOk(ax) == false) {
                    return RV.of(new HashMap<Latency, List<MM_1R6W_A113>>(),
                                   Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  }
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            });

    // Looked up by the same name listed under deps in algoProps; both the type1 and type2 lookups
    // go through this instance.
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R6W_A113";
    PortCapability pc = PortCapability.portCap("1R6W");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps =
        Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                      new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;




  @Override
  public RV<HashMap<Latency, List<MM_1R6W_A113>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so a disallowed context returns its reason in an
    // empty result and is never stored in mem.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if(allowed.hasNothing() == false) {
      return RV.of(new HashMap<Latency, List<MM_1R6W_A113>>(),
                   allowed);
    }

    // getUnchecked runs the loader on a miss and wraps any loader exception in an unchecked
    // exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R6W_A113>>> genMacrosByStriding(AlgoContext ax) {

    // Each cache miss gets its own pool and worker count. The finally block shuts the pool down on
    // success and failure alike, and Throwables.propagate rethrows checked exceptions as
    // RuntimeException.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R6W_A113>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch(Exception e) {
      throw Throwables.propagate(e);
    }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }


  private RV<HashMap<Latency, List<MM_1R6W_A113>>> genMacrosByStriding(AlgoContext ax,
                                                          final ExecutorService es,
                                                          final int nt) throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final fn1<Object, MM_1R6W_A113> propFn = ax.c.<MM_1R6W_A113>getPropFn(null, true);

    final HashMap<Latency, Aggregator<MM_1R6W_A113>> aggr =
        Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();


    // one aggregator, diag and worst property value per worker thread
    final List<HashMap<Latency, Aggregator<MM_1R6W_A113>>> aggrs = Utils.newArrList(nt);
    for(int i=0; i < nt; ++i) aggrs.add(new HashMap<Latency, Aggregator<MM_1R6W_A113>>());
    
    final List<Diag> diags = Utils.newArrList(nt);
    for(int i=0; i < nt; ++i)  diags.add(Diag.NEW_EMPTY());

    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each worker's worst value starts at propMaxVal, so the first macros a worker sees are never
    // pruned against an earlier result.
    for(int i=0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());


    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> stridesFuts = Utils.newLinkedList();

    // This loop runs only once.
    for(int rep=0; rep<1;++rep) {
      // Bank counts are strided from 1 to ax.bcl.max(0). Any count the bank-count limit does not
      // accept is skipped and noted as BCL_NEVER_SATISFIED.
      BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for(final BankCount n : nStrides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        if(ax.bcl.accepts(numBanks) == false) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

          // estimated gate count for this bank count
          final Double gateCount = ArithUtils.mult(4.0,
              ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                  ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                  ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                  ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                  ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

          // Phase one runs one task per accepted bank count; it only builds closures and runs
          // none. gateCount above is 4·(1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
          // 0.061526589·b·f). With n=2 and b=32 that is 4·(3629.346148 + 1.968850848·f), or
          // 14517.384592 + 7.875403392·f.
          stridesFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
            @Override
            public RV<List<fn1<Void, Integer>>> call() {
              List<fn1<Void, Integer>> taskClosures = Utils.newArrList();
              Diag taskDiag = Diag.NEW_EMPTY();

              WordsArrayStrider wsStrider =
                  new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> wsStrides =
                  algoRunner.getStriderFactory().<WordsArray>getAllStrides(wsStrider);
              taskDiag._addAll(wsStrides.diag());

              for(WordsArray ws : wsStrides.rv()) {

                // wP, the largest entry of the word array, sizes the type2 lookups, while type1
                // lookups get the whole array ws.
                Words wP = ws.max();

                // physical bits including the configured error protection bits
                BitsStrider bPStrider =
                    new BitsStrider(ax.ecc.hasECC() ?  ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                    ax.ecc.hasHEC() ?  ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                    ax.ecc.hasQEC() ?  ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                    ax.ecc.hasOEC() ?  ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                    ax.ecc.hasParity() ?  b.getValue() + 1 :
                                    b.getValue());
                // The first enabled option in the order ECC, HEC, QEC, OEC, parity picks the
                // width. Parity adds exactly one bit, so b=32 with only parity strides from 33,
                // and with none enabled from b itself.
                RV<List<Bits>> bPStrides =
                    algoRunner.getStriderFactory().<Bits>getAllStrides(bPStrider);
                taskDiag._addAll(bPStrides.diag());

                for(Bits bP : bPStrides.rv()) {
                
                  // There is one closure per (ws, bP) pair. It is run later by a phase-two worker,
                  // which passes its own index.
                  taskClosures.add(new fn1<Void, Integer>(){
                      @Override
                      public Void invoke(Integer tidx) {

                        HashMap<Latency, Aggregator<MM_1R6W_A113>> tAggr = aggrs.get(tidx);
                        Diag tDiag = diags.get(tidx);
                        Object worstPropVal = worstPropVals.get(tidx);

                        // bPVTNow starts at propZeroVal and passes through both pruning steps, so
                        // the type2 pruning sees what the type1 pruning added.
                        Object bPVTNow = ax.c.propZeroVal();

                        // The summary is built only with debug on; otherwise the trace messages
                        // below show an empty stride.
                        String stride = "";
                        if(debug) {
                          stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                          L.debug("Generating one stride for params: " + stride);
                        }

                        // The type1 and type2 counts are passed both to pruning and to each
                        // MM_1R6W_A113 built below.
                        int type1_n = 2;
                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                        if (type1_n != 0) {
                          // Type1 arrays come from A_CM_1R1W for frequency f, the full word array
                          // ws and width bP, with type1_roles attached.
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv1 =
                              A_CM_1R1W_INSTANCE.getMacroArrays(ax.
                                                                assocFWB_A_CM(f, ws, bP, MM_1R6W_A113.type1_roles));
                          type1_s = rv1.rv();
                          // With efopt on, the helper removes entries it judges worse, using
                          // worstPropVal and bPVTNow. It returns the reduced map and the updated
                          // best value.
                          if(efopt) {
                            Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                            type1_s = pair1.first();
                            bPVTNow = pair1.second();
                          }
                          tDiag._addAll(rv1.diag());
                        }
                        else {
                          // Placeholder map holding one null entry under latency zero, so the
                          // pairing loops still run once.
                          List<MacroArray<MacroLike>> list1 = Utils.newArrList(1);
                          list1.add(null);
                          type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(
                                                                                                  Arrays.asList(Latency.ZERO), list1);
                        }

                        // An empty map after lookup or pruning ends this closure without building
                        // any macro.
                        if (type1_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type1_s " + type1_s.size());

                        int type2_n = 4;
                        HashMap<Latency, List<MacroLike>> type2_s = null;
                        if (type2_n != 0) {
                          RV<HashMap<Latency, List<MacroLike>>> rv2 =
                              A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R6W_A113.type2_roles));
                          type2_s = rv2.rv();
                          if(efopt) {
                            Pair<HashMap<Latency, List<MacroLike>>, Object> pair2 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                            type2_s = pair2.first();
                            bPVTNow = pair2.second();
                          }
                          tDiag._addAll(rv2.diag());
                        }
                        else {
                          List<MacroLike> list2 = Utils.newArrList(1);
                          list2.add(null);
                          type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list2);
                        }
                        if (type2_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type2_s " + type2_s.size());

                        // Every type1 array is paired with every type2 macro across all latency
                        // keys. For example, 3 arrays and 5 macros yield 15 candidates.
                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                          for (MacroArray<MacroLike> type1 : type1_l) {
                            for (List<MacroLike> type2_l : type2_s.values()) {
                              for (MacroLike type2 : type2_l) {

                                MM_1R6W_A113 m = new MM_1R6W_A113(algoRunner,
                                                            ax, f, w, b, n, ws, bP, wP, numBanks, gateCount,
                                                            type1, type1_n, type2, type2_n);

                                // Each candidate goes to this worker's aggregator; the worst-value
                                // list and index go with it.
                                addToAggr(ax, tAggr, m, propFn, worstPropVals, tidx);
                              }
                            }
                          }
                        }

                        return null;
                      }
                    });
                }
              }

              return RV.of(taskClosures, taskDiag);
            }
          }));

      }
    }

    // Futures are awaited in submission order. A failed enumeration task surfaces here as an
    // ExecutionException before any closure runs.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = stridesFuts.iterator();
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k=0;
    for(int i=0;i<nt;++i) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    // Round-robin dealing: with nt=3 and 7 closures, workers 0, 1 and 2 get closures {0,3,6},
    // {1,4} and {2,5}.
    for(fn1<Void, Integer> c : closures) { lClosures.get(k).add(c); k=(k+1)%nt; }

    List<Future<Void>> futs = Utils.newLinkedList();
    // One task per worker index, so each index's aggregator, diag and worst value is used by a
    // single thread.
    for(int i=0;i<nt;++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i); 

    futs.add(es.submit(new Callable<Void>() {
      @Override
      public Void call() {
        for(fn1<Void, Integer> c : cs) {
          c.invoke(tidx);
        }
        return null;
      }
    }));
    }
    // All workers must finish before merging, because the per-thread HashMaps are read next
    // without synchronization.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread aggregators and diags are merged into aggr and diag only here, after phase two is
    // complete.
    for(HashMap<Latency, Aggregator<MM_1R6W_A113>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for(Diag d : diags) {
      diag._addAll(d);
    }
  
    return aggrsToRes(aggr, diag);
  }





}
