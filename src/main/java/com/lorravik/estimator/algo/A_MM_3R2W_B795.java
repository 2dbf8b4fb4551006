/*
 * Generates base 3R2W macros by enumerating per-bank bit widths and asking the A_CM_3R2W algo, for
 * each width, for component memories to wrap. getMacros checks the runner's permission, then
 * serves results from a per-context cache whose loader applies any mode config filter or merge
 * before striding. Striding uses a fresh thread pool in two phases. First, one task per stride
 * width only builds closures. Then the closures are dealt round-robin to nt workers, each writing
 * only to its own indexed aggregator, diag and worst-property slot, and the slots are merged once
 * all workers finish.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_3R2W_B795 extends AlgoBase<MM_3R2W_B795> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R2W_B795.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by AlgoContext, so an equal context reuses the result computed the first time, including
   * a cached filtered-empty result.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R2W_B795>>>> mem;
  private final AlgoBase<MacroLike> A_CM_3R2W_INSTANCE;



  /**
   * Both fields stay null here, so only the runner-taking constructor sets up the cache and
   * component algo.
   */
  public A_MM_3R2W_B795() {
    mem = null;
    A_CM_3R2W_INSTANCE = null;
  }

  public A_MM_3R2W_B795(final AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_3R2W_B795", false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R2W_B795>>>>() {
              @Override public RV<HashMap<Latency, List<MM_3R2W_B795>>> load(AlgoContext ax) {
                // Without a config the context is used unchanged; with one, a rejected context
                // yields an empty map tagged ALGO_CONFIG_FILTERED, and an accepted one is merged
                // with the config first.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                  if (!ac.algoContextOk(ax)) {
                    return RV.of(new HashMap<Latency, List<MM_3R2W_B795>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  }
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            });
    // Fetched once and shared by every stride closure in every generation run.
    A_CM_3R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_3R2W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3R2W_B795";
    PortCapability pc = PortCapability.portCap("3R2W");
    List<String> tags = Utils.arrList("BASE");
    List<String> deps = Utils.arrList(
        "A_CM_3R2W"
      );
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("3R2W", new Roles("BASE"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_3R2W_B795>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // A refused context bypasses the cache and returns an empty map carrying the refusal
    // diagnostics; getUnchecked rethrows loader failures unchecked.
    return allowed.hasNothing() ? mem.getUnchecked(ax) : RV.of(new HashMap<Latency, List<MM_3R2W_B795>>(), allowed);
  }


  private RV<HashMap<Latency, List<MM_3R2W_B795>>> genMacrosByStriding(final AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_3R2W_B795>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {throw Throwables.propagate(e);}
    finally {AlgoRunnerUtils.shutdownPool(es);}
  }

  private RV<HashMap<Latency, List<MM_3R2W_B795>>> genMacrosByStriding(final AlgoContext ax,
                                                                       ExecutorService es, int nt)
      throws Exception
  {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_3R2W_B795> propFn = ax.c.<MM_3R2W_B795>getPropFn(null, true);

    HashMap<Latency, Aggregator<MM_3R2W_B795>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // One slot per worker index: a closure invoked with idx touches only slot idx, and each index
    // is used by exactly one phase-two task, so these lists need no locking.
    final List<HashMap<Latency, Aggregator<MM_3R2W_B795>> > aggrs = Utils.newArrList(nt);
    for (int i=0; i<nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_3R2W_B795>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i=0; i<nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each worker's worst value starts at the property maximum, before any macro has been added.
    for (int i=0; i<nt; i++) worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    // Runs a single pass with one bank.
    for (int pass=0; pass < 1; pass++) {

      final Words wP = ArithUtils.ceil(w, 1);  // Words in each narrow bank
      final NumBanks numBanks = new NumBanks(1);

      // checked before striding
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        break;
      }

      // Check bits come from the first mode that matches, in the order ECC, HEC, QEC, OEC, then
      // one parity bit; e.g. b of 32 with parity strides over 33.
      final BitsStrider bP_s =
        new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                        ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                        ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                        ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                        ax.ecc.hasParity() ? b.getValue() + 1 :
                        b.getValue());


      RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
      diag._addAll(bP_strides.diag());
      for (Bits bP : bP_strides.rv()) {
        // Bits bP is Bits stored in each narrow bank
        final Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
        // Phase-one tasks only build closures; no macro is generated until the closures run in
        // phase two.
        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
            public RV<List<Utils.fn1<Void, Integer>>> call() {
              List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();
              closures.add(new Utils.fn1<Void,  Integer>() {
                  public Void invoke(Integer idx) {

                    HashMap<Latency, Aggregator<MM_3R2W_B795>> aggr = aggrs.get(idx);
                    Diag diag = diags.get(idx);
                    Object worstPropVal = worstPropVals.get(idx);
                    // Starts at the property's zero value and is replaced by the best value found
                    // when efopt pruning runs.
                    Object bPVTNow = ax.c.propZeroVal();

                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, bP, wP,
                                        numBanks,
                                        gateCount).toString();

                      L.debug("Generating one stride for params: " + stride);
                    }


                    HashMap<Latency, List<MacroLike>> type1_s = null;

                    //type1
                    int type1_n = 1;   // Number of ports in each Type1 memory
                    // type1_n is fixed at 1, so the else branch, which would use one null
                    // placeholder at Latency.ZERO, does not run.
                    if (type1_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_3R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_3R2W_B795.type1_roles));
                      type1_s = rv.rv();
                      if (efopt) {
                        // Drops component types that are worse than this worker's current worst
                        // property value.
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p.first();
                        bPVTNow = p.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> l = Utils.newArrList(1);
                      l.add(null);
                      type1_s = Utils.hashMap(Latency.ZERO, l);
                    }

                    // No component macros for this stride means nothing is added to the
                    // aggregator.
                    if (type1_s.size() == 0) {
                      if (trace)
                        L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }


                    if (trace)
                      L.trace("Constructed type1_s " + type1_s.size());

                    for (List<MacroLike> type1_l: type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        MM_3R2W_B795 m = new MM_3R2W_B795(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
                        // Passing worstPropVals and idx lets the add update only this worker's
                        // worst-value slot.
                        addToAggr(ax, aggr, m, propFn, worstPropVals, idx);
                      }
                    }
                    return null;
                  }
                            });
              return RV.of(closures, diag);
            }
          }));
      }
    }

    {
      // Futures are drained in submission order; a failed task makes get throw ExecutionException,
      // which propagates and aborts generation.
      Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
      while (iter.hasNext()) {
        Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
      }
    }

    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    {
      int k = 0;
      for (int i=0; i<nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
      // Round-robin: with 5 closures and nt of 2, worker 0 gets closures 0, 2, 4 and worker 1 gets
      // 1, 3.
      for (final Utils.fn1<Void, Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k+1)%nt;
      }
    }
    final List<Future<Void>> futs2 = Utils.newLinkedList();
    for (int i=0; i<nt; i++) {
      // tidx is the slot index every closure in this task receives.
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>() {
          public Void call() {
            // just execute the explicit closures and make progress
            for (Utils.fn1<Void, Integer> c: cs)
              c.invoke(tidx);
            return null;
          }
        }));
    }
    {
      Iterator<Future<Void>> iter = futs2.iterator();
      while (iter.hasNext()) {
        Future<Void> fut = iter.next();
        iter.remove();
        // Blocks until every worker is done, so the slot merge below sees finished data.
        fut.get();
      }
    }

    // Per-worker aggregators and diagnostics are folded into one after all workers have stopped,
    // so this merge runs on a single thread.
    for (HashMap<Latency, Aggregator<MM_3R2W_B795>> a : aggrs)
      addToAggr(ax, aggr, a);


    for (Diag d : diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
