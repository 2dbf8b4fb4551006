/*
 * Generates multi-bank 1R6W1p macros from 1R1W component macros by enumerating parameter
 * combinations in parallel. getMacros checks permission and then reads a per-context cache, whose
 * loader applies any mode config (filtering or merging the context) before striding. Striding uses
 * a new thread pool in two phases. First, one task per accepted bank count enumerates word-array
 * and bit-width strides and returns closures without running them. Then the closures are dealt
 * round-robin to threadCount workers, each writing only to its own aggregator, diagnostics and
 * worst-value slot chosen by its index; these are merged serially once every worker has finished.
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

/**
 * Generates multi-bank 1R6W1p macros built from 1R1W component macros
 */
public final class A_MM_1R6W1p_P61 extends AlgoBase<MM_1R6W1p_P61>  
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6W1p_P61.class);
  /**
   * Both flags are read once when the class loads, so later logger level changes are not seen
   * here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R6W1p_P61()
  {
    // Final fields must be set in every constructor; this instance has neither a cache nor a 1R1W
    // delegate.
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R6W1p_P61(AlgoRunner algoRunner)
  {
    super(algoRunner);
    // The cache is keyed by AlgoContext, so an equal context returns the first computed result and
    // the loader runs only on a miss.
    mem = algoRunner.newCache("A_MM_1R6W1p_P61", false,
                              new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_1R6W1p_P61>>>>() {
			        @Override public RV<HashMap<Latency,List<MM_1R6W1p_P61>>> load(AlgoContext ax) {
                                  AlgoConfig  ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                  // A null config leaves the context unchanged; a config that
                                  // rejects the context yields an empty map with
                                  // ALGO_CONFIG_FILTERED, and that result is cached too.
                                  if (ac != null) {
                                    if (!ac.algoContextOk(ax))
                                      return RV.of(new HashMap<Latency,List<MM_1R6W1p_P61>>(),
                                                   Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                    else
                                      ax = ac.mergedAlgoContext(ax);
                                  }
                                  return genMacrosByStriding(ax);
                                }
                              });
    // The delegate is looked up once and reused by every stride closure.
    A_CM_1R1W_INSTANCE =
      algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  protected AlgoProps algoProps()
  {
    String  name = "A_MM_1R6W1p_P61";
    PortCapability  pc = PortCapability.portCap("1R6W1p");
    List<String>  tags = Utils.arrList("PSEUDO");
    List<String>  deps =
      Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps =
      Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency,List<MM_1R6W1p_P61>>>
    getMacros(AlgoContext ax)
  {
    // The permission check runs before the cache lookup, so a disallowed context never triggers
    // generation and is never cached.
    Diag  allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency,List<MM_1R6W1p_P61>>(), allowed);
    // getUnchecked wraps a checked exception thrown by the loader in an unchecked one.
    return mem.getUnchecked(ax);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Cache of generated MM_1R6W1p_P61 macros per AlgoContext
  private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_1R6W1p_P61>>>> mem;

  // Algorithm instances for delegation
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;


  // Generate MM_1R6W1p_P61 macros for given AlgoContext
  private RV<HashMap<Latency, List<MM_1R6W1p_P61>>>
    genMacrosByStriding(AlgoContext ax)
  {
    // Each generation gets its own pool; nt is the worker count used to size all per-thread state
    // below.
    Utils.Pair<ExecutorService, Integer>  ep =
      AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = ep.first();
    int  nt = ep.second();
    try {
      RV<HashMap<Latency, List<MM_1R6W1p_P61>>> ret =
        genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch (Exception ex) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps checked
      // ones, such as ExecutionException from Future.get, in a RuntimeException.
      throw Throwables.propagate(ex);
    }
    finally {
      // The pool is shut down whether generation succeeds or throws.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  // Generate MM_1R6W1p_P61 macros for given AlgoContext by striding
  // across various input parameters
  private RV<HashMap<Latency, List<MM_1R6W1p_P61>>>
    genMacrosByStriding(final AlgoContext ax, ExecutorService executor, final int threadCount)
    throws Exception 
  {
    final Frequency f = ax.f;
    final Words  w = ax.w;
    final Bits  b = ax.b;
    final boolean  efopt = ax.efopt;
    // propFn gives each macro's property value, which addToAggr uses when ranking macros.
    final Utils.fn1<Object,MM_1R6W1p_P61>  propFn = ax.c.getPropFn((MM_1R6W1p_P61)null, true);

    final HashMap<Latency,Aggregator<MM_1R6W1p_P61>>  aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // There is one slot per worker index from 0 to threadCount-1, so workers never share an
    // aggregator map, diagnostics object or worst value while running.
    final List<HashMap<Latency,Aggregator<MM_1R6W1p_P61>>>  aggrs = 
      Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; ++i)
      aggrs.add(new HashMap<Latency,Aggregator<MM_1R6W1p_P61>>());
    final List<Diag>  diags= Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; ++i)
      diags.add(Diag.NEW_EMPTY());
    final List<Object>  worstPropVals = Utils.newArrList(threadCount);
    // Each worker's worst value starts at propMaxVal; the whole list and the worker index are
    // passed to addToAggr and to the pruning step.
    for (int i = 0; i < threadCount; ++i)
      worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void,Integer>>>>>  strideFuts = Utils.newLinkedList();

    // Strider over all nstrides
    {
      {
        // Each bank count that ax.bcl rejects is skipped, and BCL_NEVER_SATISFIED is added once
        // per rejected count.
        BankCountStrider nStrider = new BankCountStrider(6, ax.bcl.max(0));
        RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
        diag._addAll(nStrides.diag());
        for (final BankCount n : nStrides.rv()) {
          final NumBanks  numBanks = new NumBanks(n);
          if (!ax.bcl.accepts(numBanks)) {
            diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
          }
          // gateCount depends only on n, b and f, so it is computed once per bank count and shared
          // by all its strides.
          final Double  gateCount =
            ArithUtils.mult(1.300,(ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.17940,ArithUtils.mult(36.5080300,AlgoUtils.D(n))),ArithUtils.mult(60.7211190,AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(1.2199200,AlgoUtils.D(n)),AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(0.0615265890,AlgoUtils.D(b)),AlgoUtils.D(f)))));
      
          // Strider over all ws,... in a separate task per n
          strideFuts.add(executor.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
              // This task only enumerates strides; its diagnostics are returned with the closures
              // rather than added to the shared diag.
              public RV<List<Utils.fn1<Void,Integer>>> call()
              {
                List<Utils.fn1<Void,Integer>>  strideClosures = Utils.newArrList();
                Diag  strideDiag = Diag.NEW_EMPTY();
                WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
                RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                strideDiag._addAll(wsStrides.diag());
                for (final WordsArray ws : wsStrides.rv()) {
                  // wP is the largest word count in this array.
                  final Words  wP = ws.max();
                  // Strider over all bPs
                  final int  bPWidth = ax.ecc.hasECC()?ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue()
                                       :ax.ecc.hasHEC()?ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue()
                                       :ax.ecc.hasQEC()?ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue()
                                       :ax.ecc.hasOEC()?ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue()
                                       :ax.ecc.hasParity()?b.getValue()+1
                                       :b.getValue();
                  // bPWidth is b plus the check bits of the first mode found, checked in the order
                  // ECC, HEC, QEC, OEC; parity adds one bit, so b=32 with parity gives 33, and no
                  // protection leaves b unchanged.
                  BitsStrider bPStrider = new BitsStrider(bPWidth);
                  RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                  strideDiag._addAll(bPStrides.diag());
                  for (final Bits bP : bPStrides.rv()) {

                    // Create closure to stride over type combinations
                    Utils.fn1<Void,Integer>  c = new Utils.fn1<Void,Integer>() {
                        // The worker index passed in selects this closure's aggregator,
                        // diagnostics and worst value.
                        public Void invoke(Integer tidx) {
                          HashMap<Latency,Aggregator<MM_1R6W1p_P61>>  threadAggr = aggrs.get(tidx);
                          Diag  threadDiag = diags.get(tidx);
                          Object  worstPropVal = worstPropVals.get(tidx);

                          // Best property value found so far for this stride
                          Object  bPVTNow = ax.c.propZeroVal();

                          // Type 1 component macros

                          String stride = "";
                          // The stride summary is built only when debug is on, so trace lines
                          // otherwise show an empty string.
                          if (debug) {
                            stride = Utils.summaries(f,w, b, n, ws,bP, wP,numBanks,gateCount).toString();
                            L.debug("Generating one stride for params: "+stride);
                          }

                          int type1Count = 1;
                          HashMap<List<Latency>,List<MacroArray<MacroLike>>>  type1Map = null;
                          if (type1Count != 0) {
                            // The component arrays are fetched for frequency f, word array ws and
                            // width bP with the type1 roles, keyed by lists of latencies.
                            RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                              A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_1R6W1p_P61.type1_roles));
                        
                            type1Map = rv.rv();

                            // Prune worse types and update the best property value
                            if (efopt) {
                              // Pruning uses this worker's worst value and returns both the
                              // reduced map and the best property value.
                              Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1Map, type1Count);
                              type1Map = p1.first();
                              bPVTNow = p1.second();
                            }
                            threadDiag._addAll(rv.diag());
                          }
                          else {
                            // Construct a dummy entry
                            List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                            l.add(null);
                            type1Map = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                          }

                          // A stride with no component arrays contributes no macros.
                          if (type1Map.size() == 0) {
                            if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                            return null;
                          }
                          if (trace) L.trace("Constructed type1_s "+type1Map.size());

                          // One macro is built per component array across every latency key and
                          // added to this worker's aggregator.
                          for (List<MacroArray<MacroLike>> type1List : type1Map.values())
                          for (MacroArray<MacroLike> type1 : type1List) {
                            MM_1R6W1p_P61 m = new MM_1R6W1p_P61(algoRunner, ax,
                                                                f, w, b, n, ws, bP, wP, numBanks, gateCount,
                                                                type1, type1Count);
                            addToAggr(ax, threadAggr, m, propFn, worstPropVals, tidx);
                          }

                          return null;
                        }
                      };

                    // Collect the closures
                    strideClosures.add(c);
                  }
                }
                return RV.of(strideClosures, strideDiag);
              }
            }));
        }
      }
    }

    // Wait for all stride tasks to complete and collect their closures
    {
      // Futures are drained in submission order, so closures keep bank-count order; get blocks
      // until the task ends and rethrows any failure as ExecutionException.
      Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>>  iter = strideFuts.iterator();
      while (iter.hasNext()) {
        Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
      }
    }

    // Now execute the collected closures across multiple threads
    List<List<Utils.fn1<Void,Integer>>>  lClosures = Utils.newArrList(threadCount);
    {
      // Closures are dealt round-robin; for example 7 closures over 3 workers gives worker 0
      // closures 0, 3 and 6, worker 1 closures 1 and 4, and worker 2 closures 2 and 5.
      int  k = 0;
      for (int i = 0; i < threadCount; ++i)
        lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
      for (Utils.fn1<Void,Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k+1)%threadCount;
      }
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < threadCount; ++i) {
      final int  tidx = i;
      final List<Utils.fn1<Void,Integer>>  cs = lClosures.get(i);
      // Each worker runs its list in order with a fixed index, so each slot is touched by exactly
      // one thread.
      futs.add(executor.submit(new Callable<Void>() {
          public Void call()
          {
            for (Utils.fn1<Void,Integer> c : cs)
              c.invoke(tidx);
            return null;
          }
        }));
    }

    // Wait for computation to be done
    {
      Iterator<Future<Void>>  iter = futs.iterator();
      while (iter.hasNext()) {
        Future<Void> fut = iter.next();
        iter.remove();
        // Every worker is awaited before merging; the first failure seen is rethrown here.
        fut.get();
      }
    }

    // Collect aggrs from multiple threads
    for (HashMap<Latency,Aggregator<MM_1R6W1p_P61>> a : aggrs)
      addToAggr(ax, aggr, a);
    // The per-worker aggregators and diagnostics are merged only after all workers have finished,
    // so the merge runs on this thread alone.
    for (Diag d : diags)
      diag._addAll(d);

    // And finally return valid macros
    return aggrsToRes(aggr, diag);
  }
}
