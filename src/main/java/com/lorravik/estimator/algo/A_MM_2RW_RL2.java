/*
 * Generates and caches candidate 2RW macros built from two 1RW parts and one 1R1W part, grouped by
 * latency. `getMacros` runs the runner's permission check, then reads a per-context cache whose
 * loader applies any mode config and calls the striding generator. Generation uses a fresh thread
 * pool in two phases. First, one task per m bank count walks n bank counts, word layouts and bit
 * widths, and returns closures. Second, those closures are dealt across nt threads, each writing
 * only to its own aggregator, diag and worst-property slot. The per-thread results are then merged
 * into a single latency-keyed result.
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
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.PortCapability.portCap;

public final class A_MM_2RW_RL2 extends AlgoBase<MM_2RW_RL2>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_RL2.class);
  /**
   * Both flags are read once when the class loads, so later log-level changes do not alter which
   * trace and debug messages are built.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();
  /**
   * Cache keyed by the caller's original context; the loader may run with a merged context, but
   * the entry is stored under the unmerged key.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_2RW_RL2>>>> mem;
  /**
   * Sub-algorithm instances are looked up by the same names listed as deps in algoProps. The
   * no-argument constructor leaves these and the cache null.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE, A_CM_1R1W_INSTANCE;
  
  public A_MM_2RW_RL2() {
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }
    
  public A_MM_2RW_RL2(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2RW_RL2", false,
                                   new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_2RW_RL2>>>>() {
                                     public RV<HashMap<Latency,List<MM_2RW_RL2>>> load(AlgoContext ax) {
                                       // With no mode config the context is used unchanged. A
                                       // config that rejects the context yields an empty map with
                                       // ALGO_CONFIG_FILTERED, and that result is cached like any
                                       // other.
                                       AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                       if (ac != null) {
                                         if (!ac.algoContextOk(ax))
                                           return RV.of(new HashMap<>(), Diag.of(Msg.ALGO_CONFIG_FILTERED));
                                         ax = ac.mergedAlgoContext(ax);
                                       }
                                       return genMacrosByStriding(ax);
                                     }
                                   });
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }
  
  protected AlgoProps algoProps() {
    String name = "A_MM_2RW_RL2";
    PortCapability pc = portCap("2RW");
    List<String> tags = arrList("RL");
    List<String> deps = arrList("A_CM_1RW","A_CM_1R1W");
    // The three type entries line up with the generator: two 1RW parts (the type1 2D array and the
    // type2 array) and one 1R1W part (type3).
    List<TypeProps> typeProps = arrList(new TypeProps("1RW", new Roles("BASE")),
                                        new TypeProps("1RW", new Roles("BASE")),
                                        new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  public RV<HashMap<Latency,List<MM_2RW_RL2>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so a rejected context returns its diag with an
    // empty map and never creates a cache entry.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    // getUnchecked loads on a miss. A loader exception surfaces as Guava's unchecked wrapper
    // rather than a checked exception.
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency,List<MM_2RW_RL2>>> genMacrosByStriding(AlgoContext ax) {
    // Each generation creates its own pool, and nt is its thread count. The inner method uses nt
    // to size the per-thread slots, so both must come from the same pair.
    Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first(); final int nt = pair.second();
    try {
      RV<HashMap<Latency,List<MM_2RW_RL2>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch (Exception e) { throw Throwables.propagate(e); }
    finally { AlgoRunnerUtils.shutdownPool(es); }
    
  }
  
  private RV<HashMap<Latency,List<MM_2RW_RL2>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f; final Words w = ax.w; final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object,MM_2RW_RL2> propFn = ax.c.getPropFn((MM_2RW_RL2)null, true);

    HashMap<Latency,Aggregator<MM_2RW_RL2>> aggr = newHashMap();
    Diag diag = NEW_EMPTY();
    // One slot per thread index. A phase-two closure invoked with index i touches only slot i, and
    // each index is handed to exactly one task, so these lists need no locking.
    List<HashMap<Latency,Aggregator<MM_2RW_RL2>>> aggrs = newArrList(nt); for (int i=0; i<nt; ++i) aggrs.add(new HashMap<>());
    List<Diag> diags = newArrList(nt); for (int i=0; i<nt; ++i) diags.add(Diag.NEW_EMPTY());
    // Each thread's worst property value starts at propMaxVal and is passed to addToAggr along
    // with the thread index.
    List<Object> worstPropVals = newArrList(nt); for (int i=0; i<nt; ++i) worstPropVals.add(ax.c.propMaxVal());
    List<fn1<Void,Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> futs = newLinkedList();
    for (int unused=0; unused<1; ++unused) {
      // Phase one: m ranges over the strides of 1 to ax.bcl.max(0), and each m becomes its own
      // task on the pool.
      BankCountStrider mStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> mStrides = algoRunner.getStriderFactory().getAllStrides(mStrider);
      diag._addAll(mStrides.diag());
      for (final BankCount m : mStrides.rv()) {
        futs.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
            public RV<List<fn1<Void, Integer>>> call() {
              // These closures and this diag are local to the task, so concurrent phase-one tasks
              // never share a list; results are returned through the future.
              List<fn1<Void,Integer>> closures = newArrList();
              Diag diag = NEW_EMPTY();
        
              BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(1));
              RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
              diag._addAll(nStrides.diag());
              for (BankCount n : nStrides.rv()) {
                Bits p = AlgoUtils.TAG_BITS(n);
                // Total banks is m times n, for example m=2 and n=3 gives 6. Combinations the
                // bank-count limit rejects are skipped with BCL_NEVER_SATISFIED.
                NumBanks numBanks = new NumBanks(mult(m,n));
                if (!ax.bcl.accepts(numBanks)) { diag._add(Msg.BCL_NEVER_SATISFIED); continue; }
            
                Words2DArrayStrider wsStrider = new Words2DArrayStrider(m, n, w, ax.bnkt);
                RV<List<Words2DArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                diag._addAll(wsStrides.diag());
                for (Words2DArray ws : wsStrides.rv()) {
                  // From the m by n word layout: wPP is the overall max, wc the column maxima, wr
                  // the row maxima, and wPPP the sum of the row maxima.
                  Words wPP = ws.max();
                  WordsArray wc = ws.cols_max();
                  WordsArray wr = ws.rows_max();
                  Words wPPP = wr.sum();
                  // The base width for the bit strider adds check bits from the first matching
                  // mode, tested in order ECC, HEC, QEC, OEC, then parity. With parity alone and
                  // b=32 the base is 33; with none it is b.
                  BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                          ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                          ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : 
                                                          ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : 
                                                          ax.ecc.hasParity() ? b.getValue()+1 : 
                                                          b.getValue());
                  RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                  diag._addAll(bPStrides.diag());
                  for (final Bits bP : bPStrides.rv()) {
                    // Each closure captures one (m, n, layout, bP) combination. It does no work
                    // until phase two invokes it with a thread index.
                    closures.add(new fn1<Void,Integer>(){
                        public Void invoke(Integer threadIdx) {
                          HashMap<Latency,Aggregator<MM_2RW_RL2>> aggr = aggrs.get(threadIdx);
                          Diag diag = diags.get(threadIdx);
                          // bestPropVal starts at propZeroVal and is updated by each efopt pruning
                          // step, so pruning for type2 and type3 uses the bound reached by the
                          // earlier types.
                          Object worstPropVal = worstPropVals.get(threadIdx), bestPropVal = ax.c.propZeroVal();

                          // The summary string is built only when debug is on; otherwise trace
                          // messages show it as empty.
                          String stride = ""; if (debug) { stride = summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks).toString(); L.debug("Generating one stride for params: " + stride); }
                        
                          HashMap<List<Latency>,List<Macro2DArray<MacroLike>>> type1_s;
                          // Fixed part counts: one type1 2D array, one type2 array, and two type3
                          // macros. A zero count would take the else branch, which supplies one
                          // null entry at zero latency so the cross product still iterates once.
                          final int type1_n = 1; /* CONSTRAINT */
                          if (type1_n != 0) { /* CONSTRAINT */
                            // type1 is requested from the 1RW algorithm over the full word layout
                            // ws at width bP.
                            RV<HashMap<List<Latency>,List<Macro2DArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2RW_RL2.type1_roles));
                            type1_s = rv.rv();
                            if (efopt) { Pair<HashMap<List<Latency>,List<Macro2DArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type1_s, type1_n); type1_s = pair.first(); bestPropVal = pair.second(); }
                            diag._addAll(rv.diag());
                          }
                          else {
                            List<Macro2DArray<MacroLike>> list = newArrList(1); list.add(null);
                            type1_s = hashMap(Arrays.asList(Latency.ZERO), list);
                          }
                          // With no type1 candidates the cross product is empty, so the closure
                          // stops before querying the other sub-algorithms.
                          if (type1_s.size()==0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
                          if (trace) L.trace("Constructed type1_s " + type1_s.size());
                        
                          HashMap<List<Latency>,List<MacroArray<MacroLike>>> type2_s;
                          final int type2_n = 1; /* CONSTRAINT */
                          if (type2_n != 0) { /* CONSTRAINT */
                            // type2 uses the column maxima wc rather than the full layout, at the
                            // same width bP.
                            RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_2RW_RL2.type2_roles));
                            type2_s = rv.rv();
                            if (efopt) { Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type2_s, type2_n); type2_s = pair.first(); bestPropVal = pair.second(); }
                            diag._addAll(rv.diag());
                          }
                          else {
                            List<MacroArray<MacroLike>> list = newArrList(1); list.add(null);
                            type2_s = hashMap(Arrays.asList(Latency.ZERO), list);
                          }
                          if (type2_s.size()==0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
                          if (trace) L.trace("Constructed type2_s " + type2_s.size());
                        
                          HashMap<Latency,List<MacroLike>> type3_s;
                          final int type3_n = 2; /* CONSTRAINT */
                          if (type3_n != 0) { /* CONSTRAINT */
                            // type3 comes from the 1R1W algorithm sized by wPPP words, and its
                            // width adds the n-dependent tag bits p to bP.
                            RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, ArithUtils.add(bP, p), MM_2RW_RL2.type3_roles));
                            type3_s = rv.rv();
                            if (efopt) { Pair<HashMap<Latency,List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type3_s, type3_n); type3_s = pair.first(); bestPropVal = pair.second(); }
                            diag._addAll(rv.diag());
                          }
                          else {
                            List<MacroLike> list = newArrList(1); list.add(null);
                            type3_s = hashMap(Latency.ZERO, list);
                          }
                          if (type3_s.size()==0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
                          if (trace) L.trace("Constructed type3_s " + type3_s.size());
                        
                          // Aggregate the cross product
                          for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) for (Macro2DArray<MacroLike> type1 : type1_l)
                                                                                           for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) for (MacroArray<MacroLike> type2 : type2_l)
                                                                                                                                                          for (List<MacroLike> type3_l : type3_s.values()) for (MacroLike type3 : type3_l) {
                                                                                                                                                              // One macro per combination, so the count is the
                                                                                                                                                              // product of the three candidate list sizes, for
                                                                                                                                                              // example 2 by 3 by 4 gives 24. Each goes into this
                                                                                                                                                              // thread's aggregator.
                                                                                                                                                              MM_2RW_RL2 macro = new MM_2RW_RL2(algoRunner, ax, f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks,
                                                                                                                                                                                                type1, type1_n, type2, type2_n, type3, type3_n);
                                                                                                                                                              addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx); }
                          return null; } });
                } } }
        return RV.of(closures, diag); } })); }
    }
    
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      // Results are collected in submission order. fut.get() blocks and rethrows any task failure
      // as an ExecutionException; the second call returns the already-completed value.
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next(); iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin by index modulo nt. For example, 7 closures over 3 threads
    // give list sizes 3, 2 and 2.
    List<List<fn1<Void,Integer>>> lClosures = newArrList(nt); int k=0; for (int i=0; i<nt; ++i) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    for (fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k+1)%nt; }
        
    List<Future<Void>> futs2 = newLinkedList();
    for (int i=0; i<nt; ++i) {
      // tidx is fixed per task, keeping each thread's writes inside its own aggregator, diag and
      // worst-value slot.
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>() {
          public Void call() { for (fn1<Void,Integer> c : cs) c.invoke(tidx); return null; } }));
    }
    // Waiting on every future ensures all slots are complete before merging, and surfaces any
    // closure failure.
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next(); iter1.remove();
      fut.get(); }

    // Per-thread aggregators and diags are folded into the shared ones only after all phase-two
    // tasks finish, then converted to the latency-keyed result.
    for (HashMap<Latency,Aggregator<MM_2RW_RL2>> a : aggrs) addToAggr(ax, aggr, a);
    for (Diag d : diags) diag._addAll(d);
        
    return aggrsToRes(aggr, diag);
  }

}
