/*
 * Generates MM_1RWJ_T100 macros by enumerating parameter strides and pairing each stride with
 * macro arrays obtained from the A_CM_1RWJ algorithm. getMacros first checks algoRunner.isAllowed,
 * then serves results from a per-context cache whose loader applies any mode-specific AlgoConfig
 * filter or merge before striding. Striding uses a fresh thread pool in two phases. One task per
 * bank count enumerates words-array and bit-width strides and returns closures. The closures are
 * then dealt round-robin to _nt workers, each writing only to the aggregator, Diag and worst-value
 * slots at its own thread index, and these per-thread results are merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;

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

public final class A_MM_1RWJ_T100 extends AlgoBase<MM_1RWJ_T100> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1RWJ_T100.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results per AlgoContext, filled lazily by the loader defined in the constructor. Both fields
   * stay null when the no-arg constructor is used; only the AlgoRunner constructor sets them.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RWJ_T100>>>> mem;
  /**
   * Source of the macro arrays paired with each stride.
   */
  private final AlgoBase<MacroLike> A_CM_1RWJ_INSTANCE;

  public A_MM_1RWJ_T100() {
    mem = null;
    A_CM_1RWJ_INSTANCE = null;
  }

  public A_MM_1RWJ_T100(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1RWJ_T100>>>>newCache(A_MM_1RWJ_T100.class.getSimpleName(), false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RWJ_T100>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_1RWJ_T100>>> load(AlgoContext ax) {
        // The config is looked up by mode, algorithm string and rdepth. A null config means the
        // context is strided as given.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A filtered context still yields a cached entry: an empty map carrying
          // ALGO_CONFIG_FILTERED, so repeated requests get the same answer without re-checking.
          if (!ac.algoContextOk(ax)) { // filtered out
            return RV.<HashMap<Latency, List<MM_1RWJ_T100>>>of(new HashMap<Latency, List<MM_1RWJ_T100>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // Striding uses the merged context, but the cache entry stays keyed by the original ax.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }

    });

    // Assigned after the cache is created. This works because the loader only runs on a later
    // getUnchecked, by which time the field is set.
    A_CM_1RWJ_INSTANCE = this.algoRunner.getAlgoInstance("A_CM_1RWJ");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_1RWJ_T100.class.getSimpleName();
    PortCapability pc = PortCapability.portCap("1RWJ");
    List<String> tags = arrList("BASE");
    List<String> deps = arrList("A_CM_1RWJ");
    List<TypeProps> typeProps = arrList(new TypeProps("1RWJ", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1RWJ_T100>>> getMacros(final AlgoContext ax) {
    // A non-empty Diag means the request is refused. That result is returned directly and never
    // enters the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.<HashMap<Latency, List<MM_1RWJ_T100>>>of(new HashMap<Latency, List<MM_1RWJ_T100>>(), allowed);
    }

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1RWJ_T100>>> genMacrosByStriding(final AlgoContext _ax) {
    // Every cache load creates its own pool. The finally block shuts it down even when striding
    // throws. Checked exceptions are rethrown unchecked through Throwables.propagate.
    Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = _pair.first();
    final int nt = _pair.second();

    try {
      RV<HashMap<Latency, List<MM_1RWJ_T100>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1RWJ_T100>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception { final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;final fn1<Object, MM_1RWJ_T100> _propfn = _ax.c.<MM_1RWJ_T100>getPropFn((MM_1RWJ_T100) null,true);
        final HashMap<Latency, Aggregator<MM_1RWJ_T100>> _aggr = newHashMap();
        final Diag _diag = Diag.NEW_EMPTY();

        // Three parallel lists of size _nt, indexed by thread index: aggregators, diagnostics, and
        // worst property values starting at propMaxVal.
        List<HashMap<Latency, Aggregator<MM_1RWJ_T100>>> _aggrs = newArrList(_nt); for (int i=0; i<_nt; ++i) { _aggrs.add(new HashMap<Latency, Aggregator<MM_1RWJ_T100>>()); } List<Diag> _diags = newArrList(_nt); for (int i=0; i<_nt; ++i) { _diags.add(Diag.NEW_EMPTY()); } List<Object> _worstPropVals = newArrList(_nt); for (int i=0; i<_nt; ++i) { _worstPropVals.add(_ax.c.propMaxVal()); }

        List<fn1<Void,Integer>> _closures = newArrList();
        List<Future<RV<List<fn1<Void,java.lang.Integer>>>>> _futs = newLinkedList();
        // Runs exactly once; it only scopes the bank-count block.
        for (int __ = 0; __ < 1; ++__) {
        {
          // Bank counts run from 1 up to the bound given by _ax.bcl.max(0).
          BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
          RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
          _diag._addAll(n_strides.diag());
          for (final BankCount n : n_strides.rv()) {
            final Bits p = AlgoUtils.TAG_BITS(n);
            final NumBanks numBanks = new NumBanks(n);
            // Strides the bank-count limit rejects are skipped and recorded as
            // BCL_NEVER_SATISFIED.
            if (!_ax.bcl.accepts(numBanks)) {
              _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
              continue;
            }
            // calculate invariant quantity #0
            final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

       // gateCount depends only on n, b and f, so it is computed once per bank count before this
       // task. The task only builds closures; no macros are created yet.
       _futs.add(_es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() { @Override public RV<List<fn1<Void,Integer>>> call() {
       List<fn1<Void,Integer>> _closures = newArrList();

       Diag _diag = Diag.NEW_EMPTY();

          // Words arrays are enumerated for this bank count, the requested words and _ax.bnkt. wP
          // is the largest entry of each.
          WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
        _diag._addAll(ws_strides.diag());
        for (final WordsArray ws : ws_strides.rv()) {
          final Words wP = ws.max();
          // The stored width starts from b plus check bits for the first matching scheme, in the
          // order ECC, HEC, QEC, OEC, parity. For example, b = 32 with only parity gives 33; no
          // scheme gives 32.
          BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : _ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : _ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : _ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : _ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
          RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
          _diag._addAll(bP_strides.diag());
          for (final Bits bP : bP_strides.rv()) {
       
       // The closure captures this stride's values and runs later with a thread index. It touches
       // only that index's aggregator, Diag and worst value, so workers share no mutable slot.
       _closures.add(new fn1<Void,Integer>() { @Override public Void invoke(Integer _tidx) {
         HashMap<Latency, Aggregator<MM_1RWJ_T100>> _aggr = _aggrs.get(_tidx);
         Diag _diag = _diags.get(_tidx);
         Object _worstPropVal = _worstPropVals.get(_tidx);
         // The best-so-far value starts at propZeroVal and is updated only when _efopt pruning
         // runs.
         Object _bPVTNow = _ax.c.propZeroVal();
       
         String stride = "";
         if (debug) { stride = Utils.summaries(f, w, b,
           n, ws, bP, p, wP, numBanks,
           gateCount
         ).toString(); L.debug("Generating one stride for params: " + stride); }
       
          int type1_n = 1;
          HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
        {
         if (type1_n != 0) {
           // Asks A_CM_1RWJ for macro arrays matching f, this words array, this bit width and the
           // type1 roles. The result is keyed by lists of latencies.
           RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> __rv = A_CM_1RWJ_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f,
             ws, bP, MM_1RWJ_T100.type1_roles));
           type1_s = __rv.rv();
           // With _efopt, the arrays are pruned against this thread's current worst property
           // value, and _bPVTNow takes the returned value.
           if (_efopt) {
             Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
             type1_s = __p1.first();
             _bPVTNow = __p1.second();
           }
           _diag._addAll(__rv.diag());
         } else {
           List<MacroArray<MacroLike>> __l = newArrList(1); __l.add(null);
           type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), __l);
         }
       }
       
          
         // No macro arrays for this stride means no macros, so the closure ends early.
         if (type1_s.size() == 0) {
           if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
           return null;
         }
         if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
         // One MM_1RWJ_T100 is built per returned array and added through addToAggr, together with
         // this thread's worst-value list and index.
         for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
         for (MacroArray<MacroLike> type1 : type1_l) {
         { final MM_1RWJ_T100 __m = new MM_1RWJ_T100(algoRunner, _ax, f, w, b,
             n, ws, bP, p, wP, numBanks,
             gateCount, type1, type1_n);
               addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
       
         } } }
       
          return null; } });
        
          }
        }
       // The task's closures go back with the diagnostics gathered while enumerating its strides.
       return RV.of(_closures, _diag);
       } }));
          }
        }}

        
        // Futures are drained in submission order. A failed task makes fut.get throw, aborting
        // generation through the wrapper's catch.
        for (final Iterator<Future<RV<List<fn1<Void,java.lang.Integer>>>>> iter = _futs.iterator(); iter.hasNext(); ) { Future<RV<List<fn1<Void,java.lang.Integer>>>> fut = iter.next(); iter.remove(); _closures.addAll(fut.get().rv()); _diag._addAll(fut.get().diag()); }

        // Closures are dealt round-robin. With _nt = 4 and 10 closures, lists 0 and 1 get three
        // each, and lists 2 and 3 get two each.
        List<List<fn1<Void,Integer>>> lClosures = newArrList(_nt); { int k = 0; for (int i=0; i<_nt; ++i) { lClosures.add(new ArrayList<fn1<Void,java.lang.Integer>>()); } for (fn1<Void,java.lang.Integer> c : _closures) { lClosures.get(k).add(c); k = (k + 1) % _nt; } }
        List<Future<Void>> futs = newLinkedList();
        for (int i=0; i<_nt; ++i) { final int tidx = i; final List<fn1<Void,java.lang.Integer>> cs = lClosures.get(i);
         // Each worker runs its list sequentially with a fixed tidx, so each per-thread slot is
         // used by exactly one thread.
         futs.add(_es.<Void>submit(new Callable<Void>() { @Override public Void call() {
          for (fn1<Void,java.lang.Integer> c : cs) { c.invoke(tidx); }
          return null;
        }}));
        }
        // Every worker must finish before merging; any worker exception is rethrown here.
        for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) { Future<Void> fut = iter.next(); iter.remove(); fut.get(); }
        // The per-thread aggregators and diagnostics are folded into the single result only after
        // all workers have joined.
        for (HashMap<Latency, Aggregator<MM_1RWJ_T100>> _a : _aggrs) { addToAggr(_ax, _aggr, _a); } for (Diag _d : _diags) { _diag._addAll(_d); } return (RV) aggrsToRes(_aggr, _diag); }

}
