/*
 * Builds candidate 2RU memories for one AlgoContext, each made from one array of 1R1W components
 * plus two single 1R1W components, and caches the grouped results per context. getMacros checks
 * permission and then reads the cache, whose loader applies any mode config before striding.
 * Striding runs in two parallel phases on a pool created for each load. First, one task per
 * accepted bank count enumerates word-array and bit-width strides into closures. Then those
 * closures are spread over nt workers, each writing only to its own aggregator, diag and
 * worst-value slot. The per-thread results are merged at the end.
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
 * 2RU memory builder combining three 1R1W components over a banked design.
 */
public final class A_MM_2RU_A43 extends AlgoBase<MM_2RU_A43> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RU_A43.class);
  /**
   * Both flags are read once when the class loads, so a later log-level change does not affect
   * which debug or trace work is done.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Caches one result per AlgoContext, holding the macros grouped by latency plus their
   * diagnostics; an entry is computed on first request by the loader below.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_2RU_A43>>>> mem;

  /**
   * Supplies the 1R1W components used for all three component types; it is looked up by name from
   * the runner.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Both fields stay null, so an instance built this way has no cache or component builder and
   * cannot serve getMacros.
   */
  public A_MM_2RU_A43() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  /**
   * The loader only reads A_CM_1R1W_INSTANCE when an entry is first loaded, which happens after
   * this constructor has assigned it.
   */
  public A_MM_2RU_A43(final AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2RU_A43", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_2RU_A43>>>>() {
      // Without a mode config the context is used as given; with one, a rejected context yields an
      // empty map with ALGO_CONFIG_FILTERED, which is then cached like any other result.
      public RV<HashMap<Latency,List<MM_2RU_A43>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency,List<MM_2RU_A43>>(),
                Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // The merged context replaces the original only for generation; the cache key stays the
          // context that was requested.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });

    A_CM_1R1W_INSTANCE =
      algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * Declares a 2RU port capability, the "RL" tag and a dependency on A_CM_1R1W, matching the
   * component builder fetched in the constructor.
   */
  protected AlgoProps algoProps() {
    final String name = "A_MM_2RU_A43";
    final PortCapability pc = PortCapability.portCap("2RU");
    final List<String> tags = Utils.arrList("RL");
    final List<String> deps = Utils.arrList("A_CM_1R1W");
    // Three 1R1W entries, one with role BASE and two with UNDEFINED, one for each of the three
    // component types combined below.
    final List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1R1W", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * Returns the cached macros for the context, or an empty map carrying the runner's diagnostic
   * when the context is not allowed.
   */
  public RV<HashMap<Latency,List<MM_2RU_A43>>> getMacros(AlgoContext ax) {
    final Diag allowed = algoRunner.isAllowed(ax, this);
    // The permission check runs before the cache lookup, so a disallowed context never triggers
    // generation or creates a cache entry.
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency,List<MM_2RU_A43>>(), allowed);
    return mem.getUnchecked(ax);
  }

  /**
   * Gives each generation run its own thread pool and nt, the number of worker slots that the
   * per-thread state is sized to.
   */
  private RV<HashMap<Latency,List<MM_2RU_A43>>>
  genMacrosByStriding(final AlgoContext ax) {
    Pair<ExecutorService, Integer> pair =
      AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();    
    try {
      return genMacrosByStriding(ax, es, nt);
    } catch (Exception e) {
      // Failures from workers, such as ExecutionException from Future.get, are rethrown unchecked,
      // so they surface from the cache loader.
      throw Throwables.propagate(e);
    } finally {
      // The pool is shut down whether generation finishes or throws.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * The two phases must finish in order: every closure has to be built before the round-robin
   * split, and every worker has to finish before the per-thread aggregators are merged.
   */
  private RV<HashMap<Latency,List<MM_2RU_A43>>>
  genMacrosByStriding(final AlgoContext ax, final ExecutorService es,
                      final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // Passed to addToAggr for every candidate; the null cast only selects the MM_2RU_A43 overload.
    @SuppressWarnings("unchecked")
      final fn1<Object, MM_2RU_A43> propFn =
      ax.c.getPropFn((MM_2RU_A43)null, true);

    final HashMap<Latency,Aggregator<MM_2RU_A43>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // One aggregator, one Diag and one worst value for each thread index; a slot is touched only
    // by the single worker task given that index, so the workers need no locking between them.
    final List<HashMap<Latency,Aggregator<MM_2RU_A43>>> aggrs =
      Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency,Aggregator<MM_2RU_A43>>());
    }

    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }

    // Each slot starts at the cost model's maximum value; the whole list is handed to addToAggr
    // together with the thread index.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> closureFuts =
      Utils.newLinkedList();
    // This loop runs exactly once.
    for (int pass = 0; pass < 1; pass++) {
      // Twice the data width plus the ECC bits of b; for example b = 32 gives 64 plus
      // ECC_BITS(32).
      final Bits bPP =
        ArithUtils.add(ArithUtils.add(b, b), AlgoUtils.ECC_BITS(b));

      // Enumerates bank counts starting at 1 and bounded by ax.bcl.max(0); the strider's
      // diagnostics join the main Diag.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides =
        algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks  = new NumBanks(n);
        // A bank count that the constraint rejects gets BCL_NEVER_SATISFIED recorded and produces
        // no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Computed once per bank count from D(n), D(b) and D(f), then stored unchanged in every
        // macro built for that count.
        final Double gateCount =
          ArithUtils.add(
            ArithUtils.mult(
              2.0,
              ArithUtils.add(
                ArithUtils.add(
                  ArithUtils.add(
                    ArithUtils.add(
                      1535.17940,
                      ArithUtils.mult(
                        36.50803,
                        AlgoUtils.D(n)
                      )
                    ),
                    ArithUtils.mult(
                      60.721119,
                      AlgoUtils.D(b)
                    )
                  ),
                  ArithUtils.mult(
                    ArithUtils.mult(
                      1.21992,
                      AlgoUtils.D(n)
                    ),
                    AlgoUtils.D(b)
                  )
                ),
                ArithUtils.mult(
                  ArithUtils.mult(
                    0.061526589,
                    AlgoUtils.D(b)
                  ),
                  AlgoUtils.D(f)
                )
              )
            ),
          ArithUtils.mult(
            4000.0,
            ArithUtils.sub(AlgoUtils.D(b), AlgoUtils.D(b))
          )
        );

        // One task per bank count, so enumerating word-array and bit-width strides runs in
        // parallel; the task only builds closures and does not run them.
        closureFuts.add(
          es.submit(
            new Callable<RV<List<fn1<Void, Integer>>>>() {
              public RV<List<fn1<Void, Integer>>> call() {
                List<fn1<Void, Integer>> closures = Utils.newArrList();
                Diag diag = Diag.NEW_EMPTY();
                
                // Word arrays depend on the bank count n, the total words and ax.bnkt.
                WordsArrayStrider ws_s =
                  new WordsArrayStrider(n, w, ax.bnkt);
                RV<List<WordsArray>> ws_strides =
                  algoRunner.getStriderFactory().getAllStrides(ws_s);
                diag._addAll(ws_strides.diag());
                
                for (final WordsArray ws : ws_strides.rv()) {
                  // The largest word count in the array sizes the two single components, while the
                  // whole array goes to the type 1 lookup.
                  final Words wP = ws.max();

                  // Bit widths start from b plus the check bits of the first protection mode that
                  // is set, tested in the order ECC, HEC, QEC, OEC, parity. For example, with b =
                  // 32 and only parity set the start is 33; with no protection it is 32.
                  BitsStrider bP_s =
                    new BitsStrider(ax.ecc.hasECC() ?
                                    ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                    ax.ecc.hasHEC() ?
                                    ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                    ax.ecc.hasQEC() ?
                                    ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                    ax.ecc.hasOEC() ?
                                    ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                    ax.ecc.hasParity() ?
                                    b.getValue() + 1 :
                                    b.getValue());
                  RV<List<Bits>> bP_strides =
                    algoRunner.getStriderFactory().getAllStrides(bP_s);
                  diag._addAll(bP_strides.diag());
                  
                  for (final Bits bP : bP_strides.rv()) {
                    // Each closure covers one (n, ws, bP) stride and receives its thread index
                    // when a worker runs it.
                    closures.add(
                      new fn1<Void, Integer>() {
                        public Void invoke(Integer tidx) {
                          // These locals shadow the outer aggr and diag on purpose, so results go
                          // to this thread's slot and not to the shared objects.
                          HashMap<Latency,Aggregator<MM_2RU_A43>> aggr =
                            aggrs.get(tidx);
                          Diag diag = diags.get(tidx);
                          Object worstPropVal = worstPropVals.get(tidx);

                          Object bPVTNow = ax.c.propZeroVal();

                          String stride = "";
                          // The stride summary is only built when debug logging is on, so trace
                          // messages include it only in that case.
                          if (debug) {
                            stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, bPP,
                              numBanks, gateCount).toString();
                            L.debug("Generating one stride for params: "+stride);
                          }

                          HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s;
                          // The same counts go to each filtering call and into every MM_2RU_A43
                          // built below.
                          final int type1_n = 2, type2_n = 2, type3_n = 2;

                          if (type1_n != 0) {
                            // Type 1 comes back as macro arrays keyed by latency lists, built from
                            // the whole word array ws with width bP.
                            RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                            A_CM_1R1W_INSTANCE.getMacroArrays(
                              ax.assocFWB_A_CM(f, ws, bP, MM_2RU_A43.type1_roles));
                            type1_s = rv.rv();
                            // With efopt, the map and the running bPVTNow are replaced by what
                            // removeWorserTypesNCalcBestPropVal returns, and the updated value
                            // feeds into the type 2 and type 3 filtering.
                            if (efopt) {
                              Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>, Object> p1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                                  type1_s, type1_n);
                              type1_s = p1.first();
                              bPVTNow = p1.second();
                            }
                            diag._addAll(rv.diag());
                          } else {
                            final List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                            l.add(null);
                            type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                          }

                          // If any of the three types has no candidates, the stride yields
                          // nothing; the later lookups are skipped because they come after this
                          // check.
                          if (type1_s.size() == 0) {
                            if (trace)
                              L.trace("Constructed 0 new macros for stride "+stride);
                            return null;
                          }

                          if (trace)
                            L.trace("Constructed type1_s "+type1_s.size());

                          HashMap<Latency,List<MacroLike>> type2_s;
                          // Type 2 uses the largest word count wP with data width bP.
                          if (type2_n != 0) {
                            RV<HashMap<Latency,List<MacroLike>>> rv =
                            A_CM_1R1W_INSTANCE.getMacros(
                              ax.assocFWB_A_CM(f, wP, bP, MM_2RU_A43.type2_roles));
                            type2_s = rv.rv();
                            if (efopt) {
                              Pair<HashMap<Latency,List<MacroLike>>, Object> p1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                                  type2_s, type2_n);
                              type2_s = p1.first();
                              bPVTNow = p1.second();
                            }
                            diag._addAll(rv.diag());
                          } else {
                            final List<MacroLike> l = Utils.newArrList(1);
                            l.add(null);
                            type2_s = Utils.hashMap(Latency.ZERO, l);
                          }

                          if (type2_s.size() == 0) {
                            if (trace)
                              L.trace("Constructed 0 new macros for stride "+stride);
                            return null;
                          }

                          if (trace)
                            L.trace("Constructed type2_s "+type2_s.size());

                          HashMap<Latency,List<MacroLike>> type3_s;
                          if (type3_n != 0) {
                            // Type 3 uses wP with the tag width p derived from the bank count.
                            RV<HashMap<Latency,List<MacroLike>>> rv =
                            A_CM_1R1W_INSTANCE.getMacros(
                              ax.assocFWB_A_CM(f, wP, p, MM_2RU_A43.type3_roles));
                            type3_s = rv.rv();
                            if (efopt) {
                              Pair<HashMap<Latency,List<MacroLike>>, Object> p1 =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                                  type3_s, type3_n);
                              type3_s = p1.first();
                              bPVTNow = p1.second();
                            }
                            diag._addAll(rv.diag());
                          } else {
                            final List<MacroLike> l = Utils.newArrList(1);
                            l.add(null);
                            type3_s = Utils.hashMap(Latency.ZERO, l);
                          }

                          if (type3_s.size() == 0) {
                            if (trace)
                              L.trace("Constructed 0 new macros for stride "+stride);
                            return null;
                          }

                          if (trace)
                            L.trace("Constructed type3_s "+type3_s.size());

                          // Every combination across all latency buckets becomes one candidate;
                          // for example, 2 type 1 arrays, 3 type 2 macros and 1 type 3 macro give
                          // 6 candidates.
                          for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                            for (MacroArray<MacroLike> type1 : type1_l) {
                              for (List<MacroLike> type2_l : type2_s.values()) {
                                for (MacroLike type2 : type2_l) {
                                  for (List<MacroLike> type3_l : type3_s.values()) {
                                    for (MacroLike type3 : type3_l) {
                                      MM_2RU_A43 m =
                                      new MM_2RU_A43(algoRunner,
                                        ax, f, w, b, n, ws, bP, p, wP, bPP,
                                        numBanks, gateCount, type1, type1_n, type2, type2_n, 
                                        type3, type3_n);
                                      // Candidates go into this thread's aggregator; addToAggr
                                      // also gets the shared worstPropVals list with tidx to pick
                                      // this thread's entry.
                                      AlgoBase.addToAggr(ax, aggr, m, propFn,
                                                         worstPropVals, tidx);
                                    }
                                  }
                                }
                              }
                            }
                          }

                          return null;
                        }
                      }
                    );
                  }
                }
                return RV.of(closures, diag);
              }
            }
          )
        );
      }
    }

    // Futures are drained in submission order, so the closures end up ordered by bank count, then
    // word array, then bit width, and each task's diagnostics join the main Diag.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = closureFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    // Distribute closures round-robin across the worker threads
    List<List<fn1<Void, Integer>>> lClosures = 
      Utils.newArrList(nt);
    // Closure i goes to list i mod nt; for example, 5 closures with nt = 2 split into lists {0, 2,
    // 4} and {1, 3}.
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }
    
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // Each list runs sequentially in one task with a fixed tidx, which keeps each per-thread
      // slot in use by only one task.
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Waiting on every future ensures all per-thread aggregators are complete before the merge,
    // and any worker failure is rethrown here.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Merges the per-thread aggregators into the single aggregator, then adds each thread's
    // diagnostics to the main Diag.
    for (HashMap<Latency,Aggregator<MM_2RU_A43>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    // Converts the merged aggregator and the diagnostics into the latency-keyed result that the
    // cache stores.
    return aggrsToRes(aggr, diag);
  }

}
