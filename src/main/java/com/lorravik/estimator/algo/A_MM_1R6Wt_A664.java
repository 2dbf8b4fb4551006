/*
 * Builds candidate 1R6Wt macros by combining three groups of sub-macros, all obtained from the
 * A_CM_1R1W algorithm instance, over every stride of bank count, words array and padded bit width.
 * Results are memoized per AlgoContext in a cache whose loader first applies the mode's AlgoConfig
 * filter. Generation runs in two phases on a thread pool created per call: tasks per bank count
 * build closures, one per (words array, bits) stride. Those closures are then dealt round-robin to
 * nt worker tasks. Each worker writes only into its own slot of per-thread aggregator, diag and
 * worst-value lists, and the slots are merged once all workers finish.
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

public final class A_MM_1R6Wt_A664 extends AlgoBase<MM_1R6Wt_A664> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6Wt_A664.class);
  /**
   * Both flags are read once at class load, so changing the log level at runtime does not change
   * what this class logs.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Only the runner-taking constructor fills this cache; the no-argument constructor leaves it
   * null.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R6Wt_A664>>>> mem;
  /**
   * Supplies every sub-macro used in this class: type1 through getMacroArrays, and type2 and type3
   * through getMacros.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_1R6Wt_A664() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R6Wt_A664(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_1R6Wt_A664", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R6Wt_A664>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_1R6Wt_A664>>> load(AlgoContext ax) {
        // When the mode has no AlgoConfig the context is used unchanged; when the config rejects
        // it, an empty map tagged ALGO_CONFIG_FILTERED is returned, and the cache keeps that
        // result for this context.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (ac.algoContextOk(ax)) {
            ax = ac.mergedAlgoContext(ax);
          } else {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
        }
        return genMacrosByStriding(ax);
      }
    });
    // The loader only runs on cache access, so looking up the dependency after the cache is built
    // is enough.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R6Wt_A664";
    PortCapability pc = PortCapability.portCap("1R6Wt");
    List<String> tags = Utils.arrList(new String[]{"RL"});
    List<String> deps = Utils.arrList(new String[]{"A_CM_1R1W"});
    // Three TypeProps entries, all of type 1R1W: one with the BASE role and two with UNDEFINED.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{new TypeProps("1R1W", new Roles("BASE")), new TypeProps("1R1W", new Roles("UNDEFINED")), new TypeProps("1R1W", new Roles("UNDEFINED"))});
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R6Wt_A664>>> getMacros(AlgoContext ax) {
    // The permission check comes before the cache, so a disallowed context gets an empty map with
    // the reason and is never stored.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    // getUnchecked wraps any exception the loader throws in an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R6Wt_A664>>> genMacrosByStriding(AlgoContext ax) {
    // The pool lives only for this call and is shut down in the finally block even on failure;
    // Throwables.propagate rethrows checked exceptions wrapped in a RuntimeException.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R6Wt_A664>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R6Wt_A664>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_1R6Wt_A664> propFn = ax.c.getPropFn((MM_1R6Wt_A664) null, true);
    // aggr receives the final merge. aggrs, diags and worstPropVals below hold one slot per thread
    // index 0..nt-1.
    HashMap<Latency, Aggregator<MM_1R6Wt_A664>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_1R6Wt_A664>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    // Every slot starts at the criterion's maximum value and is read by closures as the bound
    // passed to removeWorserTypesNCalcBestPropVal.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    // Starts at rep = 0 and stops below zero, so the body runs exactly once.
    for (int rep = 1 - 1; rep >= 0; rep--) {
      // Bank counts range from 1 to ax.bcl.max(0).
      BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for (final BankCount n : nStrides.rv()) {
        Bits p = AlgoUtils.TAG_BITS(n);
        NumBanks numBanks = new NumBanks(new BankCount[]{n});
        // Each rejected bank count is skipped and adds one BCL_NEVER_SATISFIED entry to the diag.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Phase one: this task only enumerates strides for bank count n and returns closures; no
        // macro is built here.
        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());
            for (final WordsArray ws : wsStrides.rv()) {
              // wP, the largest entry of the words array, is the word count used for the type2 and
              // type3 lookups.
              final Words wP = ws.max();
              // The minimum bit width is b plus check bits, chosen by the first matching mode in
              // the order ECC, HEC, QEC, OEC, parity. Parity adds exactly one bit, so b = 32 with
              // parity gives 33. With none of these modes the width is b.
              BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                                      : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                                      : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                                      : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                      : ax.ecc.hasParity() ? b.getValue() + 1
                                                                          : b.getValue());
              RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
              diag._addAll(bPStrides.diag());
              for (final Bits bP : bPStrides.rv()) {
                // The value is 1.6 × (1535.1794 + 36.50803·D(n) + 60.721119·D(bP) +
                // 1.21992·D(n)·D(bP) + 0.061526589·D(bP)·D(f)) + 2000 × (D(bP) − D(b)). With
                // D(n)=2, D(bP)=33, D(b)=32 and D(f)=1000 it is about 9156.6 + 2000 = 11156.6. It
                // is computed once per stride and shared by every macro built from that stride.
                final Double gateCount = ArithUtils.add(
                                           ArithUtils.mult(1.6,
                                             ArithUtils.add(
                                               ArithUtils.add(
                                                 ArithUtils.add(
                                                   ArithUtils.add(1535.1794,
                                                                  ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                                                   ArithUtils.mult(60.721119, AlgoUtils.D(bP))),
                                                 ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(bP))),
                                               ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(bP)), AlgoUtils.D(f)))),
                                           ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b))));
                // Runs in phase two with the index of the worker slot it may write to.
                closures.add(new Utils.fn1<Void, Integer>() {
                  public Void invoke(Integer tidx) {
                    HashMap<Latency, Aggregator<MM_1R6Wt_A664>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    final Object worstPropVal = worstPropVals.get(tidx);
                    // When efopt is set, this running value is passed through the three
                    // removeWorserTypesNCalcBestPropVal calls in order, type1 then type2 then
                    // type3.
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      // type1 uses the full words array ws with width bP, while type2 and type3
                      // use the single word count wP.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R6Wt_A664.type1_roles));
                      type1_s = rv.rv();
                      if (efopt) {
                        // This Pair p is scoped to the if block; the p used at the type3 lookup is
                        // still the outer tag bits of n.
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p.first();
                        bPVTNow = p.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                      list.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(new Latency[]{Latency.ZERO}), list);
                    }
                    // An empty group leaves no combination to build, so the closure returns early
                    // and the later groups are never fetched.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    } else {
                      if (trace) L.trace("Constructed type1_s " + type1_s.size());
                    }
                    int type2_n = 2;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R6Wt_A664.type2_roles));
                      type2_s = rv.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = p.first();
                        bPVTNow = p.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type2_s = Utils.hashMap(Latency.ZERO, list);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    } else {
                      if (trace) L.trace("Constructed type2_s " + type2_s.size());
                    }
                    int type3_n = 3;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      // type3 is looked up with the tag bits p for n instead of the data width bP.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R6Wt_A664.type3_roles));
                      type3_s = rv.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                        type3_s = p.first();
                        bPVTNow = p.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type3_s = Utils.hashMap(Latency.ZERO, list);
                    }
                    if (type3_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    } else {
                      if (trace) L.trace("Constructed type3_s " + type3_s.size());
                    }

                    // This is a full cross product: lists of sizes 2, 3 and 1 yield 2 × 3 × 1 = 6
                    // macros.
                    for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for (MacroArray<MacroLike> type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values()) {
                          for (MacroLike type2 : type2_l) {
                            for (List<MacroLike> type3_l : type3_s.values()) {
                              for (MacroLike type3 : type3_l) {
                                MM_1R6Wt_A664 macro = new MM_1R6Wt_A664(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                                // Passes the whole worstPropVals list together with tidx, so only
                                // this worker's slot is addressed.
                                addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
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

    // Futures are awaited in submission order; a failed task makes get throw ExecutionException,
    // which leaves this method, and the caller's finally block shuts the pool down.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    // Distribute the closures round-robin over the worker threads.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // With 5 closures and nt = 2, slot 0 gets closures 0, 2 and 4, and slot 1 gets closures 1 and
    // 3.
    int k = 0;
    for (int i = 0; i < nt; i++) {lClosures.add(new ArrayList<>());}
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs2 = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // Each worker task is bound to a distinct tidx, so each slot of aggrs, diags and
      // worstPropVals is touched by one task only.
      int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(tidx);
      futs2.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before the per-slot maps are read below.
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Slots are merged in index order into the single aggr.
    for (HashMap<Latency, Aggregator<MM_1R6Wt_A664>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
