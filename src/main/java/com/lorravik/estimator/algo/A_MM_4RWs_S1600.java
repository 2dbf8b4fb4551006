/*
 * Builds MM_4RWs_S1600 macros from A_CM_2RW base macros, with one stride per bank count. getMacros
 * checks the runner's permission and then reads a cache whose loader applies any mode-specific
 * AlgoConfig before calling genMacrosByStriding. That method works in two phases on a private
 * thread pool. First, each accepted bank count is turned into a closure. Then the closures are
 * shared round-robin across nt workers, and each worker writes only to its own slot of the
 * per-thread aggregator, diagnostic and worst-value lists. Once every worker has finished, those
 * slots are merged into one result.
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
 * Implementation of the following construction:
 * a: 2RW base
 * b: striped
 */
public final class A_MM_4RWs_S1600 extends AlgoBase<MM_4RWs_S1600> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4RWs_S1600.class);
  private final static boolean trace = L.isTraceEnabled();
  private final static boolean debug = L.isDebugEnabled();

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4RWs_S1600>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  /**
   * Leaves both the cache and the base-macro instance null, so only the AlgoRunner constructor
   * sets up what getMacros and the loader use.
   */
  public A_MM_4RWs_S1600() { mem = null; A_CM_2RW_INSTANCE = null; }
  
  public A_MM_4RWs_S1600(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_4RWs_S1600>>>> newCache(
        "A_MM_4RWs_S1600",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4RWs_S1600>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_4RWs_S1600>>> load(AlgoContext ax) {
            // The loader rejects contexts the config filters out with an empty map and
            // ALGO_CONFIG_FILTERED, which is also cached; accepted contexts are merged with the
            // config before generation.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_4RWs_S1600>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
    });
    // The loader reads this field only when a load runs, which is after construction, so it is
    // assigned after the cache is built.
    this.A_CM_2RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2RW");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_4RWs_S1600";
    final PortCapability pc = PortCapability.portCap("4RWs");
    final List<String> tags = Utils.arrList("SEQ");
    final List<String> deps = Utils.arrList("A_CM_2RW");
    final List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("2RW", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4RWs_S1600>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // Any diagnostic from isAllowed blocks generation, and the caller gets an empty map carrying
    // that diagnostic without touching the cache.
    if (!allowed.hasNothing()) {
      return RV.of(
          new HashMap<Latency, List<MM_4RWs_S1600>>(),
          allowed
          );
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_4RWs_S1600>>> genMacrosByStriding(AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4RWs_S1600>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate rethrows checked exceptions as unchecked ones so the CacheLoader can
      // pass failures from task futures on to the caller.
      throw Throwables.propagate(e);
    } finally {
      // The pool is shut down on both the success and the failure path, so each load leaves no
      // worker threads running.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4RWs_S1600>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt)
      throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // propFn and the per-thread worst values seeded with propMaxVal below are what addToAggr uses
    // to rank macros in each worker's aggregator.
    final Utils.fn1<Object, MM_4RWs_S1600>propFn = ax.c.<MM_4RWs_S1600>getPropFn((MM_4RWs_S1600)null, true);
    final HashMap<Latency, Aggregator<MM_4RWs_S1600>> aggr = Utils.<Latency, Aggregator<MM_4RWs_S1600>>newHashMap();
    final Diag diag = Diag.<MM_4RWs_S1600>NEW_EMPTY();
    // Each list has one entry per worker index, and a closure touches only the entry for the tidx
    // it is run with, so workers never share an aggregator or Diag.
    final List<HashMap<Latency, Aggregator<MM_4RWs_S1600>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_4RWs_S1600>>>newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_4RWs_S1600>>());
    final List<Diag> diags = Utils.<Diag>newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.<MM_4RWs_S1600>NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.<MM_4RWs_S1600>propMaxVal());

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futures = Utils.<Future<RV<List<Utils.fn1<Void, Integer>>>>>newLinkedList();
    for (int pass = 0; pass < 1; pass++) {
      final Double gateCount =
        ArithUtils.add(
            ArithUtils.mult(Double.valueOf(10.0), AlgoUtils.D(b)),
            Double.valueOf(5000.0));
      // Bank counts run from 1 up to the limit's max, with 0 passed to max.
      BankCountStrider nStrider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for (final BankCount n : nStrides.rv()) {
        // wP is the word count for each base macro, derived with ArithUtils.ceil from w and 2*n,
        // where n is the bank count.
        final Words wP = ArithUtils.ceil(w, ArithUtils.mult(Integer.valueOf(2), n));
        final NumBanks numBanks = new NumBanks(n);
        // Strides the bank-count limit rejects only add BCL_NEVER_SATISFIED and never submit a
        // task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // These tasks only build closures; the base-macro lookup and macro construction happen
        // later, when a worker invokes the closure.
        futures.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>> () {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>>newArrList();
            Diag diag = Diag.<MM_4RWs_S1600>NEW_EMPTY();

            closures.add(new Utils.fn1<Void, Integer>() {
              @Override
              public Void invoke(Integer tidx) {
                HashMap<Latency, Aggregator<MM_4RWs_S1600>> aggr = aggrs.get(tidx);
                Diag diag = diags.get(tidx);
                Object worstPropVal = worstPropVals.get(tidx);

                Object bPVTNow = ax.c.propZeroVal();

                String stride = "";
                if (debug) {
                  stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                //--> 0. Calc the logical type dimensions
                final int type1_n = n.intValue() * 2;
                //--> 1. Construct the CM_2RW base macros
                HashMap<Latency, List<MacroLike>> type1_s = null;
                // When type1_n is 0, a single null entry under Latency.ZERO lets the loop below
                // still build one macro.
                if (type1_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> rv =
                      A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, b, MM_4RWs_S1600.type1_roles));
                  type1_s = rv.rv();
                  // With efopt set, the base map is replaced by the one
                  // removeWorserTypesNCalcBestPropVal returns, and bPVTNow is replaced by its
                  // second value.
                  if (efopt) {
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                    type1_s = pair1.first();
                    bPVTNow = pair1.second();
                  }
                  // Base-macro diagnostics go to this worker's Diag from diags, not to the
                  // task-level Diag.
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                  list.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, list);
                }
                // if there are no base macros, skip this stride.
                if (type1_s.size() == 0) {
                  if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                  return null;
                }
                if (trace) {
                  L.trace("Constructed type1_s " + type1_s.size());
                }
                //--> 2: build one macro per base macro
                for (List<MacroLike> type1_l : type1_s.values())
                  for (MacroLike type1 : type1_l) {
                    // One macro is built per base macro across all latencies and added to this
                    // worker's aggregator only.
                    MM_4RWs_S1600 m = new MM_4RWs_S1600(
                        algoRunner, ax, f, w, b,
                        n, wP, numBanks, gateCount,
                        type1, type1_n
                        );
                    addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                  }
                return null;
              }
            });
            return RV.<List<Utils.fn1<Void, Integer>>>of(closures, diag);
          }
        }));
      }
    }

    for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futures.iterator(); iter.hasNext(); ) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      // fut.get() waits for each task and rethrows its failure as ExecutionException, which aborts
      // the whole load.
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // now run the closures in round robin fashion in parallel;
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.<List<Utils.fn1<Void, Integer>>>newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    // Closures are dealt out in turn: with nt = 2 and five closures, worker 0 runs closures 0, 2
    // and 4 and worker 1 runs closures 1 and 3.
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    for (int i = 0; i < nt; i++) {
      // tidx ties every closure in this worker's list to the same per-thread slots.
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void> () {
        @Override
        public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before the per-thread maps below are read, or the merged result
    // would miss macros.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // The per-thread aggregators and diagnostics are merged into aggr and diag only after all
    // workers are done.
    for (HashMap<Latency, Aggregator<MM_4RWs_S1600>> a : aggrs) addToAggr(ax, aggr, a);
    for (Diag d : diags) diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
