/*
 * Builds and caches candidate MM_2R2W_A75 macros for an AlgoContext by combining parts from two
 * other algorithms: macro arrays and single macros from A_MM_2Ror1W_A20, and macros from
 * A_CM_2R2W. A cache miss first applies any mode config for the context, which may reject it or
 * merge settings into it, and then strides over bank counts and word splits. Generation has two
 * steps on a fresh thread pool. Each bank count gets a task that only builds closures, one per
 * word split. The closures are then dealt round-robin to nt worker tasks. Each worker writes its
 * own aggregator, diag and worst-value slot, chosen by thread index, and these per-thread results
 * are merged at the end.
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

/**
 * The three TypeProps declared in algoProps line up with the three component types built per
 * stride: two with BASE roles from 2Ror1W_A20, and one from 2R2W.
 */
public final class A_MM_2R2W_A75 extends AlgoBase<MM_2R2W_A75> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_A75.class);
  /**
   * Both flags are read once when the class loads, so the log level in force at that moment
   * decides whether stride summaries and trace lines are built.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results grouped by latency for each AlgoContext; computed by the loader on first request and
   * then served from the cache, including filtered, empty results.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2R2W_A75>>>> mem;
  /**
   * Looked up by name from the runner in the constructor and called from the worker closures to
   * get component macros.
   */
  private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;


  /**
   * Leaves the cache and both sub-algorithm references null; members such as algoProps do not read
   * them.
   */
  public A_MM_2R2W_A75() {
    mem = null;
    A_MM_2Ror1W_A20_INSTANCE = null;
    A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_2R2W_A75(final AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.<AlgoContext,RV<HashMap<Latency,List<MM_2R2W_A75>>>>newCache("A_MM_2R2W_A75", false,
        new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R2W_A75>>>>() {
          @Override
          public RV<HashMap<Latency,List<MM_2R2W_A75>>> load(AlgoContext ax) {
            // The config is chosen by mode, a and rdepth; a null config means the context is used
            // unchanged.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                // A context the config rejects yields an empty map with ALGO_CONFIG_FILTERED, and
                // that result is cached like any other.
                return RV.of(new HashMap<Latency,List<MM_2R2W_A75>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              // Generation below sees the merged context, not the caller's, though the cache key
              // stays the original ax.
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });

    // The loader reads these fields only when it runs, which is after the constructor has assigned
    // them.
    A_MM_2Ror1W_A20_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_MM_2Ror1W_A20");
    A_CM_2R2W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2R2W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R2W_A75";
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_MM_2Ror1W_A20", "A_CM_2R2W");
    List<TypeProps> typeProps = Utils.arrList(
                                  new TypeProps("2Ror1W_A20", new Roles("BASE")),
                                  new TypeProps("2Ror1W_A20", new Roles("BASE")),
                                  new TypeProps("2R2W", new Roles("UNDEFINED"))
                                );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency,List<MM_2R2W_A75>>> getMacros(final AlgoContext ax) {
    // Checked before the cache, so a refusal is returned fresh each time with an empty map and is
    // never cached.
    Diag allowed = algoRunner.isAllowed(ax,this);
    if (!allowed.hasNothing()) {
      return RV.<HashMap<Latency,List<MM_2R2W_A75>>>of(new HashMap<Latency,List<MM_2R2W_A75>>(), allowed);
    }

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency,List<MM_2R2W_A75>>> genMacrosByStriding(final AlgoContext ax) {
    // A new pool per cache miss; the finally block shuts it down whether generation succeeds or
    // throws.
    Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency,List<MM_2R2W_A75>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch (Exception e) {
      // Checked exceptions from the futures, such as ExecutionException, leave here wrapped in an
      // unchecked exception.
      throw Throwables.propagate(e);
    }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency,List<MM_2R2W_A75>>> genMacrosByStriding(final AlgoContext ax,
      final ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;    // totsize
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object,MM_2R2W_A75> propfn = ax.c.getPropFn((MM_2R2W_A75)null,true);
    // Final merged aggregator; it is filled only after all worker tasks finish, from the
    // per-thread maps.
    final HashMap<Latency,Aggregator<MM_2R2W_A75>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Doing this to avoid thread contention
    final List<HashMap<Latency,Aggregator<MM_2R2W_A75>>> aggrs = Utils.newArrList(nt); // aggregators for each thread
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency,Aggregator<MM_2R2W_A75>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i=0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      // Each thread's worst value starts at the metric's maximum and is handed to pruning and
      // addToAggr with the thread index.
      worstPropVals.add(ax.c.propMaxVal());
    }

    // Two phases. First phase is sequential, just collects closures.
    // Second phase runs the closures in parallel, distributing the load as evenly as possible
    // between $nt number of threads.
    List<Utils.fn1<Void,Integer>> closures = Utils.newArrList(); // one closure for each stride

    final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> firstFuts = Utils.newLinkedList();

    // n
    for (int pass = 0; pass < 1; ++pass) {
      final BankCountStrider n_s =
        new BankCountStrider(Integer.valueOf(1),ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        // p is the same for all iterations of the subsequent nested loop
        final Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n, 2));

        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
        // Bank counts the constraint rejects are skipped, noting BCL_NEVER_SATISFIED once per
        // skipped count.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Computed once per n as 2 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
        // 0.061526589·b·f); for n=2, b=8, f=100 the sum is 2162.7044, giving about 4325.41.
        final Double gateCount =
          ArithUtils.mult(
            Double.valueOf(2.0),
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
                                          Double.valueOf(1535.1794),
                                          ArithUtils.mult(Double.valueOf(36.50803),AlgoUtils.D(n)))
                                        ,
                                        ArithUtils.mult(Double.valueOf(60.721119),AlgoUtils.D(b)))
                                      ,
                                      ArithUtils.mult(
                                        ArithUtils.mult(
                                          Double.valueOf(1.21992),AlgoUtils.D(n)
                                        ),
                                        AlgoUtils.D(b)
                                      )),
                                      ArithUtils.mult(
                                        ArithUtils.mult(
                                          Double.valueOf(0.061526589),AlgoUtils.D(b)
                                        ),
                                        AlgoUtils.D(f)
                                      ))
          );


        // Runs on the pool per bank count: it enumerates the word splits and returns one closure
        // per split with its diag, but the closures are not run here.
        firstFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() { @Override public RV<List<Utils.fn1<Void,Integer>>> call() {
        final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList(); // one closure for each stride
        Diag diag = Diag.NEW_EMPTY();
          // widthsP
          final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);

          RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
          diag._addAll(ws_strides.diag());

          for (WordsArray ws : ws_strides.rv()) {
            // The widest entry of the split sizes the type 2 and type 3 lookups, while type 1 gets
            // the whole split.
            final Words wP = ws.max();

            // Invoked later by a worker, with that worker's index selecting which aggregator, diag
            // and worst value it touches.
            closures.add(new Utils.fn1<Void,Integer>() { @Override public Void invoke(final Integer threadIdx) {
            final HashMap<Latency,Aggregator<MM_2R2W_A75>> aggr = aggrs.get(threadIdx);
            final Diag diag = diags.get(threadIdx);
            final Object worstPropVal = worstPropVals.get(threadIdx);

            // Starts at the zero value and is threaded through each pruning step, so type 2 and
            // type 3 are pruned against the value gathered from earlier types.
            Object bPVTNow = ax.c.propZeroVal(); // Best Prop Val of this Type (type==ALGONAME)

            // The summary string is built only when debug is on; otherwise trace messages show an
            // empty stride.
            String stride = "";
            if (debug) {
              stride = Utils.summaries(f,w,b,n,ws,wP,p,numBanks,gateCount).toString();
              L.debug("Generating one stride for params: "+stride);
            }


            /********************* Type 1 Generation ***************************************************/

            // This section scans across all possible types within the referenced macro.

            final int type1_n = 1;
            HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
            if (type1_n != 0) {
              // Macro arrays for the whole split ws at width b, using type1 roles and the stride's
              // numBanks.
              RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_MM_2R2W_A75.this.A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(
                ax.assocFWB_A_MM(f,ws,b,MM_2R2W_A75.type1_roles,numBanks));
              type1_s = rv.rv();

              // With efopt, types worse than this thread's worst value are dropped and the best
              // value so far is updated.
              if (efopt) {
                final Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> pair1 =
                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                type1_s = pair1.first();
                bPVTNow = pair1.second();
              }
              diag._addAll(rv.diag());
            }
            else {
              List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),list);
            }
            // An empty set means no combination can exist, so the closure ends before querying the
            // remaining types.
            if (type1_s.size() == 0) {
              if (trace) L.trace("Constructed 0 new macros for stride "+stride);
              return null;
            }
            if (trace) L.trace("Constructed type1_s "+type1_s.size());


            /********************* Type 2 Generation ***************************************************/

            // This section scans across all possible types within the referenced macro.

            final int type2_n = 3;
            HashMap<Latency,List<MacroLike>> type2_s = null;
            if (type2_n != 0) {
              // Single macros sized to wP, counted as three instances (type2_n) in each candidate.
              RV<HashMap<Latency,List<MacroLike>>> rv = A_MM_2R2W_A75.this.A_MM_2Ror1W_A20_INSTANCE.getMacros(
                ax.assocFWB_A_MM(f,wP,b,MM_2R2W_A75.type2_roles,numBanks));
              type2_s = rv.rv();

              if (efopt) {
                final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 =
                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                type2_s = pair1.first();
                bPVTNow = pair1.second();
              }
              diag._addAll(rv.diag());
            }
            else {
              List<MacroLike> list = Utils.newArrList(1); list.add(null);
                type2_s = Utils.hashMap(Latency.ZERO,list);
            }
            if (type2_s.size() == 0) {
              if (trace) L.trace("Constructed 0 new macros for stride "+stride);
              return null;
            }
            if (trace) L.trace("Constructed type2_s "+type2_s.size());


          /********************* Type 3 Generation ***************************************************/

          // This section scans across all possible types within the referenced macro.

          final int type3_n = 2;
          HashMap<Latency,List<MacroLike>> type3_s = null;
          if (type3_n != 0) {
            // Uses the derived p instead of b and no bank count, for two instances (type3_n) from
            // A_CM_2R2W.
            RV<HashMap<Latency,List<MacroLike>>> rv = A_MM_2R2W_A75.this.A_CM_2R2W_INSTANCE.getMacros(
              ax.assocFWB_A_CM(f,wP,p,MM_2R2W_A75.type3_roles));
            type3_s = rv.rv();

            if (efopt) {
              final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 =
              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
              type3_s = pair1.first();
              bPVTNow = pair1.second();
            }
            diag._addAll(rv.diag());
          }
          else {
            List<MacroLike> list = Utils.newArrList(1); list.add(null);
              type3_s = Utils.hashMap(Latency.ZERO,list);
          }
          if (type3_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride "+stride);
            return null;
          }
          if (trace) L.trace("Constructed type3_s "+type3_s.size());


          // Every combination of one type1 array, one type2 macro and one type3 macro becomes a
          // candidate, so sets of 2, 3 and 4 entries yield 24 macros.
          for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) { for (final MacroArray<MacroLike> type1 : type1_l) {
          for (List<MacroLike> type2_l : type2_s.values()) { for (final MacroLike type2 : type2_l) {
          for (List<MacroLike> type3_l : type3_s.values()) { for (final MacroLike type3 : type3_l) {

          MM_2R2W_A75 m = new MM_2R2W_A75(A_MM_2R2W_A75.this.algoRunner,
                                                  ax, f, w, b, n, ws, wP, p, numBanks, gateCount,
                                                  type1, type1_n, type2, type2_n, type3, type3_n);
            // Adds to this thread's aggregator, passing the whole worstPropVals list with the
            // thread index.
            AlgoBase.<MM_2R2W_A75>addToAggr(ax,aggr,m,propfn,worstPropVals,threadIdx);
          }}
          }}
          }}

        return null;
      }});

          }

            /********************* Striding n End ***************************************************/
        return RV.<List<Utils.fn1<Void,Integer>>>of(closures, diag);
      }}));
      } 
    }

    // Wait till the first round of futures are done
    for (Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = firstFuts.iterator();iter.hasNext();) {
      // Drained in submission order; get blocks until that task ends and rethrows its failure as
      // ExecutionException.
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    // Round-robin with 7 closures and nt = 3 gives thread 0 closures 0, 3 and 6, thread 1 closures
    // 1 and 4, and thread 2 closures 2 and 5.
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    }
    // Round Robin
    for (Utils.fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();

    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      // Each worker runs its list in order with a fixed tidx, keeping its closures on one slot of
      // the per-thread lists.
      futs.add(es.submit(new Callable<Void>() { @Override public Void call() {
        for (Utils.fn1<Void,Integer> c : cs) {
          c.invoke(tidx);
        }
        return null;
    }}));
    }

    // Wait till all futures are done
    for (Iterator<Future<Void>> iter = futs.iterator();iter.hasNext();) {
      // All workers must finish before the merge, because the per-thread maps are still being
      // written until then.
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Now combine all aggregates
    for (HashMap<Latency,Aggregator<MM_2R2W_A75>> a : aggrs) {
      AlgoBase.<MM_2R2W_A75>addToAggr(ax,aggr,a);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    // Turns the merged aggregators into the latency-to-macro-list map returned with all collected
    // diagnostics.
    return AlgoBase.<MM_2R2W_A75>aggrsToRes(aggr, diag);
  }
}
