/*
 * Builds candidate two-read two-write multi-macros by enumerating bank counts, word-array splits
 * and padded bit widths, then combining one array of 2RW sub-macros with two 2R2W sub-macros for
 * each combination, grouped by latency. Results are cached per AlgoContext by a loader that first
 * applies any mode-specific AlgoConfig filter or merge. Generation runs in two phases on a pool
 * created for each cache miss: one task per bank count produces closures, then those closures are
 * dealt round-robin to nt workers. Each closure receives its worker index and uses that index's
 * aggregator, diagnostic and worst-value slots, which are merged after all workers finish.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.algo.common.WordsArrayStrider;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;
import static com.lorravik.estimator.common.PortCapability.portCap;

public final class
A_MM_2R2W_A78
  extends AlgoBase<MM_2R2W_A78>
{
  /**
   * These are static finals read once at class load, so changing the logger level later does not
   * switch tracing or debug summaries on or off.
   */
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_A78.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();


  /**
   * Memoizes generated macro maps and their diagnostics per AlgoContext; it stays null when the
   * no-arg constructor is used.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A78>>>> mem;
  /**
   * The 2RW sub-algorithm supplies the type1 arrays, and the 2R2W sub-algorithm below supplies
   * both type2 and type3 macros.
   */
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;



  /**
   * Leaves the cache and both sub-algorithms null; only the runner-taking constructor wires them
   * up.
   */
  public A_MM_2R2W_A78()
  {
    super();
    this.mem = null;
    this.A_CM_2RW_INSTANCE = null;
    this.A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_2R2W_A78(final AlgoRunner algoRunner)
  {
    super(algoRunner);
    this.mem =
      this.algoRunner
      .newCache(
          "A_MM_2R2W_A78",
          false,
          new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A78>>>>()
          {
            @Override
            public RV<HashMap<Latency, List<MM_2R2W_A78>>> load(AlgoContext ax)
            {
              // If no config exists for this mode, a and rdepth, the context is used unchanged.
              AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
              if (ac != null) {
                // A rejected context yields an empty map with ALGO_CONFIG_FILTERED, and that empty
                // result is cached like any other.
                if (!ac.algoContextOk(ax))
                  return
                    RV.of(
                        new HashMap<Latency, List<MM_2R2W_A78>>(),
                        Diag.of(Msg.ALGO_CONFIG_FILTERED));
                else
                  ax = ac.mergedAlgoContext(ax);
              }
              return genMacrosByStriding(ax);
            }
          });
    // The names match the deps declared in algoProps.
    this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }


  @Override
  protected AlgoProps algoProps()
  {
    String name = "A_MM_2R2W_A78";
    PortCapability pc = portCap("2R2W");
    List<String> tags = arrList("RL");
    List<String> deps = arrList("A_CM_2RW", "A_CM_2R2W");
    // Lists the three sub-macro slots in order: the BASE 2RW array (type1) and two 2R2W macros
    // (type2, type3).
    List<TypeProps> typeProps =
      arrList(
          new TypeProps("2RW",  new Roles("BASE")),
          new TypeProps("2R2W", new Roles("UNDEFINED")),
          new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }


  @Override
  public RV<HashMap<Latency, List<MM_2R2W_A78>>>
  getMacros(AlgoContext ax)
  {
    // The permission check runs before the cache lookup, so a disallowed context returns its
    // diagnostic without loading or caching anything.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_2R2W_A78>>(), allowed);

    return this.mem.getUnchecked(ax);
  }










  private RV<HashMap<Latency, List<MM_2R2W_A78>>>
  genMacrosByStriding(final AlgoContext ax)
  {
    // Each cache miss gets its own pool; the pair supplies the executor and the worker count nt
    // used to size all per-thread slots.
    Pair<ExecutorService, Integer> pair =
      AlgoRunnerUtils
      .createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R2W_A78>>> ret =
        genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps checked
      // ones (such as ExecutionException from a future) in a RuntimeException, because the cache
      // loader cannot throw checked exceptions.
      throw Throwables.propagate(e);
    }
    finally {
      // Runs in finally so the pool is shut down even when generation fails.
      AlgoRunnerUtils
      .shutdownPool(es);
    }
  }



  private RV<HashMap<Latency, List<MM_2R2W_A78>>>
  genMacrosByStriding
  (
   AlgoContext ax,
   final ExecutorService es,
   final int nt
  )
  throws Exception
  {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;
    // propFn and the zero and max values below come from the same cost criterion ax.c, so pruning
    // and aggregation compare like values.
    final fn1<Object, MM_2R2W_A78> propFn = ax.c.getPropFn((MM_2R2W_A78) null, true);
    final HashMap<Latency, Aggregator<MM_2R2W_A78>> aggr = newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // Per-worker slots indexed 0..nt-1; each worst value starts at propMaxVal so that, at first,
    // no candidate is treated as worse than it.
    final List<HashMap<Latency, Aggregator<MM_2R2W_A78>>> aggrs = newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_A78>>());
    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = newArrList(nt);
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    List<fn1<Void, Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = newLinkedList();

    // Runs exactly once; it only gives the bank-count enumeration its own scope.
    for (int __ = 0; __ < 1; __++) {
      // Enumerates bank counts from 1 up to ax.bcl.max(0).
      BankCountStrider nStrider =
        new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides =
        this.algoRunner
        .getStriderFactory()
        .getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {
        // p is the tag width for this bank count and becomes the data width of the type3 macros.
        final Bits p = TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(n);
        // Counts the limit rejects are skipped with BCL_NEVER_SATISFIED recorded, and no task is
        // submitted for them.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(BCL_NEVER_SATISFIED);
          continue;
        }
        // Computes 2 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b + 0.061526589·b·f);
        // e.g. n=2, b=32, f=1000 gives 2 × 5598.197 ≈ 11196.39.
        final Double gateCount =
          mult(2.0,
              add(add(add(add(1.5351794000e+03,
                mult( 3.6508030000e+01,D(n))),
                mult( 6.0721119000e+01,D(b))),
                mult(mult( 1.2199200000e+00,D(n)),D(b))),
                mult(mult( 6.1526589000e-02,D(b)),D(f))));

        // Phase one: this task builds no macros; it only enumerates word arrays and padded widths
        // for bank count n and returns one closure per pair.
        strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>(){
          @Override public RV<List<fn1<Void, Integer>>> call()
          {
            List<fn1<Void, Integer>> taskClosures = newArrList();
            Diag taskDiag = Diag.NEW_EMPTY();

            // Splits w across the n banks as permitted by ax.bnkt; each split becomes one
            // WordsArray.
            WordsArrayStrider wsStrider =
              new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> wsStrides =
              A_MM_2R2W_A78.this.algoRunner
              .getStriderFactory()
              .getAllStrides(wsStrider);
            taskDiag._addAll(wsStrides.diag());

            for (final WordsArray ws : wsStrides.rv()) {
              // wP, the largest word count in the split, sets the depth of both 2R2W macros, while
              // type1 is asked for the whole array ws.
              final Words wP = ws.max();

              // Picks the first of ECC, HEC, QEC, OEC that applies and adds its extra bits;
              // failing those, parity adds one bit, else the width stays b. The strider then
              // enumerates widths starting from that value.
              BitsStrider bPStrider =
                new BitsStrider(
                      ax.ecc.hasECC() ? add(b, ECC_BITS(b)).getValue() :
                      ax.ecc.hasHEC() ? add(b, HEC_BITS(b)).getValue() :
                      ax.ecc.hasQEC() ? add(b, QEC_BITS(b)).getValue() :
                      ax.ecc.hasOEC() ? add(b, OEC_BITS(b)).getValue() :
                      ax.ecc.hasParity() ? b.getValue() + 1 :
                      b.getValue());
              RV<List<Bits>> bPStrides =
                A_MM_2R2W_A78.this.algoRunner
                .getStriderFactory()
                .getAllStrides(bPStrider);
              taskDiag._addAll(bPStrides.diag());

              for (final Bits bP : bPStrides.rv()) {
                // Each closure is run later by exactly one worker, whose index selects the
                // per-thread slots.
                taskClosures.add(new fn1<Void, Integer>(){
                  public Void invoke(final Integer threadIdx)
                  {
                    HashMap<Latency, Aggregator<MM_2R2W_A78>> tidAggr = aggrs.get(threadIdx);
                    Diag tidDiag = diags.get(threadIdx);
                    Object worstPropVal = worstPropVals.get(threadIdx);
                    // Running best value across the slots filled so far; it starts at the
                    // criterion's zero and is passed to each later pruning step.
                    Object bPVTNow = ax.c.propZeroVal();

                    String stride = "";
                    // The summary string is built only when debug is on; otherwise trace messages
                    // get an empty stride label.
                    if (debug) {
                      stride = summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }


                    // The slot count: when nonzero the sub-algorithm is queried, and when zero a
                    // single null at Latency.ZERO stands in so the cross product still iterates
                    // once.
                    int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                        A_MM_2R2W_A78.this
                        .A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2R2W_A78.type1_roles));
                      type1_s = rv.rv();
                      // With efOpt, candidates are pruned against this worker's worst value given
                      // the slot count, and the returned best value carries forward to type2 and
                      // type3.
                      if (efOpt) {
                        Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair =
                          A_MM_2R2W_A78.this
                          .removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      tidDiag._addAll(rv.diag());
                    }
                    else {
                      List<MacroArray<MacroLike>> list = newArrList(1); list.add(null);
                      type1_s = hashMap(Arrays.asList(Latency.ZERO), list);
                    }
                    // An empty slot means no combination can exist, so the closure stops before
                    // querying the remaining sub-algorithms.
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    else if (trace) L.trace("Constructed type1_s " + type1_s.size());


                    int type2_n = 2;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_MM_2R2W_A78.this
                        .A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R2W_A78.type2_roles));
                      type2_s = rv.rv();
                      if (efOpt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                          A_MM_2R2W_A78.this
                          .removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      tidDiag._addAll(rv.diag());
                    }
                    else {
                      List<MacroLike> list = newArrList(1); list.add(null);
                      type2_s = hashMap(Latency.ZERO, list);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    else if (trace) L.trace("Constructed type2_s " + type2_s.size());


                    int type3_n = 2;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_MM_2R2W_A78.this
                        .A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_2R2W_A78.type3_roles));
                      type3_s = rv.rv();
                      if (efOpt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                          A_MM_2R2W_A78.this
                          .removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                        type3_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      tidDiag._addAll(rv.diag());
                    }
                    else {
                      List<MacroLike> list = newArrList(1); list.add(null);
                      type3_s = hashMap(Latency.ZERO, list);
                    }
                    if (type3_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    else if (trace) L.trace("Constructed type3_s " + type3_s.size());


                    // Full cross product over all latencies of all three slots; e.g. 3 type1
                    // arrays, 2 type2 and 4 type3 macros produce 24 candidates.
                    for (List<MacroArray<MacroLike>> type1_l : type1_s.values())
                      for (MacroArray<MacroLike> type1 : type1_l)
                        for (List<MacroLike> type2_l : type2_s.values())
                          for (MacroLike type2 : type2_l)
                            for (List<MacroLike> type3_l : type3_s.values())
                              for (MacroLike type3 : type3_l) {
                                MM_2R2W_A78 m =
                                  new MM_2R2W_A78(
                                      A_MM_2R2W_A78.this.algoRunner,
                                      ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount,
                                      type1, type1_n,
                                      type2, type2_n,
                                      type3, type3_n);
                                // addToAggr receives the whole worstPropVals list and the index,
                                // so it can reach this worker's worst value.
                                addToAggr(ax, tidAggr, m, propFn, worstPropVals, threadIdx);
                              }

                    return null;
                  }
                });
              }
            }
            return RV.of(taskClosures, taskDiag);
          }
        }));
      }
    }

    // Waits for phase-one tasks in submission order; a failed task makes get throw, which aborts
    // generation.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    // Deals closures round-robin; e.g. 7 closures with nt=3 give workers 0,1,2 the closures at
    // positions {0,3,6}, {1,4} and {2,5}.
    for (fn1<Void, Integer> c : closures)
      { lClosures.get(k).add(c); k = (k + 1) % nt; }

    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // One task per index, so closures sharing an index run sequentially on a single thread and
      // never touch that index's slots concurrently.
      futs.add(es.submit(new Callable<Void>(){
        @Override public Void call()
        {
          for (fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }

    // All workers must finish before merging, because the per-thread maps are still being written
    // until then.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next(); iter1.remove();
      fut.get();
    }

    // Folds every per-thread aggregator into the shared one, then collects the per-thread
    // diagnostics.
    for (HashMap<Latency, Aggregator<MM_2R2W_A78>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d : diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
