/*
 * Builds and caches the MM_1R1W_A23 candidates for an algorithm context, keyed by latency, by
 * striding over bank counts, per-bank word arrays and padded bit widths. Each candidate combines
 * one macro array from A_CM_1RW with two 1R1W macros from A_CM_1R1W. Generation runs in two phases
 * on a fresh thread pool. First, one task per bank count builds closures without running them.
 * Then the closures are dealt round-robin to nt workers, each writing only into its own
 * aggregator, diag and worst-value slot, and the slots are merged once all workers finish.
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

public final class A_MM_1R1W_A23 extends AlgoBase<MM_1R1W_A23> {
  private static final Logger LOG = LoggerFactory.getLogger(A_MM_1R1W_A23.class);
  private static final boolean trace = LOG.isTraceEnabled();
  private static final boolean debug = LOG.isDebugEnabled();

  /**
   * Per-context memo of generated results; the key is the context as passed in, even when the
   * loader generates from a config-merged copy.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A23>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and both sub-algorithm handles null, so of the methods here only algoProps
   * works on an instance built this way.
   */
  public A_MM_1R1W_A23() {
    this.mem = null;
    this.A_CM_1RW_INSTANCE = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1W_A23(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_1R1W_A23", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A23>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_1R1W_A23>>> load(AlgoContext ax) {
          // A null config means the context is used unchanged; a config that rejects the context
          // yields an empty map tagged ALGO_CONFIG_FILTERED instead of any generation.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a,ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }
    );

    // Names match the deps list in algoProps; these are the sub-algorithms queried for every
    // stride.
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  protected AlgoProps algoProps() {
    String name = "A_MM_1R1W_A23";
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.arrList("DL");
    List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");

    // One 1RW entry with role BASE followed by two 1R1W entries, lining up with the single
    // A_CM_1RW lookup and the two A_CM_1R1W lookups done per stride.
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1RW", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency, List<MM_1R1W_A23>>> getMacros(final AlgoContext ax) {
    // The permission check comes before the cache, so a disallowed context gets an empty map with
    // the reason and never creates a cache entry.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return this.mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1W_A23>>> genMacrosByStriding(final AlgoContext ax) {
    // A pool is made per generation call and shut down in finally, even when generation throws;
    // Throwables.propagate lets the checked exceptions from Future.get leave the cache loader.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_A23>>> ret = genMacrosByStriding(ax,es,nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1W_A23>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_1R1W_A23> propFn = ax.c.getPropFn((MM_1R1W_A23)null,true);
    final HashMap<Latency, Aggregator<MM_1R1W_A23>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();
    // Per-thread slots indexed by worker number let the workers aggregate without sharing maps;
    // each worst value starts at the cost model's maximum.
    final List<HashMap<Latency, Aggregator<MM_1R1W_A23>>> aggrs = Utils.newArrList(nt);
    for (int i=0; i < nt; i++) { aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A23>>()); }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i=0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i=0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }
    List<fn1<Void,Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> futs = Utils.newLinkedList();
    for (int pass = 0; pass < 1; pass++) {
    
      // Bank counts stride from 1 up to the context's bank-count limit.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(n);
      
        // Counts the limit rejects are skipped and recorded in diag rather than failing the run.
        if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
      
        // Gate estimate 1.3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
        // 0.061526589·b·f) on the numeric values; for n=2, b=8, f=100 the sum is 2162.7044 and the
        // result about 2811.52.
        final Double gateCount = ArithUtils.mult(1.3,ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,ArithUtils.mult(36.50803,AlgoUtils.D(n))),ArithUtils.mult(60.721119,AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));
        // Each task only enumerates word-array and bit strides for its bank count and returns
        // closures, so the sub-algorithm lookups all run later in the second phase.
        futs.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
          public RV<List<fn1<Void,Integer>>> call() {
            List<fn1<Void,Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws : ws_strides.rv()) {
              // The largest word count in the array is the depth used for both 1R1W lookups.
              final Words wP = ws.max();
              // The bit stride starts at the data width plus check bits for the first enabled
              // mode, tested in the order ECC, HEC, QEC, OEC, or plus one for parity, so b=32 with
              // parity starts at 33.
              BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue():ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue():ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue():ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue():ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP : bP_strides.rv()) {
                // One closure per (n, ws, bP) combination; it receives the worker index when run.
                closures.add(new fn1<Void,Integer>() {
                  public Void invoke(Integer tidx) {
                    final HashMap<Latency, Aggregator<MM_1R1W_A23>> aggr = aggrs.get(tidx);
                    final Diag diag = diags.get(tidx);
                    final Object worstPropVal = worstPropVals.get(tidx);
                    // Starts at the cost model's zero and is carried through the three pruning
                    // calls, so later pruning sees the value built up by earlier ones.
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f,w,b,n,ws,bP,p,wP,numBanks,gateCount).toString();
                      LOG.debug("Generating one stride for params: " + stride);
                    }
                    int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      // The 1RW macro arrays are sized by the word array ws and the padded width
                      // bP.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_1R1W_A23.type1_roles));
                      type1_s = rv.rv();
                      // With efopt, candidates that cannot beat this worker's worst value are
                      // removed and the best achievable value so far is returned.
                      if (efopt) {
                        Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
                        type1_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                      list.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                    }
                    // An empty set means no macro can be formed for this stride, so the remaining
                    // lookups are skipped.
                    if (type1_s.size() == 0) { 
                      if (trace) { LOG.trace("Constructed 0 new macros for stride " + stride); }
                      return null;
                    }
                    if (trace) { LOG.trace("Constructed type1_s " + type1_s.size()); }
                    int type2_n = 2;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // This lookup uses the tag width p derived from the bank count instead of
                      // the data width.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,p,MM_1R1W_A23.type2_roles));
                      type2_s = rv.rv();
                      if (efopt) {
                        Pair<HashMap<Latency,List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
                        type2_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type2_s = Utils.hashMap(Latency.ZERO, list);
                    }
                    if (type2_s.size() == 0) { 
                      if (trace) { LOG.trace("Constructed 0 new macros for stride " + stride); }
                      return null;
                    }
                    if (trace) { LOG.trace("Constructed type2_s " + type2_s.size()); }
                    int type3_n = 1;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      // Same depth wP as type2 but with the padded data width bP.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,bP,MM_1R1W_A23.type3_roles));
                      type3_s = rv.rv();
                      if (efopt) {
                        Pair<HashMap<Latency,List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type3_s,type3_n);
                        type3_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type3_s = Utils.hashMap(Latency.ZERO, list);
                    }
                    if (type3_s.size() == 0) { 
                      if (trace) { LOG.trace("Constructed 0 new macros for stride " + stride); }
                      return null;
                    }
                    if (trace) { LOG.trace("Constructed type3_s " + type3_s.size()); }

                    // Full cartesian product across all latency buckets: 3 arrays, 2 and 4 macros
                    // give 24 candidates.
                    for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) for (MacroArray<MacroLike> type1 : type1_l) {
                    for (List<MacroLike> type2_l : type2_s.values()) for (MacroLike type2 : type2_l) {
                    for (List<MacroLike> type3_l : type3_s.values()) for (MacroLike type3 : type3_l) {
                      MM_1R1W_A23 macro = new MM_1R1W_A23(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                      // The macro goes only into this worker's aggregator, and the worst value is
                      // looked up by tidx.
                      addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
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
    // Waits for the tasks in submission order; removal frees each future once read, and a task
    // failure surfaces from get.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    for(int i=0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void,Integer>>());
    }
    // Deals closures round-robin, e.g. with nt=4 closure 5 goes to worker 1, spreading strides of
    // different bank counts across workers.
    for(int k = 0; k < closures.size(); k++) {
      lClosures.get(k%nt).add(closures.get(k));
    }
    List<Future<Void>> futs2 = Utils.newLinkedList();
    for(int i=0; i < nt; i++) {
       // Each worker runs its list in sequence with a fixed index, so no two threads ever touch
       // the same slot.
       final int tidx = i;
       List<fn1<Void,Integer>> cs = lClosures.get(i);
       futs2.add(es.submit(new Callable<Void>() {
         public Void call() {
           for(fn1<Void,Integer> c : cs) { c.invoke(tidx); }
           return null;
         }
      }));
    }
    // Every worker must finish before merging, since the per-thread maps are not synchronized.
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();  // Should we have got application-exception, it will be thrown here.
    }
    // The merge happens on the calling thread after all workers are done, combining per-thread
    // results into one aggregator.
    for (HashMap<Latency, Aggregator<MM_1R1W_A23>> a : aggrs) {
      addToAggr(ax,aggr,a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    // The merged aggregators and every collected diag become the latency-keyed result stored in
    // the cache.
    return aggrsToRes(aggr,diag);
  }

}
