/*
 * Generates 1R1RW macros by stepping through strides of bank count, words per bank and padded bit
 * width. For each stride it pairs an array of 1R1W macros with one extra 1R1W macro, both built by
 * A_CM_1R1W, and the extra macro is sized to the widest bank. Results are cached per AlgoContext,
 * and the cache loader applies any mode config before striding. Striding has two phases on a new
 * thread pool. Per-bank-count tasks build closures, and the closures are then dealt round robin to
 * nt workers. Each worker writes only to its own aggregator, diag and worst-value slots, which are
 * merged at the end.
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

// Builds 1R1RW macros from an array of 1R1W macros combined with one more 1R1W macro.
public final class A_MM_1R1RW_2p_XR extends AlgoBase<MM_1R1RW_2p_XR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RW_2p_XR.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Holds one result per context. Only the runner constructor builds it, and the same holds for
   * the A_CM_1R1W instance below.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_2p_XR>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_1R1RW_2p_XR() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1RW_2p_XR(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_1R1RW_2p_XR",
                                   false,
                                   new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_2p_XR>>>>() {
          public RV<HashMap<Latency, List<MM_1R1RW_2p_XR>>> load(AlgoContext ax) {
            // When a config exists for this mode, name and depth, a context it rejects gives an
            // empty map with ALGO_CONFIG_FILTERED, and that empty result is cached. An accepted
            // context is replaced by the merged one before striding, but the cache key stays the
            // original context.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // Fetched once and used for both the type1 arrays and the single type2 macro.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R1RW_2p_XR";
    final PortCapability pc = PortCapability.portCap("1R1RW");
    final List<String> tags = Utils.arrList("XR");
    List<String> deps = Utils.arrList("A_CM_1R1W");

    // Two 1R1W BASE entries, matching the type1 macro array and the type2 macro.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                                              new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1RW_2p_XR>>> getMacros(AlgoContext ax) {
    // Any diagnostic from isAllowed returns an empty map before the cache is touched, so
    // disallowed contexts are never cached.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    final RV<HashMap<Latency, List<MM_1R1RW_2p_XR>>> rv = mem.getUnchecked(ax);
    return rv;
  }

  private RV<HashMap<Latency, List<MM_1R1RW_2p_XR>>> genMacrosByStriding(AlgoContext ax) {
    // A pool is created for each cache load and shut down in finally, even when generation throws.
    // Checked exceptions are rethrown unchecked by Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1RW_2p_XR>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1RW_2p_XR>>> genMacrosByStriding(AlgoContext ax,
                                                                         ExecutorService es,
                                                                         int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_1R1RW_2p_XR> propfn = ax.c.getPropFn((MM_1R1RW_2p_XR) null, true);
    final HashMap<Latency, Aggregator<MM_1R1RW_2p_XR>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Per-worker state holds one slot per thread index, so closures on different workers never
    // share an aggregator, diag or worst value. Each worst value starts at propMaxVal.
    final List<HashMap<Latency, Aggregator<MM_1R1RW_2p_XR>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1R1RW_2p_XR>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
    // This loop runs exactly once.
    for (int pass = 0; pass < 1; pass++) {
      // Bank counts range from 1 up to the bank-count limit's max, with 0 as its argument.
      final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n: n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // Counts the limit rejects add BCL_NEVER_SATISFIED and are skipped without submitting a
        // task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Each task only enumerates word and bit strides and packages the closures. No macro is
        // built until the closures run in the second phase.
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws: ws_strides.rv()) {
              // wP is the largest per-bank word count in this split and sizes the type2 macro.
              final Words wP = ws.max();
              // Widens the bit width for error protection. The checks run in order ECC, HEC, QEC,
              // OEC, parity, and the first match wins. Parity adds one bit, so b=32 becomes 33,
              // and with no protection b is used unchanged.
              final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                       ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                       ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                       ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                       ax.ecc.hasParity() ? b.getValue() + 1 :
                                                       b.getValue());
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP: bP_strides.rv()) {
                closures.add(new Utils.fn1<Void, Integer>() {
                  // tidx is the worker index and picks this worker's aggregator, diag and
                  // worst-value slots.
                  public Void invoke(Integer tidx) {
                    HashMap<Latency, Aggregator<MM_1R1RW_2p_XR>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // Starts at the property's zero value. When efopt is set, each pruning step
                    // passes it on and replaces it with the returned value.
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    // Construct type1_s ===========================================================================
                    final int type1_n = 1;
                    // type1_n is fixed at 1, so the branch that asks A_CM_1R1W for arrays is the
                    // one taken. The else branch would use a single null entry at Latency.ZERO.
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv =
                        A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1RW_2p_XR.type1_roles));
                      type1_s = type1Rv.rv();
                      // With efopt, removeWorserTypesNCalcBestPropVal prunes candidates using
                      // worstPropVal and the running bPVTNow. It returns the kept map together
                      // with the updated value.
                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = type1Pair.first();
                        bPVTNow = type1Pair.second();
                      }
                      diag._addAll(type1Rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> l1 = Utils.newArrList(1);
                      l1.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l1);
                    }
                    // An empty type1 map means this stride produces nothing, and the early return
                    // also skips building type2.
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                    // Construct type2_s ===========================================================================
                    final int type2_n = 1;
                    // Built the same way as type1, but as a single macro sized wP x bP rather than
                    // an array over the word split.
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> type2Rv =
                        A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1RW_2p_XR.type2_roles));
                      type2_s = type2Rv.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = type2Pair.first();
                        bPVTNow = type2Pair.second();
                      }
                      diag._addAll(type2Rv.diag());
                    } else {
                      List<MacroLike> l2 = Utils.newArrList(1);
                      l2.add(null);
                      type2_s = Utils.hashMap(Latency.ZERO, l2);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type2_s " + type2_s.size());

                    // Add all combinations to aggregator ==========================================================
                    for (List<MacroArray<MacroLike>> type1_l: type1_s.values()) {
                      for (MacroArray<MacroLike> type1: type1_l) {
                        for (List<MacroLike> type2_l: type2_s.values()) {
                          for (MacroLike type2: type2_l) {
                            MM_1R1RW_2p_XR m = new MM_1R1RW_2p_XR(algoRunner,
                                                                  ax,
                                                                  f, w, b, n, ws, bP, wP, numBanks,
                                                                  type1, type1_n,
                                                                  type2, type2_n);
                            // Adds the candidate to this worker's aggregator, passing
                            // worstPropVals and tidx so it works on this worker's entry only.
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
      }
    }
    // Waits for the stride tasks in submission order and removes each future once read. A failed
    // task makes get throw an ExecutionException, which propagates out.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    // For example, five closures with nt=2 go to worker 0 as the 1st, 3rd and 5th, and to worker 1
    // as the 2nd and 4th.
    for (Utils.fn1<Void, Integer> c: closures) {
      lClosures.get(k).add(c);
      // just distribute them round robin
      k = (k + 1) % nt;
    }
    List<Future<Void>> threadFuts = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Each worker runs its closures one after another with its fixed index.
      threadFuts.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    {
      // All workers must finish before the per-thread maps are read, and any worker exception is
      // rethrown here.
      Iterator<Future<Void>> futIter = threadFuts.iterator();
      while (futIter.hasNext()) {
        Future<Void> fut = futIter.next();
        futIter.remove();
        fut.get();
      }
    }

    // Merges the per-worker aggregators and diagnostics into the single result.
    for (HashMap<Latency, Aggregator<MM_1R1RW_2p_XR>> a: aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d: diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }

}
