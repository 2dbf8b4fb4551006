/*
 * Generates MM_6Cor1A_C61 macros for an algorithm context and keeps each result in a cache made by
 * the runner, keyed by context. On a cache miss the loader checks the mode's algorithm config,
 * which may filter the context or merge settings into it. Generation then runs in two phases on
 * its own thread pool. First, one task per bank-count stride builds work closures. Then those
 * closures are dealt round-robin to nt worker tasks, and each worker writes only into its own slot
 * of the per-thread aggregators, diagnostics and worst property values; the slots are merged after
 * every worker has finished. Each macro combines one component from the A_CM_1R1W algorithm with a
 * component count of 6.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;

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

public final class A_MM_6Cor1A_C61 extends AlgoBase<MM_6Cor1A_C61> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_6Cor1A_C61.class);
  /**
   * Log levels are read once, when the class loads, so changing the level later does not switch
   * the trace or debug output here on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's full context, so each distinct context is generated once while its entry
   * stays cached. Filtered and empty results are cached too, together with their diagnostics.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_6Cor1A_C61>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves both fields null; algoProps needs neither, but getMacros reads the cache and generation
   * reads the 1R1W instance.
   */
  public A_MM_6Cor1A_C61() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_6Cor1A_C61(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs under the original context key, so a merged context only changes the
    // generated macros, not the entry they are stored under.
    mem = this.algoRunner.newCache("A_MM_6Cor1A_C61", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_6Cor1A_C61>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_6Cor1A_C61>>> load(AlgoContext ax) {
        // With no config for this mode, algorithm and depth, the context is used unchanged.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            // A context that the config rejects yields an empty map carrying ALGO_CONFIG_FILTERED,
            // and no strides are generated for it.
            return RV.of(new HashMap<Latency, List<MM_6Cor1A_C61>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // Looked up once here and shared by all generation tasks; it matches the single dependency
    // declared in algoProps.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_6Cor1A_C61";
    PortCapability pc = PortCapability.portCap("6Cor1A");
    List<String> tags = arrList("CNT");
    List<String> deps = arrList("A_CM_1R1W");
    List<TypeProps> typeProps = arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_6Cor1A_C61>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so refused contexts are never stored. Any
    // diagnostic from isAllowed counts as a refusal and is returned with an empty map.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_6Cor1A_C61>>(), allowed);
    }
    // Guava's getUnchecked runs the loader on a miss and wraps any exception the loader throws in
    // an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_6Cor1A_C61>>> genMacrosByStriding(final AlgoContext ax) {
    // A new pool is made on every cache miss; nt is its thread count and sizes all the per-thread
    // state used below.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_6Cor1A_C61>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      // Guava's propagate rethrows runtime exceptions and errors unchanged and wraps checked ones;
      // the finally block shuts the pool down on success and failure alike.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Phase one collects closures from the stride tasks and phase two runs them on nt workers. The
   * caller owns es and shuts it down.
   */
  private RV<HashMap<Latency, List<MM_6Cor1A_C61>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final fn1<Object, MM_6Cor1A_C61> propFn = ax.c.getPropFn((MM_6Cor1A_C61)null, true);

    final HashMap<Latency, Aggregator<MM_6Cor1A_C61>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // Per-thread aggregators, diagnostics and worst prop values
    final List<HashMap<Latency, Aggregator<MM_6Cor1A_C61>>> aggrs = newArrList(nt);
    // Each list holds nt slots indexed by worker. Worker i passes only i to its closures, so each
    // slot is used by one worker task.
    for (int i = 0; i < nt; i++) aggrs.add(newHashMap());
    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = newArrList(nt);
    // Each slot starts at the context's maximum property value.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    List<fn1<Void, Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = newLinkedList();
    for (int pass = 0; pass < 1; pass++) {
      // Bits widened by the ECC bits
      final Bits bP = ArithUtils.add(b, AlgoUtils.ECC_BITS(b));
      final NumBanks numBanks = new NumBanks(1);
      
      // When the bank-count limit rejects a single bank, no stride task is submitted, and the
      // result is an empty map with BCL_NEVER_SATISFIED.
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
      } else {
        // Plain arithmetic on the data width: if D(b) gives 72.0, gateCount is 72 * 10 * 4 =
        // 2880.0. The same value goes into every macro of this pass.
        final Double gateCount = ArithUtils.mult(ArithUtils.mult(AlgoUtils.D(b), 10.0), 4.0);
  
        // Strides span bank counts from 1 up to the limit's max(0) value. The factory expands them
        // into a list, and its diagnostics are kept.
        BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
        RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());
  
        for(final BankCount n : n_strides.rv()) {
          // In phase one each stride task only builds closures and returns them with a diagnostic.
          // It generates no macros itself and so needs no tidx.
          strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
            public RV<List<fn1<Void, Integer>>> call() {
              List<fn1<Void, Integer>> closures = newArrList();
              final Diag diag = Diag.NEW_EMPTY();
              
              closures.add(new fn1<Void, Integer>() {
                // Runs in phase two with the worker's index. The local aggr and diag shadow the
                // outer ones, so results land in that worker's own slots.
                public Void invoke(final Integer tidx) {
                  HashMap<Latency, Aggregator<MM_6Cor1A_C61>> aggr = aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);

                  // Best prop value so far; used to prune worse types when efopt is set
                  Object bPVTNow =  ax.c.propZeroVal();
  
                  String stride = "";
                  // The summary string is built only when debug is on; otherwise stride stays
                  // empty in trace messages.
                  if (debug) {
                    stride = Utils.summaries(f, w, b, n, bP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }
  
                  // Expand the type1
                  int type1_n = 6;
                  HashMap<Latency, List<MacroLike>> type1_s = null;
                  if (type1_n != 0) {
                    // The 1R1W algorithm is asked for components sized with the widened bits bP
                    // and the type1 roles.
                    RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, bP, MM_6Cor1A_C61.type1_roles));
                    type1_s = rv.rv();
                    if (efopt) {
                      // With efopt, components are pruned against this worker's worst property
                      // value and a count of 6, and the best value so far is taken from the
                      // result.
                      Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                      type1_s = p1.first();
                      bPVTNow = p1.second();
                    }
                    // The dependency's diagnostics go into this worker's diag slot, not into the
                    // stride task's diagnostic.
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> l = newArrList(1);
                    l.add(null);
                    type1_s = hashMap(Latency.ZERO, l);
                  }
                  // An empty map means this stride has no usable component, so the closure returns
                  // without adding any macro.
                  if (type1_s.size() == 0) {
                    if (trace) {
                      L.trace("Constructed 0 new macros for stride " + stride);
                    }
                    return (Void)null;
                  }
                  
                  if (trace) {
                    L.trace("Constructed type1_s " + type1_s.size());
                  }
  
                  // One macro per remaining type1 component
                  for (List<MacroLike> type1_l : type1_s.values()) {
                    // Every component in every latency bucket yields one macro; two buckets of
                    // three components add six macros.
                    for (MacroLike type1 : type1_l) {
                      MM_6Cor1A_C61 m = new MM_6Cor1A_C61(algoRunner, ax, f, w, b, n, bP, numBanks, gateCount, type1, type1_n);
                      // Passing tidx points addToAggr at this worker's worst property value slot;
                      // the aggregator map is already this worker's own.
                      AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                    }
                  }
                  return (Void)null;
                }
              });
              return RV.of(closures, diag);
            }
          }));
        }
      }
    }
            
    // Futures are drained in submission order, so closures stay in stride order. get rethrows any
    // task failure as an ExecutionException, which ends generation. Removing each future drops it
    // once its result is copied.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    Future<RV<List<fn1<Void, Integer>>>> fut;
    while(iter.hasNext()) {
      fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    // Divide the stride-specific closures into execs and invoke everything. Then aggregate
    List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    int k = 0;
    
    // Round-robin split: with 5 closures and nt = 2, worker 0 gets closures 0, 2 and 4, and worker
    // 1 gets closures 1 and 3. nt must be at least 1 whenever there is a closure.
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1)%nt;
    }
    
    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // One task per worker index runs its closures one after another, so no two closures share a
      // tidx at the same time.
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (fn1<Void, Integer> c : cs) {c.invoke(tidx);}
          return null;
        }
     }));
    }
    Iterator<Future<Void>> futIter = futs.iterator();
    Future<Void> fut2;
    // Every worker must finish before the merge, because the merge reads the per-thread maps and
    // diagnostics they fill.
    while(futIter.hasNext()) {
      fut2 = futIter.next();
      futIter.remove();
      fut2.get();
    }
    
    // The per-thread aggregators are folded into one map. All per-thread diagnostics are then
    // joined to the pass diagnostic before conversion into the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_6Cor1A_C61>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
 }
