/*
 * Builds candidate 4Cor1A_C42 memory designs for a context and groups them by latency. Each design
 * combines one 1RW macro array with two 1R1W macros. getMacros checks permission and then reads a
 * cache; on a miss, the cache loader applies the mode's algo config before running the generation.
 * Generation strides over bank counts, then over per-bank word arrays, then over padded bit
 * widths, in two thread-pool phases. The first phase turns each bank count into closures. The
 * second phase runs those closures round-robin in nt slots, each slot with its own aggregator,
 * diag and worst-value entry, and then merges all slots.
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
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.algo.common.WordsArrayStrider;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;

public final class A_MM_4Cor1A_C42 extends AlgoBase<MM_4Cor1A_C42> {
  
  private static final Logger L = LoggerFactory.getLogger(A_MM_4Cor1A_C42.class);
  /**
   * Both flags are read once when the class loads, so a later change to the logger level has no
   * effect here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Fetched from the runner by name in the runner constructor; type1 macros come from the 1RW
   * algo, type2 and type3 macros from the 1R1W algo.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  /**
   * Sets the cache and both dependency fields to null; only the runner constructor fills them.
   */
  public A_MM_4Cor1A_C42() { super(); mem = null; A_CM_1RW_INSTANCE = null; A_CM_1R1W_INSTANCE = null; }

  public A_MM_4Cor1A_C42(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_4Cor1A_C42", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Cor1A_C42>>>>() {
      // The loader runs only on a cache miss, and its result is stored under the original key ax_,
      // even when generation used a merged context.
      public RV<HashMap<Latency, List<MM_4Cor1A_C42>>> load(AlgoContext ax_) {
        AlgoContext ax = ax_;
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A config that rejects the context yields an empty map carrying ALGO_CONFIG_FILTERED,
          // so nothing is strided for it.
          if (!ac.algoContextOk(ax)) 
            return RV.of(new HashMap<>(), 
                Diag.of(ALGO_CONFIG_FILTERED));
          else
            ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax); 
      }
    });
    // These names match the deps declared in algoProps.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }
  
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_4Cor1A_C42";
    PortCapability pc = PortCapability.portCap("4Cor1A");
    List<String> tags = arrList("CNT", "RL");
    List<String> deps = arrList("A_CM_1RW", "A_CM_1R1W");
    // The three entries line up with type1 (1RW, BASE role) and with type2 and type3 (1R1W), as
    // built in the striding loop.
    List<TypeProps> typeProps = arrList(
        new TypeProps("1RW", new Roles("BASE")), 
        new TypeProps("1R1W", new Roles("UNDEFINED")), 
        new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  private final Cache<AlgoContext, 
    RV<HashMap<Latency, List<MM_4Cor1A_C42>>>> mem;

  @Override public RV<HashMap<Latency, List<MM_4Cor1A_C42>>> getMacros(
      AlgoContext ax) {
    // Any message in the returned Diag blocks generation and returns an empty map with that Diag,
    // without touching the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) 
      return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_4Cor1A_C42>>> genMacrosByStriding(
      AlgoContext ax) {
    // A new pool is made for each cache load and is shut down in finally, even when generation
    // throws; checked exceptions are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> pair = 
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4Cor1A_C42>>> ret = 
          genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  
  
  /*************************************************************************************************
   *  Strides
   *  1. banks and then
   *  2. based on numbanks 
   *      + words in each bank are strided for the given bnkt
   *      + bits for the group are strided.
   *      + based on that, the type1, type2, type3 macros are determined
   *          and aggregated.
   *********************************************************************************************/
  private RV<HashMap<Latency, List<MM_4Cor1A_C42>>> genMacrosByStriding(
      AlgoContext ax, ExecutorService es, int nt) throws Exception {
    
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    // propfn is passed to addToAggr, which uses it to evaluate each generated macro.
    fn1<Object, MM_4Cor1A_C42> propfn = ax.c.<MM_4Cor1A_C42>getPropFn(
        (MM_4Cor1A_C42) null, true);
    HashMap<Latency, Aggregator<MM_4Cor1A_C42>> aggr =  newHashMap();
    Diag diag = Diag.NEW_EMPTY();
  
    // Slot i of aggrs, diags and worstPropVals is read only by closures that run with tidx i, and
    // each slot runs on a single task, so these maps need no locking.
    List<HashMap<Latency, Aggregator<MM_4Cor1A_C42>>> aggrs = newArrList(nt);
    for(int i = 0; i < nt; i++) { aggrs.add(new HashMap<>()); }
    
    List<Diag> diags = newArrList(nt);
    for(int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }
    
    List<Object> worstPropVals = newArrList(nt);
    // Each slot starts at the largest property value, so the first pruning pass in that slot has
    // no prior best to compare against.
    for(int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }
    
    List<fn1<Void, Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> futs = newLinkedList();
    // The bounds allow only rep 0, so this body runs exactly once.
    for(int rep = 0; rep < 1; rep++) {
    // Worked example: b = 32 gives 32 * 10 * 4 = 1280.0.
    Double gateCount = mult(mult(D(b), new Double(10)), new Double(4));
    
    // Get the strides of number of banks.
    BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
    RV<List<BankCount>> n_strides = algoRunner.getStriderFactory()
        .<BankCount, BankCountStrider>getAllStrides(n_s);
    diag._addAll(n_strides.diag());
    for (final BankCount n : n_strides.rv()) {
    // The tag width depends only on the bank count; it is the bit width of every type3 macro for
    // this n.
    Bits p = TAG_BITS(n);
    final NumBanks numBanks = new NumBanks(new BankCount[]{n});
    // A bank count the limit rejects is skipped and noted in the diag, so no task is submitted for
    // it.
    if (!ax.bcl.accepts(numBanks)) {
      diag._add(Msg.BCL_NEVER_SATISFIED);
      continue;
    }
    
    // Parallelize across the bank strides.
      futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
        public RV<List<fn1<Void, Integer>>> call() {
        List<fn1<Void, Integer>> closures = newArrList();
        Diag diag = Diag.NEW_EMPTY();
      WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
      RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory()
          .<WordsArray, WordsArrayStrider>getAllStrides(ws_s);
      diag._addAll(ws_strides.diag());
      for (final WordsArray ws : ws_strides.rv()) {
      // wP, the largest entry of the word array, is the depth of the type2 and type3 macros.
      Words wP = ws.max();
      // Bit strides are derived from b plus the check bits of the
      //  configured ECC mode.
      BitsStrider bP_s = new BitsStrider(
          (ax.ecc.hasECC() 
              ? add(add(b, ECC_BITS(b)), ECC_BITS(add(b, ECC_BITS(b)))).getValue()
              : ax.ecc.hasHEC()
              ? add(add(b, ECC_BITS(b)), HEC_BITS(add(b, ECC_BITS(b)))).getValue()
              : ax.ecc.hasQEC()
              ? add(add(b, ECC_BITS(b)), QEC_BITS(add(b, ECC_BITS(b)))).getValue()
              : ax.ecc.hasOEC()
              ? add(add(b, ECC_BITS(b)), OEC_BITS(add(b, ECC_BITS(b)))).getValue()
              : ax.ecc.hasParity()
              ? add(b, ECC_BITS(b)).getValue() + 1
              : add(b, ECC_BITS(b)).getValue()));
      RV<List<Bits>> bP_strides = algoRunner.getStriderFactory()
          .<Bits, BitsStrider>getAllStrides(bP_s);
      diag._addAll(bP_strides.diag());
      for (final Bits bP : bP_strides.rv()) {
        // Each closure is called later with its slot index, which picks the slot's aggregator,
        // diag and worst value.
        closures.add(new fn1<Void, Integer>() {
          public Void invoke(Integer tidx_) {
            int tidx = tidx_;
            HashMap<Latency, Aggregator<MM_4Cor1A_C42>> aggr = aggrs.get(tidx);
            Diag diag = diags.get(tidx);
            Object worstPropVal = worstPropVals.get(tidx);
            // bPVTNow starts at zero and is passed through each of the three pruning calls in
            // turn.
            Object bPVTNow = ax.c.propZeroVal();
            
            // The summary is built only when debug logging is on; otherwise the trace messages
            // show an empty stride.
            String stride = "";
            if (debug) {
              stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount)
                  .toString();
              L.debug("Generating one stride for params: " + stride);
            }
          
    /* A_CM_1RW(F, words, bits + eccDebt)
     * TYPE1: type1_0, type1_1, type1_2, type1_3 */
          /***********************************************************************
           * Get base macros and do worst case filtering
           **********************************************************************/
          int type1_n = 4; 
          HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
          if (type1_n != 0) {
            // Type1 uses the per-bank word array ws and the padded width bP, and returns macro
            // arrays rather than single macros.
            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
                A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_4Cor1A_C42.type1_roles));
            type1_s = rv.rv();
            // With efopt on, the pruning call may drop entries and returns the updated running
            // property value used by the next type.
            if (efopt) {
              Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 
                = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
              type1_s = p1.first();
              bPVTNow = p1.second();
            }
            diag._addAll(rv.diag());   
          } else { // Dummy single null entry.
            List<MacroArray<MacroLike>> l = newArrList(1);
            l.add(null);
            type1_s = hashMap(Arrays.asList(Latency.ZERO), l);
          }
          // If any type has no candidates, the product below would be empty, so the closure
          // returns early and adds nothing.
          if (type1_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
            return null;
          }
          if (trace) L.trace("Constructed type1_s " + type1_s.size());
          
    /*A_CM_1R1W(F, wP, bP + eccDebt) (rl - other debts)
     * TYPE2: type2_0, type2_1, type2_2, type2_3 */
          
          /***********************************************************************
           * Get base macros and do worst case filtering
           **********************************************************************/
          int type2_n = 4; 
          HashMap<Latency, List<MacroLike>> type2_s = null;
          if (type2_n != 0) {
            // Type2 macros are sized wP deep by bP wide.
            RV<HashMap<Latency, List<MacroLike>>> rv = 
                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, 
                    MM_4Cor1A_C42.type2_roles));
            type2_s = rv.rv();
            if (efopt) {
              Pair<HashMap<Latency, List<MacroLike>>, Object> p1 
                = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, 
                    type2_s, type2_n);
              type2_s = p1.first();
              bPVTNow = p1.second();
            }
            diag._addAll(rv.diag());   
          } else { // Dummy single null entry.
            List<MacroLike> l = newArrList(1);
            l.add(null);
            type2_s = hashMap(Latency.ZERO, l);
          }
          if (type2_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
            return null;
          }
          if (trace) L.trace("Constructed type2_s " + type2_s.size());
          
    /*A_CM_1R1W(F, wP, p)
     * TYPE3: type3_0, type3_1, type3_2, type3_3 */
          /***********************************************************************
           * Get base macros and do worst case filtering
           **********************************************************************/
          int type3_n = 4; 
          HashMap<Latency, List<MacroLike>> type3_s = null;
          if (type3_n != 0) {
            // Type3 macros are sized wP deep by p wide, using the tag width of this bank count.
            RV<HashMap<Latency, List<MacroLike>>> rv = 
                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, 
                    MM_4Cor1A_C42.type3_roles));
            type3_s = rv.rv();
            if (efopt) {
              Pair<HashMap<Latency, List<MacroLike>>, Object> p1 
                = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, 
                    type3_s, type3_n);
              type3_s = p1.first();
              bPVTNow = p1.second();
            }
            diag._addAll(rv.diag());   
          } else { // Dummy single null entry.
            List<MacroLike> l = newArrList(1);
            l.add(null);
            type3_s = hashMap(Latency.ZERO, l);
          }
          if (type3_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
            return null;
          }
          if (trace) L.trace("Constructed type3_s " + type3_s.size());

    /***********************************************************************
     * Make a 4Cor1A_C42 macro for the current stride.
     ***********************************************************************/ 
          for (List<MacroArray<MacroLike>> type1_l: type1_s.values()) {
          for (MacroArray<MacroLike> type1: type1_l) {
          for (List<MacroLike> type2_l : type2_s.values()) {
          for (MacroLike type2: type2_l) {
          for (List<MacroLike> type3_l : type3_s.values()) {
          for (MacroLike type3: type3_l) {
            MM_4Cor1A_C42 m = new MM_4Cor1A_C42(algoRunner, ax, 
                f, w, b, n, ws, bP, p, wP, numBanks, gateCount,
                type1, type1_n, 
                type2, type2_n, 
                type3, type3_n);
            // Passes worstPropVals and tidx so that the aggregation step can use this slot's
            // worst-value entry.
            addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
  }}}}}}
          return null;
        }});
    }}return RV.of(closures, diag);
    }}));
    }}
    // Tasks are awaited in submission order; a task failure surfaces from get as an exception that
    // ends generation.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
    while(iter.hasNext()) { 
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      // Calling get twice returns the same completed result, so the closures and the diag come
      // from one run.
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Distribute the closure invocations across a thread pool.
    List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    // Round-robin split: with nt = 3 and 7 closures, the slots receive 3, 2 and 2 closures.
    int k = 0;
    for(int i = 0; i < nt; i++) lClosures.add(new ArrayList<>());
    for(fn1<Void, Integer> c: closures) { 
      lClosures.get(k).add(c); k = (k+1)%nt;
    }
    
    List<Future<Void>> futs2 = newLinkedList();
    for(int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // One task per slot; it passes its own tidx to every closure, so each slot's state is used
      // by a single thread.
      futs2.add(es.submit(new Callable<Void>() {
        public Void call() {
          for(fn1<Void, Integer> c: cs) { c.invoke(tidx); }
          return null;
    }}));}
    // All slot tasks must finish before merging, or the per-slot maps could still be changing.
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while(iter1.hasNext()) { 
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    
    // Aggregate all the aggr's to a final aggr and summarize the result.
    for(HashMap<Latency, Aggregator<MM_4Cor1A_C42>> a: aggrs) { addToAggr(ax, aggr, a); }
    for(Diag d: diags) { diag._addAll(d); }
    return aggrsToRes(aggr, diag);
   }
}
