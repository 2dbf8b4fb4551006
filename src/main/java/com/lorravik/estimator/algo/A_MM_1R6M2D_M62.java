/*
 * Builds MM_1R6M2D_M62 macros by searching over bank counts and per-bank word splits. Each
 * candidate is assembled from one array of type-1 and one array of type-2 macros produced by the
 * A_CM_1R1W algorithm. getMacros checks the runner's permission, then answers from a per-context
 * cache whose loader applies any mode config before striding. Striding has two phases on a fresh
 * thread pool. First, one task per bank count turns word-array strides into closures. Then those
 * closures are dealt round-robin to _nt workers, each writing only to its own aggregator, Diag and
 * worst-property slot, and the slots are merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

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

public final class A_MM_1R6M2D_M62 extends AlgoBase<MM_1R6M2D_M62> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6M2D_M62.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Resolved once in the runner constructor and shared by every closure for both the type-1 and
   * type-2 lookups.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Memoizes results per AlgoContext, so a context is strided at most once per cache entry.
   * Filtered results are cached as well.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R6M2D_M62>>>> mem;

  public A_MM_1R6M2D_M62() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  public A_MM_1R6M2D_M62(AlgoRunner algoRunner){
    super(algoRunner);
    mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R6M2D_M62>>>>newCache
      ("A_MM_1R6M2D_M62", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R6M2D_M62>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_1R6M2D_M62>>> load(AlgoContext ax) {
            // When a mode config exists for this context, it either rejects the context, giving an
            // empty map tagged ALGO_CONFIG_FILTERED, or merges its settings into the context
            // before striding. Without a config, the context is used unchanged.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.<HashMap<Latency, List<MM_1R6M2D_M62>>>of(new HashMap<Latency, List<MM_1R6M2D_M62>>(),
                                                                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              } else {
                ax = ac.mergedAlgoContext(ax);
              }
            }
            return genMacrosByStriding(ax);
          }
        });
    A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R6M2D_M62";
    PortCapability pc = PortCapability.portCap("1R6M2D");
    List<String> tags = Utils.arrList("MALLOC");
    List<String> deps = Utils.<String>arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                                        new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R6M2D_M62>>> getMacros(final AlgoContext ax) {
    // The permission check runs before the cache lookup, so disallowed contexts return their Diag
    // directly and never create a cache entry.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.<HashMap<Latency, List<MM_1R6M2D_M62>>>of(new HashMap<Latency, List<MM_1R6M2D_M62>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R6M2D_M62>>>
  genMacrosByStriding(final AlgoContext _ax) {
    // Each uncached load gets its own pool, and the finally block shuts it down even when striding
    // fails. Checked exceptions from the futures are rethrown unchecked by Throwables.propagate.
    Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = _pair.first();
    final int nt = _pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R6M2D_M62>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R6M2D_M62>>>
  genMacrosByStriding(final AlgoContext _ax, ExecutorService _es, final int _nt) throws Exception {
    final Frequency frequency = _ax.f;
    final Words words = _ax.w;
    final Bits bits = _ax.b;
    final boolean _efopt = _ax.efopt;
    final fn1<Object, MM_1R6M2D_M62> _propfn = _ax.c.<MM_1R6M2D_M62>getPropFn((MM_1R6M2D_M62)null, true);
    final HashMap<Latency, Aggregator<MM_1R6M2D_M62>> _aggr = Utils.<Latency, Aggregator<MM_1R6M2D_M62>>newHashMap();
    final Diag _diag = Diag.NEW_EMPTY();

    // Make _nt instances of following data structures
    final List<HashMap<Latency, Aggregator<MM_1R6M2D_M62>>> _aggrs = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) { _aggrs.add(new HashMap<Latency, Aggregator<MM_1R6M2D_M62>>()); }
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) { _diags.add(Diag.NEW_EMPTY()); }
    // Per-thread slots indexed by worker number. A closure only touches the slot for the tidx it
    // is invoked with, so the workers need no locking. Every worst-property slot starts at the
    // comparator's maximum value.
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) { _worstPropVals.add(_ax.c.propMaxVal()); }
    List<fn1<Void, Integer>> _closures = Utils.<fn1<Void, Integer> >newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> _futs = Utils.<Future<RV<List<fn1<Void, Integer>>>>>newLinkedList();
    for (int rep = 0; rep < 1; ++rep) {

    // Striding on bank count
    BankCountStrider n_s = new BankCountStrider(6, _ax.bcl.max(0));
    RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
    _diag._addAll(n_strides.diag());
    for (final BankCount bankCount : n_strides.rv()) {
      final NumBanks numBanks = new NumBanks(bankCount);
      // Bank-count strides the context's bank-count limit rejects are skipped. Each rejection adds
      // a BCL_NEVER_SATISFIED message instead of failing the run.
      if (!_ax.bcl.accepts(numBanks)) {
        _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue;
      }
      // The gate estimate depends only on bank count, bits and frequency. It is computed once per
      // bank count and shared by every macro built from that stride.
      final Double gateCount = mult(3.0,
                                    add(add(add(add(1535.1794,
                                                    mult(36.50803, AlgoUtils.D(bankCount))),
                                                mult(60.721119, AlgoUtils.D(bits))),
                                            mult(mult(1.21992, AlgoUtils.D(bankCount)),
                                                 AlgoUtils.D(bits))),
                                        mult(mult(0.061526589, AlgoUtils.D(bits)),
                                             AlgoUtils.D(frequency))));

      // Phase one only enumerates the word-array strides for this bank count and wraps each in a
      // closure. No macros are built until the closures run in phase two.
      _futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
          List<fn1<Void, Integer>> _closures = Utils.<fn1<Void, Integer> >newArrList();
          final Diag _diag = Diag.NEW_EMPTY();
          // Striding on bnkt
          WordsArrayStrider ws_s = new WordsArrayStrider(bankCount, words, _ax.bnkt);
          RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
          _diag._addAll(ws_strides.diag());
          for (final WordsArray wordsArray : ws_strides.rv()) {
            // bitsP comes from AlgoUtils.lg of the largest entry in the words array. The type-2
            // width bitsPP is twice bitsP plus ECC_BITS(bitsP).
            final Bits bitsP = AlgoUtils.bits(AlgoUtils.lg(wordsArray.max()));
            final Bits bitsPP = add(mult(2, bitsP), AlgoUtils.ECC_BITS(bitsP));
            // Invoked in phase two with a worker index that selects which aggregator, Diag and
            // worst value this closure reads and writes.
            _closures.add(new fn1<Void, Integer>() {
                @Override
                public Void invoke(final Integer _tidx) {
                  HashMap<Latency, Aggregator<MM_1R6M2D_M62>> _aggr = _aggrs.get(_tidx);
                    Diag _diag = _diags.get(_tidx);
                    Object _worstPropVal = _worstPropVals.get(_tidx);
                    // Compute type1
                    
                    Object _bPVTNow = _ax.c.propZeroVal();
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(frequency, words, bits, bankCount, wordsArray, bitsP, bitsPP, numBanks, gateCount)
                        .toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    
                    final int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays
                        (_ax.assocFWB_A_CM(frequency, wordsArray, bits, MM_1R6M2D_M62.type1_roles));
                      type1_s = rv.rv();
                      // With efopt, macro arrays that cannot beat the worker's current worst value
                      // are dropped before the cross product, which shrinks the loops below.
                      if (_efopt) {
                        Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = 
                          removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                        type1_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                      list.add(null);
                      type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap
                        (Arrays.<Latency>asList(Latency.ZERO), list);
                    }
                    
                    // If either type yields no arrays, no macro can be built for this word split,
                    // so the closure returns early.
                    if (type1_s.size() == 0) {
                      if (trace) { L.trace("Constructed 0 new macros for stride "+stride); }
                      return null;
                    }
                    
                    if (trace) { L.trace("Constructed type1_s "+type1_s.size()); }
                    
                    // Compute type2
                    final int type2_n = 2;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays
                        (_ax.assocFWB_A_CM(frequency, wordsArray, bitsPP, MM_1R6M2D_M62.type2_roles));
                      type2_s = rv.rv();
                      if (_efopt) {
                        Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = 
                          removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal,
                                                            type2_s, type2_n);
                        type2_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                      list.add(null);
                      type2_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap
                        (Arrays.<Latency>asList(Latency.ZERO), list);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) { L.trace("Constructed 0 new macros for stride "+stride); }
                      return null;
                    }
      
                    if (trace) { L.trace("Constructed type2_s "+type2_s.size()); }
                    
                    // Every type-1 array is paired with every type-2 array. For example, 3 type-1
                    // arrays and 2 type-2 arrays give 6 macros, each offered to this worker's
                    // aggregator.
                    for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for (MacroArray<MacroLike> type1 : type1_l) {
                        for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                          for (MacroArray<MacroLike> type2 : type2_l) {
                            MM_1R6M2D_M62 macro = new MM_1R6M2D_M62
                              (algoRunner, _ax, frequency, words, bits, bankCount, wordsArray,
                               bitsP, bitsPP, numBanks, gateCount, type1, type1_n, type2, type2_n);
                            addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);
                          }
                        }
                      }
                    }
                    
                    return null;
                  }
          });
          }
          return RV.<List<fn1<Void, Integer>>>of(_closures, _diag);
        }
      }));
    }
    }

    // Waits for the phase-one tasks in submission order and collects their closures and messages.
    // A task failure surfaces from get() as an ExecutionException. Removing each entry drops the
    // future once it has been consumed.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    // Divide closures amongst the _nt threads and launch them
    final List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(_nt);
    int k = 0;
    for (int i = 0; i < _nt; ++i) { lClosures.add(new ArrayList<fn1<Void, Integer>>()); }
    // Deals closures round-robin. With 5 closures and _nt = 2, worker 0 gets closures 0, 2 and 4
    // and worker 1 gets 1 and 3.
    for (fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % _nt;
    }
    List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    for (int i = 0; i < _nt; ++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // Each worker runs its closures in sequence with its fixed index, so no two threads share a
      // slot.
      futs.add(_es.submit(new Callable<Void>() {
          @Override
          public Void call() {
            for (fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
    }
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }


    // Merging waits until every worker future has completed, so the per-thread maps are no longer
    // being written when they are folded into _aggr.
    for (HashMap<Latency, Aggregator<MM_1R6M2D_M62>> _a : _aggrs) {
      addToAggr(_ax, _aggr, _a);
    }
    for (Diag _d : _diags) {
      _diag._addAll(_d);
    }
    return aggrsToRes(_aggr, _diag);
  }
}
