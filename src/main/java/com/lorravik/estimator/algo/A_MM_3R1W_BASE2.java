/*
 * Generates MM_3R1W_BASE2 macros by pairing every macro from the A_CM_1R1W algorithm with every
 * macro from A_CM_2R2W, grouped by latency. getMacros first asks the runner whether the context is
 * allowed, then serves results from a per-context cache whose loader applies the mode's AlgoConfig
 * and calls genMacrosByStriding. Generation runs on a fresh thread pool in two phases: tasks for
 * accepted bank counts produce closures, then the closures are spread over nt workers that each
 * fill their own aggregator, diag and worst-value slot. The per-thread results are then merged
 * into one aggregator and returned through aggrsToRes.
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
import com.lorravik.estimator.algo.common.NumBanks;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.createNewThreadPoolExecutor;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;
import static com.lorravik.estimator.algo.MM_3R1W_BASE2.type1_roles;
import static com.lorravik.estimator.algo.MM_3R1W_BASE2.type2_roles;
import static com.lorravik.estimator.common.PortCapability.portCap;

public final class A_MM_3R1W_BASE2 extends AlgoBase <MM_3R1W_BASE2> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W_BASE2.class);

  /**
   * These flags are read once when the class loads, so a later change of log level does not switch
   * this class's trace or debug output.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  // Instances of the dependency algorithms used by this algorithm
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  /**
   * Keyed by AlgoContext, each context's result (macros by latency plus diagnostics) is computed
   * once by the loader and reused by later getMacros calls.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_BASE2>>>> mem;

  /**
   * Leaves the cache and both dependency instances null; only the AlgoRunner constructor sets them
   * up.
   */
  public A_MM_3R1W_BASE2() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
    A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_3R1W_BASE2(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_3R1W_BASE2", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_BASE2>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_3R1W_BASE2>>> load(AlgoContext ax) {
        // A context rejected by its AlgoConfig yields an empty map with ALGO_CONFIG_FILTERED, and
        // the cache keeps that result too; an accepted context is merged with the config before
        // generation, and with no config the context is used unchanged.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if(!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // These instances are looked up by the same names listed as deps in algoProps and are shared
    // by every closure run later.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3R1W_BASE2";
    PortCapability pc = portCap("3R1W");
    List<String> tags = arrList("BASE");
    List<String> deps = arrList("A_CM_1R1W", "A_CM_2R2W");

    // The two type properties match the two macro kinds combined per candidate: 1R1W from
    // A_CM_1R1W and 2R2W from A_CM_2R2W, each in role BASE.
    List<TypeProps> typeProps = arrList (
        new TypeProps("1R1W", new Roles("BASE")),
        new TypeProps("2R2W", new Roles("BASE"))
        );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3R1W_BASE2>>> getMacros(AlgoContext ax) {
    // A non-empty diag from the runner's check returns an empty map with that diag, without
    // touching the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_3R1W_BASE2>>> genMacrosByStriding(AlgoContext ax) {
    RV<HashMap<Latency, List<MM_3R1W_BASE2>>> ret;

    // A pool is created per cache load and shut down in finally whether generation succeeds or
    // throws; checked exceptions, such as ExecutionException from a failed task, are rethrown
    // unchecked.
    Pair<ExecutorService, Integer> pair = createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      ret = genMacrosByStriding(ax, es, nt);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      shutdownPool(es);
    }
    return ret;
  }

  private RV<HashMap<Latency, List<MM_3R1W_BASE2>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    Utils.fn1<Object, MM_3R1W_BASE2> propFn = ax.c.<MM_3R1W_BASE2>getPropFn(null, true);

    HashMap<Latency, Aggregator<MM_3R1W_BASE2>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    //Initialize temporary data structures used by multiple threads:
    final List<HashMap<Latency, Aggregator<MM_3R1W_BASE2>>> aggrs = newArrList(nt);
    // Each of the nt workers owns one aggregator map, Diag and worst-value slot at index tidx, so
    // during phase two no two workers write the same structure; all slots are merged only after
    // every future has finished.
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_3R1W_BASE2>>());
    }
    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      // Each worst-value slot starts at the property's maximum value.
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<fn1<Void,Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> closureFutures = newLinkedList();

    //For each stride in this design (a single bank):
    for (int i = 1; i < 2; ++i) {
      // The loop runs only for i = 1, so only the single-bank stride is considered; if the bank
      // constraint rejects it, no task is submitted and BCL_NEVER_SATISFIED is recorded.
      NumBanks numBanks =  new NumBanks(i);
      if (ax.bcl.accepts(numBanks)) {
        final Double gateCount	 = 0.0;

        // Phase one: this task builds no macros; it only returns the closure list (here one
        // closure) and its diag, to be run later under a worker index.
        closureFutures.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
          @Override public RV<List<fn1<Void,Integer>>> call() {
            List<fn1<Void,Integer>> closures = newArrList();
            Diag diag = Diag.NEW_EMPTY();
            // >>>>>>>>>>>>> Everything inside this block is thread-safe. Begin <<<<<<<<<<<<<<<<<<<

            closures.add(new fn1<Void,Integer>() {
              @Override public Void invoke(Integer tidx) {
                HashMap<Latency, Aggregator<MM_3R1W_BASE2>> aggr = aggrs.get(tidx);
                Diag diag = diags.get(tidx);
                Object worstPropVal = worstPropVals.get(tidx);
                // bestPropVal starts at the zero value and is carried from the type1 pruning into
                // the type2 pruning, so with efopt on the order of the two dependency queries
                // matters.
                Object bestPropVal = ax.c.propZeroVal();

                // The stride text is built only when debug is on; otherwise the trace messages
                // below print it empty.
                String stride = "";
                if (debug) {
                  stride = summaries(f ,w ,b ,numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                // With a count of zero, the else branch puts a single null at Latency.ZERO, so the
                // pairing loop still runs once per type2 macro with no type1 part.
                int type1_n = 1;  //Generate based on depfactor and based on whether dep is needed and num unique can be 0.
                HashMap<Latency, List<MacroLike>> type1_s = null;
                if (type1_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,w,b,type1_roles));
                  type1_s = rv.rv();
                  if (efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
                    type1_s = p.first();
                    bestPropVal = p.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = newArrList(1);
                  list.add(null);
                  type1_s = hashMap(Latency.ZERO, list);
                }
                // An empty type1 set ends this stride early, before A_CM_2R2W is queried, since no
                // pair could be formed.
                if (type1_s.size() == 0) {
                  if(trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                  return null;
                }
                if(trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                int type2_n = 1;  //Generate based on depfactor and based on whether dep is needed and num unique can be 0.
                HashMap<Latency, List<MacroLike>> type2_s = null;
                if (type2_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,w,b,type2_roles));
                  type2_s = rv.rv();
                  if (efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type2_s, type2_n);
                    type2_s = p.first();
                    bestPropVal = p.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = newArrList(1);
                  list.add(null);
                  type2_s = hashMap(Latency.ZERO, list);
                }
                if (type2_s.size() == 0) {
                  if(trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                  return null;
                }
                if(trace) { L.trace("Constructed type2_s " + type2_s.size()); }

                // Every type1 macro is paired with every type2 macro across all latencies: 3 type1
                // and 4 type2 candidates give 12 MM_3R1W_BASE2 macros, each passed to addToAggr
                // with this worker's tidx.
                for(List<MacroLike> type1_l : type1_s.values()) {
                  for(MacroLike type1 : type1_l) {

                    for(List<MacroLike> type2_l : type2_s.values()) {
                      for(MacroLike type2 : type2_l) {

                        MM_3R1W_BASE2 macro = new MM_3R1W_BASE2(algoRunner, ax, f, w, b, numBanks, gateCount, type1, type1_n, type2, type2_n);
                        addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);

                      }
                    }

                  }
                }

                return null;
              }
            });

            return RV.of(closures, diag);
            // <<<<<<<<<<<<< Everything inside this block is thread-safe. End <<<<<<<<<<<<<<<<<<
          }
        }));

      } else {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
      }
    }

    // Phase-one results are gathered in submission order; get blocks until each task is done and
    // rethrows its failure wrapped in ExecutionException.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = closureFutures.iterator();
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin over nt lists: with 3 closures and nt = 2, k runs 0, 1, 0, so
    // list 0 holds closures 0 and 2 and list 1 holds closure 1.
    List<List<fn1<Void,Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for(int i = 0; i < nt; ++i){ lClosures.add(new ArrayList<fn1<Void,Integer>>()); }
    for(fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = newLinkedList();
    // Phase two: one task per list, each invoking its closures with its own index, so each
    // per-worker slot is used by exactly one task.
    for(int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Every phase-two task must finish before merging, or the per-worker aggregators and diags
    // would be read while still being filled.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    for (HashMap<Latency, Aggregator<MM_3R1W_BASE2>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }

}
