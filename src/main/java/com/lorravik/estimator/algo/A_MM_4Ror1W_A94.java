/*
 * Builds and caches, for each algorithm context, a map from latency to candidate
 * four-read-or-one-write macros, each assembled from two sub-macros produced by the
 * A_MM_2Ror1W_A20 algorithm. getMacros first asks the runner whether the context is allowed, then
 * reads the cache, whose loader applies any mode configuration and calls genMacrosByStriding.
 * Generation runs in two phases on a private thread pool: one task per accepted bank count
 * enumerates word partitions and bit widths and returns closures, and those closures are then
 * dealt round-robin to worker tasks. Each worker writes only its own aggregator slot, and the
 * slots are merged after every worker has finished.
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

/**
 * Declares its two sub-macro types, and their generator dependency, through algoProps.
 */
public final class A_MM_4Ror1W_A94 extends AlgoBase<MM_4Ror1W_A94> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror1W_A94.class);
  /**
   * Both flags are read once when the class loads, so later changes to the logger level do not
   * turn stride tracing or debug summaries on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////  START: Instance level vars and methods  ////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_A94>>>> mem;

  // Algo objects for types
  private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;

  // Zero argument constructor
  public A_MM_4Ror1W_A94() {
    // Leaves the cache and the dependency instance null; only the AlgoRunner constructor creates
    // them.
    mem = null; A_MM_2Ror1W_A20_INSTANCE = null; }

  // Constructor
  public A_MM_4Ror1W_A94(final AlgoRunner algoRunner) {
    super(algoRunner);
    // On a cache miss the loader looks up an AlgoConfig for the context's mode, a and rdepth. A
    // config that rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED. Otherwise
    // the context is merged with the config before generation, but the result is still stored
    // under the original key.
    mem = this.algoRunner.newCache("A_MM_4Ror1W_A94", false,
                                   new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_A94>>>>() {
      public RV<HashMap<Latency, List<MM_4Ror1W_A94>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if(!ac.algoContextOk(ax))
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });

    // Resolved once here; every closure later reuses this instance for both sub-macro types.
    A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");
  }

  protected AlgoProps algoProps() {
    String name = "A_MM_4Ror1W_A94";
    PortCapability pc = PortCapability.portCap("4Ror1W");
    List<String> tags = Utils.arrList("XR");
    List<String> deps = Utils.arrList("A_MM_2Ror1W_A20");
    // Two entries with the BASE role, matching the type1 macro array and the type2 macro that each
    // generated MM_4Ror1W_A94 combines.
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("2Ror1W_A20", new Roles("BASE")),
        new TypeProps("2Ror1W_A20", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency, List<MM_4Ror1W_A94>>> getMacros(final AlgoContext ax) {
    final Diag allowed = algoRunner.isAllowed(ax, this);
    // Any diagnostic from isAllowed means refusal: an empty map is returned with that diagnostic
    // and the cache is not touched.
    if (!allowed.hasNothing())
      return RV.of(new HashMap<>(), allowed);
    // getUnchecked runs the loader on a miss and rethrows its failures as unchecked exceptions.
    return mem.getUnchecked(ax);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////  END: Instance level vars and methods  //////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  // Returns a map from latency to list of Macros
  private RV<HashMap<Latency, List<MM_4Ror1W_A94>>> genMacrosByStriding(final AlgoContext _ax) {
    // A fresh pool is created for every cache load and shut down in the finally block, even when
    // generation throws. Throwables.propagate rethrows runtime exceptions and errors unchanged and
    // wraps checked ones.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService _es = _pair.first(); int _nt = _pair.second();
    try {
      RV<HashMap<Latency, List<MM_4Ror1W_A94>>> ret = genMacrosByStriding(_ax, _es, _nt);
      return ret;
    } catch(Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(_es);
    }
  }

  private RV<HashMap<Latency, List<MM_4Ror1W_A94>>>
      genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt)
      throws Exception
  {
    // Get algo context member variables
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    // propfn
    final Utils.fn1<Object, MM_4Ror1W_A94> _propfn =
      _ax.c.<MM_4Ror1W_A94>getPropFn((MM_4Ror1W_A94)null, true);

    // Initialization
    final HashMap<Latency, Aggregator<MM_4Ror1W_A94>> _aggr = Utils.newHashMap();
    // Collects diagnostics from the strides and sub-tasks; per-thread diagnostics are appended at
    // the end.
    final Diag _diag = Diag.NEW_EMPTY();

    // Thread local variables
    final List<HashMap<Latency, Aggregator<MM_4Ror1W_A94>>> _aggrs = Utils.newArrList(_nt);
    // One aggregator map per worker thread, indexed by the thread index that each closure later
    // receives, so workers never share a map while running.
    for (int i=0; i<_nt; ++i)
      _aggrs.add(new HashMap<Latency, Aggregator<MM_4Ror1W_A94>>());
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i=0; i<_nt; ++i)
      _diags.add(Diag.NEW_EMPTY());
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    // Each thread's worst property value starts at propMaxVal and is passed to addToAggr and the
    // pruning calls through its slot.
    for (int i=0; i<_nt; ++i)
      _worstPropVals.add(_ax.c.propMaxVal());

    // List of closures to be executed for each stride
    final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
    // List of futures
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();

    for(int rep = 0; rep < 1; ++rep) {
      // Number of Banks
      BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
      for(final BankCount n : n_strides.rv()) {

        final NumBanks numBanks = new NumBanks(n);
        // Bank counts the bank-count limit does not accept are skipped and recorded as
        // BCL_NEVER_SATISFIED rather than submitted.
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }

        // Launch a thread for the sub-problem
        _futs.add(_es.<RV<List<Utils.fn1<Void, Integer>>>>submit(new Callable< RV<List<Utils.fn1<Void, Integer>>> > () {
          // Runs on the pool but only enumerates strides and builds closures; no macros are
          // created here. The local _closures and _diag shadow the outer ones, so each task
          // returns its own lists.
          public RV<List<Utils.fn1<Void, Integer>>> call() {

            // Closures for this sub-problem
            List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();

            // Diag for the sub-problem
            Diag _diag = Diag.NEW_EMPTY();

            // Words Array by partitioning W
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            _diag._addAll(ws_strides.diag());
            for(final WordsArray ws : ws_strides.rv()) {
              // wP is the largest word count in the partition: the type1 array is requested for
              // the whole partition ws, while the single type2 macro is sized to wP.
              final Words wP = ws.max();

              // Partial Bits
              BitsStrider bP_s =
                new BitsStrider(_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                    (_ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                        (_ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                            (_ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                (_ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));

              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              _diag._addAll(bP_strides.diag());
              // For each bit width bP, gateCount is computed once and shared by every macro of the
              // stride. As plain arithmetic it is 4.274 * (3659.488562 + bP*w / (281.10901 + bP +
              // 0.00231219*w)) + 4000 * (bP - b). For example, with bP = b = 32 and w = 1024 the
              // last term is zero, the fraction is 32768 / 315.477 ≈ 103.87, and the result is
              // about 16085.
              for(final Bits bP : bP_strides.rv()) {

                // Estimated Gate Count
                final Double gateCount =
                    ArithUtils.add(ArithUtils.mult(new Double("4.274"),
                                                   ArithUtils.add(new Double("3659.488562"),
                                                                  ArithUtils.div(ArithUtils.mult(AlgoUtils.D(bP), AlgoUtils.D(w)),
                                                                                 ArithUtils.add(ArithUtils.add(new Double("281.10901"), AlgoUtils.D(bP)),
                                                                                                ArithUtils.mult(new Double("0.00231219"), AlgoUtils.D(w)))))),
                                   ArithUtils.mult(new Double("4000"), ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b))));

                // Construct the closure
                _closures.add(new Utils.fn1<Void, Integer>() {
                  // Executes on worker _tidx and touches only that index's aggregator, diagnostic
                  // and worst value. _bPVTNow starts at propZeroVal and carries the best property
                  // value found for type1 into the type2 pruning.
                  public Void invoke(Integer _tidx) {
                    HashMap<Latency, Aggregator<MM_4Ror1W_A94>> _aggr = _aggrs.get(_tidx);
                    Diag _diag = _diags.get(_tidx);
                    Object _worstPropVal = _worstPropVals.get(_tidx);
                    Object _bPVTNow = _ax.c.propZeroVal();

                    String stride = "";
                    // The summary is built only when debug is on; otherwise the trace messages
                    // below show an empty stride.
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    final int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv =
                        A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(_ax.assocFWB_A_MM
                            (f, ws, bP, MM_4Ror1W_A94.type1_roles, numBanks));
                      type1_s = type1Rv.rv();
                      // With _efopt, candidates are pruned against the thread's worst property
                      // value, and the best value so far is returned for use in the next type's
                      // pruning.
                      if (_efopt) { Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair =
                            A_MM_4Ror1W_A94.this.removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                        type1_s = type1Pair.first(); _bPVTNow = type1Pair.second(); }
                      _diag._addAll(type1Rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> type1L = Utils.newArrList(1); type1L.add(null);
                      type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap
                        (Arrays.asList(Latency.ZERO), type1L);
                    }
                    // With no type1 array, no macro can be built for this stride, so type2 is not
                    // even requested.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride); }
                      return null;
                    }
                    if (trace)
                      L.trace("Constructed type1_s " + type1_s.size());

                    final int type2_n = 1;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> type2Rv =
                        A_MM_2Ror1W_A20_INSTANCE.getMacros(_ax.assocFWB_A_MM
                            (f, wP, bP, MM_4Ror1W_A94.type2_roles, numBanks));
                      type2_s = type2Rv.rv();
                      if (_efopt) { Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair =
                          A_MM_4Ror1W_A94.this.removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                        type2_s = type2Pair.first(); _bPVTNow = type2Pair.second(); }
                      _diag._addAll(type2Rv.diag());
                    } else {
                      List<MacroLike> type2L = Utils.newArrList(1); type2L.add(null);
                      type2_s = Utils.<Latency, List<MacroLike>>hashMap
                        (Latency.ZERO, type2L);
                    }
                    // Same early exit for type2: an empty map would make the cross product below
                    // produce nothing.
                    if (type2_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride); }
                      return null;
                    }
                    if (trace)
                      L.trace("Constructed type2_s " + type2_s.size());

                    // Builds every type1 × type2 pairing across all latencies; for example, 2
                    // arrays and 3 macros give 6 macros, each added to this thread's map.
                    for(List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for(MacroArray<MacroLike> type1 : type1_l) {
                        for(List<MacroLike> type2_l : type2_s.values()) {
                          for(MacroLike type2 : type2_l) {
                            MM_4Ror1W_A94 m = new MM_4Ror1W_A94(algoRunner, _ax, f, w, b,
                                                                n, ws, bP, wP, numBanks, gateCount,
                                                                type1, type1_n, type2, type2_n);
                            addToAggr(_ax, _aggr, m, _propfn, _worstPropVals, _tidx);
                          }
                        }
                      }
                    }
                    return null;
                  } // invoke
                });

              } // for each bP
            } // for each ws

            return RV.of(_closures, _diag);
          } // call
        }));

      } // for each n
    } // for each rep

    // Collect the closures
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator();
    // Futures are drained in submission order. get blocks until the task is done and rethrows a
    // task failure as ExecutionException, which ends generation.
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
      _closures.addAll(fut.get().rv()); _diag._addAll(fut.get().diag()); }

    // Load balancing amongst threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
    // Deals closures round-robin. For example, with _nt = 3 and 7 closures, thread 0 gets closures
    // 0, 3 and 6, thread 1 gets 1 and 4, and thread 2 gets 2 and 5.
    int k = 0;
    for (int i=0; i<_nt; ++i)
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for(Utils.fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k+1)%_nt;
    }
    // Launch a thread to execute the closures
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i=0; i<_nt; ++i) {
      // The submitted task passes its own index i to each of its closures, tying it to exactly one
      // aggregator slot.
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(_es.submit(new Callable<Void>() { public Void call() {
        for (final Utils.fn1<Void, Integer> c : cs) { c.invoke(tidx); }
        return null;
      }}));
    }

    // Wait for all the threads to finish
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next(); iter1.remove();
      // Waiting on every future guarantees that no worker is still writing its slot when the merge
      // below starts.
      fut.get(); }

    // Aggregate all the aggregates to one final aggregate
    for(HashMap<Latency, Aggregator<MM_4Ror1W_A94>> _a : _aggrs) {
      // Per-thread maps are folded into _aggr only after all workers finish; the per-thread
      // diagnostics are then appended.
      addToAggr(_ax, _aggr, _a); }
    for(Diag _d : _diags) {
      _diag._addAll(_d); }

    // Converts the merged aggregators and the collected diagnostics into the returned
    // latency-to-macros result.
    return aggrsToRes(_aggr, _diag);
  } // End - genMacrosByStriding
}
