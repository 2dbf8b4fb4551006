/*
 * Builds candidate 1R5Wc multiport macros from three kinds of submemory: a 1RW base, a 1R1W tag
 * memory and a 5R1W multi-table. It tries each allowed bank count and, for each bank count, each
 * bit-width stride, then combines every matching submacro. Results are memoized per AlgoContext in
 * a cache whose loader applies any mode config filter before it generates anything. Generation
 * runs in two phases on a fresh thread pool. First, one task per bank count builds closures, one
 * for each bit stride. Then the closures are dealt round-robin to workers that fill per-thread
 * aggregators, which are merged at the end.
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

/**
 * This algorithm generates 1R5Wc multiport memories from a 1RW base,
 * a 1R1W tag memory and a 5R1W multi-table.
 * 
 * The algorithm explores possible striding configurations of the underlying
 * memories.
 * 
 */
public final class A_MM_1R5Wc_F4 extends AlgoBase<MM_1R5Wc_F4> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R5Wc_F4.class);
  /**
   * Both flags are read once, when the class loads, so a later change to the logger level does not
   * alter what these guards allow.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Holds one result per AlgoContext, filled by the loader built in the constructor; a context
   * that a config filters out is cached as an empty map with its diagnostic.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R5Wc_F4>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_5R1W_INSTANCE;


  /**
   * Leaves the cache and the three dependency instances null, so getMacros needs an instance built
   * with the AlgoRunner constructor.
   */
  public A_MM_1R5Wc_F4() {
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
    A_CM_5R1W_INSTANCE = null;
  }

  public A_MM_1R5Wc_F4(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_1R5Wc_F4", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R5Wc_F4>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_1R5Wc_F4>>> load(AlgoContext ax) {
        // The lookup uses the context's mode, a and rdepth fields. With no config the context is
        // used as given; otherwise it must pass algoContextOk and is replaced by the merged
        // context before generation.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // Merge the algo config into the context
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // These three names match the deps declared in algoProps and supply the 1RW, 1R1W and 5R1W
    // submacros used in the cross product.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    A_CM_5R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_5R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R5Wc_F4";
    PortCapability pc = PortCapability.portCap("1R5Wc");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W", "A_CM_5R1W");
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1RW", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("TAG")),
        new TypeProps("5R1W", new Roles("MT")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R5Wc_F4>>> getMacros(AlgoContext ax) {
    // A non-empty Diag from the runner means this context is not allowed; the early return skips
    // the cache, so rejections are never memoized.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) { 
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R5Wc_F4>>> genMacrosByStriding(
      AlgoContext ax) {
    // Each cache load gets its own pool, and the finally block shuts it down on success or
    // failure; checked exceptions are rethrown by Throwables.propagate as RuntimeException.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R5Wc_F4>>> ret =
          genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R5Wc_F4>>> genMacrosByStriding(
      AlgoContext ax, ExecutorService executor, int nThreads) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    Utils.fn1<Object, MM_1R5Wc_F4> propFn = ax.c.getPropFn((MM_1R5Wc_F4) null, true);
    HashMap<Latency, Aggregator<MM_1R5Wc_F4>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Per-thread state indexed by worker number: each worker touches only its own aggregator, Diag
    // and worst-value slot, so phase two needs no locking; worst values start at propMaxVal.
    List<HashMap<Latency, Aggregator<MM_1R5Wc_F4>>> aggrs =
        Utils.newArrList(nThreads);
    for (int i = 0; i < nThreads; ++i) aggrs.add(Utils.newHashMap());
    List<Diag> diags = Utils.newArrList(nThreads);
    for (int i = 0; i < nThreads; ++i) diags.add(Diag.NEW_EMPTY());
    List<Object> worstPropVals = Utils.newArrList(nThreads);
    for (int i = 0; i < nThreads; ++i) {
      worstPropVals.add(ax.c.propMaxVal());
    }
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> closureFuts =
        Utils.newLinkedList();
    // The loop body runs exactly once.
    for (int rep = 0; rep < 1; ++rep) {
      // A 1-bit width, used as the bit width of the 5R1W multi-table lookup.
      Bits bv = AlgoUtils.bits(1);
      // Bank counts are strided from 1 up to the limit given by ax.bcl.max(0); the factory may add
      // its own diagnostics.
      BankCountStrider n_s =
          new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides =
          algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (BankCount n : n_strides.rv()) {
        // p is lg(n + 1) bits and is the tag-memory width; wP is w split by ArithUtils.ceil over n
        // banks; m = n + 5 is how many copies of each submemory type are used, e.g. n = 4 gives m
        // = 9.
        Bits p = AlgoUtils.bits(AlgoUtils.lg(ArithUtils.add(n, 1)));
        Words wP = ArithUtils.ceil(w, n);
        BankCount m = ArithUtils.add(n, 5);
        NumBanks numBanks = new NumBanks(n);
        // A bank count that bcl rejects records BCL_NEVER_SATISFIED and produces no closures.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // gateCount = 1.3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
        // 0.061526589·b·f). For example, n = 4 and b = 32 give 1.3 × (3780.437 + 1.969·f). It is
        // computed once per bank count and shared by every macro of that stride.
        Double gateCount = ArithUtils.mult(1.3,
            ArithUtils.add(
                ArithUtils.add(
                    ArithUtils.add(
                        ArithUtils.add(
                            1535.1794,
                            ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                        ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                    ArithUtils.mult(
                        ArithUtils.mult(1.21992, AlgoUtils.D(n)),
                        AlgoUtils.D(b))),
                ArithUtils.mult(
                    ArithUtils.mult(0.061526589, AlgoUtils.D(b)),
                    AlgoUtils.D(f))));
        // Phase one: each task only enumerates bit strides and returns closures; no submacro
        // lookups run until the closures are invoked in phase two.
        closureFuts.add(executor.submit(
              new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            // The bit strider's argument is b widened by the first protection that applies,
            // checked in this order: ECC, HEC, QEC, OEC, then parity (+1 bit), else b unchanged;
            // e.g. b = 32 with parity only gives 33.
            BitsStrider bP_s =
                new BitsStrider(ax.ecc.hasECC() ?
                    ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                    : (ax.ecc.hasHEC() ?
                      ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                      : (ax.ecc.hasQEC() ?
                        ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                        : (ax.ecc.hasOEC() ?
                          ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                          : (ax.ecc.hasParity() ? b.getValue()+1
                            : b.getValue())))));
            RV<List<Bits>> bP_strides =
                algoRunner.getStriderFactory().getAllStrides(bP_s);
            diag._addAll(bP_strides.diag());
            for (Bits bP : bP_strides.rv()) {
              closures.add(new Utils.fn1<Void, Integer>() {
                // Runs on worker tidx and uses only that worker's slots, so per-thread lists must
                // be sized to nThreads before any closure runs.
                @Override public Void invoke(Integer tidx) {
                  HashMap<Latency, Aggregator<MM_1R5Wc_F4>> aggr =
                      aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  // bPVTNow starts at propZeroVal and is carried through each efopt pruning call,
                  // so later types are pruned against the value accumulated from earlier ones and
                  // the thread's worst value.
                  Object bPVTNow = ax.c.propZeroVal();
                  String stride = "";
                  // The summary string is built only with debug logging on; otherwise trace
                  // messages show an empty stride.
                  if (debug) {
                    stride = Utils.summaries(
                        f, w, b, n, bP, p, wP, m, bv, numBanks, gateCount)
                      .toString();
                    L.debug("Generating one stride for params: " + stride);
                  }
                    // Each of the three types uses count m; type1 is looked up at (f, wP, bP) with
                    // base roles.
                    int type1_n = m.intValue();
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> res =
                          A_CM_1RW_INSTANCE.getMacros(
                            ax.assocFWB_A_CM(
                              f, wP, bP, MM_1R5Wc_F4.type1_roles));
                      type1_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(
                                ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(res.diag());
                    } else { // type1_n == 0 
                      List<MacroLike> list = Utils.newArrList(1);
                      // A single null entry stands in for the absent type
                      // in the cartesian product below
                      list.add(null);
                      type1_s = Utils.hashMap(Latency.ZERO, list);
                    }
                    // An empty map, either from no candidates or after pruning, ends this closure
                    // with nothing aggregated, and the remaining types are never queried.
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                    int type2_n = m.intValue();
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // The tag memory is looked up at (f, wP, p), so its width follows the bank
                      // count, not the data bits.
                      RV<HashMap<Latency, List<MacroLike>>> res =
                          A_CM_1R1W_INSTANCE.getMacros(
                            ax.assocFWB_A_CM(
                              f, wP, p, MM_1R5Wc_F4.type2_roles));
                      type2_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(
                                ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(res.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type2_s = Utils.hashMap(Latency.ZERO, list);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type2_s " + type2_s.size());

                    int type3_n = m.intValue();
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      // The multi-table is looked up at (f, wP, bv), one bit wide.
                      RV<HashMap<Latency, List<MacroLike>>> res =
                          A_CM_5R1W_INSTANCE.getMacros(
                            ax.assocFWB_A_CM(
                              f, wP, bv, MM_1R5Wc_F4.type3_roles));
                      type3_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(
                                ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                        type3_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(res.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type3_s = Utils.hashMap(Latency.ZERO, list);
                    }
                    if (type3_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type3_s " + type3_s.size());

                    // Cross product over all latencies of the three types: 3, 2 and 4 candidates
                    // yield 3 × 2 × 4 = 24 macros. Each is offered to this worker's aggregator,
                    // which may update its worst value.
                    for (List<MacroLike> type1_l : type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values()) {
                          for (MacroLike type2 : type2_l) {
                            for (List<MacroLike> type3_l : type3_s.values()) {
                              for (MacroLike type3 : type3_l) {
                                MM_1R5Wc_F4 macro = new MM_1R5Wc_F4(algoRunner,
                                    ax, f, w, b, n, bP, p,
                                    wP, m, bv, numBanks, gateCount,
                                    type1, type1_n, 
                                    type2, type2_n,
                                    type3, type3_n);
                                addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                              }
                            }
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
    // Waits for phase one in submission order; a failed task makes get throw, which ends
    // generation through the outer catch. Removing each future drops the list's reference to it
    // once it is consumed.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter =
        closureFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures =
        Utils.newArrList(nThreads);
    // Distribute closures round-robin over the threads
    int k = 0;
    for (int i = 0; i < nThreads; ++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    // For example, 7 closures over 3 threads: thread 0 gets closures 0, 3 and 6; thread 1 gets 1
    // and 4; thread 2 gets 2 and 5.
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = ((k + 1) % nThreads);
    }
    List<Future<Void>> futs = Utils.newLinkedList(); 
    // Each worker runs its list in order with a fixed tidx, matching the per-thread slots read
    // inside the closures.
    for (int i = 0; i < nThreads; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(executor.submit(new Callable<Void>(){
        @Override public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    Iterator<Future<Void>> futIter =
      futs.iterator();
    // Blocks until every worker finishes; this must come before the merge below, or it would read
    // aggregators still being filled.
    while (futIter.hasNext()) {
      Future<Void> fut = futIter.next();
      futIter.remove();
      fut.get();
    }
    // Merges per-thread aggregators and diagnostics into the shared ones once all workers are
    // done.
    for (HashMap<Latency, Aggregator<MM_1R5Wc_F4>> aggrMap : aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }
    for (Diag diagPart : diags) {
      diag._addAll(diagPart);
    }
    return aggrsToRes(aggr, diag);
  }

}
