/*
 * Enumerates candidate MM_2RW_RL_4p macros for a requested context by combining two 1RW component
 * arrays and two 2R2W component macros, which it gets from other algorithms through the runner.
 * Results are cached per AlgoContext: getMacros first asks the runner whether the context is
 * allowed, and the cache loader then applies mode-config filtering and merging before striding.
 * Striding runs in two parallel phases on a private pool. First, one task per outer bank count
 * enumerates inner bank counts, word splits and padded bit widths, and returns closures without
 * building anything. Then the closures are dealt round-robin to nt workers; each closure finds its
 * aggregator, diagnostics and worst-value slot by the worker index it is invoked with. The
 * per-worker aggregators and diagnostics are finally merged into one result keyed by latency.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

public final class A_MM_2RW_RL_4p extends AlgoBase<MM_2RW_RL_4p> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_RL_4p.class);
  /**
   * Both flags are read once, when the class loads, so later changes to the log level do not
   * affect the debug summary or the trace lines.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();  
  
  /**
   * Per-context store of generated macros grouped by latency, filled by the loader below, so a
   * repeated context is served from here instead of being strided again while its entry remains.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_4p>>>> mem;
  /**
   * The 1RW algorithm supplies parts one and two of each macro, and the 2R2W algorithm supplies
   * parts three and four.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
  
  /**
   * Without a runner, the cache and both component algorithms stay null; getMacros needs the
   * runner-backed constructor.
   */
  public A_MM_2RW_RL_4p() {
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_2R2W_INSTANCE = null;
  }
  
  public A_MM_2RW_RL_4p(final AlgoRunner algoRunner) {
    super (algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_2RW_RL_4p", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_4p>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_2RW_RL_4p>>> load(AlgoContext ax) {
        // A mode config, when one exists, can reject the context, which then yields an empty
        // latency map tagged ALGO_CONFIG_FILTERED; accepted contexts are replaced by the config's
        // merged context, so striding sees the merged values.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(Utils.<Latency, List<MM_2RW_RL_4p>>newHashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    
    // Fetched once here and reused by every stride closure.
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2RW_RL_4p";
    PortCapability pc = PortCapability.portCap("2RW");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_2R2W");
    // Four part descriptors in the order the macro combines them: two 1RW parts with role BASE,
    // then two 2R2W parts with role UNDEFINED, matching the type1 to type4 lookups in the
    // closures.
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1RW", new Roles("BASE")),
        new TypeProps("1RW", new Roles("BASE")),
        new TypeProps("2R2W", new Roles("UNDEFINED")),
        new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_2RW_RL_4p>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so a disallowed context returns an empty map
    // carrying the runner's diagnostics and is neither strided nor stored.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(Utils.<Latency, List<MM_2RW_RL_4p>>newHashMap(), allowed);
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_2RW_RL_4p>>> genMacrosByStriding(AlgoContext _ax) {
    // Each call gets its own pool; nt is its worker count and sizes every per-worker list below.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pair.first();
    int nt = _pair.second();
    try {

      RV<HashMap<Latency, List<MM_2RW_RL_4p>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
      
    } catch(Exception e) {
      
      // Checked exceptions such as a failed task's ExecutionException are rethrown unchecked, so
      // the cache loader, whose load declares none, can call this.
      throw Throwables.propagate(e);
      
    } finally {
      // The pool created above is shut down whether striding returns or throws.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_2RW_RL_4p>>> genMacrosByStriding(final AlgoContext _ax,
      final ExecutorService _es, final int _nt) throws Exception {

    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    final fn1<Object,MM_2RW_RL_4p> _propfn = _ax.c.getPropFn((MM_2RW_RL_4p)null, true);

    // _aggr and _diag collect merged results and phase-one diagnostics on the calling thread; each
    // of the three lists below holds one slot per worker index from 0 to nt-1.
    HashMap<Latency, Aggregator<MM_2RW_RL_4p>> _aggr = Utils.newHashMap();
    Diag _diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_2RW_RL_4p>>> _aggrs = Utils.newArrList(_nt); 
    for (int i = 0; i < _nt; ++i) _aggrs.add(Utils.<Latency, Aggregator<MM_2RW_RL_4p>>newHashMap());
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) _diags.add(Diag.NEW_EMPTY());
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    // Each worker's worst value starts at the property's maximum; it is passed to the efopt
    // pruning and to addToAggr.
    for (int i = 0; i < _nt; ++i) _worstPropVals.add(_ax.c.propMaxVal());
    
    final List<fn1<Void,Integer>> _closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();

    // The loop body runs exactly once.
    for (int pass = 0; pass < 1; ++pass) {

      // Outer bank count m is strided from 1 to the first bank-count limit, and one phase-one task
      // is submitted per m.
      final BankCountStrider m_s = new BankCountStrider(1, _ax.bcl.max(0)); 
      RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
      _diag._addAll(m_strides.diag());
      for (final BankCount m : m_strides.rv()) {

        _futs.add(_es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
          @Override
          public RV<List<fn1<Void,Integer>>> call() {
            // Each task keeps its own closure list and diagnostics and returns them, so phase-one
            // tasks never write to the outer lists.
            List<fn1<Void,Integer>> _closures = Utils.newArrList();
            final Diag _diag = Diag.NEW_EMPTY();
            
            // Inner bank count n runs from 1 to the second limit; the tag width p depends on n
            // alone.
            final BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(1));
            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            _diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
              final Bits p = AlgoUtils.TAG_BITS(n);
              // Total banks is m times n, e.g. m=2 and n=4 give 8; a product the bank-count limit
              // rejects records BCL_NEVER_SATISFIED and skips that n.
              final NumBanks numBanks = new NumBanks(ArithUtils.mult(m, n));
              if (!_ax.bcl.accepts(numBanks)) {
                _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
              }
              
              // Word splits over the m-by-n bank grid for w words and the bank type; wPP, wc and
              // wr come from max, cols_max and rows_max, and wPPP is the sum of wr.
              final Words2DArrayStrider ws_s = new Words2DArrayStrider(m, n, w, _ax.bnkt);
              RV<List<Words2DArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
              _diag._addAll(ws_strides.diag());
              for (final Words2DArray ws : ws_strides.rv()) {
                final Words wPP = ws.max();
                final WordsArray wc = ws.cols_max();
                final WordsArray wr = ws.rows_max();
                final Words wPPP = wr.sum();
                  
                // The bit stride starts from b plus protection bits, checked in the order ECC,
                // HEC, QEC, OEC, then parity. Parity adds exactly one bit, e.g. b=32 starts at 33,
                // and no protection leaves b unchanged.
                final BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : (_ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : (_ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : (_ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : (_ax.ecc.hasParity() ? (1 + b.getValue()) : b.getValue())))));
                final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                _diag._addAll(bP_strides.diag());
                for (final Bits bP : bP_strides.rv()) {
                
                  // Each closure captures one complete stride but builds nothing until phase two
                  // invokes it.
                  _closures.add(new fn1<Void,Integer>() {
                    @Override
                    public Void invoke(Integer _tidx) {
                      // _tidx selects this worker's slots, so closures running on different
                      // workers use separate aggregators and diagnostics.
                      final HashMap<Latency, Aggregator<MM_2RW_RL_4p>> _aggr = _aggrs.get(_tidx);
                      final Diag _diag = _diags.get(_tidx);
                      final Object _worstPropVal = _worstPropVals.get(_tidx);
              
                      // Running property value, reset for each stride and passed into, then
                      // returned from, each of the four efopt pruning calls in turn.
                      Object _bPVTNow = _ax.c.propZeroVal();
                      String stride = "";
                      // The summary is built only under debug; otherwise trace lines print an
                      // empty stride.
                      if (debug) {
                        stride = Utils.summaries(f ,w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }
                        // Each part count is fixed at 1, so all four lookups run. A count of 0
                        // would put one null sentinel under Latency.ZERO, so the nested loops
                        // still run once for that part.
                        int type1_n = 1;
                        HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
                        if (type1_n != 0) {
                          // Part 1: 1RW 2D macro arrays for the whole word split ws at bP bits.
                          com.lorravik.estimator.common.RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacro2DArrays(_ax.assocFWB_A_CM(f, ws, bP, MM_2RW_RL_4p.type1_roles));
                          type1_s = rv.rv();
                          // With efopt, the map is replaced by the pruned map from
                          // removeWorserTypesNCalcBestPropVal, which also returns the updated
                          // running value.
                          if (_efopt) {
                            Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                            type1_s = p1.first();
                            _bPVTNow = p1.second();
                          }
                          _diag._addAll(rv.diag());
                        } else {
                          List<Macro2DArray<MacroLike>> list = Utils.newArrList(1);
                          list.add(null); // just a sentinel element
                          type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                        }
                        // An empty part map leaves no combination possible, so the closure returns
                        // at once and skips the remaining lookups.
                        if (type1_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        } else {
                          if (trace) L.trace("Constructed type1_s " + type1_s.size());
                        }
                        int type2_n = 1;
                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                        if (type2_n != 0) {
                          // Part 2: 1RW macro arrays sized by the per-column words wc at bP bits.
                          com.lorravik.estimator.common.RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, wc, bP, MM_2RW_RL_4p.type2_roles));
                          type2_s = rv.rv();
                          if (_efopt) {
                            Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                            type2_s = p1.first();
                            _bPVTNow = p1.second();
                          }
                          _diag._addAll(rv.diag());
                        } else {
                          List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                          list.add(null); // just a sentinel element
                          type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                        }
                        if (type2_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        } else {
                          if (trace) L.trace("Constructed type2_s " + type2_s.size());
                        }
                        int type3_n = 1;
                        HashMap<Latency, List<MacroLike>> type3_s = null;
                        if (type3_n != 0) {
                          // Part 3: a 2R2W macro for wPPP words at bP bits.
                          com.lorravik.estimator.common.RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPPP, bP, MM_2RW_RL_4p.type3_roles));
                          type3_s = rv.rv();
                          if (_efopt) {
                            Pair<HashMap<Latency, List<MacroLike>>, Object> p1  = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
                            type3_s = p1.first();
                            _bPVTNow = p1.second();
                          }
                          _diag._addAll(rv.diag());
                        } else {
                          List<MacroLike> list = Utils.newArrList(1);
                          list.add(null); // just a sentinel element
                          type3_s = Utils.hashMap(Latency.ZERO, list);
                        }
                        if (type3_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        } else {
                          if (trace) L.trace("Constructed type3_s " + type3_s.size());
                        }
                        int type4_n = 1;
                        HashMap<Latency, List<MacroLike>> type4_s = null;
                        if (type4_n != 0) {
                          // Part 4: the same wPPP words but only the tag width p derived from n.
                          com.lorravik.estimator.common.RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPPP, p, MM_2RW_RL_4p.type4_roles));
                          type4_s = rv.rv();
                          if (_efopt) {
                            Pair<HashMap<Latency, List<MacroLike>>, Object> p1  = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type4_s, type4_n);
                            type4_s = p1.first();
                            _bPVTNow = p1.second();
                          }
                          _diag._addAll(rv.diag());
                        } else {
                          List<MacroLike> list = Utils.newArrList(1);
                          list.add(null); // just a sentinel element
                          type4_s = Utils.hashMap(Latency.ZERO, list);
                        }            
                        if (type4_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        } else {
                          if (trace) L.trace("Constructed type4_s " + type4_s.size());
                        }              
                        // Full cross product over every latency group of the four parts, e.g. 2,
                        // 3, 1 and 2 candidates yield 12 macros for this stride.
                        for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) {
                          for (Macro2DArray<MacroLike> type1 : type1_l) {
                            for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                              for (MacroArray<MacroLike> type2 : type2_l) {
                                for (List<MacroLike> type3_l : type3_s.values()) {
                                  for (MacroLike type3 : type3_l) {
                                    for (List<MacroLike> type4_l : type4_s.values()) {
                                      for (MacroLike type4 : type4_l) {
                                        // Each combination goes into this worker's aggregator,
                                        // together with the worst-value list and the worker index.
                                        MM_2RW_RL_4p mm = new MM_2RW_RL_4p(algoRunner, _ax, f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks, type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n);
                                        addToAggr(_ax, _aggr, mm, _propfn, _worstPropVals, _tidx);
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

                }
              }
            }
            // BCL rejections and strider diagnostics gathered by this task reach the result
            // through the drain below.
            return RV.of(_closures, _diag);
          }
        }));
      }
    }

    
    // Futures are drained in submission order; get blocks until each task finishes and raises a
    // task failure as ExecutionException.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }
        
    // Closures are dealt round-robin: with nt=3 and seven closures, worker 0 gets 0, 3 and 6,
    // worker 1 gets 1 and 4, and worker 2 gets 2 and 5.
    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
    int k = 0;
    for (int i = 0; i < _nt; ++i) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    for (fn1<Void,Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % _nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < _nt; ++i) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      // One task per worker index runs its list sequentially, so each index's slots are used by
      // one thread only.
      futs.add(_es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void,Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }

    // Every worker is awaited before merging, so all per-worker aggregators are complete, and any
    // closure failure surfaces here.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    
    // Per-worker results are folded into the merged aggregator and diagnostics on the calling
    // thread before conversion to the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_2RW_RL_4p>> _a : _aggrs) addToAggr(_ax, _aggr, _a);
    for (Diag _d : _diags) _diag._addAll(_d);
    
    return aggrsToRes(_aggr, _diag);
  }
  
}
