/*
 * Builds 2RW macros for a context by taking each 2RW macro from the A_CM_2RW algorithm and
 * wrapping it with bank and gate settings, keeping results per context in a cache. getMacros first
 * asks the runner whether the context is allowed, then reads the cache, whose loader applies any
 * mode config and then calls the striding generator. Generation runs in two phases on a fresh
 * pool: tasks first produce closures, one per accepted bank count, then the closures are dealt
 * round-robin to nt worker tasks, each with its own thread index. Each worker writes only to its
 * own aggregator map, diagnostic and worst property value, and these are merged into one result
 * after every worker has finished.
 */
package com.lorravik.estimator.algo;

import static com.google.common.base.Throwables.propagate;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

public final class A_MM_2RW_LIB extends AlgoBase<MM_2RW_LIB>
{
  private final static Logger L                    = LoggerFactory.getLogger(A_MM_2RW_LIB.class);
  /**
   * Both flags are read once when the class loads, so a later change of logger level is not seen
   * by this class.
   */
  private final static boolean trace          = L.isTraceEnabled();
  private final static boolean debug          = L.isDebugEnabled();

  /**
   * Results keyed by context, filled by the loader installed in the runner-based constructor.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_LIB>>>> mem;
  /**
   * Source of the 2RW macros that every generated macro wraps, looked up by name from the runner.
   */
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

  public A_MM_2RW_LIB()
  {
    // The no-argument form leaves the cache and the dependency unset; only the runner-based
    // constructor wires them.
    this.mem = null;
    this.A_CM_2RW_INSTANCE = null;
  }

  public A_MM_2RW_LIB(AlgoRunner algoRunner)
  {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2RW_LIB", false,
                                   new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_LIB>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_2RW_LIB>>> load(AlgoContext ax) {
          // A config found for the mode, algorithm and read depth can refuse the context or merge
          // its own settings into it; with no config the context is used as given.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              // A refused context yields an empty map with ALGO_CONFIG_FILTERED instead of running
              // generation.
              return RV.of(new HashMap<Latency, List<MM_2RW_LIB>>(), Diag.of(Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }

          return genMacrosByStriding(ax);
        }});

    // Set after the cache is built, which is safe because the loader only runs when getMacros is
    // called on the finished object.
    A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }

  @Override
  protected AlgoProps algoProps()
  {
    String name = "A_MM_2RW_LIB";
    PortCapability pc = portCap("2RW");
    List<String> tags = arrList("BASE", "LIB");
    List<String> deps = arrList("A_CM_2RW");
    List<TypeProps> typeProps = arrList(new TypeProps("2RW", new Roles("BASE")));

    // Declares the 2RW port capability, the BASE and LIB tags and A_CM_2RW as the single
    // dependency, the same algorithm the constructor fetches.
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2RW_LIB>>> getMacros(AlgoContext ax)
  {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // Any diagnostic from the permission check means refusal: an empty map is returned with that
    // diagnostic and the cache is not consulted.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_2RW_LIB>>(), allowed);
    }

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2RW_LIB>>> genMacrosByStriding(AlgoContext ax)
  {
    // Each load gets its own pool and thread count; finally shuts the pool down whether generation
    // returns or throws, and propagate rethrows unchecked exceptions as they are and wraps checked
    // ones, such as those from Future.get, in a RuntimeException.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();

    try {

      RV<HashMap<Latency, List<MM_2RW_LIB>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;

    } catch (Exception e) {
      throw propagate(e);
    } finally {
      shutdownPool(es);
    }

  }

  private RV<HashMap<Latency, List<MM_2RW_LIB>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es,
                                                                     final int nt) throws Exception
  {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;
    // The null is cast only to fix the macro type the property function is built for.
    final fn1<Object, MM_2RW_LIB> propFn = ax.c.getPropFn((MM_2RW_LIB) null, true);
    HashMap<Latency, Aggregator<MM_2RW_LIB>> aggr = newHashMap();

    final Diag diag = Diag.NEW_EMPTY();

    // Per-thread state indexed by tidx from 0 to nt-1; after these loops the lists are only read
    // with get, and each worker touches only its own slot.
    final List<HashMap<Latency, Aggregator<MM_2RW_LIB>>> aggrs = newArrList(nt);
    for (int i=0; i<nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_LIB>>());
    }

    final List<Diag> diags = newArrList(nt);
    for (int i=0; i<nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }

    final List<Object> worstPropVals = newArrList(nt);
    for (int i=0; i<nt; ++i) {
      // Every thread starts with the largest property value as its worst value.
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<fn1<Void, Integer>> closures = newArrList();

    {
      // loop for performing striding
      List<Future<RV<List<fn1<Void, Integer>>>>> futs = newLinkedList();
      for (int idx = 0; idx<1; ++idx) {

        final NumBanks numBanks = new NumBanks(1);
        // A bank count the bank constraint rejects adds BCL_NEVER_SATISFIED and submits no task,
        // so no closure exists for it.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        final Double gateCount = 0.0;

        // The phase-one task only packages work in a closure; the generation itself runs in phase
        // two when the closure is invoked with a thread index.
        futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
            @Override
            public RV<List<fn1<Void, Integer>>> call()
            {
              List<fn1<Void, Integer>> closures = newArrList();
              final Diag diag = Diag.NEW_EMPTY();
              closures.add(new fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer tidx)
                  {
                    HashMap<Latency, Aggregator<MM_2RW_LIB>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);

                    // bPVTNow starts at the zero property value and is replaced, together with the
                    // map, when efOpt pruning runs.
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    if (debug) {
                      stride = summaries(f, w, b, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);

                    }

                    final int type1N = 1;

                    HashMap<Latency, List<MacroLike>> type1Map = null;
                    if (type1N != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv;
                      // Macros come from A_CM_2RW for this frequency, words and bits under the
                      // type1 roles; with efOpt on, removeWorserTypesNCalcBestPropVal prunes them
                      // against this thread's worst property value.
                      rv = A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, b, MM_2RW_LIB.type1_roles));
                      type1Map = rv.rv();
                      if (efOpt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                              type1Map, type1N);
                        type1Map = pair1.first();
                        bPVTNow = pair1.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      // With a count of zero, one null entry under Latency.ZERO lets the loop
                      // below still build a single macro.
                      List<MacroLike> l = newArrList(1);
                      l.add(null);
                      type1Map = hashMap(Latency.ZERO, l);
                    }

                    // An empty map means no macro can be built for this stride, so the closure
                    // ends without touching the aggregator.
                    if (type1Map.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      L.trace("Constructed type1_s " + type1Map.size()
                              );
                    }

                    for (List<MacroLike> type1List : type1Map.values()) {
                      for (MacroLike type1: type1List) {
                        // Every macro in every latency list becomes one MM_2RW_LIB with the same
                        // frequency, words, bits, banks and gate count; addToAggr gets tidx so it
                        // works on this thread's slot of worstPropVals.
                        MM_2RW_LIB macro = new MM_2RW_LIB(algoRunner, ax, f, w, b, numBanks, gateCount,
                                                          type1, type1N);
                        addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                      }
                    }
                    return null;
                  }
                });
              return RV.of(closures, diag);
            }}));
      }

      Iterator<Future<RV<List<fn1<Void, Integer>>>>> closureIter = futs.iterator();
      while (closureIter.hasNext()) {
        Future<RV<List<fn1<Void, Integer>>>> fut = closureIter.next();
        // Futures are dropped as they are consumed; get blocks until the task is done and rethrows
        // a task failure as ExecutionException, and both calls return the same finished result.
        closureIter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
      }
    }

    List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i)
    {
      lClosures.add(new ArrayList<fn1<Void,Integer>>());
    }

    // Round-robin dealing: with five closures and nt of 2, worker 0 gets c0, c2 and c4 and worker
    // 1 gets c1 and c3; nt must be at least 1 whenever there is a closure, or the modulo throws.
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }

    {
      List<Future<Void>> futs = newLinkedList();
      // One task per thread index, including indexes whose list is empty.
      for (int i=0; i<nt; ++i) {
        final int tidx = i;
        final List<fn1<Void, Integer>> cs = lClosures.get(i);
        futs.add(es.submit(new Callable<Void>() {
            @Override
            public Void call()
            {
              for (fn1<Void, Integer> c: cs) {
                // each c modifies its own element in aggrs, diags
                c.invoke(tidx);
              }
              return null;
            }}));
      }

      // Every worker must finish before the per-thread maps are merged, since they are still being
      // written until then.
      Iterator<Future<Void>> iter = futs.iterator();
      while (iter.hasNext())
      {
        Future<Void> fut = iter.next();
        iter.remove();
        fut.get();
      }
    }

    // Per-thread aggregators and diagnostics are folded into the single result in index order.
    for (HashMap<Latency, Aggregator<MM_2RW_LIB>> aggrMap : aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
