/*
 * Generates MM_2R3W_B782 macros for an AlgoContext by trying one outer bank count, enumerating
 * padded bit widths from a BitsStrider, and building one macro for each A_CM_2R3W macro found at
 * each width. Results are memoised per context in a cache whose loader first applies any mode
 * config filter, and getMacros runs the runner's permission check before it reaches the cache.
 * Generation runs in two phases on a fresh thread pool. First, stride tasks produce closures. Then
 * the closures are dealt round-robin to nt thread slots, each slot owning its own aggregator, Diag
 * and worst property value, and the slots are merged into one result.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_2R3W_B782 extends AlgoBase<MM_2R3W_B782> {
  private final static Logger L = LoggerFactory.getLogger(A_MM_2R3W_B782.class);
  /**
   * Log levels are read once when the class loads, so trace and debug output follows the level set
   * at that time.
   */
  private final static boolean trace = L.isTraceEnabled();
  private final static boolean debug = L.isDebugEnabled();
  // internal state
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R3W_B782>>>> mem;
  /**
   * Macro generator for A_CM_2R3W, looked up from the runner; it supplies the type1 component of
   * every macro built here and matches the dependency declared in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_2R3W_INSTANCE;
  // information about the algorithm
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2R3W_B782";
    PortCapability pc = PortCapability.portCap("2R3W");
    List<String> tags = Utils.arrList("BASE");
    List<String> deps = Utils.arrList("A_CM_2R3W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R3W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  /**
   * Leaves the cache and the A_CM_2R3W instance null; algoProps is the one member that needs
   * neither.
   */
  public A_MM_2R3W_B782() {
    this.mem = null;
    this.A_CM_2R3W_INSTANCE = null;
  }
  public A_MM_2R3W_B782(AlgoRunner algoRunner) {
    super(algoRunner);
    // Results are cached per AlgoContext, so equal contexts share one computed result, including
    // the empty filtered result produced below.
    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R3W_B782>>>>newCache("A_MM_2R3W_B782", false, 
    new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R3W_B782>>>>() {
      @Override public RV<HashMap<Latency, List<MM_2R3W_B782>>> load(AlgoContext ax) {
        // apply algo config if any
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A config that rejects the context yields an empty map carrying ALGO_CONFIG_FILTERED,
          // and nothing is generated; otherwise the config's settings are merged into the context
          // used for generation.
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency, List<MM_2R3W_B782>>(), 
                         Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    this.A_CM_2R3W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2R3W");
  }
  @Override public RV<HashMap<Latency, List<MM_2R3W_B782>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // Any diagnostic from the runner's permission check means the algorithm is not allowed for
    // this context; the empty map carries that Diag and the cache is not touched.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_2R3W_B782>>(), allowed);
    } else {
      return mem.getUnchecked(ax);
    }
  }
  private RV<HashMap<Latency, List<MM_2R3W_B782>>> genMacrosByStriding(AlgoContext ax) {
    // Each call builds its own pool and shuts it down in the finally block, even when generation
    // fails; checked exceptions, including those from Future.get, are rethrown unchecked through
    // Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2R3W_B782>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  private RV<HashMap<Latency, List<MM_2R3W_B782>>> genMacrosByStriding(AlgoContext ax,
      ExecutorService es, int nt) throws Exception {
    // high levels
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    Utils.fn1<Object, MM_2R3W_B782> propFn = ax.c.<MM_2R3W_B782>getPropFn(null, true);
    
    // aggregate variables from all threads
    HashMap<Latency, Aggregator<MM_2R3W_B782>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // thread specific aggr
    List<HashMap<Latency, Aggregator<MM_2R3W_B782>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
    List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    List<Object> worstPropVals = Utils.newArrList(nt);
    // Each slot's worst value starts at propMaxVal, while bPVTNow in each closure starts at
    // propZeroVal.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
    // threaded closures
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    // stride part 1
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
    
    // number of outer banks
    int oNMin = 1;
    // Only one outer bank count is tried, so the loop body runs once with oN = 1.
    int oNMax = 1;
    int oN = oNMin;
    while (true) {
      if (oN > oNMax) break;
      Words wP = ArithUtils.ceil(w, oN);
      NumBanks numBanks = new NumBanks(oN);
      // A bank count rejected by the context's bcl records BCL_NEVER_SATISFIED and moves to the
      // next count without enumerating strides.
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        oN++;
        continue;
      }
      // The base width for striding is b plus check bits, taken from the first scheme that applies
      // in the order ECC, HEC, QEC, OEC, parity. Parity adds exactly one bit, so b = 32 gives 33,
      // and with no scheme the width stays b.
      BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC()     
                        ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                        : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() 
                        : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() 
                        : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() 
                        : ax.ecc.hasParity() ? b.getValue() + 1
                        : b.getValue());
      RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
      diag._addAll(bPStrides.diag());
      for (final Bits bP : bPStrides.rv()) {
        // gateCount is 2000 times AlgoUtils.D(bP) minus AlgoUtils.D(b); it is computed once per
        // stride and shared by every macro built from that stride.
        Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
        // Phase one: each stride becomes a pool task that only wraps the real work in a closure,
        // so no A_CM_2R3W macros are fetched until the closures run in phase two.
        strideFuts.add(es.<RV<List<Utils.fn1<Void, Integer>>>>submit(
        new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
        @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
          // temporary variables
          List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
          final Diag diag = Diag.NEW_EMPTY();
          closures.add(new Utils.fn1<Void, Integer>() {
          // Runs in phase two with the slot index of the task executing it, which selects the
          // aggregator, Diag and worst property value this closure works against.
          @Override public Void invoke(Integer tidx) {
            HashMap<Latency, Aggregator<MM_2R3W_B782>> aggr = aggrs.get(tidx);
            Diag diag = diags.get(tidx);
            Object worstPropVal = worstPropVals.get(tidx);
            Object bPVTNow = ax.c.propZeroVal();
            // debug
            String stride = "";
            if (debug) {
              stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
              L.debug("Generating one stride for params: " + stride);
            }
            int type1N = 1;
            HashMap<Latency, List<MacroLike>> type1_s = null;
            if (type1N != 0) {
              // Fetches A_CM_2R3W macros sized for the per-bank words wP and the stride width bP,
              // with the type1 roles of MM_2R3W_B782.
              RV<HashMap<Latency, List<MacroLike>>> type1_s_rv = 
                  A_CM_2R3W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R3W_B782.type1_roles));
              type1_s = type1_s_rv.rv();
              // remove worse types and bestPropVal, worstPropVal
              if (efopt) {
                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p = 
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1N);
                type1_s = p.first(); bPVTNow = p.second();
              }
              diag._addAll(type1_s_rv.diag());
            } else {
              List<MacroLike> type1_peth1_s = Utils.newArrList(1);  type1_peth1_s.add(null);
              type1_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, type1_peth1_s);
            }
            // No A_CM_2R3W macros for this stride means nothing to build, so the closure ends
            // without touching the aggregator.
            if (type1_s.size() == 0) {
              if (trace) L.trace("Constructed 0 new macros for stride " + stride);
              return null;
            }
            if (trace) L.trace("Constructed type1_s " + type1_s.size());
            for (List<MacroLike> type1_l : type1_s.values()) {
            for (MacroLike type1 : type1_l){
              // creates the macro and adds it to the thread's aggregator
              MM_2R3W_B782 m = new MM_2R3W_B782(algoRunner, ax, f,  w,  b,  bP,
                                       wP, numBanks,  gateCount,  type1, type1N);
              // Passes the whole worstPropVals list together with tidx, so the helper receives
              // this slot's position among the per-slot values.
              AlgoBase.<MM_2R3W_B782>addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
            }
            }
            return null;
          }});
          return RV.of(closures, diag);
        }
      }));
      }
      oN++;
    }
    // collect closures from stride futures
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideIter = strideFuts.iterator();
    while (strideIter.hasNext()) {
      // Future.get blocks until the stride task has finished and rethrows its failure wrapped in
      // ExecutionException; the second get on the next line returns the same completed result.
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = strideIter.next();
      strideIter.remove();
      closures.addAll(fut.get().rv())  ;
      diag._addAll(fut.get().diag());
    }
    // now split closures into threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    // Closures are dealt round-robin: with 5 closures and nt = 2, slot 0 gets closures 0, 2 and 4,
    // and slot 1 gets closures 1 and 3.
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1)%nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.<Void>submit(new Callable<Void>() {
      @Override public Void call() {
        // Each task runs its slot's closures one after another with its fixed tidx.
        for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
        return null;
      }}));
    }
    // wait for closures to finish
    Iterator<Future<Void>> futsIter = futs.iterator();
    // All slot tasks must finish before merging, because merging reads the per-slot aggregators
    // and Diags those tasks write.
    while (futsIter.hasNext()) {
      Future<Void> fut = futsIter.next();
      futsIter.remove();
      // wait till the execution has finished
      fut.get();
    }
    // combine aggregators
    for (HashMap<Latency, Aggregator<MM_2R3W_B782>> strideAggr : aggrs) {
      // Per-slot aggregators are merged into the final one only after every task has completed.
      addToAggr(ax, aggr, strideAggr);
    }
    // combine diags
    for (Diag d : diags) diag._addAll(d);
    // aggrsToRes turns the merged aggregator and combined Diag into the latency-keyed macro lists
    // that the cache stores.
    return aggrsToRes(aggr, diag);
  }
}
