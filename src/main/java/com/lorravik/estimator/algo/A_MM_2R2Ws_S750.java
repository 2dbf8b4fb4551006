/*
 * Builds the 2R2Ws memory macros from 1R1W sub-macros: for each allowed bank count n it asks the
 * A_CM_1R1W algorithm for 2*n sub-macros and wraps each result in an MM_2R2Ws_S750. Results are
 * cached per AlgoContext, so the build runs once per context. Generation runs in two phases on a
 * private thread pool: one phase prepares one closure per bank count, and the next spreads those
 * closures over the worker threads. Each worker writes only into the aggregator, Diag and
 * worst-value slot of its own thread index, and these are merged at the end.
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

public final class A_MM_2R2Ws_S750 extends AlgoBase<MM_2R2Ws_S750> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2Ws_S750.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Cache of finished results keyed by AlgoContext; its loader applies the mode's AlgoConfig
   * filter before generating.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2Ws_S750>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  /**
   * Leaves the cache and the sub-algorithm null; only the AlgoRunner constructor sets them.
   */
  public A_MM_2R2Ws_S750() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  
  public A_MM_2R2Ws_S750(AlgoRunner algoRunner) {
    super(algoRunner);  
    mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R2Ws_S750>>>> 
    newCache("A_MM_2R2Ws_S750", 
        false, 
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2Ws_S750>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_2R2Ws_S750>>> load(AlgoContext ax) {
        	// A missing config skips both the filter and the merge, and the given context is used
        	// unchanged.
        	AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A context the config rejects yields an empty map with ALGO_CONFIG_FILTERED, and
              // this result is cached like any other.
              if (!ac.algoContextOk(ax)) {
                return RV.of(Utils.<Latency, List<MM_2R2Ws_S750>> newHashMap(), 
                		Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // This dependency is also declared in algoProps and supplies the 1R1W macros each stride
    // needs.
    A_CM_1R1W_INSTANCE = this.algoRunner.<MacroLike> getAlgoInstance(
        "A_CM_1R1W");
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name =  "A_MM_2R2Ws_S750";
    PortCapability pc = PortCapability.portCap("2R2Ws");
    List<String> tags = Utils.<String>arrList(new String[]{"SEQ"});
    List<String> deps = Utils.<String>arrList(new String[]{"A_CM_1R1W"});
    List<TypeProps> typeProps = Utils.<TypeProps> arrList(
    		new TypeProps[]{new TypeProps("1R1W", new Roles("BASE"))});
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R2Ws_S750>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so a refused context gets its refusal Diag each
    // time and never fills the cache.
    final Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(Utils.<Latency, List<MM_2R2Ws_S750>> newHashMap(), allowed);
    }
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_2R2Ws_S750>>> genMacrosByStriding(final AlgoContext _ax) {
	// A fresh pool per cache load; the finally block shuts it down on success and on failure
	// alike.
	Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor(); 
    final ExecutorService es = _pair.first();
    final int nt = _pair.second().intValue();
    try {
      RV<HashMap<Latency, List<MM_2R2Ws_S750>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Checked exceptions, such as those thrown by Future.get, are wrapped in a RuntimeException
      // so the loader's signature holds.
      throw Throwables.<RuntimeException> propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  /**
   * _nt is the pool's thread count and fixes how many per-thread aggregators, Diags and
   * worst-value slots exist.
   */
  private RV<HashMap<Latency, List<MM_2R2Ws_S750>>> genMacrosByStriding(final AlgoContext _ax,
    final ExecutorService _es,
    final int _nt) throws Exception {
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    // This is the property function that addToAggr later uses to rank each generated macro.
    final Utils.fn1<Object, MM_2R2Ws_S750> _propfn = _ax.c.<MM_2R2Ws_S750> getPropFn(null, true);
    final HashMap<Latency, Aggregator<MM_2R2Ws_S750>> _aggr = Utils.<Latency, Aggregator<MM_2R2Ws_S750>> newHashMap();
    final Diag _diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_2R2Ws_S750>>> _aggrs = Utils.<HashMap<Latency, Aggregator<MM_2R2Ws_S750>>> newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      _aggrs.add(new HashMap<Latency, Aggregator<MM_2R2Ws_S750>>());
    }
    final List<Diag> _diags = Utils.<Diag>newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      _diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      // Each thread's worst value starts at propMaxVal, and addToAggr updates it by thread index.
      _worstPropVals.add(_ax.c.<MM_2R2Ws_S750>propMaxVal());
    }
    final List<Utils.fn1<Void, Integer>> _closures = Utils.<Utils.fn1<Void, Integer>> newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.<Future<RV<List<Utils.fn1<Void, Integer>>>>> newLinkedList();
    for (int __ = 0; __ < 1; ++__) {
      // gateCount is ten times AlgoUtils.D(b) plus 5000; if D gives 32, the count is 5320.
      final Double gateCount = ArithUtils.add(
        ArithUtils.mult(
          Double.valueOf(10.0), AlgoUtils.D(b)),
        Double.valueOf(5000.0));
      // Bank counts are strided from 1 up to bcl.max(0), and any strider diagnostics join the
      // result Diag.
      final BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), _ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = 
        this.algoRunner.getStriderFactory().<BankCount> getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // Each of the 2*n sub-macros is built with wP words, derived by ArithUtils.ceil from w and
        // 2*n.
        final Words wP = ArithUtils.ceil(w, ArithUtils.mult(Integer.valueOf(2), n));
        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
        // A stride the bank-count limits reject adds BCL_NEVER_SATISFIED and submits no work.
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // This first-phase task only builds and returns the closure. The closure runs later, in
        // the second phase, with a thread index.
        _futs.add(_es.<RV<List<Utils.fn1<Void, Integer>>>> 
          submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> _closures = Utils.<Utils.fn1<Void, Integer>> newArrList();
            final Diag _diag = Diag.NEW_EMPTY();
            {
              _closures.add(new Utils.fn1<Void, Integer>() {
                @Override public Void invoke(Integer _tidx) {
                  // These are looked up by _tidx, so the closure touches only its own thread's
                  // slots and needs no locking.
                  final HashMap<Latency, Aggregator<MM_2R2Ws_S750>> _aggr = _aggrs.get(_tidx);
                  final Diag _diag = _diags.get(_tidx);
                  final Object _worstPropVal = _worstPropVals.get(_tidx);
                  // Under efopt this value starts at propZeroVal and is updated by the pruning
                  // step.
                  Object _bPVTNow = _ax.c.<MM_2R2Ws_S750> propZeroVal();
                  String stride = "";
                  if (debug) {
                    stride = Utils.summaries(f, w, b, n, wP, numBanks,
                        gateCount).toString();
                    L.debug("Generating one stride for params: "
                      + stride);
                  }
                  // Two 1R1W sub-macros per bank, so n = 4 asks for 8.
                  final int type1_n = n.intValue() * 2;
                  HashMap<Latency, List<MacroLike>> type1_s = null;
                  if (type1_n != 0) {
                    final RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1R1W_INSTANCE.
                        getMacros(_ax.assocFWB_A_CM(f, wP, b, MM_2R2Ws_S750.type1_roles));
                    type1_s = __rv.rv();
                    // With efopt, sub-macro types that are worse than the thread's worst value are
                    // pruned before any macros are built.
                    if (_efopt) {
                      final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p = removeWorserTypesNCalcBestPropVal(_ax.c,
                        _bPVTNow, _worstPropVal, type1_s, type1_n);
                      type1_s = __p.first();
                      _bPVTNow = __p.second();
                    }
                    _diag._addAll(__rv.diag());
                  } else {
                    // With no sub-macros, a single null entry under Latency.ZERO still lets the
                    // loop below build one macro.
                    final List<MacroLike> __l = Utils.<MacroLike> newArrList(1);
                    __l.add(null);
                    type1_s = Utils.<Latency, List<MacroLike>> hashMap(
                        Latency.ZERO, __l);
                  }
                  // An empty sub-macro map means this stride produces nothing.
                  if (type1_s.size() == 0) {
                    if (trace) {
                      L.trace("Constructed" + " 0 new macros for stride " + stride);
                    }
                    return null;
                  }
                  if (trace) {
                    L.trace("Constructed type1_s " + type1_s.size());
                  }
                  for (final List<MacroLike> type1_l : type1_s.values()) {
                    for (final MacroLike type1 : type1_l) {
                      final MM_2R2Ws_S750 __m = new MM_2R2Ws_S750(algoRunner,
                          _ax,
                          f,
                          w, b,
                          n,
                          wP,
                          numBanks, gateCount,
                          type1, type1_n);
                      // Adds the macro to this thread's aggregator, checked against the worst
                      // value in the same slot.
                      AlgoBase.addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                    }
                  }
                  return null;
                }
              });
              return RV.of(_closures, _diag);
            }
          }
        }));
      }
    }
    // Waits for every first-phase task and collects its closures and diagnostics.
    for (final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator(); iter.hasNext(); ) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.<List<Utils.fn1<Void, Integer>>> newArrList(_nt);
    {
      int k = 0;
      for (int i = 0; i < _nt; ++i) {
        lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
      }
      // Closures are dealt round-robin, so 7 closures over 3 threads give lists of 3, 2 and 2.
      for (final Utils.fn1<Void, Integer> c : _closures) {
        lClosures.get(k).add(c);
        k = (k + 1) % _nt;
      }
    }
    final List<Future<Void>> futs = Utils.<Future<Void>> newLinkedList();
    for (int i = 0; i < _nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Each task runs its own list with one fixed index, so no two tasks share an aggregator.
      futs.add(_es.<Void>submit(new Callable<Void>() {
        @Override public Void call() {
          for (final Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // All second-phase work must finish before the per-thread aggregators are read.
    for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }
    // The per-thread aggregators and Diags are merged into the single result only after every
    // worker has stopped.
    for (final HashMap<Latency, Aggregator<MM_2R2Ws_S750>> _a : _aggrs) {
      AlgoBase.<MM_2R2Ws_S750>addToAggr(_ax, _aggr, _a);
    }
    for (final Diag _d : _diags) {
      _diag._addAll(_d);
    }
    return AlgoBase.<MM_2R2Ws_S750>aggrsToRes(_aggr, _diag);
  }
}
