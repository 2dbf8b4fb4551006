/*
 * Builds the MM_8Cor1A_C80 macros for an AlgoContext, grouped by Latency, together with the
 * diagnostics gathered along the way. getMacros first asks the AlgoRunner whether the context is
 * allowed, then reads a per-context cache whose loader filters or merges the mode's AlgoConfig
 * before generating. Generation runs in two phases on a thread pool created for that one call:
 * stride tasks each build one closure per bank count, then the closures are spread over nt
 * workers. Each worker writes only to its own aggregator, Diag and worst-value slot, chosen by its
 * index, and these are merged once every worker has finished.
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

public final class A_MM_8Cor1A_C80 extends AlgoBase<MM_8Cor1A_C80> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_8Cor1A_C80.class);
  /**
   * Both flags are read once when the class loads, so a later change of log level is not seen
   * here.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

  /**
   * Null when built with the no-argument constructor; otherwise created from the AlgoRunner so
   * each distinct context is generated at most once per cache entry.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_8Cor1A_C80>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_8Cor1A_C80() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_8Cor1A_C80(AlgoRunner algoRunner) {
    super(algoRunner);
    // When a config exists and rejects the context, the loader returns an empty map with
    // ALGO_CONFIG_FILTERED and generates nothing. Otherwise the merged context drives generation,
    // but the result is still cached under the original key.
    mem = algoRunner.newCache("A_MM_8Cor1A_C80", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_8Cor1A_C80>>>>() {
      @Override public RV<HashMap<Latency, List<MM_8Cor1A_C80>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) { return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)); }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // Assigned after the cache is built, which is fine because the loader only runs on a later
    // getMacros call.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override protected final AlgoProps algoProps() {
    String name = "A_MM_8Cor1A_C80";
    PortCapability pc = PortCapability.portCap("8Cor1A");
    List<String> tags = Utils.arrList("CNT");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    // The single dependency, A_CM_1R1W, supplies the 1R1W type that fills the BASE role of every
    // generated macro.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_8Cor1A_C80>>> getMacros(final AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // The permission check runs before the cache, so a refused context returns its Diag without
    // creating or reading a cache entry.
    if (!allowed.hasNothing()) { return RV.of(new HashMap<>(), allowed); }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_8Cor1A_C80>>> genMacrosByStriding(final AlgoContext ax) {
    // The pool is private to one generation and is shut down in the finally block even when
    // generation throws; checked exceptions are rethrown unchecked by Throwables.propagate.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_8Cor1A_C80>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_8Cor1A_C80>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es,
      int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;
    final fn1<Object, MM_8Cor1A_C80> propFn = ax.c.getPropFn((MM_8Cor1A_C80) null, true);
    final HashMap<Latency, Aggregator<MM_8Cor1A_C80>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Each list holds nt slots, one per worker index, so workers never write to the same
    // aggregator, Diag or worst value.
    final List<HashMap<Latency, Aggregator<MM_8Cor1A_C80>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Every worker's worst value starts at propMaxVal and is tightened only by its own
      // additions.
      worstPropVals.add(ax.c.propMaxVal());
    }
    List<fn1<Void, /* tidx */Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
    // Only one pass runs, so the continue below ends generation with empty per-thread results and
    // just the BCL diagnostic.
    for (int pass = 0; pass < 1; pass++) {
      // The sub-macros are sized for the data bits plus their ECC bits.
      Bits bP = ArithUtils.add(b, AlgoUtils.ECC_BITS(b));
      final NumBanks numBanks = new NumBanks(1);
      // Constraint: # of banks <= # of banks in 8Cor1A (Feasibility condition)
      if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
      // D(b) is scaled by 10 and then by 8, so a D(b) of 4 gives 4 * 10 * 8 = 320.
      final Double gateCount = ArithUtils.mult(ArithUtils.mult(AlgoUtils.D(b), 10.0), 8.0);
      // Bank counts are strided from 1 up to the list's max(0); each resulting BankCount becomes
      // one task.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // A stride task does no generation itself; it returns one closure that captures n, and the
        // real work runs in the second phase.
        strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            closures.add(new fn1<Void, Integer>() {
              @Override public Void invoke(Integer tidx) {
                HashMap<Latency, Aggregator<MM_8Cor1A_C80>> aggr = aggrs.get(tidx);
                Diag diag = diags.get(tidx);
                Object worstPropVal = worstPropVals.get(tidx);
                // Starts at propZeroVal and is replaced by the value that
                // removeWorserTypesNCalcBestPropVal returns when efOpt is set.
                Object bPVTNow = ax.c.propZeroVal();
                String stride = "";
                if (debug) {
                  stride = Utils.summaries(f, w, b, n, bP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }
                // Hierarchical algo run
                final int type1_n = 8;
                // With type1_n fixed at 8, the branch that fills a null placeholder under
                // Latency.ZERO is not reached here.
                HashMap<Latency, List<MacroLike>> type1_s = null;
                if (type1_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> typeRv = A_CM_1R1W_INSTANCE.getMacros(ax
                      .assocFWB_A_CM(f, w, bP, MM_8Cor1A_C80.type1_roles));
                  type1_s = typeRv.rv();
                  if (efOpt) {
                    // The pruning gets this worker's current worst value and the count of 8, so
                    // later workers can drop sub-macros their own earlier results already rule
                    // out.
                    Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(
                        ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                    type1_s = p1.first();
                    bPVTNow = p1.second();
                  }
                  diag._addAll(typeRv.diag());
                } else {
                  List<MacroLike> typeList = Utils.newArrList(1);
                  typeList.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, typeList);
                }
                // If the sub-algorithm yields nothing, this stride adds no macros.
                if (type1_s.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                }
                if (trace) L.trace("Constructed type1_s " + type1_s.size());
                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {
                    MM_8Cor1A_C80 m = new MM_8Cor1A_C80(algoRunner, ax, f, w, b, n, bP,
                        numBanks, gateCount, type1, type1_n);
                    // The worker index lets addToAggr update only this worker's entry in
                    // worstPropVals.
                    AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                  }
                }
                return null;
              }
            });
            return RV.of(closures, diag);
          }
        }));
      }// n
    }
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter
        .hasNext();) {
      // Futures are drained in submission order; a failed stride task makes get throw, which the
      // calling wrapper rethrows.
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    // Now we'll parallelize running the closures over the thread pool
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for (fn1<Void, Integer> c : closures) {
      // Round-robin spread: with nt = 4 and 10 closures, workers 0 and 1 get 3 closures each and
      // workers 2 and 3 get 2 each.
      lClosures.get(k).add(c);
      // distribute in cyclic manner
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // Each worker receives a single fixed index, which keeps its writes within its own slots of
      // aggrs, diags and worstPropVals.
      final int tidx = i;
      List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before the per-thread maps are read, and get rethrows any worker
    // failure.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }
    // Per-thread aggregators are folded into one map, and the per-thread diagnostics are then
    // added to the shared Diag.
    for (HashMap<Latency, Aggregator<MM_8Cor1A_C80>> aggrMap : aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }

}
