/*
 * Generates MM_2RU_A433 macro candidates grouped by latency for an AlgoContext and memoizes each
 * result in a per-context cache. On a cache miss, any mode-specific AlgoConfig first filters or
 * merges the context; then, for each accepted bank count, a pool task walks the word-array strides
 * and padded bit-width strides and returns one closure per combination. Those closures are then
 * dealt round-robin over nt threads. Each closure crosses two sets of A_CM_1R1W results and writes
 * only into its thread's slot of the per-thread aggregator, diagnostic and worst-property lists,
 * which are merged once every future has finished.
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

public final class A_MM_2RU_A433
  extends AlgoBase<MM_2RU_A433>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RU_A433.class);
  
  /**
   * Read once at class load, so later log-level changes are not seen; the debug flag also skips
   * building the stride summary string.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Keyed by the context passed to getMacros; its loader runs the config check and
   * genMacrosByStriding.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RU_A433>>>> mem;
  /**
   * Looked up by name from the AlgoRunner; supplies both the type1 macro arrays and the type2
   * macros.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  /**
   * Leaves the cache and the A_CM_1R1W instance unset; only the AlgoRunner constructor prepares
   * them for getMacros.
   */
  public A_MM_2RU_A433()
  {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  
  public A_MM_2RU_A433(AlgoRunner algoRunner) {
    super(algoRunner);
    // A rejected context still yields a cached value: an empty map with ALGO_CONFIG_FILTERED,
    // returned again for equal contexts without rechecking.
    mem = this.algoRunner.newCache("A_MM_2RU_A433", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RU_A433>>>>() {
      public RV<HashMap<Latency, List<MM_2RU_A433>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax))
            return RV.of(new HashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          // The merged context drives generation, while the cache key stays the context the caller
          // passed in.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }
  
  /**
   * Declares 2RU ports, A_CM_1R1W as a dependency, and two 1R1W type slots with BASE and UNDEFINED
   * roles.
   */
  protected AlgoProps algoProps()
  {
    String name = "A_MM_2RU_A433";
    PortCapability pc = PortCapability.portCap("2RU");
    List<String> tags = Utils.arrList(new String[] { "RL" });
    List<String> deps = Utils.arrList(new String[] { "A_CM_1R1W" });
    List<TypeProps> typeProps = Utils.arrList(new TypeProps[] { new TypeProps("1R1W", new Roles("BASE")), new TypeProps("1R1W", new Roles("UNDEFINED")) });
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  public RV<HashMap<Latency, List<MM_2RU_A433>>> getMacros(AlgoContext ax)
  {
    // Checked before the cache is consulted, so disallowed contexts never populate it; any
    // non-empty Diag yields an empty map carrying that Diag.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap(), allowed);
    }
    return (RV)mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_2RU_A433>>> genMacrosByStriding(AlgoContext ax)
  {
    // A fresh pool per cache miss; the finally block shuts it down even when generation throws,
    // and Throwables.propagate rethrows checked exceptions wrapped unchecked.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second().intValue();
    try {
      RV<HashMap<Latency, List<MM_2RU_A433>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  




  private RV<HashMap<Latency, List<MM_2RU_A433>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
    throws Exception
  {
    Frequency f = ax.f;
    Words w = ax.w;
    final Bits b = ax.b;
    boolean efopt = ax.efopt;
    
    // Passed to addToAggr for every macro built below.
    final Utils.fn1<Object, MM_2RU_A433> propFn = ax.c.getPropFn((MM_2RU_A433)null, true);
    HashMap<Latency, Aggregator<MM_2RU_A433>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // Per-thread aggregators, diagnostics and worst property values, indexed by thread index
    List<HashMap<Latency, Aggregator<MM_2RU_A433>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      aggrs.add(new HashMap());
    List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      diags.add(Diag.NEW_EMPTY());
    // Seeded with propMaxVal and handed to addToAggr and, under efopt, to the pruning step, one
    // entry per thread index.
    List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      worstPropVals.add(ax.c.propMaxVal());
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    
    for (int rep = 0; rep < 1; rep++) {
      // Fixed for the whole call: twice b plus ECC_BITS(b); for b = 32 that is 64 + ECC_BITS(32).
      final Bits bPP = ArithUtils.add(ArithUtils.add(b, b), AlgoUtils.ECC_BITS(b));
      // Bank counts from 1 up to ax.bcl.max(0).
      BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(new BankCount[] { n });
        // Counts the bank-count list rejects only add BCL_NEVER_SATISFIED; no task is submitted
        // for them.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        }
        else
        {
          // Computed on the calling thread once per bank count as twice a sum of a constant and
          // terms in n, b, n·b and b·f; every closure for that count captures the same value.
          final Double gateCount = 
          
            ArithUtils.add(
            ArithUtils.mult(Double.valueOf(2.0D), 

            ArithUtils.add(
            ArithUtils.add(
            ArithUtils.add(
            ArithUtils.add(
            Double.valueOf(1535.1794D), ArithUtils.mult(
            Double.valueOf(36.50803D), AlgoUtils.D(n))), ArithUtils.mult(
            Double.valueOf(60.721119D), AlgoUtils.D(b))), ArithUtils.mult(
            ArithUtils.mult(Double.valueOf(1.21992D), AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(
            ArithUtils.mult(Double.valueOf(0.061526589D), AlgoUtils.D(b)), AlgoUtils.D(f)))), ArithUtils.mult(
            
            Double.valueOf(4000.0D), ArithUtils.sub(AlgoUtils.D(b), AlgoUtils.D(b)))); 
          // Each task builds the closures for one bank count; the closures are run later per thread
          futs.add(es.submit(new Callable() {
            // Runs on the pool but only builds closures and a local Diag; none of the closures run
            // here.
            public RV<List<Utils.fn1<Void, Integer>>> call() {
              List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();
              WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> ws_strides = A_MM_2RU_A433.this.algoRunner.getStriderFactory().getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());
              for (WordsArray ws : ws_strides.rv()) {
                Words wP = ws.max();
                // The stride starts at b padded by the first matching option, checked in the order
                // ECC, HEC, QEC, OEC, parity; for example, parity with b = 32 starts at 33, and no
                // option starts at b.
                BitsStrider bP_s = new BitsStrider(Integer.valueOf(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
                
                RV<List<Bits>> bP_strides = A_MM_2RU_A433.this.algoRunner.getStriderFactory().getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                for (final Bits bP : bP_strides.rv())
                  closures.add(new Utils.fn1<Void, Integer>()
                  {





                    // tidx picks this thread's slots; closures sharing a tidx run one after
                    // another on one task, so the slots are not shared.
                    public Void invoke(Integer tidx)
                    {
                      HashMap<Latency, Aggregator<MM_2RU_A433>> aggr = (HashMap)aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);
                      // Starts at propZeroVal; under efopt the type1 pruning updates it, so the
                      // type2 pruning sees that value.
                      Object bPVTNow = ax.c.propZeroVal();
                      String stride = "";
                      if (A_MM_2RU_A433.debug) {
                        stride = Utils.summaries(new Object[] { f, w, b, n, ws, bP, p, wP, bPP, numBanks, gateCount })
                          .toString();
                        A_MM_2RU_A433.L.debug("Generating one stride for params: " + stride);
                      }
                      // With a zero count, the else branch puts a single null entry at
                      // Latency.ZERO so the product loop below still runs once.
                      int type1_n = 2;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                      if (type1_n != 0) {
                        // Type1 uses the whole words array through getMacroArrays, while type2
                        // uses only its maximum, wP, through getMacros.
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_MM_2RU_A433.this.A_CM_1R1W_INSTANCE.getMacroArrays(ax
                          .assocFWB_A_CM(f, ws, bP, MM_2RU_A433.type1_roles));
                        
                        type1_s = (HashMap)rv.rv();
                        if (efopt) {
                          Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p = 
                          
                            A_MM_2RU_A433.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = (HashMap)p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      }
                      else {
                        List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                        l.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(new Latency[] { Latency.ZERO }), l);
                      }
                      // An empty type1 set ends the stride before A_CM_1R1W is asked for type2
                      // macros.
                      if (type1_s.size() == 0) {
                        if (A_MM_2RU_A433.trace) {
                          A_MM_2RU_A433.L.trace("Constructed 0 new macros for stride " + stride);
                        }
                        return null;
                      }
                      if (A_MM_2RU_A433.trace) {
                        A_MM_2RU_A433.L.trace("Constructed type1_s " + type1_s.size());
                      }
                      int type2_n = 2;
                      HashMap<Latency, List<MacroLike>> type2_s = null;
                      if (type2_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2RU_A433.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2RU_A433.type2_roles));
                        type2_s = (HashMap)rv.rv();
                        if (efopt) {
                          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p = 
                          
                            A_MM_2RU_A433.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = (HashMap)p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      }
                      else {
                        List<MacroLike> l = Utils.newArrList(1);
                        l.add(null);
                        type2_s = Utils.hashMap(Latency.ZERO, l);
                      }
                      if (type2_s.size() == 0) {
                        if (A_MM_2RU_A433.trace) {
                          A_MM_2RU_A433.L.trace("Constructed 0 new macros for stride " + stride);
                        }
                        return null;
                      }
                      if (A_MM_2RU_A433.trace) {
                        A_MM_2RU_A433.L.trace("Constructed type2_s " + type2_s.size());
                      }
                      // Pairs every type1 array with every type2 macro across all latencies; 3
                      // type1 and 4 type2 candidates give 12 macros.
                      for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                        for (MacroArray<MacroLike> type1 : type1_l) {
                          for (List<MacroLike> type2_l : type2_s.values()) {
                            for (MacroLike type2 : type2_l) {
                              MM_2RU_A433 m = 
                              

                                new MM_2RU_A433(A_MM_2RU_A433.this.algoRunner, ax, f, w, b, n, ws, bP, p, wP, bPP, numBanks, gateCount, type1, type1_n, type2, type2_n);
                              


                              AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                            }
                          }
                        }
                      }
                      return null;
                    }
                  });
              }
              return RV.of(closures, diag);
            }
          }));
        }
      }
    }
    // Drained in submission order; get blocks and rethrows a task failure as ExecutionException,
    // which the wrapper method propagates.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = (Future)iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    // Distribute the closures round-robin over the threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // With nt = 3 and 7 closures, thread 0 gets closures 0, 3 and 6, thread 1 gets 1 and 4, and
    // thread 2 gets 2 and 5.
    int k = 0;
    for (int i = 0; i < nt; i++)
      lClosures.add(new ArrayList());
    for (Utils.fn1<Void, Integer> c : closures) {
      ((List)lClosures.get(k)).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs1 = Utils.newLinkedList();
    // One task per thread index, so each index reaches only the closures in its own list.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = (List)lClosures.get(i);
      futs1.add(es.submit(new Callable() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }
    // All tasks must finish before the merge below reads the per-thread aggregators.
    Iterator<Future<Void>> iter1 = futs1.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = (Future)iter1.next();
      iter1.remove();
      fut.get();
    }
    
    // Folds each thread's aggregator into aggr, then all per-thread Diags into diag, before
    // aggrsToRes builds the result.
    for (HashMap<Latency, Aggregator<MM_2RU_A433>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d : diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
