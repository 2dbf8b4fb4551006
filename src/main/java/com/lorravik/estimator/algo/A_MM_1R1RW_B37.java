/*
 * Builds candidate 1R1RW memory macros by spreading the requested words over a number of banks.
 * For each bank count and padded bit width, it pairs every macro from the A_CM_1RW algorithm with
 * every macro from the A_CM_1R1W algorithm. getMacros applies allow/deny checks, then answers from
 * a per-context cache whose loader applies the mode's AlgoConfig filter before generating.
 * Generation uses its own thread pool in two phases: per-bank-count tasks build closures, then nt
 * worker tasks run them. Each worker writes only to state slots picked by its thread index, and
 * these are merged into one latency-keyed result at the end.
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

public final class A_MM_1R1RW_B37 extends AlgoBase<MM_1R1RW_B37> {

  private static final Logger          L     = LoggerFactory.getLogger(A_MM_1R1RW_B37.class);

  /**
   * Read once at class load, so changing the log level later does not switch trace or debug output
   * on or off here.
   */
  private static final boolean         trace = L.isTraceEnabled();
  private static final boolean         debug = L.isDebugEnabled();

  /**
   * Holds the generated macros for each AlgoContext, filled by the loader set in the AlgoRunner
   * constructor; null when the no-argument constructor is used.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_B37>>>> mem;

  /**
   * Sub-algorithms queried inside each closure for the 1RW and 1R1W parts of a bank; fetched from
   * the runner by the same names listed as deps in algoProps.
   */
  private final AlgoBase<MacroLike>    A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike>    A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and both sub-algorithm references null; only the AlgoRunner constructor fills
   * them.
   */
  public A_MM_1R1RW_B37() {
    super();
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1RW_B37(final AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_1R1RW_B37", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_B37>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_1R1RW_B37>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            // A null config means no mode-specific rule applies and the context is used as given;
            // a config that rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED
            // instead of generating anything.
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_1R1RW_B37>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              // Only the local variable is replaced, so generation sees the merged context while
              // the cache entry stays keyed by the caller's context.
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R1RW_B37"; // has same name as file: A_MM_1R1RW_B37.java (no ext)
    final PortCapability pc = PortCapability.portCap("1R1RW");
    final List<String> tags = Utils.<String> arrList("BASE");
    final List<String> deps = Utils.<String> arrList("A_CM_1RW", "A_CM_1R1W");
    // One entry for each sub-macro type combined here, both in the BASE role.
    final List<TypeProps> typeProps = Utils.<TypeProps> arrList(//
        new TypeProps("1RW", new Roles("BASE")), //
        new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1RW_B37>>> getMacros(final AlgoContext ax) {
    // Check for allow/deny violations
    Diag allowed = algoRunner.isAllowed(ax, this);
    // Any allow/deny finding returns an empty map carrying that diagnostic and skips the cache, so
    // a denied context is neither generated nor stored.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  /**
   * Owns the pool for one generation: the pool is shut down in finally whether generation returns
   * or throws, and checked exceptions such as those from Future.get are rethrown unchecked via
   * Throwables.propagate.
   */
  private RV<HashMap<Latency, List<MM_1R1RW_B37>>> genMacrosByStriding(final AlgoContext ax) {
    // Create a thread pool for stride generation
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    // nt sets both the number of worker tasks in PART5 and the number of per-thread state slots
    // created below.
    int nt = pair.second();

    try {
      RV<HashMap<Latency, List<MM_1R1RW_B37>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  @SuppressWarnings("unchecked")
  private RV<HashMap<Latency, List<MM_1R1RW_B37>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {

    // PART1: prepare params
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt; // early filtering of inst is allowed

    final Utils.fn1<Object, MM_1R1RW_B37> propfn = ax.c.getPropFn((MM_1R1RW_B37) null, true);
    final HashMap<Latency, Aggregator<MM_1R1RW_B37>> aggr = Utils.newHashMap();

    Diag diag = Diag.NEW_EMPTY();

    // Per-thread state indexed by tidx: each PART5 worker task owns one index, so these maps and
    // Diags are never written by two running closures at once.
    List<HashMap<Latency, Aggregator<MM_1R1RW_B37>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1R1RW_B37>>());
    }

    List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }

    // Each slot starts at the property's maximum value, the initial worst value used by early
    // filtering and by addToAggr.
    List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    // PART2: generate closures for each stride
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

    for (int pass = 0; pass < 1; pass++) {
      // STRIDE GENERATION start
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      // The strider factory expands the bank-count range into concrete counts and may add its own
      // diagnostics.
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        // Words per bank
        Words wP = ArithUtils.ceil(w, n);
        NumBanks numBanks = new NumBanks(n);
        // A count the limit rejects is skipped with BCL_NEVER_SATISFIED rather than failing the
        // whole run.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Generate the closures for this bank count in the thread pool
        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            // Bits including ECC/parity overhead
            BitsStrider bP_s = new BitsStrider(
                ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                    : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                        : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                            : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                : ax.ecc.hasParity() ? (b.getValue() + 1)
                                    : b.getValue());
            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
            diag._addAll(bP_strides.diag());

            for (final Bits bP : bP_strides.rv()) {
              // Extra gates charged for bits beyond the data width: b=64 and bP=72 give 2000 * 8 =
              // 16000, and bP equal to b gives 0.
              final Double gateCount = ArithUtils.mult(Double.valueOf(2000.0),
                  ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

              closures.add(new Utils.fn1<Void, Integer>() {
                @Override
                public Void invoke(Integer tidx) {
                  // State is picked by the worker's index; worstPropVal is read once, when the
                  // closure starts.
                  final HashMap<Latency, Aggregator<MM_1R1RW_B37>> aggr = aggrs.get(tidx);
                  final Diag diag = diags.get(tidx);
                  final Object worstPropVal = worstPropVals.get(tidx);
                  // Running best property value carried from the type1 filtering into the type2
                  // filtering.
                  Object bPVTNow = ax.c.propZeroVal();

                  // Construct String for easy debug
                  String stride = "";
                  // The summary is built only with debug on; otherwise trace messages show an
                  // empty stride.
                  if (debug) {
                    stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  // type1: A_CM_1RW macros
                  final int type1_n = n.intValue() * 1;
                  HashMap<Latency, List<MacroLike>> type1_s;
                  // A zero count puts one null placeholder at Latency.ZERO so the cross product
                  // below still iterates once without this part.
                  if (type1_n != 0) {
                    RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1RW_B37.type1_roles));
                    type1_s = rv.rv();
                    // With early filtering, candidates judged worse against worstPropVal are
                    // dropped before the cross product, shrinking the combinations built.
                    if (efopt) {
                      Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                      type1_s = p1.first();
                      bPVTNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> list = Utils.<MacroLike> newArrList(1);
                    list.add(null);
                    type1_s = Utils.<Latency, List<MacroLike>> hashMap(Latency.ZERO, list);
                  }
                  // With no candidates for this part no macro can be formed for this stride, so
                  // the closure returns without touching the aggregator.
                  if (type1_s.size() == 0) {
                    if (trace)
                      L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  } else if (trace)
                    L.trace("Constructed type1_s " + type1_s.size());

                  // type2: A_CM_1R1W macros
                  final int type2_n = n.intValue() * 1;
                  HashMap<Latency, List<MacroLike>> type2_s;
                  if (type2_n != 0) {
                    RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1RW_B37.type2_roles));
                    type2_s = rv.rv();
                    if (efopt) {
                      Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                      type2_s = p1.first();
                      bPVTNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> list = Utils.<MacroLike> newArrList(1);
                    list.add(null);
                    type2_s = Utils.<Latency, List<MacroLike>> hashMap(Latency.ZERO, list);
                  }
                  if (type2_s.size() == 0) {
                    if (trace)
                      L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  } else if (trace)
                    L.trace("Constructed type2_s " + type2_s.size());

                  // Construct the macro instances
                  for (List<MacroLike> type1_l : type1_s.values()) {
                    for (MacroLike type1 : type1_l) {
                      for (List<MacroLike> type2_l : type2_s.values()) {
                        for (MacroLike type2 : type2_l) {
                          MM_1R1RW_B37 m = new MM_1R1RW_B37(algoRunner, ax, f, w, b, n, bP, wP,
                              numBanks, gateCount, type1, type1_n, type2, type2_n);
                          addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
                        }
                      }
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
    // STRIDE GENERATION end

    // PART3: collect up closures
    for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext();) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // PART4: distribute work of calculating metrics for each macro-instance among threads
    // e.g., numClosures=10, nt=3, then split round-robin into 4,3,3
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++)
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    // Closure i goes to list i mod nt: with 10 closures and 3 threads the lists get indices
    // 0,3,6,9 then 1,4,7 then 2,5,8.
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    // PART5: calculate metrics for each macro-instance using thread pool
    List<Future<Void>> futs1 = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Exactly one task per index, so each tidx's state is touched by a single thread, which runs
      // its closures one after another.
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
    // Every worker must finish before merging; a failed closure makes get throw and the merge is
    // never reached.
    for (Iterator<Future<Void>> iter = futs1.iterator(); iter.hasNext();) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // PART6: merge aggr and diag
    for (HashMap<Latency, Aggregator<MM_1R1RW_B37>> aggrMap : aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    // PART7: convert aggr to RV
    return aggrsToRes(aggr, diag);
  }

}
