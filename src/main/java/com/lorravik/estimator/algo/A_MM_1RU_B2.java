/*
 * Builds candidate MM_1RU_B2 macros for an AlgoContext by striding bank counts and padded bit
 * widths, each stride wrapping sub-macros fetched from the A_CM_1R1W algorithm. getMacros checks
 * the context with the runner, then serves results from a per-context cache whose loader applies
 * any ModeConfig filter and calls genMacrosByStriding. That work runs on a fresh thread pool in
 * two phases. First, one task per bank count builds a closure for each bit stride. Then the
 * closures are dealt round-robin to nt workers, and each worker fills its own aggregator, diag and
 * worst-value slot, which are merged into one latency-keyed result at the end.
 */
package com.lorravik.estimator.algo;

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

public final class A_MM_1RU_B2 extends AlgoBase<MM_1RU_B2> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1RU_B2.class);
  /**
   * Both flags are read once when the class loads, so later log level changes do not switch trace
   * or debug output for this class.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Generated macros cached per AlgoContext; a miss runs the loader set up in the runner
   * constructor.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RU_B2>>>> mem;
  /**
   * Dependency algorithm supplying the sub-macros that every stride wraps, looked up from the
   * runner by name.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * getMacros needs the AlgoRunner constructor, since this one leaves mem null.
   */
  public A_MM_1RU_B2() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1RU_B2(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem =
        this.algoRunner.newCache(
            A_MM_1RU_B2.class.getSimpleName(),
            false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RU_B2>>>>() {
              @Override
              public RV<HashMap<Latency, List<MM_1RU_B2>>> load(AlgoContext ax) {
                // When ModeConfig has a config for this mode, algorithm name and read depth, a
                // rejected context yields an empty map carrying ALGO_CONFIG_FILTERED. An accepted
                // context is replaced by the merged one before generation, and with no config the
                // context is used as given.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                  if (!ac.algoContextOk(ax)) {
                    return RV.of(new HashMap<Latency, List<MM_1RU_B2>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  }
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            });
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_1RU_B2.class.getSimpleName();
    PortCapability pc = PortCapability.portCap("1RU");
    List<String> tags = Utils.arrList("BASE");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1RU_B2>>> getMacros(AlgoContext ax) {
    // Rejections from isAllowed return before the cache is consulted, so they are never stored and
    // are checked again on each call.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1RU_B2>>(), allowed);
    return this.mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1RU_B2>>> genMacrosByStriding(AlgoContext ax) {
    // Each generation gets its own pool and thread count nt. The finally block shuts the pool down
    // whether generation succeeds or throws, and checked exceptions are rethrown unchecked through
    // Throwables.propagate.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1RU_B2>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1RU_B2>>> genMacrosByStriding(
      final AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_1RU_B2> propfn = ax.c.getPropFn((MM_1RU_B2) null, true);
    HashMap<Latency, Aggregator<MM_1RU_B2>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // One aggregator map, diag and worst property value per worker index, so no two workers write
    // to the same slot; worst values start at ax.c.propMaxVal().
    final List<HashMap<Latency, Aggregator<MM_1RU_B2>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1RU_B2>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
    int nRepeats = 1;
    for (int rep = 0; rep < nRepeats; rep++)
      {
        // Phase one: bank counts stride from 1 up to ax.bcl.max(0). Each count gets its words per
        // bank wP and a single-entry NumBanks, and counts that bcl does not accept are noted as
        // BCL_NEVER_SATISFIED and skipped.
        BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
        RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());
        for (final BankCount n : n_strides.rv()) {
          Words wP = ArithUtils.ceil(w, n);
          NumBanks numBanks = new NumBanks(new BankCount[] {n});
          if (!ax.bcl.accepts(numBanks)) {
            diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
          }
          // The task only enumerates bit strides and returns closures; no macro is built here, so
          // the closures can later be spread evenly across workers.
          strideFuts.add(
              es.submit(
                  new Callable<RV<List<fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<fn1<Void, Integer>>> call() {
                      List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
                      Diag diag = Diag.NEW_EMPTY();

                      // Bit striding starts from b plus the extra bits of the first context check
                      // that holds, in the order ECC, HEC, QEC, OEC, then one parity bit;
                      // otherwise it starts from b unchanged.
                      BitsStrider bP_s =
                          new BitsStrider(
                                  ax.ecc.hasECC()
                                      ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                      : ax.ecc.hasHEC()
                                          ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                          : ax.ecc.hasQEC()
                                              ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                              : ax.ecc.hasOEC()
                                                  ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                  : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                      RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                      diag._addAll(bP_strides.diag());
                      for (final Bits bP : bP_strides.rv()) {
                        // Gate count is 2000 times the difference between AlgoUtils.D of the
                        // strided width bP and of the requested width b.
                        final Double gateCount =
                            ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
                        closures.add(
                            new fn1<Void, Integer>() {
                              @Override
                              public Void invoke(Integer tidx) {
                                // Invoked with a worker index; everything it writes goes to that
                                // index's slots in aggrs, diags and worstPropVals.
                                HashMap<Latency, Aggregator<MM_1RU_B2>> aggr = aggrs.get(tidx);
                                Diag diag = diags.get(tidx);
                                Object worstPropVal = worstPropVals.get(tidx);
                                Object bPVTNow = ax.c.propZeroVal();

                                String stride = "";
                                // The stride summary is built only with debug on; otherwise trace
                                // messages print it as an empty string.
                                if (debug) {
                                  stride =
                                      Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount)
                                          .toString();
                                  L.debug("Generating one stride for params: " + stride);
                                }

                                /* allType1: use b/w bP bits */
                                int type1_n = n.intValue() * 1;
                                // One type1 sub-macro per bank: with n of 4, type1_n is 4 and
                                // A_CM_1R1W is asked for macros of wP words by bP bits in the
                                // type1 roles.
                                HashMap<Latency, List<MacroLike>> type1_s = null;
                                if (type1_n != 0) {
                                  RV<HashMap<Latency, List<MacroLike>>> typeRv =
                                      (A_MM_1RU_B2.this.A_CM_1R1W_INSTANCE.getMacros(
                                          ax.assocFWB_A_CM(f, wP, bP, MM_1RU_B2.type1_roles)));
                                  type1_s = typeRv.rv();
                                  // With efopt, removeWorserTypesNCalcBestPropVal prunes the
                                  // candidates against this worker's worst property value for
                                  // type1_n copies, and it returns the pruned map together with an
                                  // updated best value.
                                  if (efopt) {
                                    Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                                        removeWorserTypesNCalcBestPropVal(
                                            ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                    type1_s = p.first();
                                    bPVTNow = p.second();
                                  }
                                  diag._addAll(typeRv.diag());
                                } else {
                                  // A zero count still yields one macro: a single null type1 at
                                  // Latency.ZERO keeps the loop below running once.
                                  List<MacroLike> list1 = Utils.newArrList(1);
                                  list1.add(null);
                                  type1_s = Utils.hashMap(Latency.ZERO, list1);
                                }

                                // No sub-macros for this stride means no macros; the closure ends
                                // without touching the aggregator.
                                if (type1_s.size() == 0) {
                                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                  return null;
                                }

                                if (trace) L.trace("Constructed type1_s " + type1_s.size());

                                // Every sub-macro, across all latencies, becomes one MM_1RU_B2
                                // candidate added to this worker's aggregator.
                                for (List<MacroLike> type1_l : type1_s.values()) {
                                  for (MacroLike type1 : type1_l) {
                                    MM_1RU_B2 m =
                                        new MM_1RU_B2(
                                            algoRunner,
                                            ax,
                                            f,
                                            w,
                                            b,
                                            n,
                                            bP,
                                            wP,
                                            numBanks,
                                            gateCount,
                                            type1,
                                            type1_n);
                                    addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
                                  }
                                }
                                return null;
                              }
                            });
                      }
                      return RV.of(closures, diag);
                    }
                  }));
        }
      }
    // Futures are drained in submission order, so closures keep bank-count then bit-stride order;
    // get rethrows any task failure wrapped in ExecutionException.
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
        iter.hasNext(); ) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Phase two deals closures round-robin. With nt of 3 and 7 closures, worker 0 runs closures 0,
    // 3 and 6, worker 1 runs 1 and 4, and worker 2 runs 2 and 5.
    List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // Each submitted task owns exactly one worker index, so the slots for that index are used by
      // one thread only.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(
          es.submit(
              new Callable<Void>() {
                @Override
                public Void call() {
                  for (fn1<Void, Integer> c : cs) c.invoke(tidx);
                  return null;
                }
              }));
    }
    // Waiting on every future before merging ensures all per-worker aggregators are complete; a
    // worker exception surfaces here.
    for (Iterator<Future<Void>> iter1 = futs.iterator(); iter1.hasNext(); ) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // The merge runs on the calling thread after all workers finish, folding per-worker
    // aggregators and diags into the single result.
    for (HashMap<Latency, Aggregator<MM_1RU_B2>> a : aggrs) addToAggr(ax, aggr, a);
    for (Diag d : diags) diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
