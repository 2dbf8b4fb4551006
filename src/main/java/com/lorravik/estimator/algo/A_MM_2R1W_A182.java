/*
 * Generates and caches candidate MM_2R1W_A182 macros for a requested context, each built from one
 * 2RW macro array plus two sets of 1R1W macros obtained from the A_CM_2RW and A_CM_1R1W
 * algorithms. getMacros checks permission and then reads the per-context cache, whose loader may
 * narrow the context before genMacrosByStriding runs. Generation runs in two parallel phases on a
 * fresh thread pool. The first phase submits one task per accepted bank count; each task walks
 * word-array and bit-width strides and returns closures without running them. The second phase
 * spreads those closures over nt threads, each writing only to its own aggregator, diag and
 * worst-value slot, and the slots are merged at the end.
 */
package com.lorravik.estimator.algo;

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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

public final class A_MM_2R1W_A182 extends AlgoBase<MM_2R1W_A182>
{
  /**
   * The trace and debug flags are read once when the class loads, so later logger level changes do
   * not affect the guarded logging below.
   */
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_A182.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results per AlgoContext; a miss runs the loader built in the runner constructor, and both
   * filtered and generated results are stored under the caller's original key.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A182>>>> mem;

  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and both dependency instances null; only the AlgoRunner constructor sets them
   * up.
   */
  public A_MM_2R1W_A182() { this.mem = null; A_CM_2RW_INSTANCE = null; A_CM_1R1W_INSTANCE = null; }

  public A_MM_2R1W_A182(AlgoRunner algoRunner)
  {
    super(algoRunner);
    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A182>>>>newCache("A_MM_2R1W_A182", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A182>>>>()
    {
      public RV<HashMap<Latency, List<MM_2R1W_A182>>> load(AlgoContext ax)
      {
        // A config is looked up by mode, a and rdepth; a context it rejects yields an empty map
        // with ALGO_CONFIG_FILTERED, and an accepted one is merged before generation.
        final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null)
        {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });

    // Dependencies are fetched by name and match the deps declared in algoProps.
    A_CM_2RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2RW");
    A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  @Override protected AlgoProps algoProps()
  {
    final String name = "A_MM_2R1W_A182";
    final PortCapability pc = PortCapability.portCap("2R1W");
    final List<String> tags = arrList(
      "RL");
    final List<String> deps = arrList(
        "A_CM_2RW",
        "A_CM_1R1W"
      );
    // The three entries follow the same order as type1, type2 and type3 in the generation
    // closures: one 2RW, then two 1R1W.
    final List<TypeProps> typeProps = arrList(
        new TypeProps("2RW", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED"))
      );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency, List<MM_2R1W_A182>>> getMacros(AlgoContext ax)
  {
    // Any message in the returned Diag counts as a refusal, answered with an empty map and that
    // Diag, without touching the cache.
    final Diag r = algoRunner.isAllowed(ax, this);
    if (!r.hasNothing()) {
      return RV.of(new HashMap<>(), r);
    }
    return this.mem.getUnchecked(ax);
  }

  /**
   * Creates a new pool for each cache load and shuts it down in finally, whether generation
   * succeeds or throws; checked exceptions are rethrown unchecked through Throwables.propagate.
   */
  private RV<HashMap<Latency, List<MM_2R1W_A182>>> genMacrosByStriding(AlgoContext ax)
  {
    final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();

    try {
      final RV<HashMap<Latency, List<MM_2R1W_A182>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R1W_A182>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt) throws Exception
  {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;
    // propFn, used by addToAggr, extracts the property value each candidate is aggregated by.
    final Utils.fn1<Object, MM_2R1W_A182> propFn = ax.c.<MM_2R1W_A182>getPropFn(null, true);
    final HashMap<Latency, Aggregator<MM_2R1W_A182>> aggr = newHashMap();

    Diag diag = Diag.NEW_EMPTY();
    // Each thread index gets its own aggregator, Diag and worst property value, which starts at
    // propMaxVal; indices 0 to nt-1 are filled here before any closure runs.
    final List<HashMap<Latency, Aggregator<MM_2R1W_A182>>> aggrs = newArrList(nt);
    for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<>());
    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = newArrList(nt);
    for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());
    final List<fn1<Void, Integer>> closures = newArrList();

    // NB: for each n, we get several strides. For each stride we get several configs (ws_strides and bPstrides)
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = newLinkedList();
    // The loop body runs exactly once, with rep equal to 0.
    for (int rep = 0; rep < 1; ++rep) {
    // Bank counts are strided from 1 up to the limit's max(0).
    final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
    final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
    diag._addAll(n_strides.diag());

    for (final BankCount n : n_strides.rv()) {
      // p, the tag bit width for bank count n, becomes the bit width of the type2 1R1W macros.
      final Bits p = AlgoUtils.TAG_BITS(n);
      final NumBanks numBanks = new NumBanks(new BankCount[] {n});
      if (!ax.bcl.accepts(numBanks)) {
        // if number of banks passed to us is already exceeding what the BCL desires, stop there. We can't do anything.
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue;
      }
      // Depends only on n, b and f, so it is computed once per bank count and shared by all its
      // strides; for example n=2, b=32 and D(f)=1000 give 1.6 × (1535.1794 + 73.01606 +
      // 1943.075808 + 78.07488 + 1968.850848) ≈ 8957.12.
      final Double gateCount = mult(1.6, add(add(add(add((Double)1535.1794, mult(36.50803, D(n))), mult(60.721119, D(b))), mult(mult(1.21992, D(n)), D(b))), mult(mult(0.061526589, D(b)), D(f))));
      // now parallelize on WordsArrayStrider

      strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
      // Runs in the pool and only builds closures, with a task-local Diag, so nothing shared is
      // written during this phase.
      @Override public RV<List<fn1<Void, Integer>>> call()
      {

      final List<fn1<Void, Integer>> closures = newArrList();
      final Diag diag = Diag.NEW_EMPTY();

      final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
      final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
      diag._addAll(ws_strides.diag());

      for (final WordsArray ws : ws_strides.rv()) {
        // wP is the largest entry of the words array and sizes both 1R1W macro types.
        final Words wP = ws.max();

        // The start width is b plus the check bits of the first matching scheme in the order ECC,
        // HEC, QEC, OEC, then parity; parity adds one bit, so b=32 gives 33, and with none set the
        // width stays b.
        final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                 ax.ecc.hasHEC() ? add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                 ax.ecc.hasQEC() ? add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                 ax.ecc.hasOEC() ? add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                 ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
        final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
        diag._addAll(bP_strides.diag());

        for (final Bits bP : bP_strides.rv()) {
        // Invoked later with a thread index; it reads and writes only that index's slots, and when
        // efOpt is set bPVTNow, starting from propZeroVal, carries the running value from one
        // type's filtering into the next.
        closures.add(new fn1<Void, Integer>() { @Override public Void invoke(final Integer tidx)
        {
          final HashMap<Latency, Aggregator<MM_2R1W_A182>> aggr = aggrs.get(tidx);
          final Diag diag = diags.get(tidx);
          final Object worstPropVal = worstPropVals.get(tidx);
          Object bPVTNow = ax.c.propZeroVal();
          String stride = "";
          if (debug) {
            // The summary string is built only when debug is on; otherwise trace messages show an
            // empty stride.
            stride = summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
            L.debug("Generating one stride for params: " + stride);
          }

          // type1 is [(R|W): {2RW}]
          final int type1_n = 1;
          // type1_s is in terms of 2RW macros
          HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
          // type1_n is the constant 1, so this branch is always taken; the else branch would
          // supply a single null entry under latency [ZERO] so that the cross product still ran
          // once.
          if (type1_n != 0) {
            // good ordering: 2RW, 1R1W, 1R1W for MM_2R1W_A182
            final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> res = A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2R1W_A182.type1_roles));
            type1_s = res.rv();
            if (efOpt) {
              // Returns a filtered map plus an updated running value, using the count of this type
              // needed per macro.
              final Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
              type1_s = pair.first();
              bPVTNow = pair.second();
            }
            diag._addAll(res.diag());
          }
          else {
            final List<MacroArray<MacroLike>> list = newArrList(1); list.add((MacroArray<MacroLike>)null);
            type1_s = hashMap(Arrays.<Latency>asList(Latency.ZERO), list);
          }

          // An empty set for any type ends this closure with no macros, before the later types are
          // requested.
          if (type1_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
            return null;
          }
          if (trace) L.trace("Constructed type1_s " + type1_s.size());

          // type2 is [(R|W): {1R1W}]
          final int type2_n = 6;
          // type2_s is in terms of 1R1W macros
          HashMap<Latency, List<MacroLike>> type2_s = null;
          if (type2_n != 0) {
            // good ordering: 2RW, 1R1W, 1R1W for MM_2R1W_A182
            final RV<HashMap<Latency, List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_2R1W_A182.type2_roles));
            type2_s = res.rv();
            if (efOpt) {
              final Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
              type2_s = pair.first();
              bPVTNow = pair.second();
            }
            diag._addAll(res.diag());
          }
          else {
            final List<MacroLike> list = newArrList(1); list.add((MacroLike)null);
            type2_s = hashMap(Latency.ZERO, list);
          }

          if (type2_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
            return null;
          }
          if (trace) L.trace("Constructed type2_s " + type2_s.size());

          // type3 is [(R|W): {1R1W}]
          final int type3_n = 6;
          // type3_s is in terms of 1R1W macros
          HashMap<Latency, List<MacroLike>> type3_s = null;
          if (type3_n != 0) {
            // good ordering: 2RW, 1R1W, 1R1W for MM_2R1W_A182
            final RV<HashMap<Latency, List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R1W_A182.type3_roles));
            type3_s = res.rv();
            if (efOpt) {
              final Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
              type3_s = pair.first();
              bPVTNow = pair.second();
            }
            diag._addAll(res.diag());
          }
          else {
            final List<MacroLike> list = newArrList(1); list.add((MacroLike)null);
            type3_s = hashMap(Latency.ZERO, list);
          }

          if (type3_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
            return null;
          }
          if (trace) L.trace("Constructed type3_s " + type3_s.size());

          // Every combination across all latency groups is built, so 3 type1 arrays, 2 type2
          // macros and 4 type3 macros yield 24 candidates, all aggregated into this thread's slot.
          for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
          for (final MacroArray<MacroLike> type1 : type1_l) {
          for (final List<MacroLike> type2_l : type2_s.values()) {
          for (final MacroLike type2 : type2_l) {
          for (final List<MacroLike> type3_l : type3_s.values()) {
          for (final MacroLike type3 : type3_l) {
            final MM_2R1W_A182 m = new MM_2R1W_A182(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, type1 , type1_n, type2 , type2_n, type3 , type3_n);
            AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
          }}}}}}

          return null;
        }});
        }
      }

      return RV.of(closures, diag);
      }}));

    }
    }
    
    // Waits for the first phase in submission order; a failed task makes get throw
    // ExecutionException, which leaves through the outer try and is rethrown.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the collected closures round-robin over the threads
    final List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<>());
    // With 7 closures and nt=3, thread 0 gets closures 0, 3 and 6, thread 1 gets 1 and 4, and
    // thread 2 gets 2 and 5.
    for (fn1<Void, Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % nt; }

    // now assign each thread its closures
    List<Future<Void>> futs = newLinkedList();

    // Each task receives a distinct index from 0 to nt-1, so each per-thread slot is written by
    // exactly one task.
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // All second-phase work must finish before the per-thread aggregators are read below.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread results and diagnostics are merged in index order into the shared aggregator and
    // Diag, which were written only by this thread.
    for (final HashMap<Latency, Aggregator<MM_2R1W_A182>> threadAggr : aggrs) {
      addToAggr(ax, aggr, threadAggr);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    // aggrsToRes turns the merged aggregators into the latency-keyed lists returned and cached.
    return aggrsToRes(aggr, diag);
  }
}
