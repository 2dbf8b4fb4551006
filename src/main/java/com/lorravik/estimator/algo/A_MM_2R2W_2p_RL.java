/*
 * Generates candidate 2R2W memory macros by enumerating bank counts, word layouts and bit widths,
 * and builds each candidate from 1R1W sub-macros supplied by the A_CM_1R1W algorithm. getMacros
 * checks that the context is allowed and then asks a per-context cache. The cache loader applies
 * mode-config filtering and merging before striding. Striding runs on a private thread pool in two
 * phases: tasks per outer bank count first build closures for every (n, word layout, bit width)
 * combination, then the closures are dealt round-robin to nt workers. Each worker writes to its
 * own aggregator and diag slot by thread index, and these are merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

public final class A_MM_2R2W_2p_RL extends AlgoBase<MM_2R2W_2p_RL> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_2p_RL.class);
  /**
   * Both log-level flags are read once when the class loads, so changing the logger level later
   * does not turn tracing or debug summaries on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's AlgoContext, so repeated requests for the same context reuse one
   * striding run; the value maps each latency to its candidates, together with the diagnostics.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_2p_RL>>>> mem;
  /**
   * Source of every 1R1W sub-macro (2D arrays, 1D arrays and single macros) that a candidate is
   * built from.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the 1R1W dependency unset, so only methods that touch neither, such as
   * algoProps, can be used on an instance made this way.
   */
  public A_MM_2R2W_2p_RL() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  
  public A_MM_2R2W_2p_RL(final AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader looks up a config by mode, a and rdepth. If a config exists and rejects the
    // context, it returns an empty map with ALGO_CONFIG_FILTERED and skips striding. Otherwise it
    // strides the merged context, while the entry stays cached under the original key.
    mem = this.algoRunner.newCache(this.getClass().getSimpleName(), false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_2p_RL>>>>() {
          @Override public RV<HashMap<Latency, List<MM_2R2W_2p_RL>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) 
                return RV.of(new HashMap<Latency, List<MM_2R2W_2p_RL>>(), 
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // Set after the cache is built; this is fine because the loader only runs on the first
    // getUnchecked call, by which point the field is assigned.
    this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  @Override 
  protected AlgoProps algoProps() {
    String name = this.getClass().getSimpleName();
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = arrList("RL");
    List<String> deps = arrList("A_CM_1R1W");
    // Four 1R1W type slots are declared: the first two with BASE roles and the last two with
    // UNDEFINED roles.
    List<TypeProps> typeProps = arrList(
        new TypeProps("1R1W", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED"))
        );
                     
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  @Override public RV<HashMap<Latency, List<MM_2R2W_2p_RL>>> getMacros(AlgoContext ax) {
    // A non-empty diag means the context is not allowed. The empty result is returned without
    // touching the cache, so disallowed contexts are never stored.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2R2W_2p_RL>>(), allowed);
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_2R2W_2p_RL>>> genMacrosByStriding(AlgoContext ax) {
    // Each cache load gets its own pool of nt threads. The finally block shuts that pool down even
    // when striding throws, and Throwables.propagate rethrows runtime exceptions as they are and
    // wraps checked ones, such as ExecutionException from a failed task.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();      
    int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_2R2W_2p_RL>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_2R2W_2p_RL>>> genMacrosByStriding(
      final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // The property function from the cost model is passed to every addToAggr call to rank
    // candidates.
    final Utils.fn1<Object, MM_2R2W_2p_RL> propFn = ax.c.getPropFn((MM_2R2W_2p_RL) null, true);
    HashMap<Latency, Aggregator<MM_2R2W_2p_RL>> aggr = newHashMap();

    final Diag diag = Diag.NEW_EMPTY();
    // The per-thread slots are indexed by worker number 0..nt-1, so workers never share a mutable
    // aggregator, diag or worst value while running.
    final List<HashMap<Latency, Aggregator<MM_2R2W_2p_RL>>> threadAggrs = newArrList(nt);
    for (int i = 0; i < nt; i++) threadAggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_2p_RL>>());
    final List<Diag> threadDiags = newArrList(nt);
    for (int i = 0; i < nt; i++) threadDiags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = newArrList(nt);
    // Each worker's worst-property bound starts at the model's maximum value, so early efopt
    // pruning rejects nothing on that basis.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
    
    final List<Utils.fn1<Void, Integer>> closures = newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> closureFuts = newLinkedList();

    // With the bound at 1, the loop body runs exactly once.
    for (int pass = 0; pass < 1; pass++) {
      // The outer bank count m ranges from 1 up to the limit's maximum at index 0. The inner count
      // n below uses index 1.
      final BankCountStrider mStrider = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> mStrides = algoRunner.getStriderFactory().getAllStrides(mStrider);
      diag._addAll(mStrides.diag());
      for (final BankCount m : mStrides.rv()) {
        // These tasks only enumerate strides and package closures; no sub-macro is requested and
        // no candidate is built until the closures run in the second phase.
        closureFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override public RV<List<Utils.fn1<Void, Integer>>> call() {

            final List<Utils.fn1<Void, Integer>> localClosures = newArrList();
            final Diag localDiag = Diag.NEW_EMPTY();

            final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(1));
            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            localDiag._addAll(nStrides.diag());
            for (final BankCount n : nStrides.rv()) {

              // The tag width depends only on n, so every layout and bit width under the same n
              // shares one tag width.
              final Bits p = AlgoUtils.TAG_BITS(n);
              final NumBanks numBanks = new NumBanks(new BankCount[]{ArithUtils.mult(m, n)});
              // The total bank count is m times n, for example m=2 and n=4 give 8. A total the
              // limit rejects records BCL_NEVER_SATISFIED and skips that n entirely.
              if (!ax.bcl.accepts(numBanks)) {localDiag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;}
              // Computes 2·(1535.1794 + 36.50803·m·n + 60.721119·b + 1.21992·m·n·b +
              // 0.061526589·b·f). For example, m=n=1 with b=f=0 gives 2·1571.68743 = 3143.37486.
              final Double gateCount = ArithUtils.mult(2.0d, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794d, ArithUtils.mult(ArithUtils.mult(36.50803d, AlgoUtils.D(m)), AlgoUtils.D(n))), ArithUtils.mult(60.721119d, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(ArithUtils.mult(1.21992d, AlgoUtils.D(m)), AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589d, AlgoUtils.D(b)), AlgoUtils.D(f))));

              final Words2DArrayStrider wsStrider = new Words2DArrayStrider(m, n, w, ax.bnkt);
              final RV<List<Words2DArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
              localDiag._addAll(wsStrides.diag());
              for (final Words2DArray ws : wsStrides.rv()) {

                // From the m×n layout this takes the largest cell, the per-column and per-row
                // maxima, and the sum of the row maxima. These size the 2D array, the 1D array and
                // the two single-macro types.
                final Words wPP = ws.max();
                final WordsArray wc = ws.cols_max();
                final WordsArray wr = ws.rows_max();
                final Words wPPP = wr.sum();
              
                // The starting data width is b plus check bits for the first enabled scheme, in
                // the order ECC, HEC, QEC, OEC, then one parity bit, else plain b. Only one scheme
                // is ever added, even if several flags are set.
                final BitsStrider bPStrider = new BitsStrider(
                            ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                            : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                            : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                            : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                            : ax.ecc.hasParity() ? b.getValue()+1
                            : b.getValue()
                    );
                final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                localDiag._addAll(bPStrides.diag());
                for (final Bits bP : bPStrides.rv()) {
                  // Each closure captures one complete stride and runs later on a worker, which
                  // passes its thread index to select that worker's slots.
                  localClosures.add(new Utils.fn1<Void, Integer>() {
                    @Override public Void invoke(Integer tidx) {
                      
                      final HashMap<Latency, Aggregator<MM_2R2W_2p_RL>> threadAggr = threadAggrs.get(tidx);
                      final Diag threadDiag = threadDiags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);
                      // Under efopt this running value collects the best property contribution of
                      // each type as it is pruned. Later types are then pruned against the sum so
                      // far.
                      Object bPVTNow = ax.c.propZeroVal();
                        
                      // The summary string is only built when debug is enabled; otherwise trace
                      // messages show an empty stride.
                      String stride = "";
                      if (debug) {
                        stride = Utils.summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks, gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }

                      // type1_s = 1R1W 2D array
                      final int type1_n = 1;
                      HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
                      if (type1_n != 0) {
                        // The 2D sub-array is sized by the full word layout ws at width bP.
                        RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2R2W_2p_RL.type1_roles));
                        type1_s = rv.rv();
                        // Drops options that cannot beat the worker's current worst bound and
                        // returns the pruned map along with the updated running value.
                        if (efopt) {Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); type1_s = p1.first(); bPVTNow = p1.second();};
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<Macro2DArray<MacroLike>> list = newArrList(1);
                        list.add(null);
                        type1_s = hashMap(Arrays.asList(Latency.ZERO), list);
                      }
                      // An empty map means no usable 1R1W option for this type. The closure
                      // returns without any candidate and without requesting the remaining types.
                      if (type1_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type1_s " + type1_s.size());

                      // type2_s = 1R1W 1D array
                      final int type2_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                      if (type2_n != 0) {
                        // The 1D sub-array is sized by the per-column maxima wc.
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_2R2W_2p_RL.type2_roles));
                        type2_s = rv.rv();
                        if (efopt) {Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n); type2_s = p1.first(); bPVTNow = p1.second();};
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<MacroArray<MacroLike>> list = newArrList(1);
                        list.add(null);
                        type2_s = hashMap(Arrays.asList(Latency.ZERO), list);
                      }
                      if (type2_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type2_s " + type2_s.size());
                      
                      // type3_s = 1R1W 0D
                      final int type3_n = 8;
                      HashMap<Latency, List<MacroLike>> type3_s = null;
                      if (type3_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, bP, MM_2R2W_2p_RL.type3_roles));
                        type3_s = rv.rv();
                        if (efopt) {Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n); type3_s = p1.first(); bPVTNow = p1.second();};
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<MacroLike> list = newArrList(1);
                        list.add(null);
                        type3_s = hashMap(Latency.ZERO, list);
                      }
                      if (type3_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type3_s " + type3_s.size());

                      // type4_s = 1R1W 0D holding the tag bits
                      final int type4_n = 8;
                      HashMap<Latency, List<MacroLike>> type4_s = null;
                      if (type4_n != 0) {
                        // Same word depth as type 3 but with the tag width p instead of the data
                        // width.
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, p, MM_2R2W_2p_RL.type4_roles));
                        type4_s = rv.rv();
                        if (efopt) {Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n); type4_s = p1.first(); bPVTNow = p1.second();};
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<MacroLike> list = newArrList(1);
                        list.add(null);
                        type4_s = hashMap(Latency.ZERO, list);
                      }
                      if (type4_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type4_s " + type4_s.size());

                      // Builds one candidate for every combination of options across the four
                      // types, so the count is the product of all list sizes. For example, 2, 1, 3
                      // and 1 options give 6 candidates.
                      for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) { for (Macro2DArray<MacroLike> type1 : type1_l) {
                      for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) { for (MacroArray<MacroLike> type2 : type2_l) {
                      for (List<MacroLike> type3_l : type3_s.values()) { for (MacroLike type3 : type3_l) {
                      for (List<MacroLike> type4_l : type4_s.values()) { for (MacroLike type4 : type4_l) {
                      final MM_2R2W_2p_RL mm = new MM_2R2W_2p_RL(algoRunner, ax, f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks, gateCount, 
                          type1, type1_n,
                          type2, type2_n,
                          type3, type3_n,
                          type4, type4_n
                          );
                      // Receives the whole worst-value list and the worker index, so only this
                      // worker's slot is consulted for its candidates.
                      addToAggr(ax, threadAggr, mm, propFn, worstPropVals, tidx);
                      }}
                      }}
                      }}
                      }}

                      return null;
                    }
                  });
                }

              }
            }
            return RV.of(localClosures, localDiag);
          }
        }));
      }
    }
    // Futures are drained in submission order. get rethrows any task failure as
    // ExecutionException, which aborts the whole run, and a second get on a completed future
    // returns the same result.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = closureFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // load balance
    List<List<Utils.fn1<Void, Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c); k = (k+1)%nt;
    }

    List<Future<Void>> futs = newLinkedList()    ;
    // Each worker runs its list sequentially with a fixed index, so two closures using the same
    // per-thread slots never run at the same time.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
                          @Override public Void call() {
                            for (Utils.fn1<Void, Integer> c : cs)
                              c.invoke(tidx);
                            return null;
                          }
                        }));
    }

    // Every worker must finish before the per-thread maps are read below; a worker failure
    // propagates here through get.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // The per-worker results are merged only after all workers have stopped, then converted
    // together with the combined diagnostics into the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_2R2W_2p_RL>> threadAggr : threadAggrs) addToAggr(ax, aggr, threadAggr);
    for (Diag threadDiag : threadDiags) diag._addAll(threadDiag);
    return aggrsToRes(aggr, diag);
  }

}
