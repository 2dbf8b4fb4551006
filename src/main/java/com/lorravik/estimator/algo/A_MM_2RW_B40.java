/*
 * Generates and caches MM_2RW_B40 macro candidates for an AlgoContext, grouped by Latency.
 * getMacros first asks the runner whether the context is allowed, then reads through a cache whose
 * loader applies any mode-specific AlgoConfig filter or merge before striding. Striding runs in
 * two phases on a thread pool made for each call: one task per accepted bank count builds a
 * closure for each padded bit width, then the closures are dealt round-robin to nt worker tasks.
 * Each worker writes only into its own aggregator, Diag and worst-property slot, selected by tidx,
 * and these slots are merged into one result at the end.
 */
package com.lorravik.estimator.algo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import static com.google.common.base.Throwables.propagate;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;

/*
 * Generates macros by striding over wP, bP, etc.
 */

public final class A_MM_2RW_B40 extends AlgoBase<MM_2RW_B40> {
  private final static Logger LOG = LoggerFactory.getLogger(A_MM_2RW_B40.class);
  /**
   * These flags are read once when the class loads, so a later change of log level does not affect
   * them.
   */
  private final static boolean trace = LOG.isTraceEnabled();
  private final static boolean debug = LOG.isDebugEnabled();

  /**
   * Holds results per AlgoContext, including the empty results returned for filtered contexts.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_B40>>>> mem;

  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  /**
   * Leaves the cache and the A_CM_2RW dependency null, so macros can only be generated by an
   * instance built with an AlgoRunner.
   */
  public A_MM_2RW_B40() {
    mem = null;
    A_CM_2RW_INSTANCE = null;
  }

  public A_MM_2RW_B40(final AlgoRunner algoRunner) {
    super(algoRunner);
    // On a miss, a context rejected by its mode's AlgoConfig yields an empty map with
    // ALGO_CONFIG_FILTERED. Otherwise the merged context is the one that gets strided, while the
    // cache key stays the caller's context.
    mem = this.algoRunner.newCache(
      "A_MM_2RW_B40",
      false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_B40>>>>() {
        public RV<HashMap<Latency, List<MM_2RW_B40>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap<>(), Diag.of(ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }
    );
    // Looked up by the same name that algoProps lists in deps.
    A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2RW_B40";
    PortCapability pc = PortCapability.portCap("2RW");
    List<String> tags = arrList("BASE");
    List<String> deps = arrList("A_CM_2RW");
    List<TypeProps> typeProps = arrList(
      new TypeProps("2RW", new Roles("BASE"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency, List<MM_2RW_B40>>> getMacros(AlgoContext ax) {
    // The allowance check runs before the cache, so a refusal is returned directly and never
    // stored in mem.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<>(), allowed);
    // getUnchecked reports loader exceptions as unchecked exceptions instead of checked ones.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2RW_B40>>> genMacrosByStriding(AlgoContext ax) {
    // Each cache load gets its own pool, and the finally block shuts it down whether striding
    // succeeds or throws.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2RW_B40>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch (Exception e) {
      throw propagate(e);
    }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2RW_B40>>> genMacrosByStriding(
    final AlgoContext ax, ExecutorService es, int nt
  ) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_2RW_B40> propFn = ax.c.getPropFn((MM_2RW_B40)null, true);

    HashMap<Latency, Aggregator<MM_2RW_B40>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread slots, one per worker index. Because each worker touches only index tidx, the
    // lists need no locking while workers run.
    final List<HashMap<Latency, Aggregator<MM_2RW_B40>>> aggrs = newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = newArrList(nt);
    // Each thread's worst property value starts at the maximum, so the first macros that thread
    // aggregates can replace it.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    List<fn1<Void, Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> futs = newLinkedList();
    int pass=0;
    // This loop body runs exactly once, with pass equal to 0.
    for (; pass < 1; pass += 1) {
      // Bank counts are strided from 1 up to ax.bcl.max(0).
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n: n_strides.rv()) {
        final Words wP = ArithUtils.ceil(w, n);
        final NumBanks numBanks = new NumBanks(n);
        // A count the bank-count limit rejects records BCL_NEVER_SATISFIED and gets no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(BCL_NEVER_SATISFIED);
          continue;
        }
        // Phase one only builds closures. Macros are generated later, when a worker invokes those
        // closures.
        futs.add(es.submit(
          new Callable<RV<List<fn1<Void, Integer>>>>() {
            public RV<List<fn1<Void, Integer>>> call() {
              List<fn1<Void, Integer>> closures = newArrList();
              Diag diag = Diag.NEW_EMPTY();
              // The strider's starting width is b plus the check bits of the first mode found in
              // the order ECC, HEC, QEC, OEC, or b + 1 with parity, or plain b.
              BitsStrider bP_s = new BitsStrider(
                ax.ecc.hasECC() ? ArithUtils.add(b, ECC_BITS(b)).getValue() :
                ax.ecc.hasHEC() ? ArithUtils.add(b, HEC_BITS(b)).getValue() :
                ax.ecc.hasQEC() ? ArithUtils.add(b, QEC_BITS(b)).getValue() :
                ax.ecc.hasOEC() ? ArithUtils.add(b, OEC_BITS(b)).getValue() :
                ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP: bP_strides.rv()) {
                // Cost charged for the widening. For example, with b = 32 and bP = 39 this gives
                // 2000 * 7 = 14000.
                final Double gateCount = ArithUtils.mult(2000d, ArithUtils.sub(D(bP), D(b)));
                closures.add(new fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer tidx) {
                    HashMap<Latency, Aggregator<MM_2RW_B40>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPVTNow starts at zero and is replaced by the best property value that
                    // removeWorserTypesNCalcBestPropVal computes.
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    if (debug) {
                      stride = summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                      LOG.debug("Generating one stride for params: " + stride);
                    }

                    // The multiplier is 1, so each stride uses one sub-macro per bank.
                    int type1_n = n.intValue() * 1;
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2RW_B40.type1_roles));
                      type1_s = rv.rv();
                      // With efopt, candidate types are pruned against this thread's current worst
                      // property value before any macros are built.
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p1.first();
                        bPVTNow = p1.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      // A single null entry at Latency.ZERO lets the loop below still build one
                      // macro when no sub-macros are needed.
                      List<MacroLike> list = newArrList(1);
                      list.add(null);
                      type1_s = hashMap(Latency.ZERO, list);
                    }
                    // An empty map means no sub-macro fits this stride, so nothing is aggregated.
                    if (type1_s.size() == 0) {
                      if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) LOG.trace("Constructed type1_s " + type1_s.size());
                    for (List<MacroLike> type1_l: type1_s.values()) {
                      for (MacroLike type1: type1_l) {
                        MM_2RW_B40 macro = new MM_2RW_B40(algoRunner,
                          ax, f, w, b, n, bP, wP, numBanks, gateCount,
                          type1, type1_n
                        );
                        // addToAggr may update worstPropVals at tidx, which tightens efopt pruning
                        // for later closures on the same thread.
                        addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                      }
                    }
                    return null;
                  }
                });
              }
              return RV.of(closures, diag);
            }
          }
        ));
      }
    }

    // Futures are drained in submission order. get blocks until the task finishes and rethrows any
    // task failure as an ExecutionException.
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> i = futs.iterator(); i.hasNext(); ) {
      Future<RV<List<fn1<Void, Integer>>>> fut = i.next();
      i.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    // For example, with nt = 4 and ten closures, list 0 receives closures 0, 4 and 8, and list 3
    // receives 3 and 7.
    int k = 0;
    for (int i=0; i < nt;i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for (fn1<Void, Integer> c1: closures) {
      lClosures.get(k).add(c1);
      k = (k+1) % nt;
    }
    List<Future<Void>> futs1 = newLinkedList();
    // Each worker runs its list in sequence, passing its fixed tidx so every closure writes into
    // that worker's slots.
    for (int i = 0; i <nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs1.add(es.submit(
        new Callable<Void>() {
          public Void call() {
            for (fn1<Void, Integer> c: cs)
              c.invoke(tidx);
            return null;
          }
        }
      ));
    }
    // Waiting on every worker ensures all per-thread slots are complete before they are merged,
    // and any failure surfaces here.
    for (Iterator<Future<Void>> i = futs1.iterator(); i.hasNext(); ) {
      Future<Void> fut = i.next();
      i.remove();
      fut.get();
    }

    // The merge runs only after all workers are done, so the per-thread maps are no longer being
    // written.
    for(HashMap<Latency, Aggregator<MM_2RW_B40>> a: aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d: diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }

}
