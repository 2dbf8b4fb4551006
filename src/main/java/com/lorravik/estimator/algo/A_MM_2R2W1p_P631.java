/*
 * Generates MM_2R2W1p_P631 macro candidates for an AlgoContext, grouped by Latency and memoized in
 * a cache keyed on the requested context. A cache miss checks the mode's AlgoConfig, then strides
 * over bank counts, per-bank word arrays and padded bit widths, and wraps each A_CM_1R1W macro
 * array returned for a combination in a new MM_2R2W1p_P631. The work runs in two phases on a fresh
 * thread pool. First, one task per bank count builds closures. Then the closures are dealt
 * round-robin to nt workers, and each worker writes only to the aggregator, diag and worst-prop
 * slots at its own thread index. The per-thread results are merged and converted into the returned
 * map at the end.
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

public final class A_MM_2R2W1p_P631 extends AlgoBase<MM_2R2W1p_P631> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W1p_P631.class);
  /**
   * These flags are read once at class load, so changing the logger level later does not change
   * them.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Stores generated results per AlgoContext; getMacros depends on the AlgoRunner constructor
   * having filled it.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W1p_P631>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the dependency null, so macro generation needs the AlgoRunner constructor
   * instead.
   */
  public A_MM_2R2W1p_P631() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2R2W1p_P631(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2R2W1p_P631", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W1p_P631>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_2R2W1p_P631>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A rejected context returns an empty map tagged ALGO_CONFIG_FILTERED, and that result
          // is stored in the cache like any loaded value.
          if (!ac.algoContextOk(ax)) {
            // AlgoConfig says this Algo Context isnt acceptable. Dont even try
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // Generation uses the merged context, but the cache key stays the context passed to
          // getUnchecked.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // The dependency is looked up by the same name listed in deps in algoProps.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R2W1p_P631";
    PortCapability pc = PortCapability.portCap("2R2W1p");
    List<String> tags = Utils.arrList("PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    // Declares the 2R2W1p port capability, the PSEUDO tag, a dependency on A_CM_1R1W and a single
    // 1R1W type in the BASE role.
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R2W1p_P631>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // Any diagnostic from isAllowed returns an empty map before the cache is touched, so this
    // check runs again on every call.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_2R2W1p_P631>>(), allowed);
    }
    // Guava's getUnchecked wraps any exception thrown by the loader in an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R2W1p_P631>>> genMacrosByStriding(AlgoContext ax) {
    // Each cache miss gets its own pool, and its thread count nt sizes every per-thread list
    // below.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R2W1p_P631>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      // The pool is shut down on both success and failure; checked exceptions from the worker are
      // rethrown unchecked by Throwables.propagate.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R2W1p_P631>>> genMacrosByStriding(AlgoContext ax,
      final ExecutorService es, final int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt; // Efficient Frontier optimization
    Utils.fn1<Object, MM_2R2W1p_P631> propFn =
      ax.c.getPropFn((MM_2R2W1p_P631)null, true);

    // aggr receives the merged final result, while aggrs holds one map per worker thread.
    HashMap<Latency, Aggregator<MM_2R2W1p_P631>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    final List<HashMap<Latency, Aggregator<MM_2R2W1p_P631>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W1p_P631>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Each thread's worst prop value starts at propMaxVal, the ceiling used before any macro is
      // recorded.
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    // all the strides of n arrays, for each array, a stride of depth
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    // not using repeat count
    final int rep1 = 1;
    for (int rep = 0; rep < rep1; rep++) {
      // min bank count = 4
      BankCountStrider n_s = new BankCountStrider(Integer.valueOf(4), ax.bcl.max(0));
      // Bank counts are strided from a minimum of 4 up to the bank count limit's max(0).
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // Each stride that the limit rejects adds one BCL_NEVER_SATISFIED entry and is skipped.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // The gate estimate depends only on n, b and f, so it is computed once per bank count. It
        // is linear in n and b plus the n*b and b*f products, all scaled by 1.3.
        final Double gateCount = ArithUtils.mult(1.3,
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
        // Each bank count becomes one task that returns closures rather than macros, so phase two
        // can spread the actual construction evenly across threads.
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            // all the closures required for this stride
            List<Utils.fn1<Void, Integer>> localClosures = Utils.newArrList();
            Diag localDiag = Diag.NEW_EMPTY();
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            localDiag._addAll(ws_strides.diag());
            for (WordsArray ws : ws_strides.rv()) {
              // wP is the largest word count among the banks of this word array.
              final Words wP = ws.max();
              // add the ECC bits depending upon whats specified
              final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC()
                  ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                  : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                  : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                  : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                  : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
              // The bit width is chosen by the first mode that matches, in the order ECC, HEC,
              // QEC, OEC, parity, else plain b. For example, parity with b=32 seeds the strider
              // with 33.
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              localDiag._addAll(bP_strides.diag());
              for (Bits bP : bP_strides.rv()) {
                // Each closure captures one (n, ws, bP) combination and receives a thread index,
                // so it only touches that thread's slots.
                localClosures.add(new Utils.fn1<Void, Integer>() {
                  // now construct the MM for all the type1 mappings for this set of
                  // params
                  public Void invoke(Integer tidx) {
                    // No locking is needed here, because each index is used by exactly one worker
                    // in phase two.
                    HashMap<Latency, Aggregator<MM_2R2W1p_P631>> localAggr = aggrs.get(tidx);
                    Diag localDiag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPVTNow starts at propZeroVal and is replaced by the best prop value when
                    // efopt pruning runs.
                    Object bPVTNow = ax.c.propZeroVal();
                    int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    String stride = "";
                    if (debug) {
                      stride = Utils
                          .summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount)
                          .toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    if (type1_n != 0) {
                      // Requests A_CM_1R1W macro arrays for this frequency, word array and padded
                      // width, in the type1 roles.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                          A_CM_1R1W_INSTANCE.getMacroArrays(
                              ax.assocFWB_A_CM(f, ws, bP, MM_2R2W1p_P631.type1_roles));
                      type1_s = rv.rv();
                      // EFOPT!
                      /**
                       * Now that you have these MacroArrays, for each instance, compute prop of
                       * array, then remove instances of that have worse PropVal than what i have so
                       * far *
                       */
                      if (efopt) {
                        // Customization for Efficient Frontier Optimization
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> removed =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s,
                                type1_n);
                        // The pruned map replaces type1_s. Pruning compares against worstPropVal
                        // as it was read when this closure started.
                        type1_s = removed.first();
                        bPVTNow = removed.second();
                      }
                      // The dependency's diagnostics are kept whether or not pruning ran.
                      localDiag._addAll(rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                      l.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                    }
                    // An empty map, whether from the dependency or from pruning, means this
                    // combination yields no macros.
                    if (type1_s.size() == 0) {
                      if (trace)
                        L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }

                    if (trace)
                      L.trace("Constructed type1_s " + type1_s.size());

                    for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for (MacroArray<MacroLike> type1 : type1_l) {
                        // Builds one macro per macro array across every latency key of the map.
                        MM_2R2W1p_P631 m =
                            new MM_2R2W1p_P631(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount,
                                type1, type1_n);
                        // Receives this thread's aggregator together with the shared worst-value
                        // list and tidx.
                        addToAggr(ax, localAggr, m, propFn, worstPropVals, tidx);
                      }
                    }
                    return null;
                  }
                });
              }
            }
            return RV.of(localClosures, localDiag);
          }
        }));
      }
    }

    // Waits for the closure-building tasks in submission order and removes each future once read;
    // fut.get rethrows any task failure as an ExecutionException.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    // Deals closures round-robin. For example, with nt=3 and 7 closures, worker 0 gets indices 0,
    // 3 and 6, worker 1 gets 1 and 4, and worker 2 gets 2 and 5.
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Each worker runs its list in order, passing its own index so the writes stay in its own
      // slot.
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before merging, or the merge would read per-thread maps that are
    // still being written.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread aggregators and diags are combined into aggr and diag, and aggrsToRes turns them
    // into the latency map that is returned.
    for (HashMap<Latency, Aggregator<MM_2R2W1p_P631>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
