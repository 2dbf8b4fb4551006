/*
 * Generates MM_3R3W_B796 candidates for an AlgoContext and memoises the result per context in a
 * cache. A cache miss applies any mode-specific AlgoConfig filter and context merge, then strides
 * over widened bit widths. Each stride queries the A_CM_3R3W algorithm for core macros and wraps
 * each one in a new MM_3R3W_B796. The wrapping closures run on a private thread pool and write
 * into per-thread aggregators, which are merged into one Latency-keyed result after all tasks
 * finish.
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

public final class A_MM_3R3W_B796 extends AlgoBase<MM_3R3W_B796> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R3W_B796.class);

  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the context after the isAllowed check; values come from genMacrosByStriding or are
   * empty maps with a filter diagnostic.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R3W_B796>>>> mem;
  /**
   * Dependency that supplies the core macros; it matches the "A_CM_3R3W" entry in the deps list of
   * algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_3R3W_INSTANCE;

  /**
   * Sets both fields to null; getMacros and the striding path read them, so generation relies on
   * the AlgoRunner constructor.
   */
  public A_MM_3R3W_B796() {
    this.mem = null;
    this.A_CM_3R3W_INSTANCE = null;
  }

  public A_MM_3R3W_B796(final AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_3R3W_B796>>>>
        newCache(
        "A_MM_3R3W_B796",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R3W_B796>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_3R3W_B796>>> load(final AlgoContext ax) {
            AlgoContext ax1;
            // The config lookup depends only on mode, a and rdepth; a null config means the
            // context is used unchanged.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A rejected context is cached as an empty map, so later calls for the same key skip
              // generation too.
              if (ac.algoContextOk(ax) == false) {
                return RV.of(
                    new HashMap<>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax1 = ac.mergedAlgoContext(ax);
            } else {
              ax1 = ax;
            }
            return genMacrosByStriding(ax1);
          }
        });

    this.A_CM_3R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_3R3W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_3R3W_B796";
    final PortCapability pc = PortCapability.portCap("3R3W");
    final List<String> tags = Utils.arrList("BASE");
    final List<String> deps = Utils.arrList("A_CM_3R3W");
    final List<TypeProps> typeProps =
        Utils.arrList(new TypeProps("3R3W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3R3W_B796>>> getMacros(
      final AlgoContext ax) {
    // Any message in the returned Diag blocks generation, and that Diag becomes the result; the
    // cache is not consulted.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (allowed.hasNothing() == false) {
      return RV.of(new HashMap<>(), allowed);
    }

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_3R3W_B796>>> genMacrosByStriding(
      AlgoContext ax) {
    // The pool and its thread count nt are created per cache miss and shut down in finally, even
    // when generation throws; checked exceptions are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> pair =
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_3R3W_B796>>> ret =
          genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_3R3W_B796>>> genMacrosByStriding(
      AlgoContext ax,
      ExecutorService es,
      int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;

    // Obtained with a null-typed argument, apparently only to pick the MM_3R3W_B796 overload;
    // addToAggr uses it to score each macro.
    Utils.fn1<Object, MM_3R3W_B796> propFn = ax.c.getPropFn((MM_3R3W_B796) null, true);
    HashMap<Latency, Aggregator<MM_3R3W_B796>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    /// Per thread objects
    List<HashMap<Latency, Aggregator<MM_3R3W_B796>>> aggrs =
        Utils.newArrList(nt);
    // Index i in aggrs, diags and worstPropVals belongs to the single task later started with tidx
    // i, so these per-thread slots are written by one thread only.
    for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<>());

    List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());

    List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> pending =
        Utils.newLinkedList();

    /// MAIN LOOP OVER MASTER STRIDES
    for (int pass = 0; pass < 1; ++pass) {
      // Main memory
      final Words wP = ArithUtils.ceil(w, 1);
      // Only one bank count is tried; if the bank constraint rejects it, the pass is skipped and
      // only BCL_NEVER_SATISFIED is reported.
      final NumBanks numBanks = new NumBanks(1);
      if (ax.bcl.accepts(numBanks) == false) {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue;
      }

      // Base width for striding: the first enabled protection scheme in ECC, HEC, QEC, OEC, parity
      // order adds its extra bits. For example, with only parity enabled and b = 32 the base is
      // 33; with none it is 32.
      final BitsStrider bP_s = new BitsStrider(
          ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
              (ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                  (ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                      (ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                          (ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));

      RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
      diag._addAll(bP_strides.diag());
      for (Bits bP : bP_strides.rv()) {
        // Scales the difference D(bP) - D(b) by 2000; for example, a difference of 3 gives a
        // gateCount of 6000.
        final Double gateCount = ArithUtils.mult(
            new Double(2000), ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

        // The submitted task only builds closures and does no macro work; the closures run later
        // on per-thread slots.
        pending.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

        /* BEGIN addMacro*/
            closures.add(new Utils.fn1<Void, Integer>() {
              @Override
              public Void invoke(Integer threadIdx) {
                // Shadows the outer aggr with this thread's own map, so concurrent closures never
                // share one.
                final HashMap<Latency, Aggregator<MM_3R3W_B796>> aggr =
                    aggrs.get(threadIdx);
                final Diag diag = diags.get(threadIdx);
                final Object worstPropVal = worstPropVals.get(threadIdx);

                // Get list of types for each
                Object bPVTNow = ax.c.propZeroVal();

                /*****************  LOOP 1 ********************/
                String stride = "";
                if (debug) {
                  stride = Utils.summaries(
                      f, w, b, bP, wP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                final int type1_n = 1;
                HashMap<Latency, List<MacroLike>> type1_s = null;
                if (type1_n != 0) {
                  /*** BEGIN CONSTRUCTION FROM TYPE CORES ***/
                  final AlgoContext axP =
                      ax.assocFWB_A_CM(f, wP, bP, MM_3R3W_B796.type1_roles);

                  // Core macros are requested with the padded width wP, the stride width bP and
                  // the type1 roles.
                  final RV<HashMap<Latency, List<MacroLike>>> result =
                      A_MM_3R3W_B796.this.A_CM_3R3W_INSTANCE.getMacros(axP);
                  type1_s = result.rv();
                  // With efopt, inferior core types are pruned against this thread's worst
                  // property value, and bPVTNow takes the best value that was found.
                  if (efopt) {
                    final
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                        removeWorserTypesNCalcBestPropVal(
                            ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                    type1_s = p.first();
                    bPVTNow = p.second();
                  }
                  diag._addAll(result.diag());
                } else {
                  List<MacroLike> l = Utils.newArrList(1);
                  l.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, l);
                }

                // An empty core set adds nothing for this stride; any diagnostics gathered above
                // still stay in this thread's Diag.
                if (type1_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }

                if (trace) {
                  L.trace("Constructed type1_s " + type1_s.size());
                }

                // Each core macro at every latency yields exactly one candidate, built from the
                // original w and b and the padded wP and bP.
                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {
                    final MM_3R3W_B796 m =
                        new MM_3R3W_B796(algoRunner,
                            ax, f, w, b,
                            bP, wP, numBanks, gateCount,
                            type1, type1_n);
                    addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                  }
                }
                return null;
              }
            });
												/* END addMacro*/
            return RV.of(closures, diag);
          }
        }));
      }
    }

    // Futures are drained in submission order; get blocks until each task finishes and rethrows
    // any failure from it.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = pending.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<>());
    }
    // Round-robin split of closures over nt lists; with 5 closures and nt = 2, list 0 gets
    // closures 0, 2 and 4, and list 1 gets 1 and 3.
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // One task per list passes its index to every closure, which ties each per-thread slot to
      // that single task.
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

    // Waiting on every future keeps the merge below from reading aggregators that are still being
    // filled.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Merges per-thread results into the shared map only after all workers are done, so this step
    // needs no locking.
    for (HashMap<Latency, Aggregator<MM_3R3W_B796>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    // Turns the merged aggregators and the combined diagnostics into the Latency-keyed result that
    // the cache stores.
    return aggrsToRes(aggr, diag);
  }
}
