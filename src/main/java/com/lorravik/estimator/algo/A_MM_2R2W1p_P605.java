/*
 * Builds MM_2R2W1p_P605 macros by striding over bank counts, word arrays and physical bit widths,
 * using A_CM_1R1W for the base macro arrays of each stride. getMacros first checks
 * algoRunner.isAllowed, then serves results from a cache keyed by AlgoContext; the cache loader
 * applies any mode config before generating. Generation runs on a fresh thread pool in two phases:
 * one task per accepted bank count enumerates the strides and returns unrun closures, then the
 * closures are dealt round-robin to nt workers. Each worker writes only the per-thread aggregator,
 * Diag and worst-value slot at its own index, and these are merged after every worker finishes.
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
 * Design:
 * 1. Bank using type1 "1R1W" macro striding
 * 2. Aggregate priorities
 */
public final class A_MM_2R2W1p_P605 extends AlgoBase<MM_2R2W1p_P605> {
   private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W1p_P605.class);
   private static final boolean trace = L.isTraceEnabled();
   private static final boolean debug = L.isDebugEnabled();

   /**
    * Memoized results per context. Stays null with the no-arg constructor, as does
    * A_CM_1R1W_INSTANCE, so generation needs the runner constructor.
    */
   private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W1p_P605>>>> mem;
   private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE; // Algo to construct type 1 macros (1R1W)

   public A_MM_2R2W1p_P605() {
      mem = null;
      A_CM_1R1W_INSTANCE = null;
   }

   public A_MM_2R2W1p_P605(AlgoRunner algoRunner) {
      super(algoRunner);
      this.mem = this.algoRunner.newCache("A_MM_2R2W1p_P605", false,
         new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W1p_P605>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_2R2W1p_P605>>> load(AlgoContext ax) {
               // Get specific configs and apply to current algo context
               AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
               if (ac != null) {
                  if (!ac.algoContextOk(ax)) {
                     // This filtered empty result is what the cache stores for this key.
                     return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  }
                  // The cache key stays the original ax; only the generation below sees the merged
                  // context.
                  ax = ac.mergedAlgoContext(ax);
               }
               return genMacrosByStriding(ax);
            }
         }
      );
      // Lookup and store instances of the other algos referenced statically
      A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
   }

   @Override
   protected AlgoProps algoProps() {
      String name = "A_MM_2R2W1p_P605";
      PortCapability pc = PortCapability.portCap("2R2W1p");
      List<String> tags = Utils.arrList("PSEUDO");
      List<String> deps = Utils.arrList("A_CM_1R1W");
      List<TypeProps> typeProps = Utils.arrList(
         new TypeProps("1R1W", new Roles("BASE"))
      );
      // Pseudo, tagged PSEUDO, with one type prop: 1R1W in the BASE role, which matches the
      // A_CM_1R1W dependency.
      return new AlgoProps(name, pc, true /*pseudo*/, tags, deps, typeProps);
   }

   @Override
   public RV<HashMap<Latency, List<MM_2R2W1p_P605>>> getMacros(AlgoContext ax) {
      Diag allowed = algoRunner.isAllowed(ax, this);
      // Any content in the returned Diag means not allowed. That answer goes back without touching
      // the cache, so it is never memoized.
      if (!allowed.hasNothing()) {
         return RV.of(new HashMap<>(), allowed);
      }
      // 0. Check global cache for results already generated
      return mem.getUnchecked(ax);
   }

   private RV<HashMap<Latency, List<MM_2R2W1p_P605>>> genMacrosByStriding(AlgoContext ax) {

      // Needed for multi-threaded support; the pool is shut down before returning
      Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
      ExecutorService es = pair.first();
      int nt = pair.second();

      try {
         RV<HashMap<Latency, List<MM_2R2W1p_P605>>> ret = genMacrosByStriding(ax, es, nt);
         return ret;
      } catch (Exception e) {
         // Guava's propagate rethrows unchecked exceptions and errors as they are and wraps
         // checked ones, such as ExecutionException from a failed task, in a RuntimeException.
         throw Throwables.propagate(e);
      } finally {
         // Runs on success and failure alike, so no pool outlives one generation.
         AlgoRunnerUtils.shutdownPool(es);
      }
   }

   private RV<HashMap<Latency, List<MM_2R2W1p_P605>>> genMacrosByStriding(AlgoContext ax, final ExecutorService es, final int nt) throws Exception {

      // Common parameters
      Frequency f = ax.f;
      Words w = ax.w;
      Bits b = ax.b;
      boolean efopt = ax.efopt;
      // Instantiate propFn, worstPropVal, and aggr and diag
      final Utils.fn1<Object, MM_2R2W1p_P605> propFn = ax.c.getPropFn((MM_2R2W1p_P605) null /*magic*/, true);

      final HashMap<Latency, Aggregator<MM_2R2W1p_P605>> aggr = Utils.newHashMap();
      Diag diag = Diag.NEW_EMPTY();
      // embed each thread's aggr and diag
      final List<HashMap<Latency, Aggregator<MM_2R2W1p_P605>>> aggrs = Utils.newArrList(nt);
      for (int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
      final List<Diag> diags = Utils.newArrList(nt);
      for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
      final List<Object> worstPropVals = Utils.newArrList(nt);
      // Each thread's running worst property value starts at propMaxVal.
      for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

      // Stride through applicable input params. For any valid input params, construct a
      // corresponding macro using the corresponding basic macros from the dependency algos.
      final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
      final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
      // Runs exactly once.
      for (int rep = 0; rep < 1; rep++) {

         // First for "n"
         BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
         RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
         diag._addAll(n_strides.diag());
         for (BankCount n : n_strides.rv()) {
            final NumBanks numBanks = new NumBanks(n);
            // Bank counts rejected by ax.bcl are recorded as BCL_NEVER_SATISFIED and produce no
            // task.
            if (!ax.bcl.accepts(numBanks)) {
               diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
               continue;
            }
            // Now calculate some "n"-dependent, strider-independent commonly-used values
            final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

            // This task only enumerates strides and returns closures; macros are built later, when
            // the closures run in the second phase.
            strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                @Override
                public RV<List<Utils.fn1<Void, Integer>>> call() {
                   List<Utils.fn1<Void, Integer>> taskClosures = Utils.newArrList();
                   Diag taskDiag = Diag.NEW_EMPTY();
                   // Then for "ws"
                   WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt); // bnkt
                   RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                   taskDiag._addAll(ws_strides.diag());
                   for (WordsArray ws : ws_strides.rv()) {
                      final Words wP = ws.max();
                      // Then for "bPhys"
                      BitsStrider bP_s = new BitsStrider((ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 :
                                    b.getValue())); // bPhys = b + eccBits
                      RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                      taskDiag._addAll(bP_strides.diag());
                      for (Bits bP : bP_strides.rv()) {

                         // Captures n, ws, bP, wP, numBanks and gateCount for one stride. The
                         // worker that runs it passes its own thread index.
                         taskClosures.add(new Utils.fn1<Void, Integer>() {
                            @Override
                            public Void invoke(final Integer threadIdx) {
                               // Common variables, aggr, for one stride of the above loop
                               final HashMap<Latency, Aggregator<MM_2R2W1p_P605>> strideAggr = aggrs.get(threadIdx);
                               final Diag strideDiag = diags.get(threadIdx);
                               final Object worstPropVal = worstPropVals.get(threadIdx);
                               Object bPVTNow = ax.c.propZeroVal();
                               String stride = "";
                               // The summary is built only when debug is on; otherwise the trace
                               // message below shows an empty stride.
                               if (debug) {
                                  stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                                  L.debug("Generating one stride for params: " + stride);
                               }

                               // Structure dims for the type
                               final int type1_n = 1;

                               // Call the algos and construct type1_s, the structure of this type
                               HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                               if (type1_n != 0) {
                                  // Asks A_CM_1R1W for base macro arrays for this f, ws and bP,
                                  // keyed by lists of latencies.
                                  RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2R2W1p_P605.type1_roles));
                                  type1_s = rv.rv();

                                  // Drop worse type1_s entries and track the best property value
                                  if (efopt) {
                                     // Prunes type1_s against this thread's worst value and
                                     // returns the pruned map with the updated best value.
                                     final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                     type1_s = p1.first();
                                     bPVTNow = p1.second();
                                  }
                                  // The 1R1W diagnostics are kept even when pruning removed
                                  // entries.
                                  strideDiag._addAll(rv.diag());
                               } else {
                                  // Object-less type, not called as an algo
                                  List<MacroArray<MacroLike>> singleList = Utils.newArrList(1);
                                  singleList.add(null);
                                  type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), singleList);
                               }
                               if (type1_s.size() == 0) {
                                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                  // A stride with no usable base arrays adds nothing to the
                                  // aggregators.
                                  return null;
                               }
                               if (trace) L.trace("Constructed type1_s " + type1_s.size());

                               // Now cross-calculate type1_s and type1_l to get composite 
                               // structures and construct individual macros for them
                               for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                  for (MacroArray<MacroLike> type1 : type1_l) {
                                     // Finally construct and add the composite macro
                                     MM_2R2W1p_P605 m = new MM_2R2W1p_P605(algoRunner, ax, f, w, b, n,
                                        ws, bP, wP, numBanks, gateCount, type1, type1_n);
                                     // Passing threadIdx with worstPropVals keeps this stride on
                                     // the calling thread's own slot.
                                     addToAggr(ax, /*out*/strideAggr, m, propFn, worstPropVals, threadIdx);
                                  } // just one type
                               }
                               return null;
                            }
                         }); // taskClosures
                      } // bPhys
                   } // wordsPhys
                   return RV.of(taskClosures, taskDiag);
                }
            })); // strideFuts
         }
      }
      // Thread aggregation logic
      Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
      while (iter.hasNext()) {
         Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
         iter.remove();
         // Both get calls return the same completed result.
         closures.addAll(fut.get().rv());
         diag._addAll(fut.get().diag());
      }

      // Now spread the list of dflow closures into a list of nt-th element lists
      List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
      int k = 0;
      for (int i = 0; i < nt; i++) {
         lClosures.add(new ArrayList<>());
      }
      // Round-robin dealing: with nt=3 and 7 closures, list 0 gets closures 0, 3, 6, list 1 gets
      // 1, 4, and list 2 gets 2, 5.
      for (Utils.fn1<Void, Integer> c : closures) {
         lClosures.get(k).add(c);
         k = (k + 1) % nt;
      }
      List<Future<Void>> futs = Utils.newLinkedList();
      for (int i = 0; i < nt; i++) {
         final int tidx = i;
         final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
         // Task i runs only list i with index i, so each per-thread slot has a single writer.
         futs.add(es.submit(new Callable<Void>() {
             @Override
             public Void call() {
                for (Utils.fn1<Void, Integer> c : cs) {
                   c.invoke(tidx);
                }
                return null;
             }
         }));
      }
      Iterator<Future<Void>> iter1 = futs.iterator();
      while (iter1.hasNext()) {
         Future<Void> fut = iter1.next();
         iter1.remove();
         // Every worker must finish before the merge reads the per-thread aggregators and
         // diagnostics.
         fut.get();
      }

      // Now merge different threads
      for (HashMap<Latency, Aggregator<MM_2R2W1p_P605>> threadAggr : aggrs) {
         // Merged only after all workers have stopped, so no thread is still writing.
         addToAggr(ax, /*out*/aggr, threadAggr);
      }
      for (Diag threadDiag : diags) {
         diag._addAll(threadDiag);
      }

      // Generate result from aggregation return it
      return aggrsToRes(aggr, diag);
   }

}
