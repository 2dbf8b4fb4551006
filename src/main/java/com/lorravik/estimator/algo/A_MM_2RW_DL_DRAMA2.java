/*
 * Enumerates candidate 2RW macros for the frequency, word count and bit width in an AlgoContext by
 * striding over bank counts, bank depths and padded bit widths, and builds each candidate from
 * four groups of child macros taken from three dependency algorithms. Results are memoised per
 * AlgoContext in a cache whose loader first applies the mode's AlgoConfig filter. Generation runs
 * in two phases on a fresh thread pool. First, one task per bank count builds closures for every
 * stride combination. Then the closures are dealt round-robin to nt tasks, each writing only its
 * own per-index aggregator, Diag and worst-value slot, and those slots are merged into one
 * latency-keyed result at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsStrider;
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
 * The type parameter fixes the produced macro type; each instance holds one result cache and
 * handles to the three dependency algorithms called while assembling candidates.
 */
public final class A_MM_2RW_DL_DRAMA2 extends AlgoBase<MM_2RW_DL_DRAMA2> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_DL_DRAMA2.class);
  /**
   * trace and debug are read once at class initialisation, so later changes to the logger level do
   * not switch these guarded log statements on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memoises getMacros results per AlgoContext, including the empty map and ALGO_CONFIG_FILTERED
   * diagnostic returned when the mode's AlgoConfig rejects a context.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_DL_DRAMA2>>>> mem;

  /**
   * Looked up by name from the runner; they supply the 1RW2p, 1RW and 1R1W child macros that are
   * combined into each candidate.
   */
  private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Sets the cache and all three dependency handles to null; getMacros dereferences the cache, so
   * only members that touch neither, such as algoProps, work on an instance built this way.
   */
  public A_MM_2RW_DL_DRAMA2() {
    this.mem = null;
    this.A_CM_1RW2p_INSTANCE = null;
    this.A_CM_1RW_INSTANCE = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2RW_DL_DRAMA2(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_2RW_DL_DRAMA2", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_DL_DRAMA2>>>>() {
          @Override public RV<HashMap<Latency, List<MM_2RW_DL_DRAMA2>>> load(AlgoContext ax) {
            // With no AlgoConfig for mode, a and rdepth, the context is used unchanged; a config
            // that rejects it yields an empty map, and an accepting config replaces it with the
            // merged context before generation.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if(ac != null) {
              if(!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_2RW_DL_DRAMA2>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              } else {
                ax = ac.mergedAlgoContext(ax);
              }
            }
            return genMacrosByStriding(ax);
          } // load
        }); // new CacheLoader
    // The loader reads these handles only when a load actually runs, which happens after
    // construction through getMacros.
    this.A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2RW_DL_DRAMA2";
    PortCapability pc = PortCapability.portCap("2RW");
    List<String> tags = arrList("DL", "PSEUDO");
    List<String> deps = arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_1R1W");
    // One TypeProps per child group, in the same order as type1 to type4 below: 1RW2p as BASE,
    // then 1RW, then two 1R1W entries for the data and tag-bit arrays.
    List<TypeProps> typeProps =
        arrList(new TypeProps("1RW2p", new Roles("BASE")), new TypeProps("1RW", new Roles("UNDEFINED")),
            new TypeProps("1R1W", new Roles("UNDEFINED")), new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2RW_DL_DRAMA2>>> getMacros(AlgoContext ax) {
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    // Any non-empty Diag from the runner's permission check is returned with an empty map before
    // the cache is consulted, so denied requests are never cached.
    if(!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2RW_DL_DRAMA2>>(), allowed);
    else
      return this.mem.getUnchecked(ax);
  } // getMacros

  /**
   * Each generation gets its own pool, shut down in finally whether generation returns or throws.
   */
  private RV<HashMap<Latency, List<MM_2RW_DL_DRAMA2>>> genMacrosByStriding(AlgoContext _ax) {
    Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pair.first();
    // nt sizes every per-index list below and the round-robin split; a value of 0 would fail as
    // soon as one closure is scheduled.
    final int nt = _pair.second();
    try {
      RV<HashMap<Latency, List<MM_2RW_DL_DRAMA2>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch(Exception e) {
      // Checked exceptions, including ExecutionException from worker tasks, are rethrown
      // unchecked, and the cache's getUnchecked passes them on to the getMacros caller.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2RW_DL_DRAMA2>>> genMacrosByStriding(AlgoContext _ax, ExecutorService _es,
      final int _nt) throws Exception {
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    // Property function from the context's constraint object, passed to addToAggr with every
    // constructed candidate.
    final fn1<Object, MM_2RW_DL_DRAMA2> _propfn = _ax.c.<MM_2RW_DL_DRAMA2>getPropFn(null, true);
    // [Optimization]
    final HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA2>> _aggr = newHashMap();
    final Diag _diag = Diag.NEW_EMPTY();
    // One aggregator map, Diag and worst-property value per worker index; index i is touched only
    // by the single phase-two task given tidx i, so no locking is needed. Worst values start at
    // propMaxVal.
    final List<HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA2>>> _aggrs = newArrList(_nt);
    for(int i = 0; i < _nt; i++)
      _aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA2>>());
    final List<Diag> _diags = newArrList(_nt);
    for(int i = 0; i < _nt; i++)
      _diags.add(Diag.NEW_EMPTY());
    final List<Object> _worstPropVals = newArrList(_nt);
    for(int i = 0; i < _nt; i++)
      _worstPropVals.add(_ax.c.propMaxVal());
    // [Optimization]
    final List<fn1<Void, Integer>> _closures = newArrList();
    // Each phase-one future returns the closures for one bank count, together with the strider
    // diagnostics gathered inside that task.
    List<Future<RV<List<fn1<Void, Integer>>>>> _futs = newLinkedList();
    // Runs exactly once; it only scopes the fP value.
    for(int __ = 0; __ < 1; __++)
      /* EXPAND p (=f*2) */ {
        // fP is twice f and is used only for the 1RW2p children; the other three groups are
        // requested at f.
        final Frequency fP = ArithUtils.mult(f, 2);
        // Bank counts m are enumerated from 1 up to _ax.bcl.max(0) by the runner's strider
        // factory, and its diagnostics are kept.
        final BankCountStrider m_s = new BankCountStrider(1, _ax.bcl.max(0));
        RV<List<BankCount>> m_strides = this.algoRunner.getStriderFactory().getAllStrides(m_s);
        _diag._addAll(m_strides.diag());
        for(final BankCount m : m_strides.rv())
          /* PARTITION w by m */ {
            // Taking ceil as rounded-up division, w=10000 and m=4 give wP=2500 words per bank, and
            // mP adds one bank, giving 5.
            final Words wP = ArithUtils.ceil(w, m);
            final BankCount mP = ArithUtils.add(m, 1);
            // One task per bank count; the task only creates closures and does not call the child
            // algorithms, which run later in phase two.
            _futs.add(_es.<RV<List<fn1<Void, Integer>>>>submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
              public RV<List<fn1<Void, Integer>>> call() {
                List<fn1<Void, Integer>> _closures = newArrList();
                Diag _diag = Diag.NEW_EMPTY();
                // Bank depths wb are strided from arguments 1024, ceil(w, m) and 1024; each wb
                // drives the full partition below.
                WordsStrider wb_s =
                    new WordsStrider(1024, ArithUtils.ceil(w, m),
                        1024);
                RV<List<Words>> wb_strides = A_MM_2RW_DL_DRAMA2.this.algoRunner.getStriderFactory().getAllStrides(wb_s);
                _diag._addAll(wb_strides.diag());
                for(final Words wb : wb_strides.rv())
                  /* PARTITION (full partition) */ {
                    // Trace with wP=2500 and wb=1024: n=2 full banks of wp=2048 words, a remainder
                    // wr=452 needing r=1 more bank, wPP=4096 for m=4, tag bits p for n+r=3, and
                    // numBanks=4*3=12. When wb divides wP exactly, wr and r are 0.
                    final BankCount n = AlgoUtils.bank_count(ArithUtils.floor(wP, wb));
                    final Words wp = ArithUtils.mult(wb, n);
                    final Words wr = ArithUtils.sub(wP, wp);
                    final BankCount r = AlgoUtils.bank_count(ArithUtils.ceil(wr, wb));
                    final Words wPP = ArithUtils.mult(wb, m);
                    final Bits p = AlgoUtils.TAG_BITS(ArithUtils.add(n, r));
                    final NumBanks numBanks = new NumBanks(ArithUtils.mult(m, ArithUtils.add(n, r)));
                    // A stride whose total bank count the constraint rejects gets no closures;
                    // only a BCL_NEVER_SATISFIED diagnostic records it.
                    if(!_ax.bcl.accepts(numBanks)) {
                      _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                      continue;
                    }
                    // The starting bit width is b padded for the first scheme the ecc setting
                    // reports, checked in the order ECC, HEC, QEC, OEC, then parity (one extra
                    // bit); otherwise it is b unchanged.
                    BitsStrider bP_s = new BitsStrider(
                        _ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                            : _ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                : _ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                    : _ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                        : _ax.ecc.hasParity() ? (b.getValue() + 1) : b.getValue());
                    RV<List<Bits>> bP_strides = A_MM_2RW_DL_DRAMA2.this.algoRunner.getStriderFactory().getAllStrides(bP_s);
                    _diag._addAll(bP_strides.diag());
                    // One closure per bP; every captured value is final, so the closure can run
                    // later on any worker thread, given only its index.
                    for(final Bits bP : bP_strides.rv()) {
                      _closures.add(new fn1<Void, Integer>() {
                        public Void invoke(final Integer _tidx) {
                          // [Optimization]
                          HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA2>> _aggr = _aggrs.get(_tidx);
                          Diag _diag = _diags.get(_tidx);
                          Object _worstPropVal = _worstPropVals.get(_tidx);
                          // [Optimization] Running best prop value, used to prune child macros
                          // during generation.
                          Object _bPVTNow = _ax.c.propZeroVal();
                          String stride = "";
                          if(debug) {
                            // The summary is built only when debug is enabled, so trace messages
                            // show an empty stride unless debug is also on.
                            stride = summaries(f, w, b, m, wb, bP, fP, wP, n, wp, wr, r, wPP, p, mP, numBanks).toString();
                            L.debug("Generating one stride for params: " + stride);
                          }
                          // mP * 1rw2p;
                          int type1_n = mP.intValue();
                          HashMap<Latency, List<MacroLike>> type1_s = null;
                          if(type1_n != 0) {
                            RV<HashMap<Latency, List<MacroLike>>> __rv = A_MM_2RW_DL_DRAMA2.this.A_CM_1RW2p_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(fP, wp, bP, n,
                                MM_2RW_DL_DRAMA2.type1_roles));
                            type1_s = __rv.rv();
                            if(_efopt) {
                              // With _efopt, the child map is filtered against the running value
                              // and this worker's worst value, and the returned value replaces
                              // _bPVTNow for the next group.
                              Pair<HashMap<Latency, List<MacroLike>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                              type1_s = __p1.first();
                              _bPVTNow = __p1.second();
                            }
                            _diag._addAll(__rv.diag());
                          } else {
                            // A count of 0 yields a single null under Latency.ZERO, so the cross
                            // product still iterates once, passing the null child and count 0 to
                            // the constructor.
                            List<MacroLike> __l = newArrList(1);
                            __l.add(null);
                            type1_s = hashMap(Latency.ZERO, __l);
                          }
                          // An empty child map means this stride yields no macros; returning here
                          // skips requesting the remaining groups.
                          if(type1_s.size() == 0) {
                            if(trace)
                              L.trace("Constructed 0 new macros for stride " + stride);
                            return null;
                          }
                          if(trace)
                            L.trace("Constructed type1_s " + type1_s.size());
                          // (mP * r) * 1rw;
                          int type2_n = mP.intValue() * r.intValue();
                          HashMap<Latency, List<MacroLike>> type2_s = null;
                          if(type2_n != 0) {
                            RV<HashMap<Latency, List<MacroLike>>> __rv = A_MM_2RW_DL_DRAMA2.this.A_CM_1RW_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, wr, bP,
                                MM_2RW_DL_DRAMA2.type2_roles));
                            type2_s = __rv.rv();
                            if(_efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                              type2_s = __p1.first();
                              _bPVTNow = __p1.second();
                            }
                            _diag._addAll(__rv.diag());
                          } else {
                            List<MacroLike> __l = newArrList(1);
                            __l.add(null);
                            type2_s = hashMap(Latency.ZERO, __l);
                          }
                          if(type2_s.size() == 0) {
                            if(trace)
                              L.trace("Constructed 0 new macros for stride " + stride);
                            return null;
                          }
                          if(trace)
                            L.trace("Constructed type2_s " + type2_s.size());
                          // 1 * 1r1w;
                          int type3_n = 1;
                          HashMap<Latency, List<MacroLike>> type3_s = null;
                          if(type3_n != 0) {
                            RV<HashMap<Latency, List<MacroLike>>> __rv = A_MM_2RW_DL_DRAMA2.this.A_CM_1R1W_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, wPP, bP,
                                MM_2RW_DL_DRAMA2.type3_roles));
                            type3_s = __rv.rv();
                            if(_efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
                              type3_s = __p1.first();
                              _bPVTNow = __p1.second();
                            }
                            _diag._addAll(__rv.diag());
                          } else {
                            List<MacroLike> __l = newArrList(1);
                            __l.add(null);
                            type3_s = hashMap(Latency.ZERO, __l);
                          }
                          if(type3_s.size() == 0) {
                            if(trace)
                              L.trace("Constructed 0 new macros for stride " + stride);
                            return null;
                          }
                          if(trace)
                            L.trace("Constructed type3_s " + type3_s.size());
                          // 2 * 1r1w (tag bits);
                          int type4_n = 2;
                          HashMap<Latency, List<MacroLike>> type4_s = null;
                          if(type4_n != 0) {
                            RV<HashMap<Latency, List<MacroLike>>> __rv = A_MM_2RW_DL_DRAMA2.this.A_CM_1R1W_INSTANCE.getMacros(_ax.<MacroLike>assocFWB_A_CM(f, wPP, p,
                                MM_2RW_DL_DRAMA2.type4_roles));
                            type4_s = __rv.rv();
                            if(_efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type4_s, type4_n);
                              type4_s = __p1.first();
                              _bPVTNow = __p1.second();
                            }
                            _diag._addAll(__rv.diag());
                          } else {
                            List<MacroLike> __l = newArrList(1);
                            __l.add(null);
                            type4_s = hashMap(Latency.ZERO, __l);
                          }
                          if(type4_s.size() == 0) {
                            if(trace)
                              L.trace("Constructed 0 new macros for stride " + stride);
                            return null;
                          }
                          if(trace)
                            L.trace("Constructed type4_s " + type4_s.size());
                          // Every combination across all latencies of the four groups becomes one
                          // candidate; lists of 3, 2, 1 and 2 entries give 12 constructions for
                          // this stride.
                          for(List<MacroLike> type1_l : type1_s.values())
                            for(MacroLike type1 : type1_l)
                              for(List<MacroLike> type2_l : type2_s.values())
                                for(MacroLike type2 : type2_l)
                                  for(List<MacroLike> type3_l : type3_s.values())
                                    for(MacroLike type3 : type3_l)
                                      for(List<MacroLike> type4_l : type4_s.values())
                                        for(MacroLike type4 : type4_l) {
                                          MM_2RW_DL_DRAMA2 __m =
                                              new MM_2RW_DL_DRAMA2(A_MM_2RW_DL_DRAMA2.this.algoRunner, _ax, f, w, b, m, wb, bP, fP, wP, n, wp, wr, r, wPP, p, mP,
                                                  numBanks, type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n);
                                          // Added to this worker's aggregator; addToAggr also
                                          // receives the whole worst-value list together with
                                          // _tidx.
                                          addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                                        }
                          return null;
                        } // invoke
                      }); // new closure
                    } // for bP
                  }
                return RV.of(_closures, _diag);
              } // callable.call
            })); // _futs.add(_es.submit(new Callable))
          } // for m
      } // for __
    // Wait for all submitted futures to finish
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
    // Phase-one futures are drained in submission order; get blocks, and a task's failure surfaces
    // as ExecutionException.
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      // A second get on a completed future returns the same result without blocking.
      _diag._addAll(fut.get().diag());
    }
    // Schedule closure computation across all threads
    List<List<fn1<Void, Integer>>> lClosures = newArrList(_nt);
    int k = 0;
    for(int i = 0; i < _nt; i++)
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    // Round-robin: with nt=3, seven closures split as c0,c3,c6 / c1,c4 / c2,c5.
    for(fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % _nt;
    }
    List<Future<Void>> futs = newLinkedList();
    // Each task runs its list sequentially under its own index i; this one-to-one mapping is what
    // keeps per-index state single-threaded.
    for(int i = 0; i < _nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(_es.<Void>submit(new Callable<Void>() {
        public Void call() {
          for(fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }
    // Wait for all submitted futures to finish
    Iterator<Future<Void>> iter1 = futs.iterator();
    // All tasks must finish before merging, since per-index aggregators and Diags are written
    // until then.
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // [Optimization]
    for(HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA2>> _a : _aggrs)
      addToAggr(_ax, _aggr, _a);
    for(Diag _d : _diags)
      _diag._addAll(_d);
    // [Optimization]
    return aggrsToRes(_aggr, _diag);
  } // genMacrosByStriding

}
