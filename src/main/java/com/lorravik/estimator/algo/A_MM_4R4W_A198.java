/*
 * Generates and caches candidate 4R4W macros assembled from 2R2W sub-macros that the A_CM_2R2W
 * algorithm supplies. A cache keyed by context runs generation once per context, after an optional
 * config filter, and getMacros first checks the context with the runner's permission test.
 * Generation sweeps bank counts, word splits and padded bit widths, with one pool task per bank
 * count that only builds work closures. Those closures are then dealt round-robin to nt worker
 * tasks, each writing to its own aggregator, diag and worst-property slot by index. The per-worker
 * results are merged only after every worker has finished.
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

public final class A_MM_4R4W_A198   extends AlgoBase<MM_4R4W_A198> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R4W_A198.class);
  /**
   * Logging levels are sampled once at class load, so changing the logger level later does not
   * toggle the debug summaries or trace lines below.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Memoizes the whole generation result per AlgoContext; it is null when the no-argument
   * constructor is used.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R4W_A198>>>> mem;
  /**
   * The 2R2W algorithm looked up from the runner; it supplies every sub-macro combined below and
   * is the dependency listed in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
  
  public A_MM_4R4W_A198() {
    this.mem=null;
    this.A_CM_2R2W_INSTANCE=null;
  }
  
  public A_MM_4R4W_A198(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs only on a cache miss, so a context's generation runs once while its entry
    // stays cached.
    this.mem = this.algoRunner.newCache(
        "A_MM_4R4W_A198", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R4W_A198>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_4R4W_A198>>> load(AlgoContext ax0) {
            AlgoContext ax = ax0;
            // When no config comes back, the context goes to generation unchanged.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              // A rejected context yields an empty map plus ALGO_CONFIG_FILTERED, and that empty
              // result is cached like any other.
              if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              // Generation then uses the config's merged context, although the cache key stays
              // ax0.
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // Set after the cache is built, but the loader first reads it only when invoked later, by
    // which point it is assigned.
    this.A_CM_2R2W_INSTANCE=algoRunner.getAlgoInstance("A_CM_2R2W");

  }
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_4R4W_A198";
    PortCapability pc = PortCapability.portCap("4R4W");
    List<String> tags =  Utils.arrList(new String[]{"RL"});  
    List<String> deps =  Utils.arrList(new String[]{"A_CM_2R2W" });  
    // Three sub-macro types, all of port type 2R2W: the first has role BASE and the other two
    // UNDEFINED, matching the three type levels combined in the generator.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{
        new TypeProps("2R2W", new Roles("BASE")),
        new TypeProps("2R2W", new Roles("UNDEFINED")),
        new TypeProps("2R2W", new Roles("UNDEFINED")),
    });
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  @Override public RV<HashMap<Latency, List<MM_4R4W_A198>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // Any non-empty diag from the permission check short-circuits with an empty map carrying that
    // diag, so disallowed contexts never read or populate the cache.
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    // getUnchecked reports loader failures as an unchecked exception.
    return mem.getUnchecked(ax);
  }


  /**
   * Creates a fresh pool for one generation run; nt is the worker count returned with it and sets
   * how many per-worker slots the inner method allocates.
   */
  private RV<HashMap<Latency, List<MM_4R4W_A198>>> genMacrosByStriding(final AlgoContext ax) {
    Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4R4W_A198>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      // Checked exceptions, such as ExecutionException from a failed task, are rethrown wrapped in
      // a RuntimeException, while runtime exceptions pass through unchanged.
      throw Throwables.propagate(e);
    } finally {
      // The pool goes to shutdownPool on success and failure alike.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_4R4W_A198>>> genMacrosByStriding(
      final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_4R4W_A198> propfn = ax.c.getPropFn((MM_4R4W_A198)null, true);

    final HashMap<Latency, Aggregator<MM_4R4W_A198>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // One aggregator, diag and worst-property slot per worker index, so workers never write a
    // shared map; they are folded into aggr and diag only after all workers finish.
    final List<HashMap<Latency, Aggregator<MM_4R4W_A198>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) { aggrs.add(new HashMap<>()); }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) { diags.add(Diag.NEW_EMPTY()); }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each slot starts at propMaxVal; addToAggr receives the whole list with the worker index, and
    // the slot read at the start of each closure is what the pruning helper gets.
    for (int i = 0; i < nt; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

    List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
    // Futures of the per-bank-count tasks, which only build closures; those closures run later in
    // the worker phase.
    List<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideFuts = Utils.newLinkedList();

    // The loop body runs exactly once and holds the whole stride sweep.
    for (int rep = 0; rep < 1; ++rep) {
      //**STRIDE
      {
        

        // Bank counts are strided from 1 up to bcl.max(0); the strider factory decides which
        // values in that range are visited.
        BankCountStrider bankStrider = new BankCountStrider(1,ax.bcl.max(0));
        RV<List<BankCount>> bankStrides = algoRunner.getStriderFactory().getAllStrides(bankStrider);
        diag._addAll(bankStrides.diag());
        for (BankCount n : bankStrides.rv()) {
          // Tag bits derived from the bank count; they later serve as the bit width of the type3
          // sub-macros.
          Bits p = AlgoUtils.TAG_BITS(n);
          final NumBanks numBanks = new NumBanks(n);
        
    
          // Each count the limit rejects is skipped with one BCL_NEVER_SATISFIED added to the
          // diag.
          if(!ax.bcl.accepts(numBanks)) {
            diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
          }
               // Gate count is 4 × (1535.1794 + 36.50803·D(n) + 60.721119·D(b) + 1.21992·D(n)·D(b)
               // + 0.061526589·D(b)·D(f)), computed once per bank count and shared by every macro
               // built from it; D(n) = 2 with D(b) = D(f) = 0 gives 4 × 1608.19546 = 6432.78184.
               Double gateCount = ArithUtils.mult(4.0,
          ArithUtils.add(
            ArithUtils.add(
              ArithUtils.add(
                ArithUtils.add(
                  1535.1794, 
                  ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                ArithUtils.mult(60.721119, AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
            ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f)))
          );
          
          // One task per accepted bank count; it returns its closures and diag rather than writing
          // the shared lists.
          strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>(){
            @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
              List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();

              


              // Word splits come from n, w and the context's bnkt; wP, the largest entry of each
              // split, sizes the type2 and type3 sub-macros.
              WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());
              for (WordsArray ws : ws_strides.rv()) {
                final Words wP = ws.max();
        
                // Upper bound for the padded bit width, set by the first matching scheme: ECC adds
                // ECC_BITS(b) and then ECC_BITS of that sum; HEC, QEC and OEC add their own bits
                // of b + ECC_BITS(b); parity adds ECC_BITS(b) plus 1; otherwise only ECC_BITS(b)
                // is added.
                final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC()?ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.ECC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasHEC()?ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.HEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasQEC()?ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.QEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasOEC()?ArithUtils.add(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)), AlgoUtils.OEC_BITS(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)))).getValue(): ax.ecc.hasParity()?ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()+1: ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue());
                 RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                for (Bits bP : bP_strides.rv()) {
                  
                  // Each bit stride gets one closure capturing n, ws, bP, p, wP and gateCount; it
                  // runs later with a worker index that selects its output slots.
                  closures.add(new Utils.fn1<Void, Integer>() {
                    @Override public Void invoke(Integer tidx) {
                      HashMap<Latency, Aggregator<MM_4R4W_A198>> aggr = aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);
                      // Running property value across the three types, starting at propZeroVal and
                      // threaded through each pruning call.
                      Object bPVTNow = ax.c.propZeroVal();


        
                      String stride = "";
                      // The stride summary is built only with debug on; otherwise trace lines
                      // below print an empty stride.
                      if (debug) {
                        stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }
                      //**TYPE1
                      int type1Count = 2;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1s = null;
                      { if (type1Count != 0) {
                          // Type1 is requested as macro arrays over the split ws at width bP,
                          // while type2 uses single macros at wP and bP.
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_2R2W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_4R4W_A198.type1_roles));
                          type1s = rv.rv();
                          // With efopt, the map is replaced by the helper's result and bPVTNow by
                          // its returned value, given this worker's worst value and the type
                          // count; later types see the updated running value.
                          if (efopt) {
                            Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1s, type1Count);
                            type1s = p1.first();
                            bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                      } else {
                        final List<MacroArray<MacroLike>> l = Utils.newArrList(1); l.add(null);
                        type1s = Utils.hashMap(Arrays.asList(new Latency[]{Latency.ZERO}), l);
                      } }
                      // An empty type map means no combination can exist, so the closure ends
                      // without adding anything and later types are never requested.
                      if (type1s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type1_s " + type1s.size());
                      //**TYPE2
                      int type2Count = 4;
                      HashMap<Latency, List<MacroLike>> type2s = null;
                      { if (type2Count != 0) {
                          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_4R4W_A198.type2_roles));
                          type2s = rv.rv();
                          if (efopt) {
                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2s, type2Count);
                            type2s = p1.first();
                            bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                      } else {
                        final List<MacroLike> l = Utils.newArrList(1); l.add(null);
                        type2s = Utils.hashMap(Latency.ZERO, l);
                      } }
                      if (type2s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type2_s " + type2s.size());
                      //**TYPE3
                      int type3Count = 4;
                      HashMap<Latency, List<MacroLike>> type3s = null;
                      { if (type3Count != 0) {
                          // Type3 takes the tag bits p as its width instead of bP.
                          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_4R4W_A198.type3_roles));
                          type3s = rv.rv();
                          if (efopt) {
                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3s, type3Count);
                            type3s = p1.first();
                            bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                      } else {
                        final List<MacroLike> l = Utils.newArrList(1); l.add(null);
                        type3s = Utils.hashMap(Latency.ZERO, l);
                      } }
                      if (type3s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type3_s " + type3s.size());
        
                      // Every combination of one type1 array, one type2 and one type3 across all
                      // latency buckets becomes a macro; 2, 3 and 4 candidates give 24 macros.
                      for (List<MacroArray<MacroLike>> type1l : type1s.values()) {
                        for (MacroArray<MacroLike> type1 : type1l) {
                          for (List<MacroLike> type2l : type2s.values()) {
                            for (MacroLike type2 : type2l) {
                              for (List<MacroLike> type3l : type3s.values()) {
                                for (MacroLike type3 : type3l) {
                                  MM_4R4W_A198 m = new MM_4R4W_A198(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount,
                                    type1, type1Count, type2, type2Count, type3, type3Count);
                                  // Writes into this worker's aggregator with its index into
                                  // worstPropVals, so no other worker touches the same map.
                                  addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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
              return RV.of(closures, diag);
            } 
          
          }));
        }
    

      } //Each iter of the loop below corresponds to one STRIDE
    }

    // Futures are drained in submission order and removed as they go; get blocks, and a failed
    // task surfaces here as ExecutionException.
    for (Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideIter = strideFuts.iterator(); strideIter.hasNext();) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = strideIter.next(); strideIter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin: with nt = 3 and 7 closures, worker 0 gets closures 0, 3 and
    // 6, worker 1 gets 1 and 4, worker 2 gets 2 and 5.
    List<List<Utils.fn1<Void,Integer>>> threadClosures = Utils.newArrList(nt); {
      int idx = 0;
      for (int i = 0; i < nt; ++i) { threadClosures.add(new ArrayList<>()); }
      for (Utils.fn1<Void,Integer> c : closures) {
        threadClosures.get(idx).add(c);
        idx = (idx+1)%nt;
      }
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = threadClosures.get(i);
      // Each worker index belongs to exactly one task, which runs its closures in order with that
      // index, so per-index slots are never shared.
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (Utils.fn1<Void,Integer> c : cs) { c.invoke(tidx); }
          return null;
        }
      }));
    }
    // Every worker must finish before merging, or per-worker maps could still be growing.
    for (Iterator<Future<Void>> voidIter = futs.iterator(); voidIter.hasNext();) {
      Future<Void> fut = voidIter.next(); voidIter.remove();
      fut.get();
    }
    
    // Per-worker aggregators are folded into aggr only now, then all worker diags are appended
    // before the result is built.
    for (HashMap<Latency, Aggregator<MM_4R4W_A198>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
