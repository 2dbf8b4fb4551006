/*
 * Generates candidate MM_2R2W_A83 macros for an AlgoContext and caches the result per context. It
 * strides over bank counts, word arrays and error-corrected bit widths, and for each stride
 * combines one macro array from A_MM_2Ror1W_A20 with two macro sets from A_CM_2R2W, grouping the
 * results by latency. The work runs in two phases on a fresh thread pool. First, one task per bank
 * count builds a closure for each (word array, bit width) stride. Then those closures are dealt
 * round-robin to nt workers, each writing only into its own aggregator map, diag and
 * worst-property slot selected by its index, and the calling thread merges the slots at the end.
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

public final class A_MM_2R2W_A83 extends AlgoBase<MM_2R2W_A83> {
  @SuppressWarnings("hiding")
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_A83.class);
  /**
   * Both flags are read once when the class loads, so a later change of log level does not switch
   * trace or debug output on or off here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * The cache is keyed by the caller's original AlgoContext, and its loader applies the mode's
   * AlgoConfig before striding.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A83>>>> mem;

  /**
   * These dependency algorithms are resolved by name through the runner and supply the type1 macro
   * arrays and the type2/type3 macros respectively.
   */
  private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  /**
   * This constructor leaves the cache and both dependencies null, so an instance built this way
   * cannot generate macros; algoProps does not use those fields.
   */
  public A_MM_2R2W_A83() {
    mem = null;
    A_MM_2Ror1W_A20_INSTANCE = null;
    A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_2R2W_A83(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner
        .newCache(
            A_MM_2R2W_A83.class.getSimpleName(),
            false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_A83>>>>() {
              @Override
              public RV<HashMap<Latency, List<MM_2R2W_A83>>> load(AlgoContext ax) {
                // A null config means no mode-specific filtering or merging, and the context is
                // used unchanged.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                  // A filtered-out context yields an empty map carrying ALGO_CONFIG_FILTERED, and
                  // that result is cached like any other.
                  if (!ac.algoContextOk(ax)) {
                    return RV.of(new HashMap<Latency, List<MM_2R2W_A83>>(), Diag
                        .of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  }
                  // Generation uses the merged context, but the cache entry stays under the
                  // unmerged key passed to load.
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            });

    // These names match the deps declared in algoProps.
    A_MM_2Ror1W_A20_INSTANCE = algoRunner.<MacroLike> getAlgoInstance("A_MM_2Ror1W_A20");
    A_CM_2R2W_INSTANCE = algoRunner.<MacroLike> getAlgoInstance("A_CM_2R2W");

  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_2R2W_A83.class.getSimpleName();
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_MM_2Ror1W_A20", "A_CM_2R2W");
    // The three TypeProps entries line up with the three component kinds combined per macro: the
    // base A20 arrays, then two 2R2W sets.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("2Ror1W_A20", new Roles("BASE")),
        new TypeProps("2R2W", new Roles("UNDEFINED")), new TypeProps("2R2W", new Roles("UNDEFINED")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R2W_A83>>> getMacros(AlgoContext ax) {
    // Any diag from isAllowed short-circuits to an empty result carrying that diag, without
    // reading or filling the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2R2W_A83>>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2R2W_A83>>> genMacrosByStriding(final AlgoContext ax) {
    // A new pool is created for each generation, and nt sizes the per-thread slot lists below.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_2R2W_A83>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Checked exceptions, including ExecutionException from futures, are rethrown unchecked, and
      // the finally block shuts the pool down on both success and failure.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R2W_A83>>> genMacrosByStriding(final AlgoContext ax,
      ExecutorService es, final int nt) throws Exception {
    final Frequency freq = ax.f;
    final Words words = ax.w;
    final Bits bits = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_2R2W_A83> propFn = ax.c.<MM_2R2W_A83> getPropFn(null, true);
    final HashMap<Latency, Aggregator<MM_2R2W_A83>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();
    // Each of the three lists holds nt slots indexed by worker number, so workers never share an
    // aggregator, diag or worst-property value and need no locking.
    final List<HashMap<Latency, Aggregator<MM_2R2W_A83>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i += 1)
      aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_A83>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i += 1)
      diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i += 1)
      worstPropVals.add(ax.c.propMaxVal());

    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();

    for (int pass = 0; pass < 1; pass++) {
      // Bank counts are strided from 1 up to ax.bcl.max(0); only a single pass is made.
      final BankCountStrider bankCountStrider = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(
          bankCountStrider);

      diag._addAll(nStrides.diag());

      for (final BankCount bankCount : nStrides.rv()) {
        final Bits tagBits = AlgoUtils.TAG_BITS(bankCount);
        final NumBanks numBanks = new NumBanks(new BankCount[] { bankCount });
        // Counts the bank-count limit rejects are skipped and recorded as BCL_NEVER_SATISFIED.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // The value depends only on bank count, bits and frequency, so it is computed once per
        // bank count: 2 × (1535.1794 + 36.50803·banks + 60.721119·bits + 1.21992·banks·bits +
        // 0.061526589·bits·freq). For example, banks=2, bits=32 and D(freq)=100 give 2 × 3826.2312
        // ≈ 7652.46.
        final Double gateCount = ArithUtils.<Double> mult(
            2.0d,
            ArithUtils.<Double> add(
                ArithUtils.<Double> add(
                    ArithUtils.<Double> add(
                        ArithUtils.<Double> add(
                            1535.1794d,
                            ArithUtils.<Double> mult(36.50803d, AlgoUtils.D(bankCount))),
                        ArithUtils.<Double> mult(60.721119d, AlgoUtils.D(bits))),
                    ArithUtils.<Double> mult(
                        ArithUtils.<Double> mult(1.21992d, AlgoUtils.D(bankCount)),
                        AlgoUtils.D(bits))),
                ArithUtils.<Double> mult(
                    ArithUtils.<Double> mult(0.061526589d, AlgoUtils.D(bits)),
                    AlgoUtils.D(freq)))
        );

        // Each task only enumerates strides and returns closures; no macros are built until the
        // second phase.
        rvFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            // The closure list and diag here are local to the task and shadow the outer ones; they
            // are merged by the draining loop below.
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            WordsArrayStrider wordsArrayStrider =
                new WordsArrayStrider(bankCount, words, ax.bnkt);
            RV<List<WordsArray>> wordsArrStrides =
                algoRunner.getStriderFactory().getAllStrides(wordsArrayStrider);

            diag._addAll(wordsArrStrides.diag());

            for (WordsArray wordsArray : wordsArrStrides.rv()) {
              // wordsMax feeds both A_CM_2R2W queries. The width given to the bits strider is
              // chosen by checking ECC, HEC, QEC, OEC and then parity, using the first that holds;
              // parity adds exactly one bit, and with none of them the raw bits are used.
              final Words wordsMax = wordsArray.max();

              // data bits widened by the configured error correction scheme
              BitsStrider bitsPStrider =
                  new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(bits, AlgoUtils.ECC_BITS(bits)).getValue() : ax.ecc
                      .hasHEC() ? ArithUtils.add(bits, AlgoUtils.HEC_BITS(bits)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(
                      bits, AlgoUtils.QEC_BITS(bits)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(bits, AlgoUtils.OEC_BITS(bits))
                      .getValue() : ax.ecc.hasParity() ? bits.getValue() + 1 : bits.getValue());

              RV<List<Bits>> bitsPStrides =
                  algoRunner.getStriderFactory().getAllStrides(bitsPStrider);

              diag._addAll(bitsPStrides.diag());

              for (final Bits bitsP : bitsPStrides.rv()) {
                // Each closure captures one (bankCount, wordsArray, bitsP) stride and is later
                // invoked with the index of the worker running it.
                closures.add(new fn1<Void, Integer>() {

                  @Override
                  public Void invoke(Integer tidx) {
                    // This local aggr shadows the shared one, so addToAggr below writes only to
                    // this worker's map.
                    HashMap<Latency, Aggregator<MM_2R2W_A83>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPVTNow starts at propZeroVal and is threaded through the efopt pruning
                    // calls, each of which receives the value returned by the previous one.
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    // The stride summary is built only when debug is on, and it is otherwise the
                    // empty string in the trace messages.
                    if (debug) {
                      stride =
                          Utils.<Object> summaries(
                              freq,
                              words,
                              bits,
                              bankCount,
                              wordsArray,
                              bitsP,
                              tagBits,
                              wordsMax,
                              numBanks,
                              gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    // The counts 1, 6 and 6 are passed both to the pruning calls and to the
                    // MM_2R2W_A83 constructor.
                    int type1Count = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1Set = null;
                    if (type1Count != 0) {
                      // The type1 query uses the full word array, the ECC-widened bitsP and
                      // numBanks, unlike the type2 and type3 queries, which use wordsMax.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv =
                          A_MM_2Ror1W_A20_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(freq,
                              wordsArray, bitsP, MM_2R2W_A83.type1_roles, numBanks));
                      type1Set = type1Rv.rv();
                      // With efopt, pruning receives the running best value and the worker's worst
                      // value, and returns the filtered set together with an updated best value.
                      if (efopt) {
                        Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1Set,
                                type1Count);
                        type1Set = type1Pair.first();
                        bPVTNow = type1Pair.second();
                      }
                      diag._addAll(type1Rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> defaultList = Utils.<MacroArray<MacroLike>> newArrList(1);
                      defaultList.add(null);
                      type1Set = Utils.hashMap(Arrays.asList(Latency.ZERO), defaultList);
                    }
                    // An empty set ends this stride at once, so the remaining component types are
                    // not queried and no macro is produced.
                    if (type1Set.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type1_s " + type1Set.size());

                    int type2Count = 6;
                    HashMap<Latency, List<MacroLike>> type2Set = null;
                    if (type2Count != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> type2Rv =
                          A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(freq, wordsMax, tagBits,
                              MM_2R2W_A83.type2_roles));
                      type2Set = type2Rv.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2Set,
                                type2Count);
                        type2Set = type2Pair.first();
                        bPVTNow = type2Pair.second();
                      }
                      diag._addAll(type2Rv.diag());
                    } else {
                      List<MacroLike> defaultList = Utils.<MacroLike> newArrList(1);
                      defaultList.add(null);
                      type2Set = Utils.hashMap(Latency.ZERO, defaultList);
                    }
                    if (type2Set.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type2_s " + type2Set.size());

                    int type3Count = 6;
                    HashMap<Latency, List<MacroLike>> type3Set = null;
                    if (type3Count != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> type3Rv =
                          A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(freq, wordsMax, bitsP,
                              MM_2R2W_A83.type3_roles));
                      type3Set = type3Rv.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> type3Pair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3Set,
                                type3Count);
                        type3Set = type3Pair.first();
                        bPVTNow = type3Pair.second();
                      }
                      diag._addAll(type3Rv.diag());
                    } else {
                      List<MacroLike> defaultList = Utils.<MacroLike> newArrList(1);
                      defaultList.add(null);
                      type3Set = Utils.hashMap(Latency.ZERO, defaultList);
                    }
                    if (type3Set.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type3_s " + type3Set.size());

                    // Every combination is built, so the macro count is the product of the element
                    // counts: 2 type1 arrays, 3 type2 and 4 type3 macros give 24 macros.
                    for (List<MacroArray<MacroLike>> type1List : type1Set.values()) {
                      for (MacroArray<MacroLike> type1 : type1List) {
                        for (List<MacroLike> type2List : type2Set.values()) {
                          for (MacroLike type2 : type2List) {
                            for (List<MacroLike> type3List : type3Set.values()) {
                              for (MacroLike type3 : type3List) {
                                MM_2R2W_A83 m =
                                    new MM_2R2W_A83(algoRunner, ax, freq, words, bits, bankCount,
                                        wordsArray, bitsP, tagBits, wordsMax, numBanks, gateCount,
                                        type1, type1Count, type2, type2Count, type3, type3Count);

                                // worstPropVals and tidx are handed over together, so addToAggr
                                // can read and update this worker's worst value.
                                addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
        }));
      }
    }
    // now we need to wait for the completion of the computation of closures
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFuts.iterator();
    // Futures are drained in submission order; a failed task makes get throw, which aborts
    // generation. Calling get twice returns the same completed result.
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the computed closures round-robin over the threads
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);

    // Dealing round-robin spreads the closures evenly: for example, 10 closures over nt=4 give
    // lists of 3, 3, 2 and 2.
    int k = 0;
    for (int i = 0; i < nt; i++)
      lClosures.add(new ArrayList<fn1<Void, Integer>>());

    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    // now compute the closures, as each of the threads
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      // Each worker gets a distinct index from 0 to nt-1, matching the slot lists, so no two
      // workers touch the same slots.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }
      }));
    }
    // Waiting on every future guarantees all per-thread slots are final before the merge, and it
    // rethrows any worker failure.
    Iterator<Future<Void>> voidIter = futs.iterator();
    while (voidIter.hasNext()) {
      Future<Void> fut = voidIter.next();
      voidIter.remove();
      fut.get();
    }
    // all per-thread results and diags now available in aggrs and diags

    // aggregate, combine diags
    for (HashMap<Latency, Aggregator<MM_2R2W_A83>> threadAggr : aggrs) {
      // The per-thread maps are merged sequentially on the calling thread into the shared aggr,
      // which the workers never touched.
      addToAggr(ax, aggr, threadAggr);
    }

    for (Diag threadDiag : diags) {
      diag._addAll(threadDiag);
    }

    // Only the merged aggregators and the combined diags reach the returned result.
    return aggrsToRes(aggr, diag);
  }

}
