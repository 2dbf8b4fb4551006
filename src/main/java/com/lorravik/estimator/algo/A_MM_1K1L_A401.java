/*
 * Builds and caches the MM_1K1L_A401 macros for an algorithm context, grouped by latency. A cache
 * miss runs an optional config filter and then the generation step. Generation makes one parallel
 * task per accepted bank-count stride. Each task produces a closure that fetches six sub-macro
 * sets from the A_CM_1R1W and A_CM_2R2W algorithms and enumerates their cross product. The
 * closures are spread round-robin over the pool's worker slots, and each slot fills its own
 * aggregator and Diag, so no worker writes another slot's state. The per-slot aggregators and
 * diagnostics are merged into one result only after every worker has finished.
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

/**
 * Its six sub-macro types, in the order declared by algoProps, are the ones consumed by the
 * BuildT1 to BuildT6 steps in the generator.
 */
public final class A_MM_1K1L_A401 extends AlgoBase<MM_1K1L_A401> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1K1L_A401.class);

  /**
   * Both flags are read once when the class loads, so a later change of log level has no effect on
   * this class.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  // constructs all the macros for this and all sub-macros and maintains a
  // memoization
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1K1L_A401>>>> mem;

  /**
   * Sub-algorithms resolved from the runner by name. They supply the 1R1W sub-macros (types 1, 2,
   * 3 and 6) and the 2R2W sub-macros (types 4 and 5).
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  /**
   * Leaves the cache and both sub-algorithm fields null, so getMacros cannot be used on an
   * instance built this way.
   */
  public A_MM_1K1L_A401() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
    this.A_CM_2R2W_INSTANCE = null;
  }

  /**
   * The sub-algorithm fields are assigned after the cache is built. That works because the loader
   * only runs when getMacros is called, and by then construction has finished.
   */
  public A_MM_1K1L_A401(final AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner
        .newCache(
            "A_MM_1K1L_A401",
            false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1K1L_A401>>>>() {
              @Override
              public RV<HashMap<Latency, List<MM_1K1L_A401>>> load(AlgoContext _ax)
                  {

                // The config is looked up by the context's mode, a and rdepth. A context that
                // fails the config's check is cached as an empty map carrying
                // ALGO_CONFIG_FILTERED, so the check runs once per context.
                final AlgoConfig ac = ModeConfig.getAlgoConfig(_ax.mode, _ax.a, _ax.rdepth);
                // if the algoConfig is empty, then no filters have to be
                // applied
                if (ac != null) {
                  if (!ac.algoContextOk(_ax)) {
                    return RV.of(
                        new HashMap<Latency, List<MM_1K1L_A401>>(),
                        Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  } else {
                    // The merged context replaces the original for generation only. The cache key
                    // is still the context that was passed to getUnchecked.
                    _ax = ac.mergedAlgoContext(_ax);
                  }
                }
                return genMacrosByStriding(_ax);
              }
            });

    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1K1L_A401";
    PortCapability pc = PortCapability.portCap("1K1L");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_CM_1R1W", "A_CM_2R2W");
    // Six entries, one per generated sub-macro slot. Their port types follow the order of the
    // build steps: 1R1W three times, then 2R2W twice, then 1R1W.
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1R1W", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("2R2W", new Roles("UNDEFINED")),
        new TypeProps("2R2W", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1K1L_A401>>> getMacros(final AlgoContext _ax)
      {

    // Only a Diag with nothing in it lets the request reach the cache. Any other Diag is returned
    // with an empty map, and nothing is cached for that context.
    Diag allowed = this.algoRunner.isAllowed(_ax, this);
    if (allowed.hasNothing()) {
      // getUnchecked runs the loader on a miss. An exception thrown while generating surfaces as
      // an unchecked exception from this call.
      return mem.getUnchecked(_ax);
    } else {
      return RV.of(new HashMap<Latency, List<MM_1K1L_A401>>(), allowed);
    }

  }

  private RV<HashMap<Latency, List<MM_1K1L_A401>>> genMacrosByStriding(
      final AlgoContext _ax) {
    // Each cache miss creates a fresh pool, and the pool's thread count also sets how many
    // per-thread aggregator slots the generator allocates.
    final Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils
        .createNewThreadPoolExecutor();
    final ExecutorService es = _pair.first();
    final int nt = _pair.second();
    try {
      final RV<HashMap<Latency, List<MM_1K1L_A401>>> ret = genMacrosByStriding(
          _ax, es, nt);
      return ret;
    }
    catch (final Exception e) {
      // Checked exceptions from the futures are rethrown unchecked, so the cache loader can pass
      // them on.
      throw Throwables.propagate(e);
    }
    finally {
      // Runs on success and on failure, so each pool created here is shut down before the method
      // returns.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Works in three phases. First, one task per stride builds the closures. Next, the closures are
   * run in _nt groups, with each group writing only to its own slot index. Last, the slot
   * aggregators and diagnostics are folded into _aggr and _diag on the calling thread.
   */
  private RV<HashMap<Latency, List<MM_1K1L_A401>>> genMacrosByStriding(
      final AlgoContext _ax, final ExecutorService _es, final int _nt)
      throws Exception {
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    // The property function is fetched once and shared by every addToAggr call.
    final fn1<Object, MM_1K1L_A401> _propfn = _ax.c.getPropFn((MM_1K1L_A401) null, true);
    final HashMap<Latency, Aggregator<MM_1K1L_A401>> _aggr = Utils.newHashMap();

    final Diag _diag = Diag.NEW_EMPTY();

    // Slot i of _aggrs, _diags and _worstPropVals belongs to worker group i. Each list is filled
    // to exactly _nt entries before any closure runs, because closures index them by their slot
    // number.
    final List<HashMap<Latency, Aggregator<MM_1K1L_A401>>> _aggrs = Utils
        .newArrList(_nt);
    for (int i = 0; i < _nt; i++) {
      _aggrs.add(new HashMap<Latency, Aggregator<MM_1K1L_A401>>());
    }
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++) {
      _diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++) {
      // Each slot starts from the property's maximum value, the baseline against which candidates
      // are compared when added.
      _worstPropVals.add(_ax.c.propMaxVal());
    }

    final List<fn1<Void, Integer>> _closures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> _futs = Utils
        .newLinkedList();

    // This loop runs exactly once. The values computed in it are shared, read-only, by every
    // closure.
    for (int rep = 0; rep < 1; rep++) {
      // Calculating for one stride
      final Bits y = AlgoUtils.bits(AlgoUtils.lg(w));
      // yP and bP are the address width y and the data width b, each widened by its ECC bits.
      final Bits yP = ArithUtils.add(y, AlgoUtils.ECC_BITS(y));
      final Bits bP = ArithUtils.add(b, AlgoUtils.ECC_BITS(b));

      final Bits p = AlgoUtils.bits(4);

      final Bits r = AlgoUtils.bits(AlgoUtils.lg(p));

      // l is the address width times p. If lg yields 10 for w, then l holds 10 × 4 = 40 bits and s
      // holds 10 + 1 = 11 bits.
      final Bits l = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.bits(AlgoUtils.lg(w)), p));
      final Bits s = AlgoUtils.bits(ArithUtils.add(AlgoUtils.lg(w), 1));

      // The sub-macros use q (one word) as their depth. qP is passed only to the macro
      // constructor.
      final Words q = AlgoUtils.words(1);
      final Words qP = AlgoUtils.words(64);

      final BankCountStrider n_s = new BankCountStrider(1, 1);

      // Strider diagnostics are kept even when a stride is later skipped.
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory()
          .getAllStrides(n_s);
      _diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // A stride rejected by the bank-count limit adds BCL_NEVER_SATISFIED and gets no task, so
        // no macros are produced for it.
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // A linear model in n, b and f, with one n×b term, scaled by 2.4. It is computed once per
        // stride and handed to every macro of that stride.
        final Double gateCount = ArithUtils.mult(2.4,
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
        // The submitted task does not build macros itself. It only wraps the work in a closure,
        // and the closure runs later on whatever slot index it is given.
        _futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            final List<fn1<Void, Integer>> _closures = Utils.newArrList();
            final Diag _diag = Diag.NEW_EMPTY();
            _closures.add(new fn1<Void, Integer>() {
              @Override
              public Void invoke(final Integer _tidx) {

                // Every mutable value the closure touches is reached through _tidx, so closures
                // that share a slot run one after another on one thread.
                final HashMap<Latency, Aggregator<MM_1K1L_A401>> _aggr = _aggrs
                    .get(_tidx);
                final Diag _diag = _diags.get(_tidx);
                Object _worstPropVal = _worstPropVals.get(_tidx);

                // The running best-property value starts at zero. When _efopt is set, each build
                // step updates it and hands it on to the next step.
                Object _bPVTNow = _ax.c.propZeroVal();

                // Stays empty unless debug logging is on, so the trace messages below print an
                // empty stride summary otherwise.
                String stride = "";
                if (debug) {
                  stride = Utils.summaries(f, w, b, n, y, yP, bP, p, r,
                      l, s, q, qP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                // ******************************************************************************///
                // Calculate the m operators 1 through 6
                // ******************************************************************************///
                // BuildT1
                final int type1_n = 1;
                // type1_n is the constant 1, so the else branch is never taken here. It would
                // stand in a single null sub-macro at zero latency.
                HashMap<Latency, List<MacroLike>> type1_s = null;
                if (type1_n != 0) {
                  final RV<HashMap<Latency, List<MacroLike>>> res = (A_CM_1R1W_INSTANCE
                      .getMacros(_ax.assocFWB_A_CM(f, w, yP,
                          MM_1K1L_A401.type1_roles)));
                  type1_s = res.rv();
                  // When efopt is set, removeWorserTypesNCalcBestPropVal returns a trimmed
                  // candidate map together with the updated running best value.
                  if (_efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c,
                        _bPVTNow, _worstPropVal, type1_s, type1_n);
                    type1_s = pair.first();
                    _bPVTNow = pair.second();
                  }
                  _diag._addAll(res.diag());
                } else {
                  List<MacroLike> l = Utils.newArrList(1);
                  l.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, l);
                }

                // An empty map for any of the six types ends the stride, because the cross product
                // below would produce nothing. Later sub-algorithms are then never queried.
                if (type1_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed " + 0 + " new macros for stride "
                        + stride);
                  }
                  return null;
                } else {
                  if (trace) {
                    L.trace("Constructed type1_s " + type1_s.size());
                  }
                }

                // BuildT2
                final int type2_n = 1;
                HashMap<Latency, List<MacroLike>> type2_s = null;
                if (type2_n != 0) {
                  final RV<HashMap<Latency, List<MacroLike>>> res = (A_CM_1R1W_INSTANCE
                      .getMacros(_ax.assocFWB_A_CM(f, q, r, MM_1K1L_A401.type2_roles)));
                  type2_s = res.rv();
                  if (_efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>,Object>pair = removeWorserTypesNCalcBestPropVal(_ax.c,
                        _bPVTNow, _worstPropVal, type2_s, type2_n);
                    type2_s = pair.first();
                    _bPVTNow = pair.second();
                  }
                  _diag._addAll(res.diag());
                } else {
                  List<MacroLike> l = Utils.newArrList(1);
                  l.add(null);
                  type2_s = Utils.hashMap(Latency.ZERO, l);
                }

                if (type2_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed " + 0 + " new macros for stride "
                        + stride);
                  }
                  return null;
                } else {
                  if (trace) {
                    L.trace("Constructed type2_s " + type2_s.size());
                  }
                }

                // BuildT3
                final int type3_n = 1;
                HashMap<Latency, List<MacroLike>> type3_s = null;
                if (type3_n != 0) {
                  final RV<HashMap<Latency, List<MacroLike>>> res = (A_CM_1R1W_INSTANCE
                      .getMacros(_ax.assocFWB_A_CM(f, q, r, MM_1K1L_A401.type3_roles)));
                  type3_s = res.rv();
                  if (_efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>,Object>pair = removeWorserTypesNCalcBestPropVal(_ax.c,
                        _bPVTNow, _worstPropVal, type3_s, type3_n);
                    type3_s = pair.first();
                    _bPVTNow = pair.second();
                  }
                  _diag._addAll(res.diag());
                } else {
                  List<MacroLike> l = Utils.newArrList(1);
                  l.add(null);
                  type3_s = Utils.hashMap(Latency.ZERO, l);
                }

                if (type3_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed " + 0 + " new macros for stride "
                        + stride);
                  }
                  return null;
                } else {
                  if (trace) {
                    L.trace("Constructed type3_s " + type3_s.size());
                  }
                }

                // BuildT4
                final int type4_n = 1;
                HashMap<Latency, List<MacroLike>> type4_s = null;
                if (type4_n != 0) {
                  final RV<HashMap<Latency, List<MacroLike>>> res = (A_CM_2R2W_INSTANCE
                      .getMacros(_ax.assocFWB_A_CM(f, q, s, MM_1K1L_A401.type4_roles)));
                  type4_s = res.rv();
                  if (_efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c,
                        _bPVTNow, _worstPropVal, type4_s, type4_n);
                    type4_s = pair.first();
                    _bPVTNow = pair.second();
                  }
                  _diag._addAll(res.diag());
                } else {
                  List<MacroLike> l = Utils.newArrList(1);
                  l.add(null);
                  type4_s = Utils.hashMap(Latency.ZERO, l);
                }

                if (type4_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed " + 0 + " new macros for stride "
                        + stride);
                  }
                  return null;
                } else {
                  if (trace) {
                    L.trace("Constructed type4_s " + type4_s.size());
                  }
                }

                // BuildT5
                final int type5_n = 1;
                HashMap<Latency, List<MacroLike>> type5_s = null;
                if (type5_n != 0) {
                  final RV<HashMap<Latency, List<MacroLike>>> res = (A_CM_2R2W_INSTANCE
                      .getMacros(_ax.assocFWB_A_CM(f, q, l, MM_1K1L_A401.type5_roles)));
                  type5_s = res.rv();
                  if (_efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c,
                        _bPVTNow, _worstPropVal, type5_s, type5_n);
                    type5_s = pair.first();
                    _bPVTNow = pair.second();
                  }
                  _diag._addAll(res.diag());
                } else {
                  List<MacroLike> l = Utils.newArrList(1);
                  l.add(null);
                  type5_s = Utils.hashMap(Latency.ZERO, l);
                }

                if (type5_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed " + 0 + " new macros for stride "
                        + stride);
                  }
                  return null;
                } else {
                  if (trace) {
                    L.trace("Constructed type5_s " + type5_s.size());
                  }
                }

                // BuildT6
                final int type6_n = 1;
                HashMap<Latency, List<MacroLike>> type6_s = null;
                if (type6_n != 0) {
                  final RV<HashMap<Latency, List<MacroLike>>> res = (A_CM_1R1W_INSTANCE
                      .getMacros(_ax.assocFWB_A_CM(f, q, l, MM_1K1L_A401.type6_roles)));
                  type6_s = res.rv();
                  if (_efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c,
                        _bPVTNow, _worstPropVal, type6_s, type6_n);
                    type6_s = pair.first();
                    _bPVTNow = pair.second();
                  }
                  _diag._addAll(res.diag());
                } else {
                  List<MacroLike> l = Utils.newArrList(1);
                  l.add(null);
                  type6_s = Utils.hashMap(Latency.ZERO, l);
                }

                if (type6_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed " + 0 + " new macros for stride "
                        + stride);
                  }
                  return null;
                } else {
                  if (trace) {
                    L.trace("Constructed type6_s " + type6_s.size());
                  }
                }

                // Enumerates every combination across all latencies of the six maps. For example,
                // 2 type1 candidates, 3 type2 candidates and 1 each of the rest make 2 × 3 = 6
                // macros.
                for (final List<MacroLike> type1_l : type1_s.values()) {
                  for (final MacroLike type1 : type1_l) {
                    for (final List<MacroLike> type2_l : type2_s
                        .values()) {
                      for (final MacroLike type2 : type2_l) {
                        for (final List<MacroLike> type3_l : type3_s
                            .values()) {
                          for (final MacroLike type3 : type3_l) {
                            for (final List<MacroLike> type4_l : type4_s
                                .values()) {
                              for (final MacroLike type4 : type4_l) {
                                for (final List<MacroLike> type5_l : type5_s
                                    .values()) {
                                  for (final MacroLike type5 : type5_l) {
                                    for (final List<MacroLike> type6_l : type6_s
                                        .values()) {
                                      for (final MacroLike type6 : type6_l) {

                                        // Each sub-macro is paired with its count, which is always
                                        // 1 here.
                                        final MM_1K1L_A401 macro = new MM_1K1L_A401(
                                            algoRunner, _ax, f,
                                            w, b, n, y, yP, bP,
                                            p, r, l, s, q, qP,
                                            numBanks, gateCount,
                                            type1, type1_n, type2,
                                            type2_n, type3, type3_n,
                                            type4, type4_n, type5,
                                            type5_n, type6, type6_n);
                                        // The macro goes into this slot's aggregator, with this
                                        // slot's entry in _worstPropVals supplied as well.
                                        addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);

                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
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

    // Futures are drained in submission order, and get blocks until each task finishes. Removing
    // each future as it is read lets the list release it.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    // Round-robin split. With _nt = 3 and 7 closures, the groups get closure indices {0,3,6},
    // {1,4} and {2,5}.
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
    int k = 0;
    for (int i = 0; i < _nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for (fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % _nt;
    }

    // Each group runs on one pool thread with a fixed tidx. That keeps every slot's aggregator,
    // Diag and worst value confined to a single thread.
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < _nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(_es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }
    // Waiting on every future makes sure all slots are final before the merge. Get also rethrows a
    // failure from any group.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Now merge solutions from all threads
    for (HashMap<Latency, Aggregator<MM_1K1L_A401>> _a : _aggrs)
      addToAggr(_ax, _aggr, _a);
    // Slot diagnostics, which include the sub-algorithm diagnostics gathered by the closures, join
    // the stride diagnostics collected earlier.
    for (Diag _d : _diags)
      _diag._addAll(_d);

    // Converts the merged latency-keyed aggregators into the latency-to-macro-list result that the
    // cache stores.
    return aggrsToRes(_aggr, _diag);

  }

}
