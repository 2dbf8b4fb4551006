/*
 * Generates 1R1W memory macros by striding over bank counts and widened bit widths, building each
 * candidate from sub-macros supplied by the A_CM_1R1W algorithm. getMacros first asks the runner
 * whether the algorithm may run, then serves results from a per-context cache whose loader applies
 * the mode's AlgoConfig filter and merge before striding. Striding uses one thread pool in two
 * phases: one task per accepted bank count produces closures, one per bit stride, and those
 * closures are then dealt round-robin to threadCount workers. Each worker writes only to its own
 * aggregator, diagnostics and worst-property slot, and the slots are merged after every worker
 * finishes.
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

final public class A_MM_1R1W_B10 extends AlgoBase<MM_1R1W_B10> {

  final private static Logger L = LoggerFactory.getLogger(A_MM_1R1W_B10.class);
  /**
   * Log levels are sampled once when the class loads, so later level changes do not switch the
   * debug stride summary or trace messages on or off.
   */
  final private static boolean trace = L.isTraceEnabled();
  final private static boolean debug = L.isDebugEnabled();
  /**
   * Memoizes results per AlgoContext as passed to getMacros, before any AlgoConfig merge; a
   * filtered context caches its empty result too.
   */
  final private Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B10>>>> mem;

  /**
   * Supplies the sub-macros wrapped by every candidate; it is the algorithm listed as the sole
   * dependency in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the sub-algorithm unset; only the AlgoRunner constructor wires them.
   */
  public A_MM_1R1W_B10() {
    super();
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1W_B10(final AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_1R1W_B10", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B10>>>>() {

      @Override
      public RV<HashMap<Latency, List<MM_1R1W_B10>>> load(AlgoContext ax) {
        // A mode without an AlgoConfig skips filtering and merging and strides over the context
        // unchanged.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A context the config rejects yields an empty map tagged ALGO_CONFIG_FILTERED without
          // any striding.
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency, List<MM_1R1W_B10>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }

    });
    this.A_CM_1R1W_INSTANCE = this.algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R1W_B10";
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.arrList("BASE");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1W_B10>>> getMacros(AlgoContext ax) {
    // Any diagnostic from the runner's permission check short-circuits to an empty result carrying
    // that diagnostic, bypassing the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_1R1W_B10>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1W_B10>>> genMacrosByStriding(final AlgoContext ax) {
    // Each cache load gets its own pool, and the returned thread count also fixes the number of
    // per-worker slots below.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int threadCount = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_B10>>> ret = genMacrosByStriding(ax, es, threadCount);
      return ret;
    } catch (Exception e) {
      // Checked exceptions, including an ExecutionException from a failed stride task, are
      // rethrown unchecked so the cache loader can surface them.
      throw Throwables.propagate(e);
    } finally {
      // Shutting down in finally releases the pool whether striding finished or threw.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1W_B10>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int threadCount) throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_1R1W_B10> propFn = ax.c.<MM_1R1W_B10>getPropFn(null, true) ;

    HashMap<Latency, Aggregator<MM_1R1W_B10>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Index i of aggrs, diags and worstPropVals belongs to worker i, so no two workers write the
    // same slot.
    List<HashMap<Latency, Aggregator<MM_1R1W_B10>>> aggrs = Utils.newArrList(threadCount);
    for(int i = 0; i < threadCount; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_B10>>());

    final List<Diag> diags = Utils.newArrList(threadCount);
    for(int i = 0; i < threadCount; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(threadCount);
    for(int i = 0; i < threadCount; i++) worstPropVals.add(ax.c.propMaxVal());


    List<fn1<Void, Integer>> closures  = Utils.newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> rootFuts  = Utils.newLinkedList();

    // Runs exactly once.
    for (int pass = 0; pass < 1; pass++) {
      // Bank counts are strided from 1 up to the bank-count limit's max(0).
      BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {
        final Words wP = ArithUtils.ceil(w, n);
        final NumBanks numBanks = new NumBanks(n);
        // A rejected count still records BCL_NEVER_SATISFIED, so the final diagnostics show that a
        // stride was skipped.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // One task per accepted bank count; it only builds closures, and no macros are built until
        // the second phase.
        rootFuts.add(
          es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
            @Override
            public RV<List<fn1<Void, Integer>>> call() {

              List<fn1<Void, Integer>> closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();


              // The bit-stride start widens b by the first matching protection scheme, checked in
              // the order ECC, HEC, QEC, OEC, then parity, which adds exactly one bit; with none,
              // striding starts at b.
              BitsStrider bPStrider = new BitsStrider((ax.ecc.hasECC() ? ArithUtils.add(b,  AlgoUtils.ECC_BITS(b)).getValue() :
                                                       (ax.ecc.hasHEC() ? ArithUtils.add(b,  AlgoUtils.HEC_BITS(b)).getValue() :
                                                        (ax.ecc.hasQEC() ? ArithUtils.add(b,  AlgoUtils.QEC_BITS(b)).getValue() :
                                                         (ax.ecc.hasOEC() ? ArithUtils.add(b,  AlgoUtils.OEC_BITS(b)).getValue() :
                                                          (ax.ecc.hasParity() ? b.getValue() + 1 :
                                                           b.getValue()))))));


              RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
              diag._addAll(bPStrides.diag());

              for (final Bits bP : bPStrides.rv()) {

                // gateCount scales the difference of D(bP) and D(b) by 1000, so a bP whose D
                // exceeds b's by 2 gives 2000.
                final Double gateCount = ArithUtils.mult(1000d, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

                // Each closure captures n, wP, bP and gateCount, and runs later under whichever
                // worker index it is dealt to.
                closures.add(
                  new fn1<Void, Integer>() {
                    @Override
                    public Void invoke(Integer tidx) {

                      HashMap<Latency, Aggregator<MM_1R1W_B10>> aggr = aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);
                      // bPVTNow starts at the property's zero value and is replaced by the value
                      // the pruning call returns.
                      Object bPVTNow = ax.c.propZeroVal();

                      // Stays empty unless debug logging is on, so trace lines then print an empty
                      // stride.
                      String stride = "";
                      if (debug) {
                        stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }


                      final int type1_n = n.intValue() * 1;
                      HashMap<Latency, List<MacroLike>> type1_s = null;
                      if (type1_n != 0) {
                        // The sub-macro request uses wP and bP rather than w and b.
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_B10.type1_roles));
                        type1_s = rv.rv();
                        // With efopt, the sub-macro map is replaced by the pruned map returned
                        // together with a new property value, computed from this worker's worst
                        // value and type1_n.
                        if (efopt) {
                          Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = pair1.first();
                          bPVTNow = pair1.second();

                        }
                        // Sub-algorithm diagnostics are kept only in this branch.
                        diag._addAll(rv.diag());
                      }
                      else {
                        // A zero count is represented by a single null sub-macro under
                        // Latency.ZERO, so the loop below still builds exactly one candidate.
                        List<MacroLike> list = Utils.newArrList(1);
                        list.add(null);
                        type1_s = Utils.hashMap(Latency.ZERO, list);
                      }


                      // An empty map, for example when the sub-algorithm returned none or pruning
                      // removed every entry, ends this closure with no candidates.
                      if (type1_s.size() == 0) {
                        if (trace) {
                          L.trace("Constructed 0 new macros for stride " + stride);
                        }
                        return null;
                      }
                      else {
                        if (trace) {
                          L.trace("Constructed type1_s " + type1_s.size());
                        }
                      }

                      // One candidate per sub-macro across all latencies; each keeps the requested
                      // w and b alongside the strided bP and wP.
                      for (List<MacroLike> type1_l : type1_s.values()) {
                        for (MacroLike type1 : type1_l) {
                          final MM_1R1W_B10 m = new MM_1R1W_B10(algoRunner, ax, f, w,
                                                                b,  n, bP, wP,
                                                                numBanks, gateCount,
                                                                type1,
                                                                type1_n);
                          // The whole worstPropVals list goes along with tidx, so the aggregation
                          // step works on this worker's entry.
                          addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                        }
                      }

                      return null;

                    }
                  });
              }
              return RV.of(closures,  diag);
            }
          }
        ));
      }
    }


    // Collect the closures produced by the stride tasks
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rootFuts.iterator();
    // Futures are drained in submission order, so closures are ordered by bank count, then by bit
    // stride; get blocks until each task finishes and rethrows its failure.
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      // This is the same completed future, so the second get returns the same result without
      // waiting.
      diag._addAll(fut.get().diag());

    }

    // Distribute the closures round-robin across the threads
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);
    int k = 0;
    for(int i = 0; i < threadCount; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());

    // Dealt round-robin: with 5 closures and 2 workers, worker 0 gets closures 0, 2 and 4, and
    // worker 1 gets 1 and 3.
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % threadCount;
    }

    List<Future<Void>> futs = Utils.newLinkedList();

    // One task per worker index runs its closures in order with that index, so each slot set is
    // written by a single thread.
    for(int i = 0; i < threadCount; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(
        es.submit(new Callable<Void>() {
            @Override
            public Void call() {
              for (fn1<Void, Integer> c : cs) {
                c.invoke(tidx);
              }
              return null;
            }
          }
        ));
    }
    Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      // Waits for every worker before merging; a failed closure surfaces here as an
      // ExecutionException.
      fut.get();
    }

    // Now wrap up;
    for (HashMap<Latency, Aggregator<MM_1R1W_B10>> agg : aggrs) {
      addToAggr(ax, aggr, agg);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    // The merged aggregators and every collected diagnostic become the latency-keyed result.
    return aggrsToRes(aggr, diag);
  }
}
