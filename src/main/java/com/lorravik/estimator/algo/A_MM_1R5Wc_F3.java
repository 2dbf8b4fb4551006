/*
 * Generates and caches candidate MM_1R5Wc_F3 macros for an AlgoContext by striding over bank
 * counts and padded bit widths. Each candidate is built from macros returned by the A_CM_1RW and
 * A_CM_1R1W algorithms. getMacros checks permission, then reads a Guava cache whose loader applies
 * any mode config and calls genMacrosByStriding. Generation runs in two parallel phases on a
 * private thread pool: one task per bank count builds closures, one per padded width, and the
 * closures are then dealt round-robin to nt workers. Each worker fills only its own per-thread
 * aggregator, Diag and worst-value slot, and these are merged after every future has completed.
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

/**
 * Each candidate combines three child groups: m 1RW macros, m 1R1W macros and 5*m 1R1W macros.
 */
public final class A_MM_1R5Wc_F3 extends AlgoBase<MM_1R5Wc_F3> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R5Wc_F3.class);
  
  /**
   * Log levels are read once at class load, so a later runtime level change does not switch the
   * debug stride summaries or the trace counts on or off.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();
  /**
   * Memoizes generated results per AlgoContext, keyed by the context as passed in, before any
   * config merge.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R5Wc_F3>>>> mem;
  /**
   * These child algorithms supply the component macros combined into each candidate; their names
   * match the deps list in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE, A_CM_1R1W_INSTANCE;
  
  public A_MM_1R5Wc_F3() { this.mem = null; this.A_CM_1RW_INSTANCE = null; this.A_CM_1R1W_INSTANCE = null; }
  
  public A_MM_1R5Wc_F3(AlgoRunner algoRunner) {
    super(algoRunner);
    // On a cache miss, a mode with an AlgoConfig that rejects the context yields an empty map
    // tagged ALGO_CONFIG_FILTERED. Otherwise the context is replaced by the config's merged one
    // before generation.
    mem = this.algoRunner.newCache("A_MM_1R5Wc_F3", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R5Wc_F3>>>>() {
      public RV<HashMap<Latency, List<MM_1R5Wc_F3>>> load(AlgoContext ax) {
        final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax))
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }
  
  /**
   * Describes this algorithm to the runner: port capability "1R5Wc", tag "MT", the two
   * dependencies looked up in the constructor, and the type/role pairs for the BASE, TAG and MT
   * children.
   */
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R5Wc_F3";
    final PortCapability pc = PortCapability.portCap("1R5Wc");
    final List<String> tags = Utils.arrList(new String[]{"MT"});
    final List<String> deps = Utils.arrList(new String[]{"A_CM_1RW", "A_CM_1R1W"});
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{
      new TypeProps("1RW", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("TAG")),
      new TypeProps("1R1W", new Roles("MT"))
    });
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  
  /**
   * A non-empty Diag from isAllowed short-circuits with an empty map carrying that Diag, and that
   * result is not cached; only allowed contexts reach the cache.
   */
  public RV<HashMap<Latency, List<MM_1R5Wc_F3>>> getMacros(AlgoContext ax) {
    final Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    // getUnchecked wraps loader failures in unchecked exceptions, so errors from generation
    // surface here as runtime exceptions.
    return this.mem.getUnchecked(ax);
  }
  
  /**
   * A fresh pool is created per cache miss; nt, its reported thread count, sets how many
   * per-thread slots and worker tasks generation uses.
   */
  private RV<HashMap<Latency, List<MM_1R5Wc_F3>>> genMacrosByStriding(AlgoContext ax) {
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_1R5Wc_F3>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked
      // ones, such as ExecutionException from Future.get, in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      // The pool is passed to shutdownPool on both success and failure.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  /**
   * Phase one turns strides into closures, phase two runs them on nt workers, then the per-thread
   * aggregators are merged by latency.
   */
  private RV<HashMap<Latency, List<MM_1R5Wc_F3>>> genMacrosByStriding(final AlgoContext ax,
      final ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // propFn is handed to addToAggr with every macro; ax.c also supplies propMaxVal as each
    // worker's starting worst value and propZeroVal for each closure.
    final Utils.fn1<Object, MM_1R5Wc_F3> propFn = ax.c.getPropFn((MM_1R5Wc_F3) null, true);
    final HashMap<Latency, Aggregator<MM_1R5Wc_F3>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    /*-- Per-thread aggregators and diagnostics --*/
    final List<HashMap<Latency, Aggregator<MM_1R5Wc_F3>>> aggrs = Utils.newArrList(nt);
    // Slot i is touched only by worker task i, so these maps are filled without locking.
    for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
    
    /*-- what worst value has been seen till now, per-thread --*/
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each closure reads its worker's entry once when it starts; the whole list and the index are
    // passed on to addToAggr.
    for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());
    
    /*-- All closures to run --*/
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    
    /*-- Submit closure generation for each bank count stride --*/
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futures = Utils.newLinkedList();
    // Runs exactly once.
    for (int rep = 0; rep < 1; ++rep) {
      final Bits bv = AlgoUtils.bits(1);
      // Bank counts stride from 1 to ax.bcl.max(0); each accepted count n becomes one phase-one
      // task.
      final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // Per bank count, p comes from AlgoUtils.lg of n+1, wP from ArithUtils.ceil(w, n), and m =
        // n+5. For example, n = 3 gives m = 8, so each candidate has 8, 8 and 40 child macros.
        final Bits p = AlgoUtils.bits(AlgoUtils.lg(ArithUtils.add(n, 1)));
        final Words wP = ArithUtils.ceil(w, n);
        final BankCount m = ArithUtils.add(n, 5);
        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
        // A count rejected by the bank count limits records BCL_NEVER_SATISFIED and submits no
        // task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        
        // Fixed per stride and computed outside the task: 1.3 times a sum of a constant and terms
        // in n, b, n·b and b·f, each converted by AlgoUtils.D.
        final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
        
        /*-- Parallel generate macros for each per-bank aspect dimension --*/
        futures.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          // Runs on the pool and touches only its own list and Diag, so these tasks can finish in
          // any order.
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> localClosures = Utils.newArrList();
            final Diag localDiag = Diag.NEW_EMPTY();
        
        // The starting width is b plus the extra bits of the first scheme ax.ecc reports, checked
        // in the order ECC, HEC, QEC, OEC, then parity, which adds one bit. For example, parity
        // alone with b = 32 starts at 33.
        final BitsStrider bP_s = new BitsStrider(/*-- Bit width including ECC/parity bits --*/
            (ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
            (ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : 
            (ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : 
            (ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : 
            (ax.ecc.hasParity() ? b.getValue()+1 : b.getValue()))))));
        // Each strided width bP becomes one closure; no macros are built until phase two.
        final RV<List<Bits>> bP_strides = A_MM_1R5Wc_F3.this.algoRunner.getStriderFactory().getAllStrides(bP_s);
        localDiag._addAll(bP_strides.diag());
        for (final Bits bP : bP_strides.rv()) {
          
          /*-- Create a closure per-stride configuration --*/
          localClosures.add(new Utils.fn1<Void, Integer>() {
            // tidx selects this worker's aggregator, Diag and worst value, so it must be the index
            // of the task running the closure.
            public Void invoke(final Integer tidx) {
              final HashMap<Latency, Aggregator<MM_1R5Wc_F3>> aggrForThread = aggrs.get(tidx);
              final Diag threadDiag = diags.get(tidx);
              final Object worstPropVal = worstPropVals.get(tidx);
              // bpvtNow is threaded through each pruning call below, so pruning of a later child
              // group sees the value returned for the earlier ones.
              Object bpvtNow = ax.c.propZeroVal();
              
              String stride = "";
              if (debug) {
                stride = Utils.summaries(f, w, b, n, bP, p, wP, m, bv, numBanks, gateCount).toString();
                L.debug("Generating one stride for params: "+stride);
              }
              
              /*-- Generate child type lists --*/
              final int type1_n = m.intValue();
              HashMap<Latency, List<MacroLike>> type1_s = null;
              if (type1_n != 0) {
              RV<HashMap<Latency, List<MacroLike>>> rv;
              rv = A_MM_1R5Wc_F3.this.A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R5Wc_F3.type1_roles));
              type1_s = rv.rv();
              if (efopt) {
                final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type1_s, type1_n);
                type1_s = pair.first();
                bpvtNow = pair.second(); }
              threadDiag._addAll(rv.diag());
              } else {
              // A zero count yields a single null entry at Latency.ZERO, so the nested loops below
              // still run once for that group.
              final List<MacroLike> l = Utils.newArrList(1); l.add(null);
              type1_s = Utils.hashMap(Latency.ZERO, l);
              }
              // An empty child map means no combination exists for this stride, so the closure
              // returns without adding anything.
              if (type1_s.size() == 0) { if (trace) { L.trace("Constructed 0 new macros for stride "+stride); }
                return null;
              }
              if (trace) L.trace("Constructed type1_s "+type1_s.size());
        
              final int type2_n = m.intValue();
              HashMap<Latency, List<MacroLike>> type2_s = null;
              if (type2_n != 0) {
              RV<HashMap<Latency, List<MacroLike>>> rv;
              // Type2 children are 1R1W macros of width p rather than bP.
              rv = A_MM_1R5Wc_F3.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R5Wc_F3.type2_roles));
              type2_s = rv.rv();
              if (efopt) {
                final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type2_s, type2_n);
                type2_s = pair.first();
                bpvtNow = pair.second(); }
              threadDiag._addAll(rv.diag());
              } else {
              final List<MacroLike> l = Utils.newArrList(1); l.add(null);
              type2_s = Utils.hashMap(Latency.ZERO, l);
              }
              if (type2_s.size() == 0) { if (trace) { L.trace("Constructed 0 new macros for stride "+stride); }
                return null;
              }
              if (trace) L.trace("Constructed type2_s "+type2_s.size());
        
              // Type3 needs five times as many children as each other group, each a 1R1W macro of
              // width bv, from AlgoUtils.bits(1).
              final int type3_n = m.intValue() * 5;
              HashMap<Latency, List<MacroLike>> type3_s = null;
              if (type3_n != 0) {
              RV<HashMap<Latency, List<MacroLike>>> rv;
              rv = A_MM_1R5Wc_F3.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bv, MM_1R5Wc_F3.type3_roles));
              type3_s = rv.rv();
              if (efopt) {
                final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type3_s, type3_n);
                type3_s = pair.first();
                bpvtNow = pair.second(); }
              threadDiag._addAll(rv.diag());
              } else {
              final List<MacroLike> l = Utils.newArrList(1); l.add(null);
              type3_s = Utils.hashMap(Latency.ZERO, l);
              }
              if (type3_s.size() == 0) { if (trace) { L.trace("Constructed 0 new macros for stride "+stride); }
                return null;
              }
              if (trace) L.trace("Constructed type3_s "+type3_s.size());
              
              /*-- Actual macro generation --*/
              for (final List<MacroLike> type1_l : type1_s.values()) { for (final MacroLike type1 : type1_l) {
              for (final List<MacroLike> type2_l : type2_s.values()) { for (final MacroLike type2 : type2_l) {
              for (final List<MacroLike> type3_l : type3_s.values()) { for (final MacroLike type3 : type3_l) {
                final MM_1R5Wc_F3 macro = new MM_1R5Wc_F3(A_MM_1R5Wc_F3.this.algoRunner, ax, f, w, b, n, bP, p, wP, m, bv, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                // addToAggr receives the whole worstPropVals list, but each worker passes only its
                // own index.
                AlgoBase.addToAggr(ax, aggrForThread, macro, propFn, worstPropVals, tidx);
            }}}}}}
              return null;}});
        }
        
        return RV.of(localClosures, localDiag); }}));
      }
    }
    
    // Futures are drained in submission order; a failed task makes get throw ExecutionException,
    // which aborts generation.
    final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futures.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      // Calling get twice on a completed future returns the same stored result both times.
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    /*-- Assign each closure to one thread --*/
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Closures are dealt round-robin. With nt = 4 and 10 closures, worker 0 gets closures 0, 4 and
    // 8, worker 1 gets 1, 5 and 9, and workers 2 and 3 get two each.
    int k = 0;
    for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<>());
    for (final Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = ((k + 1) % nt);
    }
    
    /*-- Run each thread's closures in parallel --*/
    final List<Future<Void>> futs = Utils.newLinkedList();
    // One task is submitted per index, so each tidx and its per-thread slots are used by exactly
    // one task.
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (final Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null; }}));
    }
    
    // Every worker must finish before merging, because the per-thread maps are read next on this
    // thread.
    final Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      final Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    
    /*-- Aggregate all generated macros in one hashmap --*/
    for (final HashMap<Latency, Aggregator<MM_1R5Wc_F3>> a : aggrs) {
      AlgoBase.addToAggr(ax, aggr, a);
    }
    
    for (final Diag d : diags) diag._addAll(d);
    // aggrsToRes turns the merged aggregators and combined diagnostics into the result that the
    // cache stores.
    return aggrsToRes(aggr, diag);
  }
}
