/*
 * Builds and caches candidate macros for one memory type by enumerating bank counts and pairing
 * two 1R1W sub-macros obtained from the A_CM_1R1W algorithm, one sized for a tag width and one for
 * a base width. A request passes the runner's permission check in getMacros, then goes through a
 * per-context cache whose loader applies any mode-specific AlgoConfig before generation.
 * Generation runs in two pooled phases. First, one task per bank count derives the widths and a
 * gate-count estimate and wraps the rest of the work in a closure. Then the closures are spread
 * over _nt workers, each writing only to its own aggregator, diagnostics and worst-value slot, and
 * these are merged once every worker has finished.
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.bits;
import static com.lorravik.estimator.algo.common.AlgoUtils.lg;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

public final class A_MM_1XM1XS_BDG_C3 extends AlgoBase<MM_1XM1XS_BDG_C3> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1XM1XS_BDG_C3.class);
  /**
   * Both flags are read once at class initialisation, so changing the log level later does not
   * change what this class logs.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  public A_MM_1XM1XS_BDG_C3() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  public A_MM_1XM1XS_BDG_C3(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs lazily on a cache miss, so by the time any load happens the constructor has
    // also set A_CM_1R1W_INSTANCE, which the generation closures use.
    mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>>>newCache(
        "A_MM_1XM1XS_BDG_C3",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.<MacroLike>getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A context the config rejects yields an empty map tagged ALGO_CONFIG_FILTERED, and
              // that result is cached for the context like any other. With no config, the context
              // is used unchanged.
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C3>>(),
                   Diag.<RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>>>of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.<MacroLike>mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        }
        );
    A_CM_1R1W_INSTANCE =  algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1XM1XS_BDG_C3";
    PortCapability pc = PortCapability.portCap("1XM1XS");
    boolean isConcrete = true;
    List<String> tags = arrList("CACHE");
    List<String> deps = arrList("A_CM_1R1W");
    List<TypeProps> typeProps = arrList(
      new TypeProps("1R1W", new Roles("TAG")),
      new TypeProps("1R1W", new Roles("BASE"))
    );
    return new AlgoProps(name, pc, isConcrete, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>> getMacros(AlgoContext ax) {
    // The permission check comes before the cache lookup, so a disallowed context never triggers
    // generation and never enters the cache. It gets an empty map carrying the reasons instead.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_1XM1XS_BDG_C3>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>> genMacrosByStriding(final AlgoContext _ax) {
    // Each load gets its own pool. The finally block shuts it down whether generation returns or
    // throws, and the caught exception is rethrown afterwards, wrapped by Guava's propagate if it
    // is checked.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pair.first();
    int nt = _pair.second();
    Exception e;
    try {
      RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>> ret
          = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception _e) {
      e = _e;
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
    throw Throwables.propagate(e);
  }

  private RV<HashMap<Latency, List<MM_1XM1XS_BDG_C3>>> genMacrosByStriding(final AlgoContext _ax,
                                                                           ExecutorService _es,
                                                                           int _nt) throws Exception {
    /* Input parameters */
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    final Utils.fn1<Object, MM_1XM1XS_BDG_C3> _propfn = _ax.c.<MM_1XM1XS_BDG_C3>getPropFn((MM_1XM1XS_BDG_C3)null, true);
    /* Output parameters */
    final HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C3>> _aggr = newHashMap();
    Diag _diag = Diag.NEW_EMPTY();
    /* Thread-specific variables */
    List<HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C3>>> _aggrs;
    // Per-thread slots, indexed by worker number, let workers write without sharing maps. They are
    // combined only after all workers are joined.
    _aggrs = newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      _aggrs.add(new HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C3>>());
    }
    List<Diag> _diags;
    _diags = newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      _diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> _worstPropVals;
    _worstPropVals = newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      _worstPropVals.add(_ax.c.propMaxVal());
    }
    List<fn1<Void, Integer>> _closures;
    _closures = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();
    for (int __ = 0; __ < 1; ++__) {
      /* Type-dependent derived parameters */
      Bits bytes = ceil(b, 8);
      BankCountStrider n_s = new BankCountStrider(
          4,
          4);
      // Diagnostics from producing the bank-count strides are kept even if no stride later yields
      // a macro.
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
      for (BankCount n : n_strides.rv()) {
        final Words wP = ceil(w, n);
        // The tag width is 31, minus the bit count of lg(wP), minus lg(bytes), plus 2.
        final Bits btag = bits(ArithUtils.<Integer>add(
            ArithUtils.<Integer>sub(
              ArithUtils.<Integer>sub(31, bits(lg(wP))),
              lg(bytes)),
            2));
        // The tag-side width is p = 4 * btag + 8 (btag = 20 gives 88), widened to pP by adding
        // pecc. The base width bP multiplies (b + bytes) by n: for example b = 32, bytes = 4 and n
        // = 4 give (32 + 4) * 4 = 144.
        Bits p = bits(add(mult(4, btag), 8));
        final Bits pecc = ceil(p, 8);
        final Bits pP = add(p, pecc);
        final Bits bP = mult(add(b, bytes), n);
        final NumBanks numBanks = new NumBanks(n);
        // A bank count that the context's limit rejects is recorded as BCL_NEVER_SATISFIED and
        // skipped before any task is submitted for it.
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // The estimate is 1.3 times the sum of a constant, a term in n, a term in b, an n-by-b
        // cross term and a b-by-f term, with each input taken through D.
        final Double gateCount =
            mult(1.3D,
                add(
                    add(
                        add(
                            add(
                                1535.1794D,
                                mult(
                                36.50803D,
                                D(n))),
                            mult(
                            60.721119D,
                            D(b))),
                        mult(
                            mult(
                                1.21992D,
                                D(n)),
                            D(b))),
                    mult(
                        mult(
                          0.061526589D,
                          D(b)),
                        D(f))));
        // This first-phase task does no generation. It only returns a closure that captures this
        // stride's derived values, so the closures can later be redistributed across workers.
        _futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> _closures;
            _closures = newArrList();
            Diag _diag;
            _diag = Diag.NEW_EMPTY();
            _closures.add(new fn1<Void, Integer>() {
              @Override
              public Void invoke(final Integer _tidx) {
                // The worker index passed at invoke time selects this worker's own aggregator,
                // diagnostics and worst-value slot. Sub-macro diagnostics therefore land in the
                // per-thread list, not in the task's local _diag.
                HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C3>> _aggr = _aggrs.get(_tidx);
                Diag _diag = _diags.get(_tidx);
            Object _worstPropVal = _worstPropVals.get(_tidx);
            Object _bPVTNow;
            _bPVTNow = _ax.c.propZeroVal();
            // The stride summary is built only when debug logging is on. Otherwise the trace
            // messages below print an empty stride.
            String stride = "";
            if (debug) {
              stride =
                  summaries(
                      f,
                      w,
                      b,
                      n,
                      wP,
                      bytes,
                      btag,
                      p,
                      pecc,
                      pP,
                      bP,
                      numBanks,
                      gateCount).toString();
              L.debug("Generating one stride for params: " + stride);
            }
            int type1_n = 1;
            HashMap<Latency, List<MacroLike>> type1_s = null;
            if (type1_n != 0) {
            RV<HashMap<Latency, List<MacroLike>>> __rv;
            // Tag-side sub-macros are requested at width pP with the type1 roles.
            __rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP,
                pP,
                MM_1XM1XS_BDG_C3.type1_roles
                ));
            type1_s = __rv.rv();
            if (_efopt) {
              Pair<HashMap<Latency, List<MacroLike>>, Object> __p1
                = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal,
                    type1_s, type1_n);
              type1_s = __p1.first();
              _bPVTNow = __p1.second();
            }
            _diag._addAll(__rv.diag());
            } else {
              List<MacroLike> __l = newArrList(1);
              __l.add(null);
              type1_s = hashMap(Latency.ZERO, __l);
            }
            // If either component set is empty, this stride produces no macro and the closure ends
            // early.
            if (type1_s.size() == 0) {
              if (trace) {
                L.trace("Constructed 0 new macros for stride " + stride);
              }
              return null;
            }
            if (trace) {
              L.trace("Constructed type1_s " + type1_s.size());
            }
            int type2_n = 1;
            HashMap<Latency, List<MacroLike>> type2_s = null;
            if (type2_n != 0) {
            RV<HashMap<Latency, List<MacroLike>>> __rv;
            // Base-side sub-macros are requested at width bP with the type2 roles.
            __rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP,
                bP,
                MM_1XM1XS_BDG_C3.type2_roles
                ));
            type2_s = __rv.rv();
            if (_efopt) {
              Pair<HashMap<Latency, List<MacroLike>>, Object> __p1
                = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal,
                    type2_s, type2_n);
              type2_s = __p1.first();
              _bPVTNow = __p1.second();
            }
            _diag._addAll(__rv.diag());
            } else {
              List<MacroLike> __l = newArrList(1);
              __l.add(null);
              type2_s = hashMap(Latency.ZERO, __l);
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
            // Every type1 candidate is paired with every type2 candidate across all latencies. For
            // example, 3 and 2 candidates give 6 macros, each added to this worker's aggregator.
            for (List<MacroLike> type1_l : type1_s.values()) {
              for (MacroLike type1 : type1_l) {
                for (List<MacroLike> type2_l : type2_s.values()) {
                  for (MacroLike type2 : type2_l) {
                    MM_1XM1XS_BDG_C3 __m = new MM_1XM1XS_BDG_C3(algoRunner, _ax,
                   f,
                   w,
                   b,
                   n,
                   wP,
                   bytes,
                   btag,
                   p,
                   pecc,
                   pP,
                   bP,
                   numBanks,
                   gateCount,
                   type1,
                   type1_n,
                   type2,
                   type2_n            );
                    AlgoBase.addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                  }
                }
              }
            }
              return null;
              }});
              return RV.of(_closures, _diag);
          }
        }));
      }
    }
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter;
    iter = _futs.iterator();
    // Futures are removed as they are consumed. get blocks until each stride task finishes, and
    // the second get returns the same completed result.
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }
    List<List<fn1<Void, Integer>>> lClosures = newArrList(_nt);
    int k = 0;
    for (int i = 0; i < _nt; ++i) {
      lClosures.add(new ArrayList<fn1<Void,Integer>>());
    }
    // Closures are dealt round-robin to the workers. With 5 closures and _nt = 2, worker 0 runs
    // c0, c2 and c4, and worker 1 runs c1 and c3.
    for (fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % _nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < _nt; ++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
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
    Iterator<Future<Void>> iter1;
    iter1 = futs.iterator();
    // Waiting on every worker future before merging ensures no worker is still writing to its
    // per-thread aggregator or diagnostics. A failure inside a worker surfaces here from get.
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Per-thread results are folded into the single output aggregator and diagnostics, then
    // converted into the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_1XM1XS_BDG_C3>> _a : _aggrs) {
      addToAggr(_ax, _aggr, _a);
    }
    for (Diag _d : _diags) {
      _diag._addAll(_d);
    }
    return aggrsToRes(_aggr, _diag);
  }
}
