/*
 * Generates candidate MM_3RW_dp_RL macros for one algorithm context, grouped by latency. It
 * enumerates bank, word and bit layouts and combines sub-arrays built by two dependency
 * algorithms. getMacros passes each request through the runner's check and then serves it from a
 * per-context cache. The cache's loader applies any mode algo config before generating. Generation
 * uses a private thread pool in two phases: one task per bank count m enumerates n, word splits
 * and bit widths into closures, then the closures are dealt round-robin to nt workers. Each worker
 * writes only to its own aggregator, diag and threshold slot, and these are merged after all
 * workers finish.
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
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

public final class A_MM_3RW_dp_RL extends AlgoBase<MM_3RW_dp_RL> {
  private static final Logger LOG = LoggerFactory.getLogger(A_MM_3RW_dp_RL.class);
  private static final boolean trace = LOG.isTraceEnabled();
  private static final boolean debug = LOG.isDebugEnabled();

  /**
   * Keyed by the request's AlgoContext; the loader may swap in a merged context for generation,
   * but the result is still stored under the original key.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3RW_dp_RL>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  //the "clazz" constructor
  public A_MM_3RW_dp_RL() {
    // With no runner, the cache and both dependency algorithms are left null.
    super();
    mem = null;
    A_CM_2RW_INSTANCE = null;
    A_CM_2R2W_INSTANCE = null;
  }

  //the "algoRunner" constructor
  public A_MM_3RW_dp_RL(final AlgoRunner algoRunner) {
    super(algoRunner);

    // The cache is created through the runner under this algorithm's name; a miss runs the loader
    // below for that context.
    mem = this.algoRunner.<AlgoContext,RV<HashMap<Latency,List<MM_3RW_dp_RL>>>>newCache(
        "A_MM_3RW_dp_RL",
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3RW_dp_RL>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_3RW_dp_RL>>> load(AlgoContext ax) {
            //If this macro's algo config is present in the mode config, apply it.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            // A mode config that rejects the context yields an empty result tagged
            // ALGO_CONFIG_FILTERED, which is cached like any other result; an accepting one has
            // its settings merged into the context used for generation.
            if (ac != null) {
              if (!ac.algoContextOk(ax))
                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
    });

    A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
    A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  /**
   * Declares the 3RW port capability, the RL tag, the two dependencies fetched in the constructor,
   * and four type entries: two 2RW with the BASE role and two 2R2W with the UNDEFINED role.
   */
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3RW_dp_RL";
    PortCapability pc = PortCapability.portCap("3RW");
    List<String> tags = Utils.arrList(new String[]{"RL"});
    List<String> deps = Utils.arrList(new String[]{"A_CM_2RW", "A_CM_2R2W"});
    @SuppressWarnings("deprecation")
    List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{
      new TypeProps("2RW", new Roles("BASE")),
      new TypeProps("2RW", new Roles("BASE")),
      new TypeProps("2R2W", new Roles("UNDEFINED")),
      new TypeProps("2R2W", new Roles("UNDEFINED"))
    });
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * A non-empty diag from the runner's check is returned with an empty map without touching the
   * cache; otherwise getUnchecked returns the cached result or loads it, wrapping any loader
   * exception in an unchecked one.
   */
  @Override
  public RV<HashMap<Latency, List<MM_3RW_dp_RL>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<>(), allowed);

    return mem.getUnchecked(ax);
  }

  /**
   * Owns the thread pool for one generation: the pool is shut down in finally whether generation
   * succeeds or throws, and checked exceptions are rethrown unchecked through
   * Throwables.propagate.
   */
  private RV<HashMap<Latency, List<MM_3RW_dp_RL>>> genMacrosByStriding(final AlgoContext ax) {
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();

    try {
      final RV<HashMap<Latency, List<MM_3RW_dp_RL>>> ret =
          genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Phase one submits one task per bank count m, and each task returns a list of closures plus its
   * diag. Phase two deals those closures to nt workers, each invoking its share with its own
   * thread index. The per-thread aggregators and diags are then merged into aggr and diag.
   */
  private RV<HashMap<Latency, List<MM_3RW_dp_RL>>> genMacrosByStriding(final AlgoContext ax,
      final ExecutorService executor, final int nt) throws Exception {

    final Frequency  f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // propFn is shared by all closures and is handed to addToAggr with every macro built.
    final Utils.fn1<Object, MM_3RW_dp_RL> propFn = ax.c.getPropFn((MM_3RW_dp_RL) null, true);
    final HashMap<Latency, Aggregator<MM_3RW_dp_RL>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    //per-thread aggregators
    final List<HashMap<Latency, Aggregator<MM_3RW_dp_RL>>> aggrs = Utils.newArrList(nt);
    // Slot i of aggrs, diags and worstPropVals is read and written only by the worker started with
    // index i during the worker phase.
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
    //per-thread diags
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    //per-thread prop val to beat
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each thread's threshold starts at ax.c.propMaxVal(); the whole list and the thread index go
    // to addToAggr with every macro.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    // Collects the closures from every m task in submission order; each task builds its own list,
    // which shadows this name.
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    for (int pass = 0; pass < 1; pass++) {
      // The outer dimension m comes from a BankCountStrider bounded by ax.bcl.max(0); the n
      // strider inside each task uses ax.bcl.max(1).
      final BankCountStrider mStrider = new BankCountStrider(1, ax.bcl.max(0));

      final RV<List<BankCount>> mStrides = algoRunner.getStriderFactory().getAllStrides(mStrider);
      diag._addAll(mStrides.diag());

      for (final BankCount m : mStrides.rv()) {
        // Each task only enumerates strides and builds closures; no dependency algorithm runs
        // until the worker phase.
        strideFuts.add(executor.<RV<List<Utils.fn1<Void, Integer>>>>submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            final Diag diag = Diag.NEW_EMPTY();

            final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(1));

            final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
            diag._addAll(nStrides.diag());

            for (final BankCount n : nStrides.rv()) {
              // The tag bits depend on n alone and are the width used for the type4 request.
              final Bits p = AlgoUtils.TAG_BITS(n);
              // Total banks are m times n, e.g. m=2 and n=4 give 8. A product that the bank count
              // limit rejects is recorded as BCL_NEVER_SATISFIED, and that n is skipped.
              final NumBanks numBanks = new NumBanks(new BankCount[]{ArithUtils.mult(m, n)});
              if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
              }

              final Words2DArrayStrider wsStrider = new Words2DArrayStrider(m, n, w, ax.bnkt);
              final RV<List<Words2DArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
              diag._addAll(wsStrides.diag());

              for (final Words2DArray ws : wsStrides.rv()) {
                // From one word split: wPP is its largest entry, wc and wr are its column and row
                // maxima, and wPPP is the sum of the row maxima, which sizes both 2R2W requests.
                final Words wPP = ws.max();
                final WordsArray wc = ws.cols_max();
                final WordsArray wr = ws.rows_max();
                final Words wPPP = wr.sum();

                // The width to stride is b plus the extra bits of the first matching code, checked
                // in the order ECC, HEC, QEC, OEC, then parity adding one; e.g. b=32 with only
                // parity gives 33, and with none of them it stays b.
                final BitsStrider bpStrider = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                  ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                  ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
                final RV<List<Bits>> bpStrides = algoRunner.getStriderFactory().getAllStrides(bpStrider);
                diag._addAll(bpStrides.diag());

                for (final Bits bP : bpStrides.rv()) {
                  //Call all algos
                  closures.add(new Utils.fn1<Void, Integer>() {
                    // Runs in a worker: threadIdx selects the slots this closure may use, and the
                    // local aggr and diag shadow the shared ones so results land in the per-thread
                    // copies until the final merge.
                    @Override public Void invoke(final Integer threadIdx) {
                      final HashMap<Latency, Aggregator<MM_3RW_dp_RL>> aggr = aggrs.get(threadIdx);
                      final Diag diag = diags.get(threadIdx);
                      Object worstPropVal = worstPropVals.get(threadIdx);
                      // bestPropVal starts at ax.c.propZeroVal(), and with efopt each of the four
                      // pruning calls receives the value returned by the previous one.
                      Object bestPropVal = ax.c.propZeroVal();

                      String stride = "";
                      //Build a string for the stride for debugging.
                      if (debug) {
                        stride = Utils.summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks).toString();
                        LOG.debug("Generating one stride for params: " + stride);
                      }

                      int type1_n = 1;
                      HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
                      if (type1_n != 0) {
                        // Type1 is a 2D array from A_CM_2RW, sized by the full word split ws and
                        // the width bP.
                        final RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv =
                          A_CM_2RW_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_3RW_dp_RL.type1_roles));
                        type1_s = rv.rv();
                        // With efopt, candidates judged worse against worstPropVal are dropped
                        // before combining; the pruning call also gets type1_n, the same count
                        // later given to the macro.
                        if (efopt) {
                          final Utils.Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(
                              ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
                          type1_s = pair.first();
                          bestPropVal = pair.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        final List<Macro2DArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                      }
                      // No type1 candidates means no combination exists for this stride, so the
                      // closure ends without adding anything; the same check follows each of the
                      // other types.
                      if (type1_s.size() == 0) {
                        if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) LOG.trace("Constructed type1_s " + type1_s.size());

                      int type2_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                      if (type2_n != 0) {
                        final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                          A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_3RW_dp_RL.type2_roles));
                        type2_s = rv.rv();
                        if (efopt) {
                          final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(
                              ax.c, bestPropVal, worstPropVal, type2_s, type2_n);
                          type2_s = pair.first();
                          bestPropVal = pair.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        final List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
                        type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                      }
                      if (type2_s.size() == 0) {
                        if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) LOG.trace("Constructed type2_s " + type2_s.size());

                      int type3_n = 2;
                      HashMap<Latency, List<MacroLike>> type3_s = null;
                      if (type3_n != 0) {
                        final RV<HashMap<Latency, List<MacroLike>>> rv =
                          A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, bP, MM_3RW_dp_RL.type3_roles));
                        type3_s = rv.rv();
                        if (efopt) {
                          final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(
                              ax.c, bestPropVal, worstPropVal, type3_s, type3_n);
                          type3_s = pair.first();
                          bestPropVal = pair.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        final List<MacroLike> list = Utils.newArrList(1); list.add(null);
                        type3_s = Utils.hashMap(Latency.ZERO, list);
                      }
                      if (type3_s.size() == 0) {
                        if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) LOG.trace("Constructed type3_s " + type3_s.size());

                      int type4_n = 2;
                      HashMap<Latency, List<MacroLike>> type4_s = null;
                      if (type4_n != 0) {
                        final RV<HashMap<Latency, List<MacroLike>>> rv =
                          A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, p, MM_3RW_dp_RL.type4_roles));
                        type4_s = rv.rv();
                        if (efopt) {
                          final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(
                              ax.c, bestPropVal, worstPropVal, type4_s, type4_n);
                          type4_s = pair.first();
                          bestPropVal = pair.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        final List<MacroLike> list = Utils.newArrList(1); list.add(null);
                        type4_s = Utils.hashMap(Latency.ZERO, list);
                      }
                      if (type4_s.size() == 0) {
                        if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) LOG.trace("Constructed type4_s " + type4_s.size());

                      // Every combination across all latency buckets is built, so the number of
                      // macros is the product of the list sizes, e.g. 2, 3, 1 and 4 candidates
                      // give 24.
                      for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values())
                      for (Macro2DArray<MacroLike> type1 : type1_l)
                      for (List<MacroArray<MacroLike>> type2_l : type2_s.values())
                      for (MacroArray<MacroLike> type2 : type2_l)
                      for (List<MacroLike> type3_l : type3_s.values())
                      for (MacroLike type3 : type3_l)
                      for (List<MacroLike> type4_l : type4_s.values())
                      for (MacroLike type4 : type4_l)
                      {
                        MM_3RW_dp_RL mm = new MM_3RW_dp_RL(algoRunner,
                          ax, f, w, b,
                          m, n, ws,
                          bP, wPP, wc, wr, wPPP, p,
                          numBanks,
                          type1, type1_n,
                          type2, type2_n,
                          type3, type3_n,
                          type4, type4_n
                        );
                        // The per-thread aggregator receives each macro together with propFn and
                        // this thread's threshold slot.
                        AlgoBase.addToAggr(ax, aggr, mm, propFn, worstPropVals, threadIdx);
                      }

                      return null;
                    }
                  });
                }
              }
            }

            return RV.of(closures, diag);
          }
        }));
      }
    }

    // Futures are drained in submission order and removed once read; a failed task's exception
    // surfaces from get() and aborts the whole generation.
    for (final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter.hasNext(); ) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin, e.g. 7 closures over nt=3 give lists of 3, 2 and 2, with
    // closures 0, 3 and 6 in the first.
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<>());
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }

    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(executor.<Void>submit(new Callable<Void>() {
        @Override public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }
    for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Merging happens only after every worker future has been joined, so the per-thread
    // aggregators and diags are no longer being written.
    for (HashMap<Latency, Aggregator<MM_3RW_dp_RL>> threadAggr : aggrs)
      addToAggr(ax, aggr, threadAggr);
    for (Diag threadDiag : diags)
      diag._addAll(threadDiag);

    return aggrsToRes(aggr, diag);
  }
}
