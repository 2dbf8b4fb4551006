/*
 * Builds 4Ror2W macros from two kinds of A_CM_2RW results. For each bank count, per-bank words
 * split and per-bank bit width, it pairs a macro array built over all banks with one macro sized
 * to the widest bank, and groups the results by latency. Results are memoized per AlgoContext in a
 * cache whose loader first filters and merges the context through a mode-specific AlgoConfig, when
 * one exists. Generation runs in two phases on a fresh thread pool. First, one task per accepted
 * bank count enumerates strides and returns closures. Then the closures are dealt round-robin to
 * nt workers, each using the aggregator, diag and worst-property slot at its own index, which are
 * merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;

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

public final class A_MM_4Ror2W_dp_XR extends AlgoBase<MM_4Ror2W_dp_XR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2W_dp_XR.class);
  /**
   * Both flags are read once when the class loads, so later logger level changes do not switch
   * tracing or debug output on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's full AlgoContext; each value holds the latency-to-macros map together
   * with the diagnostics produced while building it.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror2W_dp_XR>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  /**
   * Leaves the cache and the dependency instance null; only the AlgoRunner constructor sets them
   * up.
   */
  public A_MM_4Ror2W_dp_XR() {
    mem = null;
    A_CM_2RW_INSTANCE = null;
  }

  public A_MM_4Ror2W_dp_XR(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_4Ror2W_dp_XR", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror2W_dp_XR>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_4Ror2W_dp_XR>>> load(AlgoContext ax) {
        // The config is looked up by mode, algorithm and rdepth; with no config, the context is
        // used exactly as passed.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A rejected context yields an empty map tagged ALGO_CONFIG_FILTERED, and that result is
          // cached like any other.
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // Reassigning the local ax changes only what generation sees; the cache entry stays
          // keyed by the caller's original context.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // The loader reads this field only when a load runs, which happens through getMacros after
    // construction has finished.
    A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4Ror2W_dp_XR";
    PortCapability pc = PortCapability.portCap("4Ror2W");
    List<String> tags = arrList("XR");
    List<String> deps = arrList("A_CM_2RW");
    // Two 2RW entries with the BASE role, matching the two sub-macro kinds combined into each
    // result.
    List<TypeProps> typeProps = arrList(
        new TypeProps("2RW", new Roles("BASE")),
        new TypeProps("2RW", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4Ror2W_dp_XR>>> getMacros(AlgoContext ax) {
    // The permission check comes before the cache, so a disallowed context returns its diagnostics
    // without creating a cache entry.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    // Guava's getUnchecked wraps any exception thrown by the loader in an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_4Ror2W_dp_XR>>> genMacrosByStriding(AlgoContext ax) {
    // Each cache load gets its own pool, and nt sizes the per-worker state; the finally block
    // shuts the pool down whether generation returns or throws.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();

    try {
      RV<HashMap<Latency, List<MM_4Ror2W_dp_XR>>> ret;
      ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Rethrows runtime exceptions unchanged and wraps checked ones, such as those from
      // Future.get, in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4Ror2W_dp_XR>>>
    genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
      final Frequency f = ax.f;
      final Words w = ax.w;
      final Bits b = ax.b;
      boolean efopt = ax.efopt;
      fn1<Object, MM_4Ror2W_dp_XR> propfn = ax.c.getPropFn((MM_4Ror2W_dp_XR) null, true);
      HashMap<Latency, Aggregator<MM_4Ror2W_dp_XR>> aggr = newHashMap();
      final Diag diag = Diag.NEW_EMPTY();
      // Slot i of aggrs, diags and worstPropVals belongs to worker i in phase two; each worst
      // value starts at propMaxVal.
      final List<HashMap<Latency, Aggregator<MM_4Ror2W_dp_XR>>> aggrs = newArrList(nt);
      for (int i = 0; i < nt; i++) {
        aggrs.add(new HashMap<Latency, Aggregator<MM_4Ror2W_dp_XR>>());
      }
      final List<Diag> diags = newArrList(nt);
      for (int i = 0; i < nt; i++) {
        diags.add(Diag.NEW_EMPTY());
      }
      final List<Object> worstPropVals = newArrList(nt);
      for (int i = 0; i < nt; i++) {
        worstPropVals.add(ax.c.propMaxVal());
      }

      List<fn1<Void, Integer>> closures = newArrList();

      List<Future<RV<List<fn1<Void, Integer>>>>> futs = newLinkedList();

      // Runs exactly once, with pass 0.
      for (int pass = 0; pass < 1; pass++) {
        // #Banks
        BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
        RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());
        for (final BankCount n : n_strides.rv()) {
          final NumBanks numBanks = new NumBanks(n);
          // Bank counts produced by the strider that the bank-count limit rejects are skipped, and
          // each skip is recorded as BCL_NEVER_SATISFIED.
          if (!ax.bcl.accepts(numBanks)) {
            diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
          }

          // Phase one: this task only enumerates strides and builds closures. No macro is
          // constructed until the closures run in phase two.
          futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
            @Override
            public RV<List<fn1<Void, Integer>>> call() {
              List<fn1<Void, Integer>> closures = newArrList();
              Diag diag = Diag.NEW_EMPTY();

              // Words of all banks
              final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());
              for (final WordsArray ws : ws_strides.rv()) {
                // Bits of all banks
                final Words wP = ws.max();
                // Per-bank width: b plus the extra bits of the first code found, checked in the
                // order ECC, HEC, QEC, OEC; otherwise one extra bit for parity, else plain b. For
                // example, b=32 with parity only gives 33.
                final BitsStrider bP_s = new BitsStrider(
                    Integer.valueOf(
                    ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                    ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                    ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                    ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                    ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                for (final Bits bP : bP_strides.rv()) {
                  // Each closure covers one (n, ws, bP) combination and receives the index of the
                  // worker that runs it.
                  closures.add(new fn1<Void, Integer>() {
                    @Override
                    public Void invoke(Integer tidx) {
                      HashMap<Latency, Aggregator<MM_4Ror2W_dp_XR>> aggr = aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);

                      // Starts at the property's zero value; when efopt is set, each pruning step
                      // returns an updated value that is passed on to the next.
                      Object bPVTNow = ax.c.propZeroVal();

                      String stride = "";
                      if (debug) {
                        stride = summaries(f, w, b, n, ws, bP, wP, numBanks).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }

                        // type1_n and type2_n are fixed at 1, so the branches that build a single
                        // null entry under Latency.ZERO are not taken.
                        int type1_n = 1;
                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                        if (type1_n != 0) {
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv1 = 
                            A_CM_2RW_INSTANCE.getMacroArrays(
                                ax.assocFWB_A_CM(f, ws, bP, MM_4Ror2W_dp_XR.type1_roles));
                          type1_s = rv1.rv();
                          // Pruning compares candidates against this worker's worst property value
                          // and returns both the reduced map and the new bPVTNow.
                          if (efopt) {
                            Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair1 = removeWorserTypesNCalcBestPropVal(
                                ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                            type1_s = pair1.first();
                            bPVTNow = pair1.second();
                          }
                          diag._addAll(rv1.diag());
                        } else {
                          List<MacroArray<MacroLike>> list1 = newArrList(1);
                          list1.add(null);
                          type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list1);
                        }
                        // Returning null abandons only this stride; other closures still run.
                        if (type1_s.size() == 0) {
                          if (trace) {
                            L.trace("Constructed 0 new macros for stride " +stride);
                          }
                          return null;
                        }
                        if (trace) {
                          L.trace("Constructed type1_s " + type1_s.size());
                        }

                      int type2_n = 1;
                      HashMap<Latency, List<MacroLike>> type2_s = null;
                      if (type2_n != 0) {
                        // Unlike type1, this asks A_CM_2RW for plain macros sized to wP words
                        // rather than arrays over ws.
                        RV<HashMap<Latency, List<MacroLike>>> rv2 = A_CM_2RW_INSTANCE.getMacros(
                            ax.assocFWB_A_CM(f, wP, bP, MM_4Ror2W_dp_XR.type2_roles));
                        type2_s = rv2.rv();
                        if (efopt) {
                          Pair<HashMap<Latency, List<MacroLike>>, Object> pair2 = removeWorserTypesNCalcBestPropVal(
                              ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = pair2.first();
                          bPVTNow = pair2.second();
                        }
                        diag._addAll(rv2.diag());
                      } else {
                        List<MacroLike> list2 = newArrList(1);
                        list2.add(null);
                        type2_s = Utils.hashMap(Latency.ZERO, list2);
                      }
                      if (type2_s.size() == 0) {
                        if (trace) {
                          L.trace("Constructed 0 new macros for stride " +stride);
                        }
                        return null;
                      }
                      if (trace) {
                        L.trace("Constructed type2_s " + type2_s.size());
                      }

                      // Full cross product over all latency groups: for example, 3 type1 arrays
                      // and 4 type2 macros give 12 candidates.
                      for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                        for (MacroArray<MacroLike> type1 : type1_l) {
                          for (List<MacroLike> type2_l : type2_s.values()) {
                            for (MacroLike type2 : type2_l) {
                              MM_4Ror2W_dp_XR m = new MM_4Ror2W_dp_XR(A_MM_4Ror2W_dp_XR.this.algoRunner,
                                  ax, f, w, b,
                                  n, ws, bP,
                                  wP, numBanks,
                                  type1, type1_n,
                                  type2, type2_n);
                              // The candidate goes into this worker's aggregator; the whole
                              // worstPropVals list and tidx are passed along.
                              addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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
        } // for each # of banks
      }
      // Waits in submission order. A failed task surfaces here as an ExecutionException and aborts
      // generation. Removing each future drops its reference once it has been read.
      Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
      while (iter.hasNext()) {
        Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        // The second get returns the same completed result without waiting.
        diag._addAll(fut.get().diag());
      }

      // Distribute the closures round-robin over the threads
      List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
      int k = 0;
      for (int i = 0; i < nt; i++) {
        lClosures.add(new ArrayList<fn1<Void, Integer>>());
      }
      // Round-robin: with nt=3 and 7 closures, workers 0, 1 and 2 receive closures {0,3,6}, {1,4}
      // and {2,5}.
      for (fn1<Void, Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k+1) % nt;
      }
      List<Future<Void>> futs2 = newLinkedList();
      for (int i = 0; i < nt; i++) {
        // Each worker task captures its own fixed index, so every closure it runs uses slot tidx.
        final int tidx = i;
        final List<fn1<Void, Integer>> cs = lClosures.get(i);
        futs2.add(es.submit(new Callable<Void>() {
          @Override
          public Void call() {
            for (fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
      }
      // Every worker must finish before merging, or the per-worker maps could still be changing.
      Iterator<Future<Void>> iter1 = futs2.iterator();
      while (iter1.hasNext()) {
        Future<Void> fut = iter1.next();
        iter1.remove();
        fut.get();
      }
      // Per-worker aggregators are folded into aggr, and their diags into diag, only after all
      // workers are done.
      for (HashMap<Latency, Aggregator<MM_4Ror2W_dp_XR>> a : aggrs) {
        addToAggr(ax, aggr, a);
      }
      for (Diag d : diags) {
        diag._addAll(d);
      }
      return aggrsToRes(aggr, diag);
  }
}
