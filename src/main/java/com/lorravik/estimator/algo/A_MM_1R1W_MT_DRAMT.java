/*
 * Enumerates candidate MM_1R1W_MT_DRAMT macros for a requested context and memoizes each result
 * per AlgoContext in a cache provided by the runner. For each bank count n and each r from 0 to
 * min(n-1, 2), it derives per-bank words and widths, then combines one macro from A_CM_1R1W1p, r
 * from A_CM_1RW and two from A_CM_1R1W into every possible design. Work runs in two phases on a
 * fresh thread pool: per-n tasks first build closures, one per (r, bP) stride. The closures are
 * then spread over nt workers, and each worker writes only to its own aggregator, diagnostic and
 * worst-value slot. Those slots are merged and grouped by latency at the end.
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

public final class A_MM_1R1W_MT_DRAMT extends AlgoBase<MM_1R1W_MT_DRAMT> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_MT_DRAMT.class);
  /**
   * Both flags are read once when the class loads, so a log level changed at runtime does not
   * alter which debug and trace messages are built here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's AlgoContext, before any config merge; each value holds generated macros
   * per latency together with their diagnostics.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT>>>> mem;

  final private AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
  final private AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  final private AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Builds an instance with no runner, cache or dependent algorithms; getMacros needs all of
   * these.
   */
  public A_MM_1R1W_MT_DRAMT() {
    super();
    mem = null;
    A_CM_1R1W1p_INSTANCE = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1W_MT_DRAMT(final AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner
        .<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT>>>>newCache("A_MM_1R1W_MT_DRAMT",
            false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT>>>>() {
              @Override
              public RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT>>> load(AlgoContext ax) {
                // The loader looks up an AlgoConfig for the mode, a and rdepth; with no config the
                // context is used unchanged.
                AlgoConfig ac =
                    ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                  // A context rejected by the config yields an empty map carrying
                  // ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
                  if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_1R1W_MT_DRAMT>>(),
                      Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  // Generation runs on the merged context, but the result is still stored under
                  // the original key.
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            });
    // Dependent algorithms are looked up by the same names listed as deps in algoProps, one per
    // sub-macro type used in the closures.
    A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R1W_MT_DRAMT";
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.arrList("MT", "PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W1p",
        "A_CM_1RW", "A_CM_1R1W");
    // The three TypeProps follow the order of the three sub-macro types built below: 1R1W1p as
    // BASE, then 1RW and 1R1W.
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1R1W1p", new Roles("BASE")),
        new TypeProps("1RW", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a disallowed context returns its Diag
    // and never fills the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1R1W_MT_DRAMT>>(), allowed);
    // Guava's getUnchecked runs the loader on a miss and wraps a loader exception in an unchecked
    // exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT>>> genMacrosByStriding(final AlgoContext ax) {
    // Each cache miss gets its own pool, which the finally block shuts down whether generation
    // succeeds or throws.
    Utils.Pair<ExecutorService, Integer> pair =
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps checked
      // ones, such as ExecutionException from Future.get, in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1W_MT_DRAMT>>> genMacrosByStriding(final AlgoContext ax,
      final ExecutorService es, final int nt) throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;
    final Utils.fn1<Object, MM_1R1W_MT_DRAMT> propFn =
        ax.c.getPropFn((MM_1R1W_MT_DRAMT) null, true);

    HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // These per-thread lists are filled to size nt before any task starts and are never resized,
    // so each worker can read and update its own index without locking.
    final List<HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      // Each thread's worst value starts at propMaxVal; addToAggr receives this list and the
      // thread index with each new macro.
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rangeFuts = Utils.newLinkedList();
    for (int pass = 0; pass < 1; ++pass) {
      // n counts the data banks plus one, because numBanks, wP and p are all based on n-1. For
      // example, bcl.max(0)=4 gives an upper bound of 5, whose numBanks is 4.
      BankCountStrider n_s = new BankCountStrider(Integer.valueOf(2),
          ArithUtils.add(ax.bcl.max(0), 1));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // Words per bank are w split over n-1 banks, rounded up; w=1000 and n=4 give
        // ceil(1000/3)=334.
        final Words wP = ArithUtils.ceil(w, ArithUtils.sub(n, 1));
        final Bits p = AlgoUtils.MT_BITS(ArithUtils.sub(n, 1));
        final NumBanks numBanks = new NumBanks(new BankCount[] {ArithUtils.sub(n, 1)});
        // A bank count the limit rejects is skipped before any task is submitted and leaves only a
        // BCL_NEVER_SATISFIED diagnostic.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Each task only enumerates the r and bP strides and returns closures; no macro is built
        // until the closures run in the second phase.
        rangeFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            final Diag diag = Diag.NEW_EMPTY();


            // r, the number of 1RW sub-macros, ranges from 0 to min(n-1, 2), so n=2 allows r of
            // only 0 or 1.
            BankCountStrider r_s =
                new BankCountStrider(Integer.valueOf(0), ArithUtils.min(ArithUtils.sub(n, 1), 2));
            RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);
            diag._addAll(r_strides.diag());
            for (final BankCount r : r_strides.rv()) {
              // With w=1000, n=5 and r=1: wP=250, nP=4, and wPP=250*4=1000 words for the type1
              // macro.
              final BankCount nP = ArithUtils.sub(n, r);
              final Words wPP = ArithUtils.mult(wP, nP);

              // The lowest stored width adds check bits for the first matching mode in the order
              // ECC, HEC, QEC, OEC, then parity's single bit; with none of these it is plain b.
              BitsStrider bP_s = new BitsStrider(
                  (ax.ecc.hasECC()) ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                      : (ax.ecc.hasHEC()) ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                          : (ax.ecc.hasQEC()) ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                              : (ax.ecc.hasOEC()) ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b))
                                  .getValue() : (ax.ecc.hasParity()) ? b.getValue() + 1 : b
                                  .getValue());
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP : bP_strides.rv()) {
                closures.add(new Utils.fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer threadIdx) {
                    HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT>> aggr = aggrs.get(threadIdx);
                    Diag diag = diags.get(threadIdx);
                    Object worstPropVal = worstPropVals.get(threadIdx);
                    // bPVTNow builds up a running best value across the three types in order, so
                    // each pruning step takes the types already fixed into account.
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, r, bP, wP, nP, wPP, p, numBanks)
                          .toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    final int type1_n = 1;
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W1p_INSTANCE.getMacros(ax
                          .assocFWB_A_CM(f, wPP, bP, nP, MM_1R1W_MT_DRAMT.type1_roles));
                      type1_s = rv.rv();
                      if (efOpt) {
                        // With efOpt, each fetched map is pruned against this thread's worst
                        // value, the running bPVTNow and the type's count, and the updated running
                        // value is carried forward.
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s,
                                type1_n);
                        type1_s = p.first();
                        bPVTNow = p.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> l = Utils.newArrList(1);
                      l.add(null);
                      type1_s = Utils.hashMap(Latency.ZERO, l);
                    }
                    // An empty map after fetching or pruning ends the stride at once, so no later
                    // type is fetched and nothing is added.
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                    // The type2 count equals r; for r=0 the else branch supplies one null at
                    // Latency.ZERO, so the product below still runs once, with type2 null.
                    final int type2_n = r.intValue();
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // Type2 uses per-bank wP words and width bP, while type1 used the combined
                      // wPP words over nP banks.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax
                          .assocFWB_A_CM(f, wP, bP, MM_1R1W_MT_DRAMT.type2_roles));
                      type2_s = rv.rv();
                      if (efOpt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s,
                                type2_n);
                        type2_s = p.first();
                        bPVTNow = p.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> l = Utils.newArrList(1);
                      l.add(null);
                      type2_s = Utils.hashMap(Latency.ZERO, l);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type2_s " + type2_s.size());

                    final int type3_n = 2;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax
                          .assocFWB_A_CM(f, wP, p, MM_1R1W_MT_DRAMT.type3_roles));
                      type3_s = rv.rv();
                      if (efOpt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s,
                                type3_n);
                        type3_s = p.first();
                        bPVTNow = p.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> l = Utils.newArrList(1);
                      l.add(null);
                      type3_s = Utils.hashMap(Latency.ZERO, l);
                    }
                    if (type3_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type3_s " + type3_s.size());

                    // Every macro of every latency in each type is combined; 3, 2 and 4 candidates
                    // give 3*2*4=24 designs for this stride.
                    for (List<MacroLike> type1_l : type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values()) {
                          for (MacroLike type2 : type2_l) {
                            for (List<MacroLike> type3_l : type3_s.values()) {
                              for (MacroLike type3 : type3_l) {
                                MM_1R1W_MT_DRAMT m =
                                    new MM_1R1W_MT_DRAMT(algoRunner, ax, f, w, b, n, r, bP, wP, nP,
                                        wPP, p, numBanks, type1, type1_n, type2, type2_n, type3,
                                        type3_n);
                                // addToAggr is given this thread's aggregator and index, so
                                // workers never write to the same map.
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
              }
            }
            return RV.of(closures, diag);
          }
        }));
      }
    }
    // Futures are waited on in submission order; a failed task shows up here as an
    // ExecutionException, which ends generation.
    final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = rangeFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      // A second get on a completed future returns the same result at once.
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Closure i goes to worker i % nt; with 5 closures and nt=2, worker 0 runs 0, 2 and 4, and
    // worker 1 runs 1 and 3.
    int k = 0;
    for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; ++i) {
      // Exactly one task is submitted per index, so no two threads ever share a per-thread slot.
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
    // Every worker must finish before merging, because the per-thread aggregators are read right
    // after this loop.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread results are folded into the single aggregator only after all writers have
    // stopped.
    for (HashMap<Latency, Aggregator<MM_1R1W_MT_DRAMT>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    // aggrsToRes turns the merged aggregator and the combined diagnostics into the latency-keyed
    // result that the cache stores.
    return aggrsToRes(aggr, diag);
  }
}
