/*
 * Builds MM_2R1W3M2D_M53 candidate macros for a context by striding over bank counts and, per bank
 * count, over word arrays, then pairing one type1 array of width b with one type2 array of width
 * bPP. Both array kinds come from the A_CM_1R1W algorithm. Results are memoized per AlgoContext by
 * a cache whose loader may first filter or merge the context through a mode-specific AlgoConfig.
 * Generation runs on a fresh pool in two phases: one task per bank count returns closures, then
 * closures are dealt round-robin to nt workers. Each closure writes into the aggregator, diag and
 * worst-value slot picked by its worker index, and the slots are merged once every worker has
 * finished.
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

public final class A_MM_2R1W3M2D_M53 extends AlgoBase<MM_2R1W3M2D_M53> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W3M2D_M53.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the whole AlgoContext and filled by the loader set up in the runner constructor;
   * getMacros reads it only after the allowance check.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W3M2D_M53>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  @SuppressWarnings("unchecked")
  public A_MM_2R1W3M2D_M53() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  @SuppressWarnings("unchecked")
  public A_MM_2R1W3M2D_M53(final AlgoRunner algoRunner) {
    super(algoRunner);

    // With an AlgoConfig for the mode, algo and rdepth, a context it rejects is cached as an empty
    // map carrying ALGO_CONFIG_FILTERED, and an accepted one is replaced by the merged context
    // before generation. Without a config the context is used as given.
    this.mem = algoRunner.newCache("A_MM_2R1W3M2D_M53", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W3M2D_M53>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_2R1W3M2D_M53>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<Latency, List<MM_2R1W3M2D_M53>>(), Diag
                .of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    // Resolved after the cache is built; the loader reads this field only when a load happens.
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R1W3M2D_M53"; /// Should be the same as in class
    final PortCapability pc = PortCapability.portCap("2R1W3M2D");
    final List<String> tags = Utils.<String> arrList("MALLOC");
    final List<String> deps = Utils.<String> arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.<TypeProps> arrList(new TypeProps("1R1W", new Roles(
      "BASE")), new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R1W3M2D_M53>>> getMacros(AlgoContext ax) {
    // Checked before the cache, so a disallowed context is neither generated nor stored, and its
    // diag is returned with an empty map.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_2R1W3M2D_M53>>(), allowed);
    }
    // Guava's getUnchecked wraps a checked loader failure in an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R1W3M2D_M53>>> genMacrosByStriding(AlgoContext ax) {
    // A new pool is made for each cache load and shut down in finally, even when generation
    // throws; checked exceptions are rethrown through Throwables.propagate.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R1W3M2D_M53>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R1W3M2D_M53>>> genMacrosByStriding(AlgoContext ax,
      ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final fn1<Object, MM_2R1W3M2D_M53> propfn = ax.c.getPropFn((MM_2R1W3M2D_M53) null, true);

    final HashMap<Latency, Aggregator<MM_2R1W3M2D_M53>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-worker state, one slot per worker index, so concurrent closures never share an
    // aggregator or a Diag.
    final List<HashMap<Latency, Aggregator<MM_2R1W3M2D_M53>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_2R1W3M2D_M53>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Each worker's worst value starts at the property's maximum and is handed, with the worker
      // index, to removeWorserTypesNCalcBestPropVal and addToAggr.
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    // Runs exactly once, since rep only takes the value 0.
    for (int rep = 0; rep < 1; rep++) {
      // Strides for numBanks
      final BankCountStrider n_s =
        new BankCountStrider(Integer.valueOf(3), ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);

        // Each stride outside the context's bank-count limit adds one BCL_NEVER_SATISFIED and
        // builds nothing.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Computed once per bank count as 3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b
        // + 0.061526589·b·f). With D(n)=4, D(b)=32 and D(f)=1000 the sum is 5749.29, giving about
        // 17247.86.
        final Double gateCount =
          ArithUtils.mult(Double.valueOf(3.0),
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
              ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
              ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));

        // Strides for wordsArray
        futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());

            for (final WordsArray ws : ws_strides.rv()) {
              // bPP is twice bP plus ECC_BITS(bP); if bP is 10 bits, bPP is 20 plus ECC_BITS(10).
              final Bits bP = AlgoUtils.bits(AlgoUtils.lg(ws.max()));
              final Bits bPP = ArithUtils.add(ArithUtils.mult(Integer.valueOf(2), bP), AlgoUtils.ECC_BITS(bP));

              closures.add(new fn1<Void, Integer>() {
                @Override
                public Void invoke(Integer tidx) {
                  // tidx must be the index of the worker that runs the closure, because these
                  // slots are not synchronized.
                  HashMap<Latency, Aggregator<MM_2R1W3M2D_M53>> aggr = aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  // Starts at the property's zero value and is carried from the type1 pruning into
                  // the type2 pruning when efopt is set.
                  Object bPVTNow = ax.c.propZeroVal();

                  String stride = "";
                  if (debug) {
                    stride =
                      Utils.summaries(f, w, b, n, ws, bP, bPP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  // Type1
                  int type1_n = 1;
                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                  // type1_n is fixed at 1, so the dependency is always queried. The other branch
                  // would put a single null array at Latency.ZERO so that the cross product below
                  // still yields macros.
                  if (type1_n != 0) {
                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                      A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, b,
                        MM_2R1W3M2D_M53.type1_roles));
                    type1_s = rv.rv();
                    // With efopt, arrays are pruned against this worker's worst value for a count
                    // of type1_n, and the best property value found is carried forward.
                    if (efopt) {
                      Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s,
                          type1_n);
                      type1_s = p.first();
                      bPVTNow = p.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>> newArrList(1);
                    list.add(null);
                    type1_s =
                      Utils.<List<Latency>, List<MacroArray<MacroLike>>> hashMap(
                        Arrays.asList(Latency.ZERO), list);
                  }
                  // An empty type1 map ends the closure without touching the aggregator; the
                  // dependency's diag has already been recorded.
                  if (type1_s.size() == 0) {
                    if (trace) {
                      L.trace("Constructed 0 new macros for stride " + stride);
                    }
                    return null;
                  }
                  if (trace) {
                    L.trace("Constructed type1_s " + type1_s.size());
                  }

                  // Type2
                  int type2_n = 2;
                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                  if (type2_n != 0) {
                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                      A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bPP,
                        MM_2R1W3M2D_M53.type2_roles));
                    type2_s = rv.rv();
                    if (efopt) {
                      Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s,
                          type2_n);
                      type2_s = p.first();
                      bPVTNow = p.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>> newArrList(1);
                    list.add(null);
                    type2_s =
                      Utils.<List<Latency>, List<MacroArray<MacroLike>>> hashMap(
                        Arrays.asList(Latency.ZERO), list);
                  }
                  if (type2_s.size() == 0) {
                    if (trace) {
                      L.trace("Constructed 0 new macros for stride " + stride);
                    }
                    return null;
                  }
                  if (trace) {
                    L.trace("Constructed type2_s " + type2_s.size());
                  }

                  // Constructing final objects
                  for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                    for (MacroArray<MacroLike> type1 : type1_l) {
                      for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                        for (MacroArray<MacroLike> type2 : type2_l) {
                          MM_2R1W3M2D_M53 m =
                            new MM_2R1W3M2D_M53(algoRunner, ax, f, w, b, n, ws, bP, bPP, numBanks,
                              gateCount, type1, type1_n, type2, type2_n);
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

    // Waits in submission order; a failed phase-one task rethrows from get, and removing each
    // future drops its reference once it is consumed.
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext();) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Round-robin split: 7 closures over nt=3 give worker 0 closures 0, 3 and 6, worker 1 closures
    // 1 and 4, and worker 2 closures 2 and 5.
    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    final List<Future<Void>> futs2 = Utils.newLinkedList();
    // Exactly one task per index, so no two tasks use the same per-worker slot at once.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get(); // check for exception.
    }

    // Merging happens only after every worker future has been joined, so the per-worker maps are
    // no longer written.
    for (HashMap<Latency, Aggregator<MM_2R1W3M2D_M53>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    // Converts the merged aggregators into the latency-keyed lists cached for this context.
    return aggrsToRes(aggr, diag);
  }
}
