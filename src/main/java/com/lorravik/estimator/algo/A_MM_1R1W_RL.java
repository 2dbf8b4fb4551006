/*
 * Generates and caches candidate MM_1R1W_RL macros for a requested context by combining sub-macros
 * from the A_CM_1RW and A_CM_1R1W algorithms. getMacros first asks the runner whether this
 * algorithm may run, then serves a per-context cache. The cache's loader filters or merges the
 * context through any mode AlgoConfig before calling the generator. The generator works in two
 * parallel phases on a fresh thread pool: one task per bank count enumerates word arrays and
 * padded bit widths into closures, then the closures are spread round-robin over nt workers that
 * each fill their own aggregator, diagnostic and worst-property slot. The per-worker results are
 * then merged into one latency-keyed result carrying all diagnostics.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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

public final class A_MM_1R1W_RL extends AlgoBase<MM_1R1W_RL> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_RL.class);
  /**
   * Evaluated once at class initialisation, so logging-level changes made later do not switch
   * tracing or the debug stride summaries on or off.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();
  /**
   * Per-context memo of generated results, filled by the loader built in the runner constructor.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  public A_MM_1R1W_RL() { mem = null; A_CM_1RW_INSTANCE = null; A_CM_1R1W_INSTANCE = null; }
  public A_MM_1R1W_RL(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs only on a cache miss; when a mode config exists but rejects the context it
    // returns an empty map with ALGO_CONFIG_FILTERED, and without a config the context is used
    // unchanged.
    this.mem = this.algoRunner.newCache(
      "A_MM_1R1W_RL", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL>>>>() {
        @SuppressWarnings("synthetic-access")
        public RV<HashMap<Latency, List<MM_1R1W_RL>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap<Latency, List<MM_1R1W_RL>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));            
            // Generation below sees the config-merged context, while the cache entry stays keyed
            // by the caller's original context.
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    // Looked up after the cache is built; the loader reads these only when a miss is loaded, which
    // happens after construction.
    this.A_CM_1RW_INSTANCE  = algoRunner.getAlgoInstance("A_CM_1RW");
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }
  protected AlgoProps algoProps() {
    String name = "A_MM_1R1W_RL";
    PortCapability pc = PortCapability.portCap("1R1W");    
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
    // Three entries in the same order as the sub-macros combined per stride: one 1RW array and two
    // 1R1W macros, matching the deps above.
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1RW",  new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")));    
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  public RV<HashMap<Latency, List<MM_1R1W_RL>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // A refusal returns an empty map with the runner's diagnostic and is not cached, so the check
    // runs on every call.
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1R1W_RL>>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1W_RL>>> genMacrosByStriding(final AlgoContext ax) {
    // A new pool per generation; the finally block shuts it down even when a task fails.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor(); 
    ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_RL>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Unchecked exceptions are rethrown as they are, and checked ones such as ExecutionException
      // are wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  /**
   * Enumerates bank counts n, word arrays ws and padded bit widths bP, builds the
   * candidate macros in parallel closures and aggregates the per-thread results.
   */  
  private RV<HashMap<Latency, List<MM_1R1W_RL>>> 
  genMacrosByStriding(final AlgoContext ax,
                      ExecutorService es, final int nt) throws Exception {
    final Frequency           f        = ax.f;
    final Words               w        = ax.w;
    final Bits                b        = ax.b;
    final boolean efopt = ax.efopt;    
    // Property function from ax.c, passed to addToAggr for each candidate macro.
    final fn1<Object, MM_1R1W_RL> propFn = ax.c.getPropFn((MM_1R1W_RL) null, true);
    final HashMap<Latency, Aggregator<MM_1R1W_RL>> aggr = Utils.newHashMap();
        
    // The following empty diag collects diagnostics/errors/warnings.
    final Diag diag = Diag.NEW_EMPTY();
    
    // per-thread aggregators, diagnostics and worst property values for parallel aggregation
    final List<HashMap<Latency, Aggregator<MM_1R1W_RL>>> aggrs = Utils.newArrList(nt);
    // Slot i of aggrs, diags and worstPropVals is used only by the worker task given index i, so
    // closures update them without locking.
    for(int i=0;i<nt;++i) aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_RL>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for(int i=0;i<nt;++i) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each worker's worst value starts at propMaxVal and is read by its closures before pruning.
    for(int i=0;i<nt;++i) worstPropVals.add(ax.c.propMaxVal());
    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    
    for (int rep=0; rep < 1; ++ rep) {
      // iterate over strides of bank counts n
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      // Bank counts are strided from 1 up to ax.bcl.max(0); counts the limit does not accept are
      // skipped below with BCL_NEVER_SATISFIED.
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // Tag width p depends only on the bank count and later sizes the third sub-macro.
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(n);
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        
        // Reading add and mult as plain sums and products, the estimate is 1.3 × (1535.1794 +
        // 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf); for n=4, b=32, f=0 that is 1.3 ×
        // 3780.437088 = 4914.5682144.
        final Double gateCount = mult(1.3, add(add(add(add(new Double("1535.1794"),mult(new Double("36.50803"),D(n))),mult(new Double("60.721119"),D(b))),mult(mult(new Double("1.21992"),D(n)),D(b))),mult(mult(new Double("0.061526589"),D(b)),D(f))));
        // One task per accepted bank count only enumerates strides and returns closures; no macro
        // is built in this phase.
        futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          public RV<List<fn1<Void, Integer>>> call() {            
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            
            Diag diag = Diag.NEW_EMPTY();
            // Word arrays for this bank count; wP, the largest entry, becomes the word count of
            // both 1R1W sub-macros.
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws : ws_strides.rv()) {
              final Words wP = ws.max();
              // The bit-width strider starts from b plus the check bits of the first error mode
              // set, tested in the order ECC, HEC, QEC, OEC, parity; parity adds one bit, so b=32
              // starts at 33, and with no mode it starts at b.
              BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? add(b,AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? add(b,AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? add(b,AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? add(b,AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP : bP_strides.rv()) {
                  // Each closure captures its stride values and runs later with the index of the
                  // worker that executes it.
                  closures.add(new fn1<Void, Integer>() {
                    public Void invoke(Integer tidx) {                      
                      final HashMap<Latency, Aggregator<MM_1R1W_RL>> aggr = aggrs.get(tidx);
                      final Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);
                      // Running best property value for this stride, threaded through each efopt
                      // pruning call, which returns the value passed to the next one.
                      Object bPVTNow = ax.c.propZeroVal();
                      String stride ="";
                      if (debug) {
                        stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);                    
                      }
                      
                      final int type1_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                      if (type1_n != 0) {
                        // Macro arrays of the single-port macro over word array ws and bP bits,
                        // keyed by latency lists.
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1W_RL.type1_roles));
                        type1_s = rv.rv();
                        if (efopt) {
                          Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = pair.first();
                          bPVTNow = pair.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                        list.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);                     
                      }
                      // An empty set for any sub-macro type means no combined macro can be formed,
                      // so the closure stops before querying the remaining types.
                      if (type1_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
                      
                      final int type2_n = 2;
                      HashMap<Latency, List<MacroLike>> type2_s = null;
                      if (type2_n != 0) {
                        // Both 1R1W sub-macros use the widest word count wP; this one holds bP
                        // data bits and the next one the p tag bits.
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_RL.type2_roles));
                        type2_s = rv.rv();
                        if (efopt) {
                          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = pair.first();
                          bPVTNow = pair.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroLike> list = Utils.newArrList(1);
                        list.add(null);
                        type2_s = Utils.hashMap(Latency.ZERO, list);
                      }
                      if (type2_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }
                      
                      final int type3_n = 2;
                      HashMap<Latency, List<MacroLike>> type3_s = null;
                      if (type3_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R1W_RL.type3_roles));
                        type3_s = rv.rv();
                        if (efopt) {
                          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                          type3_s = pair.first();
                          bPVTNow = pair.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroLike> list = Utils.newArrList(1);
                        list.add(null);
                        type3_s = Utils.hashMap(Latency.ZERO, list);
                      }
                      if (type3_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else if (trace) { L.trace("Constructed type3_s " + type3_s.size()); }
                      
                      // Every combination of one type1 array, one type2 and one type3 macro
                      // becomes a candidate, so the count is the product of the three set sizes,
                      // e.g. 2×3×4 = 24 macros.
                      for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                        for (MacroArray<MacroLike> type1 : type1_l) {
                          
                      for (List<MacroLike> type2_l : type2_s.values()) {
                        for (MacroLike type2 : type2_l) {
                          
                      for (List<MacroLike> type3_l : type3_s.values()) {
                        for (MacroLike type3 : type3_l) {                                                
                          MM_1R1W_RL macro = new MM_1R1W_RL(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                          // Goes only into this worker's aggregator; worstPropVals and tidx are
                          // passed so the call works on this worker's slot.
                          addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                        } // enum type3
                      } // enum type3_l                        
                      } // enum type2
                      } // enum type2_l                        
                        } // enum type1
                      } // enum type1_l                        
                      return null;  
                    }                                            
                 }); // enum bP
              }
            }
            return RV.of(closures, diag);
          }                                            
       })); // enum ns          
      }
    }    
    // Futures are read in submission order; get blocks until that bank count's task ends and
    // rethrows any failure as ExecutionException.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }    
    //execute closures 
    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for(int i=0;i<nt;++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    
    // Round-robin split: with nt=3 and seven closures, worker 0 gets closures 0, 3 and 6, worker 1
    // gets 1 and 4, and worker 2 gets 2 and 5.
    for(fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1)%nt;
    }

    List<Future<Void>> futs2 = Utils.newLinkedList();
    for(int i=0;i<nt;++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);      
      // Each task runs its list in order with index i, so slot i is never touched by two threads
      // at once.
      futs2.add(es.submit(new Callable<Void>() {
        public Void call() {                     
          for(fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      // Waiting on every worker before merging ensures each per-worker aggregator and diag is
      // complete.
      fut.get();
    }

    // Per-worker aggregators are merged into one, and all diagnostics are combined before
    // aggrsToRes builds the returned map.
    for(HashMap<Latency, Aggregator<MM_1R1W_RL>> a : aggrs)
      addToAggr(ax, aggr, a);
    for(Diag d : diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }      
}
