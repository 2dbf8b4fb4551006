/*
 * Builds candidate MM_4R16W1p_P502 macros for an AlgoContext by striding over bank counts,
 * per-bank word arrays and widened bit widths, and places each candidate on base 1R1W macro arrays
 * from the A_CM_1R1W algorithm. Results are cached per context, and the cache loader applies any
 * mode config filter or merge before generating. Generation runs in two phases on one thread pool.
 * First, one task per accepted bank count expands its word and bit strides into closures. Then
 * those closures are dealt round-robin to nt workers, each filling its own aggregator, diag and
 * worst-value slot, and the slots are merged into one latency-keyed result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;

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

public final class A_MM_4R16W1p_P502
    extends AlgoBase<MM_4R16W1p_P502> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4R16W1p_P502.class);

  /**
   * Both flags are read once when the class loads, so a log level changed later does not switch
   * the guarded logging on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Per-context memo of finished results; a miss runs the loader, which does the config check and
   * then the full striding generation.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R16W1p_P502>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the base algorithm null, so only algoProps works on an instance built
   * this way.
   */
  public A_MM_4R16W1p_P502() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_4R16W1p_P502(AlgoRunner algoRunner) {
    super(algoRunner);
    // When a mode config exists and rejects the context, an empty map tagged ALGO_CONFIG_FILTERED
    // is cached without any striding. Otherwise the config is merged into the context before
    // generation, but the entry stays keyed by the caller's original context.
    mem = this.algoRunner.newCache("A_MM_4R16W1p_P502", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R16W1p_P502>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_4R16W1p_P502>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    // Looked up once here because every closure calls it for base macros; it matches the single
    // dependency declared in algoProps.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R16W1p_P502";
    PortCapability pc = PortCapability.portCap("4R16W1p");
    List<String> tags = arrList("PSEUDO");
    List<String> deps = arrList("A_CM_1R1W");
    List<TypeProps> typeProps = arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R16W1p_P502>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a disallowed context returns its diag
    // and never creates a cache entry.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return this.mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_4R16W1p_P502>>> genMacrosByStriding(AlgoContext ax) {
    // Each cache miss gets its own pool. The finally block shuts it down on success or failure,
    // and checked exceptions from the futures are rethrown unchecked so they pass through
    // getUnchecked.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4R16W1p_P502>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4R16W1p_P502>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt)
    throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;

    boolean efopt = ax.efopt;

    // Property function handed to every addToAggr call to rank candidates within each latency.
    fn1<Object, MM_4R16W1p_P502> propFn = ax.c.getPropFn((MM_4R16W1p_P502) null, true); // TODO: Avoid null
    HashMap<Latency, Aggregator<MM_4R16W1p_P502>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Each worker index owns one aggregator, one diag and one worst-value slot, so concurrent
    // closures never write the same map. Worst values start at propMaxVal.
    List<HashMap<Latency, Aggregator<MM_4R16W1p_P502>>> aggrs = newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }

    List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }

    List<Object> worstPropVals = newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }
    List<fn1<Void, Integer>> closures = newArrList();

    List<Future<RV<List<fn1<Void, Integer>>>>> outerFuts = newLinkedList();

    // Runs exactly once.
    for (int rep = 0; rep < 1; rep++) {

      /* For loop over number of banks */
      BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (BankCount n : n_strides.rv()) {

        // Filter by number of banks required
        NumBanks numBanks = new NumBanks(n);
        // Rejected counts add a diag and are skipped. Accepted ones get a gate estimate of
        // 1.3*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf). For example, n=4,
        // b=32 and D(f)=1000 give 1.3*5749.29 ≈ 7474.07.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Estimated gate count
        Double gateCount = ArithUtils.mult(
                                           1.3,
                                           ArithUtils.add(
                                                          ArithUtils.add(
                                                                         ArithUtils.add(
                                                                                        ArithUtils.add(
                                                                                                       1535.1794,
                                                                                                       ArithUtils.mult(
                                                                                                                       36.50803,
                                                                                                                       (D(n)))),
                                                                                        ArithUtils.mult(
                                                                                                        60.721119,
                                                                                                        D(b))),
                                                                         ArithUtils.mult(
                                                                                         ArithUtils.mult(
                                                                                                         1.21992,
                                                                                                         D(n)),
                                                                                         D(b))),
                                                          ArithUtils.mult(
                                                                          ArithUtils.mult(
                                                                                          0.061526589,
                                                                                          D(b)),
                                                                          D(f))));

        /* For loop over number of words */
        Future<RV<List<fn1<Void, Integer>>>> fut =
          es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
              @Override
              public RV<List<fn1<Void, Integer>>> call() {
                List<fn1<Void, Integer>> closures = newArrList();
                Diag diag = Diag.NEW_EMPTY();

                // Runs in the pool: enumerates word arrays for n banks and total words w, then bit
                // widths, and returns closures rather than macros so the heavy work can be spread
                // over workers later.
                WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                diag._addAll(ws_strides.diag());
                for (WordsArray ws : ws_strides.rv()) {

                  // The largest per-bank word count in the array is the one stored on each macro.
                  Words wP = ws.max();  // TODO: What to do take max for words?

                  // Bit-width - here ECC
                  BitsStrider bP_s =
                    (ax.ecc.hasECC())
                    ? new BitsStrider(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue())
                    : ((ax.ecc.hasHEC())
                       ? new BitsStrider(ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue())
                       : ((ax.ecc.hasQEC())
                          ? new BitsStrider(ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue())
                          : ((ax.ecc.hasOEC())
                             ? new BitsStrider(ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue())
                             : ((ax.ecc.hasParity())
                                ? new BitsStrider(b.getValue() + 1)
                                : new BitsStrider(b.getValue())))));

                  // The strider starts from b widened by the first matching protection scheme,
                  // checked in the order ECC, HEC, QEC, OEC, then parity with one extra bit, else
                  // b unchanged; for example, parity with b=32 builds it from 33.
                  RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                  diag._addAll(bP_strides.diag());
                  for (Bits bP : bP_strides.rv()) {

                    // Each closure captures one (n, ws, bP) combination and does nothing until a
                    // worker invokes it with that worker's index.
                    closures.add(new fn1<Void, Integer>() {
                        @Override
                        public Void invoke(Integer tIdx) {
                          // All mutable state is taken from the worker's own slot, which is what
                          // makes the later merge the only point where threads combine results.
                          HashMap<Latency, Aggregator<MM_4R16W1p_P502>> aggr = aggrs.get(tIdx);
                          Diag diag = diags.get(tIdx);
                          Object worstPropVal = worstPropVals.get(tIdx);

                          // Best value so far for this stride; it starts at propZeroVal and only
                          // changes when efopt pruning runs.
                          Object bPVTNow = ax.c.propZeroVal();

                          String stride = "";
                          // The summary string is only built under debug, so trace messages show
                          // an empty stride otherwise.
                          if (debug) {
                            stride = summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                            L.debug("Generating one stride for params: " + stride);
                          }

                          int type1_n = 1;
                          HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                          if (type1_n != 0) {   // Base macro
                            // Requests 1R1W macro arrays for this frequency, word array, widened
                            // width and base role. With efopt, entries that cannot beat this
                            // worker's worst value are removed and the best value is updated.
                            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_4R16W1p_P502.type1_roles));
                            type1_s = rv.rv();
                            if (efopt) {
                              Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                              type1_s = p1.first();
                              bPVTNow = p1.second();
                            }
                            diag._addAll(rv.diag());

                          } else {      // No macros
                            List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                            l.add(null);

                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),
                                                    l);
                          }

                          // No base arrays means no macro for this stride; the closure simply
                          // ends.
                          if (type1_s.size() == 0) {
                            if (trace) {
                              L.trace("Constructed 0 new macros for stride " + stride);
                            }
                            return null;
                          }
                          if (trace) {
                            L.trace("Constructed type1_s " + type1_s.size());
                          }
                          for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                            for (MacroArray<MacroLike> type1 : type1_l) {
                              // One macro is built per base array across all latency groups.
                              // addToAggr gets the whole worstPropVals list plus tIdx, so only
                              // this worker's slot is consulted.
                              MM_4R16W1p_P502 m = new MM_4R16W1p_P502(algoRunner, ax,
                                                                      f, w, b,
                                                                      n, ws, bP, wP,
                                                                      numBanks, gateCount,
                                                                      type1, type1_n);
                              addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
                            }
                          }
                          return null;
                        }
                      });
                  }
                }
                return RV.of(closures, diag);
              }
            });
          outerFuts.add(fut);
      }
    }

    // Waits for the first phase in submission order and removes each future. A failed task
    // surfaces here as an ExecutionException, before any closure has run.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = outerFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Round-robin split: with nt=3 and 7 closures, worker 0 gets 0, 3 and 6, worker 1 gets 1 and
    // 4, and worker 2 gets 2 and 5.
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // The loop index is copied so the Callable captures a fixed worker index, which then selects
      // that worker's slots inside every closure it runs.
      int tidx = i;
      List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
          @Override
          public Void call() {
            for (fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
    }
    // Every worker must finish before the merge below, since the per-worker aggregators are still
    // being mutated until then.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Folds each worker's per-latency aggregator into the single result aggregator.
    for (HashMap<Latency, Aggregator<MM_4R16W1p_P502>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }

}
