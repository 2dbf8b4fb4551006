/*
 * Generates candidate 1R6W multi-macro designs for an AlgoContext by combining two kinds of 1R1W
 * sub-macros obtained from the A_CM_1R1W algorithm. getMacros checks with the runner that the
 * context is allowed, then reads a per-context cache whose loader applies any mode config and runs
 * the striding search. The search has two phases on a fresh thread pool: one task per bank count
 * lists word arrays and bit widths and returns deferred closures, and the closures are then dealt
 * round-robin to nt tasks. Each task writes only to its own aggregator, diagnostics and
 * worst-value slots, and these are merged into one result only after every task has finished.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates 1R6W macros built from 1R1W sub-macros, caching the generated results per AlgoContext.
 */
public final class A_MM_1R6W_A112 extends AlgoBase<MM_1R6W_A112> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6W_A112.class);
  /**
   * These flags are read once when the class loads, so changing the log level later does not turn
   * on the debug stride summaries or trace messages.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Holds the generated macros per AlgoContext, grouped by latency together with diagnostics; on a
   * miss the loader in the runner constructor computes the entry.
   */
  private final Cache<AlgoContext,
    RV<HashMap<Latency, List<MM_1R6W_A112>>>> mem;

  /**
   * Generates the 1R1W sub-macros for both parts of each candidate: type1 as macro arrays and
   * type2 as single macros.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the sub-generator null, so only the runner constructor gives an instance
   * that can generate macros.
   */
  public A_MM_1R6W_A112() { mem = null; A_CM_1R1W_INSTANCE = null;}

  public A_MM_1R6W_A112(final AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_1R6W_A112",
      false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R6W_A112>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_1R6W_A112>>> load(
        AlgoContext ax) {
        // A null config means the mode has no settings for this context, and the context is used
        // unchanged.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A rejected context is cached as an empty map with a filter diagnostic, so later
          // lookups with the same key skip striding.
          if (ac.algoContextOk(ax) == false) {
            return RV.of(new HashMap<>(),
              Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // Generation runs on the merged context, but the cache entry stays keyed by the original
          // ax passed to load.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // The loader only runs on a later cache lookup, after the constructor has finished, so this
    // field is already set when striding needs it.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R6W_A112";
    final PortCapability pc =  PortCapability.portCap("1R6W");
    final List<String> tags = arrList("MT");
    final List<String> deps = arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = arrList(
      new TypeProps("1R1W", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
    );
    // The A_CM_1R1W dependency declared here matches the instance looked up by name in the
    // constructor.
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R6W_A112>>> getMacros(AlgoContext ax) {
    // The permission check comes before the cache, so a context that is not allowed returns its
    // diagnostics without creating a cache entry.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    // getUnchecked rethrows any exception from the loader as an unchecked exception.
    return mem.getUnchecked(ax);
  }

  /**
   * Generates macros for all strides of number of banks, words per bank and
   * bits per word, combining type1 and type2 sub-macros on a thread pool and
   * merging the per-thread aggregators into the result.
   */
  private RV<HashMap<Latency, List<MM_1R6W_A112>>> genMacrosByStriding(
    final AlgoContext ax) {
    // Each cache miss gets its own pool, and nt, its thread count, sets how many per-thread slots
    // are created below.
    final Pair<ExecutorService, Integer> pair =
          AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_1R6W_A112>>> ret =
        genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (final Exception e) {
      // Checked exceptions, including ExecutionException from the futures, are rethrown as
      // unchecked.
      throw Throwables.propagate(e);
    } finally {
      // The pool is shut down whether generation succeeds or throws.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R6W_A112>>> genMacrosByStriding(
    final AlgoContext ax,
    final ExecutorService es,
    final int nt
  ) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final fn1<Object, MM_1R6W_A112> propfn = ax.c.getPropFn(
      (MM_1R6W_A112) null, true);

    // Per-thread aggregators, diagnostics and worst property values.
    final HashMap<Latency, Aggregator<MM_1R6W_A112>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_1R6W_A112>>> aggrs =
      newArrList(nt);
    // One slot per thread index; a closure touches only the slot for the tidx it is called with,
    // and each tidx is run by a single task, so the slots need no locking.
    for (int i = 0; i < nt; i++) { aggrs.add(new HashMap<>()); }
    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }
    final List<Object> worstPropVals = newArrList(nt);
    // Each thread's worst property value starts at propMaxVal.
    for (int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }

    List<fn1<Void, Integer>> closures = newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts =
          newLinkedList();

    for (int pass = 0; pass < 1; pass++) {
      // Bank counts are strided from 1 up to ax.bcl.max(0).
      final BankCountStrider n_s =
        new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> n_strides =
        algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // A bank count that the bank-count limit rejects gets a diagnostic and no task.
        if (ax.bcl.accepts(numBanks) == false) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Gate-count estimate for this bank count.
        final Double gateCount = ArithUtils.mult(new Double(4),
          ArithUtils.add(
          ArithUtils.add(ArithUtils.add(ArithUtils.add(new Double(1535.1794),
          ArithUtils.mult(new Double(36.50803), D(n))),
          ArithUtils.mult(new Double(60.721119), D(b))),
	  ArithUtils.mult(ArithUtils.mult(new Double(1.21992), D(n)), D(b))),
	  ArithUtils.mult(ArithUtils.mult(new Double(0.061526589), D(b)),
	  D(f))));
        // Phase one: the task only lists the word and bit strides and returns closures, so no
        // macros are built until the closures are spread across threads.
        strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = newArrList();
            final Diag diag = Diag.NEW_EMPTY();
            final WordsArrayStrider ws_s =
              new WordsArrayStrider(n, w, ax.bnkt);
            final RV<List<WordsArray>> ws_strides =
              algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws : ws_strides.rv()) {
              // wP is the largest per-bank word count, which sizes the type2 macro, while type1 is
              // built over the whole words array ws.
              final Words wP = ws.max();
              // Bits per word including the error-correction overhead.
              final BitsStrider bP_s =
                new BitsStrider(ax.ecc.hasECC() ?
                  ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                  ax.ecc.hasHEC() ?
                  ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                  ax.ecc.hasQEC() ?
                  ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                  ax.ecc.hasOEC() ?
                  ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                  ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
              final RV<List<Bits>> bP_strides =
                algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP : bP_strides.rv()) {
                // Each closure captures one (n, ws, bP) stride and is run later with the index of
                // the thread that executes it.
                closures.add(new fn1<Void, Integer>() {
                  @Override
                  public Void invoke(final Integer tidx) {
                    final HashMap<Latency, Aggregator<MM_1R6W_A112>> aggr =
                      aggrs.get(tidx);
                    final Diag diag = diags.get(tidx);
                    final Object worstPropVal = worstPropVals.get(tidx);

                    String stride = "";
                    // The stride summary is built only with debug on; otherwise trace messages
                    // print an empty stride.
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, wP,
                        numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    final int type1_n = 2;
                    HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s
                      = null;
                    // bPVTNow starts at the property's zero value and is passed through both
                    // pruning calls, so type2 pruning sees the value left by type1.
                    Object bPVTNow = ax.c.propZeroVal();
                    if (type1_n != 0) {
                      final RV<HashMap<List<Latency>,
                        List<MacroArray<MacroLike>>>> rv =
                        A_CM_1R1W_INSTANCE.getMacroArrays(
                        ax.assocFWB_A_CM(f, ws, bP,
                        MM_1R6W_A112.type1_roles));
                      type1_s = rv.rv();
                      // With efopt, weaker type1 options are dropped against this thread's worst
                      // value, and the call returns the filtered map with the updated running
                      // value.
                      if (efopt) {
                        final Pair<HashMap<List<Latency>,
                          List<MacroArray<MacroLike>>>,
                          Object> p1 = removeWorserTypesNCalcBestPropVal(
                          ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p1.first(); bPVTNow = p1.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> l = newArrList(1);
                      l.add(null);
                      type1_s = hashMap(Arrays.asList(Latency.ZERO), l);
                    }
                    // An empty type1 map ends the stride here, before the type2 sub-generator is
                    // queried.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride "
                          + stride);
                      }
                      return null;
                    } else if (trace) {
                      L.trace("Constructed type1_s " + type1_s.size());
                    }
                    final int type2_n = 4;
                    HashMap<Latency,List<MacroLike>>  type2_s = null;
                    if (type2_n != 0) {
                      // type2 is requested at width wP and the padded bit width bP, using
                      // type2_roles instead of type1_roles.
                      final RV<HashMap<Latency,List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros(
                        ax.assocFWB_A_CM(f, wP, bP, MM_1R6W_A112.type2_roles));
                      type2_s = rv.rv();
                      if (efopt) {
                        final Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                          worstPropVal, type2_s, type2_n);
                        type2_s = p1.first(); bPVTNow = p1.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> l = newArrList(1);
                      l.add(null);
                      type2_s = hashMap(Latency.ZERO, l);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride "
                          + stride);
                      }
                      return null;
                    } else if (trace) {
                      L.trace("Constructed type2_s " + type2_s.size());
                    }
                    // Every type1 array is paired with every type2 macro across all latency
                    // groups; for example, 2 type1 arrays and 3 type2 macros give 6 candidates.
                    for (final List<MacroArray<MacroLike>> type1_l :
                         type1_s.values()) {
                      for (final MacroArray<MacroLike> type1 : type1_l) {
                        for (final List<MacroLike> type2_l :
                             type2_s.values()) {
                          for (final MacroLike type2 : type2_l) {
                            final MM_1R6W_A112 m =
                              new MM_1R6W_A112(algoRunner,
                              ax, f, w, b,
                              n, ws, bP, wP, numBanks, gateCount,
                              type1, type1_n, type2, type2_n);
                            // addToAggr receives the whole worstPropVals list but only this tidx,
                            // so it works on this thread's slot.
                            addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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
    // Futures are awaited in submission order and removed once read; get rethrows a task failure
    // as ExecutionException.
    final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter =
          strideFuts.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Distribute the closures round-robin over the threads.
    final List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) { lClosures.add(new ArrayList<>()); }
    for (final fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c); k = (k + 1) % nt;
    }
    final List<Future<Void>> futs = newLinkedList();
    // Phase two: one task per thread index runs its closures in order with that fixed tidx.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (final fn1<Void, Integer> c : cs) { c.invoke(tidx); }
          return null;
        }
      }));
    }
    // Every task must finish before merging, and a failure in any closure surfaces here through
    // get.
    final Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      final Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Merging happens only after all tasks have finished, so no thread is still writing to the
    // per-thread maps being read.
    for (final HashMap<Latency, Aggregator<MM_1R6W_A112>> a: aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (final Diag d: diags) { diag._addAll(d); }

    // The combined aggregators and all collected diagnostics are turned into the latency-keyed
    // result that the cache stores.
    return aggrsToRes(aggr, diag);
  }
}
