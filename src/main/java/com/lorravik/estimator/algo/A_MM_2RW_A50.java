/*
 * Generates candidate macros for a two-port read/write memory type. Each candidate combines
 * sub-macros from two dependency algorithms, and the results are grouped by latency. getMacros
 * first checks whether the context is allowed, then reads a per-context cache. On a miss, the
 * cache loader filters or merges the context through its mode config and runs the striding
 * generator. The generator works in two phases on one pool: per-bank-count tasks first build
 * closures, one per words split, and only after all of them finish are the closures run
 * round-robin on nt workers. Each worker writes only to its own slot in the per-thread aggregator,
 * diag and worst-value lists, and those slots are merged at the end.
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

public final class A_MM_2RW_A50 extends AlgoBase<MM_2RW_A50> {

  private static final Logger L =
      LoggerFactory.getLogger(A_MM_2RW_A50.class);

  /**
   * Both flags are read once, when the class loads, so a log level changed later does not switch
   * on the debug summaries or trace messages.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results are memoized per AlgoContext: getUnchecked runs the loader below only on a miss, so a
   * context is striped and generated once while its entry is held.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_A50>>>> mem;

  /**
   * Both instances are looked up by name from the runner. A_MM_2Ror1W_A20 supplies the type1 and
   * type2 parts, and A_CM_1R1W supplies type3.
   */
  private final AlgoBase<MacroLike>

  A_MM_2Ror1W_A20_INSTANCE,

  A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and both dependency instances null, so generation needs the AlgoRunner
   * constructor.
   */
  public A_MM_2RW_A50() {
        this.mem = null;

        this.A_MM_2Ror1W_A20_INSTANCE = null;

        this.A_CM_1R1W_INSTANCE = null;
    }

  public A_MM_2RW_A50(final AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader looks up a config by mode, a and rdepth. If the config rejects the context, it
    // returns an empty map with ALGO_CONFIG_FILTERED; otherwise it generates from the merged
    // context. With no config, the context is used unchanged.
    this.mem = this.algoRunner.newCache("A_MM_2RW_A50",
      false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_A50>>>>() {
      @Override public RV<HashMap<Latency, List<MM_2RW_A50>>> load(AlgoContext ax) {
        AlgoConfig ac =
          ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax))
            return RV.of(new HashMap<Latency, List<MM_2RW_A50>>(),
              Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });

    this.A_MM_2Ror1W_A20_INSTANCE =

    algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");

    this.A_CM_1R1W_INSTANCE =

    algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * The deps list names the two algorithms fetched in the constructor. The three TypeProps entries
   * line up with type1 and type2 (both 2Ror1W_A20, role BASE) and type3 (1R1W).
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2RW_A50";

    PortCapability pc =
    PortCapability.portCap("2RW");

    List<String> tags = Utils.arrList("MT");

    List<String> deps = Utils.arrList("A_MM_2Ror1W_A20", "A_CM_1R1W");

    List<TypeProps> typeProps =
    Utils.arrList(new TypeProps("2Ror1W_A20",
      new Roles("BASE")), new TypeProps("2Ror1W_A20", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2RW_A50>>> getMacros(AlgoContext ax) {
    // The allowance check runs before the cache, so a disallowed context never triggers a load and
    // its empty result is not cached.
    final Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_2RW_A50>>(), allowed);
    return this.mem.getUnchecked(ax);
  }

  /**
   * Creates a fresh pool for each generation and shuts it down in finally, even on failure.
   * Checked exceptions from futures are rethrown unchecked.
   */
  private RV<HashMap<Latency, List<MM_2RW_A50>>> genMacrosByStriding(AlgoContext ax) {
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_2RW_A50>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

  private RV<HashMap<Latency, List<MM_2RW_A50>>> genMacrosByStriding(
      final AlgoContext ax,
      final ExecutorService es,
      final int nt
      ) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    Bits b = ax.b;
        final boolean efopt = ax.efopt;

        final Utils.fn1<Object, MM_2RW_A50> propFn =
      ax.c.<MM_2RW_A50>getPropFn(
      (MM_2RW_A50) null, true
    );
    HashMap<Latency, Aggregator<MM_2RW_A50>> aggr = Utils.newHashMap();

    Diag diag = Diag.NEW_EMPTY();

    // There is one slot per worker index in aggrs, diags and worstPropVals. A closure touches only
    // the slot for the tidx it is invoked with, so workers never share mutable aggregation state.
    // The worst values start at propMaxVal.
    final List<HashMap<Latency, Aggregator<MM_2RW_A50>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i)
      aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_A50>>());
    final List<Diag> diags = Utils.newArrList(nt);

    for (int i = 0; i < nt; ++i)
      diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);

    for (int i = 0; i < nt; ++i)
      worstPropVals.add(ax.c.propMaxVal());

    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    // Runs exactly once; rep is not used inside.
    for (int rep = 0; rep < 1; ++rep) {

      // Strides bank counts from 1 up to ax.bcl.max(0).
      BankCountStrider bankStrider =
                new BankCountStrider(1, ax.bcl.max(0));

      final RV<List<BankCount>> nStrides =
                algoRunner.getStriderFactory().getAllStrides(bankStrider);

      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {

        // p is derived from the bank count and is the bits value later given to the type3 context.
        final Bits p = AlgoUtils.MT_BITS(n);

        final NumBanks numBanks =
          new NumBanks(new BankCount[]{n});

        // A bank count the bank-count limit does not accept is skipped with BCL_NEVER_SATISFIED,
        // so no task is submitted for it.
        if (!ax.bcl.accepts(numBanks)) {

          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);

          continue;
        }

        // gateCount = 1.3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b + 0.061526589·b·f)
        // on the D values. For example, D(n)=2 and D(b)=0 give 1.3 × 1608.19546 = 2090.654098.
        final Double gateCount =

        ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,

          ArithUtils.mult(36.50803, AlgoUtils.D(n))),

          ArithUtils.mult(60.721119, AlgoUtils.D(b))),

          ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),

          ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

        // This task builds no macros; it only enumerates words splits for bank count n and returns
        // one closure per split. The closures run in the second phase.
        strideFuts.add(es.<RV<List<Utils.fn1<Void, Integer>>>>submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {

          public RV<List<Utils.fn1<Void, Integer>>> call() {

            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

            Diag diag = Diag.NEW_EMPTY();

            WordsArrayStrider wsStrider =
            new WordsArrayStrider(n, w, ax.bnkt);

            RV<List<WordsArray>> wsStrides =
            algoRunner.getStriderFactory().getAllStrides(
            wsStrider);

            diag._addAll(wsStrides.diag());

            for (final WordsArray ws : wsStrides.rv()) {

              // wP, the largest word count in the split, sizes the type2 and type3 sub-macros,
              // while type1 receives the whole split ws.
              final Words wP =

              ws.max();

              closures.add(new Utils.fn1<Void, Integer>() {

                @Override
                public Void invoke(final Integer tidx) {
                  // tidx is the index of the worker running this closure, which selects that
                  // worker's private aggregator, diag and worst value.
                  HashMap<Latency, Aggregator<MM_2RW_A50>> aggr =
                    aggrs.get(tidx);

                  Diag diag = diags.get(tidx);

                  Object worstPropVal =
                    worstPropVals.get(tidx);

                  // bestPropVal starts at propZeroVal and is threaded through each efopt pruning
                  // step, so later types are pruned against the value left by earlier ones.
                  Object bestPropVal =

                  ax.c.propZeroVal();

                  // The summary is built only with debug on; otherwise the trace messages below
                  // print an empty stride.
                  String stride = "";
                  if (debug) {
                    stride =
                    Utils.summaries(f, w, b,
                      n, ws, wP, p, numBanks, gateCount).toString();
                    L.debug("Generating " +
                      "one stride for params: " + stride);
                  }

                  // The count is passed to pruning and to the MM_2RW_A50 constructor. A zero count
                  // would use one null entry at Latency.ZERO, so the cross product below would
                  // still iterate once.
                  final int

                  type1_n = 1;

                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;

                  if (type1_n != 0) {
                    // type1 comes as macro arrays built over the whole split ws with type1_roles
                    // and numBanks.
                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =

                    A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(

                    ax.assocFWB_A_MM(f, ws, b,
                      MM_2RW_A50.type1_roles, numBanks));

                    type1_s = rv.rv();

                    // With efopt, removeWorserTypesNCalcBestPropVal receives the current best
                    // value and this worker's worst value, and returns the filtered map and the
                    // updated best value.
                    if (efopt) {
                      Utils.Pair<HashMap<List<Latency>,
                        List<MacroArray<MacroLike>>>, Object> res =

                      removeWorserTypesNCalcBestPropVal(
                        ax.c,
                        bestPropVal, worstPropVal, type1_s, type1_n);

                      type1_s = res.first();

                      bestPropVal =
                        res.second();
                    }

                    diag._addAll(rv.diag());
                  } else {
                    List<MacroArray<MacroLike>> list =
                      Utils.newArrList(1);

                    list.add(null);

                    type1_s =
                    Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                  }

                  // If nothing survives lookup or pruning, the closure returns without building
                  // macros, and type2 and type3 are never queried for this split.
                  if (type1_s.size() == 0) {

                    if (trace)
                      L.trace("Constructed " +
                        "0 new macros for stride " + stride);

                    return null;
                  }

                  if (trace)
                    L.trace("Constructed type1_s " + type1_s.size());

                  final int

                  type2_n = 1;

                  HashMap<Latency, List<MacroLike>> type2_s = null;

                  if (type2_n != 0) {

                    // type2 comes as single macros for wP words from the same algorithm as type1,
                    // but with type2_roles.
                    RV<HashMap<Latency, List<MacroLike>>> rv =

                    A_MM_2Ror1W_A20_INSTANCE.getMacros(

                    ax.assocFWB_A_MM(f, wP, b,
                      MM_2RW_A50.type2_roles, numBanks));

                    type2_s = rv.rv();

                    if (efopt) {
                      Utils.Pair<HashMap<Latency,
                        List<MacroLike>>, Object> res =

                      removeWorserTypesNCalcBestPropVal(
                        ax.c,
                        bestPropVal, worstPropVal, type2_s, type2_n);

                      type2_s = res.first();

                      bestPropVal =
                        res.second();
                    }

                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> list =
                      Utils.newArrList(1);

                    list.add(null);

                    type2_s =
                    Utils.hashMap(Latency.ZERO, list);
                  }

                  if (type2_s.size() == 0) {

                    if (trace)
                      L.trace("Constructed " +
                        "0 new macros for stride " + stride);

                    return null;
                  }

                  if (trace)
                    L.trace("Constructed type2_s " + type2_s.size());

                  // Two type3 instances are assumed. The count 2 is passed both to pruning and to
                  // the constructor.
                  final int

                  type3_n = 2;

                  HashMap<Latency, List<MacroLike>> type3_s = null;

                  if (type3_n != 0) {

                    // type3 uses the CM algorithm with bits p derived from the bank count rather
                    // than b, and takes no numBanks.
                    RV<HashMap<Latency, List<MacroLike>>> rv =

                    A_CM_1R1W_INSTANCE.getMacros(

                    ax.assocFWB_A_CM(f, wP, p, MM_2RW_A50.type3_roles));

                    type3_s = rv.rv();

                    if (efopt) {
                      Utils.Pair<HashMap<Latency,
                        List<MacroLike>>, Object> res =

                      removeWorserTypesNCalcBestPropVal(
                        ax.c,
                        bestPropVal, worstPropVal, type3_s, type3_n);

                      type3_s = res.first();

                      bestPropVal =
                        res.second();
                    }

                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> list =
                      Utils.newArrList(1);

                    list.add(null);

                    type3_s =
                    Utils.hashMap(Latency.ZERO, list);
                  }

                  if (type3_s.size() == 0) {

                    if (trace)
                      L.trace("Constructed " +
                        "0 new macros for stride " + stride);

                    return null;
                  }

                  if (trace)
                    L.trace("Constructed type3_s " + type3_s.size());

                  // Builds the full cross product. For example, 3 type1 arrays, 2 type2 macros and
                  // 4 type3 macros give 24 candidates, each added to this worker's aggregator with
                  // its worst values.
                  for (List<MacroArray<MacroLike>> type1_l :
                    type1_s.values())
                    for (MacroArray<MacroLike> type1 : type1_l) {
                      for (List<MacroLike> type2_l :
                        type2_s.values())
                        for (MacroLike type2 : type2_l) {
                          for (List<MacroLike> type3_l :
                            type3_s.values())
                            for (MacroLike type3 : type3_l) {
                              MM_2RW_A50 m =
                                new MM_2RW_A50(algoRunner,
                                ax, f, w,
                                b, n, ws, wP, p, numBanks,
                                gateCount, type1, type1_n,

                                type2, type2_n,

                                type3, type3_n);

                              addToAggr(ax, aggr, m,
                                propFn, worstPropVals, tidx);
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

    // Futures are awaited in submission order. A task failure surfaces from get as an exception
    // and propagates out through the wrapper. Every closure is collected before any of them runs.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // spread the closures round-robin over the worker threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // For example, 5 closures with nt=2 give worker 0 closures 0, 2 and 4, and worker 1 closures 1
    // and 3.
    int k = 0;
    for (int i = 0; i < nt; ++i)
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    // Exactly nt tasks are submitted, each with a fixed tidx, so each slot is used by one task
    // only.
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(tidx);
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Waits for every worker, so the merge below reads slots that are no longer being written.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-worker aggregators are folded into the shared one serially, after all workers finish.
    for (HashMap<Latency, Aggregator<MM_2RW_A50>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags)
      diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
