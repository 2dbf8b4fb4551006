/*
 * Generates 3RWs macros by striding over bank counts and, for each count, building macros from
 * 4Ror2R1Wor2W_A1000 parts requested with a derived word count. Results per context are memoized
 * in a cache whose loader first applies any mode-specific algo config, and getMacros runs the
 * runner's allow check before touching the cache. Generation uses a private thread pool in two
 * phases: each stride first becomes a deferred closure, then the closures are dealt round-robin to
 * nt worker slots, each with its own aggregator, diagnostics and worst-property value, all merged
 * at the end.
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

public final class A_MM_3RWs_S150 extends AlgoBase<MM_3RWs_S150> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_3RWs_S150.class);
  private static final boolean trace = L.isTraceEnabled();

  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the full AlgoContext, so a repeated request with an equal context returns the stored
   * result without regenerating.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3RWs_S150>>>> mem;
  private final AlgoBase<MacroLike> A_MM_4Ror2R1Wor2W_A1000_INSTANCE;

  /**
   * Leaves the cache and delegate null, so getMacros on an instance built this way would fail;
   * only the runner-taking constructor is usable for generation.
   */
  public A_MM_3RWs_S150() {
    mem = null;
    A_MM_4Ror2R1Wor2W_A1000_INSTANCE = null;
  }

  public A_MM_3RWs_S150(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_3RWs_S150", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3RWs_S150>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_3RWs_S150>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            // A config that rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED,
            // and that empty result is cached like any other; otherwise generation uses the merged
            // context.
            if (ac != null) { // has algo config obj
              if (!ac.algoContextOk(ax))
                return RV.of(new HashMap<Latency, List<MM_3RWs_S150>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    A_MM_4Ror2R1Wor2W_A1000_INSTANCE = algoRunner.getAlgoInstance("A_MM_4Ror2R1Wor2W_A1000");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3RWs_S150";
    PortCapability pc = PortCapability.portCap("3RWs");
    List<String> tags = Utils.arrList("SEQ");
    List<String> deps = Utils.arrList("A_MM_4Ror2R1Wor2W_A1000");
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("4Ror2R1Wor2W_A1000", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3RWs_S150>>> getMacros(final AlgoContext ax) {
    // Checked before the cache lookup, so disallowed requests are neither computed nor stored.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_3RWs_S150>>(), allowed);
    }

    return mem.getUnchecked(ax);
  }

  /**
   * A fresh pool is built per cache miss and always shut down in the finally block; checked
   * exceptions from the worker phases are rethrown unchecked via Throwables.propagate.
   */
  private RV<HashMap<Latency, List<MM_3RWs_S150>>> genMacrosByStriding(AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_3RWs_S150>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_3RWs_S150>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt)
      throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_3RWs_S150> propfn = ax.c.getPropFn((MM_3RWs_S150) null, true);
    HashMap<Latency, Aggregator<MM_3RWs_S150>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // One aggregator, one Diag and one worst-property value per worker slot; a closure writes only
    // to the slot its tidx selects, so slots need no locking.
    List<HashMap<Latency, Aggregator<MM_3RWs_S150>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_3RWs_S150>>());
    }
    List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    {
      List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
      for (int pass = 0; pass < 1; pass++) {
        // gateCount = 10 * D(b) + 5000; for example, D(b) = 32 gives 320 + 5000 = 5320.
        final Double gateCount = ArithUtils.add(ArithUtils.mult(
            Double.valueOf(10.0), AlgoUtils.D(b)),
            Double.valueOf(5000.0));
        {
          // Bank counts start at 1 and run up to the limit's maximum, with 0 passed as the
          // argument to max.
          BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
          RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
          diag._addAll(n_strides.diag());

          for (final BankCount n : n_strides.rv()) {
            final Words wP = ArithUtils.ceil(w, ArithUtils.mult(Integer.valueOf(2), n));
            final NumBanks numBanks = new NumBanks(new BankCount[]{n});

            // A bank count the limit rejects adds BCL_NEVER_SATISFIED and produces no closure.
            if (!ax.bcl.accepts(numBanks)) {
              diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
              continue;
            }

            // This first-phase task only wraps the stride's captured values in a closure; the real
            // macro work waits for the second phase, where closures are balanced across threads.
            rvFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
              @Override
              public RV<List<Utils.fn1<Void, Integer>>> call() {
                List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                Diag diag = Diag.NEW_EMPTY();
                closures.add(new Utils.fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer tidx) {
                    // These three slots belong to the worker running this closure, so aggregation
                    // here never touches another worker's state.
                    HashMap<Latency, Aggregator<MM_3RWs_S150>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    // Two type1 parts per bank, e.g. n = 3 gives type1_n = 6.
                    int type1_n = n.intValue() * 2;
                       /***************************** Type1 s **********************************/
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    {
                      // With zero parts, a single null entry at Latency.ZERO lets the build loop
                      // below still create one macro with no type1 part.
                      if (type1_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_4Ror2R1Wor2W_A1000_INSTANCE.getMacros(
                            ax.assocFWB_A_MM(f, wP, b, MM_3RWs_S150.type1_roles, numBanks));
                        type1_s = rv.rv();
                        // With efopt, type1 candidates the helper judges worse are dropped using
                        // the slot's current worst value, and the best property value is
                        // recomputed.
                        if (efopt) {
                          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                              removeWorserTypesNCalcBestPropVal(
                                  ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroLike> l = Utils.newArrList(1);
                        l.add(null);
                        type1_s = Utils.hashMap(Latency.ZERO, l);
                      }
                    }
                    // An empty candidate map means nothing can be built for this stride, so the
                    // closure ends early with no effect on its slot.
                    if (type1_s.size() == 0) {
                      if (trace)
                        L.trace("Constructed 0 new macros for stride " + stride);
                      return null; // continue with other strides.
                    }
                    if (trace) {
                      L.trace("Constructed type1_s " + type1_s.size());
                    }
                    for (List<MacroLike> type1_l : type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        // Every type1 candidate, across all latencies, becomes its own macro and
                        // is offered to the slot aggregator, which also updates this slot's worst
                        // value.
                        MM_3RWs_S150 macro = new MM_3RWs_S150(algoRunner, ax, f, w, b, n, wP, numBanks, gateCount,
                            type1, type1_n);
                        AlgoBase.addToAggr(ax, aggr, macro, propfn, worstPropVals, tidx);
                      }
                    }
                    return null;
                  } // invoke
                });
                return RV.of(closures, diag);
              }
            }));
          }
        }
      }
      // Waits on the stride tasks in submission order; a failed task surfaces here as an
      // ExecutionException from get.
      for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = rvFuts.iterator(); iter.hasNext(); ) {
        Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
      }
    }

    // Deals closures round-robin: with nt = 3 and seven closures, slot 0 gets closures 0, 3, 6,
    // slot 1 gets 1, 4, and slot 2 gets 2, 5.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    {
      int k = 0;
      for (int i = 0; i < nt; i++) {
        lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
      }
      for (Utils.fn1<Void, Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k + 1) % nt;
      }
    }

    {
      List<Future<Void>> futs = Utils.newLinkedList();
      for (int i = 0; i < nt; i++) {
        final int tidx = i;
        final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
        // Each worker runs its list serially under its own tidx, so a slot is only ever used by
        // one thread.
        futs.add(es.submit(new Callable<Void>() {
          @Override
          public Void call() {
            for (Utils.fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
      }
      // All workers must finish before the per-slot aggregators and diagnostics are read below.
      for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
        Future<Void> fut = iter.next();
        iter.remove();
        fut.get();
      }
    }
    // Merges every slot's aggregator and diagnostics into the combined result, which aggrsToRes
    // then converts into lists per latency.
    for (HashMap<Latency, Aggregator<MM_3RWs_S150>> strideAggr : aggrs) {
      addToAggr(ax,aggr,strideAggr);
    }
    for (Diag strideDiag : diags) {
      diag._addAll(strideDiag);
    }
    return aggrsToRes(aggr, diag);
  }
}
