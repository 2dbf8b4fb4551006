/*
 * Generates MM_4Ror1W_BASE2 macros for an AlgoContext by wrapping sub-macros taken from the
 * A_CM_2RW algorithm, and caches the result per context. getMacros first asks the runner whether
 * the context is allowed, then reads the cache. On a miss, the cache loader applies any
 * mode-specific AlgoConfig and calls the striding generator. The generator runs on a fresh thread
 * pool in two phases: tasks first build closures, then the closures are spread round-robin over
 * worker threads. Each worker writes only into its own per-thread aggregator, diagnostics and
 * worst-property slot, and these are merged once every worker has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_4Ror1W_BASE2 extends AlgoBase<MM_4Ror1W_BASE2> {

  private static final Logger LOG = LoggerFactory.getLogger(A_MM_4Ror1W_BASE2.class);
  /**
   * Both flags are read once, when the class is initialised, so a log level changed later is not
   * seen by this class.
   */
  private static final boolean trace = LOG.isTraceEnabled();
  private static final boolean debug = LOG.isDebugEnabled();
  // 1 types, each with
  // 2 repetitions

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_BASE2>>>> mem;
  /**
   * Supplies the 2RW sub-macros that every generated macro is built from.
   */
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  /**
   * Leaves the cache and the dependency null; only the AlgoRunner constructor sets up what
   * getMacros and generation use.
   */
  public A_MM_4Ror1W_BASE2() {
    this.mem = null;
    this.A_CM_2RW_INSTANCE = null;
  }
    
  public A_MM_4Ror1W_BASE2(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_4Ror1W_BASE2", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_BASE2>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_4Ror1W_BASE2>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_4Ror1W_BASE2>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              // Only generation sees the merged context; the cache entry stays keyed by the
              // context that was passed in.
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // Set after the cache is built; the loader reads this field only when it runs later, from
    // getMacros.
    this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }
    
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4Ror1W_BASE2";
    PortCapability pc = PortCapability.portCap("4Ror1W");
    List<String> tags = Utils.arrList(new String[] { "BASE" });
    List<String> deps = Utils.arrList(new String[] { "A_CM_2RW" });
    List<TypeProps> typeProps = Utils.arrList(new TypeProps[] { new TypeProps("2RW", new Roles("BASE")) });
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4Ror1W_BASE2>>> getMacros(AlgoContext ax) {
    // The permission check comes before the cache, so a disallowed context returns its Diag with
    // an empty map and never creates a cache entry.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_4Ror1W_BASE2>>(), allowed);
    }
    return this.mem.getUnchecked(ax);
  }
    
  /**
   * Uses a new pool for each generation. The finally block shuts the pool down on success and on
   * failure, and any exception is rethrown unchecked through the cache loader.
   */
  private RV<HashMap<Latency, List<MM_4Ror1W_BASE2>>> genMacrosByStriding(AlgoContext ax)  {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4Ror1W_BASE2>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4Ror1W_BASE2>>> genMacrosByStriding(
      AlgoContext ax, final ExecutorService executor, final int threadCount)
          throws Exception {
    final Frequency frequency = ax.f;
    final Words words = ax.w;
    final Bits bits = ax.b;
    final boolean efopt = ax.efopt;
    // propFn is later handed to addToAggr along with each new macro.
    final Utils.fn1<Object, MM_4Ror1W_BASE2> propFn = ax.c.getPropFn((MM_4Ror1W_BASE2) null, true);
    final HashMap<Latency, Aggregator<MM_4Ror1W_BASE2>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // The three per-thread lists are indexed by worker index tidx. Each closure touches only the
    // slot for the tidx it is invoked with, so workers never share a slot.
    final List<HashMap<Latency, Aggregator<MM_4Ror1W_BASE2>>> aggrs =
      Utils.<HashMap<Latency, Aggregator<MM_4Ror1W_BASE2>>>newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_4Ror1W_BASE2>>());
    }
    final List<Diag> diags = Utils.<Diag>newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.<Object>newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) {
      // Each thread's worst property value starts at propMaxVal.
      worstPropVals.add(ax.c.propMaxVal());
    }
    
    List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>>newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futures =
      Utils.<Future<RV<List<Utils.fn1<Void, Integer>>>>>newLinkedList();
    final int num_banks_min = 1;
    for (int num_banks = num_banks_min; num_banks <= 1; num_banks++) {
      final NumBanks numBanks = new NumBanks(num_banks);
      // A bank count that the context's constraint rejects is recorded as BCL_NEVER_SATISFIED and
      // gets no task.
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        continue; 
      }
      final Double gateCount = 0.0;
      
      final AlgoContext _ax = ax;
      // Phase one: each task only packages a closure for its bank count. The real work is deferred
      // so that it can run later under a worker's tidx.
      futures.add(executor.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> closures =
              Utils.<Utils.fn1<Void, Integer>>newArrList();
            Diag diag = Diag.NEW_EMPTY();
            closures.add(new Utils.fn1<Void, Integer>() {
                public Void invoke(Integer tidx) {
                  AlgoContext ax = _ax;
                  HashMap<Latency, Aggregator<MM_4Ror1W_BASE2>> aggr = aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  // Starts at propZeroVal; when efopt is set, it is replaced by the best value
                  // from the pruning step.
                  Object bestPropVal = ax.c.propZeroVal();
                  
                  String stride = "";
                  // The stride summary is built only when debug logging is on; otherwise the trace
                  // messages print it as an empty string.
                  if (debug) {
                    stride = Utils.summaries(frequency, words, bits, numBanks, gateCount).toString();
                    LOG.debug("Generating one stride for params: " + stride);
                  }

                  final int type1_s = 2; 
                  HashMap<Latency, List<MacroLike>> type1_map = null;
                  if (type1_s != 0) {
                    // Asks A_CM_2RW for macros with the same frequency, words and bits, using the
                    // roles that MM_4Ror1W_BASE2 defines for this type.
                    RV<HashMap<Latency, List<MacroLike>>> rv =
                    A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(frequency, words, bits,
                        MM_4Ror1W_BASE2.type1_roles));
                    type1_map = rv.rv();

                    if (efopt) {
                      // Prunes sub-macros using this thread's worst value and returns the reduced
                      // map along with a new best value.
                      Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                        removeWorserTypesNCalcBestPropVal(
                            ax.c, bestPropVal, worstPropVal, type1_map, type1_s);
                      type1_map = pair.first();
                      bestPropVal = pair.second();
                    }
              
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                    list.add(null);
                    type1_map = Utils.hashMap(Latency.ZERO, list);
                  }
            
                  // With no sub-macros this stride yields no macros, so the closure ends.
                  if (type1_map.size() == 0) {
                    if (trace) {
                      LOG.trace("Constructed 0 new macros for stride " + stride);
                    }
                    return null;
                  }
                  if (trace) {
                    LOG.trace("Constructed type1_s " + type1_map.size());
                  }
            
                  // Builds one macro per sub-macro across all latencies, each using type1_s
                  // repetitions of it. Each macro goes into this thread's aggregator.
                  for (List<MacroLike> type1_list : type1_map.values()) {
                    for (MacroLike type1 : type1_list) {
                      MM_4Ror1W_BASE2 macro = new MM_4Ror1W_BASE2(
                          algoRunner, ax, frequency, words, bits, numBanks,
                          gateCount, type1, type1_s);
                      addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                    }
                  }
                  return null;
                }
              });
            return RV.<List<Utils.fn1<Void, Integer>>>of(closures, diag);
          }
      }));
    }

    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futures.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      // Futures are removed as they are consumed. If a phase-one task failed, get rethrows that
      // failure as an ExecutionException, which leaves this method.
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    List<List<Utils.fn1<Void, Integer>>> lClosures =
      Utils.<List<Utils.fn1<Void, Integer>>>newArrList(threadCount);
    // Deals closures out round-robin. For example, 5 closures over 2 threads gives thread 0
    // closures 0, 2 and 4, and thread 1 closures 1 and 3. threadCount must be positive whenever
    // there is a closure, or the modulo divides by zero.
    int idx = 0;
    for (int i = 0; i < threadCount; i++) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(idx).add(c);
      idx = (idx + 1) % threadCount;
    }
    List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    for (int i = 0; i < threadCount; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Phase two: each worker runs its closures in sequence under its own fixed tidx.
      futs.add(executor.submit(new Callable<Void>() {
          public Void call() {
            for (Utils.fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
      }));
    }
    // Every worker must finish before the per-thread aggregators are read below; get also surfaces
    // a worker's failure.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Merges the per-thread aggregators and diagnostics into the single result, and aggrsToRes
    // turns the merged aggregator into the returned map.
    for (HashMap<Latency, Aggregator<MM_4Ror1W_BASE2>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
