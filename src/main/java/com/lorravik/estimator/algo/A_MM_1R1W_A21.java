/*
 * Builds candidate 1R1W memory macros by pairing one array of 1RW constituent macros with two 1R1W
 * constituent macros, striding over bank counts, word arrays and ECC-padded bit widths. Results
 * are cached per AlgoContext, and each cache miss runs on a freshly created pool in two parallel
 * phases. First, one task per accepted bank count turns its strides into closures. Then all
 * closures are dealt round-robin to threadCount workers, each owning the aggregator, diagnostics
 * and worst-value slot at its own index. Once every worker has finished, the slots are merged into
 * one result.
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

public final class A_MM_1R1W_A21 extends AlgoBase<MM_1R1W_A21> {

  /**
   * Both flags are read once when the class loads, so a logging level changed later does not
   * switch tracing or debug output on or off here.
   */
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A21.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Holds one computed result per AlgoContext, including filtered or empty results returned by the
   * loader; it stays null for instances built with the no-argument constructor.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A21>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Sets the cache and both constituent algorithms to null; only the AlgoRunner constructor wires
   * up what getMacros and the striding code use.
   */
  public A_MM_1R1W_A21() {
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1W_A21(final AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A21>>>>newCache(
        "A_MM_1R1W_A21", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A21>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_1R1W_A21>>> load(AlgoContext ax) {
            // The config is looked up by mode, a and rdepth; without one, the context is used
            // unchanged.
            final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A rejected context yields an empty map tagged ALGO_CONFIG_FILTERED, and the cache
              // keeps that answer for the context.
              if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // These lookups use the same names listed as dependencies in algoProps, and the striding
    // closures call them for the two constituent kinds.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R1W_A21";
    final PortCapability pc = PortCapability.portCap("1R1W");
    final List<String> tags = Utils.arrList("RL");
    // The dependency names must match the instances fetched in the constructor.
    final List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
    final List<TypeProps> typeProps =
        Utils.arrList(new TypeProps("1RW", new Roles("BASE")), new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1W_A21>>> getMacros(final AlgoContext ax) {
    // The permission check runs before the cache, so a disallowed context returns an empty map
    // with its diagnostics and never enters the cache.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1W_A21>>> genMacrosByStriding(final AlgoContext ax) {
    // A new pool is made for each cache load and shut down in the finally block, even when
    // generation throws; checked exceptions are rethrown unchecked through Guava's
    // Throwables.propagate.
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_1R1W_A21>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1W_A21>>> genMacrosByStriding(
      final AlgoContext ax, final ExecutorService pool, final int threadCount) throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_1R1W_A21> propFn = ax.c.getPropFn((MM_1R1W_A21) null, true);  // Type inference gone bad.
    // Receives the merged per-thread aggregators only after all workers are done.
    final HashMap<Latency, Aggregator<MM_1R1W_A21>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Each of the three per-thread lists is indexed by thread index, and a worker only reads and
    // writes its own entry, so the maps and diagnostics need no locking.
    final List<HashMap<Latency, Aggregator<MM_1R1W_A21>>> aggrs = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A21>>());

    final List<Diag> diags = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) diags.add(Diag.NEW_EMPTY());

    final List<Object> worstPropVals = Utils.newArrList(threadCount);
    // Every thread's worst property value starts at propMaxVal.
    for (int i = 0; i < threadCount; i++) worstPropVals.add(ax.c.propMaxVal());

    final List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>>newArrList();

    // Parallelism is limited to 2 levels: preparing the strides, then building the macros.
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> prepFuts = Utils.newLinkedList();
    for (int pass = 0; pass < 1; pass++) {
      // Bank counts are strided from 1 up to ax.bcl.max(0).
      final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
        // A bank count the constraint list rejects is skipped, and BCL_NEVER_SATISFIED is recorded
        // once per skipped count.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Evaluates 1.3 * (1535.1794 + 36.50803*n + 60.721119*b + 1.21992*n*b + 0.061526589*b*f),
        // computed once per bank count and shared by every closure built for it.
        final Double gateCount = ArithUtils.mult(1.3,
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

        //Following code can be parallelized and must be thread-safe.
        prepFuts.add(pool.<RV<List<Utils.fn1<Void, Integer>>>>submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> cClosures = Utils.<Utils.fn1<Void, Integer>>newArrList();
            Diag cDiag = Diag.NEW_EMPTY();
            // Word-array strides depend on this bank count, w and ax.bnkt, so they are generated
            // inside the per-count task.
            final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
            cDiag._addAll(wsStrides.diag());

            for (final WordsArray ws : wsStrides.rv()) {

              // The largest word count in the array becomes the depth requested from the 1R1W
              // constituents.
              final Words wP = ws.max();

              // The padded width is chosen by the first matching check in order ECC, HEC, QEC,
              // OEC, parity; parity adds one bit, for example b = 32 gives 33, and no protection
              // leaves b as is.
              final BitsStrider bPStrider = new BitsStrider(
                                Integer.valueOf(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                         : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                         : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                         : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                         : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
              final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
              cDiag._addAll(bPStrides.diag());

              for (final Bits bP : bPStrides.rv()) {
                // Each closure captures one combination of n, ws and bP and runs only in the
                // second phase, with the index of the worker that invokes it.
                cClosures.add(new Utils.fn1<Void, Integer>() {
                  @Override
                  public Void invoke(final Integer threadIdx) {

                    final HashMap<Latency, Aggregator<MM_1R1W_A21>> tAggr = aggrs.get(threadIdx);
                    final Diag tDiag = diags.get(threadIdx);
                    final Object worstPropVal = worstPropVals.get(threadIdx);

                    // Starts at propZeroVal and, under efopt, is carried from the type1 pruning
                    // into the type2 pruning, so the second prune sees the value the first one
                    // produced.
                    Object bPVTNow = ax.c.propZeroVal();
                     String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    // 0. Constructing type1_s (constituent A_CM_1RW)
                    final int type1_n = 1;
                    // The 1RW constituent is requested as macro arrays over the whole word array
                    // ws at width bP.
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>
                          type1Rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1W_A21.type1_roles));
                      type1_s = type1Rv.rv();
                      if (efopt) {
                        // Under efopt, entries judged worse than this thread's worst value are
                        // dropped, and the best property value is returned along with the pruned
                        // map.
                        final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                            type1Pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = type1Pair.first();
                        bPVTNow = type1Pair.second();
                      }
                      tDiag._addAll(type1Rv.diag());
                    } else { // Emulating an empty type1_s
                      // With a zero count, a one-entry map holding null under Latency.ZERO lets
                      // the combining loops run once.
                      List<MacroArray<MacroLike>> type1L = Utils.<MacroArray<MacroLike>>newArrList(1);
                      type1L.add(null); type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), type1L);
                    }
                    // If type1_s.size is 0, then no point in continuing with this configuration.
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                    // 1. Constructing type2_s (constituent A_CM_1R1W)
                    final int type2_n = 2;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // The A_CM_1R1W constituents hold the data bits plus the tag bits (bP + p).
                      final RV<HashMap<Latency, List<MacroLike>>>
                          type2Rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, ArithUtils.add(bP, p), MM_1R1W_A21.type2_roles));
                      type2_s = type2Rv.rv();
                      if (efopt) {
                        final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object>
                            type2Pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = type2Pair.first();
                        bPVTNow = type2Pair.second();
                      }
                      tDiag._addAll(type2Rv.diag());
                    } else { // Emulating an empty type2_s
                      List<MacroLike> type2L = Utils.<MacroLike>newArrList(1);
                      type2L.add(null); type2_s = Utils.hashMap(Latency.ZERO, type2L);
                    }
                    // If type2_s.size is 0, then no point in continuing with this configuration.
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type2_s " + type2_s.size());

                    //2 Creating macro from type1 and type2 macros
                    for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for (final MacroArray<MacroLike> type1 : type1_l) {
                        for (final List<MacroLike> type2_l : type2_s.values()) {
                          for (final MacroLike type2 : type2_l) {

                            final MM_1R1W_A21 macro = new MM_1R1W_A21(algoRunner, ax, f, w, b, n, ws, bP, p, wP,
                                                               numBanks, gateCount, type1, type1_n, type2, type2_n);

                            // Adds to this worker's own aggregator, passing the worst-value list
                            // and index so only this thread's entry is consulted.
                            addToAggr(ax, tAggr, macro, propFn, worstPropVals, threadIdx);
                          }
                        }
                      }
                    }
                    return null;
                  }
                });
              }
            }
            return RV.of(cClosures, cDiag);
          }
        }));
      }
    }

    // Waits on the preparation tasks in submission order; a failed task makes get throw, which
    // aborts generation and still reaches the pool shutdown.
    final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = prepFuts.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      // The second get returns the same completed result as the first.
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin, closure j going to list j mod threadCount; 10 closures over
    // 4 threads give lists of 3, 3, 2 and 2.
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.<List<Utils.fn1<Void, Integer>>>newArrList(threadCount);
    {
      int k = 0;
      for (int i = 0; i < threadCount; i++) {
        lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
      }
      for (final Utils.fn1<Void, Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k + 1) % threadCount;
      }
    }

    // Run each thread's share of closures, passing its thread index.
    final List<Future<Void>> futs = Utils.newLinkedList();
    // One task per thread index runs its list sequentially, so each index's slots are used by
    // exactly one task at a time.
    for (int i = 0; i < threadCount; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(pool.<Void>submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (final Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // All workers must finish before merging, since the per-thread aggregators are still being
    // filled until then; a worker failure surfaces here through get.
    final Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      final Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Merge the per-thread aggregators and diagnostics, then convert to the result.
    for (final HashMap<Latency, Aggregator<MM_1R1W_A21>> aggrPart : aggrs) {
      addToAggr(ax, aggr, aggrPart);
    }
    for (final Diag sub : diags) {
      diag._addAll(sub);
    }

    return aggrsToRes(aggr, diag);
  }
}
