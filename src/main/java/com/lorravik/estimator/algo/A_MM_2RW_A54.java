/*
 * Generates and caches, per AlgoContext, a map from latency to lists of MM_2RW_A54 macros, each
 * built around one macro obtained from the A_CM_1R1W algorithm instance. getMacros checks
 * permission first, then reads the cache; on a miss the loader applies an optional mode config
 * filter and merge before generation. Generation runs in two phases on a fresh thread pool. First,
 * one task per bank-count stride produces closures, one per stored-width stride. Then the closures
 * are dealt round-robin to nt workers, and each worker writes into the aggregator, diagnostic and
 * worst-property slots at its own index. The per-worker results are merged and returned once every
 * worker has finished.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.*;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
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

// Builds 2RW macros on top of A_CM_1R1W base macros, striding over bank count and stored bit width
public final class A_MM_2RW_A54 extends AlgoBase<MM_2RW_A54> {
  private static final Logger LOG = LoggerFactory.getLogger(A_MM_2RW_A54.class);
  /**
   * Both flags are read once at class load, so changing the log level later does not change these
   * guards.
   */
  private static final boolean trace = LOG.isTraceEnabled();
  private static final boolean debug = LOG.isDebugEnabled();
  /**
   * Stays null with the no-arg constructor; only the AlgoRunner constructor sets it and the base
   * instance.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_A54>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_2RW_A54() { super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2RW_A54(final AlgoRunner algoRunner) { super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2RW_A54", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_A54>>>>() {
      @Override
      @SuppressWarnings("boxing")
      public RV<HashMap<Latency, List<MM_2RW_A54>>> load(AlgoContext ax) {
        // The config is looked up by mode, a and rdepth; when there is none, ax is used unchanged.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          // A context the config rejects yields an empty map with ALGO_CONFIG_FILTERED, not an
          // exception.
          if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_2RW_A54>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          // Only generation sees the merged context; the loaded value is still cached under the
          // original key.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // The loader only runs on a cache miss through getMacros, which comes after this assignment.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2RW_A54";
    PortCapability pc = PortCapability.portCap("2RW");
    List<String> tags = arrList(new String[] { "CNT" });
    List<String> deps = arrList(new String[] { "A_CM_1R1W" });
    List<TypeProps> typeProps = arrList(new TypeProps[] {
        new TypeProps("1R1W", new Roles("BASE")) });
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  @SuppressWarnings("boxing")
  public RV<HashMap<Latency, List<MM_2RW_A54>>> getMacros(AlgoContext ax) {
    // Any diagnostic returns an empty result before the cache is consulted, so rejected contexts
    // are never cached.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2RW_A54>>(), allowed);
    // getUnchecked rethrows loader failures as unchecked exceptions.
    return mem.getUnchecked(ax);
  }

  @SuppressWarnings("boxing")
  private RV<HashMap<Latency, List<MM_2RW_A54>>> genMacrosByStriding(final AlgoContext ax) {
    final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2RW_A54>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Checked exceptions from futures, such as ExecutionException, are rethrown wrapped as
      // RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      // Runs on success and failure alike, so each generation's pool is shut down.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  @SuppressWarnings("boxing")
  private RV<HashMap<Latency, List<MM_2RW_A54>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object,MM_2RW_A54> propFn = ax.c.getPropFn((MM_2RW_A54)null, true);

    final HashMap<Latency, Aggregator<MM_2RW_A54>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // One slot per worker in each list, so concurrent closures never share a map, Diag or worst
    // value.
    List<HashMap<Latency, Aggregator<MM_2RW_A54>>> aggrs = newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_A54>>());
    List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    List<Object> worstPropVals = newArrList(nt);
    // Each worker's worst value starts at propMaxVal.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    {
      // The count of base macros passed to each MM_2RW_A54 and to pruning.
      int type1_n = 4;
      List<fn1<Void,Integer>> closures = newArrList();
      List<Future<RV<List<fn1<Void,Integer>>>>> futs = newLinkedList();
      // With PORTS fixed at 1, the loop body runs once and numBanks is NumBanks(1).
      for (int pid = 0, PORTS = 1; pid < PORTS; pid++) {
        final NumBanks numBanks = new NumBanks(PORTS);
        // If the bank count limit rejects this count, BCL_NEVER_SATISFIED is recorded and no tasks
        // are submitted.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // gateCount is D(b)*10*4; if D(b) is 32.0, it is 1280.0.
        final Double gateCount = ArithUtils.mult(ArithUtils.mult(AlgoUtils.D(b), 10.0), 4.0);
        // Bank counts are strided from 1 up to ax.bcl.max(0).
        final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
        final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());
        for (BankCount n_ : n_strides.rv()) {
          final BankCount n = n_;
          // Each task only builds closures; no macros are created until the second phase.
          futs.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
            @Override
            public RV<List<fn1<Void, Integer>>> call() {

              List<fn1<Void,Integer>> closures = newArrList();
              Diag diag = Diag.NEW_EMPTY();

              // stored width: data bits plus the bits of the selected error protection
              final BitsStrider bP_s = new BitsStrider((ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                        ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                        ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                        ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                        ax.ecc.hasParity() ? b.getValue()+1 :
                                                        b.getValue()));
              // The strides cover the stored width computed above.
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (Bits bP_ : bP_strides.rv()) {
                final Bits cbP = bP_;
                // Each closure captures one bank count n and one stored width cbP and is invoked
                // later with a worker index.
                closures.add(new fn1<Void,Integer>() {
                  @Override
                  public Void invoke(Integer tidx) {

                    // These locals shadow the outer aggr and diag, so this closure touches only
                    // worker tidx's slots.
                    HashMap<Latency, Aggregator<MM_2RW_A54>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    final Bits bP = cbP;

                    // Starts at propZeroVal and is replaced by the pruning result when efopt is
                    // set.
                    Object bPVTNow = ax.c.propZeroVal();

                    String s_summ = "";
                    // s_summ is built only at debug level; the trace messages below print it empty
                    // otherwise.
                    if (debug) {
                      s_summ = summaries(f, w, b, n, bP, numBanks, gateCount).toString();
                      LOG.debug("Generating one stride for params: "+s_summ);
                    }

                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    if (type1_n != 0) {
                      // Base macros are requested for the stored width bP, not the data width b,
                      // so they hold the protection bits.
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, bP, MM_2RW_A54.type1_roles));
                      type1_s = rv.rv();
                      // With efopt, the base map and bPVTNow are replaced by
                      // removeWorserTypesNCalcBestPropVal's result, using this worker's current
                      // worst value.
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p1.first();
                        bPVTNow = p1.second();
                      }
                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> list = newArrList(1);
                      list.add(null);
                      type1_s = hashMap(Latency.ZERO, list);
                    }

                    // An empty base map means this stride produces no macros.
                    if (type1_s.size() == 0) {
                      if (trace) LOG.trace("Constructed 0 new macros for stride "+s_summ);
                      return null;
                    }

                    if (trace) LOG.trace("Constructed type1_s "+type1_s.size());

                    // One MM_2RW_A54 is built for every base macro at every latency.
                    for (List<MacroLike> type1_l : type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        MM_2RW_A54 m = new MM_2RW_A54(algoRunner, ax,
                                                      f, w, b, n, bP, numBanks, gateCount,
                                                      type1, type1_n);
                        // The whole worstPropVals list is passed with tidx, so updates go to this
                        // worker's entry.
                        addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                      }
                    }
                    return null;
                  }            
                });
              }
              return RV.of(closures, diag);
            }
          }));
        }
      }

      // Futures are drained in submission order, and each get blocks; removing them drops
      // references to finished results.
      Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
      while (iter.hasNext()) {
        Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
        iter.remove();
        // The second get on the same future returns the same completed result.
        closures.addAll(fut.get().rv()); // generate, then distribute synthesis load
        diag._addAll(fut.get().diag());
      }

      { // distribute closures, synthesis load
        // Round-robin: with nt 4 and 10 closures, workers 0 and 1 get 3 each, and workers 2 and 3
        // get 2 each.
        List<List<fn1<Void,Integer>>> lClosures = newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
        for (fn1<Void,Integer> c : closures) {
          lClosures.get(k).add(c);
          k = (k+1)%nt;
        }
        List<Future<Void>> futs2 = newLinkedList();
        for (int i = 0; i < nt; i++) {
          final int tidx = i;
          final List<fn1<Void,Integer>> cs = lClosures.get(i);
          futs2.add(es.submit(new Callable<Void>() {
            @Override
            public Void call() {
              // Each list runs sequentially on one thread, so its slot at tidx is not shared with
              // another thread.
              for (fn1<Void, Integer> c : cs) c.invoke(tidx);
              return null;
            }
          }));
        }
        Iterator<Future<Void>> iter1 = futs2.iterator();
        while (iter1.hasNext()) {
          Future<Void> fut = iter1.next();
          iter1.remove();
          // Waits for every worker; a worker failure surfaces here as ExecutionException.
          fut.get();
        }
      }
      // Merging happens only after all workers finish, so the per-worker maps are read without
      // contention.
      for (HashMap<Latency, Aggregator<MM_2RW_A54>> a : aggrs) addToAggr(ax, aggr, a);
      for (Diag d : diags) diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
