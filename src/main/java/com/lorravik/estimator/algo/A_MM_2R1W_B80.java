/*
 * Builds 2R1W macro candidates by stepping through bank counts n and padded bit widths bP, and for
 * each pair combines 1R1W macros from the A_CM_1R1W algorithm into MM_2R1W_B80 objects grouped by
 * latency. Generation runs in two phases on one thread pool: one task per accepted bank count
 * creates closures, one per bP, and the closures are then dealt out to nt workers. Each worker
 * keeps its own aggregator, diag and worst property value, chosen by its thread index. These are
 * merged at the end, and results for each AlgoContext are kept in the mem cache.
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

public final class A_MM_2R1W_B80 extends AlgoBase<MM_2R1W_B80> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_B80.class);
  /**
   * Both flags are read once when the class loads, so a later change of log level does not switch
   * tracing or debug output on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  ///////////////////////////////////////// BEGIN Unique instance state //////////////////////////////////////////
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B80>>>> mem;
  /**
   * Dependency algorithm that supplies the 1R1W macros for every stride; its name matches the
   * single entry in the deps list.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  ///////////////////////////////////////// END Unique instance state //////////////////////////////////////////

  public A_MM_2R1W_B80() {
    // Leaves the cache and the dependency null; only the AlgoRunner constructor sets them.
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2R1W_B80(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader returns an empty map tagged ALGO_CONFIG_FILTERED when a mode config exists and
    // rejects the context. When a config accepts it, the config is merged into the context before
    // generating. With no config, the context is used as given.
    mem = this.algoRunner.newCache("A_MM_2R1W_B80", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B80>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_2R1W_B80>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          } else {
            ax = ac.mergedAlgoContext(ax);
          }
        }
        return genMacrosByStriding(ax);
      }
    });
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R1W_B80";
    final PortCapability pc = PortCapability.portCap("2R1W");
    final List<String> tags = Utils.arrList("BASE");
    final List<String> deps = Utils.arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R1W_B80>>> getMacros(AlgoContext ax) {
    // Any entry in the returned Diag means the context is refused; the empty result is returned
    // without touching mem, so refused contexts are never cached.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    else {
      return mem.getUnchecked(ax);
    }
  }

  private RV<HashMap<Latency, List<MM_2R1W_B80>>> genMacrosByStriding(final AlgoContext ax) {
    // A fresh pool is created for each generation and always shut down in finally.
    // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones, such
    // as ExecutionException from the futures, in a RuntimeException.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R1W_B80>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R1W_B80>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    Utils.fn1<Object, MM_2R1W_B80> propFn = ax.c.getPropFn((MM_2R1W_B80) null, true);
    HashMap<Latency, Aggregator<MM_2R1W_B80>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread state lists are indexed by tidx. In phase two each index is used by exactly one
    // task, so no locking is needed. Worst values start at ax.c.propMaxVal().
    final List<HashMap<Latency, Aggregator<MM_2R1W_B80>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<Latency, Aggregator<MM_2R1W_B80>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i)
      diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i)
      worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

    // The loop body runs once, for rep 0 only.
    for (int rep = 0; rep < 1; ++rep) {
      // Bank counts are stepped from 1 up to ax.bcl.max(0).
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));

      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final Words wP = ArithUtils.ceil(w, n);
        final NumBanks numBanks = new NumBanks(n);
        // A count that ax.bcl does not accept is recorded with BCL_NEVER_SATISFIED, and no task is
        // submitted for it.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Phase one: the task only builds closures; no macros are made until the closures are
        // invoked with a thread index in phase two.
        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            // //////////////////////////////////////////////////
            // ///////////// Iteration for bP ////////////////
            BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC()
                    ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue(): ax.ecc.hasParity() ? (b.getValue() + 1) : b.getValue());

            // The strider built above starts at b widened by the first matching ecc mode, checked
            // in the order ECC, HEC, QEC, OEC, then parity (one extra bit), falling back to b
            // itself.
            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
            diag._addAll(bP_strides.diag());
            for (Bits bP : bP_strides.rv()) {
              // For example, if D(bP) minus D(b) is 1.5, gateCount is 3000.0.
              Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

              closures.add(new Utils.fn1<Void, Integer>() {
                public Void invoke(Integer tidx) {
                  HashMap<Latency, Aggregator<MM_2R1W_B80>> aggr = aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  // Stays at propZeroVal unless efopt is on, in which case the pruning step below
                  // replaces it.
                  Object bPVTNow = ax.c.propZeroVal();
                  String stride = "";
                  if (debug) {
                    stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }
                  // For n = 4 this is 8. It is zero only when n is 0; that branch stores a single
                  // null type under Latency.ZERO, so the loop below still builds exactly one
                  // macro.
                  int type1_n = n.intValue() * 2;
                  HashMap<Latency, List<MacroLike>> type1_s = null;
                  if (type1_n != 0) {
                    // Asks the dependency for macros at width wP and bit width bP with the type1
                    // roles.
                    RV<HashMap<Latency, List<MacroLike>>> typeRv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R1W_B80.type1_roles));
                    type1_s = typeRv.rv();
                    if (efopt) {
                      // The pruning result replaces type1_s and bPVTNow, comparing against this
                      // thread's current worst value.
                      Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                      type1_s = pair1.first();
                      bPVTNow = pair1.second();
                    }
                    diag._addAll(typeRv.diag());
                  } else {
                    List<MacroLike> list = Utils.newArrList(1);
                    list.add(null);
                    type1_s = Utils.hashMap(Latency.ZERO, list);
                  }
                  // An empty map, whether no dependency macros were returned or all were pruned,
                  // ends this stride with nothing aggregated.
                  if (type1_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if (trace) L.trace("Constructed type1_s " + type1_s.size());
                  for (List<MacroLike> type1_l : type1_s.values()) {
                    for (MacroLike type1 : type1_l) {
                      MM_2R1W_B80 m = new MM_2R1W_B80(algoRunner, ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, type1_n);
                      // Every dependency macro at every latency yields one candidate.
                      // worstPropVals and tidx are passed so the aggregator can update this
                      // thread's slot.
                      AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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

    // Futures are drained in submission order. fut.get() blocks and rethrows a task failure as
    // ExecutionException, which ends generation.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin: with 7 closures and nt = 3, the lists get 3, 2 and 2.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i)
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs2 = Utils.newLinkedList();

    for (int i = 0; i < nt; ++i) {
      // Each list runs sequentially inside one task with a fixed tidx, which keeps the per-thread
      // state lists free of concurrent writes.
      int tidx = i;
      List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Waits for every worker before merging; a failed worker surfaces here through fut.get().
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread aggregators and diags are folded into the shared ones only after all workers are
    // done.
    for (HashMap<Latency, Aggregator<MM_2R1W_B80>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d : diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }

}
