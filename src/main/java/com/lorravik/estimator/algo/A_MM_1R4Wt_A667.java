/*
 * Generates candidate 1R4Wt memory macros by enumerating bank counts, per-bank words arrays and
 * padded bit widths, then combining three groups of 1R1W sub-macros obtained from the A_CM_1R1W
 * algorithm into each candidate. Results are cached per AlgoContext, and the cache loader first
 * screens or merges the context against a mode config. Generation runs in two phases on a private
 * thread pool. First, one task per accepted bank count builds a list of closures, one per (words
 * array, bit width) stride. Second, the closures are dealt round-robin to nt tasks, each writing
 * into its own aggregator, diag and worst-value slot chosen by thread index, and the slots are
 * merged into one latency-keyed result after all tasks finish.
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

public final class A_MM_1R4Wt_A667 extends AlgoBase<MM_1R4Wt_A667> {
  
  /**
   * Both log-level flags are read once when the class loads, so a later change of logger level
   * does not switch the guarded debug or trace output on or off.
   */
  private static final Logger               L            = LoggerFactory.getLogger (A_MM_1R4Wt_A667.class);
  private static final boolean              trace        = L.isTraceEnabled ();
  private static final boolean              debug        = L.isDebugEnabled ();
  /**
   * Memoised results keyed by the full AlgoContext; entries are computed lazily by the loader set
   * up in the runner constructor.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency,
                                              List<MM_1R4Wt_A667>>>>     mem;
  /**
   * Helper algorithm that supplies all three sub-macro groups; it is looked up by the same name
   * that algoProps lists as a dependency.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  /**
   * Leaves the cache and helper unset; only the runner-taking constructor wires them up for
   * generation.
   */
  public A_MM_1R4Wt_A667 () {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  
  public A_MM_1R4Wt_A667 (AlgoRunner algoRunner) {
    super (algoRunner);
    // The loader looks up a mode config for (mode, algorithm, rdepth). If one exists and rejects
    // the context, it returns an empty map carrying ALGO_CONFIG_FILTERED and generates nothing. If
    // it accepts, the merged context is what gets generated. With no config, the context is used
    // unchanged.
    this.mem = this.algoRunner.newCache ("A_MM_1R4Wt_A667", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R4Wt_A667>>>> () {
      public RV<HashMap<Latency, List<MM_1R4Wt_A667>>> load (AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig (ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk (ax)) {
            return RV.of (new HashMap<> (), Diag.of (Diag.Msg.ALGO_CONFIG_FILTERED));
          } else {
            ax = ac.mergedAlgoContext (ax);
          }
        }
        return genMacrosByStriding (ax);        
      }      
    });
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance ("A_CM_1R1W");
  }
  
  /**
   * Declares the 1R4Wt port capability, the single A_CM_1R1W dependency and three 1R1W component
   * types, the first in the BASE role and the other two UNDEFINED.
   */
  protected AlgoProps algoProps () {
    String name = "A_MM_1R4Wt_A667";
    PortCapability pc = PortCapability.portCap ("1R4Wt");
    List<String> tags = Utils.arrList ("RL");
    List<String> deps = Utils.arrList ("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList (new TypeProps ("1R1W", new Roles ("BASE")),
                                               new TypeProps ("1R1W", new Roles ("UNDEFINED")),
                                               new TypeProps ("1R1W", new Roles ("UNDEFINED")));
    return new AlgoProps (name, pc, true, tags, deps, typeProps);
  }

  
  /**
   * A non-empty Diag from isAllowed means the runner rejects this context, so an empty map is
   * returned with that Diag and the cache is not touched. Otherwise the cached entry is returned,
   * or the loader runs; getUnchecked rethrows loader failures as unchecked exceptions.
   */
  public RV<HashMap<Latency, List<MM_1R4Wt_A667>>> getMacros (AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed (ax, this);
    if (!allowed.hasNothing ()) {
      return RV.of (new HashMap<> (), allowed);
    }
    return mem.getUnchecked (ax);
  }
    

  // First, generate all valid bank counts
  // Then, for each bank count, generate all valid sets of words arrays with that bank count
  // If parallelization is needed, parallelize at this point.
  // 
  // Then can generate all allowed bit-values per bank (bP) -- this might be parallelizable too
  // Then for a given bank-count, words and bit values, call helper algorithms for components of macro generation
  // May be able to parallelize this, depending parallelizability of the individual helper algorithms
  private RV<HashMap<Latency, List<MM_1R4Wt_A667>>> genMacrosByStriding (AlgoContext ax) {
    // A fresh pool is created for every generation call, and nt is its thread count, which sizes
    // all the per-thread slots below. The finally block shuts the pool down on success and on
    // failure alike, and checked exceptions are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor ();
    final ExecutorService es = pair.first ();
    final int nt = pair.second ();
    try {
      RV<HashMap<Latency, List<MM_1R4Wt_A667>>> ret = genMacrosByStriding (ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate (e);
    } finally {
      AlgoRunnerUtils.shutdownPool (es);
    }
  }
    
  private RV<HashMap<Latency, List<MM_1R4Wt_A667>>> genMacrosByStriding (AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
  
    // Property IDs 
    final Utils.fn1<Object, MM_1R4Wt_A667> propfn = ax.c.getPropFn ((MM_1R4Wt_A667)null, true);
    
    // Use a HashMap to hold (Property -> VT) pairs. Only the most efficient VT for each property will be maintained
    HashMap<Latency, Aggregator<MM_1R4Wt_A667>> aggr = Utils.newHashMap ();
    // Collects diagnostics from the calling thread and, at the end, the merged diagnostics of
    // every task.
    Diag diag = Diag.NEW_EMPTY ();

    // For thread execution
    final List<HashMap<Latency, Aggregator<MM_1R4Wt_A667>>> aggrs = Utils.newArrList (nt);
    // One aggregator map per thread index; a closure invoked with tidx touches only slot tidx, so
    // the maps are never shared between the phase-two tasks.
    for (int i=0; i<nt; i++) { aggrs.add (new HashMap<> ()); }

    final List<Diag> diags = Utils.newArrList (nt);
    for (int i=0; i<nt; i++) { diags.add (Diag.NEW_EMPTY ()); }

    final List<Object> worstPropVals = Utils.newArrList (nt);
    // Each thread's worst-value slot starts at the criterion's maximum value and is read as the
    // threshold when efopt pruning runs.
    for (int i=0; i<nt; i++) { worstPropVals.add (ax.c.propMaxVal ()); }

    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList ();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList ();
    for (int pass=0; pass<1; pass++) {
      // Get all valid strides for n (number of banks)
      BankCountStrider nStrider = new BankCountStrider (Integer.valueOf (1), ax.bcl.max (0));
      // Bank counts are strided from 1 up to the constraint's max(0).
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory ().getAllStrides (nStrider);
      diag._addAll (nStrides.diag ());
      for (final BankCount n : nStrides.rv ()) {
        // Tag bit width derived from the bank count; it becomes the bit width of the third
        // sub-macro group.
        Bits p = AlgoUtils.TAG_BITS (n);
        NumBanks numBanks = new NumBanks (new BankCount[] {n});
        // Bank counts the constraint list never accepts are dropped here and recorded as
        // BCL_NEVER_SATISFIED before any task is submitted.
        if (!ax.bcl.accepts (numBanks)) {
          diag._add (Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Phase-one task: it builds closures for this bank count but constructs no macros. It
        // returns those closures together with its own local diagnostics.
        futs.add (es.submit (new Callable<RV<List<Utils.fn1<Void, Integer>>>> () {
          public RV<List<Utils.fn1<Void, Integer>>> call () {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList ();
            Diag diag = Diag.NEW_EMPTY ();
            
            // Now, for each n, get all valid words arrays
            WordsArrayStrider ws_s = new WordsArrayStrider (n, w, ax.bnkt); 
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory ().getAllStrides (ws_s);
            diag._addAll (ws_strides.diag ());
            for (final WordsArray ws : ws_strides.rv ()) {
              // Now get the max words dimension across all engines
              final Words wP = ws.max ();
              // Now, for each n and p, generate strides for bits
              final BitsStrider bP_s = new BitsStrider (ax.ecc.hasECC () ? ArithUtils.add (b, AlgoUtils.ECC_BITS (b)).getValue () :
                                                        ax.ecc.hasHEC () ? ArithUtils.add (b, AlgoUtils.HEC_BITS (b)).getValue () :
                                                        ax.ecc.hasQEC () ? ArithUtils.add (b, AlgoUtils.QEC_BITS (b)).getValue () :
                                                        ax.ecc.hasOEC () ? ArithUtils.add (b, AlgoUtils.OEC_BITS (b)).getValue () :
                                                        ax.ecc.hasParity () ? (b.getValue() + 1) :
                                                        b.getValue ());
              // The bit strider starts from b plus the ECC, HEC, QEC or OEC bits, checked in that
              // order, or b plus one parity bit, or plain b. For example, parity with b = 32
              // strides from 33.
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory ().getAllStrides (bP_s);
              diag._addAll (bP_strides.diag ());
              for (final Bits bP : bP_strides.rv ()) {
                // Closed-form gate estimate in n, bP and f, plus 2000 per bit that bP exceeds b;
                // when bP equals b that last term is zero.
                final Double gateCount = ArithUtils.add (ArithUtils.mult (1.600000, ArithUtils.add (ArithUtils.add (ArithUtils.add (ArithUtils.add (1535.179400, ArithUtils.mult (36.508030, AlgoUtils.D (n))), ArithUtils.mult (60.721119, AlgoUtils.D (bP))), ArithUtils.mult (ArithUtils.mult (1.219920, AlgoUtils.D (n)), AlgoUtils.D (bP))), ArithUtils.mult (ArithUtils.mult (0.061526589, AlgoUtils.D (bP)), AlgoUtils.D (f)))), ArithUtils.mult (2000.0, ArithUtils.sub (AlgoUtils.D (bP), AlgoUtils.D (b))));
                
                // One deferred closure per (words array, bit width) stride, run later in phase two
                // with the index of the executing thread.
                closures.add (new Utils.fn1<Void, Integer> ()  {
                  public Void invoke (Integer tidx) {
                    HashMap<Latency, Aggregator<MM_1R4Wt_A667>> aggr = aggrs.get (tidx);
                    Diag diag = diags.get (tidx);
                    Object worstPropVal = worstPropVals.get (tidx);
                      
                    // bPVTNow starts at the criterion's zero value and is threaded through the
                    // pruning calls in order, each call receiving the value returned by the
                    // previous one.
                    Object bPVTNow = ax.c.propZeroVal ();
                    String stride = "";
                    if (debug) {
                      // The stride summary is built only when debug is on; trace lines otherwise
                      // print an empty stride.
                      stride = Utils.summaries (f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString ();
                      L.debug ("Generating one stride for params: " + stride);
                    }     
                    // Get stride instances for types: 1
                    final int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      // First group: macro arrays for the words array ws at width bP, keyed by a
                      // list of latencies.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                        A_CM_1R1W_INSTANCE.getMacroArrays (ax.assocFWB_A_CM (f, ws, bP, MM_1R4Wt_A667.type1_roles));
                      type1_s = rv.rv ();
                      if (efopt) {
                        // With efopt, candidates the pruning call judges worse against this
                        // thread's worst value are dropped, and the running best value is updated.
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal (ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p1.first ();
                        bPVTNow = p1.second ();
                      }
                      diag._addAll (rv.diag ());
                    } else {
                      List<MacroArray<MacroLike>> l = Utils.newArrList (1); l.add (null);
                      type1_s = Utils.hashMap (Arrays.asList (Latency.ZERO), l); // To add at least one type
                    }
                    // If no element in type1_s, continue
                    if (type1_s.size () == 0) {              
                      if (trace) L.trace ("Constructed 0 new macros for stride " + stride);
                      return null;
                    } else {
                      if (trace) L.trace ("Constructed type1_s " + type1_s.size ());
                    }
                    // Get stride instances for types: 2
                    final int type2_n = 2;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros (ax.assocFWB_A_CM (f, wP, bP, MM_1R4Wt_A667.type2_roles));
                      type2_s = rv.rv ();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal (ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = p1.first ();
                        bPVTNow = p1.second ();
                      }
                      diag._addAll (rv.diag ());
                    } else {
                      List<MacroLike> l = Utils.newArrList (1); l.add (null);
                      type2_s = Utils.hashMap (Latency.ZERO, l); // To add at least one type
                    }
                    // If no element in type2_s, continue
                    if (type2_s.size () == 0) {              
                      if (trace) L.trace ("Constructed 0 new macros for stride " + stride);
                      return null;
                    } else {
                      if (trace) L.trace ("Constructed type2_s " + type2_s.size ());
                    }
                    // Get stride instances for types: 3
                    final int type3_n = 3;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros (ax.assocFWB_A_CM (f, wP, p, MM_1R4Wt_A667.type3_roles));
                      type3_s = rv.rv ();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal (ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                        type3_s = p1.first ();
                        bPVTNow = p1.second ();
                      }
                      diag._addAll (rv.diag ());
                    } else {
                      List<MacroLike> l = Utils.newArrList (1); l.add (null);
                      type3_s = Utils.hashMap (Latency.ZERO, l); // To add at least one type
                    }
                    // If no element in type3_s, continue
                    if (type3_s.size () == 0) {              
                      if (trace) L.trace ("Constructed 0 new macros for stride " + stride);
                      return null;
                    } else {
                      if (trace) L.trace ("Constructed type3_s " + type3_s.size ());
                    }
            
                    // Invoke the macro constructor; invoke call-back with each generated stride instance
                    for (List<MacroArray<MacroLike>> type1_l : type1_s.values ()) {
                      for (MacroArray<MacroLike> type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values ()) {
                          for (MacroLike type2 : type2_l) {
                            for (List<MacroLike> type3_l : type3_s.values ()) {
                              for (MacroLike type3 : type3_l) {
                                MM_1R4Wt_A667 m = new MM_1R4Wt_A667 (algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                                // Feeds this thread's aggregator, the local aggr shadowing the
                                // outer one, and its worst-value slot by tidx.
                                addToAggr (ax, aggr, m, propfn, worstPropVals, tidx);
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
            return RV.of (closures, diag);
          }          
        }));
      }
    }
    
    // Waits for phase one in submission order; a failed task makes get throw, which ends
    // generation through the caller's propagate-and-shutdown path.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator ();
    while (iter.hasNext ()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next ();
      iter.remove ();
      closures.addAll (fut.get ().rv ());
      diag._addAll (fut.get ().diag ());
    }

    // Distribute the closures round-robin over the threads
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList (nt);
    // Round-robin example: with nt = 3 and 7 closures, thread 0 gets closures 0, 3 and 6, thread 1
    // gets 1 and 4, and thread 2 gets 2 and 5.
    int k = 0;
    for (int i=0; i<nt; i++) { lClosures.add (new ArrayList<> ()); }
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get (k).add (c);
      k = (k + 1) % nt;
    }
    
    final List<Future<Void>> futs2 = Utils.newLinkedList ();
    // Exactly one task is submitted per thread index, so each set of per-thread slots has a single
    // writer.
    for (int i=0; i<nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get (i);
      futs2.add (es.submit (new Callable<Void> () {
        public Void call () {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke (tidx);
          }
          return null;
        }        
      }));
    }
    
    // All phase-two tasks must finish before merging, since the slots are read only after this
    // loop.
    Iterator<Future<Void>> iter1 = futs2.iterator ();
    while (iter1.hasNext ()) {
      Future<Void> fut = iter1.next ();
      iter1.remove ();
      fut.get ();
    }
    
    // Merges the per-thread aggregators into the single result aggregator.
    for (HashMap<Latency, Aggregator<MM_1R4Wt_A667>> a : aggrs) {
      addToAggr (ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll (d);
    }
    
    // Converts the aggregators into the latency-to-macro-list map, paired with the merged
    // diagnostics.
    return aggrsToRes (aggr, diag);
  }

  
}
