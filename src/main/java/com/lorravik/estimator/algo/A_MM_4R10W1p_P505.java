/*
 * Generates pseudo 4R10W1p macros, each built around one 1R1W macro array from A_CM_1R1W, by
 * enumerating strides of bank count, words array and stored bit width. getMacros first checks
 * permission, then reads through a per-context cache whose loader applies any mode configuration
 * and calls genMacrosByStriding. Striding runs in two parallel phases on a fresh thread pool. In
 * the first, one task per bank count builds closures for every words and bits combination. In the
 * second, the closures are dealt round-robin to one task per thread index, and each writes only to
 * its own slot of the per-thread lists, which are merged after all tasks finish.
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

public final class A_MM_4R10W1p_P505 extends AlgoBase<MM_4R10W1p_P505> {

  private static final Logger L =
      LoggerFactory.getLogger(A_MM_4R10W1p_P505.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Memoizes results per AlgoContext, so a later request with an equal context reuses the first
   * computed result, including a filtered empty one.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R10W1p_P505>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the 1R1W instance null, so macros can only be generated by an instance
   * built with an AlgoRunner.
   */
  public A_MM_4R10W1p_P505() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_4R10W1p_P505(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache
        ("A_MM_4R10W1p_P505", false,
         new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R10W1p_P505>>>>() {
           @Override
           public RV<HashMap<Latency, List<MM_4R10W1p_P505>>> load(AlgoContext ax) {
             AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
             if (ac != null) {
               // A configuration that rejects the context yields an empty map with
               // ALGO_CONFIG_FILTERED instead of an error. An accepted configuration is merged
               // into the context, and with no configuration the context is used unchanged.
               if (! ac.algoContextOk(ax)) {
                 return RV.of(new HashMap<Latency, List<MM_4R10W1p_P505>>(),
                              Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
               }
               ax = ac.mergedAlgoContext(ax);
             }
             return genMacrosByStriding(ax);
           }
         });
    // Fetched once at construction and shared by every closure to produce the 1R1W sub-macros.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }


  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R10W1p_P505";
    PortCapability pc = PortCapability.portCap("4R10W1p");
    List<String> tags = Utils.arrList("PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList
        (
         // type 1
         new TypeProps("1R1W",
                       new Roles("BASE")
                       )
         );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R10W1p_P505>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a refused context returns its
    // diagnostics without ever being stored in the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_4R10W1p_P505>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_4R10W1p_P505>>> genMacrosByStriding(AlgoContext ax) {
    // Each call gets a new pool together with a thread count nt. The finally block shuts the pool
    // down whether striding succeeds or throws, and checked exceptions, including those raised
    // through Future.get, are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4R10W1p_P505>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4R10W1p_P505>>>
    genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
    throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // propFn comes from the context and is passed to every per-thread addToAggr call.
    final Utils.fn1<Object, MM_4R10W1p_P505> propFn = ax.c.<MM_4R10W1p_P505>getPropFn(null, true);
    final HashMap<Latency, Aggregator<MM_4R10W1p_P505>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Each thread index gets one aggregator map, one Diag and one worst property value. A closure
    // run with index tidx touches only slot tidx, so these lists are not shared between running
    // tasks. The worst values start at the context's maximum property value.
    final List<HashMap<Latency, Aggregator<MM_4R10W1p_P505>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_4R10W1p_P505>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      worstPropVals.add(ax.c.propMaxVal());
    }
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
    for (int rep = 0; rep < 1; ++rep) {
      // The bank count strider is built from 4 and the bound that ax.bcl.max(0) returns. Each
      // stride it yields is checked again against ax.bcl, and refused counts are skipped with
      // BCL_NEVER_SATISFIED.
      BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // The gate count depends only on n, b and f, so it is computed once per bank count as 1.3
        // × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b + 0.061526589·b·f), with each
        // operand converted through AlgoUtils.D.
        final Double gateCount =
            ArithUtils.mult(1.3,
            ArithUtils.add
            (ArithUtils.add
            (ArithUtils.add
            (ArithUtils.add(1535.1794,
                 ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                 ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                 ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                 ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
        // In phase one, each bank count becomes a task that only enumerates strides and builds
        // closures; no macro is generated until the closures run in phase two.
        strideFuts.add
            (es.submit
             (new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                 @Override
                 public RV<List<Utils.fn1<Void, Integer>>> call() {
                   List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                   Diag diag = Diag.NEW_EMPTY();
                   WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                   RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                   diag._addAll(ws_strides.diag());
                   for (final WordsArray ws : ws_strides.rv()) {
                     // wP is the largest entry of the words array and is stored on each macro
                     // alongside the full array.
                     final Words wP = ws.max();
                     // The starting bit width adds check bits for the first protection mode the
                     // context reports, tested in the order ECC, HEC, QEC, OEC, parity. Parity
                     // adds exactly one bit, so b = 32 starts the strider at 33, and with no mode
                     // b is used as is.
                     BitsStrider bP_s = new BitsStrider
                         (ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                          ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                          ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                          ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                          ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                     RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                     diag._addAll(bP_strides.diag());
                     for (final Bits bP : bP_strides.rv()) {
                       closures.add
                           (new Utils.fn1<Void, Integer>() {
                               @Override
                               public Void invoke(Integer tidx) {
                                 HashMap<Latency, Aggregator<MM_4R10W1p_P505>> aggr = aggrs.get(tidx);
                                 Diag diag = diags.get(tidx);
                                 Object worstPropVal = worstPropVals.get(tidx);
                                 Object bestPropVal = ax.c.propZeroVal();
                                 String stride = "";
                                 // The stride summary is built only when debug logging is on, so
                                 // trace messages show an empty stride otherwise.
                                 if (debug) {
                                   stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                   L.debug("Generating one stride for params: " + stride);
                                 }
                                 final int type1_runs = 1;
                                 // 1R1W
                                 HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                 if (type1_runs != 0) {
                                   RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                                   A_CM_1R1W_INSTANCE.getMacroArrays
                                       (ax.assocFWB_A_CM(f, ws, bP, MM_4R10W1p_P505.type1_roles));
                                   type1_s = rv.rv();
                                   if (efopt) {
                                     Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair =
                                     removeWorserTypesNCalcBestPropVal
                                         (ax.c, bestPropVal, worstPropVal, type1_s, type1_runs);
                                     type1_s = pair.first();
                                     bestPropVal = pair.second();
                                   }
                                   diag._addAll(rv.diag());
                                 }
                                 else {
                                   List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                                   list.add(null);
                                   type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                                 }
                                 // When no 1R1W arrays remain, this stride has nothing to build,
                                 // so the closure returns early.
                                 if (type1_s.size() == 0) {
                                   if (trace) {
                                     L.trace("Constructed 0 new macros for stride " + stride);
                                   }
                                   return null;
                                 }
                                 if (trace) {
                                   L.trace("Constructed type1_s " + type1_s.size());
                                 }
                                 // Each remaining 1R1W macro array, across all latencies, yields
                                 // one macro that is added to this thread's aggregator.
                                 for (List<MacroArray<MacroLike>> type1_list : type1_s.values()) {
                                   for (MacroArray<MacroLike> type1 : type1_list) {
                                     MM_4R10W1p_P505 m =
                                     new MM_4R10W1p_P505(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks,
                                                         gateCount, type1, type1_runs);
                                     addToAggr
                                         (ax, aggr, m, propFn, worstPropVals, tidx);
                                   }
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
    {
      // Futures are drained in submission order. get blocks until that bank count's task ends and
      // rethrows its failure, and each future is removed once it has been read.
      Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
      while (iter.hasNext()) {
        Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
      }
    }
    // Closures are dealt round-robin: with nt = 4 and 10 closures, thread 0 gets closures 0, 4 and
    // 8, thread 1 gets 1, 5 and 9, and threads 2 and 3 get two each.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    // Phase two submits exactly nt tasks, each running its own list in order with a fixed index,
    // so no two tasks share per-thread state.
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit
               (new Callable<Void>() {
                   @Override
                   public Void call() {
                     for (Utils.fn1<Void, Integer> c : cs) {
                       c.invoke(tidx);
                     }
                     return null;
                   }
                 }));
    }
    {
      // Every task is awaited before merging, so the per-thread lists are not read while they are
      // still being written; a failed task surfaces here as an exception.
      Iterator<Future<Void>> iter = futs.iterator();
      while (iter.hasNext()) {
        Future<Void> fut = iter.next();
        iter.remove();
        fut.get();
      }
    }
    // The per-thread aggregators and diagnostics are merged into the single result only after all
    // tasks have finished.
    for (HashMap<Latency, Aggregator<MM_4R10W1p_P505>> a: aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }

}
