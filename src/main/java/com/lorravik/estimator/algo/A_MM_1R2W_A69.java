/*
 * Builds and caches every MM_1R2W_A69 macro candidate for an algorithm context, each composed from
 * 1R1W parts obtained from the A_CM_1R1W algorithm. The work runs in two phases on a pool created
 * for each call. First, one task per accepted bank count enumerates the word-array and bit-width
 * strides and returns closures without running them. Second, the closures are dealt round-robin to
 * nt lanes, and each lane writes only to its own aggregator, diag and worst-value slot, chosen by
 * its thread index. After every future completes, the lane results are merged into a single
 * latency-keyed map plus diagnostics.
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

public final class A_MM_1R2W_A69 extends AlgoBase<MM_1R2W_A69> {

  private static final Logger LOG = LoggerFactory.getLogger(A_MM_1R2W_A69.class);
  /**
   * Both flags are read once, when the class loads, so log-level changes made later do not affect
   * which trace or debug messages this class builds.
   */
  private static final boolean trace = LOG.isTraceEnabled();
  private static final boolean debug = LOG.isDebugEnabled();

  /* Algo independent variables */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A69>>>> mem;
  /**
   * The runner supplies this instance, and it serves every component lookup inside the closures,
   * so a macro here can only be as good as what A_CM_1R1W returns for the associated context.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_1R2W_A69() {
    /* THIS SHOULD BE USED *ONLY* FOR STATIC METHOD ACCESS */
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  public A_MM_1R2W_A69(final AlgoRunner algoRunner) {
    super(algoRunner);

    // Results are cached per AlgoContext key. When no mode config exists for the context, it is
    // used unchanged. A config that rejects the context yields an empty map carrying
    // ALGO_CONFIG_FILTERED, and that result is cached too. Otherwise the config's merged context
    // drives generation.
    mem = this.algoRunner.newCache("A_MM_1R2W_A69", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A69>>>>() {
          public RV<HashMap<Latency, List<MM_1R2W_A69>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (! ac.algoContextOk(ax)) {
                return RV.of(new HashMap<Latency, List<MM_1R2W_A69>>(),
                             Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });

    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * Declares the 1R2W port capability, the MT tag, the dependency on A_CM_1R1W, and three 1R1W
   * type entries whose roles are BASE, BASE plus SPARE, and MT.
   */
  protected AlgoProps algoProps() {
    String name = "A_MM_1R2W_A69";
    PortCapability pc = PortCapability.portCap("1R2W");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                                       new TypeProps("1R1W", new Roles("BASE", "SPARE")),
                                       new TypeProps("1R1W", new Roles("MT")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R2W_A69>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a disallowed context returns an empty
    // map with the runner's diag and never enters or fills the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (! allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_1R2W_A69>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  /**
   * Creates a fresh pool for each generation. The finally block shuts it down whether generation
   * returns or throws.
   */
  private RV<HashMap<Latency, List<MM_1R2W_A69>>> genMacrosByStriding(final AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();

    try {
      RV<HashMap<Latency, List<MM_1R2W_A69>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps checked
      // ones, such as ExecutionException from a future, in a RuntimeException, so the cache loader
      // sees only unchecked failures.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R2W_A69>>> genMacrosByStriding(
      final AlgoContext ax,
      final ExecutorService es,
      final int nt)
      throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // The property function comes from the context's cost object and is handed to addToAggr for
    // every macro built.
    final Utils.fn1<Object, MM_1R2W_A69> propFn = ax.c.getPropFn((MM_1R2W_A69) null, true);

    HashMap<Latency, Aggregator<MM_1R2W_A69>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // The aggregator, diag and worst-value lists hold one slot per lane. Each closure reads and
    // writes only the slot at its threadIdx, and each lane runs its closures sequentially on one
    // pool task, so no slot is shared between concurrent tasks.
    final List<HashMap<Latency, Aggregator<MM_1R2W_A69>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1R2W_A69>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }

    // Every lane starts from the cost object's maximum property value.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    for (int iteration = 0; iteration < 1; iteration++) {
      // Bank counts are enumerated from 1 up to the list's max, with 0 passed to max(). Strides
      // the bank count list does not accept are skipped and add a BCL_NEVER_SATISFIED message.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        final Bits p = AlgoUtils.MT2_BITS(n);

        final NumBanks numBanks;
        numBanks = new NumBanks(n);
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // The estimate is 1.30 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
        // 0.061526589·b·f), each variable taken through AlgoUtils.D. It is fixed per bank count
        // and shared by every macro of that stride.
        final Double gateCount;
        gateCount = ArithUtils.mult(1.30,
                          ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                                          ArithUtils.mult(36.50803,
                                              AlgoUtils.D(n))),
                                      ArithUtils.mult(60.721119,
                                              AlgoUtils.D(b))),
                                  ArithUtils.mult(ArithUtils.mult(1.21992,
                                            AlgoUtils.D(n)),
                                        AlgoUtils.D(b))),
                            ArithUtils.mult(ArithUtils.mult(0.061526589,
                                        AlgoUtils.D(b)),
                                  AlgoUtils.D(f))));

        // This task only enumerates strides and builds closures. The closures run later, during
        // the lane phase, once every stride task has finished.
        Future<RV<List<Utils.fn1<Void, Integer>>>> strideFut = 
          es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
        public RV<List<Utils.fn1<Void, Integer>>> call() {
          List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
          Diag diag = Diag.NEW_EMPTY();
          WordsArrayStrider ws_s = new WordsArrayStrider(n, w,
                                                         ax.bnkt);
          RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
          diag._addAll(ws_strides.diag());

          for (final WordsArray ws : ws_strides.rv()) {
            // wP is the largest entry of the word array. It sizes the type2 and type3 parts, while
            // type1 receives the whole array.
            final Words wP = ws.max();

            // The bit width grows by the first protection scheme the ECC setting reports, checked
            // in the order ECC, HEC, QEC, OEC, parity. Parity adds exactly one bit, so b = 32 with
            // parity gives 33. With no protection the width stays b.
            BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC()
                                            ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                            : ax.ecc.hasHEC()
                                                ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                                : ax.ecc.hasQEC()
                                                    ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                                    : ax.ecc.hasOEC()
                                                        ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                        : ax.ecc.hasParity()
                                                            ? b.getValue() + 1
                                                            : b.getValue());
            RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
            diag._addAll(bP_strides.diag());

            for (final Bits bP : bP_strides.rv()) {

              closures.add(new Utils.fn1<Void, Integer>() {
              public Void invoke(Integer threadIdx) {

              HashMap<Latency, Aggregator<MM_1R2W_A69>> aggr = aggrs.get(threadIdx);
              Diag diag = diags.get(threadIdx);
              Object worstPropVal = worstPropVals.get(threadIdx);

              // bPVTNow starts at the zero property value and is replaced by each pruning step, so
              // each later part type is filtered against the best value accumulated from the
              // earlier ones.
              Object bPVTNow =
                ax.c.propZeroVal();

              String stride = "";

              // The stride summary is built only when debug logging is on. Otherwise the string
              // stays empty in the trace messages.
              if (debug) {
              stride = Utils.summaries(f, w, b, n, ws,
                                 bP, p, wP, numBanks, gateCount).toString();
              LOG.debug("Generating one stride for params: " + stride);
              }

              int type1_n = 1;
              HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
              if (type1_n != 0) {
              // Type1 parts are fetched as macro arrays over the full word array ws and width bP.
              RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> typeRv =
                A_CM_1R1W_INSTANCE.getMacroArrays(
                  ax.assocFWB_A_CM(f, ws, bP, MM_1R2W_A69.type1_roles));
              type1_s = typeRv.rv();
              // With efopt set, candidates worse than the lane's worst value are pruned. The count
              // type1_n is passed along so pruning accounts for how many of this part the macro
              // uses.
              if (efopt) {
                Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> typePair =
                  removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                    type1_s, type1_n);
                type1_s = typePair.first();
                bPVTNow = typePair.second();
              }
              diag._addAll(typeRv.diag());
              } else {
              List<MacroArray<MacroLike>> defaultList = Utils.newArrList(1);
              defaultList.add(null);
              type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), defaultList);
              }

              // An empty set for any part type ends the closure early, and this stride then
              // contributes no macros.
              if (type1_s.size() == 0) {
                if (trace) {
                LOG.trace("Constructed 0 new macros for stride " + stride);
                }
                return null;
              }
              if (trace) {
              LOG.trace("Constructed type1_s " + type1_s.size());
              }

              int type2_n = 1;
              HashMap<Latency, List<MacroLike>> type2_s = null;
              if (type2_n != 0) {
              // Type2 parts are single 1R1W macros sized by wP words and bP bits.
              RV<HashMap<Latency, List<MacroLike>>> typeRv =
                A_CM_1R1W_INSTANCE.getMacros(
                  ax.assocFWB_A_CM(f, wP, bP, MM_1R2W_A69.type2_roles));
              type2_s = typeRv.rv();
              if (efopt) {
                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> typePair =
                  removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                    type2_s, type2_n);
                type2_s = typePair.first();
                bPVTNow = typePair.second();
              }
              diag._addAll(typeRv.diag());
              } else {
              List<MacroLike> defaultList = Utils.newArrList(1);
              defaultList.add(null);
              type2_s = Utils.hashMap(Latency.ZERO, defaultList);
              }

              if (type2_s.size() == 0) {
                if (trace) {
                LOG.trace("Constructed 0 new macros for stride " + stride);
                }
                return null;
              }
              if (trace) {
              LOG.trace("Constructed type2_s " + type2_s.size());
              }

              int type3_n = 3;
              HashMap<Latency, List<MacroLike>> type3_s = null;
              if (type3_n != 0) {
              // Type3 uses width p, derived from the bank count by MT2_BITS, and its count of 3 is
              // passed to both pruning and macro construction.
              RV<HashMap<Latency, List<MacroLike>>> typeRv =
                A_CM_1R1W_INSTANCE.getMacros(
                  ax.assocFWB_A_CM(f, wP, p, MM_1R2W_A69.type3_roles));
              type3_s = typeRv.rv();
              if (efopt) {
                Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> typePair =
                  removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
                                                    type3_s, type3_n);
                type3_s = typePair.first();
                bPVTNow = typePair.second();
              }
              diag._addAll(typeRv.diag());
              } else {
              List<MacroLike> defaultList = Utils.newArrList(1);
              defaultList.add(null);
              type3_s = Utils.hashMap(Latency.ZERO, defaultList);
              }

              if (type3_s.size() == 0) {
                if (trace) {
                LOG.trace("Constructed 0 new macros for stride " + stride);
                }
                return null;
              }
              if (trace) {
              LOG.trace("Constructed type3_s " + type3_s.size());
              }

              // Every combination of a type1 array, a type2 macro and a type3 macro becomes one
              // candidate. For example, 2 × 3 × 4 surviving parts produce 24 macros for this
              // stride.
              for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
              for (MacroArray<MacroLike> type1 : type1_l) {
              for (List<MacroLike> type2_l : type2_s.values()) {
              for (MacroLike type2 : type2_l) {
              for (List<MacroLike> type3_l : type3_s.values()) {
              for (MacroLike type3 : type3_l) {

                MM_1R2W_A69 macro = new MM_1R2W_A69(algoRunner,
                                                   ax, f, w, b,
                                                   n, ws, bP, p, wP,
                                                   numBanks, gateCount,
                                                   type1, type1_n,
                                                   type2, type2_n,
                                                   type3, type3_n);

                // The macro goes into this lane's aggregator, keyed by latency, with the lane
                // index selecting its slot in worstPropVals.
                AlgoBase.addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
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
          }
          return RV.of(closures, diag);
        }
      });
      strideFuts.add(strideFut);
      }
    }

    // Futures are drained in submission order. get() blocks until each task finishes and throws
    // ExecutionException if the task failed, which aborts generation. Removing each entry drops
    // the list's reference to the finished future.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideIter = strideFuts.iterator();
    while (strideIter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = strideIter.next();
      strideIter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Distribute the closures round-robin over the worker threads
    List<List<Utils.fn1<Void, Integer>>> laneClosures = Utils.newArrList(nt);
    int lane = 0;
    for (int i = 0; i < nt; i++) {
      laneClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    // Closure i goes to lane i mod nt. With nt = 3 and seven closures, the lanes receive closures
    // {0,3,6}, {1,4} and {2,5}.
    for (Utils.fn1<Void, Integer> c : closures) {
      laneClosures.get(lane).add(c);
      lane = (lane + 1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = laneClosures.get(i);
      // Each lane task passes its own index to every closure, which is how the closure finds its
      // lane's slots.
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Waiting on every lane future before merging ensures that no closure is still writing to a
    // lane aggregator while it is read.
    Iterator<Future<Void>> closureIter = futs.iterator();
    while (closureIter.hasNext()) {
      Future<Void> fut = closureIter.next();
      closureIter.remove();
      fut.get();
    }

    // The shared aggregator receives nothing during the closure phase. It is filled here solely by
    // merging the lane aggregators.
    for (HashMap<Latency, Aggregator<MM_1R2W_A69>> part : aggrs) {
      addToAggr(ax, aggr, part);
    }

    for (Diag partDiag : diags) {
      diag._addAll(partDiag);
    }

    // The merged aggregators and all collected diagnostics, from both the strides and the lanes,
    // are turned into the latency-keyed result.
    return aggrsToRes(aggr, diag);
  }
}
