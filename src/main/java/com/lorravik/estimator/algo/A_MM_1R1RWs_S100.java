/*
 * Builds 1R1RWs macro candidates from twice n base macros of A_MM_2Ror1W_A20, for each bank count
 * n the strider yields. A request first passes an allowance check, then a per-instance cache whose
 * loader applies any mode config filter or merge before generating. Generation runs in two phases
 * on a temporary pool: one task per bank count only wraps its work in a closure, and the closures
 * are then dealt round-robin to nt workers. Each worker writes only to its own aggregator, diag
 * and worst-value slot, and these are merged after every worker finishes.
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

public final class A_MM_1R1RWs_S100 extends AlgoBase<MM_1R1RWs_S100> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RWs_S100.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * The cache is keyed by the context exactly as passed to getMacros, before any config merge, so
   * a repeated request returns the stored result without regenerating.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1RWs_S100>>>> mem;
  private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;

  public A_MM_1R1RWs_S100() {
    mem = null;
    A_MM_2Ror1W_A20_INSTANCE = null;
  }

  public A_MM_1R1RWs_S100(AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.newCache(getClass().getSimpleName(), false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1RWs_S100>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_1R1RWs_S100>>> load(AlgoContext ax) {

            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A context that the config rejects yields an empty latency map tagged
              // ALGO_CONFIG_FILTERED, and the cache keeps that result for this key.
              if (!ac.algoContextOk(ax))
                return RV.of(new HashMap<Latency, List<MM_1R1RWs_S100>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              // Rebinding ax means generation sees the merged context, while the cache entry stays
              // under the original key.
              ax = ac.mergedAlgoContext(ax);
            }

            return genMacrosByStriding(ax);
          }
        });
    A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R1RWs_S100";
    PortCapability pc = PortCapability.portCap("1R1RWs");
    List<String> tags = Utils.arrList("SEQ");
    List<String> deps = Utils.arrList("A_MM_2Ror1W_A20");
    List<TypeProps> typeProps =
        Utils.arrList(new TypeProps("2Ror1W_A20", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1RWs_S100>>> getMacros(final AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // Any message from the allowance check returns an empty result carrying that diag. The check
    // runs before the cache, so a refusal is never stored.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_1R1RWs_S100>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1RWs_S100>>> genMacrosByStriding(final AlgoContext _ax) {

    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = _pair.first();
    final int nt = _pair.second();

    // The pool lives for one generation only, and finally shuts it down on both success and
    // failure. Checked failures from futures are rethrown unchecked.
    try {
      RV<HashMap<Latency, List<MM_1R1RWs_S100>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1RWs_S100>>> genMacrosByStriding(final AlgoContext _ax,
                                                                          final ExecutorService _es,

                                                                          final int _nt)
      throws Exception {

    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;

    final Utils.fn1<Object, MM_1R1RWs_S100> _propfn = _ax.c.getPropFn((MM_1R1RWs_S100) null, true);

    final HashMap<Latency, Aggregator<MM_1R1RWs_S100>> _aggr = Utils.newHashMap();
    final Diag _diag = Diag.NEW_EMPTY();

    final List<HashMap<Latency, Aggregator<MM_1R1RWs_S100>>> _aggrs = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++)
      _aggrs.add(new HashMap<Latency, Aggregator<MM_1R1RWs_S100>>());
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++)
      _diags.add(Diag.NEW_EMPTY());
    // Each worker's worst property value starts at propMaxVal. A closure reads its own slot for
    // efopt pruning, and addToAggr gets the list together with the worker index.
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++)
      _worstPropVals.add(_ax.c.propMaxVal());

    List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();

    for (int rep = 0; rep < 1; rep++) {

      // Example: if AlgoUtils.D(b) gives 64, gateCount is 10*64 + 5000 = 5640, and every macro
      // built in this call uses that value.
      Double gateCount = ArithUtils.add(ArithUtils.mult(10., AlgoUtils.D(b)), 5000.);

      BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {

        final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
        final NumBanks numBanks = new NumBanks(n);

        // A bank count that the limit rejects is skipped with BCL_NEVER_SATISFIED and gets no
        // task, so it adds nothing to the aggregators.
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // This first-phase task builds no macros. It only returns one closure for this n along
        // with an empty diag, and that closure runs later on a worker.
        _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
            final Diag _diag = Diag.NEW_EMPTY();
            _closures.add(new Utils.fn1<Void, Integer>() {
              @Override
              public Void invoke(final Integer _tidx) {
                HashMap<Latency, Aggregator<MM_1R1RWs_S100>> _aggr = _aggrs.get(_tidx);
                Diag _diag = _diags.get(_tidx);
                Object _worstPropVal = _worstPropVals.get(_tidx);
                Object _bPVTNow = _ax.c.propZeroVal();

                String stride = "";
                if (debug) {
                  stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                // type1_n is twice the bank count, so n = 3 gives 6. The base set is requested
                // once at word count wP with numBanks.
                int type1_n = n.intValue() * 2;
                HashMap<Latency, List<MacroLike>> type1_s = null;
                if (type1_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> rv =
                      A_MM_2Ror1W_A20_INSTANCE.getMacros(_ax.assocFWB_A_MM(f, wP, b, MM_1R1RWs_S100.type1_roles,
                          numBanks));
                  type1_s = rv.rv();
                  // With efopt, removeWorserTypesNCalcBestPropVal prunes type1_s using type1_n,
                  // this worker's worst value and the current best, and the best value it returns
                  // is kept.
                  if (_efopt) {
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                        removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                    type1_s = p.first();
                    _bPVTNow = p.second();
                  }
                  _diag._addAll(rv.diag());
                } else {
                  // For a zero count, a single null base under Latency.ZERO keeps the loop below
                  // running once, so one macro is still built without a base macro.
                  List<MacroLike> l = Utils.newArrList(1);
                  l.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, l);
                }

                // An empty base set means this stride produces nothing, and the closure returns
                // without touching the aggregator.
                if (type1_s.size() == 0) {
                  if (trace)
                    L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                }
                if (trace)
                  L.trace("Constructed type1_s " + type1_s.size());

                for (List<MacroLike> type1_l : type1_s.values())
                  for (MacroLike type1 : type1_l) {
                    MM_1R1RWs_S100 m =
                        new MM_1R1RWs_S100(algoRunner, _ax, f, w, b, n, wP, numBanks, gateCount, type1, type1_n);
                    addToAggr(_ax, _aggr, m, _propfn, _worstPropVals, _tidx);
                  }
                return null;
              }
            });
            return RV.of(_closures, _diag);
          }
        }));
      }
    }

    for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator(); iter.hasNext(); ) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
    // Example: with nt = 4 and 10 closures, k cycles 0,1,2,3,0,..., so workers 0 and 1 get three
    // closures each and workers 2 and 3 get two each.
    int k = 0;
    for (int i = 0; i < _nt; i++)
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % _nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();

    for (int i = 0; i < _nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(_es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          // Passing the worker index makes every closure in this list write to slot tidx, so no
          // two workers share an aggregator, diag or worst value.
          for (Utils.fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }

    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      // All workers must finish before the merge below, because the per-worker maps are still
      // filling until then.
      fut.get();
    }

    for (HashMap<Latency, Aggregator<MM_1R1RWs_S100>> _a : _aggrs) {
      addToAggr(_ax, _aggr, _a);
    }

    for (Diag _d : _diags)
      _diag._addAll(_d);

    return aggrsToRes(_aggr, _diag);
  }

}
