/*
 * Generates 3Cor1A memory macros by combining five 1R1W parts taken from the A_CM_1R1W algorithm,
 * and caches the results per AlgoContext. A request first passes getMacros' permission check. On a
 * cache miss the loader applies any mode AlgoConfig filter, then runs the striding generator on a
 * fresh thread pool. Striding has two parallel stages. First, each bank count yields one closure
 * per word-array stride. Then the closures are dealt round-robin over nt worker tasks, each
 * filling its own aggregator, diag and worst-property slot, and finally all are merged into one
 * latency-keyed result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.createNewThreadPoolExecutor;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;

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

final public class A_MM_3Cor1A_RL extends AlgoBase<MM_3Cor1A_RL> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3Cor1A_RL.class);
  /**
   * Both log flags are read once when the class loads, so raising the log level at run time does
   * not turn on the trace or debug output below.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Holds one result per AlgoContext, filled by the loader built in the runner constructor; the
   * map groups generated macros by latency and the RV carries their diagnostics.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3Cor1A_RL>>>> mem;

  /* Our deps */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the dependency null, so getMacros needs an instance built with an
   * AlgoRunner.
   */
  public A_MM_3Cor1A_RL() {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_3Cor1A_RL(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs only on a cache miss. An AlgoConfig found for the context's mode, algorithm
    // and depth can reject the context with ALGO_CONFIG_FILTERED, or replace it with its merged
    // context before generation; with no config the context is used unchanged.
    mem = this.algoRunner.newCache("A_MM_3Cor1A_RL", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3Cor1A_RL>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_3Cor1A_RL>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });

    /* Instantiate the required algo macro objects one-time */
    A_CM_1R1W_INSTANCE  = this.algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * The five TypeProps entries, all 1R1W with the first marked BASE, line up with the five part
   * queries in the stride closures, and the single dependency names the algorithm those queries go
   * to.
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_3Cor1A_RL";
    PortCapability pc = PortCapability.portCap("3Cor1A");

    List<String> tags = Utils.arrList("CNT", "RL");
    List<String> deps = Utils.arrList("A_CM_1R1W");

    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1R1W", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * A non-empty diagnostic from the runner's permission check returns an empty map, so disallowed
   * contexts never reach or fill the cache.
   */
  @Override public RV<HashMap<Latency, List<MM_3Cor1A_RL>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_3Cor1A_RL>>(), allowed);

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_3Cor1A_RL>>> genMacrosByStriding(AlgoContext ax) {
    // Each generation gets its own pool, which the finally block shuts down whether generation
    // returns or throws; checked exceptions, including ExecutionException from the futures below,
    // are rethrown unchecked by Throwables.propagate.
    Pair<ExecutorService, Integer> pair = createNewThreadPoolExecutor(); 
    ExecutorService es = pair.first();
    int nt = pair.second();

    try {
      RV<HashMap<Latency, List<MM_3Cor1A_RL>>> ret = genMacrosByStriding(ax, es, nt); 
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      shutdownPool(es);
    }
  }

  /**
   * Stage one submits one task per accepted bank count and waits for all of them to hand back
   * closures. Only then does stage two run those closures on nt tasks, each passing its own index
   * so it writes only its slot in aggrs, diags and worstPropVals. The shared aggr and diag are
   * touched only by this calling thread, after every task has finished.
   */
  private RV<HashMap<Latency, List<MM_3Cor1A_RL>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es,
    final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;

    @SuppressWarnings("unchecked") // embedding the A_MM_3Cor1A_RL implicitly
    final fn1<Object, MM_3Cor1A_RL> propFn = ax.c.getPropFn((MM_3Cor1A_RL)null, true);

    //@NotThreadSafe final fields
    final HashMap<Latency, Aggregator<MM_3Cor1A_RL>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    /* To support thread safety, we create a number of thread-local objects that we fill in during parallel stage */ 
    final List<HashMap<Latency, Aggregator<MM_3Cor1A_RL>>> aggrs = Utils.newArrList(nt);
    // Index i of each of these lists belongs to worker task i alone, which lets those tasks update
    // them without locking.
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_3Cor1A_RL>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    // Filled only by this thread while draining the stride futures; the stride tasks collect into
    // their own local lists instead.
    List<fn1<Void, Integer>> closures = Utils.newArrList();   //@ThreadNotSafeAccess

    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
    for (int rep = 0; rep < 1; rep++) {  //single pass
    /* b-bits */
    final Bits bP = ArithUtils.add(b, AlgoUtils.ECC_BITS(b));
    // Data bits plus ECC bits give bP, the width for the base and data parts; gateCount scales
    // D(b) by 40, e.g. D(b) = 8.0 gives 8.0 × 10 × 4 = 320.0.
    final Double gateCount = ArithUtils.mult(ArithUtils.mult(AlgoUtils.D(b), 10.0), 4.0);

    /* N-Strides = number of banks */
    BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
    // Bank counts are strided from 1 up to the limit's first maximum; their diagnostics are merged
    // directly because this still runs on the calling thread.
    final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
    diag._addAll(n_strides.diag());

    // A bank count the limit rejects only adds BCL_NEVER_SATISFIED and submits no task.
    for (final BankCount n : n_strides.rv()) {
      // Tag bits p depend only on the bank count, so they are computed once per n and shared by
      // all of its word strides.
      final Bits p = AlgoUtils.TAG_BITS(n);
      final NumBanks numBanks = new NumBanks(new BankCount[]{n});
      if (!ax.bcl.accepts(numBanks)) 
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
      else
      strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
        @Override public RV<List<fn1<Void, Integer>>> call() {
          // Local to this task, so concurrent stride tasks never write the shared closures list or
          // diag.
          List<fn1<Void, Integer>> closures = Utils.newArrList(); 
          Diag diag = Diag.NEW_EMPTY(); 
      
          /* Aw-Strides = per-bank native word x muxing */
          WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt); 
          RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s); 
          diag._addAll(ws_strides.diag());

          // wP, the largest word count in the array, sizes parts two to five, while the base part
          // is queried with the full array ws.
          for (final WordsArray ws : ws_strides.rv()) {
            final Words wP = ws.max();
      
            closures.add(new fn1<Void, Integer>() { @Override public Void invoke(Integer tidx) {
              // These locals shadow the shared aggr and diag; tidx is the worker index from stage
              // two, so each closure writes only its own thread's slots.
              HashMap<Latency, Aggregator<MM_3Cor1A_RL>> aggr = aggrs.get(tidx);
              Diag diag = diags.get(tidx);
              Object worstPropVal = worstPropVals.get(tidx);
      
              // bPVTNow starts at propZeroVal and, with efOpt, is carried through all five pruning
              // calls, so each later type is pruned using the best value built up from the earlier
              // ones.
              Object bPVTNow = ax.c.propZeroVal();
              String stride = ""; if (debug) { stride = summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
         L.debug("Generating one stride for params: " + stride); }
      
              /* Foreach of the constituent macrotypes, submit a request for the 'best' instances  */

              /* =================================================================================================== */
              /* 1: Find the best CM 1R1W macro arrays with attributes ws and bP - the baseline macro */
              int type1_n = 1;
              HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null; 
              if (type1_n != 0) {    // saved explicit branching checks below by instantiating a null value here
                RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_3Cor1A_RL.type1_roles));
                type1_s = rv.rv();
                // With efOpt the candidates are pruned against this thread's worst value as read
                // when the closure started, and the running best value is updated; without it
                // every returned latency group is kept.
                if (efOpt) {
                  Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair
                    = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                  type1_s = pair.first();
                  bPVTNow = pair.second();
                }
                diag._addAll(rv.diag());
              } else { 
                List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                list.add(null);
                type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list); 
              }

              // An empty set for any type means no macro can be built for this stride, so the
              // closure returns early and the later types are never queried.
              if (type1_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride); 
                return null;
              } else { if (trace) L.trace("Constructed type1_s " + type1_s.size()); }

              /* =================================================================================================== */
              /* 2: Find the best CM 1R1W with attributes wP, bP, and n=1 */
              int type2_n = 1;
              HashMap<Latency, List<MacroLike>> type2_s = null;
              if (type2_n != 0) {
                // Types two and four use the data width bP, types three and five the tag width p;
                // beyond that, each pair differs only in roles and count.
                RV<HashMap<Latency, List<MacroLike>>> rv = 
                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_3Cor1A_RL.type2_roles));
                type2_s = rv.rv();
                if (efOpt) {
                  Pair<HashMap<Latency, List<MacroLike>>, Object> pair
                    = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                  type2_s = pair.first();
                  bPVTNow = pair.second();
                }
                diag._addAll(rv.diag());
              } else { 
                List<MacroLike> list = Utils.newArrList(1);
                list.add(null);
                type2_s = Utils.hashMap(Latency.ZERO, list); 
              }

              if (type2_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride); 
                return null;
              } else { if (trace) L.trace("Constructed type2_s " + type2_s.size()); }

              /* =================================================================================================== */
              /* 3: Find the best CM 1R1W with attributes wP, p and n=1: */
              /*  p = TAG_BITS(n) */
              int type3_n = 1;
              HashMap<Latency, List<MacroLike>> type3_s = null;
              if (type3_n != 0) {
                RV<HashMap<Latency, List<MacroLike>>> rv = 
                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_3Cor1A_RL.type3_roles));
                type3_s = rv.rv();
                if (efOpt) {
                  Pair<HashMap<Latency, List<MacroLike>>, Object> pair
                    = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                  type3_s = pair.first();
                  bPVTNow = pair.second();
                }
                diag._addAll(rv.diag());
              } else { 
                List<MacroLike> list = Utils.newArrList(1);
                list.add(null);
                type3_s = Utils.hashMap(Latency.ZERO, list); 
              }

              if (type3_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride); 
                return null;
              } else { if (trace) L.trace("Constructed type3_s " + type3_s.size()); }

              /* =================================================================================================== */
              /* 4: Find the best CM 1R1W with attributes wP, bP, and n=2 */
              int type4_n = 2;
              HashMap<Latency, List<MacroLike>> type4_s = null;
              if (type4_n != 0) {
                RV<HashMap<Latency, List<MacroLike>>> rv = 
                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_3Cor1A_RL.type4_roles));
                type4_s = rv.rv();
                if (efOpt) {
                  Pair<HashMap<Latency, List<MacroLike>>, Object> pair
                    = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                  type4_s = pair.first();
                  bPVTNow = pair.second();
                }
                diag._addAll(rv.diag());
              } else { 
                List<MacroLike> list = Utils.newArrList(1);
                list.add(null);
                type4_s = Utils.hashMap(Latency.ZERO, list); 
              }

              if (type4_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride); 
                return null;
              } else { if (trace) L.trace("Constructed type4_s " + type4_s.size()); }

              /* =================================================================================================== */
              /* 5: Find the best CM 1R1W with attributes wP, p, and n=2 */
              int type5_n = 2;
              HashMap<Latency, List<MacroLike>> type5_s = null;
              if (type5_n != 0) {
                RV<HashMap<Latency, List<MacroLike>>> rv = 
                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_3Cor1A_RL.type5_roles));
                type5_s = rv.rv();
                if (efOpt) {
                  Pair<HashMap<Latency, List<MacroLike>>, Object> pair
                    = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type5_s, type5_n);
                  type5_s = pair.first();
                  bPVTNow = pair.second();
                }
                diag._addAll(rv.diag());
              } else { 
                List<MacroLike> list = Utils.newArrList(1);
                list.add(null);
                type5_s = Utils.hashMap(Latency.ZERO, list); 
              }

              if (type5_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride); 
                return null;
              } else { if (trace) L.trace("Constructed type5_s " + type5_s.size()); }

              /* =================================================================================================== */
              for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                for (MacroArray<MacroLike> type1 : type1_l) {
                  for (List<MacroLike> type2_l : type2_s.values()) {
                    for (MacroLike type2 : type2_l) {
                      for (List<MacroLike> type3_l : type3_s.values()) {
                        for (MacroLike type3 : type3_l) {
                          for (List<MacroLike> type4_l : type4_s.values()) {
                            for (MacroLike type4 : type4_l) {
                              for (List<MacroLike> type5_l : type5_s.values()) {
                                for (MacroLike type5 : type5_l) {
                        // Every combination of one candidate from each of the five sets becomes a
                        // macro, so the count is the product of the set sizes, e.g. 2 × 3 × 1 × 2
                        // × 1 = 12; addToAggr receives the whole worstPropVals list together with
                        // tidx.
                        MM_3Cor1A_RL macro = new MM_3Cor1A_RL(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks,
                          gateCount, type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n, type5, type5_n);
                        addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
      
              return null;
            }

            });
          }
      
          // Each stride's diagnostics travel back with its closures and are merged by the calling
          // thread.
          return RV.of(closures, diag);
        }
      }));
    }
    }

    /* Add all closures */
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    // Futures are drained in submission order, blocking on each; a failed stride task surfaces
    // here as ExecutionException from get.
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    /* Distribute work uniformly */
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Round-robin split: with nt = 3 and seven closures, task 0 gets closures 0, 3 and 6, task 1
    // gets 1 and 4, and task 2 gets 2 and 5.
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    /* Make parallel calls */
    List<Future<Void>> futs = Utils.newLinkedList();
    // Each worker task gets a distinct index i, so even if the pool runs them on fewer threads, no
    // two tasks share a slot of the per-index lists.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i); 
      futs.add(es.submit(new Callable<Void>() { @Override public Void call() {
        for (fn1<Void, Integer> c : cs)
          c.invoke(tidx);
        return null;
      } }));
    }
    Iterator<Future<Void>> iter1 = futs.iterator();
    // Waiting on every future before merging ensures all per-index aggregators are complete; an
    // exception thrown in a closure is rethrown here.
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    /* Aggregate the results across threads */
    for (HashMap<Latency, Aggregator<MM_3Cor1A_RL>> a : aggrs)
      addToAggr(ax, aggr, a);
    // Per-thread aggregators and diagnostics are folded into the shared ones on this thread only,
    // after all workers are done.
    for (Diag d : diags)
      diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }

 }
