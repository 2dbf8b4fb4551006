/*
 * Builds candidate MM_2RW_RL_DRAMA_1_DL macros for one AlgoContext by striding over two bank
 * counts m and n and a padded bit width, and for each stride combining four sub-macro sets
 * obtained from three dependency algorithms. Results are memoized per context in a cache whose
 * loader first applies any mode-specific AlgoConfig filter or merge. Generation runs on a private
 * thread pool in two phases: one task per m stride builds a closure for every (n, bP) pair, then
 * the closures are dealt round-robin to numThreads worker tasks. Each worker writes only into its
 * own aggregator, Diag and worst-property slot, and these slots are merged once every future has
 * completed.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.MM_2RW_RL_DRAMA_1_DL.type1_roles;
import static com.lorravik.estimator.algo.MM_2RW_RL_DRAMA_1_DL.type2_roles;
import static com.lorravik.estimator.algo.MM_2RW_RL_DRAMA_1_DL.type3_roles;
import static com.lorravik.estimator.algo.MM_2RW_RL_DRAMA_1_DL.type4_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Latency.ZERO;
import static com.lorravik.estimator.common.PortCapability.portCap;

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
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

/**
 * The type parameter is the macro kind this algorithm emits; each emitted macro holds one
 * sub-macro of each of the four types listed in algoProps.
 */
public final class A_MM_2RW_RL_DRAMA_1_DL extends AlgoBase<MM_2RW_RL_DRAMA_1_DL> {

  private static final Logger LOG = LoggerFactory.getLogger(A_MM_2RW_RL_DRAMA_1_DL.class);
  /**
   * Log levels are sampled once at class load, so later level changes do not switch the debug
   * stride summaries or the trace messages on or off.
   */
  private static final boolean trace = LOG.isTraceEnabled();
  private static final boolean debug = LOG.isDebugEnabled();

  /**
   * Keyed by the caller's unmerged context; each value holds the latency-keyed macro lists
   * together with the Diag produced while building them.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_DRAMA_1_DL>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_MM_1R1W_A23_INSTANCE;

  /**
   * An instance built this way has no cache and no dependency instances, so only code that needs
   * neither, such as algoProps, can run on it.
   */
  public A_MM_2RW_RL_DRAMA_1_DL() {
    this.mem = null;
    this.A_CM_1RW2p_INSTANCE = null;
    this.A_CM_1RW_INSTANCE = null;
    this.A_MM_1R1W_A23_INSTANCE = null;
  }

  public A_MM_2RW_RL_DRAMA_1_DL(AlgoRunner algoRunner) {
    super(algoRunner);

    // On a miss the loader looks up an AlgoConfig by mode, algorithm and rdepth; a config that
    // rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED, and that result is
    // cached like any other; otherwise the merged context drives generation, and with no config
    // the context is used unchanged.
    this.mem = this.algoRunner.newCache(
        this.getClass().getSimpleName(), false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_DRAMA_1_DL>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_2RW_RL_DRAMA_1_DL>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<>(), Diag.of(Msg.ALGO_CONFIG_FILTERED));
              } else {
                ax = ac.mergedAlgoContext(ax);
              }
            }
            return genMacrosByStriding(ax);
          }
        });

    // These names match the deps declared in algoProps; A_MM_1R1W_A23 serves both type3 and type4.
    this.A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    this.A_MM_1R1W_A23_INSTANCE = algoRunner.getAlgoInstance("A_MM_1R1W_A23");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2RW_RL_DRAMA_1_DL";
    PortCapability pc = portCap("2RW");
    List<String> tags = arrList("RL", "PSEUDO");
    List<String> deps = arrList("A_CM_1RW2p", "A_CM_1RW", "A_MM_1R1W_A23");
    // The four entries line up with type1 to type4 in the generator; 1R1W_A23 appears twice
    // because two sub-macro slots use it.
    List<TypeProps> typeProps = arrList(
        new TypeProps("1RW2p", new Roles("BASE")),
        new TypeProps("1RW", new Roles("UNDEFINED")),
        new TypeProps("1R1W_A23", new Roles("UNDEFINED")),
        new TypeProps("1R1W_A23", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2RW_RL_DRAMA_1_DL>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a disallowed context returns an empty
    // map with its Diag and never triggers generation.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2RW_RL_DRAMA_1_DL>>> genMacrosByStriding(AlgoContext ax) {
    // A fresh pool is created for each cache miss and shut down in finally even when generation
    // throws; checked exceptions, including ExecutionException from a failed task, are rethrown
    // unchecked.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService executor = pair.first();
    int numThreads = pair.second();

    try {
      return genMacrosByStriding(ax, executor, numThreads);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(executor);
    }
  }

  private RV<HashMap<Latency, List<MM_2RW_RL_DRAMA_1_DL>>> genMacrosByStriding(
      AlgoContext ax, ExecutorService executor, int numThreads) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // The property function of ax.c for this macro type, handed to addToAggr to rank each new
    // macro.
    final fn1<Object, MM_2RW_RL_DRAMA_1_DL> propFn = ax.c.getPropFn((MM_2RW_RL_DRAMA_1_DL) null, true);

    HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA_1_DL>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread slots indexed by the worker's thread index, so no two workers share a mutable map
    // or Diag while running.
    List<HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA_1_DL>>> aggrs = newArrList(numThreads);
    for (int i = 0; i < numThreads; i++) {
      aggrs.add(new HashMap<>());
    }

    List<Diag> diags = newArrList(numThreads);
    for (int i = 0; i < numThreads; i++) {
      diags.add(Diag.NEW_EMPTY());
    }

    // Each slot starts at ax.c.propMaxVal(); it is read by the efopt pruning in the closures, and
    // addToAggr receives the whole list together with the thread index.
    List<Object> worstPropVals = newArrList(numThreads);
    for (int i = 0; i < numThreads; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> firstFuts = Utils.newLinkedList();
    // The loop body runs exactly once, since __ starts at 0 and stops after the increment.
    for (int __ = 0; __ == 0; __++) {
      // Every sub-macro is requested at twice the target frequency.
      Frequency fP = mult(f, 2);

      // Strides m from 1 up to the bank-count limit at index 0; n below uses the limit at index 1.
      BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
      diag._addAll(m_strides.diag());
      for (final BankCount m : m_strides.rv()) {
        // Derived word counts: wP = ceil(w, m), wPP = ceil(wP, n), wPPP = wPP*n and wPPPP = wPP*m;
        // with w=1000, m=3, n=4 and ceil rounding the quotient up, wP=334, wPP=84, wPPP=336 and
        // wPPPP=252.
        final Words wP = ceil(w, m);
        firstFuts.add(executor.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            // The n strides are computed inside each m task, so phase one spreads this nested
            // enumeration over the pool.
            BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(1));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
              final Words wPP = ceil(wP, n);
              final Words wPPP = mult(wPP, n);
              final Words wPPPP = mult(wPP, m);
              final Bits p = TAG_BITS(n);
              // The total bank count is m*n; when the limit rejects it, the Diag records
              // BCL_NEVER_SATISFIED and no bit strides are built for this (m, n).
              final NumBanks numBanks = new NumBanks(mult(m, n));

              if (!ax.bcl.accepts(numBanks)) {
                diag._add(Msg.BCL_NEVER_SATISFIED);
                continue;
              }
              // Stride over the data width plus any ECC or parity bits
              final BitsStrider bP_s = new BitsStrider(
                  ax.ecc.hasECC() ? add(b, ECC_BITS(b)).getValue()
                      : (ax.ecc.hasHEC() ? add(b, HEC_BITS(b)).getValue()
                          : (ax.ecc.hasQEC() ? add(b, QEC_BITS(b)).getValue()
                              : (ax.ecc.hasOEC() ? add(b, OEC_BITS(b)).getValue()
                                  : (ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));
              // The starting width takes the first protection the context has, in the order ECC,
              // HEC, QEC, OEC, parity; parity adds one bit, and with none the width stays b.
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP : bP_strides.rv()) {
                // The closure captures m, n, bP and the derived sizes, and runs later in phase
                // two; its threadIdx argument picks the aggregator, Diag and worst-value slot it
                // writes to.
                closures.add(new fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer threadIdx) {
                    HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA_1_DL>> aggr = aggrs.get(threadIdx);
                    Diag diag = diags.get(threadIdx);

                    final Object worstPropVal = worstPropVals.get(threadIdx);
                    // With efopt, bPVTNow carries the best property value accumulated across the
                    // type sets pruned so far, so each later removeWorserTypesNCalcBestPropVal
                    // call sees the earlier choices.
                    Object bPVTNow = ax.c.propZeroVal(); // Does not matter if not efopt

                    // Built only at debug level; at trace level without debug, the zero-macro
                    // messages print an empty stride.
                    String stride = "";
                    if (debug) {
                      stride =
                          summaries(f, w, b, m, n,
                              bP, fP, wP, wPP,
                              wPPP, wPPPP, p, numBanks)
                              .toString();
                      LOG.debug("Generating one stride for params: " + stride);
                    }

                    // TYPE1 A_CM
                    int type1_n = m.intValue();
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    // When type1_n is zero, a single null entry under latency ZERO keeps the cross
                    // product below iterating once instead of producing nothing.
                    if (type1_n != 0) {
                      // Type1 uses A_CM_1RW2p at fP with wPPP words, bP bits and n, under
                      // type1_roles; efopt pruning may shrink or empty the returned map.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(ax.assocFWB_A_CM(fP, wPPP, bP, n, type1_roles));
                      type1_s = rv.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      // In this case macro is null, so just construct an empty option
                      List<MacroLike> list = newArrList(1);
                      list.add(null);
                      type1_s = hashMap(ZERO, list);
                    }

                    // An empty set makes the whole cross product empty, so the closure returns
                    // before asking the remaining dependencies.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        LOG.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      LOG.trace("Constructed type1_s " + type1_s.size());
                    }

                    // TYPE2 A_CM
                    int type2_n = 1;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // Type2 uses A_CM_1RW with the same frequency, words and bits as type1 but
                      // no bank count.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(fP, wPPP, bP, type2_roles));
                      type2_s = rv.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      // In this case macro is null, so just construct an empty option
                      List<MacroLike> list = newArrList(1);
                      list.add(null);
                      type2_s = hashMap(ZERO, list);
                    }

                    if (type2_s.size() == 0) {
                      if (trace) {
                        LOG.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      LOG.trace("Constructed type2_s " + type2_s.size());
                    }

                    // TYPE3 A_MM
                    int type3_n = 1;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      // Type3 uses A_MM_1R1W_A23 with wPPPP words and bP bits, passing the m*n
                      // bank count.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A23_INSTANCE.getMacros(ax.assocFWB_A_MM(fP, wPPPP, bP, type3_roles, numBanks));
                      type3_s = rv.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                        type3_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      // In this case macro is null, so just construct an empty option
                      List<MacroLike> list = newArrList(1);
                      list.add(null);
                      type3_s = hashMap(ZERO, list);
                    }

                    if (type3_s.size() == 0) {
                      if (trace) {
                        LOG.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      LOG.trace("Constructed type3_s " + type3_s.size());
                    }

                    // TYPE4 A_MM
                    int type4_n = 1;
                    HashMap<Latency, List<MacroLike>> type4_s = null;
                    if (type4_n != 0) {
                      // Type4 uses the same algorithm as type3 but is p = TAG_BITS(n) bits wide.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A23_INSTANCE.getMacros(ax.assocFWB_A_MM(fP, wPPPP, p, type4_roles, numBanks));
                      type4_s = rv.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                        type4_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      // In this case macro is null, so just construct an empty option
                      List<MacroLike> list = newArrList(1);
                      list.add(null);
                      type4_s = hashMap(ZERO, list);
                    }

                    if (type4_s.size() == 0) {
                      if (trace) {
                        LOG.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      LOG.trace("Constructed type4_s " + type4_s.size());
                    }

                    // Every combination becomes one macro, so set sizes of 2, 1, 3 and 2 yield 12
                    // macros for this stride, all added to this thread's aggregator.
                    for (List<MacroLike> type1_l : type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values()) {
                          for (MacroLike type2 : type2_l) {
                            for (List<MacroLike> type3_l : type3_s.values()) {
                              for (MacroLike type3 : type3_l) {
                                for (List<MacroLike> type4_l : type4_s.values()) {
                                  for (MacroLike type4 : type4_l) {
                                    MM_2RW_RL_DRAMA_1_DL mm = new MM_2RW_RL_DRAMA_1_DL(algoRunner,
                                        ax, f, w, b, m, n,
                                        bP, fP, wP, wPP,
                                        wPPP, wPPPP, p, numBanks, type1,
                                        type1_n, type2, type2_n, type3,
                                        type3_n, type4, type4_n);
                                    addToAggr(ax, aggr, mm, propFn, worstPropVals, threadIdx);
                                  }
                                }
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
    // Iterate through the futures and extract full info
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = firstFuts.iterator(); iter.hasNext();) {
      // Futures are drained in submission order; get blocks until that m task finishes and
      // rethrows its failure, and removing each entry drops the reference once its closures and
      // Diag are collected.
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin, closure i going to list i % numThreads; 7 closures over 3
    // threads give lists of 3, 2 and 2.
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(numThreads);
    int k = 0;
    for (int i = 0; i < numThreads; i++) {
      lClosures.add(new ArrayList<>());
    }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % numThreads;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    // One task per thread index, so slot tidx in aggrs, diags and worstPropVals is touched only by
    // the task running list tidx.
    for (int i = 0; i < numThreads; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(executor.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Extract results
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
      Future<Void> fut = iter.next();
      iter.remove();
      // Waiting on every worker before merging ensures no per-thread aggregator is still being
      // written; a failed worker surfaces here as an ExecutionException.
      fut.get();
    }

    // Per-thread results are merged into the single aggregator only after all workers have
    // finished.
    for (HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA_1_DL>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
