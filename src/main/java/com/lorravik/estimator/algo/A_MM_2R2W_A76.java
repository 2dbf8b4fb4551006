/*
 * Builds and caches MM_2R2W_A76 macros for an AlgoContext by combining three component sets:
 * arrays of 1R1RW_A100 macros, pairs of 1R1RW_A100 macros and pairs of 2R2W_CM macros, each
 * fetched from dependency algorithms. Generation has two phases on a fresh thread pool. First, one
 * task per accepted bank count turns each words-array stride into a deferred closure. Then the
 * closures are dealt round-robin to nt threads, and each closure feeds its thread's own aggregator
 * and Diag. The per-thread results are merged into one result keyed by Latency.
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

public final class A_MM_2R2W_A76 extends AlgoBase<MM_2R2W_A76> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_A76.class);

  /**
   * Both flags are read once, when the class initializes, so a later change to the logger level
   * does not switch tracing or debug summaries on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();

  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memoizes the full generation result per AlgoContext, including empty results whose Diag
   * explains why nothing was built.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2R2W_A76>>>> mem;

  /**
   * Looked up by name from the runner, matching the deps declared in algoProps; type1 and type2
   * draw on the first, type3 on the second.
   */
  private final AlgoBase<MacroLike> A_MM_1R1RW_A100_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  /**
   * Leaves the cache and both dependency instances null; only the AlgoRunner constructor wires
   * them.
   */
  public A_MM_2R2W_A76() {
    this.mem = null;
    this.A_MM_1R1RW_A100_INSTANCE = null;
    this.A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_2R2W_A76(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.<AlgoContext,RV<HashMap<Latency,List<MM_2R2W_A76>>>>
      newCache("A_MM_2R2W_A76", false,
               new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R2W_A76>>>>() {
                  @Override public RV<HashMap<Latency,List<MM_2R2W_A76>>>
                         load(AlgoContext ax) {
                    // A mode-specific config may veto the context or replace it with a merged one
                    // before generation runs.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                      if (!ac.algoContextOk(ax)) {
                        // This filtered, empty result is stored in the cache like any other, so
                        // the same context is not re-checked on later lookups.
                        return RV.of(new HashMap<Latency,List<MM_2R2W_A76>>(),
                                     Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                      }
                      ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                  }
                }
              );
    this.A_MM_1R1RW_A100_INSTANCE =
      algoRunner.<MacroLike>getAlgoInstance("A_MM_1R1RW_A100");
    this.A_CM_2R2W_INSTANCE =
      algoRunner.<MacroLike>getAlgoInstance("A_CM_2R2W");
  }

  /**
   * Declares a 2R2W port capability and the two dependencies; typeProps lists the components in
   * the same order the generator uses them: two BASE-role 1R1RW_A100 entries, then one 2R2W entry.
   */
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R2W_A76";
    final PortCapability pc = PortCapability.portCap("2R2W");
    final List<String> tags = Utils.arrList("MT");
    final List<String> deps = Utils.arrList("A_MM_1R1RW_A100", "A_CM_2R2W");
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1RW_A100", new Roles("BASE")),
                                                    new TypeProps("1R1RW_A100", new Roles("BASE")),
                                                    new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency,List<MM_2R2W_A76>>>
         getMacros
         (AlgoContext ax)
  {
    // The permission check runs on every call and outside the cache, so a refusal depends on the
    // runner's current state and is never memoized.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    //don't invoke the cache; dynamically filter and return
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency,List<MM_2R2W_A76>>(), allowed);
    }
    // On a miss, getUnchecked runs the loader above, which may start a whole thread pool for this
    // context.
    return mem.getUnchecked(ax);
  }

  private
  RV<HashMap<Latency,List<MM_2R2W_A76>>>
  genMacrosByStriding
  (AlgoContext ax)
  {
    // A new pool is created for each cache load; nt is its thread count and sizes the per-thread
    // lists below.
    Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency,List<MM_2R2W_A76>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Checked exceptions from generation, including ExecutionException from a failed task, are
      // rethrown unchecked by Guava's propagate.
      throw Throwables.propagate(e);
    } finally {
      // Runs on success and on failure, so every pool created above is shut down.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private
  RV<HashMap<Latency,List<MM_2R2W_A76>>>
  genMacrosByStriding
  (AlgoContext ax,
   final ExecutorService es,
   final int nt)
  throws Exception
  {
    final Frequency                              f                = ax.f;
    final Words                                  w                = ax.w;
    final Bits                                   b                = ax.b;
    final boolean                                efopt            = ax.efopt;
    // The property function is what addToAggr uses to rank candidate macros.
    final Utils.fn1<Object,MM_2R2W_A76> propFn           =
      ax.c.getPropFn((MM_2R2W_A76)null, true);

    final HashMap<Latency,Aggregator<MM_2R2W_A76>> aggr     = Utils.newHashMap();
    final Diag                                            diag     = Diag.NEW_EMPTY();

    //per-thread aggregators, diags and worst property values
    final List<HashMap<Latency,Aggregator<MM_2R2W_A76>>>  aggrs    = Utils.newArrList(nt);
    // One aggregator per thread index; a thread index is given to exactly one submitted task
    // below, so these maps are never written concurrently.
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency,Aggregator<MM_2R2W_A76>>());
    }
    final List<Diag>                                     diags    = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    // Each thread starts from the context's maximum property value, which is handed to the efopt
    // pruning calls.
    final List<Object>                                              worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.<MacroLike>propMaxVal());
    }

    final List<Utils.fn1<Void,Integer>>                             closures = Utils.newArrList();
    // A linked list, so finished futures can be removed cheaply while joining.
    final List<Future<RV<List<Utils.fn1<Void,Integer>>>>>           rvFuts   = Utils.newLinkedList();

    // Runs a single pass.
    for (int pass = 0; pass < 1; pass++) {

      //strides for N
      BankCountStrider nStrider =
        new BankCountStrider(1, ax.bcl.max(0));
      // Bank-count strides are built from 1 and ax.bcl.max(0); any strider diagnostics are kept in
      // the final result.
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      //number of banks
      for (BankCount n : nStrides.rv()) {
        final BankCount ni = n;

        //bits derivation for the 2R2W_CM instances
        final Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n,1));

        //numBanks
        final NumBanks numBanks = new NumBanks(new BankCount[] {n});
        // Bank counts the constraint rejects are recorded and skipped, so no task is submitted for
        // them.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // A fixed polynomial in D(n), D(b) and D(f), doubled. For example, if D gave 4, 32 and
        // 1000, the inner sum is 1535.1794 + 146.03212 + 1943.075808 + 156.14976 + 1968.850848 =
        // 5749.287936, and gateCount is 11498.575872. It is computed once per bank count and
        // shared by every stride of that count.
        final Double gateCount = ArithUtils.mult(2.0,
          ArithUtils.add(
          ArithUtils.add(
          ArithUtils.add(
          ArithUtils.add(
          1535.1794,
          ArithUtils.mult(36.50803,AlgoUtils.D(n))),
          ArithUtils.mult(60.721119,AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));


        //Gen strides for words, macro words per bank
        rvFuts.add(es.<RV<List<Utils.fn1<Void,Integer>>>>submit
          (new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
            // Phase-one task: it only enumerates words strides and wraps each in a closure; no
            // component macros are fetched until the closures run.
            public RV<List<Utils.fn1<Void,Integer>>> call() {
        final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
        final Diag diag = Diag.NEW_EMPTY();

        // The words-array strides depend on the bank count, the requested words and ax.bnkt.
        WordsArrayStrider ws_s = new WordsArrayStrider(ni, w, ax.bnkt);
        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
        diag._addAll(ws_strides.diag());

        //words, macro words per bank for all banks
        for (WordsArray ws : ws_strides.rv()) {

        //Words
        final Words wP = ws.max();

        // Every stride yields exactly one closure, even if it later produces no macros.
        closures.add(
          new Utils.fn1<Void,Integer>() {
            // threadIdx picks the per-thread aggregator, Diag and worst value, so this closure
            // must only be invoked with the index of the task that runs it.
            public Void invoke (final Integer threadIdx) {
              final HashMap<Latency,Aggregator<MM_2R2W_A76>> aggr        = aggrs.get(threadIdx);
              // Shadows the task-level diag: diagnostics from component lookups go to the
              // per-thread Diag, not to the stride-enumeration Diag.
              final Diag      diag        = diags.get(threadIdx);
              final Object      worstPropVal = worstPropVals.get(threadIdx);
              // Running best value, threaded through the three efopt pruning calls in order type1,
              // type2, type3, so each call sees what the earlier types already reached.
              Object            bestPropValNow = ax.c.<MacroLike>propZeroVal();

              String stride = "";
              if (debug) {
                stride = Utils.summaries(f,
                                         w,
                                         b,
                                         ni,
                                         ws,
                                         wP,
                                         p,
                                         numBanks,
                                         gateCount).toString();
                L.debug("Generating one stride for params: " + stride);
              }

              /** type1: instances of 1R1RW_A100 **/
              final int type1_n = 1;
              // type1 uses the full words array ws through getMacroArrays, while type2 and type3
              // use only its maximum wP.
              HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
              if (type1_n != 0) {
                RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                   A_MM_1R1RW_A100_INSTANCE.getMacroArrays
                    (ax.assocFWB_A_MM(f,ws,b,MM_2R2W_A76.type1_roles,numBanks));
                type1_s = rv.rv();

                // With efopt the lookup result is replaced by the pruned map returned with the
                // updated best value; without it every returned macro array is kept.
                if (efopt) {
                  Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object>
                    p1 = removeWorserTypesNCalcBestPropVal (ax.c, bestPropValNow, worstPropVal, type1_s, type1_n);
                  type1_s = p1.first();
                  bestPropValNow = p1.second();
                }

                diag._addAll(rv.diag());
              } else {
                final List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                list.add(null);
                type1_s = Utils.<List<Latency>,List<MacroArray<MacroLike>>>
                             hashMap(Arrays.asList(Latency.ZERO), list);
              }

              /** early exit **/
              if (type1_s.size() == 0) {
                if (trace) {
                  L.trace("Constructed 0 new macros for stride "+stride);
                }
                // An empty component set makes the cross product empty, so the closure stops
                // before querying the remaining dependencies.
                return null;
              } 

              if (trace) {
                L.trace("Constructed type1_s " + type1_s.size());
              }

              /** type2: instances of 1R1RW_A100 **/
              final int type2_n = 2;
              HashMap<Latency,List<MacroLike>> type2_s = null;
              if (type2_n != 0) {
                RV<HashMap<Latency,List<MacroLike>>> rv =
                  A_MM_1R1RW_A100_INSTANCE.getMacros
                    (ax.assocFWB_A_MM(f,
                                       wP,
                                       b,
                                       MM_2R2W_A76.type2_roles,
                                       numBanks));
                type2_s = rv.rv();

                if (efopt) {
                  Utils.Pair<HashMap<Latency,List<MacroLike>>,Object>
                    p1 = removeWorserTypesNCalcBestPropVal (ax.c, bestPropValNow, worstPropVal, type2_s, type2_n);
                  type2_s = p1.first();
                  bestPropValNow = p1.second();
                }

                diag._addAll(rv.diag());
              } else {
                final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                list.add(null);
                type2_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO, list);
              }

              /** early exit **/
              if (type2_s.size() == 0) {
                if (trace) {
                  L.trace("Constructed 0 new macros for stride "+stride);
                }
                return null;
              } 

              if (trace) {
                L.trace("Constructed type2_s " + type2_s.size());
              }

              /** type3: instances of 2R2W_CM **/
              final int type3_n = 2;
              // The CM components are sized from wP and the bits p, which come from MT_BITS of
              // n+1, not from b.
              HashMap<Latency,List<MacroLike>> type3_s = null;
              if (type3_n != 0) {
                RV<HashMap<Latency,List<MacroLike>>> rv =
                  A_CM_2R2W_INSTANCE.getMacros
                    (ax.assocFWB_A_CM(f, wP, p, MM_2R2W_A76.type3_roles));
                type3_s = rv.rv();

                if (efopt) {
                  Utils.Pair<HashMap<Latency,List<MacroLike>>,Object>
                    p1 = removeWorserTypesNCalcBestPropVal (ax.c, bestPropValNow, worstPropVal, type3_s, type3_n);
                  type3_s = p1.first();
                  bestPropValNow = p1.second();
                }

                diag._addAll(rv.diag());
              } else {
                final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                list.add(null);
                type3_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO, list);
              }

              /** early exit **/
              if (type3_s.size() == 0) {
                if (trace) {
                  L.trace("Constructed 0 new macros for stride "+stride);
                }
                return null;
              } 

              if (trace) {
                L.trace("Constructed type3_s " + type3_s.size());
              }

              // Cross product of all surviving components: for example 2 type1 arrays, 3 type2
              // macros and 1 type3 macro give 6 candidates, regardless of which latency bucket
              // each came from.
              for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
              for (MacroArray<MacroLike> type1 : type1_l) {
              for (List<MacroLike> type2_l : type2_s.values()) {
              for (MacroLike type2 : type2_l) {
              for (List<MacroLike> type3_l : type3_s.values()) {
              for (MacroLike type3 : type3_l) {
                MM_2R2W_A76 m =
                  new MM_2R2W_A76
                    (algoRunner,
                      ax,
                      f,
                      w,
                      b,
                      ni,
                      ws,
                      wP,
                      p,
                      numBanks,
                      gateCount,
                      type1,
                      type1_n,
                      type2,
                      type2_n,
                      type3,
                      type3_n);

                // Adds the candidate to this thread's aggregator; the whole worstPropVals list and
                // threadIdx are passed along with it.
                addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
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

            return RV.of(closures, diag);
        }}
        ));

      }

    }

    {
    //join the futs
    Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = rvFuts.iterator();
    // Blocks until every phase-one task finishes; closure order follows the order of submission.
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove(); //avoid OOM
      // Calling get twice on a completed future returns the same result; a task that threw raises
      // ExecutionException here.
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    }

    //assign closures to threads
    List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    // k cycles through 0..nt-1 to deal closures round-robin: with nt = 2 and five closures, thread
    // 0 gets closures 0, 2 and 4, and thread 1 gets closures 1 and 3.
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    }
    for (Utils.fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1)%nt;
    }

    //finally, invoke all closures on all threads
    final List<Future<Void>> futs = Utils.newLinkedList();
    // Exactly one task per thread index, and its closures run one after another, so each
    // per-thread structure has a single writer.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      List<Utils.fn1<Void,Integer>> cs = lClosures.get(i); 
      futs.add
        (es.<Void>submit(
          new Callable<Void>() {
            public Void call() {
              for (Utils.fn1<Void,Integer> c : cs) {
                c.invoke(tidx);
              }
              return null;
            }
          }
          ));
    }

    //join the futs
    Iterator<Future<Void>> voidIter = futs.iterator();
    // All tasks must finish before merging, since the per-thread maps are still being written
    // until then.
    while (voidIter.hasNext()) {
      Future<Void> fut = voidIter.next();
      voidIter.remove(); //avoid OOM
      fut.get();
    }

    //consolidate aggrs
    for (HashMap<Latency,Aggregator<MM_2R2W_A76>> a : aggrs) {
      // Merges each per-thread aggregator into the shared one.
      addToAggr (ax,aggr,a);
    }
    //consolidate diags
    for (Diag d : diags) {
      diag._addAll(d);
    }
    // Thread-level diagnostics are merged last, after the strider and enumeration diagnostics, and
    // then the aggregators are turned into the latency-keyed result.
    return aggrsToRes(aggr,diag);
  } //genMacrosByStriding()

}
