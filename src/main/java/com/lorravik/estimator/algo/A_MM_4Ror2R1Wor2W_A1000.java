/*
 * Generates candidate memory macros for the 4Ror2R1Wor2W port capability by pairing two kinds of
 * A_CM_2RW results, and caches the outcome per AlgoContext. A request goes through getMacros, then
 * the cache loader, which applies any mode override and calls genMacrosByStriding. Generation runs
 * in two phases on one thread pool. First, one task per bank count enumerates word arrays and
 * padded bit widths and returns closures. Then the closures are dealt round robin to nt worker
 * tasks that build the macros. Each worker owns one slot of the per-thread aggregator, diagnostic
 * and worst-value lists, and the slots are merged only after every worker has finished.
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

public final class A_MM_4Ror2R1Wor2W_A1000 extends AlgoBase<MM_4Ror2R1Wor2W_A1000> {

  private static final Logger L =
      LoggerFactory.getLogger(A_MM_4Ror2R1Wor2W_A1000.class);
  /**
   * Log levels are read once when the class loads, so turning on trace or debug later does not
   * enable the per-stride logging below.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Delegate used for both component kinds, fetched from the runner under the one name listed in
   * deps.
   */
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  
  public A_MM_4Ror2R1Wor2W_A1000() {
    mem = null;
    A_CM_2RW_INSTANCE = null;
  }

  public A_MM_4Ror2R1Wor2W_A1000(AlgoRunner algoRunner) {
    super(algoRunner);
    // The cache is keyed by AlgoContext, so equal contexts reuse one generated result, and this
    // loader is the only caller of genMacrosByStriding.
    this.mem = this.algoRunner.newCache("A_MM_4Ror2R1Wor2W_A1000", false,
         new CacheLoader<AlgoContext, RV<HashMap<Latency, 
         List<MM_4Ror2R1Wor2W_A1000>>>>() {
      
      @Override public RV<HashMap<Latency, 
                                  List<MM_4Ror2R1Wor2W_A1000>>> 
                  load(AlgoContext ax) {
      
        // Update ax based on overrides, if any
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        // When a mode config exists for this mode, algorithm and rdepth, a context it rejects
        // yields an empty map carrying ALGO_CONFIG_FILTERED and nothing is generated. Otherwise
        // the merged context replaces ax, so generation sees the merged context rather than the
        // cache key.
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });

    // Resolved after the cache is built; the loader reads this field only when a load runs, which
    // is after the constructor has returned.
    this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }
  
  /**
   * The two TypeProps entries, both 2RW with role BASE, line up with the two component kinds each
   * macro combines.
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_4Ror2R1Wor2W_A1000";
    PortCapability pc = PortCapability.portCap("4Ror2R1Wor2W");
    List<String> tags = Utils.arrList("XR");
    List<String> deps = Utils.arrList("A_CM_2RW");
    
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("2RW", new Roles("BASE")),
      new TypeProps("2RW", new Roles("BASE"))
    );
    
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  
  private final Cache<AlgoContext, RV<HashMap<Latency, 
                         List<MM_4Ror2R1Wor2W_A1000>>>> mem;
  @Override public RV<HashMap<Latency, List<MM_4Ror2R1Wor2W_A1000>>>  
  getMacros(AlgoContext ax) {
    // A non-empty diagnostic from the runner means this context is not permitted. The empty result
    // carries that diagnostic and the cache is never consulted, so disallowed contexts are never
    // stored.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    else return mem.getUnchecked(ax); 
  }

  /**
   * Owns the thread pool for one load. nt from the pool factory sets how many per-thread slots and
   * worker tasks the inner method creates, and the finally block shuts the pool down whether
   * generation succeeds or throws. Checked exceptions, including ExecutionException from a failed
   * task, are rethrown unchecked.
   */
  private RV<HashMap<Latency, List<MM_4Ror2R1Wor2W_A1000>>> 
  genMacrosByStriding(AlgoContext ax) {
    
    Pair<ExecutorService, Integer> pair = 
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4Ror2R1Wor2W_A1000>>> ret;
      ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } 
    catch (Exception e) {
      throw Throwables.propagate(e);
    } 
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  /**
   * Returns a map from latency to the macros held by the merged aggregators, together with
   * diagnostics gathered from every stride level and every worker thread.
   */
  private RV<HashMap<Latency, List<MM_4Ror2R1Wor2W_A1000>>> 
  genMacrosByStriding(final AlgoContext ax,
      final ExecutorService es, int nt) throws
      Exception {
    
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    
    
    
    // Property extractor that addToAggr uses for each built macro; the cast null argument fixes
    // the macro type.
    final fn1<Object, MM_4Ror2R1Wor2W_A1000> propFn = 
        ax.c.getPropFn((MM_4Ror2R1Wor2W_A1000) null, true);
      
    HashMap<Latency, Aggregator<MM_4Ror2R1Wor2W_A1000>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread state indexed 0..nt-1. A closure invoked with threadIdx i touches only slot i,
    // and only the worker task for i runs it, so no slot is written by two tasks.
    final List<HashMap<Latency, Aggregator<MM_4Ror2R1Wor2W_A1000>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(Utils.<Latency, Aggregator<MM_4Ror2R1Wor2W_A1000>>newHashMap());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each thread's worst value starts at propMaxVal. It is read by pruning, and the whole list is
    // passed to addToAggr.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
    
    List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> pendingFuts = 
        Utils.newLinkedList();
    
    for (int rep = 0; true && (rep < 1); rep++) {
      
      // Bank counts are strided from 1 up to a bound taken from the bank-count limit.
      BankCountStrider n_s = 
          new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);

      diag._addAll(n_strides.diag());
      for (BankCount n: n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // Counts the limit does not accept are skipped, and BCL_NEVER_SATISFIED is added to the
        // diagnostics.
        if (!ax.bcl.accepts(numBanks)) {
           diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // The gate count depends only on n, b and f, so it is computed once per bank count and
        // shared by every macro built for it. The formula is 2 × (1535.1794 + 36.50803·n +
        // 60.721119·b + 1.21992·n·b + 0.061526589·b·f), with each value converted by AlgoUtils.D.
        // For n=1, b=1, f=0 the sum is 1633.628469, which gives 3267.256938.
        final Double gateCount = 
            ArithUtils.mult(2.0, 
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, 
            ArithUtils.mult(36.50803, AlgoUtils.D(n))), 
            ArithUtils.mult(60.721119, AlgoUtils.D(b))), 
            ArithUtils.mult(ArithUtils.mult(1.21992, 
                                            AlgoUtils.D(n)), 
                            AlgoUtils.D(b))), 
            ArithUtils.mult(ArithUtils.mult(0.061526589, 
                                            AlgoUtils.D(b)), 
                            AlgoUtils.D(f))));
        
        // Phase one: this task only enumerates strides and returns closures. It builds no macro
        // and touches no per-thread slot, so its result does not depend on which pool thread runs
        // it.
        final Future<RV<List<fn1<Void, Integer>>>> fut = 
          es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          
          @Override public RV<List<fn1<Void, Integer>>> call() { 
            List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
            Diag diag = Diag.NEW_EMPTY();

            
            
            
            // Word arrays are strided for this bank count, the requested word total and the bank
            // type.
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
  
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws: ws_strides.rv()) {
              // wP is the largest word count in the array and sizes the type2 component. The
              // strided physical width starts from b+1 and adds check bits for the first scheme
              // ax.ecc reports, tested in the order ECC, HEC, QEC, OEC, parity. Parity adds a
              // single bit, so b=31 gives 33 with parity and 32 with no scheme.
              final Words wP = ws.max();
              /* NOTE: The ECC bits here are computed from the logical bit width, not from the
               * width of the underlying type, so they may be underestimated.
               */
              BitsStrider bP_s = 
                  new BitsStrider((ax.ecc.hasECC() ? 
                      ArithUtils.add(
                          ArithUtils.add(b, 1), 
                          AlgoUtils.ECC_BITS(
                              ArithUtils.add(b, 1))).getValue() : (ax.ecc.hasHEC() ? 
                      ArithUtils.add(
                          ArithUtils.add(b, 1), 
                          AlgoUtils.HEC_BITS(
                              ArithUtils.add(b, 1))).getValue() : (ax.ecc.hasQEC() ? 
                      ArithUtils.add(
                          ArithUtils.add(b, 1), 
                          AlgoUtils.QEC_BITS(
                              ArithUtils.add(b, 1))).getValue() : (ax.ecc.hasOEC() ? 
                      ArithUtils.add(
                          ArithUtils.add(b, 1), 
                          AlgoUtils.OEC_BITS(
                              ArithUtils.add(b, 1))).getValue() : (ax.ecc.hasParity() ? 
                      ArithUtils.add(b, 1).getValue() + 1 : ArithUtils.add(b, 1).getValue()))))));
              
              // Each resulting width bP yields one closure, so this bank count contributes one
              // closure per width stride of each word array.
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP: bP_strides.rv()) {
                
                // Phase two work: invoked later on one worker with that worker's index, it builds
                // every macro for one (n, ws, bP) stride.
                closures.add(new fn1<Void, Integer>() {
                  @Override public Void invoke(Integer threadIdx) {
                    
                    HashMap<Latency, Aggregator<MM_4Ror2R1Wor2W_A1000>> aggr =
                        aggrs.get(threadIdx);
                    Diag diag = diags.get(threadIdx);
                    Object worstPropVal = worstPropVals.get(threadIdx);
                    // Running best value for pruning, reset for each closure. The value returned
                    // by the type1 prune is fed into the type2 prune, so the second prune sees
                    // what the first produced.
                    Object bPVTNow = ax.c.propZeroVal();


                    // The summary string is built only when debug is on; with only trace enabled,
                    // the trace messages show an empty stride.
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, wP, 
                                               numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + 
                               stride);
                    }
                    
                    final int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      // type1 components are whole arrays built from the word array ws and width
                      // bP, grouped by a list of latencies.
                      RV<HashMap<List<Latency>, 
                                 List<MacroArray<MacroLike>>>> rv1 = 
                        A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, 
                                            bP, MM_4Ror2R1Wor2W_A1000.type1_roles));
                      type1_s = rv1.rv();
                      // With efopt on, candidates are pruned against this thread's worst value
                      // before the cross product, which can leave type1_s empty.
                      if (efopt) {
                        Pair<HashMap<List<Latency>, 
                            List<MacroArray<MacroLike>>>, Object> p1 = 
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, 
                            type1_s, type1_n);
                        type1_s = p1.first();
                        bPVTNow = p1.second();
                      }
                      diag._addAll(rv1.diag());
                    }
                    else {
                      List<MacroArray<MacroLike>> l1 = Utils.<MacroArray<MacroLike>>newArrList(1);
                      l1.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l1);
                    }
                    // If either component kind has no candidates, no macro can be formed for this
                    // stride, so the closure returns without adding anything.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }

                    if (trace) {
                      L.trace("Constructed type1_s " + type1_s.size()); 
                    }
                    
                    final int type2_n = 1;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // type2 components are single macros at the largest word count wP and the
                      // same width bP, keyed by one latency.
                      RV<HashMap<Latency, List<MacroLike>>> rv2 = 
                        A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, 
                                            MM_4Ror2R1Wor2W_A1000.type2_roles));
                      type2_s = rv2.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> p2 = 
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, 
                                                          worstPropVal, type2_s, type2_n);
                        type2_s = p2.first();
                        bPVTNow = p2.second();
                      }
                      diag._addAll(rv2.diag());
                    }
                    else {
                      List<MacroLike> l2 = Utils.<MacroLike>newArrList(1);
                      l2.add(null);
                      type2_s = Utils.hashMap(Latency.ZERO, l2);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      L.trace("Constructed type2_s " + type2_s.size()); 
                    }

                    
                    // Every type1 array is paired with every type2 macro. With 3 and 4 candidates,
                    // 12 macros are built and each is offered to this thread's aggregator.
                    for (List<MacroArray<MacroLike>> type1_l: type1_s.values()) {
                      for (MacroArray<MacroLike> type1: type1_l) {
                        for (List<MacroLike> type2_l: type2_s.values()) {
                          for (MacroLike type2: type2_l) {
                                
                                 MM_4Ror2R1Wor2W_A1000 m =
                                     new MM_4Ror2R1Wor2W_A1000(algoRunner, ax, f, w, b, 
                                         n, ws, bP, wP, 
                                         numBanks, gateCount, type1, 
                                         type1_n, type2, type2_n);
                                 AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                          } // end of type2
                        } // end of type2_l
                      } // end of type1
                    } // end of type1_l
 
                    return null;
                  }
                });
              } // end of for over bP_strides.rv()
            } // end of for over ws_strides.rv()
            return RV.of(closures, diag);
          } // end of call of rv-returning future
        });
        // Add the future to the list and process them later
        pendingFuts.add(fut);
      } // end for over n_strides.rv()
      
    } // end of for over replicas
    
    // Wait for all pending futures
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = pendingFuts.iterator();
    // Futures are drained in submission order. get blocks until the stride task finishes and
    // rethrows its failure wrapped in ExecutionException. Removing each entry drops the reference
    // once its closures are copied out.
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    // Distribute closures among threads in straight round robin
    int k = 0;
    List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    // Closures are dealt in turn. With nt=3 and 7 closures, thread 0 runs closures 0, 3 and 6,
    // thread 1 runs 1 and 4, and thread 2 runs 2 and 5.
    for (fn1<Void, Integer> c: closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    
    List<Future<Void>> futs = Utils.newLinkedList();
    
    final List<List<fn1<Void, Integer>>> cs1 = lClosures;
    // One task per slot index. tidx is passed to every closure the task runs, which ties each
    // closure to that slot's aggregator and diagnostics, and each index is used by exactly one
    // task.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = cs1.get(tidx);

      Future<Void> fut = es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      });
      futs.add(fut);
    }

    // Wait for all closures to finish
    Iterator<Future<Void>> voidIter = futs.iterator();
    // Every worker task must finish before the merge reads the per-thread slots; a failed task's
    // exception surfaces here through get.
    while (voidIter.hasNext()) {
      Future<Void> fut = voidIter.next();
      voidIter.remove();
      fut.get();
    }
    
    // Merge 
    for (HashMap<Latency, Aggregator<MM_4Ror2R1Wor2W_A1000>> aggrMap: aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }
    for (Diag d: diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  } 
  
}
