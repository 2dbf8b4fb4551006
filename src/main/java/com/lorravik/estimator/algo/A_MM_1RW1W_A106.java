/*
 * Generates candidate MM_1RW1W_A106 macro designs for a request context by striding over bank
 * counts, per-bank word splits and padded bit widths, and composing each candidate from one 1RW
 * macro array and 1R1W macros taken from two other algorithms. getMacros checks permission, then
 * reads through a cache whose loader applies any mode config and calls genMacrosByStriding.
 * Generation runs in two phases on a private thread pool: one task per bank count builds closures,
 * one per (words array, bit width) stride, and then the closures are dealt round-robin to nThreads
 * tasks. Each task writes only to its own aggregator, diagnostic and worst-value slot, chosen by
 * thread index, and these slots are merged at the end.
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

public final class A_MM_1RW1W_A106 extends AlgoBase<MM_1RW1W_A106> {
 private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1W_A106.class);
 private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();
 /**
  * Memoizes each generation result by AlgoContext, so a repeated context skips the whole striding
  * run; filtered results are cached too.
  */
 private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1RW1W_A106>>>> mem;
 /**
  * Sub-algorithms that supply the 1RW macro arrays and the 1R1W macros combined in each candidate.
  */
 private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE, A_CM_1R1W_INSTANCE;
 /**
  * Leaves the cache and both sub-algorithm references null; only the runner-taking constructor
  * wires them.
  */
 public A_MM_1RW1W_A106() { super(); mem = null; A_CM_1RW_INSTANCE = null; A_CM_1R1W_INSTANCE = null; }
 public A_MM_1RW1W_A106(final AlgoRunner algoRunner) {
  super(algoRunner);
  mem = this.algoRunner.newCache(A_MM_1RW1W_A106.class.getSimpleName(),false,
    new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1RW1W_A106>>>>(){
     @Override
     public RV<HashMap<Latency,List<MM_1RW1W_A106>>> load(AlgoContext ax) {
      // A mode config, when present, may reject the context outright or merge its own settings
      // into it before generation.
      final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
      if(ac != null) {
	if(!ac.algoContextOk(ax)) { return RV.of(new HashMap<Latency,List<MM_1RW1W_A106>>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));    }
	ax = ac.mergedAlgoContext(ax);
      }
      return genMacrosByStriding(ax);
     } });
  // Looked up by name, matching the deps declared in algoProps.
  A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
  A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
 }
 @Override protected AlgoProps algoProps() {
  String name = A_MM_1RW1W_A106.class.getSimpleName();
  PortCapability pc = PortCapability.portCap("1RW1W");
  boolean isConcrete = true;
  List<String> tags = Utils.arrList(new String[]{"DL"});
  List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
  // Three entries, one per sub-macro type: the 1RW base array and the two 1R1W types built in the
  // closures.
  List<TypeProps> typeProps = Utils.arrList(
   new TypeProps("1RW", new Roles("BASE")),
   new TypeProps("1R1W", new Roles("UNDEFINED")),
   new TypeProps("1R1W", new Roles("UNDEFINED")));
  return new AlgoProps(name,pc,isConcrete,tags,deps,typeProps);
 }
 @Override
 public RV<HashMap<Latency,List<MM_1RW1W_A106>>> getMacros(final AlgoContext ax) {
  final Diag allowed = algoRunner.isAllowed(ax,this);
  // A disallowed context returns an empty map with the reason, without touching the cache.
  if(!allowed.hasNothing()) { return RV.of(new HashMap<Latency,List<MM_1RW1W_A106>>(),allowed); }
  return mem.getUnchecked(ax);
 }
 private RV<HashMap<Latency,List<MM_1RW1W_A106>>> genMacrosByStriding(final AlgoContext ctx) {
  // Each run gets its own pool, shut down in finally so threads are released even when generation
  // throws.
  Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
  ExecutorService es = pair.first();
  int nThreads = pair.second();
  try {
   RV<HashMap<Latency,List<MM_1RW1W_A106>>> ret = genMacrosByStriding(ctx,es, nThreads);
   return ret;
  } catch(Exception e) { throw Throwables.propagate(e); }
  finally { AlgoRunnerUtils.shutdownPool(es); }
 }
 private RV<HashMap<Latency,List<MM_1RW1W_A106>>> genMacrosByStriding(
   final AlgoContext ctx, ExecutorService pool, int nThreads)
   throws Exception {
  final Frequency f = ctx.f;
  final Words w = ctx.w;
  final Bits b = ctx.b;
  final boolean efOpt = ctx.efopt;
  // Property function used by addToAggr to rank candidates.
  final Utils.fn1<Object,MM_1RW1W_A106> propFn = ctx.c.getPropFn((MM_1RW1W_A106) null,true);
  HashMap<Latency,Aggregator<MM_1RW1W_A106>> aggr = Utils.newHashMap();
  Diag diag = Diag.NEW_EMPTY();
  // One aggregator, one Diag and one worst-property value per thread index, so worker tasks never
  // share a map and need no locking.
  List<HashMap<Latency,Aggregator<MM_1RW1W_A106>>> aggrs = Utils.newArrList(nThreads);
  for(int i = 0; i < nThreads; ++i) { aggrs.add(new HashMap()); }
  List<Diag> diags = Utils.newArrList(nThreads);
  for(int i = 0; i < nThreads; ++i) { diags.add(Diag.NEW_EMPTY()); }
  List<Object> worstPropVals = Utils.newArrList(nThreads);
  // Each slot starts at the metric's maximum value.
  for(int i = 0; i < nThreads; ++i) { worstPropVals.add(ctx.c.propMaxVal()); }
  final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
  List<Future<RV<List<Utils.fn1<Void,Integer>>>>> rvFuts = Utils.newLinkedList();
  // Runs exactly once.
  for(int __aidx = 0; __aidx < 1; ++__aidx) {
   // Strides bank counts from 1 to the bank-count limit's maximum.
   BankCountStrider n_s = new BankCountStrider(1,ctx.bcl.max(0));
   RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
   diag._addAll(n_strides.diag());
   for(final BankCount n: n_strides.rv()) {
    final Bits p = AlgoUtils.TAG_BITS(n);
    final NumBanks numBanks = new NumBanks(new BankCount[]{n});
    // Bank counts the limit rejects are recorded in diag and skipped before any task is submitted.
    if(!ctx.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
    // fitted gate-count model in banks, bits and frequency
    final Double gateCount = ArithUtils.mult(1.3,
      ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
      1535.1794,ArithUtils.mult(36.50803,AlgoUtils.D(n))),
      ArithUtils.mult(60.721119,AlgoUtils.D(b))),
      ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),
      ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));
    // Phase one: this task only enumerates strides and returns closures; no macros are built here.
    rvFuts.add(pool.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>(){
     @Override public RV<List<Utils.fn1<Void,Integer>>> call() {
      List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
      Diag diag = Diag.NEW_EMPTY();
      WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ctx.bnkt);
      RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
      diag._addAll(ws_strides.diag());
      for(final WordsArray ws: ws_strides.rv()) {
       // The largest per-bank word count sizes the 1R1W types; the 1RW type takes the whole array.
       final Words wP = ws.max();
       // Width is widened by the first protection mode found in the order ECC, HEC, QEC, OEC,
       // parity; parity adds one bit, so b=32 strides from 33.
       BitsStrider bP_s = new BitsStrider((ctx.ecc.hasECC()?(ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()):
	ctx.ecc.hasHEC()?(ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()):
	ctx.ecc.hasQEC()?(ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()):
	ctx.ecc.hasOEC()?(ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()):
	ctx.ecc.hasParity()?(b.getValue() + 1):
	b.getValue()));
       RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
       diag._addAll(bP_strides.diag());
       for(final Bits bP: bP_strides.rv()) {
	closures.add(new Utils.fn1<Void,Integer>(){
	 @Override public Void invoke(Integer tIdx) {
	  // tIdx selects this thread's own slots; the same closure can run under any index.
	  HashMap<Latency,Aggregator<MM_1RW1W_A106>> aggr = (HashMap)aggrs.get(tIdx);
	  Diag diag = diags.get(tIdx);
	  Object worstPropVal = worstPropVals.get(tIdx);
	  // Starts at the zero value and is threaded through each pruning call in turn, so later types
	  // are pruned against the best value reached so far.
	  Object bpvtNow = ctx.c.propZeroVal();
	  String stride = "";
	  if(debug) {
	   stride = Utils.summaries(f,w,b,n,ws,bP,p,wP,numBanks,gateCount).toString();
	   L.debug("Generating one stride for params: " + stride);
	  }
	  final int type1_n=1;
	  HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
	  if(type1_n != 0) {
	   RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
	    A_CM_1RW_INSTANCE.getMacroArrays(
	     ctx.assocFWB_A_CM(f,ws,bP,MM_1RW1W_A106.type1_roles));
	   type1_s = rv.rv();
	   // With efopt set, candidate types that cannot beat the current worst value are dropped
	   // before combining.
	   if(efOpt) {
	    Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 =
	     removeWorserTypesNCalcBestPropVal(
	      ctx.c,bpvtNow,worstPropVal,
	      type1_s,type1_n);
	    type1_s = p1.first();
	    bpvtNow = p1.second();
	   }
	   diag._addAll(rv.diag());
	  } else {
	   List<MacroArray<MacroLike>> list = Utils.newArrList(1);
	   list.add(null);
	   type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),list);
	  }
	  // With no usable type1 candidates no combination exists, so the stride ends before querying
	  // the 1R1W algorithm.
	  if(type1_s.size() == 0) {
	   if(trace) { L.trace("Constructed 0 new macros for stride " + stride); }
	   return null;
	  }
	  if(trace) { L.trace("Constructed type1_s " + type1_s.size()); }
	  final int type2_n=1;
	  HashMap<Latency,List<MacroLike>> type2_s = null;
	  if(type2_n != 0) {
	   RV<HashMap<Latency,List<MacroLike>>> rv =
	    A_CM_1R1W_INSTANCE.getMacros(
	     ctx.assocFWB_A_CM(f,wP,bP,MM_1RW1W_A106.type2_roles));
	   type2_s = rv.rv();
	   if(efOpt) {
	    Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 =
	     removeWorserTypesNCalcBestPropVal(
	      ctx.c,bpvtNow,worstPropVal,
	      type2_s,type2_n);
	    type2_s = p1.first();
	    bpvtNow = p1.second();
	   }
	   diag._addAll(rv.diag());
	  } else {
	   List<MacroLike> list = Utils.newArrList(1);
	   list.add(null);
	   type2_s = Utils.hashMap(Latency.ZERO,list);
	  }
	  if(type2_s.size() == 0) {
	   if(trace) { L.trace("Constructed 0 new macros for stride " + stride); }
	   return null;
	  }
	  if(trace) { L.trace("Constructed type2_s " + type2_s.size()); }
	  // Two type3 macros go into each design; the count is passed to both pruning and the
	  // constructor.
	  final int type3_n=2;
	  HashMap<Latency,List<MacroLike>> type3_s = null;
	  if(type3_n != 0) {
	   RV<HashMap<Latency,List<MacroLike>>> rv =
	    A_CM_1R1W_INSTANCE.getMacros(
	     ctx.assocFWB_A_CM(f,wP,p,MM_1RW1W_A106.type3_roles));
	   type3_s = rv.rv();
	   if(efOpt) {
	    Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 =
	     removeWorserTypesNCalcBestPropVal(
	      ctx.c,bpvtNow,worstPropVal,
	      type3_s,type3_n);
	    type3_s = p1.first();
	    bpvtNow = p1.second();
	   }
	   diag._addAll(rv.diag());
	  } else {
	   List<MacroLike> list = Utils.newArrList(1);
	   list.add(null);
	   type3_s = Utils.hashMap(Latency.ZERO,list);
	  }
	  if(type3_s.size() == 0) {
	   if(trace) { L.trace("Constructed 0 new macros for stride " + stride); }
	   return null;
	  }
	  if(trace) { L.trace("Constructed type3_s " + type3_s.size()); }
	  // Cartesian product of all surviving candidates: 2 type1 arrays, 3 type2 and 1 type3 give 6
	  // designs.
	  for(List<MacroArray<MacroLike>> type1_l: type1_s.values()) for(MacroArray<MacroLike> type1: type1_l) {
	   for(List<MacroLike> type2_l: type2_s.values()) for(MacroLike type2: type2_l) {
	    for(List<MacroLike> type3_l: type3_s.values()) for(MacroLike type3: type3_l) {
	     MM_1RW1W_A106 m = new MM_1RW1W_A106(A_MM_1RW1W_A106.this.algoRunner,ctx,
	      f, w, b, n, ws, bP,
	      p, wP, numBanks, gateCount,
	      type1, type1_n, type2, type2_n, type3, type3_n);
	     // Adds the design to this thread's aggregator, using this thread's worst-value slot.
	     AlgoBase.addToAggr(ctx,aggr,m,propFn,worstPropVals,tIdx);
	    }
	   }
	  }
	  return null;
	 }});
       }
      }
      // Stride diagnostics travel back with the closures and are merged in the caller.
      return RV.of(closures,diag);
     }
    }));
   }
  }
  Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = rvFuts.iterator();
  while(iter.hasNext()) {
   Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
   // Removing each future once read drops the references as results are consumed; an
   // ExecutionException from get propagates and fails the whole run.
   iter.remove();
   closures.addAll(fut.get().rv());
   diag._addAll(fut.get().diag());
  }
  List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nThreads);
  int k = 0;
  for(int i=0; i<nThreads; ++i) { lClosures.add(new ArrayList()); }
  // Round-robin dealing: 5 closures over 2 threads gives thread 0 closures 0, 2, 4 and thread 1
  // closures 1 and 3.
  for(Utils.fn1<Void,Integer> c: closures) { lClosures.get(k).add(c); k = (k+1) % nThreads; }
  List<Future<Void>> futs = Utils.newLinkedList();
  // Phase two: each task receives a distinct index, so exactly one task writes each per-thread
  // slot.
  for(int i=0; i<nThreads; ++i) {
   final int tidx = i;
   final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
   futs.add(pool.submit(new Callable<Void>() {
    @Override public Void call() {
     for(Utils.fn1<Void,Integer> c: cs) { c.invoke(tidx); }
     return null;
    } }));
  }
  Iterator<Future<Void>> iter1 = futs.iterator();
  // Waits for every worker before merging, since the per-thread maps are read next.
  while(iter1.hasNext()) { Future<Void> fut = iter1.next(); iter1.remove(); fut.get(); }
  // Per-thread results are folded into the single aggregator only after all workers finish.
  for(HashMap<Latency,Aggregator<MM_1RW1W_A106>> a: aggrs) { addToAggr(ctx, aggr, a); }
  for(Diag d: diags) { diag._addAll(d); }
  // Converts the merged aggregators into the latency-keyed result with all collected diagnostics.
  return aggrsToRes(aggr,diag);
 }
}
