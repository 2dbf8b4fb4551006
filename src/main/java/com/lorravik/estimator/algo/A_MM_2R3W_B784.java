/*
 * Generates and caches candidate MM_2R3W_B784 macros for an algorithm context by striding over
 * padded bit widths and building each candidate on a sub-macro from the A_CM_2R3W algorithm.
 * getMacros checks whether the context is allowed, then reads a per-context cache whose loader
 * applies any mode config and calls genMacrosByStriding. Generation runs in two phases on one
 * thread pool: one task per stride yields a closure, then the closures are spread round-robin over
 * nt workers, each filling its own per-thread aggregator and diagnostic by index. After every
 * worker finishes, the per-thread aggregators and diagnostics are merged into the result.
 */
package com.lorravik.estimator.algo;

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
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

final public class A_MM_2R3W_B784 extends AlgoBase<MM_2R3W_B784> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R3W_B784.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results per context, filled by the loader below; a context rejected by its mode config is
   * cached as an empty map carrying a diagnostic.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R3W_B784>>>> mem;
  /**
   * Supplies the sub-macros each candidate is built on; looked up once at construction.
   */
  private final AlgoBase<MacroLike> A_CM_2R3W_INSTANCE;

  /**
   * Leaves both fields null, so getMacros and generation need an instance built with an
   * AlgoRunner.
   */
  public A_MM_2R3W_B784() {
    this.mem = null;
    this.A_CM_2R3W_INSTANCE = null;
  }

  public A_MM_2R3W_B784(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_2R3W_B784"
        , false
        , new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R3W_B784>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_2R3W_B784>>> load(AlgoContext ax) {
            // Merge the algo context with the algo config if available
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            // Without a mode config the context is used unchanged; with one, contexts it rejects
            // end here with ALGO_CONFIG_FILTERED, and accepted ones are merged with the config
            // before generation.
            if(ac != null) {
              if(!ac.algoContextOk(ax))
                return RV.of(new HashMap<Latency, List<MM_2R3W_B784>>(), Diag.of(Msg.ALGO_CONFIG_FILTERED));
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    this.A_CM_2R3W_INSTANCE = this.algoRunner.getAlgoInstance("A_CM_2R3W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R3W_B784";
    PortCapability pc = PortCapability.portCap("2R3W");
    List<String> tags = arrList("BASE");
    List<String> deps = arrList("A_CM_2R3W");
    List<TypeProps> typeProps = arrList(new TypeProps("2R3W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R3W_B784>>> getMacros(AlgoContext ax) {
    // Any diagnostic from the permission check short-circuits to an empty result carrying it,
    // bypassing the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_2R3W_B784>>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R3W_B784>>> genMacrosByStriding(final AlgoContext ax) {
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    // The pool is made per generation and shut down in finally even when a task fails;
    // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones.
    try {
      RV<HashMap<Latency, List<MM_2R3W_B784>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R3W_B784>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt)
      throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_2R3W_B784> propFn = ax.c.getPropFn((MM_2R3W_B784) null, true);

    // Final merged aggregator keyed by latency, filled only after all worker threads finish.
    final HashMap<Latency, Aggregator<MM_2R3W_B784>> aggr = newHashMap();
    Diag diag = NEW_EMPTY();

    // PREP: In-process parallelism here
    final List<HashMap<Latency, Aggregator<MM_2R3W_B784>>> aggrs = newArrList(nt);
    // aggrs, diags and worstPropVals hold one slot per thread; a closure takes its aggregator and
    // diagnostic from the slot at the index it is invoked with, so workers fill separate ones.
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_2R3W_B784>>());
    }

    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }

    final List<Object> worstPropVals = newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      // Each thread starts with the property's maximum value as its worst seen value.
      worstPropVals.add(ax.c.propMaxVal());
    }

    // A closure is: fn1<Void,Integer> -- takes the thread index and adds the
    // macros it builds to that thread's aggregator
    final List<fn1<Void, Integer>> closures = newArrList();
    // Each stride is submitted to the thread pool and yields its closures
    final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = newLinkedList();

    // Now generate the closures for each stride which is possible to
    // construct.
    for (int pass = 0; pass < 1; ++pass) {
      Words wP = ceil(w, 1);
      // The pass loop runs once, so numBanks is 1; if the bank constraint rejects it, the pass is
      // skipped with BCL_NEVER_SATISFIED and no strides are submitted.
      NumBanks numBanks = new NumBanks(pass + 1);
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(Msg.BCL_NEVER_SATISFIED);
        continue;
      }

      // The start width is b plus the check bits of the first kind present, tested in the order
      // ECC, HEC, QEC, OEC; parity adds one bit and no protection leaves b, so b = 32 with parity
      // only starts at 33.
      BitsStrider bP_s =
          new BitsStrider(
              ax.ecc.hasECC()
                  ? add(b, ECC_BITS(b)).getValue()
                  : ax.ecc.hasHEC() ? add(b, HEC_BITS(b)).getValue()
                      : ax.ecc.hasQEC() ? add(b, QEC_BITS(b)).getValue()
                          : ax.ecc.hasOEC() ? add(b, OEC_BITS(b)).getValue()
                              : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
      // The strider factory expands that start into every candidate width bP, and its diagnostics
      // are kept.
      RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
      diag._addAll(bP_strides.diag());
      for (final Bits bP : bP_strides.rv()) {
        // gateCount is 2000 per bit that bP adds over b: bP = 39 with b = 32 gives 14000.0.
        final Double gateCount = mult(2000.0, sub(D(bP), D(b)));
        // Each stride task only builds and returns one closure; the macro work happens later when
        // a worker invokes it.
        strideFuts.add(es.<RV<List<fn1<Void, Integer>>>> submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = newArrList();
            Diag diag = Diag.NEW_EMPTY();
            closures.add(new fn1<Void, Integer>() {
              @Override
              public Void invoke(Integer threadIdx) {
                HashMap<Latency, Aggregator<MM_2R3W_B784>> aggr = aggrs.get(threadIdx);
                Diag diag = diags.get(threadIdx);
                Object worstPropVal = worstPropVals.get(threadIdx);
                Object bPVTNow = ax.c.propZeroVal();
                String stride = "";
                // The stride summary is built only when debug logging is on, so trace messages
                // otherwise show it empty.
                if (debug) {
                  stride = summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }


                int type1_n = 1;
                HashMap<Latency, List<MacroLike>> type1_s;
                if (type1_n != 0) {
                  // Sub-macros are requested for this stride's frequency, width and bits with the
                  // type1 roles.
                  RV<HashMap<Latency, List<MacroLike>>> typeRv =
                      A_CM_2R3W_INSTANCE.getMacros(
                          ax.assocFWB_A_CM(f, wP, bP, MM_2R3W_B784.type1_roles));
                  type1_s = typeRv.rv();
                  // With efopt set, sub-macros are filtered against this thread's worst property
                  // value before candidates are built.
                  if (efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                            type1_s, type1_n);
                    type1_s = p.first();
                    bPVTNow = p.second();
                  }
                  diag._addAll(typeRv.diag());
                } else {
                  List<MacroLike> placeholder = newArrList(1);
                  placeholder.add(null);
                  type1_s = hashMap(Latency.ZERO, placeholder);
                }

                // Stop if no sub-macros were found for this stride
                if (type1_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                } else if (trace) {
                  L.trace("Constructed type1_s " + type1_s.size());
                }

                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {
                    MM_2R3W_B784 m =
                        new MM_2R3W_B784(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount,
                            type1, type1_n);
                    // Each candidate wraps one sub-macro and goes into this thread's aggregator;
                    // worstPropVals is passed together with the thread index.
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

    // Collect the closures produced by the stride futures
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter.hasNext();) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      // Futures are consumed in submission order; get blocks until the stride task ends and
      // rethrows its failure as ExecutionException, which the caller propagates.
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Distribute the closures round-robin over the threads
    int k = 0;
    final List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    // Five closures over nt = 2 give thread 0 closures 0, 2 and 4 and thread 1 closures 1 and 3.
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < nt; ++i) {
      // Each worker runs its closures in order with its fixed index tidx, which selects its
      // per-thread slots.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }
    // All workers must finish before the merge, because their aggregators are still being filled
    // until then; get also rethrows any worker failure.
    for (Iterator<Future<Void>> iter1 = futs.iterator(); iter1.hasNext();) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Merge aggregate information from threads into one
    for (HashMap<Latency, Aggregator<MM_2R3W_B784>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    // aggrsToRes turns the merged aggregators and combined diagnostics into the returned latency
    // map.
    return aggrsToRes(aggr, diag);
  }
}
