/*
 * Builds, caches and returns MM_2RW_A51 macros for an AlgoContext, grouped by latency. Each macro
 * combines one macro array from the A_MM_2Ror1W_A20 algorithm with one A_CM_1R1W macro for the
 * type2 role and one for type3. getMacros checks the runner's permission, then reads a cache whose
 * loader may filter or merge the context through ModeConfig before generating. Generation runs in
 * two pooled phases. First, one task per bank count turns word-array strides into closures. Then
 * those closures are dealt round-robin to nt workers, each writing only its own aggregator, diag
 * and worst-value slot, and the slots are merged after every future completes.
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

public final class A_MM_2RW_A51 extends AlgoBase<MM_2RW_A51> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_A51.class);
  /**
   * Both levels are read once when the class loads, so later logger level changes are not seen;
   * they keep string building out of the per-stride loop.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's context, while generation may run on a merged context produced by the
   * loader.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_A51>>>> mem;
  private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and both dependency instances null, so only algoProps works on an instance
   * built this way.
   */
  public A_MM_2RW_A51() {
    mem = null;
    A_MM_2Ror1W_A20_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2RW_A51(AlgoRunner algoRunner) {
    super(algoRunner);
    // If a mode config exists and rejects the context, an empty map tagged ALGO_CONFIG_FILTERED is
    // cached and no macros are generated.
    mem = this.algoRunner.newCache("A_MM_2RW_A51", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_A51>>>>() {
        public RV<HashMap<Latency, List<MM_2RW_A51>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    // These names must match the deps declared in algoProps.
    A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  protected AlgoProps algoProps() {
    final String name = "A_MM_2RW_A51";
    final PortCapability pc = PortCapability.portCap("2RW");
    final List<String> tags = Utils.arrList("DL");
    final List<String> deps = Utils.arrList("A_MM_2Ror1W_A20", "A_CM_1R1W");
    // The three entries line up with the type1, type2 and type3 children built in each closure.
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("2Ror1W_A20", new Roles("BASE")), new TypeProps("1R1W", new Roles("UNDEFINED")), new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency, List<MM_2RW_A51>>> getMacros(AlgoContext ax) {
    // Any diagnostic from isAllowed returns an empty map without touching the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }

    // getUnchecked wraps loader exceptions in unchecked ones, and a repeated equal context gets
    // the cached result back.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2RW_A51>>> genMacrosByStriding(AlgoContext _ax) {
    // A fresh pool is created for every cache miss, and nt sizes all per-thread state lists.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pair.first();
    int nt = _pair.second();
    try {
      RV<HashMap<Latency, List<MM_2RW_A51>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Runtime exceptions and errors are rethrown as they are; checked ones are wrapped in a
      // RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      // Runs on both success and failure, so worker threads never outlive the call.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2RW_A51>>> genMacrosByStriding(AlgoContext _ax, ExecutorService _es, final int _nt) throws Exception {
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;

    Utils.fn1<Object, MM_2RW_A51> _propfn = _ax.c.getPropFn((MM_2RW_A51) null, true);
    final HashMap<Latency, Aggregator<MM_2RW_A51>> _aggr = Utils.newHashMap();
    final Diag _diag = Diag.NEW_EMPTY();

    // Slot i of each list is read and written only by the worker given index i, so these lists
    // need no locking; worst values start at the property maximum.
    final List<HashMap<Latency, Aggregator<MM_2RW_A51>>> _aggrs = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++) _aggrs.add(new HashMap<>());

    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++) _diags.add(Diag.NEW_EMPTY());

    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++) _worstPropVals.add(_ax.c.propMaxVal());

    final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();
    for (int __ = 0; __ < 1; __++) {
      // Strides bank counts from 1 up to bcl.max(0).
      BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(n);
        // Counts the bank-count limit rejects are skipped and noted, not treated as errors.
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Gate count estimate from bank count, bit width and frequency
        final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
        // With D(n)=4, D(b)=32 and D(f)=500, the gate count above sums
        // 1535.18+146.03+1943.08+156.15+984.43=4764.86, times 1.3 gives about 6194.32. The task
        // only builds closures, so costly child lookups wait for the balanced second phase.
        _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
            final Diag _diag = Diag.NEW_EMPTY();

            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            _diag._addAll(ws_strides.diag());

            for (WordsArray ws : ws_strides.rv()) {
              // wP, the largest word count in this array, is the depth given to both A_CM_1R1W
              // lookups.
              final Words wP = ws.max();
              _closures.add(new Utils.fn1<Void, Integer>() {
                // Runs on worker _tidx and touches only that index's aggregator, diag and worst
                // value.
                public Void invoke(Integer _tidx) {
                  HashMap<Latency, Aggregator<MM_2RW_A51>> _aggr = _aggrs.get(_tidx);
                  Diag _diag = _diags.get(_tidx);
                  Object _worstPropVal = _worstPropVals.get(_tidx);

                  // Starts at the property's zero value; with efopt each child type's pruning
                  // returns an updated value used by the next type's pruning.
                  Object _bPVTNow = _ax.c.propZeroVal();

                  // Stays empty unless debug is on, so trace messages then show no stride details.
                  String stride = "";
                  if (debug) {
                    stride = Utils.summaries(f, w, b, n, ws, wP, p, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  // The count is fixed at 1, so the zero branch, which would supply one null entry
                  // at Latency.ZERO, is not taken.
                  final int type1_n = 1;
                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                  if (type1_n == 0) {
                    List<MacroArray<MacroLike>> __l = Utils.newArrList(1);
                    __l.add(null);
                    type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), __l);
                  } else {
                    // Type1 uses the full word array and bank count rather than wP.
                    final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> __rv = A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(_ax.assocFWB_A_MM(f, ws, b, MM_2RW_A51.type1_roles, numBanks));
                    type1_s = __rv.rv();
                    // With efopt, children that cannot beat this worker's worst value are dropped
                    // before the cross product is built.
                    if (_efopt) {
                      Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                      type1_s = __p1.first();
                      _bPVTNow = __p1.second();
                    }
                    _diag._addAll(__rv.diag());
                  }
                  // An empty child set means no combination exists, so the closure ends early; the
                  // same holds for type2 and type3.
                  if (type1_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if (trace) L.trace("Constructed type1_s " + type1_s.size());

                  final int type2_n = 1;
                  HashMap<Latency, List<MacroLike>> type2_s = null;
                  if (type2_n == 0) {
                    List<MacroLike> __l = Utils.newArrList(1);
                    __l.add(null);
                    type2_s = Utils.hashMap(Latency.ZERO, __l);
                  } else {
                    final RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, b, MM_2RW_A51.type2_roles));
                    type2_s = __rv.rv();
                    if (_efopt) {
                      Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                      type2_s = __p1.first();
                      _bPVTNow = __p1.second();
                    }
                    _diag._addAll(__rv.diag());
                  }
                  if (type2_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if (trace) L.trace("Constructed type2_s " + type2_s.size());

                  final int type3_n = 2;
                  HashMap<Latency, List<MacroLike>> type3_s = null;

                  if (type3_n == 0) {
                    List<MacroLike> __l = Utils.newArrList(1);
                    __l.add(null);
                    type3_s = Utils.hashMap(Latency.ZERO, __l);
                  } else {
                    // Type3 is sized by tag bits p instead of data bits b, and its count of 2 is
                    // passed to the pruning.
                    final RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, p, MM_2RW_A51.type3_roles));
                    type3_s = __rv.rv();
                    if (_efopt) {
                      Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
                      type3_s = __p1.first();
                      _bPVTNow = __p1.second();
                    }
                    _diag._addAll(__rv.diag());
                  }
                  if (type3_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if (trace) L.trace("Constructed type3_s " + type3_s.size());

                  // Every combination is built, so the macro count is the product of the three set
                  // sizes, e.g. 3 type1 arrays × 2 type2 × 2 type3 = 12 candidates.
                  for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                    for (MacroArray<MacroLike> type1 : type1_l) {
                      for (List<MacroLike> type2_l : type2_s.values()) {
                        for (MacroLike type2 : type2_l) {
                          for (List<MacroLike> type3_l : type3_s.values()) {
                            for (MacroLike type3 : type3_l) {
                              final MM_2RW_A51 __m = new MM_2RW_A51(algoRunner, _ax, f, w, b, n, ws, wP, p, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                              // Receives the whole worst-value list plus _tidx, so it can update
                              // only this worker's slot.
                              addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                            }
                          }
                        }
                      }
                    }
                  }
                  return null;
                }
              });
            }
            return RV.of(_closures, _diag);
          }
        }));
      }
    }

    // Waits in submission order; a failed task makes get throw ExecutionException, which the
    // wrapper method propagates.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    // Deals closures round-robin, e.g. 7 closures with nt=3 give workers 0, 1 and 2 lists of 3, 2
    // and 2 (worker 0 gets closures 0, 3 and 6).
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
    int k = 0;
    for (int i = 0; i < _nt; i++) lClosures.add(new ArrayList<>());

    for (Utils.fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % _nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < _nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // The fixed tidx ties every closure in this list to one set of per-thread slots.
      futs.add(_es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }

    // All workers must finish before the merge, since their maps are still being written until
    // then.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread aggregators and diagnostics are folded into the shared ones, then converted to
    // the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_2RW_A51>> _a : _aggrs) addToAggr(_ax, _aggr, _a);
    for (Diag _d : _diags) _diag._addAll(_d);
    return aggrsToRes(_aggr, _diag);
  }
}
