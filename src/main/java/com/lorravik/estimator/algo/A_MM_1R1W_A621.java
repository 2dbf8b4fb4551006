/*
 * Builds candidate designs for a requested context by enumerating bank counts, per-bank word
 * splits and padded bit widths, and for each combination pairing macro arrays from the A_CM_1RW
 * algorithm with macros from the A_CM_1R1W algorithm. Results are grouped by latency and cached
 * per context. Before generation, the cache loader either rejects the context or merges it through
 * the mode's algorithm config. Generation runs in two phases on a private thread pool. First, one
 * task per bank count builds closures for every (word split, bit width) stride. Then those
 * closures are dealt round-robin to nt workers, each writing only to its own aggregator,
 * diagnostics and worst-property slots, which are merged at the end.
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

public final class A_MM_1R1W_A621 extends AlgoBase<MM_1R1W_A621> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A621.class);
  /**
   * Both flags are read once when the class loads, so changing the log level later does not change
   * what is traced or debugged here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's original context; each value holds the latency-grouped designs together
   * with the diagnostics produced while building them.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A621>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and both sub-algorithm references null; algoProps does not use them.
   */
  public A_MM_1R1W_A621() {
    super();
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1W_A621(AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.newCache(
        "A_MM_1R1W_A621",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A621>>>> () {
          @Override
          public RV<HashMap<Latency, List<MM_1R1W_A621>>>
          load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A rejected context is cached as an empty map with ALGO_CONFIG_FILTERED, so asking
              // again returns that result without regenerating.
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              // Generation sees the merged context, while the cache entry stays keyed by the
              // unmerged one.
              ax = ac.mergedAlgoContext(ax);
            }

            return genMacrosByStriding(ax);
          }
        });

    // These names match the deps declared in algoProps; type1 parts come from the first algorithm
    // and type2 parts from the second.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name           = "A_MM_1R1W_A621";
    PortCapability pc     = PortCapability.portCap("1R1W");
    List<String> tags     = Utils.arrList("RL");
    List<String> deps     = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW", new Roles("BASE")),
                                              new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1W_A621>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache is consulted, so disallowed requests return an
    // empty map with the reason and are never stored.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap(), allowed);
    }

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1W_A621>>>
  genMacrosByStriding(AlgoContext ax) {
    // Each generation gets its own pool, and the finally block shuts it down even when a task
    // fails. Checked exceptions from waiting on futures are rethrown unchecked by
    // Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_A621>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1W_A621>>>
  genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f      = ax.f;
    final Words w          = ax.w;
    final Bits b           = ax.b;
    final boolean efopt    = ax.efopt;
    final Utils.fn1<Object, MM_1R1W_A621> propfn = ax.c.getPropFn((MM_1R1W_A621) null, true);

    final HashMap<Latency, Aggregator<MM_1R1W_A621>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // There is one slot per worker index. A closure touches only the slot for the index it is
    // invoked with, so the shared lists need no locking.
    final List<HashMap<Latency, Aggregator<MM_1R1W_A621>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) { aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A621>>()); }

    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }

    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Every worker's worst property value starts at the comparator's maximum; addToAggr receives
    // the whole list along with the worker index.
    for (int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }

    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    for (int pass = 0; pass < 1; ++pass) {
      // n
      BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {
        // Tag bits depend only on the bank count; they widen the type2 word below, which uses bP
        // plus p.
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(n);
        // Bank counts the limit rejects are recorded in the diagnostics and get no phase-one task.
        if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }

        // This phase-one task only builds closures and does not run them. Its closure and diag
        // lists are local, so tasks do not share state.
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());

            for (WordsArray ws : wsStrides.rv()) {
              final Words wP = ws.max();

              // Before striding, the width is padded by the first scheme that applies, checked in
              // the order ECC, HEC, QEC, OEC, then parity. For example, b=32 with parity alone
              // strides from 33.
              final BitsStrider bPStrider = new BitsStrider(
                  ax.ecc.hasECC()?ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue():
                  ax.ecc.hasHEC()?ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue():
                  ax.ecc.hasQEC()?ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue():
                  ax.ecc.hasOEC()?ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue():
                  ax.ecc.hasParity()?b.getValue()+1: b.getValue());
              RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
              diag._addAll(bPStrides.diag());

              for (Bits bP: bPStrides.rv()) {
                // The estimate is 1.3×(1535.1794 + 36.50803n + 60.721119bP + 1.21992·n·bP +
                // 0.061526589·bP·f) + 1000×(bP−b). With n=2, bP=b=32 and f=1000 this gives about
                // 7277.66, and each bit of padding beyond b adds a further 1000 plus its share of
                // the scaled terms.
                final Double gateCount =
                  ArithUtils.add(ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(bP))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(bP))), ArithUtils.mult(ArithUtils.mult(6.1526589E-2, AlgoUtils.D(bP)), AlgoUtils.D(f)))), ArithUtils.mult(1000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b))));

                closures.add(new Utils.fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer tidx) {
                    HashMap<Latency, Aggregator<MM_1R1W_A621>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPVTNow starts at the property's zero value. With efopt on, it carries the
                    // best value from type1 pruning into type2 pruning.
                    Object bPVTNow = ax.c.propZeroVal();

                    // The stride summary is built only when debug is on; otherwise trace messages
                    // show an empty string.
                    String stride = "";
                    if (debug) {
                      stride= Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    // type1_n is fixed at 1, so the lookup branch always runs.
                    int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1W_A621.type1_roles));
                      type1_s = rv.rv();

                      // When efopt is set, this drops candidates judged worse against this
                      // worker's worst property value and returns the best value so far.
                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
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
                    // If no type1 part fits, this stride yields no designs and type2 is never
                    // queried.
                    if (type1_s.size() == 0) {
                      if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                      return null;
                    }
                    if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                    int type2_n = 2;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // The type2 part is sized by the largest per-bank word count wP and the data
                      // width plus tag bits.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, ArithUtils.add(bP, p), MM_1R1W_A621.type2_roles));
                      type2_s = rv.rv();

                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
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
                      if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                      return null;
                    }
                    if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }

                    // This forms the full cross product of type1 and type2 candidates across all
                    // latencies. For example, 3 arrays and 4 macros give 12 designs, each offered
                    // to this worker's aggregator.
                    for (List<MacroArray<MacroLike>> type1_l: type1_s.values()) {
                      for (MacroArray<MacroLike> type1: type1_l) {
                        for (List<MacroLike> type2_l: type2_s.values()) {
                          for (MacroLike type2: type2_l) {
                            final MM_1R1W_A621 m =
                              new MM_1R1W_A621(algoRunner,
                                  ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount,
                                  type1, type1_n, type2, type2_n);
                            addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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

    // Futures are drained in submission order, and each get blocks until its task finishes. A
    // failed task surfaces here as an exception; the second get returns the already computed
    // result.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideIter = strideFuts.iterator();
    while (strideIter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = strideIter.next();
      strideIter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) { lClosures.add(new ArrayList()); }
    // The closures are dealt round-robin: with nt=3, closures 0, 3 and 6 go to worker 0 and
    // closures 1, 4 and 7 to worker 1.
    for (Utils.fn1<Void, Integer> c: closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }

    final List<Future<Void>> futs = Utils.newLinkedList();
    // Each phase-two task is bound to a fixed tidx, which every closure it runs uses to select its
    // slots.
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (Utils.fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // This waits for every worker before the per-thread results are read, and rethrows any worker
    // failure.
    Iterator<Future<Void>> futIter = futs.iterator();
    while (futIter.hasNext()) {
      Future<Void> fut = futIter.next();
      futIter.remove();
      fut.get();
    }

    // Merging happens on the calling thread only after all workers have finished, so the
    // per-thread maps are no longer being written.
    for (HashMap<Latency, Aggregator<MM_1R1W_A621>> aggrPart: aggrs) {
      addToAggr(ax, aggr, aggrPart);
    }
    for (Diag diagPart: diags) {
      diag._addAll(diagPart);
    }

    return aggrsToRes(aggr, diag);
  }

}
