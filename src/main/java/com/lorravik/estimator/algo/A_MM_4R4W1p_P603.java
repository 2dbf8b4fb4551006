/*
 * Builds the candidate MM_4R4W1p_P603 macros for an AlgoContext, grouped by latency, and caches
 * the result for each context. The cache loader first applies any mode-specific AlgoConfig filter
 * and merge. It then walks bank counts, word arrays across those banks and padded bit widths; each
 * combination becomes a closure that asks A_CM_1R1W for base macro arrays and wraps each one in a
 * new macro. Bank-count branches expand into closures in parallel, then the closures are dealt
 * round-robin to nt worker tasks. Each task writes only to its own aggregator, diagnostics and
 * worst-value slot, and these are merged once all tasks finish.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static java.util.Arrays.asList;

public final class A_MM_4R4W1p_P603 extends AlgoBase<MM_4R4W1p_P603> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R4W1p_P603.class);
  /**
   * Both flags are read once, when the class initialises, so a later change to the logger level
   * does not affect them.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();
  /**
   * Holds one result per AlgoContext and is filled by the loader built in the constructor;
   * filtered contexts are cached too, as an empty map with ALGO_CONFIG_FILTERED.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R4W1p_P603>>>>
    mem;

  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the A_CM_1R1W dependency null; of the members shown, only algoProps works
   * without them.
   */
  public A_MM_4R4W1p_P603() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_4R4W1p_P603(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_4R4W1p_P603", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R4W1p_P603>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_4R4W1p_P603>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // From here on the merged context drives generation, but the cache entry stays keyed by
          // the caller's original context.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });

    // The dependency is looked up by the same name that algoProps lists in deps.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @SuppressWarnings("rawtypes")
  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_4R4W1p_P603";
    final PortCapability pc = PortCapability.portCap("4R4W1p");
    final List<String> tags = arrList("PSEUDO");

    final List<String> deps = arrList("A_CM_1R1W");

    final List<TypeProps> typeProps = arrList(
      new TypeProps("1R1W", new Roles("BASE")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R4W1p_P603>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a refused context gets a fresh empty
    // map with the reason and nothing is stored in the cache.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_4R4W1p_P603>>> genMacrosByStriding(final AlgoContext ax) {
    // Each generation gets its own pool; the finally block shuts it down on success and on
    // failure.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4R4W1p_P603>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Checked exceptions, such as those thrown by Future.get, are rethrown unchecked.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  @SuppressWarnings("unchecked")
  private RV<HashMap<Latency, List<MM_4R4W1p_P603>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // The typed null only fixes the generic type of the returned property function.
    final fn1<Object, MM_4R4W1p_P603> propFn = ax.c.getPropFn((MM_4R4W1p_P603) null, true);

    final HashMap<Latency, Aggregator<MM_4R4W1p_P603>> aggr = Utils.newHashMap();

    Diag diag = Diag.NEW_EMPTY();
    // Slot i of aggrs, diags and worstPropVals belongs only to the worker task given index i, so
    // no locking is needed.
    final List<HashMap<Latency, Aggregator<MM_4R4W1p_P603>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Each thread's worst value starts at the maximum property value.
      worstPropVals.add(ax.c.propMaxVal());
    }

    /*
     * Create callbacks that generate & process macros;
     * they are later sharded over the worker threads.
     */
    final List<fn1<Void, Integer>> closures = Utils.newArrList();

    final List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
    /* For each first-level branch */
    for (int pass = 0; pass < 1; pass++) {
      // Candidate bank counts come from the strider factory, bounded by the context's bank-count
      // limit.
      BankCountStrider nStrider = new BankCountStrider(Integer.valueOf(4), ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for (final BankCount n : nStrides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // A count the limit rejects is skipped and recorded as BCL_NEVER_SATISFIED.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Computes 1.3*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf) once per
        // bank count. For example, n=4, b=32 and D(f)=500 give 1.3*4764.862512, which is about
        // 6194.32.
        final Double gateCount = ArithUtils.mult(Double.valueOf(1.3), ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794), ArithUtils.mult(Double.valueOf(36.50803), D(n))), ArithUtils.mult(Double.valueOf(60.721119), D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), D(n)), D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), D(b)), D(f))));

        final Future<RV<List<fn1<Void, Integer>>>> fut;
        /* For each second-level branch */
        fut =  es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());
            for (final WordsArray ws : wsStrides.rv()) {
              // wP is the largest word count in the array.
              final Words wP = ws.max();

              // The physical width adds ECC, HEC, QEC or OEC bits, checked in that order, or one
              // parity bit, else stays b. For example, b=32 with only parity gives 33.
              BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC()
                ? ArithUtils.add(b, ECC_BITS(b)).getValue()
                : ax.ecc.hasHEC()
                  ? ArithUtils.add(b, HEC_BITS(b)).getValue()
                  : ax.ecc.hasQEC()
                    ? ArithUtils.add(b, QEC_BITS(b)).getValue()
                    : ax.ecc.hasOEC()
                      ? ArithUtils.add(b, OEC_BITS(b)).getValue()
                      : ax.ecc.hasParity()
                        ? b.getValue() + 1
                        : b.getValue());
              RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
              diag._addAll(bPStrides.diag());
              for (final Bits bP : bPStrides.rv()) {
                /* For each third level branch */
                closures.add(new fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer tIdx) {
                    HashMap<Latency, Aggregator<MM_4R4W1p_P603>> aggr = aggrs.get(tIdx);
                    Diag diag = diags.get(tIdx);
                    Object worstPropVal = worstPropVals.get(tIdx);
                    // bPVTNow starts at the zero value and changes only when efopt pruning runs.
                    Object bPVTNow = ax.c.propZeroVal();

                    // The stride summary is built only when debug is on; otherwise trace messages
                    // show an empty string.
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    /* Generate one stride */
                    /*
                     * Construct component list
                     * covering role:
                     *   Type1
                     */
                    int type1Count = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1Macros = null;
                    // type1Count is fixed at 1, so the dependency is queried for every stride.
                    if (type1Count != 0) {
                      // Asks A_CM_1R1W for arrays matching this stride's frequency, word array,
                      // padded width and the type1 roles.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_4R4W1p_P603.type1_roles));
                      type1Macros = rv.rv();
                      /* Remove worser macros and compute bPVTNow */
                      if (efopt) {
                        // The pruning helper receives this thread's worst value and returns the
                        // reduced map together with the new bPVTNow.
                        Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair
                          = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1Macros, type1Count);
                        type1Macros = pair.first();
                        bPVTNow = pair.second();
                      }
                      // Dependency diagnostics are kept whether or not pruning ran.
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                      list.add(null);
                      type1Macros = Utils.hashMap(asList(Latency.ZERO), list);
                    }

                    // An empty map means this stride yields no macro, so the closure ends early.
                    if (type1Macros.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }

                    if (trace) L.trace("Constructed type1_s " + type1Macros.size());

                    /* Construct actual macros */
                    for (List<MacroArray<MacroLike>> type1List : type1Macros.values()) {
                    for (MacroArray<MacroLike> type1 : type1List) {
                      MM_4R4W1p_P603 m = new MM_4R4W1p_P603(
                          algoRunner, ax,
                          f, w, b, n, ws, bP, wP,
                          numBanks, gateCount,
                          /* ### Components ### */
                          type1,
                          type1Count
                      );
                      // addToAggr gets the whole worst-value list plus tIdx and updates only this
                      // thread's aggregator.
                      AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
                    }
                    }
                    return null;
                  }
                });
              }
            }
            return RV.of(closures, diag);
          }
        }); rvFuts.add(fut);
      }
    }

    // Futures are consumed in submission order; get blocks and rethrows any failure from building
    // closures.
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> rvIter = rvFuts.iterator(); rvIter.hasNext();) {
      Future<RV<List<fn1<Void, Integer>>>> fut = rvIter.next(); rvIter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Deals closures round-robin; for example, 10 closures over nt=4 give the lists 3, 3, 2 and 2
    // closures.
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<>());
    }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    final List<Future<Void>> futs = Utils.newLinkedList();
    /* Shard work over multiple threads */
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // Each task runs its list serially under a fixed index, which keeps all of its writes in
      // that slot.
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (final fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Waits for every task; the first failure is rethrown and stops the merge.
    for (Iterator<Future<Void>> voidIter = futs.iterator(); voidIter.hasNext();) {
      Future<Void> fut = voidIter.next(); voidIter.remove();
      fut.get();
    }

    /* Merge individual aggregations to single aggregate */
    for (HashMap<Latency, Aggregator<MM_4R4W1p_P603>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    // Converts the merged aggregators and the combined diagnostics into the latency-keyed result.
    return aggrsToRes(aggr, diag);
  }
}
