/*
 * Generates and caches candidate MM_1R1W1p_P600 macros for each AlgoContext, built from arrays
 * returned by the A_CM_1R1W algorithm. getMacros first asks the runner whether this algorithm is
 * allowed, then serves results from a per-context cache. The cache loader applies any mode config
 * and calls genMacrosByStriding. That method works in two pooled phases: first, one task per
 * accepted bank count builds closures over word-array and bit-width strides. Second, the closures
 * are dealt round-robin to per-thread slots whose aggregators, diagnostics and worst property
 * values are merged into one latency-keyed result.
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

public final class A_MM_1R1W1p_P600 extends AlgoBase<MM_1R1W1p_P600> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W1p_P600.class);
  /**
   * Both flags are read once when the class loads, so changing the log level later has no effect
   * here.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

  /**
   * Holds one result per context; only the runner constructor sets it, so getMacros needs an
   * instance built that way.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W1p_P600>>>>
      mem;

  /**
   * Matches the single dependency that algoProps declares; every closure in phase two queries it
   * for arrays.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  @SuppressWarnings("unchecked")
  public A_MM_1R1W1p_P600() {super(); mem = null; A_CM_1R1W_INSTANCE = null;}
  
  @SuppressWarnings("unchecked")
  public A_MM_1R1W1p_P600(final AlgoRunner _algoRunner) {
    super(_algoRunner);
    mem = algoRunner.newCache("A_MM_1R1W1p_P600", false,
    new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W1p_P600>>>>() {
      @Override public RV<HashMap<Latency, List<MM_1R1W1p_P600>>> load(AlgoContext ax) {
        // With no config for the mode, a and rdepth, the context is used unchanged. A config that
        // rejects the context yields a cached empty map carrying ALGO_CONFIG_FILTERED. An
        // accepting config replaces the context with its merged version.
        final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency, List<MM_1R1W1p_P600>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    A_CM_1R1W_INSTANCE = _algoRunner.getAlgoInstance("A_CM_1R1W");
  }
      
  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R1W1p_P600";
    final PortCapability pc = PortCapability.portCap("1R1W1p");
    final List<String> tags = Utils.arrList("PSEUDO");
    final List<String> deps = Utils.arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1W1p_P600>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a denial is returned with an empty map
    // and is never stored in mem.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_1R1W1p_P600>>(), allowed);
    }
    // Guava's getUnchecked wraps loader exceptions in an unchecked exception.
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_1R1W1p_P600>>> genMacrosByStriding(final AlgoContext _ax) {
    // The returned thread count sizes both the pool and the number of per-thread result slots.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService _es = _pair.first();
    final int _nt = _pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W1p_P600>>> ret = genMacrosByStriding(_ax, _es, _nt);
      return ret;
    } catch (Exception e) {
      // Runtime exceptions and errors are rethrown as they are; checked ones, such as
      // ExecutionException from a future, are wrapped in RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      // The pool is shut down on success and on failure alike.
      AlgoRunnerUtils.shutdownPool(_es);
    }
  }

  @SuppressWarnings({"unchecked"})
  private RV<HashMap<Latency, List<MM_1R1W1p_P600>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt)
  throws Exception {

    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
          
    final Utils.fn1<Object, MM_1R1W1p_P600> _propfn =
      _ax.c.getPropFn((MM_1R1W1p_P600)null, true);       
    final HashMap<Latency, Aggregator<MM_1R1W1p_P600>> _aggr = Utils.newHashMap();
    Diag _diag = Diag.NEW_EMPTY();

    // Slot i of this list and the next two is passed only to phase-two task i, so each slot is
    // written by a single thread.
    final List<HashMap<Latency, Aggregator<MM_1R1W1p_P600>>> _aggrs = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      _aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W1p_P600>>());
    }
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      _diags.add(Diag.NEW_EMPTY());
    }        
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; ++i) {
      _worstPropVals.add(_ax.c.propMaxVal());
    }
     
    final List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();

    // This loop runs exactly once and only scopes the bank-count stride.
    for (int __ = 0; __ < 1; ++__) {
        
      final BankCountStrider n_s = new BankCountStrider(4, _ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
  
      for (final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // Rejected bank counts add BCL_NEVER_SATISFIED and get no phase-one task.
        if (! _ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // gateCount is 1.3·(1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b + 0.061526589·b·f).
        // For n=2 and b=32 that is 4718.15 + 2.5595·f. It is computed once per bank count and
        // shared by all of that count's closures.
        final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
      
        // Phase one: the task only enumerates strides and returns closures; no macros are built
        // yet.
        _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void,Integer>>> call() {
            final List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
            final Diag _diag = Diag.NEW_EMPTY();           
                 
            final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
            final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            _diag._addAll(ws_strides.diag());
                  
            for (final WordsArray ws : ws_strides.rv()) {
              // wP is the largest entry of the word array and is passed to each macro alongside
              // ws.
              final Words wP = ws.max();
        
              // The strided width is b plus the check bits of the first enabled mode in the order
              // ECC, HEC, QEC, OEC, or b+1 for parity alone. For example, b=32 with parity alone
              // gives 33.
              final BitsStrider bP_s = new BitsStrider(
                _ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                _ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                _ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                _ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                _ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
              final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              _diag._addAll(bP_strides.diag());
                    
              for (final Bits bP : bP_strides.rv()) {
                // One closure per (n, ws, bP) combination; its argument selects the slot it writes
                // into.
                _closures.add(new Utils.fn1<Void,Integer>() {
                  @Override
                  public Void invoke(Integer _tidx) {
                    final HashMap<Latency, Aggregator<MM_1R1W1p_P600>> _aggr = _aggrs.get(_tidx);
                    final Diag _diag = _diags.get(_tidx);
                    final Object _worstPropVal = _worstPropVals.get(_tidx);
                    // Starts at the property's zero value and changes only when efopt pruning
                    // runs.
                    Object _bPVTNow = _ax.c.propZeroVal();

                    // The summary is built only with debug logging on; otherwise trace messages
                    // print an empty stride.
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();  
                      L.debug("Generating one stride for params: " + stride);
                    }

                    final int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      // Arrays from A_CM_1R1W for this frequency, word array, bit width and
                      // type1_roles are grouped by latency list.
                      final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> __rv =
                          A_CM_1R1W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, ws, bP, MM_1R1W1p_P600.type1_roles));
                      type1_s = __rv.rv();
                      // With efopt, arrays judged worse than this slot's worst property value are
                      // removed, and the pruning helper returns the new best value.
                      if (_efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> __p1 =
                            removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                        type1_s = __p1.first();
                        _bPVTNow = __p1.second();
                      }
                      // The dependency's diagnostics are kept whether or not pruning ran.
                      _diag._addAll(__rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> __l = Utils.newArrList(1); __l.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), __l);
                    }
       
                    // With no arrays left, this combination adds nothing to the slot.
                    if (type1_s.size() == 0) {
                      if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                      return null;    
                    }
                      
                    if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
                          
                    // Each array in each latency group becomes one macro added to this slot's
                    // aggregator.
                    for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for (final MacroArray<MacroLike> type1 : type1_l) {
                        final MM_1R1W1p_P600 __m = new MM_1R1W1p_P600(algoRunner, _ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n);
                        addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                      } 
                    } 
                    return null;
                  }
                }); // _closures.add(new fn1...
              } 
            }
            return RV.of(_closures, _diag);
          }
        })); //_futs.add(_es.submit(new Callable...
      }
    }
      
    // Futures are awaited in submission order, so closures keep that order. A failed task surfaces
    // here as ExecutionException.
    for (Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator(); iter.hasNext(); ) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }
    // Closures are dealt round-robin. With 7 closures and _nt=3, slot 0 gets closures 0, 3 and 6,
    // slot 1 gets 1 and 4, and slot 2 gets 2 and 5.
    List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
    int k = 0;
    for (int i = 0; i < _nt; ++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    }
    for (Utils.fn1<Void,Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k+1)%_nt;  
    }        

    List<Future<Void>> futs = Utils.newLinkedList();
    // Phase two: one task per slot runs its closures one after another with that slot's index.
    for (int i = 0; i < _nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(_es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));  
    }
          
    // All tasks must finish before the slots are merged, or the merge could read aggregators still
    // being filled.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    } 
        
    // This overload folds each per-thread aggregator into the combined one.
    for (HashMap<Latency, Aggregator<MM_1R1W1p_P600>> _a : _aggrs) {
      addToAggr(_ax, _aggr, _a);
    }
    for (Diag _d : _diags) {
      _diag._addAll(_d);
    }
                
    // The merged aggregator and all collected diagnostics are turned into the latency-keyed
    // result.
    return aggrsToRes(_aggr, _diag);
  }
}
