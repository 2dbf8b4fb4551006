/*
 * Builds and caches the 1R3Ws macro candidates for each AlgoContext, in two parallel phases on a
 * pool that lives for one cache load. First, one task per accepted bank count wraps the work for
 * that stride in a closure. Then the closures are dealt round-robin into nt buckets, and each
 * bucket runs on its own task with a fixed index. That index picks the aggregator, Diag and worst
 * property value each closure uses. The per-index aggregators and diags are merged only after
 * every task has finished, and the merged aggregator is turned into the latency-keyed result.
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

public final class A_MM_1R3Ws_S66 extends AlgoBase<MM_1R3Ws_S66> {
  private static final Logger         L     = LoggerFactory.getLogger(A_MM_1R3Ws_S66.class);
  private static final boolean        trace = L.isTraceEnabled();
  private static final boolean        debug = L.isDebugEnabled();

  /**
   * Memoized results per context, filled by the loader set up in the AlgoRunner constructor; a
   * filtered or empty result is cached just like a full one.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R3Ws_S66>>>> mem;

  @SuppressWarnings("unchecked")
  private final AlgoBase<MacroLike> A_MM_1RW1W_A107_INSTANCE;

  public A_MM_1R3Ws_S66() {
    this.mem = null;
    this.A_MM_1RW1W_A107_INSTANCE = null;
  }

  public A_MM_1R3Ws_S66(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = algoRunner.newCache("A_MM_1R3Ws_S66", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R3Ws_S66>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_1R3Ws_S66>>> load(AlgoContext ax) {
        // When a mode config exists for this context and rejects it, an empty map tagged
        // ALGO_CONFIG_FILTERED is returned and no macros are generated; otherwise generation runs
        // on the config-merged context.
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
    // The base sub-algorithm is looked up by the same name listed as a dependency in algoProps,
    // and is called once for each stride.
    this.A_MM_1RW1W_A107_INSTANCE = algoRunner.getAlgoInstance("A_MM_1RW1W_A107");
  }

  @Override
  protected AlgoProps algoProps() {
    final String            name = "A_MM_1R3Ws_S66";
    final PortCapability    pc   = PortCapability.portCap("1R3Ws");
    final List<String>       tags = Utils.arrList("SEQ");
    final List<String>       deps = Utils.arrList("A_MM_1RW1W_A107");
    final List<TypeProps> typeProps = Utils.<TypeProps>arrList( new TypeProps("1RW1W_A107", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R3Ws_S66>>> getMacros(final AlgoContext ax) {
    // The permission check comes before the cache, so a disallowed context returns its diag
    // without triggering a load or leaving an entry.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R3Ws_S66>>> genMacrosByStriding(AlgoContext ax) {
    // Each load creates its own pool, and the finally block shuts it down whether generation
    // succeeds or throws.
    final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_1R3Ws_S66>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Guava's propagate rethrows unchecked exceptions as they are and wraps checked ones, such
      // as ExecutionException from a failed task, so the cache loader can stay unchecked.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R3Ws_S66>>> genMacrosByStriding(final AlgoContext ax,
                                   final ExecutorService es, final int nt) throws Exception {
    final Frequency  f     = ax.f;
    final Words      w     = ax.w;
    final Bits       b     = ax.b;
    final boolean    efopt = ax.efopt;
    final fn1<Object, MM_1R3Ws_S66> propFn = ax.c.getPropFn((MM_1R3Ws_S66) null, true);

    final HashMap<Latency, Aggregator<MM_1R3Ws_S66>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();


    // There is one aggregator, Diag and worst value per thread index, so closures sharing an index
    // write into the same slot and never touch another index's slot.
    final List<HashMap<Latency, Aggregator<MM_1R3Ws_S66>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    @SuppressWarnings({ "unchecked", "rawtypes" })
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Each slot starts at the property's maximum value and is passed in and out through
      // addToAggr as candidates are added.
      worstPropVals.add(ax.c.propMaxVal());
    }
    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> rvFutures = Utils.newLinkedList();
    for (int rep = 0; rep < 1; rep++) {
      // For example, if D(b) yields 64, gateCount is 10 × 64 + 5000 = 5640; every macro built in
      // this call gets the same value.
      final Double gateCount = ArithUtils.add(ArithUtils.mult(10.0d, AlgoUtils.D(b)), 5000.0d);
      // Bank counts are strided from 1 up to the list's maximum (0 if it has none), and the
      // strider's diagnostics join the overall diag.
      final BankCountStrider strider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
      final RV<List<BankCount>> strides = algoRunner.getStriderFactory().getAllStrides(strider);
      diag._addAll(strides.diag());
      for (final BankCount n : strides.rv()) {
        // The per-bank word count wP is derived from w and twice the bank count, matching the
        // type1_n instances requested below.
        final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
        final NumBanks numBanks = new NumBanks(n);
        // Strides the bank-count list rejects are skipped with BCL_NEVER_SATISFIED and get no
        // closure.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // This task only builds a closure for the stride and runs nothing else; the real work
        // happens later, when a bucket invokes the closure with its thread index.
        rvFutures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override public RV<List<fn1<Void, Integer>>> call() {
            final List<fn1<Void, Integer>> threadClosures = Utils.newArrList();
            final Diag threadDiag = Diag.NEW_EMPTY();
            threadClosures.add(new fn1<Void, Integer>() {
              @Override public Void invoke(final Integer tidx) {
                final HashMap<Latency, Aggregator<MM_1R3Ws_S66>> threadAggr = aggrs.get(tidx);
                final Diag tDiag = diags.get(tidx);
                final Object worstPropVal = worstPropVals.get(tidx);
                // The best value restarts at zero for each stride, while the worst value comes
                // from the thread's slot and so carries across strides.
                Object bestPropValNow = ax.c.propZeroVal();
                String stride = "";
                if (debug) {
                  stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount) .toString();
                  L.debug("Generating one stride for params: " + stride);
                }
                HashMap<Latency, List<MacroLike>> type1_s;
                // Two base instances are needed per bank, so a bank count of 3 gives type1_n = 6;
                // a zero count skips the sub-algorithm entirely.
                final int type1_n = 2 * n.intValue();
                if (type1_n != 0) {
                  final RV<HashMap<Latency, List<MacroLike>>> rv =
                      A_MM_1R3Ws_S66.this.A_MM_1RW1W_A107_INSTANCE.getMacros(ax.assocFWB_A_MM(
                                           f,      wP, b,      MM_1R3Ws_S66.type1_roles, numBanks));
                  type1_s = rv.rv();
                  // When efopt is on, worse types at each latency are pruned before macros are
                  // built, and the updated best value is kept for later pruning in this stride.
                  if (efopt) {
                    //Prune out worser types for each latency
                    final Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                        A_MM_1R3Ws_S66.this.removeWorserTypesNCalcBestPropVal(ax.c,
                        bestPropValNow, worstPropVal, type1_s, type1_n);
                    type1_s = p1.first();
                    bestPropValNow = p1.second();
                  }
                  tDiag._addAll(rv.diag());
                } else {
                  // A single null at Latency.ZERO lets the loop below still build exactly one
                  // macro that has no base instance.
                  final List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                  l.add(null);
                  type1_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                }
                // A stride whose base lookup gives no latencies adds nothing to the aggregator.
                if (type1_s.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                }
                if (trace) L.trace("Constructed type1_s " + type1_s.size());
                for (List<MacroLike> type1_l: type1_s.values()) {
                  for (MacroLike type1: type1_l) {
                    // One candidate is built for every base option at every latency, and each is
                    // offered to the thread's aggregator.
                    final MM_1R3Ws_S66 m = new MM_1R3Ws_S66(algoRunner, ax, f, w, b,
                      n, wP, numBanks, gateCount, type1, type1_n);
                    addToAggr(ax, /*in*/threadAggr, m, propFn, /*in+out*/worstPropVals, tidx);
                  } //all type1 options for 1 macro
                } //all type1 latencies for 1 macro
                return null;
              }
            }); //end of closure to process one stride option
            return RV.of(threadClosures, threadDiag);
          }
        }));
      } //for all stride options
    }

    // Waiting on each future in order gathers every closure before any of them runs; a failed task
    // rethrows here through get.
    for (final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFutures.iterator(); iter.hasNext(); ) {
      final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin: with nt = 4 and 6 closures, buckets 0 and 1 get two each and
    // buckets 2 and 3 get one.
    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<>());
    }
    for (final fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    //Schedule them for execution
    final List<Future<Void>> futs = Utils.newLinkedList();
    // Each bucket runs its closures one after another on a single task that passes the bucket's
    // index i, so each slot is used by only one task.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (final fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }
    // The partial aggregators and diags are merged only after every bucket task has been waited
    // on, so no closure is still writing to them.
    for (final HashMap<Latency, Aggregator<MM_1R3Ws_S66>> partial: aggrs) {
      addToAggr(ax, aggr, partial);
    }
    for (final Diag d: diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
