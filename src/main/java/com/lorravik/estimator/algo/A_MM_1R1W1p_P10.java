/*
 * Generates MM_1R1W1p_P10 macro candidates by striding over bank counts, per-bank word arrays and
 * bit widths widened for error correction, building each candidate on macro arrays from the
 * A_CM_1RW algorithm. getMacros first checks that the algorithm is allowed, then serves results
 * from a cache keyed by AlgoContext. On a miss, the cache loader applies any mode config and calls
 * the striding generator. Generation runs on a private thread pool in two phases: tasks per bank
 * count enumerate strides into closures, then the closures are spread over _nt worker slots, each
 * with its own aggregator, diagnostics and worst property value. The slots are merged at the end.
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

import static com.lorravik.common.util.Utils.*;

public final class A_MM_1R1W1p_P10 extends AlgoBase<MM_1R1W1p_P10> {

  private static final Logger          L     = LoggerFactory.getLogger(A_MM_1R1W1p_P10.class);
  private static final boolean         trace = L.isTraceEnabled();
  private static final boolean         debug = L.isDebugEnabled();

  /**
   * Memoizes the full result per AlgoContext, so repeated requests with an equal context skip
   * striding entirely.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1R1W1p_P10>>>>
                                    mem;

  /**
   * Resolved once at construction and used by every closure to obtain the base 1RW macro arrays.
   */
  private final AlgoBase<MacroLike>    A_CM_1RW_INSTANCE;

  public A_MM_1R1W1p_P10() {
    mem = null;
    A_CM_1RW_INSTANCE = null;
  }

  public A_MM_1R1W1p_P10(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_1R1W1p_P10", false, new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_1R1W1p_P10>>>>() {
      // A mode config that rejects the context yields an empty map with ALGO_CONFIG_FILTERED, and
      // that empty result is cached like any other. An accepting config replaces the context with
      // its merged form before generation.
      public RV<HashMap<Latency,List<MM_1R1W1p_P10>>> load(AlgoContext ax) {
        // First check if merging configs
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency,List<MM_1R1W1p_P10>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          } else {
            ax = ac.mergedAlgoContext(ax);
          }
        }
        return genMacrosByStriding(ax);
      }
    });
    this.A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R1W1p_P10";
    PortCapability          pc    = PortCapability.portCap("1R1W1p");
    List<String> tags = arrList("PSEUDO");
    List<String> deps = arrList("A_CM_1RW");
    List<TypeProps> typeProps = arrList(
      new TypeProps("1RW", new Roles("BASE"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency,List<MM_1R1W1p_P10>>> getMacros(AlgoContext ax) {
    // Any diagnostic from isAllowed short-circuits to an empty result carrying that diagnostic,
    // without touching the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency,List<MM_1R1W1p_P10>>(), allowed);
    // getUnchecked wraps checked exceptions from the loader in Guava's
    // UncheckedExecutionException.
    return this.mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency,List<MM_1R1W1p_P10>>> genMacrosByStriding(final AlgoContext _ax) {
    // A fresh pool is created per cache load. The finally block shuts it down even when generation
    // throws. Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones.
    Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService _es = pair.first();
    final int _nt = pair.second();
    try {
      RV<HashMap<Latency,List<MM_1R1W1p_P10>>> ret = genMacrosByStriding(_ax, _es, _nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(_es);
    }
  }

  private RV<HashMap<Latency,List<MM_1R1W1p_P10>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    final Utils.fn1<Object,MM_1R1W1p_P10> _propfn = _ax.c.getPropFn((MM_1R1W1p_P10) null, true);
    final HashMap<Latency,Aggregator<MM_1R1W1p_P10>> _aggr = newHashMap();
    final Diag _diag = Diag.NEW_EMPTY();
    // Per-slot state is indexed by worker slot. A closure invoked with index tidx only touches
    // entry tidx, and each slot runs on one task, so no slot is written by two threads at once.
    final List<HashMap<Latency,Aggregator<MM_1R1W1p_P10>>> _aggrs = newArrList(_nt);
    for (int i = 0; i < _nt; i++) _aggrs.add(new HashMap<Latency,Aggregator<MM_1R1W1p_P10>>());
    final List<Diag> _diags = newArrList(_nt);
    for (int i = 0; i < _nt; i++) _diags.add(Diag.NEW_EMPTY());
    final List<Object> _worstPropVals = newArrList(_nt);
    // Each slot's worst property value starts at the maximum the criterion reports.
    for (int i = 0; i < _nt; i++) _worstPropVals.add(_ax.c.propMaxVal());
    final List<fn1<Void,Integer>> _closures = newArrList();
    final List<Future<RV<List<fn1<Void,Integer>>>>> _futs = newLinkedList();

    for (int pass = 0; pass < 1; pass++) {

    // Bank counts are strided from 1 up to bcl.max(0).
    BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
    RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s); _diag._addAll(n_strides.diag());
    for (final BankCount n : n_strides.rv()) {

    // Bank counts the constraint list rejects are skipped with BCL_NEVER_SATISFIED and produce no
    // task.
    final NumBanks numBanks = new NumBanks(new BankCount[] {n}); if (!_ax.bcl.accepts(numBanks)) { _diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
    // Computed once per bank count and shared by every word and bit stride under it. The value is
    // 1.3 times a sum of a constant, terms linear in n and b, and the cross terms n·b and b·f.
    final Double gateCount = ArithUtils.mult(Double.valueOf(1.3), (ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794), ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))), ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f)))));

    // One task per accepted bank count only enumerates strides and returns closures. No macros are
    // built until the second phase.
    _futs.add(_es.submit((new Callable<RV<List<fn1<Void,Integer>>>>() { public RV<List<fn1<Void,Integer>>> call() {

      // These locals shadow the outer _closures and _diag, so each task collects its own lists,
      // which are merged after the futures complete.
      final List<fn1<Void,Integer>> _closures = newArrList();
      final Diag _diag = Diag.NEW_EMPTY();

        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt); RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s); _diag._addAll(ws_strides.diag());
        for (final WordsArray ws : ws_strides.rv()) {

  // wP is the largest word count in the array.
  final Words wP = ws.max();
      // The physical width adds the check bits of the first scheme present, in the order ECC, HEC,
      // QEC, OEC. Parity adds one bit, and no protection keeps b. For example, b = 32 with only
      // parity strides from 33.
      BitsStrider bP_s = new BitsStrider((_ax.ecc.hasECC() ?
                          ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                          _ax.ecc.hasHEC() ?
                          ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                          _ax.ecc.hasQEC() ?
                          ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                          _ax.ecc.hasOEC() ?
                          ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                          _ax.ecc.hasParity() ?
                          b.getValue() + 1 : b.getValue()));

      RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s); _diag._addAll(bP_strides.diag());
          for (final Bits bP : bP_strides.rv()) {

              _closures.add(new fn1<Void,Integer>() {
              public Void invoke(Integer _tidx) {
                  final HashMap<Latency,Aggregator<MM_1R1W1p_P10>> _aggr = _aggrs.get(_tidx);
                  final Diag _diag = _diags.get(_tidx);
                  Object _worstPropVal = _worstPropVals.get(_tidx);
                  Object _bPVTNow = _ax.c.propZeroVal();


                  String stride = "";
                  // The stride summary is built only when debug logging is on. Otherwise trace
                  // messages below print an empty stride.
                  if (debug) {
                    stride = summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  int type1_n = 1;
                  HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;

                  if (type1_n != 0) {
                    // Base arrays come from A_CM_1RW for this stride's frequency, word array and
                    // physical width, with the type1 roles.
                    RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                      A_CM_1RW_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, ws, bP, MM_1R1W1p_P10.type1_roles));
                    type1_s = rv.rv();
                    // With efopt set, the arrays are pruned against this slot's current worst
                    // property value. The returned value replaces _bPVTNow.
                    if (_efopt) {
                      Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object>
                        pair1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                      type1_s = pair1.first();
                      _bPVTNow = pair1.second();
                    }
                    _diag._addAll(rv.diag());
                  } else {
                    List<MacroArray<MacroLike>> list = newArrList(1);
                    list.add(null);
                    type1_s = hashMap(Arrays.asList(Latency.ZERO), list);
                  }

                  // A stride with no base arrays contributes nothing.
                  if (type1_s.size() == 0)
                    { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
                  if (trace) L.trace("Constructed type1_s " + type1_s.size());

                  // Every base macro array, across all latency keys, becomes one candidate macro
                  // added to this slot's aggregator.
                  for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                    for (MacroArray<MacroLike> type1 : type1_l) {
                      MM_1R1W1p_P10 macro =
                        new MM_1R1W1p_P10(
                          algoRunner,
                          _ax,
                          f, w, b,
                          n, ws, bP, wP, numBanks, gateCount,
                          type1, type1_n
                        );
                        addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);
                      }
                    }
                  return null;
              }});

            }

        } // for w strides

      return RV.of(_closures, _diag);

  }})));

    }

    }

    // fut.get() blocks until each enumeration task finishes and rethrows its failure as an
    // ExecutionException, which aborts the whole load.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next(); iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    List<List<fn1<Void,Integer>>> lClosures = newArrList(_nt);
    int k = 0;
    for (int i = 0; i < _nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    // For example, five closures with _nt = 2 give slot 0 the first, third and fifth, and slot 1
    // the second and fourth.
    for (fn1<Void,Integer> c : _closures) { lClosures.get(k).add(c); k = (k+1)%_nt; }

    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < _nt; i++) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(_es.submit(new Callable<Void>() { public Void call() {
        // A slot's closures run sequentially on one task, which keeps the per-slot aggregator and
        // worst value single-threaded.
        for (fn1<Void,Integer> c : cs) c.invoke(tidx);
        return null;
      } }));
    }
    // All build tasks must finish before merging, since the merge reads every slot's aggregator.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next(); iter1.remove();
      fut.get();
    }
    // Slot results are folded into one aggregator map and one diagnostic before conversion to the
    // returned RV.
    for (HashMap<Latency,Aggregator<MM_1R1W1p_P10>> _a : _aggrs) addToAggr(_ax, _aggr, _a);
    for (Diag _d : _diags) _diag._addAll(_d);

    return aggrsToRes(_aggr, _diag);

  }

}
