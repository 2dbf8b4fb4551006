/*
 * Builds 12R12W1p macros on top of 1R1W base macro arrays from A_CM_1R1W, and memoizes the result
 * per AlgoContext in a runner-made cache. A cache miss applies any mode-config filter and then
 * strides in two phases on one thread pool. In the first phase, one task per accepted bank count
 * strides word arrays and bit widths, returning closures without building macros. In the second
 * phase, the closures are dealt round-robin to nt worker tasks. Each worker passes its index so
 * that it uses only its own aggregator, diag and worst-property slot, and these are merged once
 * all workers finish.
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

public final class A_MM_12R12W1p_P504 extends AlgoBase<MM_12R12W1p_P504> {

  private static final Logger L = LoggerFactory
      .getLogger(A_MM_12R12W1p_P504.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memo of finished results keyed by the context passed to getMacros, not by any context merged
   * inside the loader.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_12R12W1p_P504>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and base-algorithm reference null; only the runner-taking constructor
   * prepares them for getMacros.
   */
  public A_MM_12R12W1p_P504() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }
  
  public A_MM_12R12W1p_P504(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_12R12W1p_P504", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_12R12W1p_P504>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_12R12W1p_P504>>> load(AlgoContext ax) {
            //load macros from a list of specific families if specified in the mode config file
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            // With no config the context is used as given; a config that rejects the context
            // yields an empty map carrying ALGO_CONFIG_FILTERED, which is then cached like any
            // other result.
            if (ac != null) {
              if (ac.algoContextOk(ax)) {
                ax = ac.mergedAlgoContext(ax);
              } else {
                //skip this algorithm
                return RV.of(new HashMap<Latency, List<MM_12R12W1p_P504>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
            }
            
            return genMacrosByStriding(ax);
          }
        });
    // Resolved once here and reused by every stride closure.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_12R12W1p_P504";
    PortCapability pc = PortCapability.portCap("12R12W1p");
    List<String> tags = Utils.arrList("PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    // Declares one 1R1W type in the BASE role, matching the base arrays requested from A_CM_1R1W.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W",
        new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_12R12W1p_P504>>> getMacros(final AlgoContext ax) {
    // The permission check runs before the cache lookup, so a refused context never touches or
    // fills the cache.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_12R12W1p_P504>>(), allowed);
    }

    // getUnchecked runs the loader on a miss and rethrows loader failures as unchecked exceptions.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_12R12W1p_P504>>> genMacrosByStriding(final AlgoContext ax) {
    //use a thread pool to stride out
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    // nt is the number of worker slots, and every per-thread list below is sized to it.
    final int nt = pair.second();

    try {
      final RV<HashMap<Latency, List<MM_12R12W1p_P504>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones, while
      // the finally block shuts the pool down on both paths.
      throw Throwables.propagate(e);
    } finally {
      //tear down the thread pool.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_12R12W1p_P504>>> genMacrosByStriding(final AlgoContext ax,
      final ExecutorService es, final int nt) throws Exception {
    
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final Utils.fn1<Object, MM_12R12W1p_P504> propFn = ax.c.getPropFn((MM_12R12W1p_P504) null, true);

    final HashMap<Latency, Aggregator<MM_12R12W1p_P504>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    //one for each thread
    final List<HashMap<Latency, Aggregator<MM_12R12W1p_P504>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      aggrs.add(new HashMap<Latency, Aggregator<MM_12R12W1p_P504>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each thread's worst property value starts at propMaxVal and is passed to addToAggr with the
    // thread index.
    for (int i = 0; i < nt; i++)
      worstPropVals.add(ax.c.propMaxVal());

    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    // The loop body runs exactly once.
    for (int __ = 0; __ < 1; __++) {
      final BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

        for (final BankCount n : n_strides.rv()) {
          final NumBanks numBanks = new NumBanks(n);
          // A bank count the limit rejects is recorded as BCL_NEVER_SATISFIED and gets no task.
          if (!ax.bcl.accepts(numBanks)) {
              diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
              continue;
          }

              /*
               1.3*(1535.1794 + 36.50803*n + 60.721119*b + 1.21992*n*b +
                  0.061526589*f*b)*/
              final Double gateCount = ArithUtils.mult(1.3,
                  ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                      ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                      ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                      ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                      ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

              // gateCount depends only on n, b and f, so it is computed once per bank count. For
              // example, with D(n)=4, D(b)=32 and D(f)=1000, the sum is
              // 1535.1794+146.03212+1943.075808+156.15744+1968.850848=5749.295616, and times 1.3
              // gives about 7474.08.
              strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                @Override
                public RV<List<Utils.fn1<Void, Integer>>> call() {
                  final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                  Diag diag = Diag.NEW_EMPTY();

                  // Word arrays are strided for this bank count; wP below is the largest entry of
                  // each array.
                  final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                  final RV<List<WordsArray>> ws_strides = algoRunner
                      .getStriderFactory().getAllStrides(ws_s);
                  diag._addAll(ws_strides.diag());
                  for (final WordsArray ws : ws_strides.rv()) {
                    final Words wP = ws.max();

                    // The bit width is b plus extra bits for the first enabled mode in the order
                    // ECC, HEC, QEC, OEC, parity; parity adds one, so b=32 gives 33, and with none
                    // enabled the width is b.
                    final BitsStrider bP_s = new BitsStrider(Integer.valueOf
                        (ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                            : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                            : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                            : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                            : ax.ecc.hasParity() ? b.getValue() + 1
                            : b.getValue()));

                    final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory()
                        .getAllStrides(bP_s);
                    diag._addAll(bP_strides.diag());
                    for (final Bits bP : bP_strides.rv()) {
                      // One closure per word-array and bit-width pair; it runs later in phase two,
                      // not inside this task.
                      closures.add(new Utils.fn1<Void, Integer>() {
                        @Override
                        public Void invoke(Integer tidx) {
                          // tidx picks this worker's own aggregator, so no locking is needed.
                          final HashMap<Latency, Aggregator<MM_12R12W1p_P504>> aggr =
                              aggrs.get(tidx);

                          final Diag diag = diags.get(tidx);

                          Object worstPropVal = worstPropVals.get(tidx);
                          Object bPVTNow = ax.c.propZeroVal();

                          // The stride summary is only built when debug logging is on.
                          String stride = "";
                          if (debug) {
                            stride = Utils.summaries(f, w, b, n, ws, bP,
                                wP, numBanks, gateCount).toString();
                            L.debug("Generating one stride for params: "
                                + stride);
                          }

                          final int type1_n = 1;
                          HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s;
                          if (type1_n != 0) {
                            // Base 1R1W arrays for this frequency, word array and widened bit
                            // width come back grouped by lists of latencies.
                            final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                                A_CM_1R1W_INSTANCE.getMacroArrays(
                                    ax.assocFWB_A_CM(f, ws, bP, MM_12R12W1p_P504.type1_roles));
                            type1_s = rv.rv();
                            // With efopt set, base arrays are pruned against this thread's worst
                            // property value, and the best value found is kept in bPVTNow.
                            if (efopt) {
                              Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p
                                  = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                                      worstPropVal, type1_s, type1_n);
                              type1_s = p.first();
                              bPVTNow = p.second();
                            }
                            diag._addAll(rv.diag());
                          } else {
                            final List<MacroArray<MacroLike>> initial =
                                Utils.<MacroArray<MacroLike>> newArrList(1);
                            initial.add(null);
                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), initial);
                          }
                          // No base arrays means no macros for this stride, so the closure ends
                          // without touching the aggregator.
                          if (type1_s.size() == 0) {
                            if (trace) {
                              L.trace("Constructed 0 new macros for stride "
                                  + stride);
                            }
                            return null;
                          } else
                            if (trace)
                              L.trace("Constructed type1_s " + type1_s.size());

                          // One macro is built for each base array under every latency key, and
                          // the full context values f, w and b are stored beside the stride
                          // values.
                          for (List<MacroArray<MacroLike>> type1_l : type1_s
                              .values())
                            for (MacroArray<MacroLike> type1 : type1_l) {
                                  //add the macro
                                  final MM_12R12W1p_P504 macro = new MM_12R12W1p_P504(
                                      algoRunner, ax, f, w, b, n, ws, bP, wP,
                                      numBanks, gateCount,
                                      type1, type1_n
                                      );

                                  addToAggr(ax, aggr, macro, propFn,
                                      worstPropVals, tidx);
                          }
                          return null;
                        }
                      });
                    }
                  }
                  // The task returns its closures and its stride diagnostics, which the caller
                  // collects below.
                  return RV.of(closures, diag);
                }
              }));
            }
          }

    // The futures are drained in submission order; get blocks, and a failed task's exception is
    // rethrown as an ExecutionException.
    final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
        }

    // Closures are dealt round-robin, with closure i going to list i mod nt; for example, 10
    // closures and nt=4 give lists of 3, 3, 2 and 2.
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++)
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
      }

    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // The index is copied into a final local so that each submitted task captures its own slot.
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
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

    // All workers must finish before any per-thread aggregator is read, and a worker failure
    // surfaces here.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      final Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    
    //aggregate the thread local ones
    for (final HashMap<Latency, Aggregator<MM_12R12W1p_P504>> a : aggrs)
      addToAggr(ax, aggr, a);

    // Per-thread diagnostics are appended after the per-thread aggregators have been merged into
    // aggr.
    for (Diag d : diags)
      diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
