/*
 * Generates candidate MM_2Ror1W_A20 macros for an AlgoContext by striding over bank counts,
 * per-bank word arrays and padded bit widths, then pairing every A_CM_1RW macro array with every
 * A_CM_1RW macro for each stride. Results are memoized per context in a cache whose loader first
 * applies the mode's AlgoConfig. Generation uses a fresh thread pool in two phases. First, one
 * task per accepted bank count builds a closure for each stride. Then the closures are dealt
 * round-robin to nt workers, each writing only to its own aggregator, diag and worst-value slot.
 * The slots are merged at the end.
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

/**
 * Built on the A_CM_1RW algorithm: type1 is a macro array spanning the word array, and type2 is a
 * single macro at the widest word count.
 */
public final class A_MM_2Ror1W_A20 extends AlgoBase<MM_2Ror1W_A20> {
  
  private static final Logger L = LoggerFactory.getLogger(A_MM_2Ror1W_A20.class);
  /**
   * Read once at class load, so changing log levels later does not switch the debug summaries or
   * trace messages on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  //@formatter:off
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_A20>>>> mem;
  /**
   * Resolved by name from the runner; it must match the "A_CM_1RW" entry declared in deps.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  //@formatter:on

  public A_MM_2Ror1W_A20() {
    // Leaves the cache and the dependency unset; only the AlgoRunner constructor wires them.
    mem = null;
    A_CM_1RW_INSTANCE = null;
  }

  public A_MM_2Ror1W_A20(AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.newCache("A_MM_2Ror1W_A20", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_A20>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_2Ror1W_A20>>> load(AlgoContext ax) {
        // Without a mode config the context is used unchanged; a config can reject it or merge its
        // own settings into it.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            // Rejected contexts are cached too, as an empty map carrying ALGO_CONFIG_FILTERED,
            // under the unmerged key.
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });

    // Assigned after the cache is built; this is sound because the loader only runs on a later
    // getUnchecked.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2Ror1W_A20";
    PortCapability pc = PortCapability.portCap("2Ror1W");
    List<String> tags = Utils.arrList("XR");
    //@formatter:off
    List<String> deps = Utils.arrList(
        "A_CM_1RW"
        );
    //@formatter:on
    //@formatter:off
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1RW", new Roles("BASE")),
        new TypeProps("1RW", new Roles("BASE", "SPARE"))
        );
    //@formatter:on
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2Ror1W_A20>>> getMacros(AlgoContext ax) {
    {
      // The permission check runs before the cache, so a denied context returns an empty map with
      // the reason and never creates a cache entry.
      Diag allowed = algoRunner.isAllowed(ax, this);
      if (!allowed.hasNothing()) {
        return RV.of(new HashMap<>(), allowed);
      }
    }

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2Ror1W_A20>>> genMacrosByStriding(AlgoContext ax) {
    // A new pool is made for each cache miss and is shut down in finally even on failure; checked
    // exceptions are rethrown wrapped as unchecked.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2Ror1W_A20>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2Ror1W_A20>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    // The property function for the context's cost criterion, passed to every addToAggr call.
    fn1<Object, MM_2Ror1W_A20> propFn = ax.c.getPropFn((MM_2Ror1W_A20) null, true);

    HashMap<Latency, Aggregator<MM_2Ror1W_A20>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // The per-thread slots are indexed by worker number, so no locking is needed while closures
    // run.
    List<HashMap<Latency, Aggregator<MM_2Ror1W_A20>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }

    List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }

    List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Each thread's worst value starts at the criterion's maximum.
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<fn1<Void, Integer>> closures = Utils.newArrList();

    List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    for (int pass = 0; pass < 1; pass++) {
      //n
      BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (BankCount n : n_strides.rv()) {
        NumBanks numBanks = new NumBanks(n);
        // Counts the limit rejects are recorded as BCL_NEVER_SATISFIED, and no task is submitted
        // for them.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Runs in phase one and only builds closures; it adds nothing to the shared aggregators.
        futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {

          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            //ws
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());

            for (WordsArray ws : ws_strides.rv()) {
              // wP, the largest entry of the word array, sizes the type2 macro.
              Words wP = ws.max();

              //bP 
              BitsStrider bP_s = new BitsStrider(//
                  ax.ecc.hasECC() ? //
                      ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()//  
                      : ax.ecc.hasHEC() ? //
                          ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()//  
                          : ax.ecc.hasQEC() ? //
                              ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()//  
                              : ax.ecc.hasOEC() ? //
                                  ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()//  
                                  : ax.ecc.hasParity() ? //
                                      b.getValue() + 1//  
                                      : b.getValue());
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());

              // Computed once per stride and shared by every macro built from it. For bP=b=32 and
              // w=1024 the ratio is 32768/315.48≈103.87, giving 2.137×3763.36≈8042. The second
              // term adds 2000 per check bit.
              for (Bits bP : bP_strides.rv()) {
                // static gate count estimate
                Double gateCount = ArithUtils.add(ArithUtils.mult(2.137, ArithUtils.add(3659.488562, //
                    ArithUtils.div(ArithUtils.mult(AlgoUtils.D(bP), AlgoUtils.D(w)), //
                        ArithUtils.add(ArithUtils.add(281.10901, AlgoUtils.D(bP)), //
                            ArithUtils.mult(0.00231219, AlgoUtils.D(w)))))), //
                    ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b))));
                // Deferred to phase two and run with the index of the worker it lands on.
                closures.add(new fn1<Void, Integer>() {

                  @Override
                  public Void invoke(Integer tidx) {
                    HashMap<Latency, Aggregator<MM_2Ror1W_A20>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);

                    // Running best-property value; with efopt it is carried from type1 pruning
                    // into type2 pruning.
                    Object bPVTNow = ax.c.propZeroVal();

                    //@formatter:off
                    String stride = "";
                    // The stride summary is built only when debug is on; otherwise stride stays
                    // empty.
                    if (debug) {
                      List<String> sb = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount);
                      stride = sb.toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    
                    int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      //@formatter:off
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv = 
                      A_CM_1RW_INSTANCE.getMacroArrays(
                        ax.assocFWB_A_CM(f, ws, bP, MM_2Ror1W_A20.type1_roles));
                      type1_s = type1Rv.rv();

                      // With efopt, type1 candidates are filtered against this thread's worst
                      // value, and the running best value is updated.
                      if (efopt) {
                        //@formatter:off
                        Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair = 
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        //@formatter:on

                        type1_s = type1Pair.first();
                        bPVTNow = type1Pair.second();
                      }
                      // Diags are kept whether or not pruning ran.
                      diag._addAll(type1Rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> type1L = Utils.newArrList(1);
                      type1L.add(null);
                      //@formatter:off
                      type1_s = Utils.hashMap(
                      Arrays.asList(Latency.ZERO), 
                      type1L);
                      //@formatter:on
                    }

                    // If no type1 array survives, the stride yields nothing, and type2 is never
                    // requested.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }

                    if (trace) {
                      L.trace("Constructed type1_s " + type1_s.size());
                    }

                    int type2_n = 1;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      //@formatter:off
                      RV<HashMap<Latency, List<MacroLike>>> type2Rv = 
                          A_CM_1RW_INSTANCE.getMacros(
                              ax.assocFWB_A_CM(f, wP, bP, MM_2Ror1W_A20.type2_roles));
                      //@formatter:on
                      type2_s = type2Rv.rv();

                      if (efopt) {
                        //@formatter:off
                        Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair = 
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        //@formatter:on

                        type2_s = type2Pair.first();
                        bPVTNow = type2Pair.second();
                      }
                      diag._addAll(type2Rv.diag());
                    } else {
                      List<MacroLike> type2L = Utils.newArrList(1);
                      type2L.add(null);
                      //@formatter:off
                      type2_s = Utils.hashMap(
                      Latency.ZERO, 
                      type2L);
                      //@formatter:on
                    }

                    // Any stride that reaches this point already has type1 candidates; an empty
                    // type2 set ends it the same way.
                    if (type2_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }

                    if (trace) {
                      L.trace("Constructed type2_s " + type2_s.size());
                    }
                    //@formatter:on

                    //@formatter:off
                    for (List<MacroArray<MacroLike>> type1_l: type1_s.values()) {
                      for (MacroArray<MacroLike> type1: type1_l) {
    
                        for (List<MacroLike> type2_l: type2_s.values()) {
                          for (MacroLike type2: type2_l) {
    
                            MM_2Ror1W_A20 m = new MM_2Ror1W_A20(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n, type2, type2_n);
                            // The list of per-thread worst values and this thread's index go
                            // along, so only this thread's slot is touched.
                            addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                          }
                        }
                      }
                    }
                    //@formatter:on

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

    // Waits in submission order; a failed task rethrows from get as ExecutionException, which
    // aborts generation.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;

    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<>());
    }

    // distribute closures round-robin over the worker threads
    for (fn1<Void, Integer> c : closures) {
      // Example: 5 closures with nt=2 gives worker 0 closures 0, 2 and 4, and worker 1 closures 1
      // and 3.
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs2 = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // Each worker runs its list sequentially with a fixed tidx, so each slot has exactly one
      // writer.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);

      futs2.add(es.submit(new Callable<Void>() {

        @Override
        public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }

          return null;
        }
      }));
    }

    // Every worker must finish before merging, since the slots are read without synchronization.
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread results are folded into the single aggregator only after all workers are done.
    for (HashMap<Latency, Aggregator<MM_2Ror1W_A20>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    // Turns the merged per-latency aggregators into the latency-to-macros map, carrying the
    // collected diags.
    return aggrsToRes(aggr, diag);
  }
}
