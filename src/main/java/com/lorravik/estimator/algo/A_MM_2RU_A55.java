/*
 * Builds MM_2RU_A55 macro candidates for a given AlgoContext by striding over bank counts, word
 * arrays and padded bit widths, and pairs two subtypes taken from the A_CM_1R1W algorithm.
 * getMacros checks permission and then reads a per-context cache, whose loader applies any mode
 * config and calls genMacrosByStriding. Generation runs on a fresh thread pool in two phases.
 * First, one task per bank count enumerates strides into deferred closures. Then the closures are
 * dealt round-robin to nt workers, and each worker writes into the per-thread aggregator, Diag and
 * worst-value slot at its own index, which are merged at the end.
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

public final class A_MM_2RU_A55 extends AlgoBase<MM_2RU_A55> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2RU_A55.class);
  /**
   * Both flags are read once when the class loads, so a later change to the log level does not
   * switch debug summaries or trace messages on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Holds one result per AlgoContext, so repeated getMacros calls with an equal context reuse a
   * single striding run instead of generating again.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RU_A55>>>> mem;
  /**
   * Supplies both subtypes: macro arrays for type1 and single macros for type2.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Only the AlgoRunner constructor creates the cache and resolves the dependency; this one leaves
   * both fields null.
   */
  public A_MM_2RU_A55() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2RU_A55(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem =
        this.algoRunner
            .<AlgoContext, RV<HashMap<Latency, List<MM_2RU_A55>>>>newCache(
                "A_MM_2RU_A55",
                false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RU_A55>>>>() {
                  @Override
                  public RV<HashMap<Latency, List<MM_2RU_A55>>> load(AlgoContext ax) {
                    // A null config means no mode-specific rules apply, and the context is used
                    // unchanged.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                      // A rejected context is answered, and cached, as an empty map carrying
                      // ALGO_CONFIG_FILTERED; an accepted one is replaced by the merged context
                      // before generation.
                      if (!ac.algoContextOk(ax))
                        return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                      else ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                  }
                });
    // Resolved by the same name that algoProps lists as a dependency.
    this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2RU_A55";
    PortCapability pc = PortCapability.portCap("2RU");
    List<String> tags = Utils.arrList(new String[] {"MT"});
    List<String> deps = Utils.arrList(new String[] {"A_CM_1R1W"});
    // Declares two 1R1W subtypes, with roles BASE and UNDEFINED.
    List<TypeProps> typeProps =
        Utils.arrList(
            new TypeProps[] {
              new TypeProps("1R1W", new Roles("BASE")), new TypeProps("1R1W", new Roles("UNDEFINED"))
            });
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * Obtain all macros within a given context.
   *
   * @param ax the fixed context
   * @return the macros grouped by latency, together with their diagnostics
   */
  @Override
  public RV<HashMap<Latency, List<MM_2RU_A55>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so disallowed contexts get an empty map
    // with the returned Diag and never reach the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2RU_A55>>> genMacrosByStriding(AlgoContext ax) {
    // The pool and its thread count nt come as a pair; nt sizes every per-thread list below and
    // the round-robin split.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2RU_A55>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Unchecked exceptions and errors are rethrown as they are, and checked ones such as
      // ExecutionException from a failed task are wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      // The pool is shut down on success and on failure alike, since each cache load creates its
      // own pool.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2RU_A55>>> genMacrosByStriding(
      AlgoContext ax, ExecutorService es, int nt) throws Exception {
    /* Unpack */
    Frequency frequency = ax.f;
    Words words = ax.w;
    Bits bits = ax.b;

    /* Allocate for construction */
    boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_2RU_A55> propFn = ax.c.getPropFn((MM_2RU_A55) null, true);
    // The merged aggregator is filled only by the calling thread, after every worker task has
    // finished.
    HashMap<Latency, Aggregator<MM_2RU_A55>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-worker aggregators, addressed by the thread index that each closure receives.
    final List<HashMap<Latency, Aggregator<MM_2RU_A55>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2RU_A55>>());

    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

    // Per-thread worst accepted property value, starting at the maximum
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // These slots are read by the closures for efopt filtering and passed, with the index, to
    // addToAggr.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> closureFuts = Utils.newLinkedList();
    // The loop body runs once, since pass only takes the value 0.
    for (int pass = 0; pass < 1; pass++) {
      BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for (final BankCount bankCount : nStrides.rv()) {
        final NumBanks numBanks = new NumBanks(new BankCount[] {bankCount});
        // Each bank count that the limits reject adds one BCL_NEVER_SATISFIED entry and produces
        // no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Evaluates 4 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b + 0.061526589·b·f) for
        // bank count n, bits b and frequency f, once per bank count. For example, n=2, b=16, f=100
        // gives 4 × 2717.2133464 ≈ 10868.85.
        final Double gateCount =
            ArithUtils.mult(
                Double.valueOf(4.0),
                ArithUtils.add(
                    ArithUtils.add(
                        ArithUtils.add(
                            ArithUtils.add(
                                Double.valueOf(1535.1794),
                                ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(bankCount))),
                            ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(bits))),
                        ArithUtils.mult(
                            ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(bankCount)),
                            AlgoUtils.D(bits))),
                    ArithUtils.mult(
                        ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(bits)),
                        AlgoUtils.D(frequency))));
        // Each enumeration task only builds closures and collects strider diagnostics, and no
        // macros are created here; the closures are run later by the workers.
        closureFuts.add(
            es.submit(
                new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                  @Override
                  public RV<List<Utils.fn1<Void, Integer>>> call() {
                    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                    Diag diag = Diag.NEW_EMPTY();
                    WordsArrayStrider wsStrider =
                        new WordsArrayStrider(bankCount, words, ax.bnkt);
                    RV<List<WordsArray>> wsStrides =
                        algoRunner.getStriderFactory().getAllStrides(wsStrider);
                    diag._addAll(wsStrides.diag());
                    for (WordsArray ws : wsStrides.rv()) {
                      // wP is the largest entry of the words array and is used as the depth for
                      // the type2 lookup.
                      Words wP = ws.max();
                      // The bit width is grown by the first check scheme that ax.ecc reports, in
                      // the order ECC, HEC, QEC, OEC, then parity adding one bit. With parity and
                      // 32 data bits, for example, the strider is given 33; with no scheme it gets
                      // the raw width.
                      BitsStrider bPStrider =
                          new BitsStrider(
                              ax.ecc.hasECC()
                                  ? ArithUtils.add(bits, AlgoUtils.ECC_BITS(bits)).getValue()
                                  : ax.ecc.hasHEC()
                                      ? ArithUtils.add(bits, AlgoUtils.HEC_BITS(bits)).getValue()
                                      : ax.ecc.hasQEC()
                                          ? ArithUtils.add(bits, AlgoUtils.QEC_BITS(bits)).getValue()
                                          : ax.ecc.hasOEC()
                                              ? ArithUtils.add(bits, AlgoUtils.OEC_BITS(bits)).getValue()
                                              : ax.ecc.hasParity() ? bits.getValue() + 1 : bits.getValue());
                      RV<List<Bits>> bPStrides =
                          algoRunner.getStriderFactory().getAllStrides(bPStrider);
                      diag._addAll(bPStrides.diag());
                      for (final Bits bP : bPStrides.rv()) {
                        // Each closure captures one combination of bank count, words array and
                        // padded bits, and is invoked later with a worker index.
                        closures.add(
                            new Utils.fn1<Void, Integer>() {
                              @Override
                              public Void invoke(Integer threadIdx) {
                                // The closure uses whatever slots belong to the index it is given,
                                // so the caller must pass an index below nt.
                                HashMap<Latency, Aggregator<MM_2RU_A55>> aggr = aggrs.get(threadIdx);
                                Diag diag = diags.get(threadIdx);
                                Object worstPropVal = worstPropVals.get(threadIdx);
                                // The running value starts at the property's zero and is updated
                                // by each efopt filter, so the type1 filter's result feeds into
                                // the type2 filter.
                                Object bPVTNow = ax.c.propZeroVal();

                                // The summary is only built when debug is on; otherwise the trace
                                // messages below print an empty stride.
                                String stride = "";
                                if (debug) {
                                  stride =
                                      Utils.summaries(
                                              frequency,
                                              words,
                                              bits,
                                              bankCount,
                                              ws,
                                              bP,
                                              wP,
                                              numBanks,
                                              gateCount)
                                          .toString();
                                  L.debug("Generating one stride for params: " + stride);
                                }

                                // Construct each subtype.
                                int type1_n = 2;
                                HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                if (type1_n != 0) {
                                  // type1 is requested as macro arrays keyed by latency lists,
                                  // built from the whole words array ws and the padded bits.
                                  RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv1 =
                                      A_CM_1R1W_INSTANCE.getMacroArrays(
                                          ax.assocFWB_A_CM(
                                              frequency, ws, bP, MM_2RU_A55.type1_roles));
                                  type1_s = rv1.rv();

                                  // Filter based on small best answer thus far
                                  if (efopt) {
                                    // The filter compares type1 options against this worker's
                                    // current worst accepted value, and returns the pruned map
                                    // together with a new bPVTNow.
                                    Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                                        p =
                                            removeWorserTypesNCalcBestPropVal(
                                        ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                    type1_s = p.first();
                                    bPVTNow = p.second();
                                  }
                                  // The dependency's diagnostics are kept whether or not filtering
                                  // removed entries.
                                  diag._addAll(rv1.diag());
                                } else { // Placeholder when no subtype is needed.
                                  List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                                  l.add(null);
                                  type1_s = Utils.hashMap(Arrays.asList(new Latency[] {Latency.ZERO}), l);
                                }
                                // An empty map, whether from the lookup or after pruning, ends
                                // this stride before the type2 lookup is made.
                                if (type1_s.size() == 0) { // No new macros created
                                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                  return null;
                                } else {
                                  if (trace) L.trace("Constructed type1_s " + type1_s.size());
                                }

                                // Construct each subtype.
                                int type2_n = 2;
                                HashMap<Latency, List<MacroLike>> type2_s = null;
                                if (type2_n != 0) {
                                  // Unlike type1, type2 uses only the largest word count wP and is
                                  // fetched as single macros keyed by one Latency.
                                  RV<HashMap<Latency, List<MacroLike>>> rv2 =
                                      A_CM_1R1W_INSTANCE.getMacros(
                                          ax.assocFWB_A_CM(frequency, wP, bP, MM_2RU_A55.type2_roles));
                                  type2_s = rv2.rv();

                                  // Filter based on small best answer thus far
                                  if (efopt) {
                                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                                        removeWorserTypesNCalcBestPropVal(
                                        ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                    type2_s = p.first();
                                    bPVTNow = p.second();
                                  }
                                  diag._addAll(rv2.diag());
                                } else { // Placeholder when no subtype is needed.
                                  List<MacroLike> l = Utils.newArrList(1);
                                  l.add(null);
                                  type2_s = Utils.hashMap(Latency.ZERO, l);
                                }
                                if (type2_s.size() == 0) { // No new macros created
                                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                                  return null;
                                } else {
                                  if (trace) L.trace("Constructed type2_s " + type2_s.size());
                                }

                                // Add to aggregator
                                for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                  for (MacroArray<MacroLike> type1 : type1_l) {
                                    for (List<MacroLike> type2_l : type2_s.values()) {
                                      for (MacroLike type2 : type2_l) {
                                        MM_2RU_A55 m =
                                            new MM_2RU_A55(
                                                algoRunner,
                                                ax,
                                                frequency,
                                                words,
                                                bits,
                                                bankCount,
                                                ws,
                                                bP,
                                                wP,
                                                numBanks,
                                                gateCount,
                                                type1,
                                                type1_n,
                                                type2,
                                                type2_n);
                                        // addToAggr receives the shared worst-value list and this
                                        // worker's index, which ties its bookkeeping to the slot
                                        // that later filtering in this worker reads.
                                        AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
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

    // Waits for the enumeration tasks in submission order; a failed task surfaces from get as an
    // ExecutionException and aborts generation.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter1 = closureFuts.iterator();
    while (iter1.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter1.next();
      iter1.remove();
      closures.addAll(fut.get().rv());
      // The second get returns the same completed result without waiting again.
      diag._addAll(fut.get().diag());
    }

    // Round-robin to get a distribution of work
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Deals the closures in turn; for example, 7 closures with nt=3 give the lists indices
    // {0,3,6}, {1,4} and {2,5}.
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    // Run all (non-overlapping) striding work in parallel
    List<Future<Void>> futs = Utils.newLinkedList();
    // Exactly one task is submitted per index and runs its closures one after another, so no two
    // tasks use the same per-thread slot.
    for (int i = 0; i < nt; i++) {
      final int tidx = i; // Local thread index id
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(
          es.submit(
              new Callable<Void>() {
                @Override
                public Void call() {
                  for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
                  return null;
                }
              }));
    }
    // All worker tasks must finish before merging, and any failure inside a closure is rethrown
    // here.
    Iterator<Future<Void>> iter2 = futs.iterator();

    while (iter2.hasNext()) {
      Future<Void> fut = iter2.next();
      iter2.remove();
      fut.get();
    }

    // Aggregate all the results from each thread into one
    for (HashMap<Latency, Aggregator<MM_2RU_A55>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d : diags)
      diag._addAll(d);
    // Turns the merged aggregator and the combined diagnostics into the latency-keyed result that
    // gets cached.
    return aggrsToRes(aggr, diag);
  }
}
