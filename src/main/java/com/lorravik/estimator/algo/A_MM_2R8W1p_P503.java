/*
 * Generates 2R8W1p macros built on one 1R1W base array and caches the results per AlgoContext.
 * getMacros first checks permission, then consults a cache whose loader applies any mode
 * configuration and calls the striding search. The search runs in two parallel phases on a private
 * thread pool. In the first, one task per bank count enumerates word-array and bit-width strides
 * and returns closures. In the second, the closures are dealt round-robin to nt workers that build
 * macros into per-worker aggregators, which are then merged with all diagnostics into one
 * latency-keyed result.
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

public final class A_MM_2R8W1p_P503 extends AlgoBase<MM_2R8W1p_P503> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R8W1p_P503.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Results are cached per AlgoContext by the loader below, so equal contexts reuse one
   * computation.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R8W1p_P503>>>> mem;

  /**
   * Base 1R1W algorithm queried for candidate arrays in every stride closure.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  
  public A_MM_2R8W1p_P503() {
    super();
    // This form leaves the cache and base instance null, so getMacros and the striding search need
    // an instance built with an AlgoRunner.
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  public A_MM_2R8W1p_P503(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache(
        A_MM_2R8W1p_P503.class.getSimpleName(),
        false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R8W1p_P503>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_2R8W1p_P503>>> load(AlgoContext ax) {
            // Configuration for this mode, algorithm and rdepth; when none exists the context is
            // used unchanged.
            final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                // A context the config rejects yields an empty map flagged ALGO_CONFIG_FILTERED,
                // and that empty result is cached like any other.
                return RV.<HashMap<Latency, List<MM_2R8W1p_P503>>>of(
                    new HashMap<Latency, List<MM_2R8W1p_P503>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
    });
    A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }
  
  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R8W1p_P503";
    final PortCapability pc = PortCapability.portCap("2R8W1p");
    final List<String> tags = Utils.<String>arrList("PSEUDO");
    final List<String> deps = Utils.<String>arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1R1W", new Roles("BASE"))
        ); 
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R8W1p_P503>>> getMacros(AlgoContext ax) {
    final Diag allowed = algoRunner.isAllowed(ax, this);
    // Any diagnostic from the permission check returns an empty map carrying it without touching
    // the cache, so disallowed contexts are never stored.
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_2R8W1p_P503>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_2R8W1p_P503>>> genMacrosByStriding(AlgoContext ax) {
    // Each load gets its own pool; the pair carries the executor and the worker count that sizes
    // the per-worker state below.
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_2R8W1p_P503>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Checked failures from the futures, such as ExecutionException, are rethrown unchecked and
      // surface through getUnchecked.
      throw Throwables.propagate(e);
    } finally {
      // Runs on success and on failure, so pool threads do not outlive the call.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_2R8W1p_P503>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, @SuppressWarnings("unused") final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    @SuppressWarnings("unused") final boolean efopt = ax.efopt;

    final Utils.fn1<Object, MM_2R8W1p_P503> propFn = ax.c.getPropFn((MM_2R8W1p_P503) null, true);
    final HashMap<Latency, Aggregator<MM_2R8W1p_P503>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Per-worker slots indexed by tidx (aggregator, diagnostics, worst property value); each list
    // holds exactly nt entries, so every worker index 0..nt-1 is valid.
    final List<HashMap<Latency, Aggregator<MM_2R8W1p_P503>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) { aggrs.add(new HashMap<Latency, Aggregator<MM_2R8W1p_P503>>()); }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each worker's worst value starts at the property maximum.
    for (int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> rvFuts = Utils.newLinkedList();
    // Construct and launch the async tasks
    for (int pass = 0; pass < 1; pass++) {
      final BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // Bank counts the limit rejects are recorded as BCL_NEVER_SATISFIED and skipped, so no
        // task is submitted for them.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // The gate estimate depends only on n, b and f, so it is computed once per bank count and
        // shared by all its strides: 1.3 times a constant plus terms in n, b, n·b and b·f.
        final Double gateCount =
            ArithUtils.mult(Double.valueOf(1.3),
              ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
              ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
              ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));
        // Phase one: each task only enumerates strides and returns closures; no macros are built
        // yet.
        rvFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for (final WordsArray ws : ws_strides.rv()) {
              final Words wP = ws.max();
              // The physical width is b plus extra bits for the first protection mode that
              // applies, checked in the order ECC, HEC, QEC, OEC, then parity. For example, parity
              // alone with b = 32 gives 33, and no protection gives b.
              final BitsStrider bP_s = new BitsStrider(
                  (ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                   ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                   ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                   ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                   ax.ecc.hasParity() ? b.getValue()+1 : b.getValue())
                  );
              final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (final Bits bP : bP_strides.rv()) {
                // One closure per word-array and bit-width pair; it takes the worker index so it
                // writes only to that worker's slots.
                closures.add(new Utils.fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer tidx) {
                    HashMap<Latency, Aggregator<MM_2R8W1p_P503>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPVTNow starts at the property's zero and is replaced only when efopt
                    // pruning runs.
                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    // The stride summary is built only with debug logging on; otherwise trace
                    // messages show an empty stride.
                    if (debug) {
                      stride = Utils.summaries(
                          f, w, b, n, ws, bP, wP, numBanks,
                          gateCount).toString();
                      L.debug("Generating one stride for params: "+stride);
                    }
                    {
                      final int type1_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                      if (type1_n != 0) {
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv;
                        // Candidate 1R1W arrays for this frequency, word array and widened width,
                        // keyed by lists of latencies.
                        rv = A_CM_1R1W_INSTANCE.getMacroArrays(
                            ax.assocFWB_A_CM(f, ws, bP, MM_2R8W1p_P503.type1_roles));
                        type1_s = rv.rv();
                        // With efopt, the candidates pass through
                        // removeWorserTypesNCalcBestPropVal against this worker's worst value, and
                        // its second result replaces bPVTNow.
                        if (efopt) {
                          Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p;
                          p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      } else {
                        final List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                        l.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                      }
                      // No surviving base arrays means this stride contributes no macros.
                      if (type1_s.size() == 0) {
                        if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                        return null;
                      }
                      if (trace) { L.trace("Constructed type1_s "+type1_s.size()); }
                      for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                        for (MacroArray<MacroLike> type1 : type1_l) {
                          // Each base array becomes one macro, added to this worker's aggregator
                          // with the property function and this worker's worst-value slot.
                          final MM_2R8W1p_P503 m = new MM_2R8W1p_P503(
                              algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks,
                              gateCount, type1, type1_n);
                          addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
    // Collect the closures and diagnostics of the async tasks
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter =
        rvFuts.iterator();
    // Futures are drained in submission order; get blocks until each task finishes and rethrows a
    // task failure as ExecutionException.
    while (iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    {
      // Distribute the elements as round-robin
      final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
      {
        int k = 0;
        for (int i = 0; i < nt; i++) { lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>()); }
        // Round-robin: with nt = 3 and seven closures, worker 0 gets closures 0, 3 and 6, worker 1
        // gets 1 and 4, and worker 2 gets 2 and 5.
        for (Utils.fn1<Void, Integer> c : closures) {
          lClosures.get(k).add(c);
          k = (k + 1) % nt;
        }
      }
      final List<Future<Void>> futs = Utils.newLinkedList();
      for (int i = 0; i < nt; i++) {
        final int tidx = i;
        final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
        // Phase two: each worker runs its list with a fixed tidx, so no two workers share an
        // aggregator, diagnostics or worst-value slot.
        futs.add(es.submit(new Callable<Void>(){
          @Override
          public Void call() {
            for (@SuppressWarnings("hiding") Utils.fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }}));
      }
      // wait for them all to be done
      {
        // Every future must finish before merging, because the per-worker aggregators are still
        // being filled until then; a failed worker's exception surfaces here.
        Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
          final Future<Void> fut = iter1.next();
          iter1.remove();
          fut.get();
        }
      }
    }
    // collect the aggregates into single top-level aggregator
    for (HashMap<Latency, Aggregator<MM_2R8W1p_P503>> a : aggrs) {
      // Per-worker results are merged only after all workers finish, and then all worker
      // diagnostics are appended.
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
