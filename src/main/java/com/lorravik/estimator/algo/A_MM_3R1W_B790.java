/*
 * Builds, for one context, a map from latency to candidate MM_3R1W_B790 macros and caches it per
 * context. getMacros first checks the runner's permission, then the cache loader applies any mode
 * config (filter or merge) and runs the generation. Generation has two parallel phases: phase one
 * submits one task per bits-per-port stride, each returning a closure; phase two deals those
 * closures round-robin to nt workers. Each worker writes only into its own aggregator, diag and
 * worst-value slot by index, and the slots are merged at the end. Each macro wraps one type macro
 * returned by the A_CM_3R1W algorithm.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_3R1W_B790 extends AlgoBase<MM_3R1W_B790> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W_B790.class);
  /**
   * Log levels are read once at class load, so later level changes do not switch tracing or debug
   * summaries on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by AlgoContext, so each distinct context is generated once and later calls reuse the
   * stored result, including empty filtered results.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_B790>>>> mem;

  private final AlgoBase<MacroLike> A_CM_3R1W_INSTANCE;

  @SuppressWarnings("unused")
  public A_MM_3R1W_B790() {
    // Leaves the cache and dependency null, so getMacros only works on instances built with the
    // runner constructor.
    mem = null;
    A_CM_3R1W_INSTANCE = null;
  }

  public A_MM_3R1W_B790(final AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_3R1W_B790", false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_B790>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_3R1W_B790>>> load(AlgoContext ax) {
        final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A context rejected by the config is cached as an empty map carrying
          // ALGO_CONFIG_FILTERED, without running any generation.
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency, List<MM_3R1W_B790>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // The merged context replaces ax, so generation sees the config's values rather than the
          // caller's.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });

    // Looked up by the same name listed in deps in algoProps.
    A_CM_3R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_3R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_3R1W_B790";
    final PortCapability pc = PortCapability.portCap("3R1W");
    final List<String> tags = Utils.arrList("BASE");
    final List<String> deps = Utils.arrList("A_CM_3R1W");

    final List<TypeProps> typeProps = Utils.arrList(
            new TypeProps("3R1W", new Roles("BASE")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3R1W_B790>>> getMacros(final AlgoContext ax) {
    final Diag allowed = algoRunner.isAllowed(ax, this);
    // Disallowed contexts return the runner's diag directly and bypass the cache, so a refusal is
    // never stored under that context.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_3R1W_B790>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_3R1W_B790>>> genMacrosByStriding(final AlgoContext ax) {
    // A fresh pool is made for each generation and shut down in finally even when generation
    // throws; checked exceptions are rethrown unchecked.
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_3R1W_B790>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_3R1W_B790>>> genMacrosByStriding(final AlgoContext ax,
                                                               final ExecutorService es, final int nt) throws Exception {
    // Inputs.
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_3R1W_B790> propFn = ax.c.<MM_3R1W_B790>getPropFn(null, true);

    // Outputs.
    final HashMap<Latency, Aggregator<MM_3R1W_B790>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // The per-worker lists are sized nt and indexed by worker index, so phase-two closures write
    // without locking; each worst value starts at propMaxVal.
    final List<HashMap<Latency, Aggregator<MM_3R1W_B790>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_3R1W_B790>>());
    }

    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }

    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }

    //
    // phase1: all the strides and their params.

    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    // Single bank configuration.
    for (int unused = 0; unused < 1; unused++) {
      final Words wP = ArithUtils.ceil(w, 1);
      final NumBanks numBanks = new NumBanks(1);
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue;
      }

      // The width to stride over is b plus the check bits of the first scheme present, tested in
      // the order ECC, HEC, QEC, OEC, then parity; for example, parity with b = 32 gives 33.
      final int eccBitsForB = ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                              ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                              ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                              ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                              ax.ecc.hasParity() ? b.getValue()+1 : b.getValue();

      final BitsStrider bPStrider = new BitsStrider(eccBitsForB);
      final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
      diag._addAll(bPStrides.diag());

      // Iterate over Bits Per Port.
      for (final Bits bP : bPStrides.rv()) {
        // Charges 2000 per bit by which bP exceeds b; for example, bP = 40 and b = 32 gives 16000.
        final Double gateCount = ArithUtils.mult(2000.00, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

        // phase 1.
        strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            final List<fn1<Void, Integer>> taskClosures = Utils.newArrList();
            final Diag taskDiag = Diag.NEW_EMPTY();

            taskClosures.add(new fn1<Void, Integer>() {
              @Override
              public Void invoke(Integer idx) {
                final HashMap<Latency, Aggregator<MM_3R1W_B790>> tAggr = aggrs.get(idx);
                final Diag tDiag = diags.get(idx);
                final Object tWorstPropVal = worstPropVals.get(idx);
                // The best value seen in this closure starts at the property's zero value and is
                // updated only by the efopt pruning below.
                Object tBPVTNow = ax.c.propZeroVal();

                String stride = "";
                if (debug) {
                  stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                // construct type1_s
                final int typeCount = 1;
                HashMap<Latency, List<MacroLike>> typeMacros = null;
                if (typeCount != 0) {
                  final RV<HashMap<Latency, List<MacroLike>>> rv =
                    A_CM_3R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_3R1W_B790.type1_roles));
                  typeMacros = rv.rv();

                  // drop types worse than the best property value seen so far.
                  if (efopt) {
                    // Prunes type macros judged against this worker's worst value and returns the
                    // pruned map together with the updated best value.
                    final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                      removeWorserTypesNCalcBestPropVal(ax.c, tBPVTNow, tWorstPropVal, typeMacros, typeCount);
                    typeMacros = pair.first();
                    tBPVTNow = pair.second();
                  }

                  tDiag._addAll(rv.diag());
                } else {
                  final List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  typeMacros = Utils.hashMap(Latency.ZERO, list);
                }

                // If no type macros remain, this stride adds nothing.
                if (typeMacros.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                }

                if (trace) L.trace("Constructed type1_s " + typeMacros.size());

                for (final List<MacroLike> typeList : typeMacros.values()) {
                  for (final MacroLike type : typeList) {
                    // Builds one macro per type macro across all latencies.
                    final MM_3R1W_B790 macro = new MM_3R1W_B790(algoRunner, ax, f, w, b, bP, wP, numBanks, 
                                                         gateCount, type, typeCount);

                    // Add to aggregator.
                    addToAggr(ax, tAggr, macro, propFn, worstPropVals, idx);
                  }
                }

                return null;
              }
            });

            return RV.of(taskClosures, taskDiag);
          }
        }));
      }
    }

    for (final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter.hasNext();) {
      final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      // Waits in submission order; a failed task makes get throw, which ends generation and
      // propagates out.
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // split the list before using; so no synchronization is needed.
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    // Round-robin split: with 5 closures and nt = 2, worker 0 gets closures 0, 2 and 4, and worker
    // 1 gets closures 1 and 3.
    for (final fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (final fn1<Void, Integer> c : cs) {
            // Each worker passes its own index, so every closure it runs touches only that
            // worker's aggregator, diag and worst value.
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // All workers must finish before merging; the first failure seen aborts with its exception.
    for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // construct the return value.
    for (final HashMap<Latency, Aggregator<MM_3R1W_B790>> a : aggrs) {
      // Merges the per-worker aggregators into one, then gathers the diags, and aggrsToRes turns
      // the combined aggregator into the result.
      addToAggr(ax, aggr, a);
    }
    for (final Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
