/*
 * Builds and caches, for each AlgoContext, the MM_1XM1XS_BDG_C4 macros grouped by latency, each
 * formed from one pair of 1R1W macros fetched from the A_CM_1R1W algorithm. getMacros first checks
 * the runner's permission and then reads the cache, whose loader filters or merges the context
 * through ModeConfig before generating. Generation runs in two phases on one thread pool. In the
 * first, one task per accepted bank count yields a closure. In the second, those closures are
 * spread round-robin over nt worker slots, each with its own aggregator, Diag and worst property
 * value, and the slots are merged at the end.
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

public final class A_MM_1XM1XS_BDG_C4 extends AlgoBase<MM_1XM1XS_BDG_C4> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1XM1XS_BDG_C4.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Keyed by the context getMacros received. A context rejected by its AlgoConfig is cached as
     * an empty map carrying ALGO_CONFIG_FILTERED, so it is not checked again.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C4>>>> mem;
    /**
     * Resolved by name from the runner and used for both component queries in every stride.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and the dependency null, so getMacros and generation need an instance built
     * with an AlgoRunner.
     */
    public A_MM_1XM1XS_BDG_C4() {
        mem = null;
        A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_1XM1XS_BDG_C4(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner.newCache(
                "A_MM_1XM1XS_BDG_C4", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C4>>>>() {
                    @Override
                    public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C4>>> load(
                            AlgoContext ax) {
                        // check if algo ctx is ok
                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        // With no AlgoConfig for this mode, a and rdepth, the context is used
                        // unchanged.
                        if (ac != null) {
                          if (!ac.algoContextOk(ax)) {
                              return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C4>>(),
                                           Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                          }
                          // Generation sees the merged context, but the cache entry stays keyed by
                          // the context that was passed in.
                          ax = ac.mergedAlgoContext(ax);
                        }

                        // generate
                        return genMacrosByStriding(ax);
                    }
                }
                );
        A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * Declares two 1R1W components, with roles TAG and BASE, and A_CM_1R1W as a dependency,
     * matching the instance fetched in the constructor.
     */
    @Override
    protected AlgoProps algoProps() {
      String name = "A_MM_1XM1XS_BDG_C4";
      PortCapability pc = PortCapability.portCap("1XM1XS");
      List<String> tags = Utils.arrList(new String[]{"CACHE"});
      List<String> deps = Utils.arrList(new String[]{"A_CM_1R1W"});
      List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{new TypeProps("1R1W", new Roles("TAG")),
                                          new TypeProps("1R1W", new Roles("BASE"))});
      return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C4>>> getMacros(AlgoContext ax) {
        // Checked before the cache, so a refused context returns an empty map with the refusal
        // Diag and leaves no cache entry.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C4>>(), allowed);
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C4>>> genMacrosByStriding(AlgoContext ax) {
        // A new pool is made for each generation, and the finally block shuts it down even when
        // generation throws. Checked exceptions are rethrown unchecked through
        // Throwables.propagate.
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();

        try {
          RV<HashMap<Latency, List<MM_1XM1XS_BDG_C4>>> ret = genMacrosByStriding(ax, es, nt);
          return ret;
        } catch (Exception e) {
          throw Throwables.propagate(e);
        } finally {
          AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C4>>>
        genMacrosByStriding(AlgoContext ax, final ExecutorService es, final int nt) throws Exception {

        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efopt = ax.efopt;


        Utils.fn1<Object, MM_1XM1XS_BDG_C4> propFn = ax.c.getPropFn((MM_1XM1XS_BDG_C4) null, true);

        HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C4>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Index tidx selects one aggregator, one Diag and one worst property value. In the second
        // phase only the worker task given that index reads or writes them.
        final List<HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C4>>> aggrs =
                Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C4>>());

        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each slot starts from propMaxVal, and addToAggr receives the list and index, so each
        // slot has its own bound.
        for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

        List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

        // n_cyc is 1, so this loop body runs exactly once.
        int n_cyc=1;
        for (int rep=0; rep<n_cyc; rep++) {

          Bits bytes = ArithUtils.ceil(b, Integer.valueOf(8));

          BankCountStrider n_s = new BankCountStrider(4, 4);

          // Strider diagnostics are kept even when no stride is accepted.
          RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
          diag._addAll(n_strides.diag());

          for (BankCount n : n_strides.rv()) {

            Words wP = ArithUtils.ceil(w, n);

            // btag = 34 − lg(wP) − lg(bytes) + 2. With lg(wP)=10 and lg(bytes)=3, btag = 23. The
            // next line then gives p = 4·23 + 8 = 100, and pP adds ceil(p, 8) to that.
            Bits btag = AlgoUtils.bits(ArithUtils.add(ArithUtils.sub(ArithUtils.sub(Integer.valueOf(34),
                                       AlgoUtils.bits(AlgoUtils.lg(wP))), AlgoUtils.lg(bytes)),
                                       Integer.valueOf(2)));
            Bits p = AlgoUtils.bits(ArithUtils.add(ArithUtils.mult(Integer.valueOf(4), btag), Integer.valueOf(8)));
            Bits pecc  = ArithUtils.ceil(p, Integer.valueOf(8));
            Bits pP = ArithUtils.add(p, pecc);
            // bP is (b + bytes) times the bank count. It is the bit width asked of the second
            // component, while the first gets pP.
            Bits bP = ArithUtils.mult(ArithUtils.add(b, bytes), n);

            NumBanks numBanks = new NumBanks(n);

            // A bank count the context's bcl rejects adds BCL_NEVER_SATISFIED and gets no task, so
            // it yields no macros.
            if (!ax.bcl.accepts(numBanks)) {
              diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
              continue;
            }

            // gateCount = 1.30·(1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
            // 0.061526589·b·f). With D(n)=1 and D(b)=0 this is 1.30·1571.68743 ≈ 2043.19. It is
            // computed on the calling thread and captured as final by the closure.
            final Double gateCount =
                    ArithUtils.mult(Double.valueOf(1.30),
                            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
                            ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
                            ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
                            ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
                            ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));

            // The task only wraps the work in a closure and returns it. Its taskDiag stays empty,
            // and the real generation runs in the second phase.
            strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>(){

                @Override
                public RV<List<Utils.fn1<Void, Integer>>> call() {

                  final List<Utils.fn1<Void, Integer>> taskClosures = Utils.newArrList();

                  Diag taskDiag = Diag.NEW_EMPTY();

                  taskClosures.add(new Utils.fn1<Void, Integer>() {
                    @Override
                    public Void invoke(Integer tidx) {

                      // tidx is the slot index passed by the second-phase worker that runs this
                      // closure.
                      HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C4>> tAggr = aggrs.get(tidx);
                      Diag tDiag = diags.get(tidx);

                      Object worstPropVal = worstPropVals.get(tidx);
                      // Starts at propZeroVal. When efopt is set, it is carried through both
                      // pruning calls, so the second prune sees the first's result.
                      Object bPVTNow = ax.c.propZeroVal();

                      String stride = "";
                      if (debug) {
                        stride = Utils.summaries(f, w, b,
                                           n, wP, bytes, btag,
                                           p, pecc, pP,
                                           bP,
                                           numBanks,
                                           gateCount).toString();
                        L.debug("Generating one stride for params: "
                                + stride);
                      }

                      // type1_n is fixed at 1, so the query branch is taken. The else branch would
                      // put one null placeholder under Latency.ZERO so the cross product below
                      // still runs once.
                      int type1_n = 1;
                      HashMap<Latency, List<MacroLike>> type1_s = null;
                      if (type1_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> res
                            = A_CM_1R1W_INSTANCE
                            .getMacros(ax.assocFWB_A_CM(f,
                                                        wP,
                                                        pP,
                                                        MM_1XM1XS_BDG_C4.type1_roles));
                        type1_s = res.rv();
                        // Pruning against this slot's worst value can empty the map. The check
                        // below then ends the closure with no macros.
                        if (efopt) {
                          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = pair.first();
                          bPVTNow = pair.second();
                        }
                        tDiag._addAll(res.diag());
                      } else {
                        List<MacroLike> list = Utils.newArrList(1);
                        list.add(null); // for formation of macros
                        type1_s = Utils.hashMap(Latency.ZERO, list);
                      }
                      // If either component has no candidates there is nothing to pair. The
                      // component Diag was already added to tDiag.
                      if (type1_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride "
                                + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type1_s " + type1_s.size());

                      int type2_n = 1;
                      HashMap<Latency, List<MacroLike>> type2_s = null;
                      if (type2_n != 0) {
                        // Same dependency and frequency as the first query, but with bP bits
                        // instead of pP and the type2 roles.
                        RV<HashMap<Latency, List<MacroLike>>> res
                            = A_CM_1R1W_INSTANCE
                            .getMacros(ax.assocFWB_A_CM(f,
                                                        wP,
                                                        bP,
                                                        MM_1XM1XS_BDG_C4.type2_roles));
                        type2_s = res.rv();
                        if (efopt) {
                          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = pair.first();
                          bPVTNow = pair.second();
                        }
                        tDiag._addAll(res.diag());
                      } else {
                        List<MacroLike> list = Utils.newArrList(1);
                        list.add(null); // for formation of macros
                        type2_s = Utils.hashMap(Latency.ZERO, list);
                      }
                      if (type2_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride "
                                + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type2_s " + type2_s.size());

                      // Every type1 is paired with every type2 across all latencies. For example,
                      // 3 and 4 candidates give 12 macros for this stride, each sent to this
                      // slot's aggregator.
                      for (List<MacroLike> type1_l : type1_s.values()) {
                        for (MacroLike type1 : type1_l) {
                          for (List<MacroLike> type2_l : type2_s.values()) {
                            for (MacroLike type2 : type2_l) {
                              final MM_1XM1XS_BDG_C4 m = new MM_1XM1XS_BDG_C4(
                                      algoRunner, ax,
                                      f,
                                      w,
                                      b,
                                      n,
                                      wP,
                                      bytes,
                                      btag,
                                      p,
                                      pecc,
                                      pP,
                                      bP,
                                      numBanks,
                                      gateCount,
                                      type1,
                                      type1_n,
                                      type2,
                                      type2_n);

                              AlgoBase.addToAggr(ax, tAggr, m, propFn, worstPropVals, tidx);
                            }
                          }
                        }
                      }
                      return null;
                    }
                    });

                  return RV.of(taskClosures, taskDiag);
                }
                }));

          }

        }

        // Waits for the first phase in submission order. Both get calls return the same finished
        // result, and a task failure surfaces here as ExecutionException.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        while (iter.hasNext()) {
          Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
          iter.remove();
          closures.addAll(fut.get().rv());
          diag._addAll(fut.get().diag());
        }

        // Closure i goes to list i mod nt. With nt=3 and five closures, the lists are [0,3], [1,4]
        // and [2].
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        for (Utils.fn1<Void, Integer> c : closures) {
          lClosures.get(k).add(c);
          k = (k + 1) % nt;
        }

        List<Future<Void>> futs = Utils.newLinkedList();

        // One task is submitted per slot, and it runs that slot's closures one after another with
        // the slot's tidx. A slot with an empty list does nothing.
        for (int i = 0; i < nt; i++) {
          final int tidx = i;
          final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);

          futs.add(es.submit(new Callable<Void>(){

                  @Override
                  public Void call() {
                    for (Utils.fn1<Void, Integer> c : cs) {
                      c.invoke(tidx);
                    }
                    return null;
                  }
              }));
        }

        // All workers must finish before merging, because the slot maps are still being written
        // until then. A closure's exception is rethrown here.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
          Future<Void> fut = iter1.next();
          iter1.remove();
          fut.get();
        }

        // Merging runs on the calling thread after every worker has ended, so the per-slot maps no
        // longer change.
        for (HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C4>> a : aggrs) {
          addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) diag._addAll(d);

        // The merged latency-to-aggregator map and all collected diagnostics are turned into the
        // cached result.
        return aggrsToRes(aggr, diag);
    }

}
