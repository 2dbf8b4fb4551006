/*
 * Builds and caches candidate macros for an 8-core, one-arbiter arrangement by combining
 * sub-macros from the 1RW and 1R1W algorithms. getMacros first checks whether the algorithm is
 * allowed for the context, then reads a per-context cache. The cache loader applies any mode
 * config filter and then runs the striding generator. Generation has two phases on a fresh thread
 * pool: one task per accepted bank count enumerates word-array and bit-width strides and returns
 * closures, then the closures are dealt round-robin to nt workers. Each worker writes into the
 * aggregator, diag and worst property value at its own thread index, and these are merged into the
 * result once all workers finish.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.ArithUtils.add;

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

/**
 * 8 core, 1 arbiter associated macro. Type1 is 1RW,
 * type2 is 1R1W, type3 is 1R1W also.
 */
public final class A_MM_8Cor1A_C82 extends AlgoBase<MM_8Cor1A_C82> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_8Cor1A_C82.class);
  
  /**
   * Both flags are read once, when the class loads, so a later change of log level does not affect
   * what this class logs.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Maps each context to the latency-keyed macro lists plus the diagnostics collected while
   * building them.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_8Cor1A_C82>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and both sub-algorithm instances null, so only the AlgoRunner constructor
   * yields an instance that can generate macros.
   */
  public A_MM_8Cor1A_C82() {
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }
  
  public A_MM_8Cor1A_C82(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_8Cor1A_C82", false,
      new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_8Cor1A_C82>>>>() { @Override public RV<HashMap<Latency,List<MM_8Cor1A_C82>>> load(AlgoContext ax) {
        // When a mode config exists and rejects the context, an empty map tagged
        // ALGO_CONFIG_FILTERED is cached without generating anything. Otherwise generation uses
        // the merged context, or the context unchanged when there is no config.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax))
            return RV.of(Utils.<Latency,List<MM_8Cor1A_C82>>newHashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          else
            ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);   
      } });  
    // These instances are only used inside stride closures, which run from the cache loader after
    // construction has finished.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }
  
  
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_8Cor1A_C82";
    PortCapability pc = PortCapability.portCap("8Cor1A");
    List<String> tags = Utils.arrList("CNT","RL");
    List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
    // The order matters: the entries describe type1, type2 and type3 in turn, matching the three
    // sub-macro lookups in each stride closure.
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1RW", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  
  
  @Override
  public RV<HashMap<Latency,List<MM_8Cor1A_C82>>> getMacros(final AlgoContext ax) { 
      {
        // A disallowed context returns its Diag before the cache is touched, so nothing is cached
        // for it.
        Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) return RV.of(Utils.<Latency,List<MM_8Cor1A_C82>>newHashMap(), allowed);
      }
      // The loader runs once per distinct context, and later calls with an equal context reuse the
      // stored result.
      return mem.getUnchecked(ax);
  }

  
  private RV<HashMap<Latency,List<MM_8Cor1A_C82>>>  genMacrosByStriding(AlgoContext ax) {
    // A new pool is created for each cache load. The finally block shuts it down even when
    // generation throws, and checked exceptions are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try { 
      final RV<HashMap<Latency,List<MM_8Cor1A_C82>>>ret = genMacrosByStriding(ax, es, nt); 
      return ret;
    } catch (Exception e) { 
      throw Throwables.propagate(e); 
    } finally { 
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
   
  
  private RV<HashMap<Latency,List<MM_8Cor1A_C82>>> genMacrosByStriding(final AlgoContext ax, 
    ExecutorService es, int nt) throws Exception {
    
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_8Cor1A_C82> propFn = ax.c.getPropFn((MM_8Cor1A_C82)null, true);

    final HashMap<Latency,Aggregator<MM_8Cor1A_C82>> aggr = Utils.newHashMap();
    
    Diag diag = Diag.NEW_EMPTY();
    
    // one aggregator, diag and worst property value per worker thread
    final List<HashMap<Latency,Aggregator<MM_8Cor1A_C82>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<Latency,Aggregator<MM_8Cor1A_C82>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i=0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each worker's worst property value starts at the maximum, so early pruning rejects nothing
    // until that worker has recorded real candidates.
    for (int i=0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());
    
    
    {
      final List<fn1<Void, Integer>> closures = Utils.newArrList();
      final List<Future<RV<List<fn1<Void,Integer>>>>> strideFuts = Utils.newLinkedList();
      
      
      // The loop body runs exactly once.
      for (int iteration = 0; iteration < 1; ++iteration) {
        // The value is bits times 10 times 4; for example, b = 32 gives 1280.
        final Double gateCount = ArithUtils.mult(ArithUtils.mult(AlgoUtils.D(b),10.0),4.0);   

        {
          // Tries bank counts from 1 up to the list's maximum (0 is passed to max). Counts the
          // list does not accept add BCL_NEVER_SATISFIED and are skipped.
          BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
          RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
          diag._addAll(n_strides.diag());
          for (final BankCount n     : n_strides.rv()) {
            // The tag bits depend only on the bank count and become the width of the type3
            // sub-macros.
            final Bits p = AlgoUtils.TAG_BITS(n);
            final NumBanks numBanks = new NumBanks(n); {
              if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
              }
              
              // Each task only enumerates strides and returns closures. No macro is built in this
              // phase.
              strideFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                @Override public RV<List<fn1<Void,Integer>>> call() {
                  List<fn1<Void,Integer>> closures = Utils.newArrList();
                  Diag diag = Diag.NEW_EMPTY();
                
                  // For each words array, wP is its largest entry. Type1 receives the whole array,
                  // while type2 and type3 use wP as their word depth.
                  WordsArrayStrider ws_s = new WordsArrayStrider(n,w,ax.bnkt);
                  RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                  diag._addAll(ws_strides.diag());
                  for (final WordsArray ws     : ws_strides.rv()) {
                    final Words wP = ws.max();    
                    // total bits per word including the error correction bits
                    BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? add(add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.ECC_BITS(add(b, AlgoUtils.ECC_BITS(b)))).getValue() : ax.ecc.hasHEC() ? add(add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.HEC_BITS(add(b, AlgoUtils.ECC_BITS(b)))).getValue() : ax.ecc.hasQEC() ? add(add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.QEC_BITS(add(b, AlgoUtils.ECC_BITS(b)))).getValue() : ax.ecc.hasOEC() ? add(add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.OEC_BITS(add(b, AlgoUtils.ECC_BITS(b)))).getValue() : ax.ecc.hasParity() ? add(b, AlgoUtils.ECC_BITS(b)).getValue()+1 : add(b, AlgoUtils.ECC_BITS(b)).getValue());
                    RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                    diag._addAll(bP_strides.diag());
                    for (final Bits bP : bP_strides.rv()) {
                      // each stride is built later by one of the worker threads
                      closures.add(new fn1<Void,Integer>() { @Override public Void invoke(Integer threadIdx) {
                        // The closure reads state by the index it is invoked with, not by the
                        // thread that created it.
                        HashMap<Latency,Aggregator<MM_8Cor1A_C82>> aggr = aggrs.get(threadIdx);
                        Diag diag = diags.get(threadIdx);
                        Object worstPropVal = worstPropVals.get(threadIdx);
                        // The running best value starts at zero and passes through the three
                        // pruning calls, so each type is pruned against the value left by the
                        // types before it.
                        Object bPVTNow = ax.c.propZeroVal();
                        String stride = "";
                        if (debug) {
                          // The stride summary is built only when debug is on; otherwise trace
                          // messages show an empty stride.
                          stride = Utils.summaries(f,w,b, n, ws, bP, p,wP, numBanks,gateCount).toString();
                          L.debug("Generating one stride for params: " + stride);
                        }
                        
                        // All three counts are fixed at 8. A count of zero would instead supply
                        // one null entry keyed by Latency.ZERO, so the nested loops below would
                        // still make one pass.
                        int type1_n = 8;
                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                        if (type1_n != 0) {
                          // Type1 gets macro arrays keyed by latency lists, built for the full
                          // words array and the padded width bP.
                          RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_8Cor1A_C82.type1_roles));
                          type1_s = rv.rv();
                          // With efopt on, candidates that cannot beat this thread's worst value
                          // are dropped before the cross product, which keeps the combination
                          // count down.
                          if (efopt) {
                            Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                            type1_s = p1.first();
                            bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroArray<MacroLike>> l = Utils.newArrList(1); l.add(null); 
                          type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                        }
                        // If any type yields no candidates, the stride ends with no macros; null
                        // is simply the Void result.
                        if (type1_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; } else {  if (trace) L.trace("Constructed type1_s " + type1_s.size()); }
                         
                        int type2_n = 8;
                        HashMap<Latency,List<MacroLike>> type2_s = null;
                        if (type2_n != 0) {
                          RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_8Cor1A_C82.type2_roles));
                          type2_s = rv.rv();
                          if (efopt) {
                            Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n); 
                            type2_s = p1.first();
                            bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroLike> l = Utils.newArrList(1); l.add(null);
                          type2_s = Utils.hashMap(Latency.ZERO, l);
                        }
                        if (type2_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; } else {  if (trace) L.trace("Constructed type2_s " + type2_s.size()); }  
                        
                        int type3_n = 8;
                        HashMap<Latency,List<MacroLike>> type3_s = null;
                        if (type3_n != 0) {
                          // Unlike type2, type3 is sized by the tag bits p rather than by bP.
                          RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_8Cor1A_C82.type3_roles));
                          type3_s = rv.rv();
                          if (efopt) {
                            Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n); 
                            type3_s = p1.first();
                            bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroLike> l = Utils.newArrList(1); l.add(null);
                          type3_s = Utils.hashMap(Latency.ZERO, l);
                        }
                        if (type3_s.size() == 0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; } else {  if (trace) L.trace("Constructed type3_s " + type3_s.size()); }
                        
                        // Every combination becomes a macro, so the count is the product of the
                        // list sizes; for example, 3 × 2 × 2 gives 12 candidates.
                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) { for (MacroArray<MacroLike> type1 : type1_l) {
                         for (List<MacroLike> type2_l : type2_s.values()) { for (MacroLike type2 : type2_l) {
                          for (List<MacroLike> type3_l : type3_s.values()) { for (MacroLike type3 : type3_l) {
                            MM_8Cor1A_C82 m = new MM_8Cor1A_C82(algoRunner, ax, 
                              f, w, b, n, ws, bP, p, wP, numBanks, gateCount, 
                              type1, type1_n, type2, type2_n, type3, type3_n 
                            );
                            // The thread index limits updates of the worst property value to this
                            // worker's slot.
                            AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                          }}
                         }}
                        }}
                        return null;
                      }});
                    }
                  }

                  return RV.of(closures, diag);
                }
              }));
            }
          }
        }
      }
      
      // Futures are awaited in submission order, and each is removed once read. Calling get twice
      // returns the same completed result.
      Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = strideFuts.iterator();
      while (iter.hasNext()) {
        Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
      } 
      
      // distribute the closures round-robin over the worker threads
      List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
      int k = 0;
      for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<fn1<Void,Integer>>());
      // Closures are dealt out in turn; for example, 10 closures with nt = 4 give lists of sizes
      // 3, 3, 2 and 2.
      for (fn1<Void,Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k+1)%nt;
      }
      
      List<Future<Void>> futs = Utils.newLinkedList();
      for (int i = 0; i < nt; ++i) {
        final int tidx = i;
        final List<fn1<Void,Integer>> cs = lClosures.get(i);
        // Each worker runs its list sequentially under one fixed index, which is what keeps the
        // per-thread slots unshared.
        futs.add(es.submit(new Callable<Void>() { @Override public Void call() {
          for (fn1<Void,Integer> c : cs) c.invoke(tidx);
          return null;
        }}));
      }
      {
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
          Future<Void> fut = iter1.next();
          iter1.remove();
          // A failure inside a worker surfaces here as an ExecutionException and propagates to the
          // caller, where the pool is shut down.
          fut.get();
        }
      }
    }
    
    // Merging happens only after every worker future has completed, so no slot is still being
    // written.
    for (HashMap<Latency,Aggregator<MM_8Cor1A_C82>> a : aggrs) addToAggr(ax, aggr, a);
    for (Diag d : diags) diag._addAll(d);
    
    return aggrsToRes(aggr, diag);
  }
  
}
