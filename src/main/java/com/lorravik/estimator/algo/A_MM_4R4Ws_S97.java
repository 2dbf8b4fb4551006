/*
 * Builds MM_4R4Ws_S97 macros by striding over bank counts, each built from 4RW_dp_RL base macros,
 * and caches the result per AlgoContext. getMacros checks that the runner allows the request and
 * then reads the cache. On a miss the cache loader applies an optional mode config, then runs the
 * striding on a fresh thread pool. Striding runs in two phases: one task per accepted bank count
 * returns a closure, and the closures are then dealt round-robin to threadCount workers. Each
 * worker writes only into its own aggregator, diag and worst-value slot, selected by its index,
 * and the slots are merged once every worker has finished.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.Pair;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.fn1;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public final class A_MM_4R4Ws_S97 extends AlgoBase<MM_4R4Ws_S97> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R4Ws_S97.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R4Ws_S97>>>> mem;
  private final AlgoBase<MacroLike> A_MM_4RW_dp_RL_INSTANCE;

  /**
   * Instances made this way have neither cache nor base algorithm, so getMacros needs the
   * AlgoRunner constructor.
   */
  public A_MM_4R4Ws_S97() {
    mem = null;
    A_MM_4RW_dp_RL_INSTANCE = null;
  }

  public A_MM_4R4Ws_S97(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_4R4Ws_S97", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R4Ws_S97>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_4R4Ws_S97>>> load(AlgoContext ax) {
            // Without a config for this mode, algorithm string and rdepth, the context is used
            // unchanged.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A context the config rejects yields an empty map with ALGO_CONFIG_FILTERED, and
              // that empty result is cached like any other.
              if (!ac.algoContextOk(ax))
                return RV.of(new HashMap<Latency, List<MM_4R4Ws_S97>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              // Only generation uses the merged context; the cache key stays the original ax.
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    A_MM_4RW_dp_RL_INSTANCE = algoRunner.getAlgoInstance("A_MM_4RW_dp_RL");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R4Ws_S97";
    PortCapability pc = PortCapability.portCap("4R4Ws");
    List<String> tags = arrList("SEQ");
    List<String> deps = arrList("A_MM_4RW_dp_RL");
    List<TypeProps> typeProps = arrList(new TypeProps("4RW_dp_RL", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R4Ws_S97>>> getMacros(AlgoContext ax) {
    // A disallowed request returns before the cache, so its empty result is never cached.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_4R4Ws_S97>>(), allowed);
    // getUnchecked rethrows loader failures as unchecked exceptions.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_4R4Ws_S97>>> genMacrosByStriding(AlgoContext ax) {
    // The pool and its thread count come as a pair; the count sizes the per-thread slots below.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4R4Ws_S97>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate passes runtime exceptions and errors through and wraps checked
      // exceptions.
      throw Throwables.propagate(e);
    } finally {
      // The pool is shut down whether generation succeeds or fails.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4R4Ws_S97>>> genMacrosByStriding(final AlgoContext ax,
      final ExecutorService executor, int threadCount) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final fn1<Object, MM_4R4Ws_S97> propFn = ax.c.getPropFn((MM_4R4Ws_S97) null, true);

    final HashMap<Latency, Aggregator<MM_4R4Ws_S97>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // The lists are indexed by worker index tidx, and each worker touches only its own index, so
    // the maps need no locking.
    final List<HashMap<Latency, Aggregator<MM_4R4Ws_S97>>> aggrs = newArrList(threadCount);
    for (int i = 0; i < threadCount; i++)
      aggrs.add(new HashMap<Latency, Aggregator<MM_4R4Ws_S97>>());
    final List<Diag> diags = newArrList(threadCount);
    for (int i = 0; i < threadCount; i++)
      diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = newArrList(threadCount);
    for (int i = 0; i < threadCount; i++)
      worstPropVals.add(ax.c.propMaxVal());

    final List<fn1<Void, Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = newLinkedList();

    // The loop body runs exactly once, with s = 0.
    for (int s = 0; s < 1; s++) {
      // gateCount is 10 × bits + 5000; for example, 32 bits gives 5320.
      final Double gateCount = add(mult(10.0, D(b)), 5000.0);

      // Strides cover bank counts from 1 up to ax.bcl.max(0).
      final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        final Words wP = ceil(w, mult(2, n));
        final NumBanks numBanks = new NumBanks(n);
        // Bank counts that bcl rejects are skipped and recorded as BCL_NEVER_SATISFIED.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // The phase-one task generates nothing itself. It only returns a closure capturing n, wP,
        // numBanks and gateCount for a worker to run later.
        rvFuts.add(executor.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = newArrList();
            Diag diag = Diag.NEW_EMPTY();

            closures.add(new fn1<Void, Integer>() {
              @Override
              public Void invoke(final Integer tidx) {
                // tidx picks this worker's own aggregator, diag and worst value.
                HashMap<Latency, Aggregator<MM_4R4Ws_S97>> aggr = aggrs.get(tidx);
                Diag diag = diags.get(tidx);
                Object worstPropVal = worstPropVals.get(tidx);

                Object bPVTNow = ax.c.propZeroVal();
                String stride = "";
                if (debug) {
                  stride = summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                  A_MM_4R4Ws_S97.L.debug("Generating one stride for params: " + stride);
                }

                // Each macro uses twice as many base macros as banks; for example, n = 3 gives
                // type1_n = 6.
                int type1_n = n.intValue() * 2;

                HashMap<Latency, List<MacroLike>> type1_s = null;
                if (type1_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> rv =
                      A_MM_4RW_dp_RL_INSTANCE.getMacros(ax.assocFWB_A_MM(f, wP, b, MM_4R4Ws_S97.type1_roles, numBanks));
                  type1_s = rv.rv();
                  // With efopt set, the base map is pruned of worse types, using the running best
                  // value and this worker's worst value.
                  if (efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s,
                            type1_n);
                    type1_s = pair.first();
                    bPVTNow = pair.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  // With no base macros needed, a single null at Latency.ZERO lets the loop below
                  // build exactly one macro.
                  List<MacroLike> list = newArrList(1);
                  list.add(null);
                  type1_s = hashMap(Latency.ZERO, list);
                }

                // An empty base map means this stride adds nothing.
                if (type1_s.size() == 0) {
                  if (trace) A_MM_4R4Ws_S97.L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                }
                if (trace) A_MM_4R4Ws_S97.L.trace("Constructed type1_s " + type1_s.size());

                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {
                    MM_4R4Ws_S97 macro =
                        new MM_4R4Ws_S97(algoRunner, ax, f, w, b, n, wP, numBanks, gateCount, type1,
                            type1_n);
                    // Each base macro yields one candidate, added to this worker's aggregator
                    // together with propFn and the worst-value list with index tidx.
                    addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                  }
                }
                return null;
              }
            });
            return RV.of(closures, diag);
          }
        }));
      }
    }

    // Phase-one results are collected in submission order. get blocks, and a failed task throws
    // ExecutionException up to the caller.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin; with 5 closures and 2 threads, thread 0 runs closures 0, 2
    // and 4, and thread 1 runs closures 1 and 3.
    List<List<fn1<Void, Integer>>> lClosures = newArrList(threadCount);
    int k = 0;
    for (int i = 0; i < threadCount; i++)
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % threadCount;
    }

    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < threadCount; i++) {
      // Each worker passes its own index to every closure it runs, so no two workers share a slot.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);

      futs.add(executor.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }

    // All workers are awaited before merging, so no slot is still being written when it is read.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread aggregators and diags are folded into the single result only after every worker
    // is done.
    for (HashMap<Latency, Aggregator<MM_4R4Ws_S97>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d : diags)
      diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
