/*
 * Generates MM_1RW_A25 macro candidates, grouped by latency, for a requested AlgoContext by
 * combining results from three child algorithms. getMacros first checks whether the context is
 * allowed, then reads a per-context cache whose loader applies any mode-specific AlgoConfig and
 * runs the generation. Generation runs in two parallel phases on a pool made for each run. In the
 * first, one task per bank count m builds one closure per (n, bP, bPP) combination. In the second,
 * the closures are dealt round-robin to nt workers, and each worker fills the aggregator and Diag
 * at its own index; these are merged into the returned RV at the end.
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
import com.lorravik.estimator.algo.common.NumBanks;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_1RW_A25 extends AlgoBase<MM_1RW_A25> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1RW_A25.class);
  /**
   * Log levels are read once at class load, so changing the level at run time does not switch the
   * stride summaries or trace messages on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results are keyed by the full AlgoContext and filled by the loader set up in the AlgoRunner
   * constructor, including the empty result stored when an AlgoConfig filters the context.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW_A25>>>> mem;
  /**
   * Child algorithms are looked up by name from the runner, and the names match the deps listed in
   * algoProps; A_CM_1R1W_INSTANCE serves both type3 and type4.
   */
  private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;


  /**
   * Leaves the cache and child algorithms null, so getMacros and generation work only on an
   * instance built with an AlgoRunner.
   */
  public A_MM_1RW_A25() {
    mem = null;
    A_CM_1RW2p_INSTANCE = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1RW_A25(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_1RW_A25", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW_A25>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_1RW_A25>>> load(AlgoContext ax) {
        // An AlgoConfig for this mode, a and rdepth can reject the context, in which case an empty
        // map with ALGO_CONFIG_FILTERED is returned and cached; otherwise generation uses the
        // merged context while the cache key stays the original one. Without a config the context
        // is used as given.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency, List<MM_1RW_A25>>(),
              Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // These lookups run after the cache is created but before any load, because loading only
    // starts from getMacros.
    A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    // The four TypeProps follow the order of type1 to type4 in generation: 1RW2p as BASE, 1RW as
    // SPARE, and 1R1W twice for type3 and type4.
    String name = "A_MM_1RW_A25";
    PortCapability pc = PortCapability.portCap("1RW");
    List<String> tags = Utils.arrList("RL", "PSEUDO");
    List<String> deps =
      Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1RW2p", new Roles("BASE")),
      new TypeProps("1RW", new Roles("SPARE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1RW_A25>>> getMacros(AlgoContext ax) {
    // Disallowed contexts return the runner's Diag with an empty map and never reach the cache, so
    // nothing is generated or stored for them.
    Diag allowed = algoRunner.isAllowed(ax,this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_1RW_A25>>(),allowed);
    // getUnchecked runs the loader on the first request for an equal context and returns the
    // stored RV afterwards; a loader failure surfaces as an unchecked exception.
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1RW_A25>>> genMacrosByStriding(AlgoContext ax) {
    // A fresh pool is made for each generation, and nt, its thread count, sizes all the per-worker
    // state below.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    // Checked failures such as ExecutionException from Future.get are rethrown unchecked, and the
    // finally block shuts the pool down whether generation succeeds or fails.
    try {
      RV<HashMap<Latency, List<MM_1RW_A25>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }


  /**
   * Everything a closure writes goes to the slots at its worker index tidx, so two workers never
   * share an aggregator or a Diag.
   */
  private RV<HashMap<Latency, List<MM_1RW_A25>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt)
    throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // Get the scalar derived from the property the caller
    // is interested in for MM_1RW_A25 instances composed
    // using all of its child params.
    final fn1<Object, MM_1RW_A25> propFn = ax.c.getPropFn((MM_1RW_A25) null, true);

    // We're processing strides in parallel - so to reduce contention
    // we should _not_ operate on a single global aggregator sequentially.
    // Instead, each thread has its own aggregator. At the end, we merge
    // these aggregators.
    final HashMap<Latency, Aggregator<MM_1RW_A25>> aggr = Utils.newHashMap();
    // Collects the diags from the m striding and from the first-phase tasks; the worker diags are
    // added only after all work finishes.
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread aggregators
    final List<HashMap<Latency, Aggregator<MM_1RW_A25>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1RW_A25>>());
    }

    // Per-thread Diags
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }

    // worst property value (initialized to the worst imaginable)
    // used to perform early pruning (to prune the search space)
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i<nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }


    // Create the list of closures that will be processed in parallel.
    List<fn1<Void, Integer>> closures = Utils.newArrList();

    // Strategy: Spawn the first few initial threads to generate
    // the closures for each param strides. Then,
    // spawn workers for closure execution.

    List<Future<RV<List<fn1<Void, Integer>>>>> futures = Utils.newLinkedList();

    // M : 1-way to 2^m-way
    for (int round = 0; round < 1; round++) {
      // Only round 0 runs, so m ranges over the strides from 1 up to ax.bcl.max(0), while n below
      // is bounded by ax.bcl.max(1).
      BankCountStrider m_s =
        new BankCountStrider(Integer.valueOf(1), ax.bcl.max(round));
      RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
      diag._addAll(m_strides.diag());
      for (final BankCount m : m_strides.rv()) {
        // wP is computed once per m and captured by the task for all of its n strides.
        final Words wP = ArithUtils.ceil(w, m);
        // Each task fills its own local closures list and Diag, which shadow the outer ones, and
        // returns them as an RV, so tasks share no mutable state.
        futures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          public RV<List<fn1<Void, Integer>>> call() {
        final List<fn1<Void, Integer>> closures = Utils.newArrList();
        final Diag diag = Diag.NEW_EMPTY();

        // N : 1-way to 2^n-way
        BankCountStrider n_s =
          new BankCountStrider(Integer.valueOf(1), ax.bcl.max(1));
        RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());
        for (final BankCount n : n_strides.rv()) {
          // wPPP is the depth passed to the 1RW2p and 1RW children, and wPPPP is the depth passed
          // to both 1R1W children; p, the tag bits for n, is the width given to type3.
          final Words wPP = ArithUtils.ceil(wP, n);
          final Words wPPP = ArithUtils.mult(wPP, n);
          final Words wPPPP = ArithUtils.mult(wPP, m);
          final Bits p = AlgoUtils.TAG_BITS(n);
          final NumBanks numBanks = new NumBanks(Utils.arrList(n, m));
          // numBanks lists n and then m; a pair the bank-count limits reject produces no closure,
          // only a BCL_NEVER_SATISFIED diag.
          if (!ax.bcl.accepts(numBanks)) {
            diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
          }

          // Calculate gate count (approximate)
          final Double gateCount =
            ArithUtils.mult(new Double(1.3),
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(new Double(1535.1794),
            ArithUtils.mult(ArithUtils.mult(new Double(36.50803), AlgoUtils.D(n)),
            AlgoUtils.D(m))),
            ArithUtils.mult(new Double(60.721119), AlgoUtils.D(b))),
            ArithUtils.mult(ArithUtils.mult(ArithUtils.mult(new Double(1.21992),
            AlgoUtils.D(n)), AlgoUtils.D(m)), AlgoUtils.D(b))),
            ArithUtils.mult(ArithUtils.mult(new Double(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));


          // Enumerate A params
          final BitsStrider bP_s =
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
                b.getValue()
            );
          RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
          diag._addAll(bP_strides.diag());
          for (final Bits bP : bP_strides.rv()) {

          // Enumerate A+ params
          final BitsStrider bPP_s =
            new BitsStrider(ax.ecc.hasECC() ?
                ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), AlgoUtils.ECC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
              ax.ecc.hasHEC() ?
                ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), AlgoUtils.HEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
              ax.ecc.hasQEC() ?
                ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), AlgoUtils.QEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
              ax.ecc.hasOEC() ?
                ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), AlgoUtils.OEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
              ax.ecc.hasParity() ?
                ArithUtils.add(b, Integer.valueOf(1)).getValue() + 1 :
                ArithUtils.add(b, Integer.valueOf(1)).getValue()
            );
          RV<List<Bits>> bPP_strides = algoRunner.getStriderFactory().getAllStrides(bPP_s);
          diag._addAll(bPP_strides.diag());
          for (final Bits bPP : bPP_strides.rv()) {
            // One closure is made per (m, n, bP, bPP); it runs later with the index of the worker
            // list it is dealt to.
            closures.add(new fn1<Void,Integer>() {
              public Void invoke(Integer tidx) {
                // These locals shadow the merged aggregator and Diag of the enclosing method and
                // select this worker's own slots.
                final HashMap<Latency, Aggregator<MM_1RW_A25>> aggr = aggrs.get(tidx);
                final Diag diag = diags.get(tidx);
                final Object worstPropVal = worstPropVals.get(tidx);

                // This is an initial best property value (we update this after
                // each invocation of a CxM_ algorithm for two broad reasons:
                // 1. This provides the CxM_ algorithms the best property value beyond
                //    which such configurations will not be interesting to represent
                //    in their return values.
                // 2. All further invocations of  CxM_ algorithms can be short-circuited.
                Object bPVTNow = ax.c.propZeroVal();

                // The stride is built only when debug logging is on; otherwise the trace messages
                // below print it empty.
                String stride = "";
                if (debug) {
                  stride = Utils.summaries(
                  f, w, b, m, n, bP, bPP,
                  wP, wPP, wPPP, wPPPP,
                  p, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                // Children are queried in order from type1 to type4, and bPVTNow carries from one
                // pruning call to the next. A child that returns an empty map ends the closure
                // early, because no combination can then be formed, and later children are not
                // queried.
                int type1_n;
                HashMap<Latency, List<MacroLike>> type1_s = null;
                type1_n = m.intValue();
                if (type1_n != 0) {
                  // type1 uses A_CM_1RW2p with depth wPPP, width bPP and n as an extra argument.
                  RV<HashMap<Latency, List<MacroLike>>> rv =
                    A_CM_1RW2p_INSTANCE.getMacros(
                    ax.assocFWB_A_CM(
                    f, wPPP, bPP, n, MM_1RW_A25.type1_roles)
                  );
                  type1_s = rv.rv();
                  if (efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                      removeWorserTypesNCalcBestPropVal(
                        ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                    type1_s = pair.first();
                    bPVTNow = pair.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, list);
                }
                if (type1_s.size() == 0) {
                  if (trace)
                    L.trace("Constructed 0 new macros for stride " + stride);
                  return null; // short-circuit
                }
                if (trace)
                  L.trace("Constructed type1_s " + type1_s.size());

                int type2_n;
                HashMap<Latency, List<MacroLike>> type2_s = null;
                type2_n = 1;
                if (type2_n != 0) {
                  // type2 uses A_CM_1RW with the same depth and width as type1.
                  RV<HashMap<Latency, List<MacroLike>>> rv =
                    A_CM_1RW_INSTANCE.getMacros(
                    ax.assocFWB_A_CM(
                    f, wPPP, bPP, MM_1RW_A25.type2_roles)
                  );
                  type2_s = rv.rv();
                  if (efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                      removeWorserTypesNCalcBestPropVal(
                        ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                    type2_s = pair.first();
                    bPVTNow = pair.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type2_s = Utils.hashMap(Latency.ZERO, list);
                }
                if (type2_s.size() == 0) {
                  if (trace)
                    L.trace("Constructed 0 new macros for stride " + stride);
                  return null; // short-circuit
                }
                if (trace)
                  L.trace("Constructed type2_s " + type2_s.size());

                int type3_n;
                HashMap<Latency, List<MacroLike>> type3_s = null;
                type3_n = 1;
                if (type3_n != 0) {
                  // type3 uses A_CM_1R1W with depth wPPPP and the tag width p.
                  RV<HashMap<Latency, List<MacroLike>>> rv =
                    A_CM_1R1W_INSTANCE.getMacros(
                    ax.assocFWB_A_CM(
                    f, wPPPP, p, MM_1RW_A25.type3_roles)
                  );
                  type3_s = rv.rv();
                  if (efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                      removeWorserTypesNCalcBestPropVal(
                        ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                    type3_s = pair.first();
                    bPVTNow = pair.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type3_s = Utils.hashMap(Latency.ZERO, list);
                }
                if (type3_s.size() == 0) {
                  if (trace)
                    L.trace("Constructed 0 new macros for stride " + stride);
                  return null; // short-circuit
                }
                if (trace)
                  L.trace("Constructed type3_s " + type3_s.size());

                int type4_n;
                HashMap<Latency, List<MacroLike>> type4_s = null;
                type4_n = 1;
                if (type4_n != 0) {
                  // type4 uses the same A_CM_1R1W instance with depth wPPPP and width bP.
                  RV<HashMap<Latency, List<MacroLike>>> rv =
                    A_CM_1R1W_INSTANCE.getMacros(
                    ax.assocFWB_A_CM(
                    f, wPPPP, bP, MM_1RW_A25.type4_roles)
                  );
                  type4_s = rv.rv();
                  if (efopt) {
                    Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                      removeWorserTypesNCalcBestPropVal(
                        ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                    type4_s = pair.first();
                    bPVTNow = pair.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type4_s = Utils.hashMap(Latency.ZERO, list);
                }
                if (type4_s.size() == 0) {
                  if (trace)
                    L.trace("Constructed 0 new macros for stride " + stride);
                  return null; // short-circuit
                }
                if (trace)
                  L.trace("Constructed type4_s " + type4_s.size());

                // Every combination of one macro per type, across all latencies, becomes a
                // candidate, so the number built is the product of the four entry totals; for
                // example, 2, 1, 3 and 1 entries give 6 macros.
                for (List<MacroLike> type1_l : type1_s.values()) {
                for (MacroLike type1 : type1_l) {
                for (List<MacroLike> type2_l : type2_s.values()) {
                for (MacroLike type2 : type2_l) {
                for (List<MacroLike> type3_l : type3_s.values()) {
                for (MacroLike type3 : type3_l) {
                for (List<MacroLike> type4_l : type4_s.values()) {
                for (MacroLike type4 : type4_l) {
                  MM_1RW_A25 macro = new MM_1RW_A25(
                    algoRunner,
                  ax,
                  f, w, b, m, n, bP, bPP,
                  wP, wPP, wPPP, wPPPP,
                  p, numBanks, gateCount,
                  type1, type1_n, type2, type2_n,
                  type3, type3_n, type4, type4_n
                  );
                  // Each macro goes into this worker's aggregator, with worstPropVals and tidx
                  // passed along for pruning.
                  AlgoBase.addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                }}}}}}}}
                return null; // void
              }
            });
          }}}
      return RV.of(closures, diag);
      }}));
    }}

    // Futures are drained in submission order, so closures are listed in m order. get blocks until
    // each task ends and rethrows a task failure as ExecutionException, and each future is removed
    // from the list once read.
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futures.iterator();
      iter.hasNext(); ) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll( fut.get().rv() );
      diag._addAll(fut.get().diag());
    }

    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    // Closures are dealt round-robin; with 7 closures and nt = 3, list 0 gets closures 0, 3 and 6,
    // list 1 gets 1 and 4, and list 2 gets 2 and 5.
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    // Dispatch all the lists and await processing
    List<Future<Void>> futs = Utils.newLinkedList();
    // One task per list runs its closures one after another, using the list's index as tidx, which
    // confines each worker's aggregator, Diag and worstPropVals slot to one thread.
    for (int i = 0; i < nt; i++) {
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      final int tidx = i;
      // Run asynchronously
      futs.add(es.submit(new Callable<Void>(){
        public Void call() {
          for (fn1<Void,Integer> c: cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Waiting on every future before merging ensures no worker is still writing to its aggregator
    // or Diag when they are read.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Merge the thread-specific aggregators
    // to produce the final set of Macros.
    for (HashMap<Latency, Aggregator<MM_1RW_A25>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    // Builds the returned RV from the merged per-latency aggregators and the combined Diag.
    return aggrsToRes(aggr, diag);
  }
}
