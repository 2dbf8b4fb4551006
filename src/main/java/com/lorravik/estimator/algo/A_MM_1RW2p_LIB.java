/*
 * Builds 1RW2p macros of type MM_1RW2p_LIB, each wrapping one 1RW2p macro that A_CM_1RW2p yields
 * for a given bank count. getMacros gates on the runner's permission check, then reads a cache
 * keyed by context whose loader filters or merges the context through any mode config. Generation
 * uses a private thread pool in two phases. Tasks first turn each accepted bank count into a
 * deferred closure. The closures are then spread round-robin over _nt workers. Per-thread lists of
 * aggregators, Diags and worst property values are indexed by worker, so workers never share a
 * slot, and they are merged only after every worker completes.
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

// Pseudo Multiport Algorithm
// input: 1 * 1RW2p
// output: 1 * 1RW2p
public final class A_MM_1RW2p_LIB extends AlgoBase<MM_1RW2p_LIB> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1RW2p_LIB.class);
  private static final boolean trace = L.isTraceEnabled();
  /**
   * Both flags are fixed at class load, so stride summaries and trace text are built only if those
   * levels were enabled then.
   */
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Lazily filled results per AlgoContext; a repeat context reuses the stored result instead of
   * regenerating.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW2p_LIB>>>> mem;

  /**
   * Source of the inner 1RW2p macros, fetched by name from the runner to match the one dependency
   * declared in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;

  /**
   * Sets neither the cache nor the dependency; serving getMacros needs the AlgoRunner constructor.
   */
  public A_MM_1RW2p_LIB() {
    super();
    mem = null;
    A_CM_1RW2p_INSTANCE = null;
  }

  public A_MM_1RW2p_LIB(final AlgoRunner _algoRunner) {
    super(_algoRunner);
    this.mem = this.algoRunner.newCache(
      "A_MM_1RW2p_LIB",
      false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW2p_LIB>>>>() {
        public RV<HashMap<Latency, List<MM_1RW2p_LIB>>> load(final AlgoContext _ax) {
          AlgoContext ax = _ax;
          // When a mode config exists, a context it rejects yields an empty map with
          // ALGO_CONFIG_FILTERED, and an accepted one is replaced by the merged context; without a
          // config the context passes through.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap<>(),
                  Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }
    );
    // Assigned after the cache exists; the loader reads it only at load time, triggered from
    // getMacros.
    this.A_CM_1RW2p_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW2p");
  }

  /**
   * Registers name, port capability 1RW2p, tags BASE, LIB and PSEUDO, dependency A_CM_1RW2p, and a
   * single 1RW2p type in the BASE role.
   */
  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1RW2p_LIB";

    final PortCapability pc = PortCapability.portCap("1RW2p");

    final List<String> tags =
      Utils.arrList(
          new String[]{
          "BASE",
          "LIB",
          "PSEUDO"
          }
      );

    final List<String> deps =
      Utils.arrList(
          new String[]{
          "A_CM_1RW2p"
          }
      );

    final List<TypeProps> typeProps =
      Utils.arrList(
          new TypeProps[]{
          new TypeProps("1RW2p",
          new Roles("BASE"))
          }
      );

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }


  @Override
  public RV<HashMap<Latency, List<MM_1RW2p_LIB>>> getMacros(final AlgoContext _ax) {

    final Diag allowed = algoRunner.isAllowed(_ax, this);

    // Any non-empty Diag from the permission check yields an empty map with that Diag, bypassing
    // the cache. Otherwise getUnchecked returns the cached result or loads it, wrapping loader
    // exceptions unchecked.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(_ax);
  }
  private RV<HashMap<Latency, List<MM_1RW2p_LIB>>> genMacrosByStriding(final AlgoContext _ax) {

    // The pool and its thread count arrive together; nt sizes the per-thread lists and drives the
    // round-robin modulus.
    final Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = _pair.first();
    final int nt = _pair.second();
    try {
      final RV<HashMap<Latency, List<MM_1RW2p_LIB>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
       throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1RW2p_LIB>>> genMacrosByStriding(final AlgoContext _ax,
      final ExecutorService _es, final int _nt) throws Exception {

    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;

    final boolean _efopt = _ax.efopt;

    final Utils.fn1<Object, MM_1RW2p_LIB> _propfn = _ax.c.<MM_1RW2p_LIB>getPropFn((MM_1RW2p_LIB) null, true);

    HashMap<Latency, Aggregator<MM_1RW2p_LIB>> _aggr = Utils.newHashMap();
    Diag _diag = Diag.NEW_EMPTY();

    // Per-thread state indexed by worker: an aggregator, a Diag, and a worst property value
    // starting at propMaxVal.
    final List<HashMap<Latency, Aggregator<MM_1RW2p_LIB>>> _aggrs = Utils.newArrList(_nt);
    for (int i=0;i<_nt;++i) {
      _aggrs.add(new HashMap<>());
    }
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i=0;i<_nt;++i) {
      _diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i=0;i<_nt;++i) {
      _worstPropVals.add(_ax.c.propMaxVal());
    }

    List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();

    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();

    // A single pass, with gateCount fixed at 0.0.
    for (int pass = 0; pass < 1; pass += 1) {

      final Double gateCount = 0.0;

      // Bank counts from 1 to bcl.max(0) are expanded by the strider factory, whose Diag is merged
      // in.
      final BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);

      _diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {

        final NumBanks numBanks = new NumBanks(new BankCount[]{AlgoUtils.bank_count(n)});

        // Rejected bank counts add BCL_NEVER_SATISFIED and are skipped without a task.
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

          // Phase one only builds closures: each task returns one closure for its stride plus an
          // empty Diag, leaving the macro work for phase two.
          _futs.add(
            _es.submit(
              new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                @Override
                public RV<List<Utils.fn1<Void, Integer>>> call() {
                  List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
                  Diag _diag = Diag.NEW_EMPTY();
                  _closures.add(
                    new Utils.fn1<Void, Integer>() {
                      @Override
                      public Void invoke(Integer _tidx) {
                        // These per-thread slots, chosen by the worker index, shadow the outer
                        // _aggr and _diag.
                        final HashMap<Latency, Aggregator<MM_1RW2p_LIB>> _aggr = _aggrs.get(_tidx);
                        final Diag _diag = _diags.get(_tidx);
                        final Object _worstPropVal = _worstPropVals.get(_tidx);

                        // Per-stride best property value, starting at propZeroVal; only the
                        // pruning step updates it.
                        Object _bPVTNow = _ax.c.propZeroVal();
                        String stride = "";
                        if (debug) {
                          stride = Utils.summaries(
                              f
                              , w
                              , b
                              , n
                              , numBanks
                              , gateCount
                              ).toString();
                          L.debug("Generating one stride for params: " + stride);
                        }
                        // Fixed at one inner macro per composed macro, so A_CM_1RW2p is queried
                        // for each stride.
                        final int type1_n = 1;

                        HashMap<Latency, List<MacroLike>> type1_s = null;

                        if (type1_n != 0) {

                          final RV<HashMap<Latency, List<MacroLike>>> strideRv =
                             A_CM_1RW2p_INSTANCE.getMacros(
                                   _ax.assocFWB_A_CM(
                                        f
                                      , w
                                      , b
                                      , n
                                      , MM_1RW2p_LIB.type1_roles
                                    )
                                );

                          type1_s = strideRv.rv();
                          // When efopt is on, candidates are pruned against this worker's worst
                          // value, and the resulting best value is kept in _bPVTNow.
                          if (_efopt) {
                            final Utils.Pair<HashMap<Latency, List<MacroLike>>,
                            Object> bestPair =
                              removeWorserTypesNCalcBestPropVal(
                                _ax.c
                              , _bPVTNow
                              , _worstPropVal
                              , type1_s
                              , type1_n
                            );
                            type1_s = bestPair.first();
                            _bPVTNow = bestPair.second();
                          }
                          // The dependency's diagnostics land in this worker's Diag slot.
                          _diag._addAll(strideRv.diag());
                        } else {
                          List<MacroLike> nullList = Utils.newArrList(1);
                          nullList.add((MacroLike) null);
                          type1_s = Utils.hashMap(Latency.ZERO, nullList);
                        }

                        // An empty candidate map ends the closure without adding anything.
                        if (type1_s.size() == 0) {
                          if (trace) {
                            L.trace("Constructed 0 new macros for stride " + stride);
                          }
                          return null;
                        }

                        if (trace) {
                          L.trace("Constructed type1_s " + type1_s.size());
                        }

                        // One composed macro per candidate across all latencies. For example,
                        // candidates split 2 and 2 over two latencies give four macros, each
                        // aggregated with the worst-value list and this index.
                        for (List<MacroLike> type1_l : type1_s.values()) {
                          for (MacroLike type1 : type1_l) {
                            final MM_1RW2p_LIB macro = new MM_1RW2p_LIB(
                                algoRunner
                                , _ax
                                , f
                                , w
                                , b
                                , n
                                , numBanks
                                , gateCount
                                , type1
                                , type1_n
                                );

                            addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);
                          }
                        }
                        return null;
                      }
                    });
                  return RV.of(_closures, _diag);
                }
              }));
        }
    }

    // Futures are drained in submit order to collect closures and diagnostics, and a task failure
    // surfaces here. Repeated get calls return the same completed value.
    for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator(); iter.hasNext(); ) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    // Closure j lands in list j mod nt; for example, five closures with nt = 2 give lists of 3 and
    // 2.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
    int k = 0;
    for (int i=0;i<_nt;++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    for (Utils.fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k+1)%_nt;
    }

    // Phase two: each worker runs its list sequentially under one index, keeping writes to its own
    // slots.
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i=0;i<_nt;++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(_es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Merging must wait for every worker, since the per-thread maps change until they finish.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Per-thread aggregators and Diags are combined into _aggr and _diag, and aggrsToRes builds
    // the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_1RW2p_LIB>> _a : _aggrs) {
      addToAggr(_ax, _aggr, _a);
    }
    for (Diag _d: _diags) {
      _diag._addAll(_d);
    }

    return aggrsToRes(_aggr, _diag);
  }
}
