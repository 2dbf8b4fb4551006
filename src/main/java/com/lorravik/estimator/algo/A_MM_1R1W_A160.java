/*
 * Generates and caches candidate 1R1W macros of type MM_1R1W_A160 for each AlgoContext, built from
 * 1RW and 1R1W sub-macros that the A_CM_1RW and A_CM_1R1W algorithms supply. On a cache miss,
 * generation runs in two parallel phases on a thread pool created for that call. First, each
 * bank-count stride becomes a task that strides word arrays and bit widths and returns one
 * unexecuted closure per combination. Then the closures are dealt round-robin to nt workers, each
 * writing only its own aggregator, diag and worst-value slot. The slots are merged at the end into
 * one latency-keyed result.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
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

public final class A_MM_1R1W_A160 extends AlgoBase<MM_1R1W_A160> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A160.class);
  /**
   * Both flags are read once at class initialisation, so a log level changed later is not seen by
   * this class.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results keyed by AlgoContext; filled lazily by the loader built in the constructor.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A160>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_1R1W_A160() {
    this.mem = null;
    this.A_CM_1RW_INSTANCE = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1W_A160(AlgoRunner algoRunner) {
    super(algoRunner);

    // On a miss the loader applies any per-mode AlgoConfig first: a context it rejects yields an
    // empty map tagged ALGO_CONFIG_FILTERED, otherwise generation runs on the merged context.
    this.mem = this.algoRunner.newCache("A_MM_1R1W_A160", false,
                             new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A160>>>>() {
                               public RV<HashMap<Latency, List<MM_1R1W_A160>>> load(AlgoContext ax) {
                                 AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                 if(ac != null) {
                                   if(!ac.algoContextOk(ax))
                                     return RV.of(new HashMap<Latency, List<MM_1R1W_A160>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                   ax = ac.mergedAlgoContext(ax);
                                 }
                                 return A_MM_1R1W_A160.this.genMacrosByStriding(ax);
                               }
                              });

    // The two sub-algorithms fetched here are the ones listed as dependencies in algoProps.
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * Declares the name, the 1R1W port capability, the dependencies and the three sub-macro
   * type/role entries this algorithm builds from.
   */
  protected AlgoProps algoProps() {
    String name = "A_MM_1R1W_A160";
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW", new Roles("BASE")),
                                              new TypeProps("1RW", new Roles("BASE", "SPARE")),
                                              new TypeProps("1R1W", new Roles("MT")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * A non-empty diag from isAllowed short-circuits to an empty map carrying that diag, and it is
   * returned without going into the cache.
   */
  public RV<HashMap<Latency, List<MM_1R1W_A160>>> getMacros(AlgoContext ax) {
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_1R1W_A160>>(), allowed);
    return this.mem.getUnchecked(ax);
  }

  /**
   * Each generation gets its own pool, shut down in the finally block even when generation throws;
   * checked exceptions are rethrown unchecked through Throwables.propagate.
   */
  private RV<HashMap<Latency, List<MM_1R1W_A160>>> genMacrosByStriding(final AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();

    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_A160>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1W_A160>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es,
                                                         final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;

    final boolean efopt = ax.efopt;
    // Property function handed to addToAggr for each candidate macro.
    final Utils.fn1<Object, MM_1R1W_A160>  propfn  = ax.c.<MM_1R1W_A160>getPropFn(null, true);

    final HashMap<Latency, Aggregator<MM_1R1W_A160>> aggr = Utils.<Latency, Aggregator<MM_1R1W_A160>>newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // One aggregator map and one Diag per worker index, so workers never write to the same map;
    // they are merged after all workers finish.
    final List<HashMap<Latency, Aggregator<MM_1R1W_A160>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_1R1W_A160>>>newArrList(nt);
    for(int i = 0 ; i < nt ; i += 1) aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A160>>());
    final List<Diag> diags = Utils.<Diag>newArrList(nt);
    for(int i = 0 ; i < nt ; i += 1) diags.add(Diag.NEW_EMPTY());

    // Each worker's running worst value starts at the property maximum and is updated through
    // addToAggr for that worker's index only.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for(int i = 0 ; i < nt ; i += 1) worstPropVals.add(ax.c.propMaxVal());

    final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();

    final List<Future<RV<List<fn1<Void, Integer>>>>> stridFuts = Utils.newLinkedList();
    for(int __ = 0 ; __ < 1 ; __ += 1) {
      // Bank-count strides are built from 1 and ax.bcl.max(0); each accepted stride becomes one
      // task submitted to the pool.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for(final BankCount n : n_strides.rv()) {
        final BankCount n_ = n;
        final Bits p = AlgoUtils.<BankCount>MT2_BITS(n);
        final NumBanks numBanks = new NumBanks(n);
        // Strides that the bank-count limit rejects are skipped, with BCL_NEVER_SATISFIED recorded
        // in the shared diag.
        if(!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Computed once per bank count on the calling thread: 1.30 times the sum of 1535.1794,
        // 36.50803·D(n), 60.721119·D(b), 1.21992·D(n)·D(b) and 0.061526589·D(b)·D(f).
        final Double gateCount = ArithUtils.mult(1.30, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n_))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n_)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

        stridFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          // Runs on a pool thread and only builds closures; no macros are generated until the
          // second phase invokes them.
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
            Diag diag = Diag.NEW_EMPTY();

            // Word-array striding depends on the bank count, so it is done inside the task, in
            // parallel across bank counts.
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = A_MM_1R1W_A160.this.algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for(final WordsArray ws : ws_strides.rv()) {
              final Words wP = ws.max();
              // The first matching mode decides the striding width: ECC, then HEC, QEC and OEC add
              // their extra bits to b, parity adds one (b = 32 gives 33), otherwise b is used as
              // is.
              BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                                   ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                                                                     ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                                                                                                       ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                                                                                                                                       ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
              RV<List<Bits>> bP_strides = A_MM_1R1W_A160.this.algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for(final Bits bP : bP_strides.rv()) {
                final Bits bP_ = bP;

                closures.add(new fn1<Void, Integer>() {
                    // tidx picks this worker's slots in aggrs, diags and worstPropVals; the
                    // closure touches no other slot.
                    public Void invoke(Integer tidx) {
                      final HashMap<Latency, Aggregator<MM_1R1W_A160>> aggr = aggrs.get(tidx);
                      final Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);
                      // Starts at the property zero value and, with efopt, is carried from one
                      // sub-macro type's pruning into the next, so the type1, type2, type3 order
                      // matters.
                      Object bPVTNow = ax.c.propZeroVal();

                      final Words w_ = w;
                      final Bits b_ = b;
                      final BankCount n__ = n_;
                      final Words wP_ = wP;
                      final Bits bP__ = bP_;
                      final Bits p_ = p;
                      final NumBanks numBanks__ = numBanks;
                      final Double gateCount_ = gateCount;
                      // The summary string is built only when debug logging is on, so trace
                      // messages otherwise print an empty stride.
                      String stride = "";
                      if(debug) {
                        stride = Utils.summaries(f, w_, b_, n__, ws, bP__, p_, wP_, numBanks__,
                                                            gateCount_).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }

                      int type1_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;

                      if(type1_n != 0) {
                        // type1 candidates are macro arrays over the whole word array ws at width
                        // bP, keyed by latency lists.
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_MM_1R1W_A160.this.A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1W_A160.type1_roles));
                        type1_s = rv.rv();
                        if(efopt) {
                          final Object bPVTNow_ = bPVTNow;
                          final Object worstPropVal_ = worstPropVal;
                          final int  type1_n_        = type1_n;

                          // Prunes type1 candidates against the worker's worst value and returns
                          // the property value carried into the type2 pruning.
                          Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow_, worstPropVal_, type1_s, type1_n_);
                          type1_s = p1.first(); bPVTNow = p1.second();
                        }

                        diag._addAll(rv.diag());
                      } else {
                        List<MacroArray<MacroLike>> l  = Utils.<MacroArray<MacroLike>>newArrList(1);
                        l.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                      }

                      // With no candidates of a type the product below is empty, so returning
                      // early skips the remaining sub-algorithm lookups.
                      if(type1_s.size() == 0) {
                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else {
                        if(trace) L.trace("Constructed type1_s " + type1_s.size());
                      }

                      int type2_n = 1;
                      HashMap<Latency, List<MacroLike>> type2_s = null;

                      if(type2_n != 0) {
                        // type2 candidates come from the same 1RW algorithm but at the single word
                        // count wP, the largest entry of ws, with the type2 roles.
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A160.this.A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_A160.type2_roles));
                        type2_s = rv.rv();
                        if(efopt) {
                          final Object bPVTNow_ = bPVTNow;
                          final Object worstPropVal_ = worstPropVal;
                          final int  type2_n_        = type2_n;

                          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow_, worstPropVal_, type2_s, type2_n_);
                          type2_s = p1.first(); bPVTNow = p1.second();
                        }

                        diag._addAll(rv.diag());
                      } else {
                        List<MacroLike> l  = Utils.<MacroLike>newArrList(1);
                        l.add(null);
                        type2_s = Utils.hashMap(Latency.ZERO, l);
                      }

                      if(type2_s.size() == 0) {
                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else {
                        if(trace) L.trace("Constructed type2_s " + type2_s.size());
                      }

                      // Four instances of type3 are used; this count goes both into the pruning
                      // and into each constructed macro.
                      int type3_n = 4;
                      HashMap<Latency, List<MacroLike>> type3_s = null;

                      if(type3_n != 0) {
                        // type3 candidates come from the 1R1W algorithm at wP words and width p,
                        // which is derived from the bank count rather than from bP.
                        RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A160.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R1W_A160.type3_roles));
                        type3_s = rv.rv();
                        if(efopt) {
                          final Object bPVTNow_ = bPVTNow;
                          final Object worstPropVal_ = worstPropVal;
                          final int  type3_n_        = type3_n;

                          Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow_, worstPropVal_, type3_s, type3_n_);
                          type3_s = p1.first(); bPVTNow = p1.second();
                        }

                        diag._addAll(rv.diag());
                      } else {
                        List<MacroLike> l  = Utils.<MacroLike>newArrList(1);
                        l.add(null);
                        type3_s = Utils.hashMap(Latency.ZERO, l);
                      }

                      if(type3_s.size() == 0) {
                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      } else {
                        if(trace) L.trace("Constructed type3_s " + type3_s.size());
                      }

                      // Every combination of one type1, one type2 and one type3 candidate gives
                      // one macro, so 2, 3 and 4 candidates give 24 macros.
                      for(List<MacroArray<MacroLike>> type1_l : type1_s.values())
                        for(MacroArray<MacroLike> type1 : type1_l)
                          for(List<MacroLike> type2_l : type2_s.values())
                            for(MacroLike type2 : type2_l)
                              for(List<MacroLike> type3_l : type3_s.values())
                                for(MacroLike type3 : type3_l) {
                                  MM_1R1W_A160 m = new MM_1R1W_A160(A_MM_1R1W_A160.this.algoRunner,
                                                                                     ax, f, w_, b_, n__, ws, bP__, p_, wP_, numBanks__, gateCount_,
                                                                                     type1, type1_n,
                                                                                     type2, type2_n,
                                                                                     type3, type3_n);
                                  // Adds the macro to this worker's aggregator under its latency,
                                  // comparing against and updating worstPropVals at tidx.
                                  AlgoBase.addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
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

    // Waits for every striding task in submit order; a task failure surfaces from get() as an
    // ExecutionException that the outer method propagates.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = stridFuts.iterator();
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter .remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin: with 5 closures and nt = 2, worker 0 gets closures 0, 2 and
    // 4 and worker 1 gets 1 and 3.
    List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
    int k = 0;
    for(int i = 0 ; i < nt ; i += 1)
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for(fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1)%nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    // One task per worker runs its closure list sequentially with its own fixed tidx, keeping each
    // slot single-writer.
    for(int i = 0 ; i < nt ; i += 1) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
          public Void call() {
            for(fn1<Void, Integer> c : cs)
              c.invoke(tidx);
            return null;
          }
        }));
    }

    // All workers must finish before merging, because the merge reads every per-worker aggregator.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Per-worker aggregators are folded into the shared one, then per-worker diags are appended to
    // the striding diag before the result is built.
    for(HashMap<Latency, Aggregator<MM_1R1W_A160>> a : aggrs)
      addToAggr(ax, aggr, a);
    for(Diag d : diags)
      diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
