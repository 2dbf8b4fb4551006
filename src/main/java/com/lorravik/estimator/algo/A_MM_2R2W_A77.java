/*
 * Builds and caches candidate macros for a memory-configuration context by enumerating strides and
 * combining sub-macros from two dependency algorithms. A cache miss calls genMacrosByStriding,
 * which runs in phases on its own thread pool. First, one task per accepted bank count builds a
 * list of closures, one for each words-array and bit-width stride. Next, the closures are spread
 * round-robin over the worker threads and run. Each closure writes only to the aggregator, Diag
 * and worst-value slot of its own thread index. Last, these per-thread results are merged into one
 * map keyed by latency.
 */
package com.lorravik.estimator.algo;

import static com.google.common.base.Throwables.propagate;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.common.ModeConfig.getAlgoConfig;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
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

public final class A_MM_2R2W_A77 extends AlgoBase<MM_2R2W_A77> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_A77.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the context that getMacros receives, so repeated requests for the same context reuse
   * one generated result.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A77>>>> mem;

  /**
   * Looked up by name in the constructor; these names match the deps declared in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  /*
   * Bare instance without a runner; cache and dependencies stay null
   */
  public A_MM_2R2W_A77() {
    this.mem = null;
    this.A_CM_2RW_INSTANCE = null;
    this.A_CM_2R2W_INSTANCE = null;
  }

  /**
   * The loader runs only on a cache miss. When a config exists for the context's mode, a and
   * rdepth and rejects the context, it returns an empty map tagged ALGO_CONFIG_FILTERED. Otherwise
   * it merges the config into the context before generating.
   */
  public A_MM_2R2W_A77(AlgoRunner algoRunner) {

    super(algoRunner);

    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A77>>> >
      newCache("A_MM_2R2W_A77", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A77>>> >() {
          @Override
          public RV<HashMap<Latency, List<MM_2R2W_A77>>> load(AlgoContext ax) {
            AlgoConfig ac = getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_2R2W_A77>>(),
                  Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });

    this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  /**
   * Declares three TypeProps entries: two of kind 2RW with role BASE and one of kind 2R2W with
   * role UNDEFINED.
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2R2W_A77";
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = arrList("MT");
    List<String> deps = arrList("A_CM_2RW", "A_CM_2R2W");
    List<TypeProps> typeProps = arrList(
      new TypeProps("2RW", new Roles("BASE")),
      new TypeProps("2RW", new Roles("BASE")),
      new TypeProps("2R2W", new Roles("UNDEFINED"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * The isAllowed check runs before the cache lookup, so a disallowed context returns its Diag
   * with an empty map and never fills the cache.
   */
  @Override public RV<HashMap<Latency, List<MM_2R2W_A77>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_2R2W_A77>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  /**
   * Each generation gets a fresh pool, and the finally block shuts it down on success and on
   * failure. Guava's propagate rethrows unchecked exceptions as they are and wraps checked ones in
   * a RuntimeException.
   */
  private RV<HashMap<Latency, List<MM_2R2W_A77>>> genMacrosByStriding(AlgoContext ax) {
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R2W_A77>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R2W_A77>>> genMacrosByStriding(AlgoContext ax,
    ExecutorService executor, int threadCount) throws Exception {
    final Frequency F = ax.f;
    final Words W = ax.w;
    final Bits B = ax.b;
    final boolean efopt = ax.efopt;

    final fn1<Object, MM_2R2W_A77> propFn = ax.c.<MM_2R2W_A77>getPropFn(null, true);

    HashMap<Latency, Aggregator<MM_2R2W_A77>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Per-thread state, indexed by thread index. Each worker task later uses only its own slot, so
    // the lists need no locking. Each worst value starts at propMaxVal.
    List<HashMap<Latency, Aggregator<MM_2R2W_A77>>> aggrs = newArrList(threadCount);
    for (int i = 0; i < threadCount; ++i) { aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_A77>>()); }
    List<Diag> diags = newArrList(threadCount);
    for (int i = 0; i < threadCount; ++i) { diags.add(Diag.NEW_EMPTY()); }
    List<Object> worstPropVals = newArrList(threadCount);
    for (int i = 0; i < threadCount; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

    List<fn1<Void, Integer>> closures = newArrList();

    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = newLinkedList();

    for (int i = 0; i < 1; ++i) {
      // Bank counts come from a strider up to ax.bcl.max(0). Counts that the limit rejects add
      // BCL_NEVER_SATISFIED to the Diag and are skipped, so they submit no task.
      BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount N : nStrides.rv()) {
        final Bits P = AlgoUtils.MT_BITS(N);
        final NumBanks NUM_BANKS = new NumBanks(N);
        if (!ax.bcl.accepts(NUM_BANKS)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Gate count equals 2 × (1535.1794 + 36.50803·N + 60.721119·B + 1.21992·N·B +
        // 0.061526589·B·F). It is computed once per bank count and shared by every closure built
        // for that count.
        final Double GATE_COUNT = ArithUtils.mult(2.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
          ArithUtils.mult(36.50803, D(N))), ArithUtils.mult(60.721119, D(B))),
          ArithUtils.mult(ArithUtils.mult(1.21992, D(N)), D(B))),
          ArithUtils.mult(ArithUtils.mult(0.061526589, D(B)), D(F))));

        // Each task only builds closures and collects Diags; no macros are made until the second
        // phase.
        strideFuts.add(executor.<RV<List<fn1<Void, Integer>>>>submit(
          new Callable<RV<List<fn1<Void, Integer>>>>() {
            @Override public RV<List<fn1<Void, Integer>>> call() {
              List<fn1<Void, Integer>> closures = newArrList();
              Diag diag = Diag.NEW_EMPTY();

              WordsArrayStrider wsStrider = new WordsArrayStrider(N, W, ax.bnkt);
              RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(wsStrider);
              diag._addAll(wsStrides.diag());

              for (final WordsArray WS : wsStrides.rv()) {
                // WP is the largest entry of the words array. It sizes the type2 and type3
                // requests, while type1 is requested with the whole array.
                final Words WP = WS.max();

                // The flags are checked in the order hasECC, hasHEC, hasQEC, hasOEC, hasParity,
                // and the first match decides the width. With parity only, B=32 gives a stride
                // over 33 bits; with no flag set, B is used as it is.
                BitsStrider bPStrider =new BitsStrider(ax.ecc.hasECC() ?
                  ArithUtils.add(B, AlgoUtils.ECC_BITS(B)).getValue() :
                  ax.ecc.hasHEC() ?
                    ArithUtils.add(B, AlgoUtils.HEC_BITS(B)).getValue() :
                    ax.ecc.hasQEC() ?
                  ArithUtils.add(B, AlgoUtils.QEC_BITS(B)).getValue() :
                      ax.ecc.hasOEC() ?
                        ArithUtils.add(B, AlgoUtils.OEC_BITS(B)).getValue() :
                  ax.ecc.hasParity() ?
                    B.getValue() + 1
                    :
                    B.getValue()
                );
                RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().<Bits>getAllStrides(bPStrider);
                diag._addAll(bPStrides.diag());

                for (final Bits BP : bPStrides.rv()) {

                  // One closure per (bank count, words array, bit width) triple. It is invoked
                  // later with the index of the thread that runs it.
                  closures.add(new fn1<Void, Integer>() {
                    @Override public Void invoke(Integer tidx) {

                      // This inner aggr hides the outer one and refers to this thread's own
                      // aggregator.
                      HashMap<Latency, Aggregator<MM_2R2W_A77>> aggr = aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);

                      // When efopt is on, each pruning step receives the value left by the
                      // previous step and returns an updated one. The order type1, type2, type3
                      // therefore decides how the value builds up.
                      Object bPVTNow = ax.c.propZeroVal();

                      String stride = "";
                      if (debug) {
                        stride = summaries(F, W, B, N, WS, BP, P, WP, NUM_BANKS, GATE_COUNT).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }

                      final int type1_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                      // Type1 comes from getMacroArrays, keyed by a list of latencies, and uses
                      // the full words array WS with width BP.
                      if (type1_n != 0) {
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_2RW_INSTANCE.
                          getMacroArrays(ax.assocFWB_A_CM(F, WS, BP, MM_2R2W_A77.type1_roles));
                        type1_s = rv.rv();
                        if (efopt) {
                          Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p = removeWorserTypesNCalcBestPropVal(
                            ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroArray<MacroLike>> l = newArrList(1);
                        l.add(null);
                        type1_s = hashMap(Arrays.asList(Latency.ZERO), l);
                      }
                      // An empty map for any type leaves nothing to combine, so the closure stops
                      // before asking for the later types.
                      if (type1_s.size() == 0) {
                        if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                        return null;
                      }
                      if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                      final int type2_n = 1;
                      HashMap<Latency, List<MacroLike>> type2_s = null;
                      if (type2_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2RW_INSTANCE.
                          getMacros(ax.assocFWB_A_CM(F, WP, BP, MM_2R2W_A77.type2_roles));
                        type2_s = rv.rv();
                        if (efopt) {
                          Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(
                            ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroLike> l = newArrList(1);
                        l.add(null);
                        type2_s = hashMap(Latency.ZERO, l);
                      }
                      if (type2_s.size() == 0) {
                        if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                        return null;
                      }
                      if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }

                      // Type3 comes from the 2R2W dependency and uses width P, which depends only
                      // on the bank count, rather than BP.
                      final int type3_n = 2;
                      HashMap<Latency, List<MacroLike>> type3_s = null;
                      if (type3_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.
                          getMacros(ax.assocFWB_A_CM(F, WP, P, MM_2R2W_A77.type3_roles));
                        type3_s = rv.rv();
                        if (efopt) {
                          Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(
                            ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                          type3_s = p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroLike> l = newArrList(1);
                        l.add(null);
                        type3_s = hashMap(Latency.ZERO, l);
                      }
                      if (type3_s.size() == 0) {
                        if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                        return null;
                      }
                      if (trace) { L.trace("Constructed type3_s " + type3_s.size()); }

                      /* Create a candidate for every combination of the three types */
                      for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                        for (MacroArray<MacroLike> type1 : type1_l) {
                          for (List<MacroLike> type2_l : type2_s.values()) {
                            for (MacroLike type2 : type2_l) {
                              for (List<MacroLike> type3_l : type3_s.values()) {
                                for (MacroLike type3 : type3_l) {
                                  MM_2R2W_A77 m = new MM_2R2W_A77(algoRunner, ax, F, W, B, N, WS, BP,
                                    P, WP, NUM_BANKS, GATE_COUNT, type1, type1_n, type2, type2_n, type3, type3_n);
                                  // Each candidate goes into this thread's aggregator. The full
                                  // worstPropVals list and tidx are passed so that only this
                                  // thread's slot is used.
                                  addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
              return RV.of(closures, diag);
            }
          }));
      }
    }

    // Futures are drained in submission order, so the combined closure list is deterministic for a
    // given stride set. A get on a failed task throws, which ends generation.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin: five closures on two threads go to threads 0,1,0,1,0, so
    // thread 0 runs three and thread 1 runs two.
    List<List<fn1<Void, Integer>>> lClosures = newArrList(threadCount);
    int k = 0;
    for (int i = 0; i < threadCount; ++i) { lClosures.add(new ArrayList<fn1<Void, Integer>>()); }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % threadCount;
    }

    // Thread index i runs only list i, so no two tasks share a per-thread slot.
    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < threadCount; ++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(executor.<Void>submit(new Callable<Void>() {
        @Override public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before the merge below reads the per-thread aggregators and Diags.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Per-thread results are folded into the shared aggregator only after all workers have
    // completed.
    for (HashMap<Latency, Aggregator<MM_2R2W_A77>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    // The merged aggregators and all collected Diags, from striders, tasks and workers, become the
    // cached result.
    return aggrsToRes(aggr, diag);
  }
}
