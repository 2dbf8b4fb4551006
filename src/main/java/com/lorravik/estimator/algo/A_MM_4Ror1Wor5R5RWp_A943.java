/*
 * Builds memory-macro candidates by stepping through bank counts, per-bank word arrays and stored
 * bit widths, then pairing two sets of sub-macros fetched from the A_MM_2Ror1W_A20 algorithm for
 * each step. Results are memoized per AlgoContext in a cache whose loader first applies any mode
 * configuration and then runs the generation. Generation runs in two phases on a pool created per
 * load: tasks per bank count build one closure per (word array, bit width) step, and those
 * closures are then dealt round-robin to numThreads workers. Each worker writes only to the
 * aggregator map, Diag and worst-property slot at its own thread index, and these slots are merged
 * after all workers are joined.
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

public final class A_MM_4Ror1Wor5R5RWp_A943 extends AlgoBase<MM_4Ror1Wor5R5RWp_A943> {  
  private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror1Wor5R5RWp_A943.class);
  /**
   * Both flags are read once when the class loads, so a log level changed at runtime does not
   * switch trace or debug output on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();


  /**
   * The loader runs at most once per distinct AlgoContext key, and rejected or empty results are
   * cached like any other result.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1Wor5R5RWp_A943>>>> mem;
  private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;

  // Dummy constructor
  public A_MM_4Ror1Wor5R5RWp_A943() {
    // Both fields stay null here; only the AlgoRunner constructor sets up the cache and the
    // dependency instance that getMacros and generation rely on.
    super();
    mem = null;
    A_MM_2Ror1W_A20_INSTANCE = null;
  }

  
  public A_MM_4Ror1Wor5R5RWp_A943(final AlgoRunner algoRunner) {
    super(algoRunner);

    this.mem = this.algoRunner.newCache(
        A_MM_4Ror1Wor5R5RWp_A943.class.getSimpleName(),
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1Wor5R5RWp_A943>>>>() {
          @Override public RV<HashMap<Latency, List<MM_4Ror1Wor5R5RWp_A943>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            // With no config for this mode, algorithm name and rdepth, the context is used
            // unchanged; with one, a context it rejects yields an empty map tagged
            // ALGO_CONFIG_FILTERED.
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(Utils.<Latency, List<MM_4Ror1Wor5R5RWp_A943>>newHashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax); // override ax with settings from ac
            }
            return genMacrosByStriding(ax);
          }
        });

    // Looked up once and shared by every closure; this is the same algorithm named in the deps
    // list of algoProps.
    this.A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");
  }

  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_4Ror1Wor5R5RWp_A943";
    final PortCapability pc = PortCapability.portCap("4Ror1Wor5R5RWp");
    final List<String> tags = Utils.arrList("XR");
    final List<String> deps = Utils.arrList("A_MM_2Ror1W_A20");
    // Two entries of the same base type, matching the two sub-macros (type1 and type2) that are
    // combined into each macro.
    final List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("2Ror1W_A20", new Roles("BASE")),
      new TypeProps("2Ror1W_A20", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_4Ror1Wor5R5RWp_A943>>> getMacros(AlgoContext ax) {
    // A disallowed context returns its Diag with an empty map before the cache is touched, so
    // nothing is stored for it.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(Utils.<Latency, List<MM_4Ror1Wor5R5RWp_A943>>newHashMap(), allowed);
    }

    // Guava's getUnchecked wraps any exception thrown by the loader in an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_4Ror1Wor5R5RWp_A943>>> genMacrosByStriding(AlgoContext ax) {
    // The pool belongs to this one generation and is shut down in the finally block even when
    // generation throws; checked exceptions are rethrown unchecked.
    Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4Ror1Wor5R5RWp_A943>>> ret=genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4Ror1Wor5R5RWp_A943>>> genMacrosByStriding(
      final AlgoContext ax, ExecutorService executor, int numThreads) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object,MM_4Ror1Wor5R5RWp_A943> propFn = ax.c.<MM_4Ror1Wor5R5RWp_A943>getPropFn(null, true);
    HashMap<Latency, Aggregator<MM_4Ror1Wor5R5RWp_A943>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Each of these three lists holds one slot per thread index; a slot is read and written only
    // by the worker given that index, so the closures need no locking.
    final List<HashMap<Latency, Aggregator<MM_4Ror1Wor5R5RWp_A943>>> aggrs = Utils.newArrList(numThreads);
    for(int i=0; i<numThreads; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_4Ror1Wor5R5RWp_A943>>());
    }
    final List<Diag> diags = Utils.newArrList(numThreads);
    for(int i=0; i<numThreads; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(numThreads);
    for(int i=0; i<numThreads; i++) {
      // Each thread's worst property value starts at propMaxVal and is passed to addToAggr
      // together with its thread index.
      worstPropVals.add(ax.c.propMaxVal());
    }



    // Closures are created per stride in the inner loop and then executed in parallel,
    // each one given the index of the thread running it.
    final List<fn1<Void,Integer>> closures = Utils.newArrList();

    // strideFuts holds handles to calculate closures in the inner loop in parallel.
    final List<Future<RV<List<fn1<Void,Integer>>>>> strideFuts = Utils.newLinkedList();

    for (int pass =0; pass <1; pass++) {
      // Bank counts run from 1 up to the bound ax.bcl.max(0); the strider's own Diag is kept with
      // the result.
      final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n: nStrides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // A count the constraint rejects adds BCL_NEVER_SATISFIED to the Diag and produces no
        // task.
        if (!ax.bcl.accepts(numBanks)) {
          // If the chosen upper can never be reached, then call it out.
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        } else {
          // Each task only builds closures and does not evaluate them; its local closures list
          // shadows the outer one, which is filled later from the task results.
          strideFuts.add(executor.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
          @Override public RV<List<fn1<Void,Integer>>>  call() {
            final List<fn1<Void,Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());

            for (final WordsArray ws: wsStrides.rv()) {
              // wP is the largest entry of the word array and is the size used for the type2
              // lookup, while type1 gets the whole array.
              final Words wP = ws.max();
              // Stored bits: data bits plus the check bits of the selected error protection
              final BitsStrider bPStrider = new BitsStrider(
                  ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                      ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                          ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                              ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                  ax.ecc.hasParity() ? b.getValue()+1 :
                                      b.getValue());
              final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().<Bits>getAllStrides(bPStrider);
              diag._addAll(bPStrides.diag());


              for (final Bits bP: bPStrides.rv()) {
            // gateCount is 4.274*(3659.488562 + bP*w/(281.10901 + bP + 0.00231219*w)) +
            // 4000*(bP-b). For bP=b=32 and w=1024 this gives 32768/315.477 ≈ 103.87, then
            // 3763.36*4.274 ≈ 16084.6. Each stored bit beyond b adds 4000. It uses the requested
            // w, not wP, and is computed once per step before the closure is created.
            Double gateCount=ArithUtils.add(ArithUtils.mult(4.274,ArithUtils.add(3659.488562,ArithUtils.div(ArithUtils.mult(AlgoUtils.D(bP),AlgoUtils.D(w)),ArithUtils.add(ArithUtils.add(281.10901,AlgoUtils.D(bP)),ArithUtils.mult(0.00231219,AlgoUtils.D(w)))))),ArithUtils.mult(4000D,ArithUtils.sub(AlgoUtils.D(bP),AlgoUtils.D(b))));
                      closures.add(new fn1<Void,Integer>() {
                    @Override public Void invoke(Integer tidx) {
                      HashMap<Latency, Aggregator<MM_4Ror1Wor5R5RWp_A943>> aggr = aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);
                      // bpvtNow starts at propZeroVal and, when efopt is set, is replaced by the
                      // value returned from each pruning call, first after type1 and then after
                      // type2.
                      Object bpvtNow = ax.c.propZeroVal();
                      String stride = "";
                      // The stride summary is only built when debug logging is on; otherwise trace
                      // messages show an empty stride.
                      if(debug) {
                        stride = Utils.summaries(f,w,b,n,ws,bP,wP,numBanks,gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }
              
              // we plug in existent type1 and type2 algos here
              int type1_count = 1;
              HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
               if(type1_count != 0) {
                // type1 sub-macros come as macro arrays spread over the word array ws with stored
                // width bP and the type1 roles.
                final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1_rv =
                    A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(
                        ax.assocFWB_A_MM(f, ws, bP, MM_4Ror1Wor5R5RWp_A943.type1_roles, numBanks));
                    type1_s = type1_rv.rv();
                    // With efopt, the sub-results are pruned against the running best property
                    // value and this thread's worst value, and the pair returns both the kept map
                    // and the updated best value.
                    if(efopt) {
                      Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>,Object> pair =
                          removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type1_s, type1_count);
                      type1_s = pair.first();
                      bpvtNow = pair.second();
                    }
                diag._addAll(type1_rv.diag());
              } else {
                List<MacroArray<MacroLike>> type1_default = Utils.newArrList(1);
                type1_default.add(null);
                type1_s=Utils.hashMap(Arrays.asList(Latency.ZERO), type1_default);
              }
              // An empty type1 result ends this step without adding macros, and the type2 lookup
              // is skipped.
              if (type1_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                return null;
              }

              if (trace) L.trace("Constructed type1_s " + type1_s.size());
              
              int type2_count = 1;
              HashMap<Latency, List<MacroLike>> type2_s = null;
               if(type2_count != 0) {
                // type2 uses the single word size wP rather than the array, together with the
                // type2 roles.
                final RV<HashMap<Latency, List<MacroLike>>> type2_rv =
                    A_MM_2Ror1W_A20_INSTANCE.getMacros(
                        ax.assocFWB_A_MM(f, wP, bP, MM_4Ror1Wor5R5RWp_A943.type2_roles, numBanks));
                    type2_s = type2_rv.rv();
                    if(efopt) {
                      Pair<HashMap<Latency, List<MacroLike>>,Object> pair =
                          removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type2_s, type2_count);
                      type2_s = pair.first();
                      bpvtNow = pair.second();
                    }
                diag._addAll(type2_rv.diag());
              } else {
                List<MacroLike> type2_default = Utils.newArrList(1);
                type2_default.add(null);
                type2_s=Utils.hashMap(Latency.ZERO, type2_default);
              }
              if (type2_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                return null;
              }
              if (trace) L.trace("Constructed type2_s " + type2_s.size());

              // Every type1 is paired with every type2, so 3 type1 arrays and 4 type2 macros give
              // 12 candidates for this step.
              for (List<MacroArray<MacroLike>> type1List : type1_s.values()) {
                for (MacroArray<MacroLike> type1: type1List) {
                  for (List<MacroLike> type2List : type2_s.values()) {
                    for (MacroLike type2: type2List) {
                      MM_4Ror1Wor5R5RWp_A943 macro = new MM_4Ror1Wor5R5RWp_A943(
                              A_MM_4Ror1Wor5R5RWp_A943.this.algoRunner,
                              ax, f, w, b, n, ws, bP, wP, numBanks, gateCount,
                              type1, type1_count,
                              type2, type2_count);
                      // addToAggr receives the whole worst-value list and tidx, so updates stay in
                      // this thread's slot.
                      addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                    }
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
    }

    // Wait for the closures to be calculated
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = strideFuts.iterator();
    // Futures are drained in submission order; a failed task makes get throw ExecutionException,
    // which the outer genMacrosByStriding rethrows unchecked.
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }


    // Distribute the closures round-robin over the threads.
    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(numThreads);
    // The closures are dealt in turn to the threads, so 7 closures on 3 threads give lists of
    // sizes 3, 2 and 2.
    int k=0;
    for(int i=0; i<numThreads; i++) {
      lClosures.add(new ArrayList<fn1<Void,Integer>>());
    }
    for(fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % numThreads;
    }

    // And now, execute the closures.
    List<Future<Void>> futs = Utils.newLinkedList();
    // One worker per thread index runs its list one closure after another and passes that index to
    // each closure.
    for (int i=0; i<numThreads; i++) {
      final int tidx=i; final List<fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(executor.submit(new Callable<Void>() {
        @Override public Void call() {
          for (fn1<Void,Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Every worker is joined before merging, and any closure failure surfaces here through get.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // The per-thread maps are merged only after the join loop, when no slot is still being
    // written.
    for (HashMap<Latency, Aggregator<MM_4Ror1Wor5R5RWp_A943>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }


    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
