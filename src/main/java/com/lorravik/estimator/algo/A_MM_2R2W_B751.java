package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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
import static com.lorravik.estimator.algo.AlgoRunnerUtils.createNewThreadPoolExecutor;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

public final class A_MM_2R2W_B751 extends AlgoBase<MM_2R2W_B751> {

  private static final Logger         L = LoggerFactory.getLogger(A_MM_2R2W_B751.class);
  /**
   * Log levels are read once at class load. Changing the level at runtime does not affect these
   * flags.
   */
  private static final boolean        trace = L.isTraceEnabled();
  private static final boolean        debug = L.isDebugEnabled();

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_B751>>>> mem;
  private final AlgoBase<MacroLike>   A_CM_2R2W_INSTANCE;
  
  public A_MM_2R2W_B751() {
    super();
    // Both fields stay null here. Only the AlgoRunner constructor sets up the cache and the
    // A_CM_2R2W dependency.
    mem = null;
    A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_2R2W_B751(final AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_2R2W_B751",
                                   false,
                                   new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_2R2W_B751>>>>(){
                                     @Override
                                     public RV<HashMap<Latency, List<MM_2R2W_B751>>> load(AlgoContext ax) {
                                       // ModeConfig can change the algo context
                                       final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                       if(ac != null) {
                                         if(!ac.algoContextOk(ax)) {
                                           // A filtered context is cached as an empty result
                                           // carrying ALGO_CONFIG_FILTERED, so it is not
                                           // recomputed on later lookups.
                                           return RV.of(new HashMap<Latency, List<MM_2R2W_B751>>(),
                                                        Diag.of(Msg.ALGO_CONFIG_FILTERED));
                                         }
                                         // Generation runs on the merged context, but the cache
                                         // entry stays keyed by the caller's original context.
                                         ax = ac.mergedAlgoContext(ax);
                                       }
                                       return genMacrosByStriding(ax);
                                     }
                                   });
    // A_CM_2R2W is listed in deps in algoProps, and its instance is fetched once here for reuse by
    // every stride.
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_2R2W_B751";
    final PortCapability pc = PortCapability.portCap("2R2W");
    final List<String> tags = arrList("BASE");
    final List<String> deps = arrList("A_CM_2R2W");
    final List<TypeProps> typeProps =
      arrList(new TypeProps("2R2W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2R2W_B751>>> getMacros(AlgoContext ax) {
    // Is this algo allowed to run in this context ?
    final Diag allowed = algoRunner.isAllowed(ax, this);
    // The permission check runs before the cache lookup, so disallowed results are never stored in
    // the cache.
    if(!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2R2W_B751>>(), allowed);
    return mem.getUnchecked(ax);
  }

  // Constructs macros by striding over ax.b in all possible ways
  @SuppressWarnings("unchecked")
  private RV<HashMap<Latency, List<MM_2R2W_B751>>> genMacrosByStriding(final AlgoContext ax) {
    final Pair<ExecutorService, Integer> pair = createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_2R2W_B751>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      // The cache loader cannot throw checked exceptions, so they are rethrown unchecked.
      throw Throwables.propagate(e);
    } finally {
      // A fresh pool is created per call and is always shut down, including when generation
      // throws.
      shutdownPool(es);
    }
  }

  @SuppressWarnings("unchecked")
  private RV<HashMap<Latency, List<MM_2R2W_B751>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt)
      throws Exception 
  {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // Property function used to rank the generated macros
    final fn1<Object, MM_2R2W_B751> propFn = ax.c.getPropFn((MM_2R2W_B751) null, true);

    // ---- algo-specific data structure for aggregation ----
    final HashMap<Latency, Aggregator<MM_2R2W_B751>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // ---- Aggregation data structures used by threads ----
    final List<HashMap<Latency, Aggregator<MM_2R2W_B751>>> aggrs = newArrList(nt);
    // One aggregator, diag and worst value are kept per thread index, with nt entries each.
    for(int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_B751>>());
    final List<Diag> diags = newArrList(nt);
    for(int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    // To optimize things a bit. Reject a macro that doesn't beat this
    final List<Object> worstPropVals = newArrList(nt);
    // Each slot's worst value starts at the property maximum, so the first macro always beats it.
    for(int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    // ---- Closures to run on each thread ----
    // Argument to this closure is the index of the thread it's called on
    final List<fn1<Void, Integer>> closures = newArrList();

    // ----
    // At a high level, two dimensions for concurrency
    // 1. Striding over b in parallel
    // 2. Each stride yields a closure, which is pushed onto one of the thread's queue.
    //    Later the threads are run in parallel consuming these closures

    // A. Concurrent striding of b.
    // Note: No hazard concerning aggr etc. data structures because each thread
    // has its own strides
    final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = newLinkedList();
    // Single-iteration loop
    for(int rep = 0; rep < 1; rep++) {
      final Words wP = ceil(w, 1); 
      final NumBanks numBanks = new NumBanks(1);
      // This algo only builds single-bank macros. If the bank-count limit rejects one bank, no
      // strides are submitted, and the result is empty with BCL_NEVER_SATISFIED.
      if(!ax.bcl.accepts(numBanks)) {
        diag._add(Msg.BCL_NEVER_SATISFIED);
      } else {
        // Bits widened by the extra bits of the configured error correction
        final BitsStrider bP_s = new BitsStrider(   (ax.ecc.hasECC()  ? add(b, ECC_BITS(b)).getValue()
                                                 :  ax.ecc.hasHEC()  ? add(b, HEC_BITS(b)).getValue()
                                                 :  ax.ecc.hasQEC()  ? add(b, QEC_BITS(b)).getValue()
                                                 :  ax.ecc.hasOEC()  ? add(b, OEC_BITS(b)).getValue()
                                                 :  ax.ecc.hasParity() ? b.getValue() + 1
                                                 : b.getValue()) );
        final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
        diag._addAll(bP_strides.diag());
        // B. Striding of b
        for(final Bits bP : bP_strides.rv()) {
          // Gate count is 2000 per extra bit added by the stride. For example, b = 64 and bP = 72
          // gives 2000 * 8 = 16000.
          final Double gateCount = mult(Double.valueOf(2000.0), sub(D(bP), D(b)));
          // ----
          // Parallelizable
          strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>(){
            @Override public RV<List<fn1<Void, Integer>>> call() {
              // C. Concurrent evaluation of each stride.
              final List<fn1<Void, Integer>> localClosures = newArrList();
              final Diag diag = Diag.NEW_EMPTY();
              localClosures.add(new fn1<Void, Integer>() {
                @Override public Void invoke(final Integer tidx) {
                  // Each slot index is handled by exactly one submitted task, which runs its
                  // closures in sequence. So the per-slot aggregator, diag and worst value are
                  // never touched by two threads at once.
                  final HashMap<Latency, Aggregator<MM_2R2W_B751>> aggr = aggrs.get(tidx);
                  final Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  // none seen so far, so set to zero
                  Object bPVTNow = ax.c.propZeroVal();

                  // ----
                  String stride = "";
                  // The stride summary is built only when debug is on. Otherwise the trace message
                  // below logs an empty stride string.
                  if(debug) {
                    stride = summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }
                  // Number of type1 instances
                  final int type1_n = 1;
                  // Temporary buckets to hold the macros generated by each of these base types
                  HashMap<Latency, List<MacroLike>> type1_s;
                  if(type1_n != 0) {
                    // Note: Call to down the line A_XX and not to self.
                    final RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R2W_B751.type1_roles));
                    type1_s = rv.rv();
                    // With efopt, candidate types that cannot beat the slot's worst value are
                    // dropped before composing, and the best value seen is carried forward.
                    if(efopt) {
                      final Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                            type1_s, type1_n);
                      type1_s = p1.first();
                      bPVTNow = p1.second();
                    }
                    diag._addAll(rv.diag());
                  } else {
                    // Base-case, so only single instances
                    // These ones have latency zero.
                    final List<MacroLike> l = newArrList(1);
                    l.add(null);
                    type1_s = hashMap(Latency.ZERO, l);
                  }
                  // If the dependency returned no macros for this stride, the closure ends without
                  // touching any aggregator.
                  if(type1_s.size() == 0) {
                    if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                    return null;
                  }
                  if(trace) L.trace("Constructed type1_s " + type1_s.size());

                  // ---- Compose ----
                  // Top-level partitioning style has only one level. So compose just once.
                  // Put them in aggr whenever possible.
                  for(final List<MacroLike> type1_l : type1_s.values()) {
                    // Compose again for each top-level base-case type
                    for(final MacroLike type1 : type1_l) {
                      final MM_2R2W_B751 m =
                          new MM_2R2W_B751(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
                      addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                    } // End type1_l.each
                  } // End type1_s.each
                  return null;
                }
              });
              return RV.of(localClosures, diag);
            } } ) ); } } }

    final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while(iter.hasNext()) {
      // Futures are drained in submission order, so the closure list keeps stride order whatever
      // order the tasks finish in. Each drained future is removed so the finished results can be
      // released.
      final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // D. Partition the computed closures among different threads, round-robin
    final List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    { int k = 0;
      for(int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
      // Closures are dealt round-robin across thread slots. For example, 5 closures with nt = 2 go
      // to slot 0 as closures 0, 2 and 4, and to slot 1 as closures 1 and 3.
      for(final fn1<Void, Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % nt; } }

    // E. Parallelize the per-thread closures
    final List<Future<Void>> futs = newLinkedList();
    for(int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>(){
        @Override public Void call() {
          for(fn1<Void, Integer> c : cs) c.invoke(tidx);
          return null;
        } } ) ); }
    // End E.

    final Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      // get() rethrows a failed task as an ExecutionException. The outer catch propagates it, and
      // the pool is still shut down.
      final Future<Void> fut = iter1.next(); iter1.remove(); fut.get();
    }

    // Per-thread aggregators are merged only after every task future has returned. This keeps the
    // merge free of concurrent writers.
    for(final HashMap<Latency, Aggregator<MM_2R2W_B751>> a : aggrs)  addToAggr(ax, aggr, a);
    // Add all the diags too
    for(Diag d : diags) diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
