/*
 * Builds candidate 2R4W macros by enumerating design parameters and assembling each candidate from
 * three groups of A_CM_2R2W macros, caching the result per AlgoContext. getMacros asks the runner
 * whether the context is allowed, then reads a Guava cache whose loader applies any mode-specific
 * AlgoConfig filter and merge before calling genMacrosByStriding. Generation runs in two parallel
 * phases on a pool created for each load. First, one task per bank count enumerates word-array and
 * padded-bit strides and returns closures. Then the closures are dealt round-robin to nt workers,
 * each writing only to its own aggregator map, diag and worst-value slot selected by thread index,
 * and those per-thread results are merged and grouped by latency at the end.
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

public final class A_MM_2R4W_A81 extends AlgoBase<MM_2R4W_A81> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R4W_A81.class);

  /**
   * Log levels are read once when the class loads, so changing the level later does not switch the
   * debug stride summaries or trace messages on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();


  // Algo specific stuff
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R4W_A81>>>> mem;
  /**
   * Handle to the A_CM_2R2W algorithm, looked up once from the runner, which supplies every
   * component macro; it matches the dependency declared in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  /**
   * Both fields stay null with this constructor, so getMacros and generation need an instance
   * built with an AlgoRunner.
   */
  public A_MM_2R4W_A81() {
    super();
    mem = null;
    A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_2R4W_A81(AlgoRunner algoRunner) {
    super(algoRunner);
    // Creates an initialized guava cache
    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R4W_A81>>>>
      newCache("A_MM_2R4W_A81", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R4W_A81>>>>() {
          @Override public RV<HashMap<Latency, List<MM_2R4W_A81>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // When the mode has an AlgoConfig that rejects this context, an empty map with
              // ALGO_CONFIG_FILTERED is cached for the key instead of generating anything.
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              // Reassigning ax changes only what genMacrosByStriding sees; the cache entry stays
              // keyed by the context passed to load.
              ax = ac.mergedAlgoContext(ax);
            }

            return genMacrosByStriding(ax);
          }
        });
      // The Guava loader runs only on the first getUnchecked for a key, so this field is set
      // before any generation reads it.
      A_CM_2R2W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2R2W");
  }

  /**
   * Declares the name, the 2R4W port capability, the RL tag, the dependency on A_CM_2R2W and three
   * component type slots, all 2R2W, with the first in the BASE role.
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2R4W_A81";
    PortCapability pc = PortCapability.portCap("2R4W");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_2R2W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R2W", new Roles("BASE")),
                                        new TypeProps("2R2W", new Roles("UNDEFINED")),
                                        new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }


  @Override
  public RV<HashMap<Latency, List<MM_2R4W_A81>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // The permission check comes before the cache, so a disallowed context returns an empty map
    // carrying the runner's diag and is never stored.
    if (!allowed.hasNothing())
      return RV.<HashMap<Latency, List<MM_2R4W_A81>>>of(new HashMap<>(), allowed);

    // getUnchecked rethrows any loader failure as an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R4W_A81>>> genMacrosByStriding(AlgoContext ax)  {
    // A fresh pool is created for each generation and shut down in finally even when generation
    // throws; checked exceptions, such as those from Future.get, are rethrown unchecked through
    // Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    // nt, the worker count returned with the pool, sizes every per-thread list below and the
    // round-robin split of closures.
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R4W_A81>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }


  private RV<HashMap<Latency, List<MM_2R4W_A81>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;

    // Property function obtained from ax.c and passed to addToAggr with every candidate built by
    // the closures.
    final Utils.fn1<Object, MM_2R4W_A81> propFn = ax.c.<MM_2R4W_A81>getPropFn((MM_2R4W_A81)null, true);
    final HashMap<Latency, Aggregator<MM_2R4W_A81>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread state: slot i of aggrs, diags and worstPropVals is used only by the worker given
    // index i, so workers share no map while running; everything is merged once all workers
    // finish.
    final List<HashMap<Latency, Aggregator<MM_2R4W_A81>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i)
      aggrs.add(new HashMap<>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i)
      diags.add(Diag.NEW_EMPTY());
    // Each thread's worst value starts at ax.c.propMaxVal() and is read by that thread's
    // early-filtering calls.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i)
      worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1</*retval=*/Void, /*param=*/Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1</* retval= */ Void, /*param=*/Integer>>>>> strideFuts = Utils.newLinkedList();
    for (int i = 0; i < /*iter*/ 1; ++i) {
      // Bank counts are strided from 1 up to ax.bcl.max(0).
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks  numBanks =  new NumBanks(n);

        // Any bank count the constraint list rejects is skipped, adding BCL_NEVER_SATISFIED to
        // diag.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Computed once per bank count from D() of n, b and f as 2.5 × (1535.1794 + 36.50803·n +
        // 60.721119·b + 1.21992·n·b + 0.061526589·b·f); for example, with D(n)=1 and D(b)=0 it is
        // 2.5 × 1571.68743 = 3929.218575 whatever f is.
        final Double gateCount = ArithUtils.mult(Double.valueOf(2.5),
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
                ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
                ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));
        // Stride enumeration for each bank count runs as its own pool task; these tasks only build
        // closures, and no macros are built until the second phase.
        strideFuts.add(es.<RV<List<Utils.fn1<Void, Integer>>>>submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
            @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
              List<Utils.fn1</*retval=*/Void, /*param=*/Integer>> closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();

              WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());

              for (final WordsArray ws : ws_strides.rv()) {
                // wP, the largest word count in the array, sizes the type2 and type3 components,
                // while type1 uses the whole array ws.
                final Words wP = ws.max();
                // The padded width is b plus the check bits for the first scheme the context
                // enables, tested in the order ECC, HEC, QEC, OEC, then b+1 for parity, else b;
                // for example, parity with b=32 gives 33.
                BitsStrider bP_s = new BitsStrider((ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                         ax.ecc.hasHEC()    ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                         ax.ecc.hasQEC()    ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                         ax.ecc.hasOEC()    ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                         ax.ecc.hasParity() ? (b.getValue() + 1) : b.getValue()));

                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());

                for (final Bits bP : bP_strides.rv()) {
                  // Each closure covers one (n, ws, bP) combination and is run later by a worker,
                  // which passes its own thread index to pick its state.
                  closures.add(new Utils.fn1<Void, Integer>() {
                      @Override public Void invoke(Integer threadIdx) {
                        HashMap<Latency, Aggregator<MM_2R4W_A81>> aggr = aggrs.get(threadIdx);
                        Diag diag = diags.get(threadIdx);
                        Object worstPropVal = worstPropVals.get(threadIdx);
                        // bPVTNow starts at propZeroVal and is threaded through each group's
                        // filter call, replaced by its second result, so each filter sees the
                        // value the previous group's filter returned.
                        Object bPVTNow = ax.c.propZeroVal();

                        // The summary string is built only when debug logging is on; otherwise the
                        // trace messages print an empty stride.
                        String stride = "";
                        if (debug) {
                          stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                          L.debug("Generating one stride for params: " + stride);
                        }

                        // Copy counts per group: type1 uses 1 macro array over ws with bP bits,
                        // type2 uses 2 macros of wP words by bP bits, and type3 uses 3 macros of
                        // wP words by p tag bits.
                        int type1_n = /*arr:[1]*/ 1;
                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                        if (/* non zero required copies */
                            type1_n != 0) {
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                          A_CM_2R2W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(
                                                                f, ws, bP, MM_2R4W_A81.type1_roles
                                                            ));
                          type1_s = rv.rv();
                          if (efOpt) { // early filtering
                            Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                            type1_s = pair.first();
                            bPVTNow = pair.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                          type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                        }
                        // An empty group means no combination can be built, so the closure returns
                        // before querying the later groups.
                        if (type1_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type1_s " + type1_s.size());

                        int type2_n = /*arr:[2]*/ 2;
                        HashMap<Latency, List<MacroLike>> type2_s = null;
                        if (/* non zero required copies */
                            type2_n != 0) {
                          RV<HashMap<Latency, List<MacroLike>>> rv =
                          A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                                                         f, wP, bP, MM_2R4W_A81.type2_roles
                                                       ));
                          type2_s = rv.rv();
                          if (efOpt) { // early filtering
                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                            type2_s = pair.first();
                            bPVTNow = pair.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroLike> list = Utils.newArrList(1); list.add(null);
                          type2_s = Utils.hashMap(Latency.ZERO, list);
                        }
                        if (type2_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type2_s " + type2_s.size());

                        int type3_n = /*arr:[3]*/ 3;
                        HashMap<Latency, List<MacroLike>> type3_s = null;
                        if (/* non zero required copies */
                            type3_n != 0) {
                          RV<HashMap<Latency, List<MacroLike>>> rv =
                          A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                                                         f, wP, p, MM_2R4W_A81.type3_roles
                                                       ));
                          type3_s = rv.rv();
                          if (efOpt) { // early filtering
                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                            type3_s = pair.first();
                            bPVTNow = pair.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroLike> list = Utils.newArrList(1); list.add(null);
                          type3_s = Utils.hashMap(Latency.ZERO, list);
                        }
                        if (type3_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type3_s " + type3_s.size());

                        // Cross product: every type1, type2 and type3 choice across all latencies
                        // becomes one candidate, so the count is the product of the group sizes;
                        // for example, 2, 3 and 4 entries give 24 macros.
                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                          for (MacroArray<MacroLike> type1 : type1_l) {
                            for (List<MacroLike> type2_l : type2_s.values()) {
                              for (MacroLike type2 : type2_l) {
                                for (List<MacroLike> type3_l : type3_s.values()) {
                                  for (MacroLike type3 : type3_l) {
                                    MM_2R4W_A81 m = new MM_2R4W_A81(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount,
                                                                           type1, type1_n, type2, type2_n, type3, type3_n
                                                   );
                                   // Adds to this thread's own map, which the local aggr shadows
                                   // here, together with the thread's worstPropVals slot chosen by
                                   // threadIdx.
                                   addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                                  }
                                }
                              }
                            }
                          }
                        }
                        return null;
                      }
                    });
                } // for each bankPadding
              } // for each internal banking

              return RV.of(closures, diag);
            }
          }));
      } // for each bankingScheme
    } // iter


    // Waits for each enumeration task in submission order; get() rethrows a task failure as
    // ExecutionException, which aborts generation. Removing each future lets it be released once
    // consumed.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }


    // Closures are dealt round-robin; with nt=4, closure 0 goes to list 0 and closure 5 to list 1,
    // so list sizes differ by at most one.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<>());
    }
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    // One worker per list; tidx selects that worker's per-thread slots, so no two tasks write the
    // same aggregator.
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);

      futs.add(es.<Void>submit(new Callable<Void>() {
          @Override public Void call() {
            for (Utils.fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
    }

    // Every worker must finish before the merge below, otherwise the per-thread maps and diags
    // could be read while still being filled.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread aggregators are folded into the single aggr and the per-thread diags are appended
    // to diag, then aggrsToRes turns them into the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_2R4W_A81>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags)
      diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
