/*
 * Builds 3R2W macro candidates by striding over a padded bit width and, for each stride, asking
 * the A_CM_3R2W algorithm for sub-macros, each of which is wrapped in an MM_3R2W_B797. Results are
 * memoized per AlgoContext, and the cache loader applies an optional mode config filter or merge
 * before generating. Generation runs in two phases on a fresh thread pool. Futures first build one
 * closure per stride. The closures are then dealt round-robin to nt worker slots, and each slot
 * writes only to its own aggregator, diag and worst-prop value. Finally all slots merge into one
 * result keyed by latency.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_3R2W_B797 extends AlgoBase<MM_3R2W_B797> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R2W_B797.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Filled only through the loader below, so a repeated context reuses the earlier result; both
   * fields stay null when the no-argument constructor is used.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R2W_B797>>>> mem;
  private final AlgoBase<MacroLike> A_CM_3R2W_INSTANCE;

  public A_MM_3R2W_B797() {
    this.mem = null;
    this.A_CM_3R2W_INSTANCE = null;
  }

  public A_MM_3R2W_B797(final AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_3R2W_B797", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R2W_B797>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_3R2W_B797>>> load(AlgoContext ax) {
            // With a config for this mode, algo name and rdepth, the context is either rejected
            // (empty map plus ALGO_CONFIG_FILTERED) or replaced by the merged context; without one
            // it is used unchanged. The cache key stays the original context either way.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_3R2W_B797>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              } else {
                ax = ac.mergedAlgoContext(ax);
              }
            }
            return genMacrosByStriding(ax);
          }
        });
    // Fetched once here; algoProps lists the same name as a dependency.
    this.A_CM_3R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_3R2W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_3R2W_B797";
    final PortCapability pc = PortCapability.portCap("3R2W");
    final List<String> tags = Utils.arrList("BASE");
    final List<String> deps = Utils.arrList("A_CM_3R2W");
    final List<TypeProps> typeProps =
        Utils.arrList(new TypeProps("3R2W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3R2W_B797>>>
      getMacros(final AlgoContext ax) {
    // Checked before the cache lookup, so a disallowed context gets the runner's diag with an
    // empty map and nothing is cached for it.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_3R2W_B797>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_3R2W_B797>>>
      genMacrosByStriding(final AlgoContext ax) {
    // Each generation gets its own pool, shut down in finally whether generation succeeds or
    // throws; checked exceptions are rethrown unchecked through Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair =
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_3R2W_B797>>> ret =
          genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_3R2W_B797>>>
      genMacrosByStriding(final AlgoContext ax, final ExecutorService es,
          final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_3R2W_B797> propFn =
        ax.c.getPropFn((MM_3R2W_B797) null, true);
    final HashMap<Latency, Aggregator<MM_3R2W_B797>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // For thread-safety the following things should be local to each thread
    // 1. Construction of MM_3R2W_B797 - part of aggr
    // 2. best prop val
    // 3. threadlocal aggr
    // 4. diag
    final List<HashMap<Latency, Aggregator<MM_3R2W_B797>>> aggrs =
        Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_3R2W_B797>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }
    // Each slot starts at propMaxVal; it is the cutoff for efopt pruning and is handed to
    // addToAggr with the slot index.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    // Approach for multi-threading:
    // Submit futures that create a list of closures, instead of creating MM
    // objects directly. After compiling together list of closures from all
    // futures, partition them separately among threads.
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    // Only pass 0 runs, so wP is ceil(w, 1) and there is one bank; if bcl rejects one bank,
    // BCL_NEVER_SATISFIED is recorded, no closures are built and the result is empty.
    for (int pass = 0; pass < 1; pass++) {
      Words wP = ArithUtils.ceil(w, pass + 1);
      final NumBanks numBanks = new NumBanks(pass + 1);
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue;
      }

      // The stride base is the data bits plus check bits from the first mode that matches, in the
      // order ECC, HEC, QEC, OEC, then parity (one extra bit); for example, parity with b = 32
      // gives 33.
      BitsStrider bPs = new BitsStrider(Integer.valueOf(ax.ecc.hasECC()
          ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
          : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
              : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                  : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                      : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
      RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPs);
      diag._addAll(bPStrides.diag());
      for (final Bits bP : bPStrides.rv()) {
        // 2000 times the difference of D(bP) and D(b), so it grows with the padding the stride
        // adds over the data bits.
        final Double gateCount =
            ArithUtils.mult(Double.valueOf(2000.0),
                ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

        // The callable only packages a closure and does no macro work; that work runs later, when
        // a worker invokes the closure with its slot index.
        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            // Fixed at 1, so each closure queries A_CM_3R2W for its sub-macros.
            final int type1_n = 1;

            closures.add(new Utils.fn1<Void, Integer>() {
              @Override
              public Void invoke(Integer threadIdx) {
                // State is looked up by threadIdx rather than captured, so the caller must pass
                // the index of the slot its worker owns; two workers sharing an index would both
                // write to one unsynchronized HashMap.
                HashMap<Latency, Aggregator<MM_3R2W_B797>> aggr =
                    aggrs.get(threadIdx);
                Diag diag = diags.get(threadIdx);
                Object worstPropVal = worstPropVals.get(threadIdx);

                // Starts at propZeroVal and, under efopt, is replaced by the best prop value
                // returned with the pruned sub-macros.
                Object bPVTNow = ax.c.propZeroVal();

                String stride = "";
                // The summary is built only when debug is on; otherwise the trace lines below
                // print an empty stride.
                if (debug) {
                  stride = Utils
                      .summaries(f, w, b, bP, wP, numBanks, gateCount)
                      .toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                HashMap<Latency, List<MacroLike>> type1_s;
                if (type1_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> typeRv =
                      A_CM_3R2W_INSTANCE.getMacros(
                          ax.assocFWB_A_CM(f, wP, bP, MM_3R2W_B797.type1_roles));
                  type1_s = typeRv.rv();
                  // Prunes sub-macros against this slot's worst prop value before any wrapper is
                  // built, which cuts the number of MM objects created.
                  if (efopt) {
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                            worstPropVal, type1_s, type1_n);
                    type1_s = pair.first();
                    bPVTNow = pair.second();
                  }
                  diag._addAll(typeRv.diag());
                } else {
                  List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, list);
                }

                // An empty map after the query or pruning ends the closure with no macros; the
                // sub-algorithm's diag has already been kept.
                if (type1_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if (trace) {
                  L.trace("Constructed type1_s " + type1_s.size());
                }

                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {
                    // One wrapper per sub-macro across every latency; addToAggr receives the whole
                    // worstPropVals list plus this slot's index.
                    MM_3R2W_B797 m =
                        new MM_3R2W_B797(algoRunner, ax, f, w, b, bP, wP,
                            numBanks, gateCount, type1, type1_n);
                    addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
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

    // Futures are drained in submission order and each is removed as it is read; get blocks, and a
    // failed task surfaces as an ExecutionException that the outer method rethrows. The second get
    // returns the same completed result.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    {
      // Round-robin dealing: with 5 closures and nt = 2, slot 0 gets closures 0, 2 and 4, and slot
      // 1 gets 1 and 3.
      int k = 0;
      for (int i = 0; i < nt; ++i) {
        lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
      }
      // distribute closures round-robin across threads
      for (Utils.fn1<Void, Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k + 1) % nt;
      }
    }

    {
      List<Future<Void>> futs1 = Utils.newLinkedList();
      // One task per slot runs its closures in sequence under its own tidx, so no two tasks write
      // to the same aggregator, diag or worst-value entry.
      for (int i = 0; i < nt; ++i) {
        final int tidx = i;
        final List<Utils.fn1<Void, Integer>> cs = lClosures.get(tidx);
        futs1.add(es.submit(new Callable<Void>() {
          @Override
          public Void call() {
            for (Utils.fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
      }
      // Every task must finish before the merge below reads the per-slot maps; a task failure is
      // rethrown here.
      Iterator<Future<Void>> iter1 = futs1.iterator();
      while (iter1.hasNext()) {
        Future<Void> fut = iter1.next();
        iter1.remove();
        fut.get();
      }
    }

    // Per-slot aggregators are folded into the shared map and the per-slot diags into the shared
    // diag before aggrsToRes turns them into the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_3R2W_B797>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
