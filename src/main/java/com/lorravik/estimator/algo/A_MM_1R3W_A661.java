/*
 * Enumerates candidate 1R3W macros (MM_1R3W_A661) for an algorithm context. It strides over bank
 * counts, per-bank word arrays and widened word bits, and for each stride combines 1R1W and 4R2W
 * sub-macros taken from two dependency algorithms. getMacros first gates each request through the
 * runner, then serves it from a per-context cache whose loader applies any mode configuration and
 * runs the generation. Generation runs in two phases on a private thread pool: tasks enumerate
 * strides and return one closure per stride, then the closures are dealt round-robin to per-thread
 * slots and the slot results are merged at the end.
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

public final class A_MM_1R3W_A661 extends AlgoBase<MM_1R3W_A661> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W_A661.class);

  /**
   * Log levels are read once at class load, so changing the level later does not switch trace or
   * debug output on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Per-context cache of generated macros grouped by latency, held together with the diagnostics
   * of the run that produced them.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1R3W_A661>>>> mem;
  /**
   * Dependency algorithms queried inside each stride closure: the 1R1W one supplies type-1 arrays
   * and type-3 macros, the 4R2W one supplies type-2 macros.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_4R2W_INSTANCE;

  /**
   * Leaves the cache and both dependency handles null; only the runner-taking constructor wires
   * them.
   */
  public A_MM_1R3W_A661() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
    A_CM_4R2W_INSTANCE = null;
  }

  public A_MM_1R3W_A661(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs on a cache miss. A context rejected by its mode configuration caches an
    // empty map with ALGO_CONFIG_FILTERED. An accepted context is replaced by the configuration's
    // merged context before generation, while the cache key stays the original context.
    mem = this.algoRunner.newCache(
      "A_MM_1R3W_A661", false,
        new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R3W_A661>>>>() {
          public RV<HashMap<Latency,List<MM_1R3W_A661>>> load(AlgoContext ax) {
            // before generating/evaluating macros, check for global mode artifacts
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
            if ( ac != null ) {
              if ( !ac.algoContextOk(ax) ) {
                return RV.of(new HashMap<>(),
                  Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        }
    );
    // Fetched after the cache is built; the loader reads these fields only when it runs inside
    // getMacros, by which time both are set.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    A_CM_4R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_4R2W");
  }

  /**
   * Describes this algorithm to the runner. The three type entries follow the order of the type1,
   * type2 and type3 sub-macros a stride combines, and deps names the two algorithms fetched in the
   * constructor.
   */
  protected AlgoProps algoProps() {
    String name = "A_MM_1R3W_A661";
    PortCapability pc = PortCapability.portCap("1R3W");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_1R1W","A_CM_4R2W");
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1R1W",new Roles("BASE")),
      new TypeProps("4R2W",new Roles("UNDEFINED")),
      new TypeProps("1R1W",new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency,List<MM_1R3W_A661>>>
      getMacros(AlgoContext ax) {
    // A non-empty diagnostic from the runner means this algorithm may not serve the context; that
    // refusal is returned with an empty map and is not cached.
    Diag allowed = algoRunner.isAllowed(ax,this);
    if ( !allowed.hasNothing() ) {
      return RV.of(new HashMap<>(),allowed);
    }
    // getUnchecked loads on the first request per context and wraps an exception thrown by the
    // loader in Guava's unchecked execution exception.
    return mem.getUnchecked(ax);
  }

  /**
   * Owns the thread pool for one generation run. The finally block shuts the pool down whether
   * generation returns or throws, and any exception is rethrown unchecked so the cache loader can
   * propagate it.
   */
  private RV<HashMap<Latency,List<MM_1R3W_A661>>>
      genMacrosByStriding(AlgoContext ax) {

    // get a thread pool and its thread count; the pool is shut down afterwards
    Utils.Pair<ExecutorService,Integer> pair =
      AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    RV<HashMap<Latency,List<MM_1R3W_A661>>> ret = null;

    try {
      ret = genMacrosByStriding(ax,es,nt);
    }
    // TODO revisit exception handling
    catch(Exception e) {
      throw Throwables.propagate(e);
    }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
    return ret;
  }

  /**
   * Phase one submits one task per accepted bank count and collects their closures; phase two runs
   * those closures on threadCount slots and merges the slot results. The Future.get calls block,
   * so this returns only after every task has finished, and a failure in any task surfaces here as
   * an ExecutionException.
   */
  private RV<HashMap<Latency,List<MM_1R3W_A661>>>
      genMacrosByStriding(AlgoContext ax,
        ExecutorService executor, int threadCount) throws Exception {

    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;

    // Property function passed to every addToAggr call made by the stride closures.
    Utils.fn1<Object,MM_1R3W_A661> propFn =
      ax.c.getPropFn((MM_1R3W_A661) null,true);

    HashMap<Latency,Aggregator<MM_1R3W_A661>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // One aggregator, diagnostic and worst-property slot per thread index. Closures are invoked
    // with their slot index, and in phase two each index is handled by exactly one task, running
    // one closure at a time.
    List<HashMap<Latency,Aggregator<MM_1R3W_A661>>> aggrs =
      Utils.newArrList(threadCount);
    for ( int i = 0; i < threadCount; ++i ) {
      aggrs.add(new HashMap<Latency,Aggregator<MM_1R3W_A661>>());
    }

    List<Diag> diags = Utils.newArrList(threadCount);
    for ( int i = 0; i < threadCount; ++i ) {
      diags.add(Diag.NEW_EMPTY());
    }

    // Every worst-value slot starts at the property's maximum value.
    List<Object> worstPropVals = Utils.newArrList(threadCount);
    for ( int i = 0; i < threadCount; ++i ) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();

    List<Future<RV<List<Utils.fn1<Void,Integer>>>>> futs = Utils.newLinkedList();

    /**
     * Striding and specializing algorithm indices as follows :
     * n = number of banks for pass 0
     * ws.w = words per bank for pass 0
     * ws.b = bits per word for pass 0
     * p = bits(lg(n)) + 1 = bits per bank address for pass 1
     * wP = words per bank for pass 1
     * bP = bits per word for pass 1
     */

    // TODO check assoc of pass 1,..,pass n-1 for FWB
    for ( int pass = 0; pass < 1; ++pass ) {

      // The pass loop body runs once, for pass 0. Bank counts are strided from 1 up to the limit's
      // max(0), and each count is then checked again against the limit.
      BankCountStrider n_s =
        new BankCountStrider(1,ax.bcl.max(0));
      RV<List<BankCount>> n_strides =
        algoRunner.<BankCount>getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (BankCount n : n_strides.rv() ) {

        // construct numBanks descriptor from pass 0 numBanks object
        Bits p = ArithUtils.add(AlgoUtils.bits(AlgoUtils.lg(n)),1);
        final NumBanks numBanks = new NumBanks(n);

        // satisfy bank count limitations
        if ( !ax.bcl.accepts(numBanks) ) {
          // A rejected count only records BCL_NEVER_SATISFIED and submits no task for it.
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Each task enumerates the word-array and bit strides for its bank count n and returns,
        // with their diagnostics, one closure per (ws, bP) pair; no macros are built in this
        // phase.
        futs.add(executor.submit(
          new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
            public RV<List<Utils.fn1<Void,Integer>>> call() {

            // A fresh list per task, distinct from the outer closures list, which is filled only
            // from the returned futures.
            List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            // Generate pass 1 type macro
      
            // Depends strictly on pass 0 given by 'n' and 'ws'
            // 'ws.w' = words per bank
            // 'ws.b' = bits per word
            WordsArrayStrider ws_s =
              new WordsArrayStrider(n,w,ax.bnkt);
            RV<List<WordsArray>> ws_strides =
              algoRunner.<WordsArray>getStriderFactory()
              .getAllStrides(ws_s);

            diag._addAll(ws_strides.diag());

            // construct words descriptor from pass 0 substrate
            // TODO rename wP to something like wm (or w')

          for ( final WordsArray ws : ws_strides.rv() ) { 
            // The largest entry of the word array becomes wP, the word count used for the type-2
            // and type-3 queries.
            final Words wP = ws.max();
      
            // The bit strider starts from b widened by the first error-correction mode the context
            // has, tested in the order ECC, HEC, QEC, OEC, parity. Parity adds one bit, so b = 32
            // gives 33, and with no mode b is left unchanged.
            BitsStrider bP_s =
              new BitsStrider(ax.ecc.hasECC() ?
                ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue() :
                (ax.ecc.hasHEC() ?
                  ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue() :
                  (ax.ecc.hasQEC() ?
                    ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue() :
                    (ax.ecc.hasOEC() ?
                      ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue() :
                      (ax.ecc.hasParity() ? b.getValue()+1 : b.getValue()
                      )))));
            RV<List<Bits>> bP_strides =
              algoRunner.<Bits>getStriderFactory().getAllStrides(bP_s);
            diag._addAll(bP_strides.diag());

          for ( final Bits bP : bP_strides.rv() ) {

            // estimated gate count of the bank select logic for this stride
            Double gateCount = ArithUtils.add(
              ArithUtils.mult(Double.valueOf(2),ArithUtils.add(
                ArithUtils.add(ArithUtils.add(ArithUtils.add(
                Double.valueOf(1535.1794),
                ArithUtils.mult(Double.valueOf(36.50803),
                  AlgoUtils.D(n))),
                ArithUtils.mult(Double.valueOf(60.721119),
                  AlgoUtils.D(bP))),
                ArithUtils.mult(ArithUtils.mult(
                  Double.valueOf(1.2199200),AlgoUtils.D(n)),AlgoUtils.D(bP))),
                ArithUtils.mult(ArithUtils.mult(
                  Double.valueOf(0.61526589e-1),AlgoUtils.D(bP)),AlgoUtils.D(f)))),
              ArithUtils.mult(
                Double.valueOf(2000),
                ArithUtils.sub(AlgoUtils.D(bP),AlgoUtils.D(b))));

            // gateCount is 2*(1535.1794 + 36.50803*D(n) + 60.721119*D(bP) + 1.21992*D(n)*D(bP) +
            // 0.061526589*D(bP)*D(f)) + 2000*(D(bP) - D(b)). With D(n)=2, D(bP)=D(b)=8 and
            // D(f)=1000 it is 2*2605.70, about 5211.39. One closure capturing these values is
            // queued per (ws, bP) stride.
            closures.add(
            new Utils.fn1<Void,Integer>() {
              // Runs in phase two with the slot index of its thread, so the aggregator,
              // diagnostics and worst value all come from that slot.
              public Void invoke(Integer tidx) {

              HashMap<Latency,Aggregator<MM_1R3W_A661>> aggr = aggrs.get(tidx);
              Diag diag = diags.get(tidx);
              Object worstPropVal = worstPropVals.get(tidx);
              Object bPVTNow = ax.c.propZeroVal(); // best prop. value this bPV point
      
              // The stride summary is built only when debug is on; otherwise the trace messages
              // print an empty stride.
              String stride = "";
              if ( debug ) {
                stride = Utils.summaries(
                  f,w,b,
                  n,ws,bP,
                  p,wP,
                  numBanks,gateCount).toString();
                L.debug("Generating one stride for params: "+stride);
              }
      
              // The three type queries run in the order 1, 2, 3. Under efopt each pruning call
              // takes the running best value left by the previous call and returns the next one,
              // and any type left empty ends the closure with no macros.
              int type1_n = 1;
              HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
              if ( type1_n != 0 ) {
                // Type 1 is queried with the pass-0 shape (ws, bP), type 2 with the pass-1 shape
                // (wP, p) and type 3 with (wP, bP).
                RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                  A_CM_1R1W_INSTANCE.getMacroArrays(
                    ax.assocFWB_A_CM(f,ws,bP,
                      MM_1R3W_A661.type1_roles));
                type1_s = rv.rv();
                if ( efopt ) {
                  Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair =
                    removeWorserTypesNCalcBestPropVal(
                      ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
                  type1_s = pair.first();
                  bPVTNow = pair.second();
                }
                diag._addAll(rv.diag());
              } else {
                // With a zero count the type gets one null entry under Latency.ZERO, so the nested
                // loops below still run once for it.
                List<MacroArray<MacroLike>> list =
                  Utils.newArrList(1);
                list.add(null);
                type1_s = Utils.hashMap(
                            Arrays.asList(Latency.ZERO), list);
              }
              if ( type1_s.size() == 0 ) {
                if ( trace ) {
                  L.trace("Constructed 0 new macros for stride "+stride);
                }
                return null;
              } else {
                if ( trace ) {
                  L.trace("Constructed type1_s "+type1_s.size());
                }
              }
      
              int type2_n = 3;
              HashMap<Latency,List<MacroLike>> type2_s = null;
              if ( type2_n != 0 ) {
                RV<HashMap<Latency,List<MacroLike>>> rv =
                  A_CM_4R2W_INSTANCE.getMacros(
                    ax.assocFWB_A_CM(f,wP,p,
                      MM_1R3W_A661.type2_roles));
                type2_s = rv.rv();
                if ( efopt ) {
                  Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair =
                    removeWorserTypesNCalcBestPropVal(
                      ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
                  type2_s = pair.first();
                  bPVTNow = pair.second();
                }
                diag._addAll(rv.diag());
              } else {
                List<MacroLike> list =
                  Utils.newArrList(1);
                list.add(null);
                type2_s = Utils.hashMap(Latency.ZERO, list);
              }
              if ( type2_s.size() == 0 ) {
                if ( trace ) {
                  L.trace("Constructed 0 new macros for stride "+stride);
                }
                return null;
              } else {
                if ( trace ) {
                  L.trace("Constructed type2_s "+type2_s.size());
                }
              }
      
              int type3_n = 6;
              HashMap<Latency,List<MacroLike>> type3_s = null;
              if ( type3_n != 0 ) {
                RV<HashMap<Latency,List<MacroLike>>> rv =
                  A_CM_1R1W_INSTANCE.getMacros(
                    ax.assocFWB_A_CM(f,wP,bP,
                      MM_1R3W_A661.type3_roles));
                type3_s = rv.rv();
                if ( efopt ) {
                  Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair =
                    removeWorserTypesNCalcBestPropVal(
                      ax.c,bPVTNow,worstPropVal,type3_s,type3_n);
                  type3_s = pair.first();
                  bPVTNow = pair.second();
                }
                diag._addAll(rv.diag());
              } else {
                List<MacroLike> list =
                  Utils.newArrList(1);
                list.add(null);
                type3_s = Utils.hashMap(Latency.ZERO, list);
              }
              if ( type3_s.size() == 0 ) {
                if ( trace ) {
                  L.trace("Constructed 0 new macros for stride "+stride);
                }
                return null;
              } else {
                if ( trace ) {
                  L.trace("Constructed type3_s "+type3_s.size());
                }
              }
      
              // Builds one macro per combination, so 2 type-1 arrays, 3 type-2 and 4 type-3 macros
              // across all latencies give 24 macros, each added to this slot's aggregator.
              for ( List<MacroArray<MacroLike>> type1_l : type1_s.values() ) {
              for (MacroArray<MacroLike> type1 : type1_l ) {
                for ( List<MacroLike> type2_l : type2_s.values() ) {
                for (MacroLike type2 : type2_l ) {
                  for ( List<MacroLike> type3_l : type3_s.values() ) {
                  for (MacroLike type3 : type3_l ) {
      
                    MM_1R3W_A661 macro =
                      new MM_1R3W_A661(
                          algoRunner,   ax,
      
                          f,w,b,
                          n,ws,bP,
                          p,wP,
                          numBanks,gateCount,
      
                          type1    ,type1_n,
                          type2    ,type2_n,
                          type3    ,type3_n);
                    AlgoBase.addToAggr(
                      ax,aggr,macro,propFn,
                      worstPropVals,tidx);
                  }
                  }
                }
                }
              }
              }
              return null;
            } } );
          }
          }
          return RV.of(closures,diag);
        }
      }));
      }
    }
    // get closures generated for each pass-0 stride by each thread
    Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = futs.iterator();
    // Futures are consumed in submission order and removed as they are read; get blocks until that
    // task finishes and rethrows its failure wrapped in ExecutionException.
    while ( iter.hasNext() ) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute 'closures' round-robin among threads
    List<List<Utils.fn1<Void,Integer>>> lClosures =
      Utils.newArrList(threadCount);
    {
    // Closures are dealt in turn: with 5 closures and 2 threads, slot 0 gets closures 0, 2 and 4,
    // and slot 1 gets closures 1 and 3.
    int k = 0;
    for ( int i = 0; i < threadCount; ++i ) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    for ( Utils.fn1<Void,Integer> c : closures ) {
      lClosures.get(k).add(c);
      k = (k+1)%threadCount;
    }
    }

    List<Future<Void>> futs2 = Utils.newLinkedList();
    for ( int i = 0; i < threadCount; ++i ) {
      // Copied into an effectively final local so the anonymous Callable captures this iteration's
      // index.
      int tidx = i;
      List<Utils.fn1<Void,Integer>> cs = lClosures.get(tidx);
      futs2.add(executor.submit(
        new Callable<Void>() {
          public Void call() {
          // A slot's closures run one after another on one thread, which keeps that slot's state
          // single-threaded.
          for ( Utils.fn1<Void,Integer> c : cs ) {
            c.invoke(tidx);
          }
          return null;
    } } ) ); }
    // wait for all threads to join
    Iterator<Future<Void>> iter1 = futs2.iterator();
    // Waits for every slot; only after all of them have finished are the per-slot aggregators and
    // diagnostics read and merged.
    while ( iter1.hasNext() ) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // for each aggregator in aggrs, merge the aggregator
    for ( HashMap<Latency,Aggregator<MM_1R3W_A661>> a : aggrs ) {
      // Merges each slot's per-latency aggregators into the shared aggr, which the stride closures
      // never write to themselves.
      addToAggr(ax,aggr,a);
    }
    // all threads done; merge diags and return
    for ( Diag d : diags ) {
      diag._addAll(d);
    }
    // Converts the merged aggregators into the latency-keyed macro lists that are returned and
    // cached.
    return aggrsToRes(aggr,diag);
  }
}
