/*
 * Builds candidate MM_2R1W_A74 macros for an AlgoContext and groups them by latency. It steps
 * through bank counts, word arrays and bit widths, and combines two sub-results obtained from the
 * A_CM_2RW algorithm for each step. Results are cached per context, and the cache loader applies
 * the mode's algo config filter before generating anything. Generation runs in two phases on a
 * fresh thread pool. First, one task per bank count builds closures for each (words array, bits)
 * stride. Then those closures are dealt to nt workers, each writing into its own aggregator, diag
 * and worst-property slot chosen by tidx, and these slots are merged at the end.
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

public final class A_MM_2R1W_A74 extends AlgoBase<MM_2R1W_A74> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_A74.class);
  /**
   * Read once when the class loads, so changing the log level later does not switch debug or trace
   * output on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Null when built with the no-argument constructor; otherwise it holds one generated result per
   * AlgoContext.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A74>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  // Instance without cache or dependent algorithm.
  public A_MM_2R1W_A74() {
    mem = null;
    A_CM_2RW_INSTANCE = null;
  }

  public A_MM_2R1W_A74(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2R1W_A74", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_A74>>>>() {
        @Override public RV<HashMap<Latency, List<MM_2R1W_A74>>> load(AlgoContext ax) { 
          // If a config exists and rejects the context, an empty map with ALGO_CONFIG_FILTERED is
          // returned and cached like any other result; an accepted context is replaced by the
          // merged one before generation.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    // Looked up once here and used inside every closure to build both the type1 arrays and the
    // type2 macros.
    A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R1W_A74";
    PortCapability pc = PortCapability.portCap("2R1W");
    List<String> tags = Utils.arrList("XR");
    List<String> deps = Utils.arrList("A_CM_2RW");
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("2RW", new Roles("BASE")), 
      new TypeProps("2RW", new Roles("BASE"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2R1W_A74>>>
  getMacros(AlgoContext ax) {
    // A non-empty permission diag returns an empty map straight away, without consulting or
    // filling the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R1W_A74>>>
  genMacrosByStriding(AlgoContext ax) {
    // Each cache miss gets its own pool; the finally block shuts it down even when generation
    // throws, and checked exceptions are rethrown unchecked through Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R1W_A74>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R1W_A74>>>
  genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;

    Utils.fn1<Object, MM_2R1W_A74> propFn = ax.c.getPropFn((MM_2R1W_A74)null, true);

    // Per-thread state: slot i holds worker i's aggregator map, diag and worst property value
    // (starting at propMaxVal), so workers never write into a shared aggregator.
    HashMap<Latency, Aggregator<MM_2R1W_A74>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<HashMap<Latency, Aggregator<MM_2R1W_A74>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }
    List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    for (int pass = 0; pass < 1; pass++) {
      // Bank counts are strided from 1 to ax.bcl.max(0); any stride that bcl does not accept is
      // skipped and recorded as BCL_NEVER_SATISFIED.
      BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (BankCount n : n_strides.rv()) {
        NumBanks numBanks = new NumBanks(n);
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Computes 2 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b + 0.061526589·b·f); for
        // n=2, b=32, f=0 this gives 2 × 3629.346148 = 7258.692296. It is computed once per bank
        // count and captured by every closure for that count.
        Double gateCount = ArithUtils.mult(Double.valueOf(2.0),
          ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
          ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
          ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));

        // Phase one only collects closures per bank count; no macros are built inside these tasks.
        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() { // Capture all locals! Poor man's lambdas
          @Override public RV<List<Utils.fn1<Void, Integer>>>
          call() {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
        
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (WordsArray ws : ws_strides.rv()) {
              // The largest entry of the words array is the word size used to build the type2
              // macro.
              Words wP = ws.max();
        
              // The bit stride starts from b widened by the first matching protection scheme,
              // checked in the order ECC, HEC, QEC, OEC, then parity; parity adds one bit, so b=32
              // becomes 33.
              BitsStrider bP_s = new BitsStrider(
                ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()
              );
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (Bits bP : bP_strides.rv()) {
                closures.add(new Utils.fn1<Void, Integer>() { // Capture all locals! Poor man's lambdas
                  @Override public Void
                  invoke(Integer tidx) {
        
                    // Only the worker whose index is tidx touches these slots, so they are read
                    // and updated without locking.
                    HashMap<Latency, Aggregator<MM_2R1W_A74>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // Starts at the property's zero value and is carried from type1 pruning into
                    // type2 pruning.
                    Object bPVTNow = ax.c.propZeroVal();
            
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
        
                    int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      // type1 comes back as macro arrays keyed by a list of latencies, built from
                      // the words array ws and bits bP with type1_roles.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2R1W_A74.type1_roles));
                      type1_s = rv.rv();
                      // With efopt on, type1 options are pruned against this thread's worst value,
                      // and the best property value found so far is carried forward.
                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p1.first();
                        bPVTNow = p1.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                      l.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                    }
                    // No usable type1 option means this stride yields no macros, so the closure
                    // returns early.
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                    int type2_n = 1;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // type2 is a single A_CM_2RW macro sized by wP and bP with type2_roles.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R1W_A74.type2_roles));
                      type2_s = rv.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = p1.first();
                        bPVTNow = p1.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> l = Utils.newArrList(1);
                      l.add(null);
                      type2_s = Utils.hashMap(Latency.ZERO, l);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type2_s " + type2_s.size());
                    
                    // Every type1 array is paired with every type2 macro, and each pair becomes
                    // one MM_2R1W_A74 added to this thread's aggregator.
                    for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {

                    for (MacroArray<MacroLike> type1 : type1_l) {

                    for (List<MacroLike> type2_l : type2_s.values()) {

                    for (MacroLike type2 : type2_l) {

                    MM_2R1W_A74 m = new MM_2R1W_A74(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n, type2, type2_n);
                    addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
    }
   
    // Futures are drained in submission order. fut.get rethrows a task failure as
    // ExecutionException, which ends generation. Calling get twice on a finished future returns
    // the same result.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    // Closures are dealt round-robin; with nt=4 and 10 closures, workers 0 and 1 get three each
    // and workers 2 and 3 get two each.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<>());
    }
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs2 = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // The copy gives the callable an effectively final index; each worker passes it to every
      // closure it runs, tying that worker to one set of per-thread slots.
      int tidx = i;
      List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>() {
        @Override public Void
        call() {
          for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }
    // Waiting on every worker before merging ensures no thread is still writing into aggrs or
    // diags.
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread results are merged into the single aggregator, and the diags are combined, only
    // after all workers have finished.
    for (HashMap<Latency, Aggregator<MM_2R1W_A74>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
