/*
 * Builds candidate MM_9R9W1p_P509 macros for an AlgoContext. It walks bank counts, the word split
 * for each count and the padded bit width for each split, and builds each macro from 1R1W macro
 * arrays that the A_CM_1R1W algorithm returns. Results are cached per context by a loader that
 * first applies any mode-specific AlgoConfig filter. Generation runs on a fresh thread pool in two
 * phases: one task per bank count expands the strides into closures, then the closures are dealt
 * to nt slots. Each slot runs as one task and writes into its own aggregator, diag and
 * worst-property entry, chosen by slot index. The per-slot results are merged at the end.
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

public final class A_MM_9R9W1p_P509 extends AlgoBase<MM_9R9W1p_P509> {
  private final static Logger L = LoggerFactory.getLogger(A_MM_9R9W1p_P509.class);
  /**
   * Both flags are read once when the class loads, so a later change of log level does not alter
   * tracing or debug output here.
   */
  private final static boolean trace = L.isTraceEnabled();
  private final static boolean debug = L.isDebugEnabled();
  
  /**
   * Maps each context to its finished result, filtered entries included, so a given context is
   * generated at most once while its entry stays cached.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_9R9W1p_P509>>>> mem;
  private final AlgoBase<MacroLike>  A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the dependency unset; getMacros and generation rely on the AlgoRunner
   * constructor.
   */
  public A_MM_9R9W1p_P509() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_9R9W1p_P509 (final AlgoRunner algoRunner) {
    super(algoRunner);
    // The cache key stays the caller's context even when the loader swaps in the merged context. A
    // config that rejects the context yields an empty map with ALGO_CONFIG_FILTERED, and that
    // result is cached too.
    this.mem = this.algoRunner.newCache("A_MM_9R9W1p_P509", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_9R9W1p_P509>>>> () {
      @Override
      public RV<HashMap<Latency, List<MM_9R9W1p_P509>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if(!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency, List<MM_9R9W1p_P509>>(),  Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
   // The loader uses this instance only when an entry loads, so setting it after the cache is
   // created is enough.
   this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_9R9W1p_P509";
    PortCapability pc = PortCapability.portCap("9R9W1p");
    List<String> tags = Utils.arrList("PSEUDO");
    // This dependency name has to match the instance fetched in the constructor, which is the one
    // used to build every macro.
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_9R9W1p_P509>>> getMacros(final AlgoContext ax) {
    // The permission check runs before the cache lookup, so disallowed contexts get an empty map
    // with the denial diag and never create a cache entry.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_9R9W1p_P509>>(), allowed);  
    return mem.getUnchecked(ax);
  }
  
  /**
   * The pool is created per call and shut down in finally, on success or failure. Checked
   * exceptions from the futures are rethrown unchecked.
   */
  private RV<HashMap<Latency, List<MM_9R9W1p_P509>>> genMacrosByStriding(final AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try{
      RV<HashMap<Latency, List<MM_9R9W1p_P509>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_9R9W1p_P509>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_9R9W1p_P509> propFn = ax.c.getPropFn((MM_9R9W1p_P509) null, true);  
    // aggr receives the merged result. aggrs, diags and worstPropVals each hold nt entries, one
    // per worker slot, indexed by the slot number passed to each closure.
    final HashMap<Latency, Aggregator<MM_9R9W1p_P509>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_9R9W1p_P509>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++ ) aggrs.add(new HashMap<Latency, Aggregator<MM_9R9W1p_P509>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++ ) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each slot's worst property value starts at the maximum, so the first candidate it records
    // can only improve on it.
    for (int i = 0; i < nt; i++ ) worstPropVals.add(ax.c.propMaxVal());
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
    for (int rep = 0; rep < 1; rep++) {
      BankCountStrider nStrider = new BankCountStrider(4, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());  
      for (final BankCount n: nStrides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // Each rejected bank count adds one BCL_NEVER_SATISFIED entry and produces no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Computes 1.3 × (1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf). For
        // n=4, b=32 and f=1000 the sum is 5749.287936, so gateCount is about 7474.07.
        final Double gateCount = ArithUtils.mult(1.3D,
        	      ArithUtils.add(
        	        ArithUtils.add(
        	          ArithUtils.add(
        	            ArithUtils.add(
        	              1535.1794D,
        	              ArithUtils.mult(
        	                36.50803D,
        	                AlgoUtils.D(n))), 
        	            ArithUtils.mult(
        	              60.721119D,
        	              AlgoUtils.D(b))),
        	          ArithUtils.mult(
        	            ArithUtils.mult(
        	              1.21992D, 
        	              AlgoUtils.D(n)), 
        	            AlgoUtils.D(b))),
        	        ArithUtils.mult(
        	          ArithUtils.mult(
        	            0.061526589D, 
        	            AlgoUtils.D(b)), 
        	          AlgoUtils.D(f))));
        // This task only lists work as closures for its bank count; no macro is built until the
        // second phase runs the closures.
        rvFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());  
            for (final WordsArray ws: wsStrides.rv()) {
              final Words wP = ws.max();
              // The first matching scheme wins: ECC, then HEC, QEC and OEC each add their extra
              // bits, and parity adds one. With parity only and b=32 the strider gets 33; with no
              // scheme it gets b.
              BitsStrider bpStrider = new BitsStrider((ax.ecc.hasECC())?(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()):((ax.ecc.hasHEC())?(ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()):((ax.ecc.hasQEC())?(ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()):((ax.ecc.hasOEC())?(ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()):(ax.ecc.hasParity()?(b.getValue() + 1):b.getValue())))));
              RV<List<Bits>> bpStrides = algoRunner.getStriderFactory().getAllStrides(bpStrider);
              diag._addAll(bpStrides.diag());  
              for (final Bits bP: bpStrides.rv()) {
                // Each closure covers one (word split, padded width) pair and captures n,
                // numBanks, gateCount and wP from the enclosing loops.
                closures.add(new Utils.fn1<Void, Integer>() {
                  public Void invoke(Integer tidx) {
                    // Only this slot's task invokes closures with this tidx, and it runs them one
                    // after another, so these entries are never touched by two tasks at once.
                    HashMap<Latency, Aggregator<MM_9R9W1p_P509>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // Starts at zero and, when efopt is set, becomes the best property value left
                    // after pruning.
                    Object bPVTNow = ax.c.propZeroVal();                    
                    String stride = "";
                    if (debug) {
                      // The summary string is built only under debug; otherwise it stays empty in
                      // the trace message.
                      stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();                         
                      L.debug("Generating one stride for params: " + stride);
                    }
                    //Model with type1_s
                    {
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                      int type1Count = 1;
                      if (type1Count != 0) {
                        // Asks the 1R1W algorithm for macro arrays, grouped by latency list, that
                        // match this frequency, word split, padded width and the type1 roles.
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_9R9W1p_P509.type1_roles));
                        type1_s = rv.rv();
                        if(efopt){
                          // Drops arrays that cannot beat the slot's worst value and returns the
                          // best property value among those kept.
                          Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1Count);
                          type1_s = p1.first();
                          bPVTNow = p1.second();
                        }  
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                        l.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                      }
                      // The dependency's diag is already recorded above, so an empty result still
                      // reports why before the closure returns.
                      if (type1_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);                      
                        return null;
                      }
                      if (trace) L.trace("Constructed type1_s " + type1_s.size());
                      for(List<MacroArray<MacroLike>> type1_ : type1_s.values())
                        for(MacroArray<MacroLike> type1_P : type1_) {                        
                          // One macro is made per array across all latency groups. addToAggr
                          // receives the slot index, so it can use and update that slot's worst
                          // value.
                          MM_9R9W1p_P509 m = new MM_9R9W1p_P509(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1_P, type1Count);
                          addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                        }
                      return null;
                    }
                  }
                });
              }
            }
            return RV.of(closures, diag);
          }
        }));
      }
    }  
    // Waits in submission order; a failed task surfaces here as an exception and ends generation.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = rvFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());  
    }
    // Deals the closures round-robin: seven closures with nt=3 give slot 0 indices 0, 3 and 6,
    // slot 1 indices 1 and 4, and slot 2 indices 2 and 5.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++ ) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c: closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt; 
    }  
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every slot must finish before merging, because until then the tasks are still writing into
    // the slot aggregators and diags.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Slot results are merged in slot order, then all diags are appended before the aggregate is
    // turned into the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_9R9W1p_P509>> a: aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d: diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
