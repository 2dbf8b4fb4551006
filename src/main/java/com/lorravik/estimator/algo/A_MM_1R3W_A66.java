/*
 * Builds every macro this algorithm can offer for an algo context, and caches the result per
 * context. On a cache miss, the context is filtered and merged through the mode's algo config, and
 * then bank counts are strided. Each bank count becomes a pool task that strides word arrays and
 * widened bit widths and returns one closure per combination. The closures are dealt round-robin
 * to the thread indices, and each index owns its own aggregator map, diagnostics and worst-value
 * slot. After all futures finish, these are merged into one result, and the finally block shuts
 * the pool down whether generation succeeds or throws.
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

// - Implements 1R3W port macro using two read port(s) and two write port(s) macros
public final class A_MM_1R3W_A66 extends AlgoBase<MM_1R3W_A66> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W_A66.class);
  
  /**
   * The log levels are read once, when the class loads, so changing the logger level later does
   * not change these flags.
   */
  private final static boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();
  
  
  // Memoized results per algo context
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_A66>>>> mem;
  
  /**
   * This is the sub-algorithm that supplies all three component types. It is looked up by the same
   * name listed in deps in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
  
  /**
   * With this constructor the cache and sub-algorithm stay null, so getMacros needs the
   * runner-based constructor.
   */
  public A_MM_1R3W_A66() {
    this.mem = null;
    this.A_CM_2R2W_INSTANCE = null;
  }
  
  @SuppressWarnings("unchecked")
  public A_MM_1R3W_A66(AlgoRunner algoRunner) {
    super(algoRunner);
    // On a miss, a context rejected by the mode's algo config is cached as an empty map carrying
    // ALGO_CONFIG_FILTERED. An accepted context is replaced by the config's merged context before
    // generation, and with no config it is used as given. The cache key stays the caller's
    // context.
    this.mem = this.algoRunner.newCache("A_MM_1R3W_A66", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_A66>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_1R3W_A66>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap<Latency, List<MM_1R3W_A66>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
      
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }
  
  /**
   * Declares the 1R3W capability, the A_CM_2R2W dependency and three component types, all 2R2W:
   * the first has role BASE and the other two UNDEFINED.
   */
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R3W_A66";
    final PortCapability pc = PortCapability.portCap("1R3W");
    final List<String> tags = Utils.arrList("RL"), deps = Utils.arrList("A_CM_2R2W");

    final List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("2R2W", new Roles("BASE")),
        new TypeProps("2R2W", new Roles("UNDEFINED")),
        new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  /**
   * Return a HashMap of latency and set of instances that this algo can generate
   *
   * @param ax Algorithm context that can guide the generation of macros
   * @return HashMap with each entry contains a latency and a set of macro objects
   */
  public RV<HashMap<Latency, List<MM_1R3W_A66>>> getMacros(AlgoContext ax) {
    // The runner's permission check runs before the cache lookup. Any diagnostic from it returns
    // an empty map, so a rejection creates no cache entry.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_1R3W_A66>>> genMacrosByStriding(AlgoContext _ax) {
    // A fresh pool is made for each cache miss. Its thread count nt fixes how many per-thread
    // aggregators, diagnostics and worst values exist. Checked exceptions, including those from
    // Future.get, are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = _pair.first(); final int nt = _pair.second().intValue();
    try {
      RV<HashMap<Latency, List<MM_1R3W_A66>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_1R3W_A66>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es,
      final int _nt) throws Exception {
  
    // These values are read once and captured by the bank-level tasks and the closures below.
    final Frequency f = _ax.f; 
    final Words w = _ax.w; 
    final Bits b = _ax.b; 
    final boolean _efopt = _ax.efopt;
    final Utils.fn1<Object, MM_1R3W_A66> _propfn = _ax.c.<MM_1R3W_A66>getPropFn((MM_1R3W_A66)null, true);
    
    // _aggr and _diag hold the merged result. They collect the bank-level diagnostics here and
    // take the per-thread data only after every worker has finished.
    HashMap<Latency, Aggregator<MM_1R3W_A66>> _aggr = Utils.newHashMap();
    Diag _diag = Diag.NEW_EMPTY();
    
    // There is one slot per thread index. A closure run with index t touches only slot t of each
    // list, so workers add macros without sharing a map.
    final List<HashMap<Latency, Aggregator<MM_1R3W_A66>>> _aggrs = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++)
      _aggrs.add(new HashMap<Latency, Aggregator<MM_1R3W_A66>>());
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i = 0; i < _nt; i++)
      _diags.add(Diag.NEW_EMPTY());
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    // Each thread's worst property value starts at propMaxVal and reaches addToAggr and the
    // pruning calls through this list.
    for (int i = 0; i < _nt; i++)
      _worstPropVals.add(_ax.c.propMaxVal());
    
    List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
    
    for (int rep = 0; rep < 1; rep++) {
    
      // Stride over the number of banks "N".
      BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), _ax.bcl.max(0));
      // The strider is given 1 and the context's bcl.max(0) as its bounds. Its diagnostics join
      // the merged result.
      RV<List<BankCount>> n_strides = algoRunner.<BankCount>getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag()); 
      for (BankCount n : n_strides.rv()) {
        
      // Tag bits "P" for the current bank count.
      final Bits p = AlgoUtils.TAG_BITS(n);
      
      // The total number of main memory banks for the current stride (if the stride is successful).
      final NumBanks numBanks = new NumBanks(n);
      
      // Test early prune before doing further memory generation.
      if (!_ax.bcl.accepts(numBanks)) {
        // A bank count that the context's bank-count limit rejects is skipped before any task is
        // queued, and BCL_NEVER_SATISFIED is recorded once per skipped count.
        _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue;
      }
      
      // Gate count estimate from a linear model in n, b and f.
      final Double gateCount = ArithUtils.mult(
          Double.valueOf(2.0),
          ArithUtils.add(
              ArithUtils.add(
                  ArithUtils.add(
                      ArithUtils.add(
                          Double.valueOf(1535.1794),
                          ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
                      ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
                  ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));
    
    
      // gateCount above is twice the sum of a constant and the n, b, n·b and b·f terms. The task
      // built here only enumerates strides into closures; no macro is built until the second
      // phase.
      _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
          public RV<List<Utils.fn1<Void,Integer>>> call() {
          
      // The closure list and diag here shadow the outer ones. They go back through the future and
      // are merged by the caller.
      List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
      Diag _diag = Diag.NEW_EMPTY();
      
      // Word-array strides depend on the bank count n, the total words w and the context's bnkt.
      WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
      RV<List<WordsArray>> ws_strides = algoRunner.<WordsArray>getStriderFactory().getAllStrides(ws_s);
      _diag._addAll(ws_strides.diag()); 
      for (WordsArray ws : ws_strides.rv()) {
      
      // Largest word count "WP" of the current words stride.
      final Words wP = ws.max();
      
      // b is widened by the first matching code, in the order ECC, HEC, QEC, OEC, parity. For
      // example, b=32 with only parity gives 33. Only one widening applies even if several flags
      // are set.
      final int bPtmp = _ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : (_ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : (_ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : (_ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : (_ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()))));
      BitsStrider bP_s = new BitsStrider(Integer.valueOf(bPtmp));
      RV<List<Bits>> bP_strides = algoRunner.<Bits>getStriderFactory().getAllStrides(bP_s);
      _diag._addAll(bP_strides.diag()); 
      for (Bits bP : bP_strides.rv()) {
      
      // Each closure captures n, ws, bP, p, wP, numBanks and gateCount. It runs later on a worker
      // that passes its thread index.
      _closures.add(new Utils.fn1<Void,Integer>() {
            public Void invoke(Integer _tidx) {
      
      HashMap<Latency, Aggregator<MM_1R3W_A66>> _aggr = _aggrs.get(_tidx);
      Diag _diag = _diags.get(_tidx);
      Object _worstPropVal = _worstPropVals.get(_tidx);
      // _bPVTNow starts at propZeroVal. Each pruning call returns the next value, so type 2 and
      // type 3 pruning see the result of the earlier types.
      Object _bPVTNow = _ax.c.propZeroVal();
      
      // The summary string is built only under debug, so trace lines show an empty stride
      // otherwise.
      String stride = "";
      if (debug) {
        stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
        L.debug("Generating one stride for params: " + stride);
      }
      
      // Type 1 gets macro arrays over the word array ws at width bP, keyed by lists of latencies.
      // Type 2 uses wP and bP, and type 3 uses wP and the tag bits p.
      int type1_n = /* A_CM_2R2W */1;
      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s =  null;
      if (type1_n != 0) {
        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> tmp = A_CM_2R2W_INSTANCE.<List<Latency>, List<MacroArray<MacroLike>>>getMacroArrays(_ax.assocFWB_A_CM(f, ws, bP, MM_1R3W_A66.type1_roles));
        type1_s = tmp.rv();
        // With efopt, pruning may drop entries and returns an updated best value. The pruned map
        // replaces the fetched one.
        if (_efopt) {
          Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
          type1_s = pair.first(); _bPVTNow = pair.second();
        }
        _diag._addAll(tmp.diag());
      } else {
        List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
        list.add(null);
        type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), list);
      }
      
      // An empty map for any type ends this closure with no macros, because the product below
      // would be empty. Later types are then not fetched.
      if (type1_s.size() == 0) {
        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
        return null;
      }
      if (trace) L.trace("Constructed type1_s "+type1_s.size());
      int type2_n = /* A_CM_2R2W */2;
      HashMap<Latency, List<MacroLike>> type2_s = null;
      if (type2_n != 0) {
        // Unlike type 1, these are plain macros keyed by a single latency, built over the largest
        // word count wP.
        RV<HashMap<Latency, List<MacroLike>>> tmp = A_CM_2R2W_INSTANCE.<Latency, List<MacroLike>>getMacros(_ax.assocFWB_A_CM(f, wP, bP, MM_1R3W_A66.type2_roles));
        type2_s = tmp.rv();
        if (_efopt) {
          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
          type2_s = pair.first(); _bPVTNow = pair.second();
        }
        _diag._addAll(tmp.diag());
      } else {
        List<MacroLike> list = Utils.<MacroLike>newArrList(1);
        list.add(null);
        type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
      }
      
      if (type2_s.size() == 0) {
        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
        return null;
      }
      if (trace) L.trace("Constructed type2_s "+type2_s.size());
      int type3_n = /* A_CM_2R2W */3;
      HashMap<Latency, List<MacroLike>> type3_s = null;
      if (type3_n != 0) {
        // Type 3 uses the tag bits p instead of bP, so its width depends on the bank count and not
        // on ECC.
        RV<HashMap<Latency, List<MacroLike>>> tmp = A_CM_2R2W_INSTANCE.<Latency, List<MacroLike>>getMacros(_ax.assocFWB_A_CM(f, wP, p, MM_1R3W_A66.type3_roles));
        type3_s = tmp.rv();
        if (_efopt) {
          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
          type3_s = pair.first(); _bPVTNow = pair.second();
        }
        _diag._addAll(tmp.diag());
      } else {
        List<MacroLike> list = Utils.<MacroLike>newArrList(1);
        list.add(null);
        type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
      }
      
      if (type3_s.size() == 0) {
        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
        return null;
      }
      if (trace) L.trace("Constructed type3_s "+type3_s.size());
             
      // Every combination of one type 1 array, one type 2 macro and one type 3 macro yields a
      // macro. For example, 2 arrays, 3 type 2 macros and 4 type 3 macros give 24.
      for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
        for (MacroArray<MacroLike> type1 : type1_l) {
          for (List<MacroLike> type2_l : type2_s.values()) {
            for (MacroLike type2 : type2_l) {
              for (List<MacroLike> type3_l : type3_s.values()) {
                for (MacroLike type3 : type3_l) {
                  MM_1R3W_A66 macro = new MM_1R3W_A66(algoRunner, _ax, f,
                                          w, b, n,
                                          ws, bP,
                                          p,  wP,  numBanks,
                                          gateCount,
                                          type1, type1_n,
                                          type2, type2_n,
                                          type3, type3_n);
                                           
                  // The whole worst-value list and the thread index are passed so that addToAggr
                  // can read and update this thread's slot.
                  AlgoBase.addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);
                }
              }
            }
          }
        }
      }
      // The closure reports nothing through its return value. Its output lives in the per-thread
      // slots.
      return null;
      
            } // end of invoke()
      }); // end of new fn1<Void,Integer>
      } // end of bP stride
      } // end of ws stride
      
      // The closures and stride diagnostics for this bank count go back to the collecting loop.
      return RV.of(_closures, _diag);
      
          }// end of call()
      })); // end of new Callable, _futs.add
      } // end of foreach bank-level stride
    }
      
      // Futures are drained in submission order. A task failure surfaces from get as an
      // ExecutionException, which the caller rethrows unchecked.
      Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator();
      while (iter.hasNext()) {
        Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
        iter.remove();
        _closures.addAll(fut.get().rv()); _diag._addAll(fut.get().diag()); 
      }
      
      // Closures are dealt round-robin: closure i goes to list i mod nt. For example, 7 closures
      // with nt=3 give lists of sizes 3, 2 and 2.
      List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
      int k = 0;
      for (int i = 0; i < _nt; i++)
        lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
      for (Utils.fn1<Void,Integer> c : _closures) {
        lClosures.get(k).add(c);
        k = (k+1) % _nt;
      }
      
      List<Future<Void>> futs = Utils.newLinkedList();
      // There is one task per list, each with a fixed tidx, so the closures in a list run one
      // after another on the same set of per-thread slots.
      for (int i = 0; i < _nt; i++) {
        final int tidx = i;
        final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
        futs.add(_es.submit(new Callable<Void>() {
        
          public Void call() {
            for (Utils.fn1<Void,Integer> c : cs)
              c.invoke(tidx);
            return null;
          }
        }));
      }
      
      // Every worker must finish before the per-thread maps and diagnostics are read for merging.
      Iterator<Future<Void>> iter1 = futs.iterator();
      while (iter1.hasNext()) {
        Future<Void> fut = iter1.next();
        iter1.remove();
        fut.get();
      }
      
      // Per-thread aggregators are merged into one map, and per-thread diagnostics are added to
      // the diagnostics gathered during striding.
      for (HashMap<Latency, Aggregator<MM_1R3W_A66>> _a : _aggrs)
        addToAggr(_ax, _aggr, _a);
      for (Diag _d : _diags)
        _diag._addAll(_d);
      
    // The merged aggregators and all diagnostics become the latency-keyed result that is cached
    // for this context.
    return aggrsToRes(_aggr, _diag); 
  } // end of genMacrosByStriding(..3args)
}
