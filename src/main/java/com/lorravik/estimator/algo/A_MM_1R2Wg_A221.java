/*
 * Generates 1R2Wg macro candidates for one algorithm context. Each candidate pairs one 1RW macro
 * array from A_CM_1RW with 1R1W macros from A_CM_1R1W, and candidates are produced for every
 * accepted bank count, word-array stride and widened bit-width stride. getMacros checks permission
 * and then reads a per-instance cache. The cache loader filters and merges the context through the
 * mode config before calling genMacrosByStriding. Generation runs on a fresh pool in two phases:
 * one task per bank count builds per-stride closures, then the closures are dealt round-robin to
 * nt queues. Each queue fills its own aggregator and Diag, and these are merged at the end.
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

/**
 * Algorithm A221.
 */
final public class A_MM_1R2Wg_A221 extends AlgoBase<MM_1R2Wg_A221> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R2Wg_A221.class);

  /**
   * Both flags are read once at class load, so a later change to the log level is not seen by this
   * class.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results are cached per AlgoContext as a latency-keyed macro map plus its Diag; filtered
   * results are cached too.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2Wg_A221>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * This constructor leaves the cache and both sub-algorithm instances null; only the AlgoRunner
   * constructor prepares them.
   */
  public A_MM_1R2Wg_A221() {
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R2Wg_A221(AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.newCache(
        "A_MM_1R2Wg_A221",
        false,
        // load functions executed on a "random" thread, that invoked getUnchecked();
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2Wg_A221>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_1R2Wg_A221>>> load(AlgoContext ax /* cacheKey */) {
            // When no config exists for the mode, algorithm and rdepth, the context is used
            // unchanged. A rejected context caches an empty map with ALGO_CONFIG_FILTERED and
            // skips generation. The merged context drives generation, but the cache key stays the
            // original ax.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        }
    );

    // These lookups match the two dependencies declared in algoProps, and the closures below call
    // them for type1 and type2.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R2Wg_A221";
    final PortCapability pc = PortCapability.portCap("1R2Wg");
    final List<String> tags = Utils.arrList("RL");
    final List<String> deps = Utils.arrList(
        "A_CM_1RW",
        "A_CM_1R1W"
            );
    final List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1RW", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("UNDEFINED"))
        );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }


  @Override
  public RV<HashMap<Latency, List<MM_1R2Wg_A221>>> getMacros(AlgoContext ax) {
    // Disallowed contexts return the non-empty Diag before the cache is touched, so they are never
    // stored.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }

    return mem.getUnchecked(ax);
  }


  private RV<HashMap<Latency, List<MM_1R2Wg_A221>>> genMacrosByStriding(AlgoContext ax) {
    // Every cache load gets its own pool, and nt is that pool's thread count. The finally block
    // shuts the pool down on success or failure. Checked exceptions are rethrown unchecked so the
    // CacheLoader can raise them.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R2Wg_A221>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }


  private RV<HashMap<Latency, List<MM_1R2Wg_A221>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // The property function for this macro type is fetched with a typed null and passed to every
    // addToAggr call.
    final Utils.fn1<Object, MM_1R2Wg_A221> propFn = ax.c.getPropFn((MM_1R2Wg_A221)null, true);

    // Merged aggregator and diag, filled by the main thread
    HashMap<Latency, Aggregator<MM_1R2Wg_A221>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();


    // Mutable per-thread aggregators and diag
    final List<HashMap<Latency, Aggregator<MM_1R2Wg_A221>>> aggrs = Utils.newArrList(nt);
    // One aggregator and one Diag per thread index. A closure writes only to the entries for the
    // tidx it is invoked with, which lets phase two run without locks.
    for (int i = 0 ; i < nt ; i++) aggrs.add(new HashMap<>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0 ; i < nt ; i++) diags.add(Diag.NEW_EMPTY());


    // Read-only per-thread worst propVal values
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each thread's bound starts at the property's maximum value, which is what the efopt pruning
    // compares against.
    for (int i = 0 ; i < nt ; i++) worstPropVals.add(ax.c.propMaxVal());


    // The closures for all strides are collected first and then assigned to
    // per-thread queues in round-robin fashion, so that the accumulation order
    // does not depend on thread scheduling.
    final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();

    final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> closureFuts = Utils.newLinkedList();
    // The loop bound is 1, so the body runs exactly once.
    for (int rep=0 ; rep<1 ; rep++) {
      // Bank counts run from 1 to ax.bcl.max(0). Each count is wrapped as a one-element NumBanks,
      // and counts the limit rejects are skipped with BCL_NEVER_SATISFIED.
      final BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nS);
      diag._addAll(nStrides.diag());
      for (BankCount n : nStrides.rv()) {
        // p is added to the type2 width as extra tag bits.
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Gate count model in n, b and f, scaled by 1.3.
        final Double gateCount = ArithUtils.mult(1.3,
            ArithUtils.add(
            ArithUtils.add(
            ArithUtils.add(
            ArithUtils.add(
             1535.1794,
             ArithUtils.mult(36.50803, AlgoUtils.D(n))),
             ArithUtils.mult(60.721119, AlgoUtils.D(b))),
             ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
             ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));


        // One task per accepted bank count. It only builds closures with a local Diag and touches
        // no shared aggregator. gateCount, computed once above, is shared by every macro for this
        // n.
        closureFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
          public RV<List<Utils.fn1<Void,Integer>>> call() {

        final List<Utils.fn1<Void,Integer>> localClosures = Utils.newArrList();
        final Diag localDiag = Diag.NEW_EMPTY();


        // Word arrays for n banks holding w words under ax.bnkt; wP, the largest word count in an
        // array, becomes the type2 depth.
        final WordsArrayStrider wsS = new WordsArrayStrider(n, w, ax.bnkt);
        RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsS);
        localDiag._addAll(wsStrides.diag());
        for (WordsArray ws : wsStrides.rv()) {
          final Words wP = ws.max();
          // The bit width includes the ECC or parity bits.
          final BitsStrider bPS = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                        (ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                        (ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                        (ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                        (ax.ecc.hasParity() ? (b.getValue()+1) :
                                                              b.getValue())))));
          // Only the first matching ECC, HEC, QEC or OEC mode widens b by its check bits;
          // otherwise parity adds one bit (32 becomes 33), or b stays as is.
          RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
          localDiag._addAll(bPStrides.diag());
          for (Bits bP : bPStrides.rv()) {
            // Each closure captures one (n, ws, bP) stride and runs later with the thread index
            // that selects its aggregator, Diag and bound.
            localClosures.add(new Utils.fn1<Void,Integer>() {

              @Override
              public Void invoke(Integer tidx) {

                final HashMap<Latency, Aggregator<MM_1R2Wg_A221>> threadAggr = aggrs.get(tidx);
                final Diag threadDiag = diags.get(tidx);
                final Object worstPropVal = worstPropVals.get(tidx);

                // bPVTNow starts at the property's zero and is carried from type1 pruning into
                // type2 pruning.
                Object bPVTNow = ax.c.propZeroVal();
                String stride = "";
                // The stride summary is built only when debug logging is on; otherwise trace
                // messages show an empty stride.
                if (debug) {
                  stride = Utils.summaries(
                      f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                // Get type1
                int type1N = 1;
                // type1N is 1, so the branch below queries A_CM_1RW for arrays sized by the word
                // array ws and width bP.
                HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1S = null;
                // Handle bypass
                if (type1N != 0) {
                  RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv =
                      A_CM_1RW_INSTANCE.getMacroArrays(
                          ax.assocFWB_A_CM(f, ws, bP, MM_1R2Wg_A221.type1_roles));
                  type1S = type1Rv.rv();
                  // With efopt, candidates are pruned against this thread's bound using type1N
                  // copies, and the returned value becomes the new running property value.
                  if (efopt) {
                    Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1P =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1S, type1N);
                    type1S = type1P.first();
                    bPVTNow = type1P.second();
                  }
                  threadDiag._addAll(type1Rv.diag());
                } else {
                  // Set trivial value.
                  List<MacroArray<MacroLike>> type1L = Utils.newArrList(1);
                  type1L.add(null);
                  type1S = Utils.hashMap(Arrays.asList(Latency.ZERO), type1L);
                }

                // No type1 macros: nothing to build for this stride.
                if (type1S.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                }
                if (trace) L.trace("Constructed type1_s " + type1S.size());

                // Get type2
                int type2N = 4;
                // type2N is 4. The 1R1W macros are requested with depth wP and width bP plus p.
                HashMap<Latency, List<MacroLike>> type2S = null;
                if (type2N != 0) {
                  RV<HashMap<Latency, List<MacroLike>>> type2Rv = A_CM_1R1W_INSTANCE.getMacros(
                      ax.assocFWB_A_CM(f, wP, ArithUtils.add(bP, p), MM_1R2Wg_A221.type2_roles));
                  type2S = type2Rv.rv();
                  if (efopt) {
                    Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> type2P =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2S, type2N);
                    type2S = type2P.first();
                    bPVTNow = type2P.second();
                  }
                  threadDiag._addAll(type2Rv.diag());
                } else {
                  // Set trivial value.
                  List<MacroLike> type2L = Utils.newArrList(1);
                  type2L.add(null);
                  type2S = Utils.hashMap(Latency.ZERO, type2L);
                }

                // No type2 macros: nothing to build for this stride.
                if (type2S.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                }
                if (trace) L.trace("Constructed type2_s " + type2S.size());


                // Iterate over:
                //   1. the list of type1 list
                //     2. each type1 list
                //       3. the list of type2 list
                //         4. each type2 list
                for (List<MacroArray<MacroLike>> type1L : type1S.values()) {
                  // This is a full cross product over all latencies: for example, 3 type1 arrays
                  // and 5 type2 macros yield 15 macros.
                  for (MacroArray<MacroLike> type1 : type1L) {

                    for (List<MacroLike> type2L : type2S.values()) {
                    for (MacroLike type2 : type2L) {


                      final MM_1R2Wg_A221 m = new MM_1R2Wg_A221(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks,
                          gateCount, type1, type1N, type2, type2N);
                      // The macro goes into this thread's own aggregator, with the bound list and
                      // tidx passed along.
                      addToAggr(ax, threadAggr, m, propFn, worstPropVals, tidx);

                    }
                    }

                  }
                }
                return null;
              }
            }); // Adding one closure.

          } // iterate: bP.
        } // iterate: ws.
        return RV.of(localClosures, localDiag);
          }
        }));
      }
    }

    // Collect the closures in submission order and assign them to the
    // per-thread queues in round-robin fashion.
    Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = closureFuts.iterator();
    // Futures are read in submission order, that is bank-count order, so the closure list is
    // deterministic. get rethrows a task failure, which ends generation. Removing each entry drops
    // the reference early.
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Round-robin dealing: with 7 closures and nt=3, queue 0 gets 0, 3, 6; queue 1 gets 1, 4;
    // queue 2 gets 2, 5.
    List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt ; i++) {
      lClosures.add(new ArrayList<>());
    }
    for (Utils.fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    

    // Process closures through aggregators in parallel
    List<Future<Void>> futs = Utils.newLinkedList();
    // One task per queue, each passing its own index, so every per-thread aggregator is used by
    // exactly one task.
    for (int i = 0 ; i < nt ; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (Utils.fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // All tasks must finish, and get rethrows any failure, before the per-thread results are
    // merged.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-thread aggregators and Diags are merged in thread-index order into the result.
    for (HashMap<Latency, Aggregator<MM_1R2Wg_A221>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    
    return aggrsToRes(aggr, diag);
  }




}
