/*
 * Enumerates candidate MM_2RW_B740 macros by striding over bank counts and widened bit widths,
 * building each candidate from component macros returned by the A_CM_2RW algorithm. Results are
 * cached per AlgoContext, and the cache loader first applies any mode-specific AlgoConfig filter.
 * Generation runs in two parallel phases on a private thread pool. First, one task per accepted
 * bank count builds closures, one per bit-width stride. Those closures are then dealt round-robin
 * to nt workers. Each worker writes only to its own aggregator, diagnostic and worst-property
 * slot, chosen by thread index, and the slots are merged after every worker finishes.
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
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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
import static com.lorravik.estimator.algo.MM_2RW_B740.type1_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;
import static com.lorravik.estimator.common.PortCapability.portCap;

public final class A_MM_2RW_B740 extends AlgoBase<MM_2RW_B740> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_B740.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Null only when the no-arg constructor is used; getMacros reads this cache, so it needs the
   * AlgoRunner constructor.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_B740>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  
  public A_MM_2RW_B740() { mem = null; A_CM_2RW_INSTANCE=null; }
  public A_MM_2RW_B740(AlgoRunner algoRunner) {
    super(algoRunner);
    // A context rejected by its AlgoConfig yields an empty map tagged ALGO_CONFIG_FILTERED instead
    // of an exception.
    mem = this.algoRunner.newCache("A_MM_2RW_B740", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2RW_B740>>>>() {
        @Override public RV<HashMap<Latency,List<MM_2RW_B740>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency,List<MM_2RW_B740>>(), Diag.of(ALGO_CONFIG_FILTERED));
            // The merged context, not the one passed in, drives striding, while the cache key
            // stays the original context.
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        } });
    // Resolved after the cache is built; the closures read this field only when generation runs,
    // after construction.
    A_CM_2RW_INSTANCE=algoRunner.getAlgoInstance("A_CM_2RW");
  }
 
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2RW_B740";
    PortCapability pc = portCap("2RW");
    List<String> tags = arrList("BASE");
    // This dependency matches the A_CM_2RW instance fetched in the constructor and queried for
    // component macros.
    List<String> deps = arrList("A_CM_2RW");
    List<TypeProps> typeProps = arrList(new TypeProps("2RW", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  @Override public RV<HashMap<Latency,List<MM_2RW_B740>>> getMacros(AlgoContext ax) {
    // Any diagnostic from isAllowed returns an empty map carrying it, so a disallowed context
    // never reaches the cache loader.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency,List<MM_2RW_B740>>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency,List<MM_2RW_B740>>> genMacrosByStriding(AlgoContext ax) {
    // Each call gets a fresh pool, which is shut down in finally even when generation throws;
    // checked exceptions from Future.get are rethrown unchecked by Throwables.propagate.
    Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second().intValue();
    try {
      RV<HashMap<Latency,List<MM_2RW_B740>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } 
    catch (Exception e) { throw Throwables.propagate(e); }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency,List<MM_2RW_B740>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) 
      throws Exception {
    final Frequency f = ax.f;
    final Words w     = ax.w;
    final Bits b      = ax.b;
    final boolean efOpt = ax.efopt;
    // The null argument, cast to MM_2RW_B740, only selects the overload; propFn is then handed to
    // addToAggr with every candidate.
    final fn1<Object, MM_2RW_B740> propFn = ax.c.getPropFn((MM_2RW_B740)null, true);
    final HashMap<Latency,Aggregator<MM_2RW_B740>> aggr = newHashMap();
    final Diag diag=NEW_EMPTY();

    // These lists hold one slot per worker, indexed 0 to nt-1; a closure touches only the slot of
    // the index it is invoked with, so these HashMaps are never shared between threads.
    final List<HashMap<Latency,Aggregator<MM_2RW_B740>>> aggrs = newArrList(nt); for (int i =0; i <nt; i++) { aggrs.add(new HashMap<Latency,Aggregator<MM_2RW_B740>>()); }
    final List<Diag> diags = newArrList(nt); for (int i=0; i<nt; i++) { diags.add(Diag.NEW_EMPTY()); }
    // Each thread's worst property value starts at propMaxVal.
    final List<Object> worstPropVals = newArrList(nt); for (int i=0; i<nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }
    final List<fn1<Void,Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> subFuts = newLinkedList();

    for (int rep =0; rep<1; rep++) {
      // Bank counts are strided from 1 up to ax.bcl.max(0); each stride is still checked against
      // bcl.accepts below.
      BankCountStrider n_s = new BankCountStrider(1,ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // wP, derived by ceil from w and n, is the word count requested from A_CM_2RW for each
        // bank.
        final Words wP = ceil(w, n);
        final NumBanks numBanks = new NumBanks(n);
        if (!ax.bcl.accepts(numBanks)) { diag._add(BCL_NEVER_SATISFIED); continue; }
        // Phase one: each bank count becomes its own task that only builds closures and generates
        // no macros yet.
        Future<RV<List<fn1<Void,Integer>>>> fut = es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() { 
            @Override public RV<List<fn1<Void,Integer>>> call() { 
              List<fn1<Void,Integer>> closures = newArrList();
              Diag diag = NEW_EMPTY();
              // data width widened by the error-correction bits in use
              BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? add(b, ECC_BITS(b)).getValue() : 
                                                 ax.ecc.hasHEC() ? add(b, HEC_BITS(b)).getValue() : 
                                                 ax.ecc.hasQEC() ? add(b, QEC_BITS(b)).getValue() : 
                                                 ax.ecc.hasOEC() ? add(b, OEC_BITS(b)).getValue() : 
                                                 ax.ecc.hasParity() ? b.getValue() + 1 : 
                                                 b.getValue());
              // The chain picks the first scheme that applies, in the order ECC, HEC, QEC, OEC,
              // parity; parity adds one bit, so b = 64 starts the strides at 65.
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP : bP_strides.rv()) {
                // gateCount scales with the widening beyond the requested width: bP = 72 and b =
                // 64 give 2000 × 8 = 16000.
                final Double gateCount = mult(2000d, sub(D(bP), D(b)));
                closures.add(new fn1<Void,Integer>(){ @Override public Void invoke(Integer threadIdx) {
                  HashMap<Latency,Aggregator<MM_2RW_B740>> aggr = aggrs.get(threadIdx);
                  Diag diag = diags.get(threadIdx);
                  Object worstPropVal = worstPropVals.get(threadIdx);
                  Object bPVTNow = ax.c.propZeroVal();
                  String stride = "";
                  if (debug) {
                    stride = summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: "+stride);
                  }
                  // When type1_n is 0, a single null component at Latency.ZERO stands in, so the
                  // loop below still builds one macro.
                  HashMap<Latency,List<MacroLike>> type1_s=null; 
                  {
                    int type1_n = n.intValue() * 1;
                    if (type1_n != 0) {
                      // Components are requested at the per-bank word count wP and the widened
                      // width bP, with type1_roles.
                      RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, type1_roles));
                      type1_s = rv.rv();
                      // With efOpt, component types judged worse against this thread's
                      // worstPropVal are dropped before any macro is constructed.
                      if (efOpt) { Pair<HashMap<Latency,List<MacroLike>>,Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); type1_s = p.first(); bPVTNow = p.second();} 
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> list = newArrList(1); list.add(null);
                      type1_s = hashMap(Latency.ZERO, list);
                    }
                  }
                    // An empty component map means this stride yields no macros.
                    if ((0==type1_s.size())) { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    if (trace) { L.trace("Constructed type1_s "+type1_s.size()); }
                    for (List<MacroLike> type1_l : type1_s.values()) 
                    for (MacroLike type1 : type1_l) { 
                      MM_2RW_B740 m = new MM_2RW_B740(algoRunner, ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, n.intValue() * 1);
                      // addToAggr receives the whole worstPropVals list plus threadIdx, so it can
                      // update this thread's slot.
                      addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx); 
                    }
                  return null;
                }});
              }
              return RV.of(closures, diag);
            } });
        subFuts.add(fut);
      }
    }
    // Futures are awaited in submission order, so closures are gathered in bank-count order no
    // matter which task finished first; a task's exception surfaces here from get.
    for (Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = subFuts.iterator(); iter.hasNext(); ) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt); int k=0;
    for (int i=0; i<nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    // Round-robin dealing: with 5 closures and nt = 2, thread 0 runs closures 0, 2 and 4, and
    // thread 1 runs 1 and 3.
    for (fn1<Void,Integer> c : closures) lClosures.get(k++ % nt).add(c);
    List<Future<Void>> futs = newLinkedList();
    for (int i=0; i<nt; i++) { 
      final int tidx = i; final List<fn1<Void,Integer>> cs = lClosures.get(i);
      // Phase two: each worker runs its closures one after another with its fixed index tidx,
      // which keeps the per-thread slots unshared.
      futs.add(es.submit(new Callable<Void>() { public Void call() {
          for (fn1<Void,Integer> c : cs) c.invoke(tidx);
          return null;
      } }));
    }
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      // get blocks until the worker is done and rethrows its failure, so the merge below never
      // sees partly filled slots.
      fut.get();
    }
    
    // Per-thread aggregators fold into the single aggr only after all workers finish; their
    // diagnostics follow.
    for (HashMap<Latency,Aggregator<MM_2RW_B740>> a : aggrs) addToAggr(ax, aggr, a);
    for (Diag d : diags) { diag._addAll(d); }
    return aggrsToRes(aggr, diag);     
  }
  
}
