/*
 * Generates candidate 3R1W memory macros for one AlgoContext and caches them by context. Each
 * candidate combines one macro array from the A_MM_3Ror1W_A93 algorithm with two sets of twelve
 * 1R1W macros from A_CM_1R1W, across every stride of bank count, word split and stored bit width.
 * Generation runs in two phases on a private thread pool. First, one task per bank count
 * enumerates word and bit strides and returns deferred closures. Second, those closures are dealt
 * round-robin to nt workers, each writing only to its own aggregator, Diag and worst-value slot,
 * and the slots are merged once all workers finish.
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
 * getMacros depends on the AlgoRunner constructor, because only that constructor fills the cache
 * and the two dependency algorithm instances.
 */
public final class A_MM_3R1W_A84 extends AlgoBase<MM_3R1W_A84> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W_A84.class);
  /**
   * Both flags are read once when the class loads, so a log level changed later is not seen here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * The loader runs config filtering and then generation. Results are stored under the caller's
   * original context, even when generation used a merged one.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A84>>>> mem;
  /**
   * Both instances are looked up by name from the runner and match the deps listed in algoProps.
   * The first supplies type1 components and the second supplies type2 and type3.
   */
  private final AlgoBase<MacroLike> A_MM_3Ror1W_A93_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves every field null, so this instance cannot load or generate macros.
   */
  public A_MM_3R1W_A84() {
    super();
    mem = null;
    A_MM_3Ror1W_A93_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_3R1W_A84(final AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader only reassigns its local ax. So two inputs that merge to the same context are
    // still cached, and generated, separately.
    mem = this.algoRunner.newCache("A_MM_3R1W_A84", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A84>>>>() {
      @Override public RV<HashMap<Latency, List<MM_3R1W_A84>>> load(AlgoContext ax) {
        // get the AlgoConfig object from the ModeConfig
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        // if there is an AlgoConfig object associated with this mode, then
        if (ac != null) {
          // check to see if the input context is okay for this mode.
          // if not, then return 0 macros with the ALGO_CONFIG_FILTERED message.
          if (!ac.algoContextOk(ax))
            return RV.of(new HashMap<Latency, List<MM_3R1W_A84>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          // otherwise, merge the input context with this mode's context
          // and return the new context which needs to be used
          ax = ac.mergedAlgoContext(ax);
        }
        // generate macros for the (possibly merged) context.
        return genMacrosByStriding(ax);
      }
    });
    // These are assigned after the cache is built, but the loader reads them only when a load
    // runs, which happens after construction.
    A_MM_3Ror1W_A93_INSTANCE = algoRunner.getAlgoInstance("A_MM_3Ror1W_A93");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * The three typeProps entries line up, in order, with the type1, type2 and type3 components
   * combined in the generation closure.
   */
  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_3R1W_A84";
    final PortCapability pc = PortCapability.portCap("3R1W");
    final List<String> tags = Utils.arrList("RL");
    final List<String> deps = Utils.arrList("A_MM_3Ror1W_A93", "A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("3Ror1W_A93", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * The isAllowed check runs before the cache lookup, so refusals are never cached. getUnchecked
   * wraps any loader exception in an unchecked exception.
   */
  @Override public RV<HashMap<Latency, List<MM_3R1W_A84>>> getMacros(AlgoContext ax) {
    // if this algorithm is not allowed to proceed given the input context ax, then return an empty map with the reason
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_3R1W_A84>>(), allowed);

    return mem.getUnchecked(ax);
  }

  /**
   * Builds a fresh pool for each cache load and shuts it down in finally, even on failure.
   * Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones, such as
   * ExecutionException from a worker, in a RuntimeException.
   */
  private RV<HashMap<Latency, List<MM_3R1W_A84>>> genMacrosByStriding(final AlgoContext ax) {
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_3R1W_A84>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (final Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_3R1W_A84>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;

    // propFn comes from the context's cost object and is passed to every addToAggr call, so all
    // candidates are scored the same way.
    final Utils.fn1<Object, MM_3R1W_A84> propFn = ax.c.getPropFn((MM_3R1W_A84) null, true);
    final HashMap<Latency, Aggregator<MM_3R1W_A84>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Each worker index owns one aggregator map, one Diag and one worst value, the last starting
    // at propMaxVal. This lets phase two run without locks.
    final List<HashMap<Latency, Aggregator<MM_3R1W_A84>>> aggrs = Utils.newArrList(nt); for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_3R1W_A84>>());
    final List<Diag> diags = Utils.newArrList(nt); for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt); for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFutures = Utils.newLinkedList();

    // The loop bound is 1, so the body runs once.
    for (int pass = 0; pass < 1; pass++) {
      // Bank counts are strided from 1 up to ax.bcl.max(0); the strider factory decides which
      // values inside that range are produced.
      final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(n);
        // A bank count the constraint rejects records BCL_NEVER_SATISFIED and submits no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // gateCount is twice the sum of a constant, terms linear in n and in b, an n·b term and a
        // b·f term. It depends only on n, b and f, so it is computed once per bank count and
        // shared by all of that count's closures.
        final Double gateCount = ArithUtils.mult(2.0,
          ArithUtils.add(
            ArithUtils.add(
              ArithUtils.add(
                ArithUtils.add(
                  1535.1794,
                  ArithUtils.mult(36.50803,AlgoUtils.D(n))
                ),
                ArithUtils.mult(60.721119,AlgoUtils.D(b))
              ),
              ArithUtils.mult(
                ArithUtils.mult(1.21992,AlgoUtils.D(n)),
                AlgoUtils.D(b)
              )
            ),
            ArithUtils.mult(
              ArithUtils.mult(0.061526589,AlgoUtils.D(b)),
              AlgoUtils.D(f)
            )
          )
        );
        // The phase-one task only enumerates strides and builds closures; no macros are made until
        // phase two invokes them.
        rvFutures.add(
          es.submit(
            new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
              @Override public RV<List<Utils.fn1<Void, Integer>>> call() {

                final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
                Diag diag = Diag.NEW_EMPTY();
                final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
                final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                diag._addAll(ws_strides.diag());
                for (final WordsArray ws : ws_strides.rv()) {
                  // wP, the largest entry of the word array, sizes both sets of 1R1W components.
                  final Words wP = ws.max();
                  // The stored width adds check bits for the first enabled option, tried in the
                  // order ECC, HEC, QEC, OEC, then parity, which adds exactly one bit. Example:
                  // parity only with b = 32 gives a strider start of 33.
                  final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
                  final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                  diag._addAll(bP_strides.diag());
                  for (final Bits bP : bP_strides.rv()) {
                    closures.add(
                      new Utils.fn1<Void, Integer>(){
                        // threadIdx selects this worker's private slots, so concurrent closures
                        // never touch the same aggregator.
                        @Override public Void invoke(final Integer threadIdx) {
                          final HashMap<Latency, Aggregator<MM_3R1W_A84>> aggr = aggrs.get(threadIdx);
                          final Diag diag = diags.get(threadIdx);
                          final Object worstPropVal = worstPropVals.get(threadIdx);
                          // With efOpt, each pruning step returns an updated best value. Type2 and
                          // type3 are therefore pruned knowing the picks already made for the
                          // earlier types.
                          Object bestPropVal = ax.c.propZeroVal();
                          String stride = "";
                          if (debug) {
                            // The summary is built only at debug level; otherwise the trace
                            // messages below carry an empty stride string.
                            stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                            L.debug("Generating one stride for params: " + stride);
                          }


                    // ############ PROCESS TYPE 1 COMPONENTS ############# //
                    final int type1_n = 1;
                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                    if (type1_n != 0) {
                      // type1 uses the full word array ws and width bP. type2 uses wP with tag
                      // width p, and type3 uses wP with bP.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_MM_3Ror1W_A93_INSTANCE.getMacroArrays(ax.assocFWB_A_MM(f, ws, bP, MM_3R1W_A84.type1_roles, numBanks));
                      type1_s = rv.rv();
                      if (efOpt) {
                        // Prunes the candidate map against the running best value and this
                        // thread's worst value, using the component count. It returns the kept map
                        // and the new best value.
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type1_s, type1_n); type1_s = pair.first(); bestPropVal = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      final List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                      list.add(null);
                      type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), list);
                    }
                    // An empty component map means no combination can exist, so the closure
                    // returns before the remaining types are requested.
                    if (type1_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type1_s " + type1_s.size());

                    // ############ PROCESS TYPE 2 COMPONENTS ############# //
                    final int type2_n = 12;
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      // The tag width p comes from TAG_BITS of the bank count, so every stride
                      // under the same n shares it.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_3R1W_A84.type2_roles));
                      type2_s = rv.rv();
                      if (efOpt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type2_s, type2_n); type2_s = pair.first(); bestPropVal = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      final List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    if (type2_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type2_s " + type2_s.size());

                    // ############ PROCESS TYPE 3 COMPONENTS ############# //
                    final int type3_n = 12;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_3R1W_A84.type3_roles));
                      type3_s = rv.rv();
                      if (efOpt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type3_s, type3_n); type3_s = pair.first(); bestPropVal = pair.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      final List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    if (type3_s.size() == 0) {
                      if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace("Constructed type3_s " + type3_s.size());

                          // Builds the full cross product of all three component sets. For
                          // example, 2 type1 arrays × 3 type2 × 4 type3 gives 24 macros for this
                          // stride.
                          for (final List<MacroArray<MacroLike>> type1_l : type1_s.values())
                            for (final MacroArray<MacroLike> type1 : type1_l) {
                              for (final List<MacroLike> type2_l : type2_s.values())
                                for (final MacroLike type2 : type2_l) {
                                  for (final List<MacroLike> type3_l : type3_s.values())
                                    for (final MacroLike type3 : type3_l) {
                                      final MM_3R1W_A84 macro = new MM_3R1W_A84(algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                                      // addToAggr receives worstPropVals and threadIdx, so it can
                                      // work with this thread's own worst value.
                                      addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
                                    }
                                }
                            }
                          return null;
                        }
                      }
                                 );
                  }
                }
                return RV.<List<Utils.fn1<Void, Integer>>>of(closures, diag);
              }
            }
                  )
        );
      }
    }
    // Collects phase-one results in submission order. Each get blocks until its task finishes, and
    // a task failure surfaces here as an ExecutionException. The second get returns the same
    // finished result at once.
    final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = rvFutures.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt); int k = 0; for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    // Deals closures round-robin. With nt = 3 and 7 closures, worker 0 gets closures 0, 3 and 6,
    // worker 1 gets 1 and 4, and worker 2 gets 2 and 5.
    for (final Utils.fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k+1) % nt; }
    final List<Future<Void>> futs = Utils.newLinkedList();
    // Exactly one task is submitted per index, and each index's closures run in sequence inside
    // that task. This is what keeps the per-index slots unshared.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(
        es.submit(
          new Callable<Void>() {
            @Override public Void call() {
              for (final Utils.fn1<Void,Integer> c : cs)
                c.invoke(tidx);
              return null;
            }
          }
               )
      );
    }
    // Waiting on every future guarantees that all per-thread aggregators are final before the
    // merge. Any worker failure is rethrown here.
    final Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      final Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Merges the per-thread results serially into aggr, after all workers have finished.
    for (final HashMap<Latency, Aggregator<MM_3R1W_A84>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (final Diag d : diags)
      diag._addAll(d);


    // Converts the merged aggregators into the latency-keyed result, carrying the combined
    // diagnostics from both phases.
    return aggrsToRes(aggr, diag);
  }

}
