/*
 * Builds 2R1W1p macros out of 1R1W base macro arrays and caches the result per AlgoContext.
 * getMacros first checks whether the request is allowed, then asks the cache, whose loader applies
 * any mode config and calls genMacrosByStriding. Generation runs in two phases on its own thread
 * pool. In the first phase, one task per accepted bank count (at least 4) strides over word arrays
 * and ECC/parity-adjusted bit widths and emits one closure per combination. In the second phase,
 * those closures are dealt round-robin to nt threads. Each closure is passed its thread index, so
 * it writes only to that thread's aggregator, Diag and worst-property slot, and these are merged
 * once every thread has finished.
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
 * Generates pseudo 2R1W1p macros built from 1R1W base macro arrays, striding
 * over bank count, words per bank and (ECC/parity adjusted) bits.
 */

public final class A_MM_2R1W1p_P49
extends AlgoBase<MM_2R1W1p_P49> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W1p_P49.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Set from the AlgoRunner, together with cache, only in the constructor that receives one; the
   * striding closures rely on it, so generation needs an instance built that way.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_2R1W1p_P49() {
    super();
    cache = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2R1W1p_P49(final AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs only on a cache miss for a given AlgoContext. A config that rejects the
    // context yields an empty map tagged ALGO_CONFIG_FILTERED, and that result is cached like any
    // other.
    cache = this.algoRunner.newCache("A_MM_2R1W1p_P49",
        false, new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_2R1W1p_P49>>>>() {
      @Override
      public RV<HashMap<Latency,List<MM_2R1W1p_P49>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax))
            return RV.of(new HashMap<Latency,List<MM_2R1W1p_P49>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          // The result is still stored under the caller's original context, even though generation
          // uses the merged one.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // Fetched once and shared by every closure of every generation run.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W1p_P49>>>> cache;

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R1W1p_P49";
    final PortCapability pc = PortCapability.portCap("2R1W1p");
    final List<String> tags = Utils.arrList("PSEUDO");
    final List<String> deps = Utils.arrList("A_CM_1R1W");

    // Declares the 1R1W type in the BASE role, the kind of array fetched from A_CM_1R1W for each
    // stride.
    final List<TypeProps> typeProps =
        Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R1W1p_P49>>> getMacros(final AlgoContext ax) {
    // The permission check comes before the cache, so a refused request returns its Diag with an
    // empty map and never reaches or fills the cache.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_2R1W1p_P49>>(), allowed);
    return cache.getUnchecked(ax);
  }  

  private RV<HashMap<Latency, List<MM_2R1W1p_P49>>> genMacrosByStriding(
      final AlgoContext ax) {
    // A fresh pool is created for each cache miss; nt sizes the per-thread aggregators, diags and
    // worst values below.
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils
        .createNewThreadPoolExecutor();

    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      return genMacrosByStriding(ax, es, nt);
    } catch (final Exception e) {
      // RuntimeExceptions and Errors pass through unchanged, while checked ones, such as
      // ExecutionException from Future.get, are wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      // Runs on success and on failure, so the pool's threads are released either way.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  private RV<HashMap<Latency, List<MM_2R1W1p_P49>>> genMacrosByStriding(
      final AlgoContext ax, final ExecutorService es, final int nt)
          throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_2R1W1p_P49> propfn =
        ax.c.getPropFn((MM_2R1W1p_P49) null, true);

    final HashMap<Latency, Aggregator<MM_2R1W1p_P49>> aggr =
        Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // One aggregator per thread index, so closures running at the same time never share a map.
    final List<HashMap<Latency, Aggregator<MM_2R1W1p_P49>>> aggrs =
        Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      aggrs.add(new HashMap<Latency, Aggregator<MM_2R1W1p_P49>>());

    final List<Diag> diags = Utils.newArrList(nt);    
    for (int i = 0; i < nt; i++)
      diags.add(Diag.NEW_EMPTY());

    // Each thread's worst property value starts at propMaxVal and is passed to addToAggr together
    // with that thread's index.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> subFuts = Utils.newLinkedList();

    for (int pass = 0; pass < 1; pass++) {

      // Bank-count strides run from 4 up to ax.bcl.max(0).
      final Integer MinBanks = 4;
      final BankCountStrider n_s =
          new BankCountStrider(MinBanks, ax.bcl.max(0));  
      final RV<List<BankCount>> n_strides =
          algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {

        final NumBanks numBanks = new NumBanks(n);

        // A stride that the bank-count limit rejects adds BCL_NEVER_SATISFIED and is skipped.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // gateCount = 1.3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
        // 0.061526589·b·f). With D(n)=4, D(b)=32 and D(f)=1000, the sum is 5749.287936, giving a
        // gateCount of about 7474.07. It is computed once per bank count and shared by every
        // closure of that count.
        final Double gateCount = ArithUtils.mult((Double) 1.3,
                        ArithUtils.add(
                        ArithUtils.add( 
                        ArithUtils.add(
                        ArithUtils.add(1535.1794,
                        ArithUtils.mult(36.50803, AlgoUtils.D(n))),
			ArithUtils.mult(60.721119, AlgoUtils.D(b))),
			ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
			ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

	// Phase one builds the closures for this bank count without running them; the inner closures
	// and diag shadow the outer ones and are returned through the RV.
	subFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            final Diag diag = Diag.NEW_EMPTY();	

            final WordsArrayStrider ws_s =
                new WordsArrayStrider(n, w,
                    ax.bnkt);
            final RV<List<WordsArray>> ws_strides =
                algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws : ws_strides.rv()) {

              // Takes the largest entry of the word array as wP.
              final Words wP = ws.max();		// MemBank words

              // The first matching scheme sets the bit width: b plus ECC, HEC, QEC or OEC bits in
              // that order, b+1 for parity, otherwise b. For example, parity with b=32 strides
              // from 33.
              final BitsStrider bP_s =
                  new BitsStrider(
                      ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                          : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                              : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                  : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                      : ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
              final RV<List<Bits>> bP_strides =
                  algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP : bP_strides.rv()) {

                // Each closure captures one (n, ws, bP) combination and receives its thread index
                // only when run, which selects the per-thread state it writes to.
                closures.add(new Utils.fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer threadIdx) {
                    final HashMap<Latency, Aggregator<MM_2R1W1p_P49>> aggr =
                        aggrs.get(threadIdx);
                    final Diag diag = diags.get(threadIdx);
                    Object worstPropVal = worstPropVals.get(threadIdx);
                    Object bPVTNow = ax.c.propZeroVal();

                    String stride = "";
                    if (debug) {
                      stride =
                          Utils.summaries(f, w, b, n, ws, bP, wP, 
                              numBanks, gateCount)
                          .toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    // With type1_n at 1, base arrays are requested from A_CM_1R1W for this stride.
                    final int type1_n = 1;

                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s =
                        null;
                    if (type1_n != 0) {
                      final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                          A_CM_1R1W_INSTANCE.getMacroArrays(
                              ax.assocFWB_A_CM(f, ws, bP,
                                  MM_2R1W1p_P49.type1_roles));
                      type1_s = rv.rv();
                      // With efopt set, the fetched map and bPVTNow are replaced by what
                      // removeWorserTypesNCalcBestPropVal returns for this thread's current worst
                      // value.
                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(ax.c,
                                bPVTNow, worstPropVal,
                                type1_s, type1_n);
                        type1_s = pair.first();
                        bPVTNow = pair.second();
                      }
                      diag._addAll(rv.diag());
                    }
                    else {
                      final List<MacroArray<MacroLike>> list =
                          Utils.newArrList(1);
                      list.add(null);
                      type1_s =
                          Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                    }
                    // An empty map means nothing is added for this stride.
                    if (type1_s.size() == 0) {
                      if (trace)
                        L.trace("Constructed 0 new macros for stride "
                            + stride);
                      return null;
                    }
                    if (trace)
                      L.trace("Constructed type1_s " + type1_s.size());
                    // Creates one macro for every base array under every latency key.
                    for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for (final MacroArray<MacroLike> type1 : type1_l) {
                        final MM_2R1W1p_P49 macro =
                            new MM_2R1W1p_P49(algoRunner, ax, f, 
                                w, b, n, ws, bP,
                                wP, numBanks, gateCount, type1, 
                                type1_n);
                        addToAggr(ax, aggr, macro, propfn, worstPropVals, threadIdx);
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
        })
            );
      }
    }
    // Results are collected in submission order; each entry is removed once consumed, and a failed
    // task surfaces here as an ExecutionException.
    final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = subFuts.iterator();
    while(iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Distribute closures[] round-robin into lClosures[][], one list per thread
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Round-robin example: with 5 closures and nt=2, thread 0 gets closures 0, 2 and 4, and thread
    // 1 gets closures 1 and 3.
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    for (final Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Each task runs its list in order with the fixed index tidx, so slot tidx of aggrs, diags
      // and worstPropVals is touched by one thread only.
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (final Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }}));
    }
    // Every thread task is awaited before its per-thread state is read.
    final Iterator<Future<Void>> doneIter = futs.iterator();
    while (doneIter.hasNext()) {
      final Future<Void> fut = doneIter.next();
      doneIter.remove();
      fut.get();
    }
    // Merging happens only after all futures have completed, so the per-thread maps are no longer
    // being written.
    for (final HashMap<Latency, Aggregator<MM_2R1W1p_P49>> threadAggr : aggrs)
      addToAggr(ax, aggr, threadAggr);
    for (final Diag threadDiag : diags) 
      diag._addAll(threadDiag);
    return aggrsToRes(aggr, diag);
  }
}
