/*
 * Enumerates candidate 2R3W macros by striding over bank counts, per-bank word splits and padded
 * bit widths, and combines, for each stride, one A_CM_2RW macro array, A_CM_2RW macros and an
 * A_CM_5R3W macro into MM_2R3W_dp_MT instances grouped by latency. getMacros first screens the
 * context with the runner, then reads a per-context cache. The cache loader applies any mode
 * AlgoConfig and then runs the generation. Generation creates its own thread pool and works in two
 * phases: tasks per bank count build one closure per (words array, bit width) stride, and the
 * closures are then split round-robin over nt workers. Each worker writes only to its own slot of
 * the per-thread aggregator, diagnostic and worst-value lists, and these are merged only after
 * every worker has finished.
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

public final class A_MM_2R3W_dp_MT extends AlgoBase<MM_2R3W_dp_MT> {

  private final static Logger L = LoggerFactory.getLogger(A_MM_2R3W_dp_MT.class);
  /**
   * Both flags are read once when the class loads, so a later change of log level is not seen
   * here.
   */
  private final static boolean trace = L.isTraceEnabled();
  private final static boolean debug = L.isDebugEnabled();

  /**
   * Results memoized per AlgoContext; the loader below is the only thing that fills it.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R3W_dp_MT>>>> mem;

  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  private final AlgoBase<MacroLike> A_CM_5R3W_INSTANCE;

  /**
   * Leaves the cache and both dependency instances null, so getMacros cannot run on an instance
   * built this way; only the AlgoRunner constructor sets all three.
   */
  public A_MM_2R3W_dp_MT() {
    mem = null;
    A_CM_2RW_INSTANCE = null;
    A_CM_5R3W_INSTANCE = null;
  }

  public A_MM_2R3W_dp_MT(AlgoRunner algoRunner) {
    super(algoRunner);

    // The loader looks up an AlgoConfig for the context's mode, algorithm name and rdepth. A
    // config that rejects the context yields an empty map with ALGO_CONFIG_FILTERED, and the cache
    // keeps that result like any other. An accepting config replaces the context with its merged
    // form before generation. With no config, the context is used unchanged.
    this.mem = this.algoRunner.newCache("A_MM_2R3W_dp_MT", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R3W_dp_MT>>>>() {
          public RV<HashMap<Latency, List<MM_2R3W_dp_MT>>> load(AlgoContext ax) {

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

    // Looked up after the cache is built; the loader only runs through getMacros, and by then both
    // fields are set.
    A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
    A_CM_5R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_5R3W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R3W_dp_MT";
    final PortCapability pc = PortCapability.portCap("2R3W");
    final List<String> tags = Utils.arrList("MT");
    final List<String> deps = Utils.arrList("A_CM_2RW", "A_CM_5R3W");
    // The three entries line up with the type1, type2 and type3 groups built per stride, which
    // come from A_CM_2RW, A_CM_2RW and A_CM_5R3W.
    final List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("2RW", new Roles("BASE")),
        new TypeProps("2RW", new Roles("BASE")),
        new TypeProps("5R3W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R3W_dp_MT>>> getMacros(AlgoContext ax) {

    // Contexts the runner rejects return at once with its diagnostics and never reach the cache.
    final Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }

    // Guava's getUnchecked rethrows a loader failure as an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R3W_dp_MT>>> genMacrosByStriding(AlgoContext ax) {

    // nt, the pool's thread count, also fixes how many per-thread slots and phase-two tasks are
    // created.
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_2R3W_dp_MT>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps checked
      // ones in a RuntimeException, for example the ExecutionException from a failed task.
      throw Throwables.propagate(e);
    } finally {
      // Each cache load owns its pool, so the pool is shut down here whether generation succeeded
      // or failed.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R3W_dp_MT>>> genMacrosByStriding(AlgoContext ax,
      final ExecutorService es, final int nt) throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final Utils.fn1<Object, MM_2R3W_dp_MT> propFn = ax.c.getPropFn((MM_2R3W_dp_MT) null, true);
    final HashMap<Latency, Aggregator<MM_2R3W_dp_MT>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Slot i of these three lists belongs to worker i alone, so no two threads ever write the same
    // HashMap or value.
    final List<HashMap<Latency, Aggregator<MM_2R3W_dp_MT>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_2R3W_dp_MT>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Each worker's worst value starts at the property's maximum; closures read their slot's
      // value and hand it to the efopt pruning as the bound.
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<fn1<Void, Integer>> closures = Utils.newArrList();

    final List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    // Runs exactly once.
    for (int rr = 0; rr < 1; rr++) {
      // Bank counts range from 1 up to ax.bcl.max(0); each accepted count gets one phase-one task.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        // p, derived from n + 2 by AlgoUtils.MT_BITS, is the bit width requested for the 5R3W
        // macro of every stride with this bank count.
        final Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n, 2));
        final NumBanks numBanks = new NumBanks(n);
        // Counts that the bank count list does not accept are skipped and recorded as
        // BCL_NEVER_SATISFIED.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Phase one: these tasks only enumerate strides and package the work as closures; no macro
        // is fetched until the closures run in phase two.
        futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {

          @Override
          public RV<List<fn1<Void, Integer>>> call() {

            // This closures list and this diag shadow the outer ones; they travel back to the
            // caller through the Future's RV.
            final List<fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            final RV<List<WordsArray>> ws_strides =
                algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());

            for (final WordsArray ws : ws_strides.rv()) {
              final Words wP = ws.max();

              // The base width is b plus the check bits of the first code the ECC setting reports,
              // tested in the order ECC, HEC, QEC, OEC. Parity adds one bit, and with none of
              // these b is used unchanged. For example, b = 32 with parity only gives the strider
              // 33.
              final BitsStrider bP_s =
                  new BitsStrider(
                      ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                          : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                              : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b))
                                  .getValue()
                                  : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b))
                                      .getValue()
                                      : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
              final RV<List<Bits>> bP_strides =
                  algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());

              for (final Bits bP : bP_strides.rv()) {

                // One closure per (ws, bP) pair; tidx, supplied in phase two, picks the worker's
                // own slots.
                closures.add(new fn1<Void, Integer>() {

                  @Override
                  public Void invoke(final Integer tidx) {

                    final HashMap<Latency, Aggregator<MM_2R3W_dp_MT>> aggr = aggrs.get(tidx);

                    final Diag diag = diags.get(tidx);

                    final Object worstPropVal = worstPropVals.get(tidx);

                    // With efopt, each group's pruning call receives the value returned by the
                    // previous group's call. Type2 is pruned against the value left after type1,
                    // and type3 against the value left after type2, so the groups must be
                    // processed in this order.
                    Object bPVTNow = ax.c.propZeroVal();

                    String stride = "";
                    // The stride summary is built only when debug is on; otherwise the trace
                    // messages below show an empty string.
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    final int type1_n = 1;
                    final HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s;
                    {
                      // Inside each of these blocks n is the group's count and shadows the bank
                      // count; the constructor below still receives the bank count.
                      final int n = type1_n;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> s = null;
                      if (n != 0) {
                        // Type1 asks for macro arrays over the whole words array ws, while type2
                        // and type3 ask for single macros sized to its largest entry wP.
                        final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                            A_CM_2RW_INSTANCE
                                .getMacroArrays(ax.assocFWB_A_CM(f, ws, bP,
                                    MM_2R3W_dp_MT.type1_roles));
                        s = rv.rv();

                        if (efopt) {
                          final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, s, n);
                          s = p1.first();
                          bPVTNow = p1.second();
                        }

                        diag._addAll(rv.diag());
                      } else {
                        final List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                        l.add(null);
                        s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                      }

                      // An empty group means no combination can be formed, so the closure returns
                      // before fetching the later groups.
                      if (s.size() == 0) {
                        if (trace) {
                          L.trace("Constructed 0 new macros for stride " + stride);
                        }
                        return null;
                      }
                      if (trace) {
                        L.trace("Constructed type1_s " + s.size());
                      }
                      type1_s = s;
                    }

                    final int type2_n = 3;
                    final HashMap<Latency, List<MacroLike>> type2_s;
                    {
                      final int n = type2_n;
                      HashMap<Latency, List<MacroLike>> s = null;
                      if (n != 0) {
                        final RV<HashMap<Latency, List<MacroLike>>> rv =
                            A_CM_2RW_INSTANCE
                                .getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R3W_dp_MT.type2_roles));
                        s = rv.rv();

                        if (efopt) {
                          final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, s, n);
                          s = p1.first();
                          bPVTNow = p1.second();
                        }

                        diag._addAll(rv.diag());
                      } else {
                        final List<MacroLike> l = Utils.newArrList(1);
                        l.add(null);
                        s = Utils.hashMap(Latency.ZERO, l);
                      }

                      if (s.size() == 0) {
                        if (trace) {
                          L.trace("Constructed 0 new macros for stride " + stride);
                        }
                        return null;
                      }
                      if (trace) {
                        L.trace("Constructed type2_s " + s.size());
                      }
                      type2_s = s;
                    }

                    final int type3_n = 1;
                    final HashMap<Latency, List<MacroLike>> type3_s;
                    {
                      final int n = type3_n;
                      HashMap<Latency, List<MacroLike>> s = null;
                      if (n != 0) {
                        // Type3 is sized by p rather than by the padded data width bP.
                        final RV<HashMap<Latency, List<MacroLike>>> rv =
                            A_CM_5R3W_INSTANCE
                                .getMacros(ax.assocFWB_A_CM(f, wP, p, MM_2R3W_dp_MT.type3_roles));
                        s = rv.rv();

                        if (efopt) {
                          final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, s, n);
                          s = p1.first();
                          bPVTNow = p1.second();
                        }

                        diag._addAll(rv.diag());
                      } else {
                        final List<MacroLike> l = Utils.newArrList(1);
                        l.add(null);
                        s = Utils.hashMap(Latency.ZERO, l);
                      }

                      if (s.size() == 0) {
                        if (trace) {
                          L.trace("Constructed 0 new macros for stride " + stride);
                        }
                        return null;
                      }
                      if (trace) {
                        L.trace("Constructed type3_s " + s.size());
                      }
                      type3_s = s;
                    }

                    // Every combination of one type1 array, one type2 macro and one type3 macro,
                    // across all latencies, becomes a macro. With 2 type1 arrays, 3 type2 macros
                    // and 1 type3 macro, the loops build 2 * 3 * 1 = 6.
                    for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for (final MacroArray<MacroLike> type1 : type1_l) {
                        for (final List<MacroLike> type2_l : type2_s.values()) {
                          for (final MacroLike type2 : type2_l) {
                            for (final List<MacroLike> type3_l : type3_s.values()) {
                              for (final MacroLike type3 : type3_l) {
                                {
                                  final MM_2R3W_dp_MT m =
                                      new MM_2R3W_dp_MT(algoRunner, ax, f, w, b, n, ws, bP, p, wP,
                                          numBanks, type1, type1_n, type2,
                                          type2_n, type3, type3_n);
                                  // Added to this worker's own aggregator; addToAggr also receives
                                  // the worst-value list and tidx.
                                  addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                }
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
            }

            return RV.of(closures, diag);
          }
        }));
      }
    }
    // Futures are drained in submission order, so closures keep bank-count order. get blocks until
    // the task ends and rethrows its failure as an ExecutionException. Removing each future drops
    // the list's reference to it.
    final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    {
      int k = 0;
      for (int i = 0; i < nt; i++) {
        lClosures.add(new ArrayList<fn1<Void, Integer>>());
      }
      // With nt = 3 and 7 closures, worker 0 gets closures 0, 3 and 6, worker 1 gets 1 and 4, and
      // worker 2 gets 2 and 5.
      for (final fn1<Void, Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k + 1) % nt;
      }
    }

    final List<Future<Void>> futs2 = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // Copy of i, so each task captures its own index.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>() {

        @Override
        public Void call() {
          for (final fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Waiting on every worker is required before the merge below, since the per-thread maps are
    // still being written until then; a worker's failure surfaces here.
    final Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      final Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Merged on the calling thread once all workers are done, so the shared aggr needs no locking.
    for (final HashMap<Latency, Aggregator<MM_2R3W_dp_MT>> aggrMap : aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }

    for (final Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
