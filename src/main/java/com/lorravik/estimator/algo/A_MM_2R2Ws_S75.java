/*
 * Generates 2R2Ws macros by striding over bank counts and building each candidate from 2RW macros
 * produced by the A_CM_2RW algorithm. getMacros first checks the runner's permission, then serves
 * results from a per-context cache whose loader applies any mode-specific algorithm config before
 * striding. Striding runs in two phases on a fresh thread pool: one task per accepted bank count
 * builds a work closure, then the closures are spread round-robin over nt workers. Each worker
 * writes through its own index into per-thread aggregators, diagnostics and worst-property values.
 * After all workers finish, the per-thread results are merged into one aggregator map and
 * returned.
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
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_2R2Ws_S75 extends AlgoBase<MM_2R2Ws_S75> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2Ws_S75.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the full AlgoContext, so equal contexts reuse one computed result, including the
   * empty results of filtered contexts.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2Ws_S75>>>> mem;
  /**
   * Looked up once in the runner constructor and then shared by every stride closure.
   */
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  /**
   * Leaves the cache and the dependency null; getMacros and striding use both, so macro generation
   * needs the runner constructor.
   */
  public A_MM_2R2Ws_S75() {
    mem = null;
    A_CM_2RW_INSTANCE = null;
  }

  public A_MM_2R2Ws_S75(final AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.newCache(
        "A_MM_2R2Ws_S75",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2Ws_S75>>>>() {
          @Override public RV<HashMap<Latency, List<MM_2R2Ws_S75>>>
              load(AlgoContext ax) {

            // When a config exists for this mode, algorithm and depth, it either rejects the
            // context, giving an empty map tagged ALGO_CONFIG_FILTERED, or replaces it with a
            // merged context used for striding.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_2R2Ws_S75>>(),
                             Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }

            return genMacrosByStriding(ax);
          }
        });
    A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }

  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_2R2Ws_S75";
    final PortCapability pc = PortCapability.portCap("2R2Ws");
    final List<String> tags = Utils.arrList("SEQ");
    final List<String> deps = Utils.arrList("A_CM_2RW");

    final List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("2RW", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2R2Ws_S75>>>
      getMacros(AlgoContext ax) {
    // Any diagnostic from the permission check stops this algorithm here, so an empty result
    // carrying that diagnostic is returned without touching the cache.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_2R2Ws_S75>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R2Ws_S75>>>
      genMacrosByStriding(final AlgoContext ax) {
    // Each call gets its own pool and thread count; the finally block shuts the pool down whether
    // striding returns or throws, and checked exceptions are rethrown unchecked through
    // Throwables.propagate.
    final Utils.Pair<ExecutorService, Integer> pair =
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();

    try {
      final RV<HashMap<Latency, List<MM_2R2Ws_S75>>> ret =
          genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (final Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  // We unroll the "n" loop (number of sub memories) into multiple threads
  private RV<HashMap<Latency, List<MM_2R2Ws_S75>>>
      genMacrosByStriding(
          final AlgoContext ax,
          final ExecutorService es,
          final int nt // number of threads
          )  throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;
    final fn1<Object, MM_2R2Ws_S75> propFn = ax.c.getPropFn(
        (MM_2R2Ws_S75)null, true);

    final HashMap<Latency, Aggregator<MM_2R2Ws_S75>> aggr =
        Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Aggregations are done once in this function after collecting results
    // from different threads using data structures "aggrsPerThread" and "diagsPerThread"

    final List<HashMap<Latency, Aggregator<MM_2R2Ws_S75>>> aggrsPerThread =
        Utils.newArrList(nt);
    // Slots 0 to nt-1 of these lists line up with the worker indices used below, so each worker's
    // results land in its own aggregator and diagnostic.
    for (int i = 0; i < nt; i++) {
      aggrsPerThread.add(new HashMap<Latency, Aggregator<MM_2R2Ws_S75>>());
    }

    final List<Diag> diagsPerThread = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diagsPerThread.add(Diag.NEW_EMPTY());
    }

    // Propogate the worst metric value across threads so that we can reduce
    // the number of checks.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Every thread's worst value starts at propMaxVal; addToAggr later receives this list
      // together with the thread index.
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<fn1<Void, Integer>> strideClosures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    final int passesPerStride = 1;
    for (int pass = 0; pass < passesPerStride; pass++) {
      // The same for every stride: 10 times AlgoUtils.D(b) plus 5000, for example 5640 when D(b)
      // is 64.
      final Double gateCount = ArithUtils.add(ArithUtils.mult(10D, AlgoUtils.D(b)),
                                              5000D); // local parameter

      final int minMacros = 1;
      // Strides start at minMacros of 1 and are bounded by ax.bcl.max(0); the strider factory
      // returns the counts to try plus its own diagnostics.
      final BankCountStrider nStrider = new BankCountStrider(minMacros, ax.bcl.max(0));
      final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {
        final Words wPrime = ArithUtils.ceil(w, ArithUtils.mult(2, n));
        final NumBanks numBanks = new NumBanks(n);

        // Counts the bank-count limit rejects are skipped with BCL_NEVER_SATISFIED, so no task is
        // submitted for them.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // This task only builds the stride's closure and returns an empty diagnostic; the real
        // work runs later, when a worker invokes the closure with its thread index.
        strideFuts.add(es.submit(
            new Callable<RV<List<fn1<Void, Integer>>>>() {
              @Override public RV<List<fn1<Void, Integer>>> call() {
                final List<fn1<Void, Integer>> closures = Utils.newArrList();
                final Diag diag = Diag.NEW_EMPTY();

                closures.add(new fn1<Void, Integer>() {
                  @Override public Void invoke(final Integer tidx) {
                    final HashMap<Latency, Aggregator<MM_2R2Ws_S75>> aggr =
                        aggrsPerThread.get(tidx);
                    // These shadow the outer aggr and diag with the slots for tidx, so the closure
                    // writes only into its own worker's structures.
                    final Diag diag = diagsPerThread.get(tidx);
                    final Object worstPropVal = worstPropVals.get(tidx);
                    Object bPvtNow = ax.c.propZeroVal();

                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(
                         f, w, b, n, wPrime,
                         numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    // Two 2RW sub-macros per bank, for example n of 4 gives type1_n of 8, which is
                    // passed both to pruning and to each macro.
                    final int type1_n = n.intValue() * 2; // 2R2W
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    if (type1_n != 0) {

                      // Each stride asks A_CM_2RW for macros at the reduced word count wPrime,
                      // using the type1 roles of MM_2R2Ws_S75.
                      final RV<HashMap<Latency, List<MacroLike>>> rv =
                          A_CM_2RW_INSTANCE.getMacros(
                              ax.assocFWB_A_CM(
                                  f, wPrime, b,
                                  MM_2R2Ws_S75.type1_roles));
                      type1_s = rv.rv();

                      if (efOpt) {
                        // removeWorserTypesNCalcBestPropVal gets the metric, the running value,
                        // the thread's worst value and the sub-macro count, and returns a pruned
                        // map plus a new running value.
                        final Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 =
                            removeWorserTypesNCalcBestPropVal(
                                ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
                        type1_s = pair1.first();
                        bPvtNow = pair1.second();
                      }
                      diag._addAll(rv.diag());

                    } else {
                      // With no 2RW sub-macros, a single null placeholder under Latency.ZERO makes
                      // the loop below build exactly one macro.
                      final List<MacroLike> singleton = Utils.newArrList(1);
                      singleton.add(null);
                      type1_s = Utils.hashMap(Latency.ZERO, singleton);
                    }
                    // An empty map, whether from A_CM_2RW or from pruning, means this stride adds
                    // nothing.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      L.trace("Constructed type1_s " + type1_s.size());
                    }

                    // iterate over the different types and generate the corresponding
                    // new macro objects and aggregate them.

                    for (final List<MacroLike> type1_l : type1_s.values()) {
                      for (final MacroLike type1 : type1_l) {
                        final MM_2R2Ws_S75 macro =
                            new MM_2R2Ws_S75(algoRunner, ax, f, w, b, n, wPrime, numBanks, gateCount,
                                type1, type1_n);
                        // Every candidate goes into this thread's aggregator through addToAggr,
                        // which also gets the property function, the worstPropVals list and tidx.
                        addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                      }
                    }

                    return null;
                  }
                });

                return RV.of(closures, diag);
              }
            }));
      } // end of for n
    } // end of for pass

    // Waits for the closure-building tasks in submit order; a failed task makes get throw, which
    // aborts the whole striding call.
    for (final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
         iter.hasNext();) {
      final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      strideClosures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Distribute the stride closures round-robin over the threads
    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }

    // Round-robin: with five closures and nt of 2, thread 0 gets closures 0, 2 and 4, and thread 1
    // gets closures 1 and 3.
    for (final fn1<Void, Integer> c : strideClosures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);

      // One task per thread index runs its closures in order, so this task alone writes the slot
      // for tidx.
      futs.add(es.submit(new Callable<Void>() {
          @Override public Void call() {
            for (final fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
    }

    // Blocks until every worker finishes, because the per-thread maps are still being filled until
    // then; a worker failure surfaces here through get.
    for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Aggregate results from multiple threads

    for (final HashMap<Latency, Aggregator<MM_2R2Ws_S75>> aggrOne : aggrsPerThread) {
      addToAggr(ax, aggr, aggrOne);
    }
    for (final Diag diagOne : diagsPerThread) {
      diag._addAll(diagOne);
    }

    return aggrsToRes(aggr, diag);
  }

}
