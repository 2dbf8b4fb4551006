/*
 * Generates and caches, per AlgoContext, a map from latency to candidate MM_4R1W_A96 macros, each
 * built from one macro array and one macro returned by the A_MM_4Ror2R1Wor2W_A1000 algorithm.
 * getMacros first checks the runner's permission, then the cache loader filters or merges the
 * context through the mode's AlgoConfig before generating. Generation runs in two phases on a
 * fresh thread pool: one task per accepted bank count turns its word-array strides into closures,
 * then those closures are dealt round-robin to nt workers. Each closure reads and writes only the
 * per-thread aggregator, Diag and worst property value at the index it is invoked with, and those
 * per-thread results are merged only after every worker finishes.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.MM_4R1W_A96.type1_roles;
import static com.lorravik.estimator.algo.MM_4R1W_A96.type2_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;

public final class A_MM_4R1W_A96 extends AlgoBase<MM_4R1W_A96> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R1W_A96.class);
  /**
   * Log levels are read once at class load, so a later runtime level change does not alter which
   * debug or trace messages are built here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by AlgoContext, so equal contexts reuse one generated result instead of striding again.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R1W_A96>>>> mem;
  private final AlgoBase<MacroLike> A_MM_4Ror2R1Wor2W_A1000_INSTANCE;

  /**
   * Leaves the cache and dependency null; getMacros and generation rely on both, which only the
   * AlgoRunner constructor sets.
   */
  public A_MM_4R1W_A96() {
    this.mem = null;
    this.A_MM_4Ror2R1Wor2W_A1000_INSTANCE = null;
  }

  public A_MM_4R1W_A96(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_4R1W_A96>>>>newCache("A_MM_4R1W_A96", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R1W_A96>>>>() {
        @Override public RV<HashMap<Latency, List<MM_4R1W_A96>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) { // modify ax based on ac
            // A rejected context yields an empty map carrying ALGO_CONFIG_FILTERED, with no
            // generation.
            if (!ac.algoContextOk(ax)) // algo context is not ok, bail out
              return RV.<HashMap<Latency, List<MM_4R1W_A96>>>of(new HashMap<Latency, List<MM_4R1W_A96>>(), Diag.of(ALGO_CONFIG_FILTERED));
            // The merged context is used for generation, but the result is still cached under the
            // original key.
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    // Looked up by the same name listed in deps by algoProps.
    this.A_MM_4Ror2R1Wor2W_A1000_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_MM_4Ror2R1Wor2W_A1000");
  }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_4R1W_A96";
    PortCapability pc = PortCapability.portCap("4R1W");
    List<String> tags = arrList("XR");
    List<String> deps = arrList("A_MM_4Ror2R1Wor2W_A1000");
    // Two entries of the same type with BASE roles, one for each component instantiated per stride
    // (type1 arrays and type2 macros).
    List<TypeProps> typeProps = arrList(new TypeProps("4Ror2R1Wor2W_A1000", new Roles("BASE")),
                                        new TypeProps("4Ror2R1Wor2W_A1000", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_4R1W_A96>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // A non-empty Diag returns an empty map with that Diag; this path bypasses the cache, so
    // nothing is stored for a disallowed context.
    if (!allowed.hasNothing())
      return RV.<HashMap<Latency, List<MM_4R1W_A96>>>of(new HashMap<Latency, List<MM_4R1W_A96>>(), allowed);

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_4R1W_A96>>> genMacrosByStriding(AlgoContext ax) {
    // Each generation makes its own pool; the finally block shuts it down even when generation
    // throws, and Throwables.propagate rethrows checked exceptions unchecked.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4R1W_A96>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4R1W_A96>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;

    final boolean efopt = ax.efopt;
    final fn1<Object, MM_4R1W_A96> propFn = ax.c.<MM_4R1W_A96>getPropFn((MM_4R1W_A96)null, true);

    HashMap<Latency, Aggregator<MM_4R1W_A96>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // One slot per worker index 0..nt-1, so workers never share a map, Diag or worst value; worst
    // values start at the maximum property value.
    final List<HashMap<Latency, Aggregator<MM_4R1W_A96>>> aggrs = newArrList(nt);
    for(int i = 0; i < nt; ++i)
      aggrs.add(new HashMap<Latency, Aggregator<MM_4R1W_A96>>());
    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; ++i)
      diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = newArrList(nt);
    for (int i = 0; i < nt; ++i)
      worstPropVals.add(ax.c.propMaxVal());

    final List<fn1<Void,Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = newLinkedList();
    // The repeat loop runs exactly once.
    for(int rep = 0; rep < 1; ++rep) {
      // Candidate bank counts run from 1 up to ax.bcl.max(0); counts the limit rejects add
      // BCL_NEVER_SATISFIED and are skipped.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for(final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(BCL_NEVER_SATISFIED);
          continue;
        }

        // Gate count is 2.5 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
        // 0.061526589·b·f); with D(n)=2, D(b)=10, D(f)=0 that is 2.5 × 2239.80505 ≈ 5599.51.
        final Double gateCount = mult(2.5,
            add(add(add(add(1535.1794, mult(36.50803, D(n))),
              mult(60.721119, D(b))),
              mult(mult(1.21992, D(n)), D(b))),
              mult(mult(0.061526589, D(b)), D(f)))
        );

        // This task only expands word-array strides into closures; no macros are built until the
        // second phase.
        strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
            @Override public RV<List<fn1<Void, Integer>>> call() {
              List<fn1<Void, Integer>> closures = newArrList();
              Diag diag = Diag.NEW_EMPTY();

              WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());
              for(final WordsArray ws : ws_strides.rv()) {
                // wP is the largest entry of the words array and sizes the type2 macro, while
                // type1 arrays use the whole array.
                final Words wP = ws.max();

                closures.add(new fn1<Void,Integer>() {
                  @Override public Void invoke(Integer threadIdx) {
                    HashMap<Latency, Aggregator<MM_4R1W_A96>> aggr = aggrs.get(threadIdx);
                    Diag diag = diags.get(threadIdx);
                    Object worstPropVal = worstPropVals.get(threadIdx);

                    // Starts at zero and, when efopt is set, is updated first by type1 pruning and
                    // then passed on to type2 pruning.
                    Object bPvtNow = ax.c.propZeroVal();

                    String stride = "";
                    if (debug) {
                      stride = summaries(f, w, b, n, ws, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: "+stride);
                    }

                    int type1_n;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    // begin type1 instantiation
                    {
                      // Fixed at 1, so the placeholder branch holding a null array at Latency.ZERO
                      // is not taken here.
                      type1_n = 1;

                      if (type1_n != 0) {
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_MM_4Ror2R1Wor2W_A1000_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(f, ws, b, type1_roles, numBanks));
                        type1_s = rv.rv();
                        // With efopt, candidates judged worse against this thread's worstPropVal
                        // are dropped before combining.
                        if (efopt) {
                          Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
                          type1_s = p1.first();
                          bPvtNow = p1.second();
                        }
                        diag._addAll(rv.diag());
                      }
                      else {
                        List<MacroArray<MacroLike>> l = newArrList(1); l.add(null);
                        type1_s = hashMap(Arrays.asList(Latency.ZERO), l);
                      }
                    }
                    // end of instantiation
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                      return null;
                    }
                    if (trace)
                      L.trace("Constructed type1_s " + type1_s.size());

                    int type2_n;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    // begin type2 instantiation
                    {
                      type2_n = 1;

                      if (type2_n != 0) {
                        // Type2 uses getMacros with wP, unlike type1 which requests macro arrays
                        // with the full words array.
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_4Ror2R1Wor2W_A1000_INSTANCE.getMacros(ax.assocFWB_A_MM(f, wP, b, type2_roles, numBanks));
                        type2_s = rv.rv();
                        if (efopt) {
                          Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type2_s, type2_n);
                          type2_s = p1.first();
                          bPvtNow = p1.second();
                        }
                        diag._addAll(rv.diag());
                      }
                      else {
                        List<MacroLike> l = newArrList(1); l.add(null);
                        type2_s = hashMap(Latency.ZERO, l);
                      }
                    }
                    // end of instantiation
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                      return null;
                    }
                    if (trace)
                      L.trace("Constructed type2_s " + type2_s.size());

                    // Every type1 array is paired with every type2 macro across all latencies; 3
                    // arrays and 4 macros give 12 candidates.
                    for(List<MacroArray<MacroLike>> type1_l : type1_s.values())
                    for(MacroArray<MacroLike> type1 : type1_l)
                    for(List<MacroLike> type2_l : type2_s.values())
                    for(MacroLike type2 : type2_l) {
                      MM_4R1W_A96 m = new MM_4R1W_A96(algoRunner, ax, f, w, b, n, ws, wP, numBanks, gateCount,
                                                               type1, type1_n , type2, type2_n );
                      // Adds into this worker's own aggregator; addToAggr also receives
                      // worstPropVals and the thread index.
                      addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                    }

                    return null;
                  }
                });
              }

              return RV.<List<fn1<Void, Integer>>>of(closures, diag);
            }
          }));
      }
    }

    // Futures are drained in submission order; get blocks until each stride task ends and rethrows
    // its failure as ExecutionException, which aborts generation.
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter.hasNext(); ) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for(int i = 0; i < nt; ++i) 
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    // Round-robin dealing: with nt=3 and 7 closures, workers 0, 1 and 2 receive closures {0,3,6},
    // {1,4} and {2,5}.
    for(fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // One task per list; tidx is passed so its closures touch only slot i of the per-thread
      // lists.
      futs.add(es.submit(new Callable<Void>() {
          @Override public Void call() {
            for(fn1<Void, Integer> c : cs)
              c.invoke(tidx);
            return null;
          }
        }));
    }
    // All workers must finish before merging, since the merge reads their aggregators and Diags.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Runs on the calling thread after every worker ends, so the per-thread maps are no longer
    // written while they are merged.
    for (HashMap<Latency, Aggregator<MM_4R1W_A96>> a : aggrs)
      addToAggr(ax, aggr, a);

    for (Diag d : diags)
      diag._addAll(d);

    // The combined aggregator and every stride, worker and bank-count Diag are turned into the
    // returned latency map.
    return aggrsToRes(aggr, diag);
  }
}
