/*
 * Generates candidate MM_1RW_B701 macros for a request context and groups them by latency. It
 * splits the requested words over a range of bank counts and the data bits over a range of widened
 * per-bank widths, and builds each candidate from A_CM_1RW macros for one bank. getMacros first
 * checks that the runner allows the request, then answers from a per-context cache. That cache's
 * loader applies any matching mode config filter and merge before striding. Striding runs in two
 * phases on a pool created for each load: one task per bank count builds closures, then the
 * closures are dealt round-robin to nt workers, each writing only to its own slots, and the
 * per-worker results are merged at the end.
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

public final class A_MM_1RW_B701 extends AlgoBase<MM_1RW_B701> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1RW_B701.class);

  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Per-context memo of the striding result, filled by the loader built in the runner-taking
   * constructor; getMacros reads only this cache.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW_B701>>>> mem;
  /**
   * Supplies the one-bank macros each candidate is built from; it is looked up by the same name
   * algoProps declares as a dependency.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

  /**
   * Leaves the cache and the A_CM_1RW instance null; getMacros relies on both, so it needs the
   * runner-taking constructor.
   */
  public A_MM_1RW_B701() {
    super();
    this.mem = null;
    this.A_CM_1RW_INSTANCE = null;
  }

  public A_MM_1RW_B701(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_1RW_B701", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW_B701>>>>() {
        @Override public RV<HashMap<Latency, List<MM_1RW_B701>>> load(AlgoContext ax) {
          // When no config matches ax.mode, ax.a and ax.rdepth, the context is strided exactly as
          // given.
          final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            // A rejected context yields an empty map with ALGO_CONFIG_FILTERED, and that empty
            // result is cached like any other.
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            // The merged context drives the striding, but the cache entry stays keyed by the
            // original context.
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
  }

  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_1RW_B701";
    final PortCapability pc = PortCapability.portCap("1RW");
    final List<String> tags = Utils.arrList("BASE");
    final List<String> deps = Utils.arrList("A_CM_1RW");
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_1RW_B701>>> getMacros(AlgoContext ax) {
    // The permission check runs on every call before the cache, so a disallowed context returns an
    // empty map with the runner's diag and never triggers a load.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return this.mem.getUnchecked(ax);
  }

  // Runs the striding on a fresh thread pool, which is always shut down afterwards.
  private RV<HashMap<Latency, List<MM_1RW_B701>>> genMacrosByStriding(final AlgoContext ax) {
    // The returned thread count nt sets both the pool's workers and the number of per-worker slots
    // allocated during striding.
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();

    try {
      final RV<HashMap<Latency, List<MM_1RW_B701>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Checked failures from the futures, such as ExecutionException or InterruptedException, are
      // rethrown unchecked so they can leave the cache loader.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /*
  *  Strides over bank counts and bits per bank; for each stride a closure is built
  *  that gets the A_CM_1RW macros for one bank and aggregates the resulting macros.
  *  The closures are spread round-robin over nt threads, each with its own
  *  aggregator, diag and worst property value.
  */
  private RV<HashMap<Latency, List<MM_1RW_B701>>> genMacrosByStriding(
    final AlgoContext ax, final ExecutorService es, final int nt
  ) throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // The typed null selects the MM_1RW_B701 overload; propFn yields the property value that
    // addToAggr ranks candidates by.
    final Utils.fn1<Object, MM_1RW_B701> propFn = ax.c.getPropFn((MM_1RW_B701) null, true);
    final HashMap<Latency, Aggregator<MM_1RW_B701>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_1RW_B701>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1RW_B701>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    // Each slot starts at propMaxVal; the efopt pruning in the closures reads the slot for its
    // worker index.
    final List<Object> worstPropVals = Utils.newArrList(nt); // for EF, piggybacked to addToAggr
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    for (int pass = 0; pass < 1; pass++) {
      // (2) Banks strides.
      // (2.a) Bank counts from 1 up to the BCL maximum
      final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      // The factory turns the range into concrete counts and reports its own diag, which is merged
      // into the overall result.
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n: n_strides.rv()) {
        // words per bank
        final Words wP = ArithUtils.ceil(w, n);
        final NumBanks numBanks = new NumBanks(n);
        // Counts rejected by the bank count list are skipped with BCL_NEVER_SATISFIED, before any
        // task is submitted for them.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Phase one: each task only builds closures for one bank count; no one-bank macros are
        // fetched until phase two.
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override public RV<List<Utils.fn1<Void, Integer>>> call() {

            // bits per bank start at the data bits plus the ECC / parity overhead
            final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            final Diag diag = Diag.NEW_EMPTY();
            // Only the first matching protection kind adds bits, checked in this order; parity
            // adds exactly one bit, so 32 data bits start striding at 33.
            final BitsStrider bP_s = new BitsStrider(
              (ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                ax.ecc.hasParity() ? (b.getValue() + 1) :
                b.getValue())
              );
            final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
            diag._addAll(bP_strides.diag());

            for (final Bits bP: bP_strides.rv()) {
              // (2.b) Accordingly create and pass new memory
              final Double gateCount = ArithUtils.mult(
                1000.0, 
                ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
              closures.add(new Utils.fn1<Void, Integer>() {
                @Override public Void invoke(final Integer tidx) {
                  // Each closure runs only on the worker whose index it receives, so its
                  // aggregator, diag and worst-value slots are never shared between threads.
                  final HashMap<Latency, Aggregator<MM_1RW_B701>> aggr = aggrs.get(tidx);
                  final Diag diag = diags.get(tidx);
                  final Object worstPropVal = worstPropVals.get(tidx);

                  Object bpvtNow = ax.c.propZeroVal();
                  String stride = "";
                  if (debug) {
                    stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  final int type1_n = n.intValue() * 1;
                  HashMap<Latency, List<MacroLike>> type1_s = null;
                  // A zero count still builds one candidate, by placing a single null macro under
                  // Latency.ZERO instead of fetching any.
                  if (type1_n != 0) {
                    final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(
                      ax.assocFWB_A_CM(f, wP, bP, MM_1RW_B701.type1_roles)
                    );
                    type1_s = rv.rv();
                    // With efopt, the map is pruned against this worker's worst value for type1_n
                    // copies, and the returned value replaces bpvtNow.
                    if (efopt) {
                      Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                        removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type1_s, type1_n);
                      type1_s = p1.first();
                      bpvtNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    final List<MacroLike> l = Utils.newArrList(1);
                    l.add(null);
                    type1_s = Utils.hashMap(Latency.ZERO, l);
                  }
                  // An empty map means no candidate for this stride, so the aggregator is left
                  // untouched.
                  if (type1_s.size() == 0) {
                    if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                    return null;
                  }
                  if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

                  // Every one-bank macro under every latency yields one candidate.
                  for (final List<MacroLike> type1_l: type1_s.values()) {
                    for (final MacroLike type1: type1_l) {
                      final MM_1RW_B701 m =
                        new MM_1RW_B701(algoRunner, ax, f,
                          w, b, n, bP, wP, numBanks, gateCount,
                          type1, type1_n);
                      AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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

    // Futures are drained in submission order, so closures are listed in bank-count order; a
    // failed task surfaces here from get and ends the whole load.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv()); diag._addAll(fut.get().diag());
    }

    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) { lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>()); }
    // With 5 closures and nt of 2, worker 0 gets the 1st, 3rd and 5th closures and worker 1 gets
    // the 2nd and 4th.
    for (final Utils.fn1<Void, Integer> c: closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Phase two: one task per worker index runs its closures one after another on the same
      // thread.
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (final Utils.fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // All workers must finish before the merge below, since their slots are written until then.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      final Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-worker aggregators and diags are folded into the shared ones only after every worker is
    // done, and aggrsToRes then builds the latency map.
    for (final HashMap<Latency, Aggregator<MM_1RW_B701>> a: aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (final Diag d: diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);

  }

}
