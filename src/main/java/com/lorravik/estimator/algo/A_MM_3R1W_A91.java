/*
 * Enumerates candidate 3R1W memory macros built from three 2RW component arrays and caches the
 * result for each AlgoContext. getMacros first checks permission with the runner; on a cache miss
 * the loader applies any mode AlgoConfig filter and runs a two-phase parallel search. In the first
 * phase, tasks for each bank count m enumerate n, word-array splits and bit widths, and return
 * deferred closures. In the second, those closures are dealt round-robin to nt workers; each asks
 * A_CM_2RW for the three component types, optionally prunes them, and adds every combination to
 * that worker's own aggregator. Per-worker aggregators and diagnostics are merged only after every
 * worker finishes.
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
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

public final class A_MM_3R1W_A91 extends AlgoBase<MM_3R1W_A91> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W_A91.class);
  /**
   * Log levels are read once at class load, so changing the logger level at runtime does not
   * switch the debug stride summaries or trace messages on or off for this class.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * The memo is keyed by the full AlgoContext, so any field difference in the context triggers a
   * separate generation run.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A91>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  /**
   * This constructor leaves the cache and the A_CM_2RW algorithm null; getMacros and generation
   * rely on both, so they need an instance built by the AlgoRunner constructor.
   */
  public A_MM_3R1W_A91() {
    this.mem = null;
    this.A_CM_2RW_INSTANCE = null;
  }

  public A_MM_3R1W_A91(AlgoRunner algoRunner) {
    super(algoRunner);

    // The loader runs only on a cache miss in getMacros, so A_CM_2RW_INSTANCE, assigned after the
    // cache is created, is already set by the time generation needs it.
    this.mem = this.algoRunner.newCache(
        "A_MM_3R1W_A91",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A91>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_3R1W_A91>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A config that rejects the context yields an empty map carrying
              // ALGO_CONFIG_FILTERED, and that result is cached like any other; without a config
              // the context is used unmerged.
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_3R1W_A91>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              } else {
                ax = ac.mergedAlgoContext(ax);
              }
            }
            return genMacrosByStriding(ax);
          }
        });

    this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3R1W_A91";
    PortCapability pc = PortCapability.portCap("3R1W");
    List<String> tags = Utils.arrList("XR");
    List<String> deps = Utils.arrList("A_CM_2RW");
    // The three 2RW BASE entries correspond to the three component types fetched from A_CM_2RW for
    // each macro, which is why A_CM_2RW is listed as the dependency.
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("2RW", new Roles("BASE")),
        new TypeProps("2RW", new Roles("BASE")),
        new TypeProps("2RW", new Roles("BASE")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3R1W_A91>>> getMacros(AlgoContext ax) {
    // When the runner reports any diagnostic, the cache is bypassed entirely and an empty map is
    // returned with that diagnostic, so disallowed contexts are never generated or memoized.
    final Diag allowed = this.algoRunner.isAllowed(ax, this);
    return allowed.hasNothing() ?
        this.mem.getUnchecked(ax) :
        RV.of(new HashMap<Latency, List<MM_3R1W_A91>>(), allowed);
    
  }

  // Private stuff below

  private RV<HashMap<Latency, List<MM_3R1W_A91>>> genMacrosByStriding(final AlgoContext ax) {
    // A fresh pool is created for each generation run and always shut down in the finally block;
    // any checked failure from a task, including an ExecutionException from a future, is rethrown
    // unchecked by Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();

    try { return genMacrosByStriding(ax, es, nt); }
    catch (Exception e) { throw Throwables.propagate(e); }
    finally { AlgoRunnerUtils.shutdownPool(es); }
  }

  private RV<HashMap<Latency, List<MM_3R1W_A91>>> genMacrosByStriding(final AlgoContext ax,
      ExecutorService es, int nt) throws Exception {
    final Frequency f      = ax.f;
    final Words w          = ax.w;
    final Bits b           = ax.b;
    final boolean efopt    = ax.efopt;
    // The typed null only fixes the generic type of the returned property function; the boolean
    // argument is passed through unchanged.
    final Utils.fn1<Object, MM_3R1W_A91> propFn = ax.c.getPropFn((MM_3R1W_A91) null, true);


    final HashMap<Latency, Aggregator<MM_3R1W_A91>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Aggregators, diagnostics and worst property values are kept as one slot per worker index, so
    // a closure only ever touches the slot of the thread running it and no locking is needed.
    final List<HashMap<Latency, Aggregator<MM_3R1W_A91>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      aggrs.add(new HashMap<>());

    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      diags.add(Diag.NEW_EMPTY());

    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Every worker starts from propMaxVal; addToAggr receives this list together with the worker
    // index.
    for (int i = 0; i < nt; i++)
      worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
    for (int rep = 0; rep < 1; rep++) {
      // The outer loop strides m from 1 up to bcl.max(0); each m becomes one phase-one task, and
      // every task then enumerates the full n range itself.
      BankCountStrider mStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> mStrides = this.algoRunner.getStriderFactory().getAllStrides(mStrider);
      diag._addAll(mStrides.diag());
      for (final BankCount m : mStrides.rv()) {
        rvFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> localClosures = Utils.newArrList();
            Diag localDiag = Diag.NEW_EMPTY();

            BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(1));
            RV<List<BankCount>> nStrides = A_MM_3R1W_A91.this.algoRunner.getStriderFactory().getAllStrides(nStrider);
            localDiag._addAll(nStrides.diag());
            for (final BankCount n : nStrides.rv()) {
              // The pair is stored as (n, m), n before m, and the combination is skipped with
              // BCL_NEVER_SATISFIED when the bank-count limit rejects it.
              final NumBanks numBanks = new NumBanks(Utils.arrList(n, m));
              if (!ax.bcl.accepts(numBanks)) {
                localDiag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
              }
              // The value is computed as 2 * (1535.1794 + 36.50803*n*m + 60.721119*b +
              // 1.21992*n*m*b + 0.061526589*b*f). For example, with D(n)=D(m)=2, D(b)=32 and
              // D(f)=1000 the inner sum is 5749.287936, giving 11498.575872. It depends only on n,
              // m, b and f, so it is shared by every split and width inside this loop.
              final Double gateCount = ArithUtils.mult(2.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                      ArithUtils.mult(ArithUtils.mult(36.50803   , AlgoUtils.D(n)), AlgoUtils.D(m))),
                  ArithUtils.mult(60.721119  , AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(ArithUtils.mult(1.21992    , AlgoUtils.D(n)), AlgoUtils.D(m)), AlgoUtils.D(b))),
                  ArithUtils.mult(ArithUtils.mult(0.061526589 , AlgoUtils.D(b)), AlgoUtils.D(f))));

              final Words2DArrayStrider wsStrider = new Words2DArrayStrider(m, n, w, ax.bnkt); 
              final RV<List<Words2DArray>> wsStrides = A_MM_3R1W_A91.this.algoRunner.getStriderFactory().getAllStrides(wsStrider);
              localDiag._addAll(wsStrides.diag());
              for (final Words2DArray ws : wsStrides.rv()) {
                // The split ws is passed whole to the first component type, while its per-column
                // maxima wc and per-row maxima wr size the second and third types.
                final Words wPP = ws.max();
                final WordsArray wc = ws.cols_max();
                final WordsArray wr = ws.rows_max();
                // The starting width is b+1 plus extra bits for the first protection mode that
                // matches, checked in the order ECC, HEC, QEC, OEC, parity; parity adds exactly
                // one bit. With b=32 that gives 34 with parity only, and 33 with no protection.
                final BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC() ?
                    ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.ECC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasHEC() ?
                    ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.HEC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasQEC() ?
                    ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.QEC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasOEC() ?
                    ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.OEC_BITS(ArithUtils.add(b, 1))).getValue() : ax.ecc.hasParity() ?
                    ArithUtils.add(b, 1).getValue() + 1 : ArithUtils.add(b, 1).getValue());
                RV<List<Bits>> bPStrides = A_MM_3R1W_A91.this.algoRunner.getStriderFactory().getAllStrides(bPStrider);
                localDiag._addAll(bPStrides.diag());
                // Each width only records a closure capturing the current m, n, ws and bP; nothing
                // is built until phase two invokes it with a worker index.
                for (final Bits bP : bPStrides.rv()) {
                  // Parallelize
                  localClosures.add(new Utils.fn1<Void, Integer>() { @Override public Void invoke(Integer tidx) {
                    final HashMap<Latency, Aggregator<MM_3R1W_A91>> tAggr = aggrs.get(tidx);
                    final Diag tDiag = diags.get(tidx);
                    // The worst value is read once when the closure starts, from this worker's
                    // slot, and is used as the pruning threshold for all three types.
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPvtNow starts at propZeroVal and is threaded through the three pruning
                    // calls, so the second and third types are pruned against the value
                    // accumulated from the earlier types.
                    Object bPvtNow = ax.c.propZeroVal();


                    // The stride summary is only built when debug logging is on; otherwise the
                    // trace messages carry an empty string.
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    
                    // Type 1
                    final int type1_n = 1;
                    HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> type1_rv =
                          A_MM_3R1W_A91.this.A_CM_2RW_INSTANCE.getMacro2DArrays(
                              ax.assocFWB_A_CM(f, ws, bP, MM_3R1W_A91.type1_roles));
                      type1_s = type1_rv.rv();

                      // With efopt set, component candidates that cannot improve on the current
                      // worst value are dropped before the product below, shrinking the number of
                      // macros built.
                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> type1_pair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s, type1_n);

                        type1_s = type1_pair.first();
                        bPvtNow = type1_pair.second();
                      }
                      // Diagnostics from the lookup are recorded before the empty check, so a
                      // stride that yields nothing still reports why.
                      tDiag._addAll(type1_rv.diag());
                    } else {
                      List<Macro2DArray<MacroLike>> type1_default = Utils.newArrList(1);
                      type1_default.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), type1_default);
                    }
                    // If any of the three types has no candidates, no combination exists, so the
                    // closure returns without adding to the aggregator.
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                    // Type 2
                    final int type2_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type2_rv =
                          A_MM_3R1W_A91.this.A_CM_2RW_INSTANCE.getMacroArrays(
                              ax.assocFWB_A_CM(f, wc, bP, MM_3R1W_A91.type2_roles));
                      type2_s = type2_rv.rv();

                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type2_pair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type2_s, type2_n);
                        type2_s = type2_pair.first();
                        bPvtNow = type2_pair.second();
                      }
                      tDiag._addAll(type2_rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> type2_default = Utils.newArrList(1);
                      type2_default.add(null);
                      type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), type2_default);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type2_s " + type2_s.size());

                    // Type 3
                    final int type3_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type3_s = null;
                    if (type3_n != 0) {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type3_rv =
                          A_MM_3R1W_A91.this.A_CM_2RW_INSTANCE.getMacroArrays(
                              ax.assocFWB_A_CM(f, wr, bP, MM_3R1W_A91.type3_roles));
                      type3_s = type3_rv.rv();

                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type3_pair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type3_s, type3_n);
                        type3_s = type3_pair.first();
                        bPvtNow = type3_pair.second();
                      }
                      tDiag._addAll(type3_rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> type3_default = Utils.newArrList(1);
                      type3_default.add(null);
                      type3_s = Utils.hashMap(Arrays.asList(Latency.ZERO), type3_default);
                    }
                    if (type3_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type3_s " + type3_s.size());


                    // The latency keys of the three maps are ignored here; all lists are flattened
                    // and every combination is built. For example, 2 first-type, 3 second-type and
                    // 1 third-type candidates give 6 macros.
                    for (final List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) {
                      for (final Macro2DArray<MacroLike> type1 : type1_l) {
                        for (final List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                          for (final MacroArray<MacroLike> type2 : type2_l) {
                            for (final List<MacroArray<MacroLike>> type3_l : type3_s.values()) {
                              for (final MacroArray<MacroLike> type3 : type3_l) {
                                final MM_3R1W_A91 macro = new MM_3R1W_A91(
                                      A_MM_3R1W_A91.this.algoRunner,
                                      ax, 
                                      f, w, b, m, n, ws, bP, wPP, wc, wr, 
                                      numBanks, gateCount, 
                                      type1, type1_n, type2, type2_n, type3, type3_n);

                                // The macro goes into this worker's own aggregator, using its slot
                                // in worstPropVals.
                                AlgoBase.addToAggr(ax, tAggr, macro, propFn, worstPropVals, tidx);
                              }
                            }
                          }
                        }
                      }
                    }

                    return null;
                  }});
                }
              }
            }

            return RV.of(localClosures, localDiag);
          }
        }));
      }
    }

    // Futures are drained in submission order, so closures keep the order of m; get rethrows any
    // task failure as ExecutionException, and removing each entry drops its reference once
    // consumed.
    for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = rvFuts.iterator(); iter.hasNext();) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++)
      lClosures.add(new ArrayList());

    // Closures are dealt round-robin; with nt=4 and 10 closures, workers 0 and 1 get 3 closures
    // each and workers 2 and 3 get 2 each.
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    // Each worker thread runs its whole list sequentially with a fixed index, which is what makes
    // the per-index slots exclusive to one thread.
    for (int i = 0; i < nt; i++) {
      final int tidx = i; // Need to make a final copy for the anonymous class
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Waiting on every worker here guarantees that no closure is still writing to aggrs or diags
    // when they are merged below.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
      Future<Void> fut = iter.next(); iter.remove();
      fut.get();
    }

    // Per-worker results are folded into one aggregator keyed by latency; aggrsToRes then turns
    // that aggregator and the combined diagnostics into the returned map.
    for (HashMap<Latency, Aggregator<MM_3R1W_A91>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
