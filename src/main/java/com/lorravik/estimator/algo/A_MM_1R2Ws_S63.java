/*
 * Builds 1R2Ws macros from 1R1W base macros supplied by the A_CM_1R1W algorithm, and caches each
 * result per AlgoContext. getMacros checks algoRunner.isAllowed and then reads the cache. On a
 * miss, the loader applies any mode-specific AlgoConfig and calls genMacrosByStriding. That method
 * runs in two parallel phases on its own thread pool. First, one task per accepted bank count only
 * builds a closure. Then the closures are dealt round-robin into nt lists, and each list runs on
 * one worker that writes only to its own aggregator, diag and worst-property slot. The per-slot
 * results are merged after every worker has finished.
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

/**
 * Generates 1R2Ws macros from 1R1W base macros (role BASE) by striding over the bank count; each
 * bank count n uses 2n base macros.
 */
public final class A_MM_1R2Ws_S63 extends AlgoBase<MM_1R2Ws_S63> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R2Ws_S63.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Set only by the AlgoRunner constructor; getMacros reads from it, so an instance from the
   * no-argument constructor cannot serve getMacros.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2Ws_S63>>>> mem;

  public A_MM_1R2Ws_S63() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R2Ws_S63(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_1R2Ws_S63", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2Ws_S63>>>>() {
          @Override public RV<HashMap<Latency, List<MM_1R2Ws_S63>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A context the config rejects gets an empty map with ALGO_CONFIG_FILTERED, and the
              // cache stores that result under the original key like any other.
              if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(),
                  Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              // The merged context replaces ax for generation only; the cache key is still the
              // context that was passed in.
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // Looked up once per instance and shared by every closure that fetches base macros.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_1R2Ws_S63";
    PortCapability pc = PortCapability.portCap("1R2Ws");
    List<String> tags = Utils.arrList("SEQ");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_1R2Ws_S63>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // A disallowed context returns before the cache is touched, so nothing is stored for it.
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }

  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Strides the bank count n from 1 up to the bank-count limit. For each n, 2n base 1R1W macros
   * are used, each holding ceil(w / 2n) words.
   */
  private RV<HashMap<Latency, List<MM_1R2Ws_S63>>> genMacrosByStriding(final AlgoContext ax) {
    // A fresh pool per cache miss; nt sets how many per-thread slots and worker lists are created
    // below.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R2Ws_S63>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Guava wraps checked exceptions, such as the ExecutionException from a failed task's
      // fut.get(), in a RuntimeException, and rethrows unchecked ones unchanged.
      throw Throwables.propagate(e);
    } finally {
      // Runs on both success and failure, so no pool outlives the call.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R2Ws_S63>>> genMacrosByStriding(final AlgoContext ax,
      final ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final Utils.fn1<Object, MM_1R2Ws_S63> propFn = ax.c.getPropFn((MM_1R2Ws_S63) null, true);
    final HashMap<Latency, Aggregator<MM_1R2Ws_S63>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // One aggregator per worker index, so workers never write to a shared map; all of them are
    // merged into aggr after both phases.
    final List<HashMap<Latency, Aggregator<MM_1R2Ws_S63>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1R2Ws_S63>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }
    // Each slot starts at propMaxVal and is passed, with its index, to addToAggr and to the efopt
    // pruning.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

    for (int rep = 0; rep < 1; ++rep) {
      // 10 times AlgoUtils.D(b) plus 5000; a value of 64 from D(b) gives 5640.
      final Double gateCount = ArithUtils //
          .add(ArithUtils.mult(Double.valueOf(10.0), AlgoUtils.D(b)), Double.valueOf(5000.0));

      // Bank counts run from 1 up to ax.bcl.max(0); the strider factory decides which values in
      // that range are produced.
      BankCountStrider nStrider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0/*ZERO*/));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {
        // Each of the 2n base macros holds ceil(w / 2n) words. For w = 1000 and n = 3, that is 6
        // macros of 167 words, 1002 in total.
        final Words wP = ArithUtils.ceil(w, ArithUtils.mult(Integer.valueOf(2), n));
        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
        // A bank count that the limit rejects is skipped, with BCL_NEVER_SATISFIED added to the
        // diagnostics.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }


        // This phase-one task only wraps the work in a closure that captures n, wP, numBanks and
        // gateCount; base macros are fetched when the closure runs in phase two.
        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            closures.add(new Utils.fn1<Void, Integer>() {
              @Override public Void invoke(Integer tidx) {
                // tidx selects this worker's private state. Each index is handled by exactly one
                // phase-two task, which runs its closures one after another.
                HashMap<Latency, Aggregator<MM_1R2Ws_S63>> aggr = aggrs.get(tidx);
                Diag diag = diags.get(tidx);
                Object worstPropVal = worstPropVals.get(tidx);

                // Starts at propZeroVal and is updated only when efopt pruning runs.
                Object bPvtNow = ax.c.propZeroVal();
                // The summary string is built only with debug logging on, to avoid the cost
                // otherwise.
                String stride = "";
                if (debug) {
                  stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                /*******
                 * type1. size : (2n).
                 ******/
                int type1_n = n.intValue() * 2;
                HashMap<Latency, List<MacroLike>> type1_s = null;
                // A zero count skips the fetch and uses a one-element list holding null under
                // Latency.ZERO, so the loop below still builds exactly one macro, with a null
                // type1.
                if (type1_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> rv = //
                      A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, b,
                          MM_1R2Ws_S63.type1_roles));
                  type1_s = rv.rv();
                  if (efopt) {
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1;
                    // Prunes type1_s against this worker's worstPropVal for 2n copies and returns
                    // the filtered map together with a new bPvtNow.
                    p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal,
                        type1_s, type1_n);
                    type1_s = p1.first();
                    bPvtNow = p1.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> singleton = Utils.newArrList(1);
                  singleton.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, singleton);
                }
                // No base macros, or all of them pruned, means this bank count yields nothing.
                if (type1_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if (trace) {
                  L.trace("Constructed type1_s " + type1_s.size());
                }

                // Builds one 1R2Ws macro per base macro across all latencies, each added to this
                // worker's aggregator.
                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {
                    MM_1R2Ws_S63 m = new MM_1R2Ws_S63(algoRunner, ax, f, w, b, n, wP,
                        numBanks, gateCount, type1, type1_n);
                    AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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

    // Waits for phase one in submission order. A failed task makes fut.get() throw, and that
    // exception is propagated at the catch above.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    // Round-robin: closure i goes to list i % nt. For example, 10 closures with nt = 4 give lists
    // of sizes 3, 3, 2 and 2.
    for (final Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs2 = Utils.newLinkedList();

    // One task per list, with index i as its tidx, so each per-thread slot is written by only one
    // thread.
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Merging below must wait until every worker is done; a worker failure surfaces here through
    // fut.get().
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Safe to read the per-thread maps now, since every phase-two task has finished.
    for (HashMap<Latency, Aggregator<MM_1R2Ws_S63>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }

}
