/*
 * Builds every macro of the 1R8M kind for an algorithm context. Each macro pairs one macro array
 * from the 1RW algorithm with one from the 1R1W algorithm, and results are cached per context.
 * getMacros first checks the runner's permission, then reads the cache, whose loader applies any
 * mode config before running generation. Generation runs in two phases on a fresh thread pool: one
 * task per accepted bank count turns each words-array stride into a closure, and then the closures
 * are dealt round-robin to nt threads. Each thread builds macros into its own aggregator, diag and
 * worst property value, and these are merged once all threads finish.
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

// CODEGEN. Algorithm to generate macros for (1R8M, 80)
// built from 1RW and 1R1W macro arrays
public final class A_MM_1R8M_M80 extends AlgoBase<MM_1R8M_M80> {
  private static final Logger L
  = LoggerFactory.getLogger(A_MM_1R8M_M80.class);
  /**
   * Read once when the class loads, so changing the log level later does not switch trace or debug
   * output on or off for this class.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  // Cache of generated macros per algorithm context
  private final Cache<AlgoContext,
    RV<HashMap<Latency, List<MM_1R8M_M80>>>> mem;

  // Instances of the dependency algorithms

  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  /**
   * Supplies the type2 arrays, which are requested at width bP rather than b.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  // Parameterless ctor
  public A_MM_1R8M_M80() {
    // Only the AlgoRunner constructor sets the cache and the dependency instances, so getMacros
    // and generation need an instance built that way.
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R8M_M80(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs only on a cache miss, and its result is stored under the caller's original
    // context, even when a merged context was used to generate it.
    mem = this.algoRunner.newCache("A_MM_1R8M_M80", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R8M_M80>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_1R8M_M80>>> load(AlgoContext ax) {
          // A null config means no mode-specific rules apply, and the context is used unchanged.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              // A filtered context is cached as an empty map carrying ALGO_CONFIG_FILTERED, so it
              // is not checked again.
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    // These names match the deps declared in algoProps.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * Declares this algorithm's name, its 1R8M port capability, the MALLOC tag, its two dependencies
   * and the roles of the 1RW (BASE) and 1R1W (UNDEFINED) types.
   */
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R8M_M80";
    PortCapability pc = PortCapability.portCap("1R8M");
    List<String> tags = Utils.arrList("MALLOC");
    List<String> deps = Utils.arrList("A_CM_1RW",
      "A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1RW", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
      );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  // Get the macros for the context, from the cache
  @Override
  public RV<HashMap<Latency, List<MM_1R8M_M80>>> getMacros(AlgoContext ax) {
    // Permission is checked before the cache, so a disallowed context neither fills the cache nor
    // is served from it.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    // getUnchecked wraps any exception thrown by the loader in an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R8M_M80>>>
  genMacrosByStriding(AlgoContext ax) {
    // A new pool is made for each generation, and nt sets how many per-thread slots and worker
    // tasks are created.
    Utils.Pair<ExecutorService, Integer> pair
    = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R8M_M80>>> ret
      = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      // RuntimeExceptions and Errors are rethrown as they are, and checked exceptions such as
      // ExecutionException are wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      // Runs on both success and failure, so the pool never outlives one generation.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }


  private RV<HashMap<Latency, List<MM_1R8M_M80>>>
  genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt)
  throws Exception
  {
    // Copied into locals that the tasks and closures below capture.
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;

    // addToAggr uses this property function to rank macros.
    final Utils.fn1<Object, MM_1R8M_M80> propfn
    = ax.c.getPropFn((MM_1R8M_M80) null, true);

    final HashMap<Latency, Aggregator<MM_1R8M_M80>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // Slot i of aggrs, diags and worstPropVals is used only by the worker task given thread index
    // i, so these need no locking.
    final List<HashMap<Latency, Aggregator<MM_1R8M_M80>>> aggrs
    = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      aggrs.add(Utils.<Latency, Aggregator<MM_1R8M_M80>>newHashMap());
    }

    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }

    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each thread's worst property value starts at the metric's maximum and is updated through
    // addToAggr.
    for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> resultFuts = Utils.newLinkedList();

    // single pass
    for (int rep = 0; rep < 1; ++rep) {
      // The loop runs once, and the bank counts come from the striders up to the context's
      // maximum.
      BankCountStrider nStrider = new BankCountStrider(9, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for (BankCount n: nStrides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // A bank count that the bank-count limit rejects only adds BCL_NEVER_SATISFIED, and no
        // task is submitted for it.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Generator function for macro area
        // uses double precision
        final Double gateCount 
        = ArithUtils.mult(3.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
                1535.1794,
                ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
        // gateCount is computed once per bank count and shared by all of its macros; for example,
        // if D gives n=2, b=32 and f=500, the sum is
        // 1535.1794+73.01606+1943.075808+78.07488+984.425424=4613.771572, which times 3 gives
        // 13841.314716. This phase-one task only lists words arrays and returns closures, without
        // building any macros yet.
        resultFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
            @Override
            public RV<List<Utils.fn1<Void, Integer>>> call() {
              // These locals shadow the outer closures and diag, and reach the caller through the
              // returned RV.
              List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();

              // Get all strides for the words array of this bank count
              WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
              diag._addAll(wsStrides.diag());
              for (WordsArray ws : wsStrides.rv()) {
                // bP is derived from the largest entry of this words array and is the width passed
                // to the 1R1W arrays.
                final Bits bP = AlgoUtils.bits(AlgoUtils.lg(ws.max()));

                // iterate on all the possible strides

                closures.add(new Utils.fn1<Void, Integer>() {
                    @Override
                    public Void invoke(Integer threadIdx)
                    {
                      HashMap<Latency, Aggregator<MM_1R8M_M80>> aggr = aggrs.get(threadIdx);
                      Diag diag = diags.get(threadIdx);

                      // bPVTNow starts at the metric's zero value and is carried from type1
                      // pruning into type2 pruning, so type2 filtering sees the best value type1
                      // has already reached.
                      Object worstPropVal = worstPropVals.get(threadIdx);
                      // Best propval till now
                      Object bPVTNow = ax.c.propZeroVal();

                      // get the first (1RW) and second (1R1W) port macros

                      // type1_s iteration
                      String stride = "";
                      // The summary string is built only with debug on, and otherwise trace
                      // messages show an empty stride.
                      if (debug) {
                        stride = Utils.summaries(f, w, b, n, ws, bP, numBanks, gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }

                      final int type1_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                      if (type1_n != 0) {
                        // The type1 arrays come from the 1RW algorithm for this frequency, words
                        // array and full width b, under type1_roles.
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv
                        = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, b,
                              MM_1R8M_M80.type1_roles));
                        type1_s = rv.rv();
                        // With efopt on, pruning drops the latency groups judged worse and returns
                        // the updated best value.
                        if (efopt) {
                          Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                          p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroArray<MacroLike>> list
                        = Utils.<MacroArray<MacroLike>>newArrList(1);
                        list.add(null);
                        type1_s
                        = Utils.hashMap(Arrays.<Latency>asList(Latency.ZERO),
                          list
                          );
                      }

                      // With no type1 arrays, no macro can be paired, so the closure stops before
                      // querying the 1R1W algorithm.
                      if (type1_s.size() == 0) {
                        if (trace)
                          L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else {
                        if (trace)
                          L.trace("Constructed type1_s " + type1_s.size());
                      }

                      /////////////////////////////////////////////////////////////////

                      // type2_s iteration
                      final int type2_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                      if (type2_n != 0) {
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv
                        = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP,
                              MM_1R8M_M80.type2_roles));
                        type2_s = rv.rv();
                        if (efopt) {
                          Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                          p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        List<MacroArray<MacroLike>> list
                        = Utils.<MacroArray<MacroLike>>newArrList(1);
                        list.add(null);
                        type2_s
                        = Utils.hashMap(Arrays.<Latency>asList(Latency.ZERO),
                          list
                          );
                      }

                      // An empty type2 map likewise ends this stride with no macros.
                      if (type2_s.size() == 0) {
                        if (trace)
                          L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else {
                        if (trace)
                          L.trace("Constructed type2_s " + type2_s.size());
                      }

                      /////////////////////////////////////////////////////////////////

                      // combine every type1 macro array with every type2 macro array
                      for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {

                        for (MacroArray<MacroLike> type1_w : type1_l) {

                          for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {

                            for (MacroArray<MacroLike> type2_w : type2_l) {

                              // Each type1 and type2 pair gives one macro; for example, 3 type1
                              // arrays and 4 type2 arrays give 12 macros for this stride.
                              MM_1R8M_M80 m = new MM_1R8M_M80(algoRunner, ax, f, w, b,
                                n, ws, bP, numBanks, gateCount,
                                type1_w, type1_n, type2_w, type2_n
                                );

                              // add to this thread's aggregator
                              addToAggr(ax, aggr, m, propfn, worstPropVals, threadIdx);
                            }
                          }
                        }
                      }

                      return null;
                    }
                  });
              }
              return RV.of(closures, diag);
            }}));
      }
    }

    {
      // Futures are read in submission order and removed as they are used, and a failed task makes
      // get throw an ExecutionException that reaches the outer method.
      Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = resultFuts.iterator();
      while (iter.hasNext()) {
        Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
      }
    }

    // distribute the closures round-robin over the threads
    List<List<Utils.fn1<Void, Integer>>> lClosures
    = Utils.newArrList(nt);
    // Closures are dealt in turn; for example, 5 closures with nt=2 give thread 0 closures 0, 2
    // and 4 and thread 1 closures 1 and 3.
    int k = 0;
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // There is exactly one task per thread index, matching the per-thread slots.
      futs.add(es.submit(new Callable<Void>() {
          @Override
          public Void call() {
            for (Utils.fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }}));
    }

    {
      // Every worker must finish before the merge below reads the per-thread aggregators.
      Iterator<Future<Void>> iter = futs.iterator();
      while (iter.hasNext()) {
        Future<Void> fut = iter.next();
        iter.remove();
        fut.get();
      }
    }

    // All threads have stopped by now, so folding the per-thread aggregators into aggr is
    // single-threaded.
    for (HashMap<Latency, Aggregator<MM_1R8M_M80>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    // The merged aggregator and all collected diagnostics become the latency-keyed result that is
    // cached.
    return aggrsToRes(aggr, diag);
  }
}
