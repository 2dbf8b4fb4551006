/*
 * Builds and memoizes candidate 2R2W macros for one context by enumerating bank counts and
 * physical widths, and composing each candidate from four 1R1W sub-macros and one 2R2W sub-macro
 * supplied by two other algorithm instances. getMacros checks permission, then reads through a
 * cache whose loader applies any mode config filter or merge before generating. Generation runs in
 * two parallel phases on a fresh pool: one task per accepted bank count builds closures, one per
 * physical width, and those closures are then dealt round-robin to nt workers. Each worker writes
 * only to its own aggregator, diag and worst-value slot, and these slots are merged after all
 * workers finish.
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

public final class A_MM_2R2W_A553 extends AlgoBase<MM_2R2W_A553> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_A553.class);
  /**
   * Evaluated once when the class loads, so changing the logger level later does not switch
   * tracing or debug output on or off here.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

  /**
   * Set only by the runner-taking constructor, like the two sub-algorithm fields; the no-arg
   * constructor leaves all three null.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A553>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE, A_CM_2R2W_INSTANCE;

  public A_MM_2R2W_A553() { mem = null; A_CM_1R1W_INSTANCE = null; A_CM_2R2W_INSTANCE = null; }
  public A_MM_2R2W_A553(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader caches filtered results too, so a context rejected by its mode config keeps
    // returning an empty map with ALGO_CONFIG_FILTERED without being re-evaluated.
    mem = this.algoRunner.newCache("A_MM_2R2W_A553", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R2W_A553>>>>() {
      @Override public RV<HashMap<Latency,List<MM_2R2W_A553>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)){
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // The merged context is used only for generation; the cache entry stays keyed by the
          // original context.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  /**
   * The two deps match the instances fetched in the constructor, and the type props give the 1R1W
   * part the BASE role.
   */
  @Override protected AlgoProps algoProps() {
    @SuppressWarnings("hiding") String name = "A_MM_2R2W_A553";
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_1R1W", "A_CM_2R2W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")), new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name,pc,true,tags,deps,typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2R2W_A553>>> getMacros(AlgoContext ax) {
    final Diag allowed = algoRunner.isAllowed(ax, this);
    // Permission is checked before the cache, so a denied context returns its diag and never
    // creates a cache entry.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R2W_A553>>> genMacrosByStriding(AlgoContext ax) {
    // The thread count nt sizes every per-thread list below, and closures are later invoked with
    // indices 0 to nt-1.
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_2R2W_A553>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      // Each cache miss creates its own pool and shuts it down here, whether generation succeeds
      // or throws.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R2W_A553>>> genMacrosByStriding(
      AlgoContext ax, final ExecutorService es, final int nt) throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object,MM_2R2W_A553> propFn = ax.c.getPropFn((MM_2R2W_A553) null, true);

    final HashMap<Latency, Aggregator<MM_2R2W_A553>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // One aggregator map per thread index, so closures on different workers never write to the
    // same map and need no locking.
    final List<HashMap<Latency, Aggregator<MM_2R2W_A553>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++ i) { aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_A553>>()); }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++ i) { diags.add(Diag.NEW_EMPTY()); }
    final List<Object> _worstPropVals = Utils.newArrList(nt);
    // Each slot starts at propMaxVal and is passed to addToAggr and to the pruning calls through
    // the running thread's index.
    for (int i = 0; i < nt; ++ i) { _worstPropVals.add(ax.c.propMaxVal()); }
    final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();

    List<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideFuts = Utils.newLinkedList();

    // The loop body runs exactly once, with rep equal to 0.
    for (int rep = 0; rep < 1; ++ rep) {

      // The 2R2W part is always requested at this one-bit width, independent of the stride.
      final Bits bv = AlgoUtils.bits(1);
      // Bank counts run from 1 up to the limit's max. Each count that the limit rejects adds one
      // BCL_NEVER_SATISFIED entry and submits no task.
      final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n: n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Computed per bank count as 2*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb +
        // 0.061526589bf) + 4000*(b-b). If D gives n=4, b=32, f=1000, the inner sum is
        // 1535.1794+146.03212+1943.075808+156.14976+1968.850848 = 5749.287936, so gateCount =
        // 11498.575872.
        final Double gateCount =
            ArithUtils.add(
                ArithUtils.mult(
                    2.0,
                    ArithUtils.add(
                        ArithUtils.add(
                            ArithUtils.add(
                                ArithUtils.add(
                                    1535.1794,
                                    ArithUtils.mult(36.50803,AlgoUtils.D(n))),
                                ArithUtils.mult(60.721119,AlgoUtils.D(b))),
                            ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),
                        ArithUtils.mult(ArithUtils.mult(61.526589e-3,AlgoUtils.D(b)),AlgoUtils.D(f)))),
                ArithUtils.mult(1000*4.0,ArithUtils.sub(AlgoUtils.D(b),AlgoUtils.D(b))));
        // This phase only builds closures. The expensive sub-macro lookups run later, spread
        // evenly across the workers.
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>(){
          @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            // physical width including the configured error-correction / parity bits
            final BitsStrider bP_s = new BitsStrider(
                    ax.ecc.hasECC()
                    ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                    : ax.ecc.hasHEC()
                    ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                    : ax.ecc.hasQEC()
                    ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                    : ax.ecc.hasOEC()
                    ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                    : ax.ecc.hasParity()
                    ? b.getValue() + 1
                    : b.getValue());
            // The width is chosen in the order ECC, HEC, QEC, OEC, parity, and the first enabled
            // one wins. Parity adds one bit, so b=32 gives 33, and with none enabled the width is
            // b itself.
            final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
            diag._addAll(bP_strides.diag());
            for (final Bits bP: bP_strides.rv()) {
              // Each closure captures its bank count, physical width and gateCount, and is run
              // later with the index of the worker thread executing it.
              closures.add(new Utils.fn1<Void,Integer>(){
                @Override public Void invoke(Integer threadIdx) {
                  final HashMap<Latency, Aggregator<MM_2R2W_A553>> aggr = aggrs.get(threadIdx);
                  Diag diag = diags.get(threadIdx);
                  Object worstPropVal = _worstPropVals.get(threadIdx);
                  // Carried through both pruning calls, so the 2R2W pruning sees the value
                  // produced by the 1R1W pruning.
                  Object bPVTNow = ax.c.propZeroVal();

                  String stride = "";
                  if (debug) { stride = Utils.summaries(f, w, b, n, bP, bv, numBanks, gateCount).toString(); L.debug("Generating one stride for params: " + stride); }

                  // Four 1R1W parts per candidate, requested at the physical width bP with the
                  // type1 roles.
                  final int type1_n = 4;
                  HashMap<Latency, List<MacroLike>> type1_s = null;
                  if (type1_n != 0) {
                    final RV<HashMap<Latency, List<MacroLike>>> result =
                        A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, bP, MM_2R2W_A553.type1_roles));
                    type1_s = result.rv();
                    // With efopt set, the map is pruned against the thread's worst value, taking
                    // the part count into account, and bPVTNow is updated.
                    if (efopt) {
                      final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                      type1_s = p.first();
                      bPVTNow = p.second();
                    }
                    // Sub-algorithm diagnostics are kept even when pruning empties the map.
                    diag._addAll(result.diag());
                  } else {
                    final List<MacroLike> l = Utils.newArrList(1);
                    l.add(null);
                    type1_s = Utils.hashMap(Latency.ZERO, l);
                  }
                  // No 1R1W candidates means no macro can be built for this stride, so the 2R2W
                  // lookup is skipped.
                  if (type1_s.size() == 0) {
                    if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                    return null;
                  }
                  if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                  // One 2R2W part per candidate.
                  final int type2_n = 1;
                  HashMap<Latency, List<MacroLike>> type2_s = null;
                  if (type2_n != 0) {
                    final RV<HashMap<Latency, List<MacroLike>>> result =
                        A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, bv, MM_2R2W_A553.type2_roles));
                    type2_s = result.rv();
                    if (efopt) {
                      final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                      type2_s = p.first();
                      bPVTNow = p.second();
                    }
                    diag._addAll(result.diag());
                  } else {
                    final List<MacroLike> l = Utils.newArrList(1);
                    l.add(null);
                    type2_s = Utils.hashMap(Latency.ZERO, l);
                  }
                  if (type2_s.size() == 0) {
                    if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                    return null;
                  }
                  if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }

                  // Every pairing across all latency buckets becomes one candidate. For example, 3
                  // type1 and 2 type2 entries give 6 macros, all added to this thread's
                  // aggregator.
                  for (final List<MacroLike> type1_l : type1_s.values()) {
                    for (final MacroLike type1 : type1_l) {
                      for (final List<MacroLike> type2_l : type2_s.values()) {
                        for (final MacroLike type2 : type2_l) {
                          final MM_2R2W_A553 m = new MM_2R2W_A553(
                              algoRunner,
                              ax, f, w, b, n, bP, bv, numBanks, gateCount,
                              type1, type1_n,
                              type2, type2_n);
                          addToAggr(ax, aggr, m, propFn, _worstPropVals, threadIdx);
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
    // Waits for the stride tasks in submission order, and a task failure surfaces as an
    // ExecutionException from get. Removing each future drops its reference once its closures are
    // collected.
    for (Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = strideFuts.iterator(); iter.hasNext();) {
      final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    // Deals closures in turn to nt lists. With nt=3 and 7 closures, list 0 gets closures 0, 3 and
    // 6, list 1 gets 1 and 4, and list 2 gets 2 and 5.
    int k = 0;
    for (int i=0; i< nt; ++i) {lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());}
    for (Utils.fn1<Void,Integer> c: closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i=0; i<nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      // Each index i is used by exactly one submitted task, so slot i of aggrs, diags and
      // _worstPropVals is touched by only that task.
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (Utils.fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // All workers must finish before merging. A worker exception is rethrown here and ends
    // generation.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Merged only after every worker future has completed, so the per-thread maps are no longer
    // being written.
    for (HashMap<Latency, Aggregator<MM_2R2W_A553>> partial: aggrs) {
      addToAggr(ax, aggr, partial);
    }

    for (Diag d: diags) { diag._addAll(d); }

    // Combines the merged aggregators with the stride, sub-algorithm and per-thread diagnostics
    // into the cached result.
    return aggrsToRes(aggr,diag);
  }

}
