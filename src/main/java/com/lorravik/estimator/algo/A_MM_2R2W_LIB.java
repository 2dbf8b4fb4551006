/*
 * Builds 2R2W library macros by wrapping each macro that A_CM_2R2W returns into an MM_2R2W_LIB
 * with one bank and zero gate count, with results cached per AlgoContext. getMacros first asks the
 * runner whether the context is allowed and then reads the cache. On a miss the cache loader
 * applies any mode-specific AlgoConfig filter and merge before generating. Generation runs in two
 * phases on a fresh thread pool: one task builds a list of work closures, then the closures are
 * spread over the threads, each reading its state by its own thread index, and the per-thread
 * results are merged at the end.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_2R2W_LIB extends AlgoBase<MM_2R2W_LIB> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_LIB.class);
  /**
   * Both flags are read once, when the class loads, so a later change of log level does not change
   * which debug and trace messages are built.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Entries are stored under the caller's context, even when the loader generates from a merged
   * context.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_LIB>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  public A_MM_2R2W_LIB() {
    mem = null;
    A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_2R2W_LIB(AlgoRunner _algoRunner) {
    super(_algoRunner);
    // When a config exists for this mode, algorithm name and read depth but rejects the context,
    // the loader returns an empty map tagged ALGO_CONFIG_FILTERED; with no config the context
    // passes through unchanged.
    mem = algoRunner.newCache("A_MM_2R2W_LIB", false,
      (new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_LIB>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_2R2W_LIB>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }));
      A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R2W_LIB";
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = Utils.arrList("BASE", "LIB");
    List<String> deps = Utils.arrList("A_CM_2R2W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R2W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency, List<MM_2R2W_LIB>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // A non-empty diagnostic from the runner means the context is not allowed; the result is then
    // an empty map carrying that diagnostic, and the cache is never consulted.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  };

  private RV<HashMap<Latency, List<MM_2R2W_LIB>>> genMacrosByStriding(AlgoContext _ax) {
    // Each generation gets its own pool; the finally block shuts it down whether generation
    // returns or throws, and Throwables.propagate rethrows any checked exception as an unchecked
    // one.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pair.first();
    int nt = _pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R2W_LIB>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    }
    catch (Exception e) {
      throw Throwables.propagate(e);
    }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R2W_LIB>>> genMacrosByStriding(
    AlgoContext _ax, ExecutorService _es, int _nt) throws Exception {
    Frequency f = _ax.f;
    Words w = _ax.w;
    Bits b = _ax.b;
    boolean _efopt = _ax.efopt;
    Utils.fn1<Object, MM_2R2W_LIB> _propfn = _ax.c.<MM_2R2W_LIB>getPropFn(null, true);
    HashMap<Latency, Aggregator<MM_2R2W_LIB>> _aggr = Utils.newHashMap();
    Diag _diag = Diag.NEW_EMPTY();

    // Each thread index gets its own aggregator map, diagnostic and worst-property value, so the
    // phase-two closures need no locking between threads; worst values start at the property's
    // maximum.
    List<HashMap<Latency, Aggregator<MM_2R2W_LIB>>> _aggrs = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) _aggrs.add(Utils.newHashMap());
    List<Diag> _diags = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) _diags.add(Diag.NEW_EMPTY());
    List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) _worstPropVals.add(_ax.c.<Object>propMaxVal());

    List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();

    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();
    // There is one stride, with one bank and zero gate count; if the context's bank-count limit
    // rejects one bank, the stride is skipped with BCL_NEVER_SATISFIED and nothing is generated.
    for (int rep = 0; rep < 1; ++rep) {
      NumBanks numBanks = new NumBanks(1);
      if (!_ax.bcl.accepts(numBanks)) {
        _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue;
      }

      {
        Double gateCount = 0d;

        _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
          public RV<List<Utils.fn1<Void,Integer>>> call() {
            List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
            Diag _diag = Diag.NEW_EMPTY();
            {

              _closures.add(new Utils.fn1<Void, Integer>() {
                public Void invoke(Integer _tidx) {
                  HashMap<Latency, Aggregator<MM_2R2W_LIB>> _aggr =
                    _aggrs.get(_tidx);
                  Diag _diag = _diags.get(_tidx);
                  Object _worstPropVal = _worstPropVals.get(_tidx);
                  // This closure's best property value starts at the property's zero and is
                  // updated only by the efopt filter.
                  Object _bPVTNow = _ax.c.<Object>propZeroVal();

                  String stride = "";
                  // The summary is built only under debug; otherwise the trace messages below show
                  // an empty stride.
                  if (debug) {
                    stride = Utils.summaries(f, w, b, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " +
                            stride);
                  }
                  int type1_n = 1;
                  HashMap<Latency, List<MacroLike>> type1_s = null;
                  if (type1_n != 0) {
                    RV<HashMap<Latency, List<MacroLike>>> result =
                      A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, w, b,MM_2R2W_LIB.type1_roles));
                    type1_s = result.rv();
                    // With efopt, removeWorserTypesNCalcBestPropVal filters the candidates against
                    // this thread's worst value and returns the best property value to carry
                    // forward.
                    if (_efopt) {
                      Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                        removeWorserTypesNCalcBestPropVal(
                                                          _ax.c, _bPVTNow,
                                                          _worstPropVal, type1_s, type1_n);
                      type1_s = pair.first();
                      _bPVTNow = pair.second();
                    }
                    _diag._addAll(result.diag());
                  } else {
                    List<MacroLike> l = Utils.newArrList(1);
                    l.add(null);
                    type1_s = Utils.hashMap(Latency.ZERO, l);
                  }
                  if (type1_s.size() == 0) {
                    if (trace) L.trace("Constructed 0 new macros for stride "+ stride);
                    return null;
                  }
                  if (trace) L.trace("Constructed type1_s " + type1_s.size());
                  for (List<MacroLike> type1_l : type1_s.values()) {
                    for (MacroLike type1 : type1_l) {
                      // Each dependency macro becomes one library macro that carries this stride's
                      // parameters; addToAggr receives the thread index so that it works with this
                      // thread's slots.
                      MM_2R2W_LIB macro = new MM_2R2W_LIB(
                                                          algoRunner, _ax, f, w, b, numBanks, gateCount,
                                                          type1, type1_n);

                      addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);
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

    // Futures are drained in submission order; get blocks until its task ends and rethrows any
    // task failure wrapped in an ExecutionException.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut =
        iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    // The closures are split round-robin. With 4 threads and 6 closures, lists 0 and 1 get two
    // closures each and lists 2 and 3 get one each, so each closure runs once.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
    {
      int k = 0;
      for (int i = 0; i < _nt; ++i)
        lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
      for (Utils.fn1<Void, Integer> c : _closures) {
        lClosures.get(k).add(c);
        k = (k + 1) % _nt;
      }
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < _nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Thread index i runs every closure in list i with tidx i, so all of its work lands in slot
      // i.
      futs.add(_es.submit
               (new Callable<Void>() {
                 public Void call() {
                   for (Utils.fn1<Void, Integer> c : cs) {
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
    // Merging waits until every task has been joined above.
    for (HashMap<Latency, Aggregator<MM_2R2W_LIB>> _a : _aggrs) {
      addToAggr(_ax, _aggr, _a);
    }
    for (Diag _d : _diags) {
      _diag._addAll(_d);
    }

    return aggrsToRes(_aggr, _diag);
  }
}
