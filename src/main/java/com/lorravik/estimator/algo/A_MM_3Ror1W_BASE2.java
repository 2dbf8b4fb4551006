/*
 * Builds and caches memory-macro candidates for the 3Ror1W port capability by pairing one 1RW base
 * macro with one 2RW base macro. getMacros first asks the runner whether this algorithm may run
 * for the context, then serves results from a per-context cache whose loader applies mode
 * configuration and calls genMacrosByStriding. Generation runs in two phases on a private thread
 * pool. Tasks first produce per-stride closures. Those closures are then spread over worker slots,
 * each owning an aggregator map, a Diag and a worst property value, and the slots are merged only
 * after every worker finishes.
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

public final class A_MM_3Ror1W_BASE2 extends AlgoBase<MM_3Ror1W_BASE2> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3Ror1W_BASE2.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Holds one generation result per AlgoContext. Only the AlgoRunner constructor creates it, and
   * lookups go through getMacros, so the permission check runs before the cache is touched.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_3Ror1W_BASE2>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  /**
   * Declares the 3Ror1W port capability and the two dependency algorithms whose macros fill the
   * 1RW and 2RW slots, each with the BASE role.
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_3Ror1W_BASE2";
    PortCapability pc = PortCapability.portCap("3Ror1W");
    List<String> tags = Utils.arrList("BASE");
    List<String> deps = Utils.arrList("A_CM_1RW",
                                      "A_CM_2RW");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW",
                                                            new Roles("BASE")),
                                              new TypeProps("2RW",
                                                            new Roles("BASE")));
    return new AlgoProps(name, pc,
                         true,
                         tags, deps, typeProps);
  }

  /**
   * Leaves the cache and both dependency instances null, so getMacros and generation need the
   * AlgoRunner constructor.
   */
  public A_MM_3Ror1W_BASE2() { // dummy consructor
    this.mem=null;
    this.A_CM_1RW_INSTANCE = null;
    this.A_CM_2RW_INSTANCE = null;
  }

  public A_MM_3Ror1W_BASE2(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = algoRunner.newCache("A_MM_3Ror1W_BASE2",
                                   false,
                                   new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_3Ror1W_BASE2>>>>() {
                                     @Override public RV<HashMap<Latency,List<MM_3Ror1W_BASE2>>> load(AlgoContext ax) {
                                       // A mode configuration for this mode, algorithm and depth
                                       // can veto the context, which gives an empty result tagged
                                       // ALGO_CONFIG_FILTERED that is cached like any loaded
                                       // value. Otherwise it replaces the context with a merged
                                       // one before generation. With no configuration the context
                                       // is used as is.
                                       AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                       if (ac != null) {
                                         if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency,List<MM_3Ror1W_BASE2>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                         ax = ac.mergedAlgoContext(ax);
                                       }
                                       return genMacrosByStriding(ax);
                                     }
                                   });
    // The dependency instances are fetched once here and shared by every generation run.
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }

  @Override public RV<HashMap<Latency,List<MM_3Ror1W_BASE2>>> getMacros(final AlgoContext ax) {
    // A non-empty Diag from the runner means the algorithm is not allowed here. The empty result
    // carries that Diag and bypasses the cache, so nothing is stored for a rejected context.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency,List<MM_3Ror1W_BASE2>>(), allowed);
    return mem.getUnchecked(ax);
  }

  /**
   * Owns the thread pool for one generation: it is created per cache miss and always shut down in
   * finally. A checked exception from the workers is rethrown unchecked through Guava's
   * Throwables.propagate.
   */
  private RV<HashMap<Latency,List<MM_3Ror1W_BASE2>>> genMacrosByStriding(final AlgoContext ax) {
    final Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency,List<MM_3Ror1W_BASE2>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency,List<MM_3Ror1W_BASE2>>> genMacrosByStriding(final AlgoContext ax,
                                                                         final ExecutorService es,
                                                                         final int threadCount) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // The property function comes from ax.c and is handed to every addToAggr call made by the
    // workers.
    final fn1<Object,MM_3Ror1W_BASE2> propFn = ax.c.getPropFn((MM_3Ror1W_BASE2) null, true);

    // aggr and diag collect the merged result. The per-index lists below are sized to threadCount,
    // so each worker index has its own aggregator map, Diag and worst property value, and
    // concurrent tasks never share a slot.
    HashMap<Latency,Aggregator<MM_3Ror1W_BASE2>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency,Aggregator<MM_3Ror1W_BASE2>>> aggrs = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) aggrs.add(new HashMap<Latency,Aggregator<MM_3Ror1W_BASE2>>());
    final List<Diag> diags = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) diags.add(Diag.NEW_EMPTY());
    // per-thread worst prop values, starting at the maximum
    final List<Object> worstPropVals = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) worstPropVals.add(ax.c.propMaxVal());
    List<fn1<Void,Integer>> closures = Utils.<fn1<Void,Integer>>newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> futs = Utils.newLinkedList();
    for (int pass = 0; pass < 1; pass++) {
      final NumBanks numBanks = new NumBanks(1);
      // If ax.bcl rejects a single bank, this pass submits nothing and only BCL_NEVER_SATISFIED is
      // recorded, so the final result is empty and carries that message.
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue;
      }
      final Double gateCount = 0.0;
      // Phase one: the task only builds closures and returns them with its own Diag. No macros are
      // generated until phase two invokes the closures with a worker index.
      futs.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
        @Override public RV<List<fn1<Void,Integer>>> call() {
          List<fn1<Void,Integer>> closures = Utils.newArrList();
          final Diag diag = Diag.NEW_EMPTY();
          closures.add(new fn1<Void,Integer>() {
              @Override public Void invoke(Integer tidx) {
                // tidx selects this worker's own slot, so the aggregator, Diag and worst property
                // value read here are not touched by other workers.
                final HashMap<Latency,Aggregator<MM_3Ror1W_BASE2>> aggr = aggrs.get(tidx);
                final Diag diag = diags.get(tidx);
                final Object worstPropVal = worstPropVals.get(tidx);

                // bestPropVal starts at the zero value. With efopt set, it is carried from the 1RW
                // pruning into the 2RW pruning, together with this slot's worst value.
                Object bestPropVal = ax.c.propZeroVal();
                String stride = "";
                if (debug) { stride = Utils.summaries(f, w, b, numBanks, gateCount).toString(); L.debug("Generating one stride for params: "+stride); }

                final int type1_n = 1;
                HashMap<Latency,List<MacroLike>> type1_s = null;
                if (type1_n != 0) {
                  // Fetches 1RW macros for the same f, w and b with the type1 roles. The
                  // dependency's Diag is kept even when pruning removes entries.
                  final RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, b, MM_3Ror1W_BASE2.type1_roles));
                  type1_s = rv.rv();
                  if (efopt) {
                    Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
                    type1_s = p.first();
                    bestPropVal = p.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.newArrList(1); list.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, list);
                }
                // With no 1RW candidates no pair can be formed, so the stride ends before the 2RW
                // dependency is queried.
                if (type1_s.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                  return null; // nothing more we can do for this stride
                }
                if (trace) L.trace("Constructed type1_s "+type1_s.size());

                final int type2_n = 1;
                HashMap<Latency,List<MacroLike>> type2_s = null;
                if (type2_n != 0) {
                  final RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, b, MM_3Ror1W_BASE2.type2_roles));
                  type2_s = rv.rv();
                  if (efopt) {
                    Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type2_s, type2_n);
                    type2_s = p.first();
                    bestPropVal = p.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.newArrList(1); list.add(null);
                  type2_s = Utils.hashMap(Latency.ZERO, list);
                }
                if (type2_s.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                  return null; // nothing more we can do for this stride
                }
                if (trace) L.trace("Constructed type2_s "+type2_s.size());

                // Every 1RW macro across all latencies is paired with every 2RW macro. For
                // example, 3 macros of the first kind and 4 of the second give 12 candidates, each
                // offered to this slot's aggregator.
                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {
                    for (List<MacroLike> type2_l : type2_s.values()) {
                      for (MacroLike type2 : type2_l) {
                        MM_3Ror1W_BASE2 m = new MM_3Ror1W_BASE2(algoRunner, ax, f, w, b, numBanks, gateCount, type1, type1_n, type2, type2_n);
                        addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                      }
                    }
                  }
                }
                return null;
              }
          });
          return RV.of(closures, diag);
        }
      }));
    } // for pass
    // flatten and wait
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      // The second get returns at once because the future has already completed. A failed task
      // surfaces here as an ExecutionException.
      closures.addAll(fut.get().rv()); // only waits here
      diag._addAll(fut.get().diag());
    }
    // assign closures to threads and wait
    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(threadCount);
    int k = 0;
    for (int i = 0; i < threadCount; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    // Closures are dealt out round-robin. With 5 closures and threadCount 3, k runs 0,1,2,0,1, so
    // the workers get 2, 2 and 1 closures.
    for (fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % threadCount; }
    List<Future<Void>> futs2 = Utils.<Future<Void>>newLinkedList();
    for (int i = 0; i < threadCount; i++) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      // Each submitted task runs its bucket sequentially with a fixed index i, which keeps access
      // to each slot single-threaded.
      futs2.add(es.submit(new Callable<Void>() {
          @Override public Void call() {
            for (fn1<Void,Integer> c : cs) c.invoke(tidx);
            return null;
          }
        }));
    }
    // All workers must finish before merging, because the per-slot maps and Diags are still being
    // written until then.
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();     // only waits here
    }
    // save aggrs and diags
    for (HashMap<Latency,Aggregator<MM_3Ror1W_BASE2>> aggrMap : aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }
    for (Diag d : diags) diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }

}
