/*
 * Generates MM_2R6Wt_A665 macro candidates for an algorithm context by combining three groups of
 * 1R1W sub-macros from the A_CM_1R1W algorithm, and caches the result for each context. getMacros
 * first asks the runner whether the context is allowed; the cache loader then applies any mode
 * config and calls the striding generator. Generation runs in two phases on one thread pool.
 * First, a task per bank count builds one closure per words-array stride. Then those closures are
 * spread round-robin over nt worker tasks. Each worker owns one slot in the per-thread aggregator,
 * diagnostic and worst-value lists, and these slots are merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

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
import com.lorravik.estimator.algo.common.BankCountStrider;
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

public final class A_MM_2R6Wt_A665 extends AlgoBase<MM_2R6Wt_A665> {
  private static final Logger L
  = LoggerFactory.getLogger(A_MM_2R6Wt_A665.class);
  private static final boolean trace
  = L.isTraceEnabled();
  private static final boolean debug
  = L.isDebugEnabled();

  /**
   * Results stored per algorithm context, filled lazily by the loader that the runner-taking
   * constructor sets up.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R6Wt_A665>>>> mem;
  /**
   * Sub-algorithm that supplies all three groups of 1R1W macros combined during generation.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_2R6Wt_A665() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2R6Wt_A665(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2R6Wt_A665",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R6Wt_A665>>>>() {
          @Override public RV<HashMap<Latency, List<MM_2R6Wt_A665>>> load(AlgoContext ax) {
            // On a cache miss the loader looks up the config for the context's mode, algorithm and
            // depth. A config that rejects the context yields an empty map tagged
            // ALGO_CONFIG_FILTERED. A config that accepts it swaps in its merged context before
            // generation. With no config, the context is used as is.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,
                ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(Utils.<Latency, List<MM_2R6Wt_A665>> newHashMap(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        }
        );
    // Assigned after the cache is built, which is fine because the loader's closures read this
    // field only when they run, after construction has finished.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * Declares the 2R6Wt port capability, the RL tag, the single dependency on A_CM_1R1W and three
   * 1R1W type entries, the first with the BASE role and the other two UNDEFINED.
   */
  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_2R6Wt_A665";
    final PortCapability pc = PortCapability.portCap("2R6Wt");
    final List<String> tags = Utils.arrList("RL");
    final List<String> deps = Utils.arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1R1W", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2R6Wt_A665>>>
  getMacros(AlgoContext ax) {
    // A context the runner refuses returns an empty map with the refusal diagnostics, without
    // reading or filling the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(Utils.<Latency, List<MM_2R6Wt_A665>> newHashMap(), allowed);
    }
    // getUnchecked runs the loader on a miss, and later calls with an equal context reuse the
    // stored result while it stays cached.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R6Wt_A665>>>
      genMacrosByStriding(AlgoContext ax) {
    // A fresh pool is created for every generation and shut down in the finally block whether
    // generation succeeds or throws. nt, returned with the pool, sizes the per-thread state and
    // the number of worker tasks.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R6Wt_A665>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate rethrows unchecked exceptions and errors as they are and wraps
      // checked ones, such as an ExecutionException from a failed task, in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R6Wt_A665>>>
  genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
      throws Exception {
    // Params
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // Holders for results, worst values, and function
    final Utils.fn1<Object, MM_2R6Wt_A665> propfn = ax.c.getPropFn((MM_2R6Wt_A665)null, true);
    final HashMap<Latency, Aggregator<MM_2R6Wt_A665>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();
    // One slot per worker index. Closures pick their slot by the index they are invoked with, and
    // all closures for one index run one after another inside a single task, so one slot is never
    // used by two of them at once.
    final List<HashMap<Latency, Aggregator<MM_2R6Wt_A665>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2R6Wt_A665>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each thread's worst value starts at the property's maximum value and is passed with the
    // thread index to the pruning helper and to addToAggr.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    // Get closures of algo to be run on multiple threads
    List<fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> resultFuts = Utils.newLinkedList();
    for (int rep = 0; rep < 1; rep++) {
      // Candidate bank counts come from a strider built with 2 and the context's limit
      // ax.bcl.max(0), and the strider's diagnostics are kept.
      BankCountStrider n_s = new BankCountStrider(2, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // Tag bits p depend only on the bank count and size the third sub-macro group.
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(n);
        // A bank count the limit does not accept adds BCL_NEVER_SATISFIED and is skipped, so no
        // task is submitted for it.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Derived once per bank count from n, b and f, and shared by every macro built for that
        // count.
        final Double gateCount =
          add(mult(2d,
              add(add(add(add(1535.17940, mult(36.50803, D(n))),
                  mult(60.721119, D(b))),
                  mult(mult(1.21992, D(n)), D(b))),
                  mult(mult(0.061526589, D(b)), D(f)))),
                  mult(4000d, sub(D(b), D(b))));
        // Phase one enumerates the words-array strides for n banks, w and ax.bnkt, and returns one
        // closure per stride plus the strider's diagnostics. No macros are built in this phase.
        resultFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
          @Override public RV<List<fn1<Void,Integer>>> call() {
            List<fn1<Void,Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws : ws_strides.rv()) {
              // wP, the largest entry of the words array, sizes the second and third groups, while
              // the whole array ws sizes the first.
              final Words wP = ws.max();
              closures.add(new fn1<Void, Integer>() {
                @Override public Void invoke(Integer tidx) {
                  HashMap<Latency, Aggregator<MM_2R6Wt_A665>> aggr = aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  // bPVTNow starts at the property's zero value and is threaded through the three
                  // pruning calls in order, so each later group is pruned against the value left
                  // by the earlier ones.
                  Object bPVTNow  = ax.c.propZeroVal();
                  // The stride summary is built only when debug logging is on, so trace messages
                  // otherwise show an empty stride.
                  String stride = "";
                  if (debug) {
                    stride = Utils.summaries(f, w, b, n, ws, p, wP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }
                  // Generate retiming enumeration of different macros
                  final int type1_n = 1;
                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                  if (type1_n != 0) {
                    // The first group is macro arrays over the whole words array ws with bit width
                    // b, keyed by lists of latencies, with the count 1.
                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                        A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, b, MM_2R6Wt_A665.type1_roles));
                    type1_s = rv.rv();
                    if (efopt) {
                      // When efopt is set, the helper returns the pruned options together with the
                      // updated running value, which replaces bPVTNow.
                      Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                      type1_s = p1.first();
                      bPVTNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                    list.add(null);
                    type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                  }
                  // An empty group leaves the cross product below with nothing to build, so the
                  // stride returns early. The check comes after pruning, so a group that efopt
                  // empties also stops here.
                  if (type1_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if (trace) L.trace("Constructed type1_s " + type1_s.size());
                  final int type2_n = 3;
                  HashMap<Latency, List<MacroLike>> type2_s = null;
                  if (type2_n != 0) {
                    // The second group is plain macros for width wP and bit width b, keyed by
                    // latency, with the count 3.
                    RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, b, MM_2R6Wt_A665.type2_roles));
                    type2_s = rv.rv();
                    if (efopt) {
                      Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                      type2_s = p1.first();
                      bPVTNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> list = Utils.newArrList(1);
                    list.add(null);
                    type2_s = Utils.hashMap(Latency.ZERO, list);
                  }
                  if (type2_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if (trace) L.trace("Constructed type2_s " + type2_s.size());
                  final int type3_n = 4;
                  HashMap<Latency, List<MacroLike>> type3_s = null;
                  if (type3_n != 0) {
                    // The third group uses the tag bits p instead of b, with the count 4.
                    RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_2R6Wt_A665.type3_roles));
                    type3_s = rv.rv();
                    if (efopt) {
                      Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                      type3_s = p1.first();
                      bPVTNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> list = Utils.newArrList(1);
                    list.add(null);
                    type3_s = Utils.hashMap(Latency.ZERO, list);
                  }
                  if (type3_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if (trace) L.trace("Constructed type3_s " + type3_s.size());

                  // Iterate over all choices of retiming
                  for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                    for (MacroArray<MacroLike> type1 : type1_l) {
                      for (List<MacroLike> type2_l : type2_s.values()) {
                        for (MacroLike type2 : type2_l) {
                          for (List<MacroLike> type3_l : type3_s.values()) {
                            for (MacroLike type3 : type3_l) {

                              // Construct actual macro from these macros and aggregate it
                              MM_2R6Wt_A665 m = new MM_2R6Wt_A665(
                                  algoRunner,
                                  ax, f, w, b,
                                  n, ws, p, wP, numBanks, gateCount,
                                  type1, type1_n,
                                  type2, type2_n,
                                  type3, type3_n);
                              addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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
            return RV.of(closures, diag);
          }
        }));
      }
    }
    // Waits for every phase-one task in submission order, and get() rethrows a task failure as an
    // ExecutionException. Each future is removed once its closures and diagnostics are collected.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = resultFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Run them on multiple threads
    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    // Closures are dealt out round-robin. With nt = 3 and seven closures, threads 0, 1, 2, 0, 1,
    // 2, 0 receive them, so per-thread counts differ by at most one.
    for (fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1)%nt;
    }
    List<Future<Void>> futs = Utils.<Future<Void>> newLinkedList();
    // Phase two starts one task per thread index, and each task runs its closures in order with
    // that index.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (fn1<Void,Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }
    // Every worker must finish before the per-thread maps are read below, and a failure in any
    // worker surfaces here through get().
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Every per-thread aggregator is merged into aggr, and every thread's diagnostics are folded
    // in, before conversion to the result map.
    for (HashMap<Latency, Aggregator<MM_2R6Wt_A665>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
