/*
 * Builds the candidate MM_3Ror1W_A293 macros for an algorithm context and groups them by latency.
 * It does this by stepping through bank counts, word splits and physical bit widths, and for each
 * choice it asks the A_CM_1RW algorithm for three groups of sub-macros and combines them. Results
 * are memoized per AlgoContext in a cache supplied by the runner, and the cache loader first
 * applies any mode config filter. Generation runs on a fresh thread pool in two phases. First, one
 * task per outer bank count lists the remaining strides as deferred closures. Then those closures
 * are dealt out to worker threads that fill per-thread aggregators, diagnostics and worst property
 * values, which are merged once every worker has finished.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

public final class A_MM_3Ror1W_A293 extends AlgoBase<MM_3Ror1W_A293> {

  /**
   * Both level flags are read once when the class loads, so a later change to the logger level
   * does not affect the checks below.
   */
  private final static Logger L = LoggerFactory.getLogger(A_MM_3Ror1W_A293.class);
  private final static boolean trace = L.isTraceEnabled();
  private final static boolean debug = L.isDebugEnabled();

  /* --------------------------------- *
   * ----------  PUBLIC API ---------- *
   * --------------------------------- */

  public A_MM_3Ror1W_A293() {
    // Both fields are final, so this form must assign them; setting them to null leaves no cache
    // and no sub-macro algorithm.
    mem = null;
    A_CM_1RW_INSTANCE = null;
  }
  public A_MM_3Ror1W_A293(AlgoRunner algoRunner) {
    super(algoRunner);
    {
      // On a cache miss the loader looks up the AlgoConfig for the mode, a and rdepth; with no
      // config the context is used as is. A rejected context returns an empty map with
      // ALGO_CONFIG_FILTERED rather than throwing, so that empty result is memoized too.
      this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_3Ror1W_A293>>>>newCache("A_MM_3Ror1W_A293", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3Ror1W_A293>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_3Ror1W_A293>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap<Latency, List<MM_3Ror1W_A293>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            // Only generation uses the merged context; the cache key stays the context that was
            // passed in.
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    }
    // This is the sub-macro algorithm named in deps below; every one of the three sub-macro groups
    // is requested from it.
    this.A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
  }
  protected AlgoProps algoProps() {
    String name = "A_MM_3Ror1W_A293";
    PortCapability pc = PortCapability.portCap("3Ror1W");
    List<String> tags = Utils.arrList("XR");
    List<String> deps = Utils.arrList("A_CM_1RW");
    // The three 1RW BASE entries line up with the type1, type2 and type3 sub-macro groups that are
    // built for each stride.
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1RW", new Roles("BASE")),
      new TypeProps("1RW", new Roles("BASE")),
      new TypeProps("1RW", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  // Returns the memoized macros for the context, or an empty result if the runner disallows it.
  public RV<HashMap<Latency, List<MM_3Ror1W_A293>>> getMacros(AlgoContext ax) {
    // A non-empty Diag means the runner refused this context; the check comes before the cache, so
    // refused calls are never memoized.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_3Ror1W_A293>>(), allowed);
    // getUnchecked runs the loader on a miss, and Guava rethrows any loader failure as an
    // unchecked exception.
    return mem.getUnchecked(ax);
  }

  /* ---------------------------------- *
   * ----------  PRIVATE API ---------- *
   * ---------------------------------- */

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3Ror1W_A293>>>> mem; // Memoized.
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

  /**
   * Each cache miss creates its own pool; nt is the thread count that sizes all per-thread state.
   * The finally block shuts the pool down even when generation fails, and checked exceptions such
   * as those from Future.get are wrapped by Throwables.propagate.
   */
  private RV<HashMap<Latency, List<MM_3Ror1W_A293>>> genMacrosByStriding(AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_3Ror1W_A293>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  private RV<HashMap<Latency, List<MM_3Ror1W_A293>>> genMacrosByStriding(
    final AlgoContext ax, ExecutorService pool, int threads) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_3Ror1W_A293> propFn = ax.c.<MM_3Ror1W_A293>getPropFn((MM_3Ror1W_A293) null, true);
    // This is the merged result; worker threads never write to it, only to their own entries in
    // aggrs.
    final HashMap<Latency, Aggregator<MM_3Ror1W_A293>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Slot i of aggrs, diags and worstPropVals belongs to the worker with thread index i, so those
    // workers need no locking.
    final List<HashMap<Latency, Aggregator<MM_3Ror1W_A293>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_3Ror1W_A293>>>newArrList(threads);
    for (int i = 0; i < threads; i++)
      aggrs.add(new HashMap<Latency, Aggregator<MM_3Ror1W_A293>>());
    final List<Diag> diags = Utils.<Diag>newArrList(threads);
    for (int i = 0; i < threads; i++)
      diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.<Object>newArrList(threads);
    // Each slot starts at the property's maximum value and is passed to the efopt pruning and to
    // addToAggr.
    for (int i = 0; i < threads; i++)
      worstPropVals.add(ax.c.propMaxVal());
    List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.<Future<RV<List<fn1<Void, Integer>>>>>newLinkedList();
    // The pass loop runs exactly once.
    for (int pass = 0; pass < 1; pass++) {
      // The outer bank count m comes from limit index 0; each m gets its own phase-one task.
      BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
      diag._addAll(m_strides.diag());
      for (final BankCount m : m_strides.rv()) {
        // Phase-one tasks only enumerate strides and return closures; no macro is built until
        // phase two.
        strideFuts.add(pool.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
            Diag diag = Diag.NEW_EMPTY();
            // The inner count n comes from limit index 1, and NumBanks lists n before m.
            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(1));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (BankCount n : n_strides.rv()) {
              NumBanks numBanks = new NumBanks(Utils.arrList(n, m));
              // A rejected combination is skipped and records BCL_NEVER_SATISFIED once for each
              // rejection.
              if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
              }
              // Each split of the words over the m by n grid gives column and row maxima, which
              // size the type2 and type3 groups.
              Words2DArrayStrider ws_s = new Words2DArrayStrider(m, n, w, ax.bnkt);
              RV<List<Words2DArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());
              for (final Words2DArray ws : ws_strides.rv()) {
                final WordsArray wc = ws.cols_max();
                final WordsArray wr = ws.rows_max();
                // The physical width starts from b plus ECC_BITS(b). For ECC, HEC, QEC or OEC, the
                // bits from the matching function, applied to that sum, are added on top. The
                // checks are made in that order, so ECC wins if several are set. Parity adds one
                // bit, so a sum of 40 gives 41; with none of these the sum itself is used.
                final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.ECC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue() :
                                                                          ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.HEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue() :
                                                                          ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.QEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue() :
                                                                          ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.OEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue() :
                                                                          ax.ecc.hasParity() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() + 1 :
                                                                                               ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue());
                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                for (Bits bP : bP_strides.rv()) {
                  // Each closure captures one (m, n, ws, bP) choice and receives the index of the
                  // thread that runs it.
                  closures.add(new fn1<Void, Integer>() {
                    public Void invoke(Integer threadIdx) {
                      HashMap<Latency, Aggregator<MM_3Ror1W_A293>> aggr = aggrs.get(threadIdx);
                      Diag diag = diags.get(threadIdx);
                      Object worstPropVal = worstPropVals.get(threadIdx);
                      // bPVTNow starts at the property's zero value and, under efopt, is replaced
                      // after each group by the value returned with the pruned map.
                      Object bPVTNow = ax.c.propZeroVal();
                      String stride = "";
                      // The stride summary is only built when debug is on; otherwise the trace
                      // messages below print an empty stride.
                      if (debug) {
                        stride = Utils.summaries(f, w, b, m, n, ws, bP, wc, wr, numBanks).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }
                      // Every group count is fixed at 1, so the else branch is not taken here.
                      // That branch stands for a missing group: a single null entry at
                      // Latency.ZERO lets the product loop still run once.
                      final int type1_n = 1;
                      HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
                      {
                        if (type1_n != 0) {
                          // Type1 is a two-dimensional array over the full split ws, with
                          // type1_roles.
                          RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_3Ror1W_A293.type1_roles));
                          type1_s = rv.rv();
                          if (efopt) {
                            // The pruned map and the updated running value replace the ones held
                            // so far, before the next group is requested.
                            Utils.Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                            type1_s = p.first();
                            bPVTNow = p.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<Macro2DArray<MacroLike>> list = Utils.<Macro2DArray<MacroLike>>newArrList(1);
                          list.add(null);
                          type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                        }
                      }
                      // An empty group means no macro can be formed, so the closure returns at
                      // once and skips the later sub-algorithm calls.
                      if (type1_s.size() == 0) {
                        if (trace)
                          L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else {
                        if (trace)
                          L.trace("Constructed type1_s " + type1_s.size());
                      }
                      final int type2_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                      {
                        if (type2_n != 0) {
                          // Type2 is sized by the column maxima wc.
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_3Ror1W_A293.type2_roles));
                          type2_s = rv.rv();
                          if (efopt) {
                            Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                            type2_s = p.first();
                            bPVTNow = p.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                          list.add(null);
                          type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                        }
                      }
                      if (type2_s.size() == 0) {
                        if (trace)
                          L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else {
                        if (trace)
                          L.trace("Constructed type2_s " + type2_s.size());
                      }
                      final int type3_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type3_s = null;
                      {
                        if (type3_n != 0) {
                          // Type3 is sized by the row maxima wr.
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wr, bP, MM_3Ror1W_A293.type3_roles));
                          type3_s = rv.rv();
                          if (efopt) {
                            Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                            type3_s = p.first();
                            bPVTNow = p.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                          list.add(null);
                          type3_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                        }
                      }
                      if (type3_s.size() == 0) {
                        if (trace)
                          L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else {
                        if (trace)
                          L.trace("Constructed type3_s " + type3_s.size());
                      }
                      // Dump into aggr
                      for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) {
                        for (Macro2DArray<MacroLike> type1 : type1_l) {
                          for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                            for (MacroArray<MacroLike> type2 : type2_l) {
                              for (List<MacroArray<MacroLike>> type3_l : type3_s.values()) {
                                for (MacroArray<MacroLike> type3 : type3_l) {
                                  MM_3Ror1W_A293 macro = new MM_3Ror1W_A293(algoRunner, ax, f, w, b, m, n, ws, bP, wc, wr, numBanks, type1, type1_n, type2, type2_n, type3, type3_n);
                                  // addToAggr gets the whole worstPropVals list together with
                                  // threadIdx, and the closure writes only to its own thread's
                                  // aggregator.
                                  addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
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
            }
            return RV.<List<fn1<Void, Integer>>>of(closures, diag);
          }
        }));
      }
    }
    // Phase-one results are collected in submission order. A failed task surfaces here through
    // Future.get, and the second get returns the same completed result.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    // Divide closures into equally sized lists
    final List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(threads);
    int k = 0;
    for (int i = 0; i < threads; i++)
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % threads;
    }
    List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    // Each worker runs its list serially using its fixed index tidx, which keeps it on its own
    // state slot.
    for (int i = 0; i < threads; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(pool.submit(new Callable<Void>() {
        public Void call() {
          for (fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }
    // Waiting on every worker before merging ensures no per-thread map is read while it is still
    // being written.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Get each thread's aggregations into a single aggregation
    for (HashMap<Latency, Aggregator<MM_3Ror1W_A293>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d : diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
