/*
 * Generates candidate MM_4Ror1W_B70 macros for an AlgoContext and groups them by latency. It
 * strides over bank counts and padded bit widths, and builds each candidate from 1RW macros
 * returned by the A_CM_1RW algorithm. getMacros first asks the runner whether this algorithm is
 * allowed for the context, then answers from a per-context cache; the cache loader applies any
 * mode AlgoConfig filter before generating. Generation runs in two phases on a fresh thread pool:
 * one task per bank count builds one closure per bit width, then the closures are spread
 * round-robin over one task per thread index. Each of those tasks writes only to its own
 * aggregator map, Diag and worst property value, and these are merged at the end.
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

public final class A_MM_4Ror1W_B70 extends AlgoBase<MM_4Ror1W_B70> {

  private final static Logger L = LoggerFactory.getLogger(A_MM_4Ror1W_B70.class);
  private final static boolean trace = L.isTraceEnabled();
  private final static boolean debug = L.isDebugEnabled();

  /**
   * Results per AlgoContext, filled on first request by the loader built in the AlgoRunner
   * constructor; disallowed contexts never reach it because getMacros checks first.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_B70>>>> mem;

  /**
   * Source of the 1RW macros that every candidate is built from, looked up by name from the
   * runner.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

  public A_MM_4Ror1W_B70() {
    // Leaves the cache and the A_CM_1RW dependency null; getMacros and generation rely on the
    // instance built with an AlgoRunner.
    super();
    this.mem = null;
    this.A_CM_1RW_INSTANCE = null;
  }


  public A_MM_4Ror1W_B70(AlgoRunner algoRunner) {
    super(algoRunner);

    this.mem = this.algoRunner.newCache(
        A_MM_4Ror1W_B70.class.getSimpleName(),
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_B70>>>>() {
          // Loads a missing entry. When ModeConfig has an AlgoConfig for the mode, algorithm and
          // rdepth, a context it rejects yields an empty map with ALGO_CONFIG_FILTERED, and an
          // accepted one is replaced by the merged context before generation; with no config the
          // context is used unchanged.
          @Override public RV<HashMap<Latency, List<MM_4Ror1W_B70>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(
                    new HashMap<Latency, List<MM_4Ror1W_B70>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)
                );
              } else {
                ax = ac.mergedAlgoContext(ax);
              }
            }
            return genMacrosByStriding(ax);
          }
        }
    );

    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
  }

  protected AlgoProps algoProps() {
    String name = A_MM_4Ror1W_B70.class.getSimpleName();

    PortCapability pc = PortCapability.portCap("4Ror1W");

    List<String> tags = Utils.arrList("BASE");
    
    List<String> deps = Utils.arrList("A_CM_1RW");

    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1RW", new Roles("BASE"))
      );

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }


  public RV<HashMap<Latency,List<MM_4Ror1W_B70>>> getMacros(AlgoContext ax) {

    // A non-empty Diag from the runner short-circuits with an empty map carrying that Diag, so
    // rejected contexts are neither generated nor cached.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency,List<MM_4Ror1W_B70>>(), allowed);
    }

    // Non-null default val given if not found
    return mem.getUnchecked(ax);
  }


  /*
   * Same as genMacrosByStriding, but this one is the entry point where each thread pool and executorservice is 
   * initialized.
   */
  private RV<HashMap<Latency,List<MM_4Ror1W_B70>>> genMacrosByStriding(AlgoContext ax) {

    // Each cache load gets its own pool, sized by the returned thread count; the pool is shut down
    // in finally whether generation returns or throws, and checked exceptions are rethrown
    // unchecked through Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();

    try {
      RV<HashMap<Latency,List<MM_4Ror1W_B70>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }



  private RV<HashMap<Latency,List<MM_4Ror1W_B70>>> genMacrosByStriding(AlgoContext ax, final ExecutorService executor, final int threadCount) throws Exception {

    // Base arguments
    final Frequency f        = ax.f;
    final Words w            = ax.w;
    final Bits b             = ax.b;
    final boolean efopt      = ax.efopt;

    final Utils.fn1<Object,MM_4Ror1W_B70> propFn = ax.c.getPropFn((MM_4Ror1W_B70)null, true);


    final HashMap<Latency,Aggregator<MM_4Ror1W_B70>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread-index state: an aggregator map, a Diag and a worst property value starting at
    // propMaxVal. Each index is later handed to exactly one task, so no two tasks write the same
    // entry.
    final List<HashMap<Latency,Aggregator<MM_4Ror1W_B70>>> aggrs = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) aggrs.add(new HashMap<Latency,Aggregator<MM_4Ror1W_B70>>());
    final List<Diag> diags = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) worstPropVals.add(ax.c.propMaxVal());


    /*
     * Closures to be run later; each one is given the index of the thread running it.
     */ 
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();

    // Generate n_s for all n_P
    for (int pass = 0; pass < 1; pass++) {


      // Bank counts from 1 to ax.bcl.max(0); the strider factory decides which counts are visited
      // and adds its own Diag.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (BankCount n : n_strides.rv()) {
        // Each bank holds w divided by n, rounded up by ArithUtils.ceil; for example, 1000 words
        // over 3 banks gives 334 per bank.
        final Words wP = ArithUtils.ceil(w, n);
        final NumBanks numBanks = new NumBanks(n);

        // Counts that the limit rejects add BCL_NEVER_SATISFIED and get no task; each accepted
        // count gets one submitted task that only builds closures and does not aggregate.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        /*
         * Add one request to the futs list for every accepted stride in n_strides
         * 
         */
        rvFuts.add(executor.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> strideClosures = Utils.newArrList();
            Diag callDiag = Diag.NEW_EMPTY();

            // Generate b_s for all b_P
            BitsStrider bP_s = new BitsStrider((ax.ecc.hasECC())     ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                             : (ax.ecc.hasHEC())     ? ArithUtils.add(b,  AlgoUtils.HEC_BITS(b)).getValue()
                                             : (ax.ecc.hasQEC())     ? ArithUtils.add(b,  AlgoUtils.QEC_BITS(b)).getValue()
                                             : (ax.ecc.hasOEC())     ? ArithUtils.add(b,  AlgoUtils.OEC_BITS(b)).getValue()
                                             : (ax.ecc.hasParity())  ? b.getValue() + 1
                                             : b.getValue());

            // The strider was seeded with b plus the check bits of the first scheme the context
            // reports, in the order ECC, HEC, QEC, OEC, then one extra bit for parity, else b
            // itself.
            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
            callDiag._addAll(bP_strides.diag());

            for (Bits bP : bP_strides.rv()) {
              // Extra gate count for the padded width is 4000 times the bits added over b; for
              // example, a b of 32 and a bP of 39 give 28000.0.
              final Double gateCount = ArithUtils.mult(Double.valueOf(4000.0),
                  ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

              strideClosures.add(new Utils.fn1<Void, Integer>() {
                @Override
                public Void invoke(Integer threadIdx) {
                    // Runs on the single task holding this index, so reading and writing these
                    // per-index entries needs no locking; bestPropVal starts at propZeroVal for
                    // every closure.
                    HashMap<Latency,Aggregator<MM_4Ror1W_B70>> threadAggr = aggrs.get(threadIdx);
                    Diag threadDiag                                       = diags.get(threadIdx);
                    Object worstPropVal                                   = worstPropVals.get(threadIdx);
                    Object bestPropVal                                    = ax.c.propZeroVal();
    
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                /*
                 * *******************************************************************
                 * START LAYER 1: Types
                 * *******************************************************************
                 */
                int type1_n = n.intValue()*4;
                // Each candidate uses n*4 instances of the 1RW type, so 3 banks need 12; the null
                // here is replaced in both branches below.
                HashMap<Latency, List<MacroLike>> type1_s = null;

                if (type1_n != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> typeRv = A_CM_1RW_INSTANCE.getMacros(
                      ax.assocFWB_A_CM(f, wP, bP, MM_4Ror1W_B70.type1_roles));

                  type1_s = typeRv.rv();
                  // With efopt, removeWorserTypesNCalcBestPropVal filters type1_s against
                  // bestPropVal and this thread's worstPropVal for type1_n instances, and returns
                  // the new bestPropVal.
                  if (efopt) {
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                      removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal,
                          type1_s, type1_n);
                    type1_s = pair.first();
                    bestPropVal = pair.second();
                  }

                  threadDiag._addAll(typeRv.diag());
                } else {
                  // With no instances, a single null type at Latency.ZERO lets layer 2 still build
                  // one macro.
                  List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, list);
                }

                // An empty type map means no candidate for this stride, and nothing is added to
                // the aggregator.
                if (type1_s.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                } else {
                  if (trace) L.trace("Constructed type1_s " + type1_s.size());
                }

                /*
                 * *******************************************************************
                 * START LAYER 2: Aggregate macros
                 * *******************************************************************
                 */
                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {

                    // One candidate is built per returned 1RW macro across all latencies;
                    // addToAggr receives the whole worstPropVals list plus this thread's index.
                    MM_4Ror1W_B70 macro = new MM_4Ror1W_B70(
                         algoRunner, ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, type1_n);

                    AlgoBase.addToAggr(ax, threadAggr, macro, propFn, worstPropVals, threadIdx);
                  }
                }

                return null;
              }});

            } //bP
            return RV.of(strideClosures, callDiag);
          } //call
        })); // rvFuts.add

      }
      // n
    } // pass

    // Futures are drained in submission order, so the closure list, and hence the later thread
    // assignment, does not depend on which task finished first; get rethrows a task failure.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = rvFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(threadCount);
    // Round-robin split: with 5 closures and 2 threads, index 0 gets closures 0, 2 and 4, and
    // index 1 gets closures 1 and 3. threadCount must be positive once any closure exists, since k
    // is taken modulo it.
    int k = 0;
    for (int i = 0; i < threadCount; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c: closures) {
      lClosures.get(k).add(c);
      k = (k+1)%threadCount;
    }


    List<Future<Void>> futs = Utils.newLinkedList();
    // One task per index runs its list in order, always passing that fixed index.
    for (int i = 0; i < threadCount; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(executor.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // All tasks must finish before the per-index maps are read below; get surfaces any exception
    // thrown by a closure.
    Iterator<Future<Void>> futIter = futs.iterator();
    while (futIter.hasNext()) {
      Future<Void> fut = futIter.next();
      futIter.remove();
      fut.get();
    }

    // Per-index results are merged into one map and one Diag, then converted into the
    // latency-keyed result.
    for (HashMap<Latency,Aggregator<MM_4Ror1W_B70>> aggrMap: aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }
    for (Diag partDiag: diags) {
      diag._addAll(partDiag);
    }

    return aggrsToRes(aggr, diag);
  }

}
