/*
 * Builds 2R2W macro candidates for one algorithm context by combining macros from the A_CM_1R1W
 * algorithm in three groups, then collecting the results by latency. getMacros first asks the
 * runner for permission and then reads a cache; the cache loader applies an optional mode config
 * and calls genMacrosByStriding. Generation runs in two parallel phases on a new thread pool.
 * First, one task per bank count enumerates word-array strides and returns closures. Second, those
 * closures are spread round-robin over nt workers, each writing only into its own per-thread
 * aggregator map and diagnostic. After every future completes, the per-thread results are merged
 * into one returned value.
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
 * Algorithm A_MM_2R2W_A53:
 * 
 * Generates 2R2W macros from three groups of 1R1W macros obtained from A_CM_1R1W.
 */
@SuppressWarnings({"unused"})
public final class A_MM_2R2W_A53 extends AlgoBase<MM_2R2W_A53> {
 
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_A53.class);

  // Both flags are static final, so they are read once when the class loads; a log level changed
  // later does not switch the debug or trace output here on or off.
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  // Cache of finished results keyed by AlgoContext, so equal contexts reuse one generation. It is
  // filled through the loader set up in the runner-taking constructor.
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A53>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;


  // Leaves the cache and the dependency null, so getMacros and generation need the constructor
  // that takes an AlgoRunner.
  public A_MM_2R2W_A53() { 
     super();
     mem = null;
     A_CM_1R1W_INSTANCE = null;
    
  }

  public A_MM_2R2W_A53(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = 
        algoRunner.newCache("A_MM_2R2W_A53", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A53>>>>() {
         // A context the mode config rejects yields an empty map with ALGO_CONFIG_FILTERED.
         // Otherwise generation uses the merged context, while the cache entry stays keyed by the
         // original ax.
         @Override public RV<HashMap<Latency, List<MM_2R2W_A53>>> load(AlgoContext ax) {

          // if a mode config applies, filter by it and merge its context into ax
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) { 
              return RV.<HashMap<Latency,List<MM_2R2W_A53>>>of(new HashMap<>(), 
                                                         Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }          
          return genMacrosByStriding(ax);
        }});
    // The dependency instance comes from the runner by name and matches the single entry in deps
    // below.
    this.A_CM_1R1W_INSTANCE =
       algoRunner.getAlgoInstance("A_CM_1R1W");
  }
 
// Declares 2R2W capability and one dependency, plus three 1R1W type slots: the first has role BASE
// and the other two have UNDEFINED.
@Override protected AlgoProps algoProps() {
    
   String name = "A_MM_2R2W_A53";
   PortCapability  pc = PortCapability.portCap("2R2W");
   List<String> tags = Utils.arrList("RL");
   List<String> deps = Utils.arrList("A_CM_1R1W");
   List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1R1W", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED"))
       );
   return new AlgoProps(name, pc, true, tags, deps, typeProps);

  }

 @Override public RV<HashMap<Latency, List<MM_2R2W_A53>>> getMacros(AlgoContext ax) {
   // Permission is checked on every call before the cache is read, so a refused context returns
   // the runner's diagnostic with an empty map and never creates a cache entry.
   Diag allowed = this.algoRunner.isAllowed(ax, this);
   if (!allowed.hasNothing()) { return RV.of(new HashMap<>(), allowed);}
   return mem.getUnchecked(ax);
 }

  // A fresh pool is created per generation and is shut down in the finally block even when
  // generation throws. Checked exceptions are rethrown unchecked through Throwables.propagate.
  private RV<HashMap<Latency, List<MM_2R2W_A53>>> genMacrosByStriding(final AlgoContext ax) {

    Utils.Pair<ExecutorService, Integer> pair = 
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
    RV<HashMap<Latency, List<MM_2R2W_A53>>> ret = genMacrosByStriding(ax, es, nt);
    return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
    AlgoRunnerUtils.shutdownPool(es);
    }
    
  }

  private RV<HashMap<Latency, List<MM_2R2W_A53>>> genMacrosByStriding(final AlgoContext ax, 
                                                           ExecutorService es, 
                                                           int nt) throws Exception {
    final Frequency f = ax.f;
    final Words  w = ax.w;
    final Bits   b = ax.b;

    final boolean efopt = ax.efopt;

    final Utils.fn1<Object, MM_2R2W_A53> propFn = ax.c.getPropFn((MM_2R2W_A53)null, true);
    
    final HashMap<Latency,Aggregator<MM_2R2W_A53>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread state: worker tidx reads and writes only slot tidx of aggrs and diags, so workers
    // do not share an aggregator map.
    final List<HashMap<Latency,Aggregator<MM_2R2W_A53>>> aggrs = Utils.newArrList(nt);
    for (int i=0; i < nt; ++i) {aggrs.add(new HashMap<>());}

    final List<Diag> diags = Utils.newArrList(nt);
    for (int i=0; i < nt; ++i) {diags.add(Diag.NEW_EMPTY());}

    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each thread's worst property value starts at propMaxVal and is passed into addToAggr
    // together with the thread index.
    for (int i=0; i < nt; ++i) { worstPropVals.add(ax.c.propMaxVal());}

    List<Utils.fn1<Void, Integer>> allClosures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    for (int pass = 0; pass < 1; ++pass) {
      // Enumerates bank counts from 1 up to ax.bcl.max(0); only counts the bank-count limit
      // accepts go on to generation.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {

        // p is the tag width for bank count n; the third macro group uses p as its bit width
        // instead of b.
        final Bits       p  = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(new BankCount[]{n});

        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED); 
          continue;
        }

        // gateCount depends only on n, b and f, so it is computed once per bank count and shared
        // by every closure made for that count.
        final Double gateCount =  
        ArithUtils.add(
          ArithUtils.mult(2.0,
            ArithUtils.add(
              ArithUtils.add(
                ArithUtils.add(
                  ArithUtils.add(1535.1794,
                    ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                  ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f)))),
          ArithUtils.mult(4000.0, ArithUtils.sub(AlgoUtils.D(b), AlgoUtils.D(b))));

        // Phase-one task: enumerates the word arrays for n and returns one closure per word array.
        // No macros are built until the closures run in phase two.
        strideFuts.add(
          es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
            @Override public RV<List<Utils.fn1<Void, Integer>>> call() {

              List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
              Diag strideDiag = Diag.NEW_EMPTY();

              WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
              strideDiag._addAll(ws_strides.diag());

              for (final WordsArray ws : ws_strides.rv()) {
                  // wP, the largest entry of ws, is the word count for the second and third
                  // groups.
                  final Words wP = ws.max();

                   closures.add(new Utils.fn1<Void, Integer>() {
                    @Override
                    public Void invoke(Integer threadIdx) {
                  HashMap<Latency,Aggregator<MM_2R2W_A53>> threadAggr = 
                      aggrs.get(threadIdx);
                  Diag threadDiag = diags.get(threadIdx);

                  Object worstPropVal = worstPropVals.get(threadIdx);
                  // bPVTNow starts at propZeroVal. When efopt is on, it is carried through the
                  // three filtering calls so that each later group is pruned using the best value
                  // collected from the earlier groups.
                  Object bPVTNow = ax.c.propZeroVal();

                  String stride = "";

                  if (debug) {
                    stride = Utils.summaries(
                        f, w, b, n, ws, p, wP, numBanks, gateCount)
                                                   .toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  // First group: A_CM_1R1W macro arrays for the whole word array ws at width b,
                  // with count 2.
                  int type1_n = 2;
                  HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                  if (type1_n != 0) {
                    RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = 
                        
                        A_CM_1R1W_INSTANCE.getMacroArrays(
                        ax.assocFWB_A_CM(f, ws, b, MM_2R2W_A53.type1_roles));
                    type1_s = rv.rv();
                    if (efopt) {
                    Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 = 
                        removeWorserTypesNCalcBestPropVal(
                        ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                    type1_s = p1.first();
                    bPVTNow = p1.second();
                    }
                    threadDiag._addAll(rv.diag());
                  } else {
                    List<MacroArray<MacroLike>> l = Utils.newArrList(1); l.add(null);
                    type1_s = Utils.hashMap(
                        Arrays.asList(Latency.ZERO), l);
                  }
                  // An empty group ends this closure with no macro added, and the later groups are
                  // never requested; the same check follows each group.
                  if (type1_s.size() == 0) {
                    if (trace) {L.trace(
                        "Constructed 0 new macros for stride " + stride);
                    }

                    return null;
                  } else { if (trace) {
                    L.trace("Constructed type1_s " + type1_s.size());
                  }}

                  // Second group: single 1R1W macros with wP words and b bits, with count 3.
                  int type2_n = 3;
                  HashMap<Latency,List<MacroLike>> type2_s = null;
                  if (type2_n != 0) {
                    RV<HashMap<Latency,List<MacroLike>>> rv = 
                        A_CM_1R1W_INSTANCE.getMacros(
                        ax.assocFWB_A_CM(f, wP, b, MM_2R2W_A53.type2_roles));
                    type2_s = rv.rv();
                    if (efopt) {
                    Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = 
                        removeWorserTypesNCalcBestPropVal(
                        ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                    type2_s = p1.first();
                    bPVTNow = p1.second();
                    }
                    threadDiag._addAll(rv.diag());
                  } else {
                    List<MacroLike> l = Utils.newArrList(1); l.add(null);
                    type2_s = Utils.hashMap(
                        Latency.ZERO, l);
                  }
                  if (type2_s.size() == 0) {
                    if (trace) {L.trace(
                        "Constructed 0 new macros for stride " + stride);
                    }

                    return null;
                  } else { if (trace) {
                    L.trace("Constructed type2_s " + type2_s.size());
                  }}

                  // Third group: single 1R1W macros with wP words and p tag bits, with count 4.
                  int type3_n = 4;
                  HashMap<Latency,List<MacroLike>> type3_s = null;
                  if (type3_n != 0) {
                    RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE
                        .getMacros(ax.assocFWB_A_CM(f, wP, p, MM_2R2W_A53.type3_roles));
                    type3_s = rv.rv();
                    if (efopt) {
                    Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = 
                        removeWorserTypesNCalcBestPropVal(
                        ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                    type3_s = p1.first();
                    bPVTNow = p1.second();
                    }
                    threadDiag._addAll(rv.diag());
                  } else {
                    List<MacroLike> l = Utils.newArrList(1); l.add(null);
                    type3_s = Utils.hashMap(
                        Latency.ZERO, l);
                  }
                  if (type3_s.size() == 0) {
                    if (trace) {L.trace(
                        "Constructed 0 new macros for stride " + stride);
                    }

                    return  null;
                  } else { if (trace) {
                    L.trace("Constructed type3_s " + type3_s.size());
                  }}

                  // Takes the full cross product of the groups across all latency keys; for
                  // example, 2 arrays, 3 second-group macros and 4 third-group macros give 24
                  // candidates.
                  for (List<MacroArray<MacroLike>> type1_l: type1_s.values())
                    for (MacroArray<MacroLike> type1: type1_l)
                      for (List<MacroLike> type2_l: type2_s.values())
                        for (MacroLike type2: type2_l)
                          for (List<MacroLike> type3_l: type3_s.values())
                            for (MacroLike type3: type3_l) {

                              MM_2R2W_A53 m = new MM_2R2W_A53(algoRunner,
                              ax,
                              f, w, b,
                              n, ws,
                              p, wP,
                              numBanks, gateCount,
                              type1, type1_n,
                              type2, type2_n, 
                              type3, type3_n);

                              // Each candidate goes into this thread's aggregator, selected by
                              // threadIdx.
                              addToAggr(ax, threadAggr, m, propFn, worstPropVals, threadIdx);

                            }  
                    return null;}});
          }
          return RV.of(closures, strideDiag);
          }  
            }
            ));
      }
    }

    // Waits on phase-one tasks in submission order; a failed task makes get throw, which ends
    // generation through the wrapper. Both get calls return the same completed result.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while(iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();   
      allClosures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Round-robin split: with 5 closures and nt = 2, worker 0 gets closures 0, 2 and 4, and worker
    // 1 gets closures 1 and 3.
    int k=0;
    for (int i=0; i < nt; ++i) {lClosures.add(new ArrayList<>());}
    for (Utils.fn1<Void, Integer> c: allClosures) { 
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> closureFuts = Utils.newLinkedList();

    for (int i=0; i < nt; ++i) {
      // tidx is fixed per worker and is passed to every closure it runs, which ties that closure's
      // writes to slot tidx.
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      closureFuts.add(es.submit(new Callable<Void>() {
    	        @Override
              public Void call() {
              for (Utils.fn1<Void, Integer> c: cs) {
                c.invoke(tidx);
              }
              return null;
    	        }
    	      }));
    }

    // All workers must finish before the merge below, because the merge reads every per-thread
    // map. A worker failure surfaces here through get.
    Iterator<Future<Void>> iter2 = closureFuts.iterator();
    while(iter2.hasNext()) { 
      Future<Void> fut = iter2.next();
      iter2.remove();
      fut.get();
    }



    // Per-thread aggregators are merged one at a time into the single result map, and their
    // diagnostics follow.
    for (HashMap<Latency,Aggregator<MM_2R2W_A53>> a: aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d: diags) { diag._addAll(d); }

    // The merged aggregators and the collected diagnostics from both phases are handed to
    // aggrsToRes to form the returned value.
    return aggrsToRes(aggr,  diag);

  }
}
