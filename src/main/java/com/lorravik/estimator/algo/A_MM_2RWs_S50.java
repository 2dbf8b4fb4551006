/*
 * Generates MM_2RWs_S50 macros by striding over bank counts and, for each count, building on base
 * macros from A_MM_2Ror1W_A20. Results are memoized per AlgoContext in a cache from algoRunner,
 * whose loader first applies any mode-specific AlgoConfig filter or merge. Generation uses a fresh
 * thread pool in two phases. The first phase turns each accepted bank count into a closure. The
 * second runs the closures round-robin on nt tasks, each writing only to its own per-index
 * aggregator, Diag and worst-value slot. After every future has been joined, the per-thread slots
 * are merged into one result.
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

public final class A_MM_2RWs_S50 extends AlgoBase<MM_2RWs_S50> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RWs_S50.class);
  private static final boolean      trace = L.isTraceEnabled();
  private static final boolean      debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's original context, even when the loader merges in config values.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RWs_S50>>> > mem;
  private final AlgoBase<MacroLike> A_MM_2Ror1W_A20_INSTANCE;

  public A_MM_2RWs_S50() {
    super();
    mem = null;
    A_MM_2Ror1W_A20_INSTANCE = null;
  }

  public A_MM_2RWs_S50(AlgoRunner algoRunner) {
    super(algoRunner);

    // A context rejected by its AlgoConfig caches an empty map tagged ALGO_CONFIG_FILTERED. With
    // no config for the mode, generation runs on the context unchanged.
    mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2RWs_S50>>> >
      newCache("A_MM_2RWs_S50", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RWs_S50>>> >() {
        @Override public RV<HashMap<Latency, List<MM_2RWs_S50>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if(ac != null) {
            if(!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<Latency, List<MM_2RWs_S50>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding (ax);
        }
      });
    // Looked up once and shared by every closure in every thread.
    this.A_MM_2Ror1W_A20_INSTANCE = algoRunner.getAlgoInstance("A_MM_2Ror1W_A20");
  }

  @Override protected AlgoProps algoProps() {
    final String name =  "A_MM_2RWs_S50";
    final PortCapability pc = PortCapability.portCap("2RWs");
    final List<String> tags = Utils.arrList("SEQ");
    final List<String> deps = Utils.arrList("A_MM_2Ror1W_A20");
    final List<TypeProps> typeProps = Utils.arrList
      ( new TypeProps("2Ror1W_A20", new Roles("BASE"))
        );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2RWs_S50>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so a disallowed context returns an empty map
    // with its Diag and is never cached.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2RWs_S50>>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2RWs_S50>>> genMacrosByStriding(AlgoContext ax) {
    // Each cache load gets its own pool, shut down in the finally block even on failure. Checked
    // exceptions are rethrown unchecked through Throwables.propagate.
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();

    try {
      final RV<HashMap<Latency, List<MM_2RWs_S50>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2RWs_S50>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_2RWs_S50> propFn = ax.c.getPropFn((MM_2RWs_S50)null, true);

    HashMap<Latency, Aggregator<MM_2RWs_S50>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Each of these lists holds one slot per thread index 0..nt-1. Worst values start at
    // propMaxVal.
    final List<HashMap<Latency, Aggregator<MM_2RWs_S50>>> aggrs = Utils.newArrList(nt);
    for(int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2RWs_S50>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for(int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
    for(int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    final List<Utils.fn1<Void, Integer> > closures = Utils.<Utils.fn1<Void, Integer> >newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    // This loop body runs exactly once, for pass 0.
    for(int pass = 0; pass < 1; pass++) {
      // gateCount is 10 * D(b) + 5000; for example, a D(b) of 64 gives 5640.
      final Double gateCount = ArithUtils.add(ArithUtils.mult(10.0, AlgoUtils.D(b)), 5000.0);

      // bank counts from 1 to the BCL maximum
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount> > n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (final BankCount n : n_strides.rv()) {
        // words per instance: w / (2 * n), rounded up
        final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
        final NumBanks numBanks = new NumBanks(n);

        // A bank count the BCL refuses only adds BCL_NEVER_SATISFIED; no task is submitted for it.
        if(!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // The first-phase task does no generation itself. It returns a single closure capturing n,
        // wP and numBanks, plus an empty Diag.
        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
            @Override public RV<List<Utils.fn1<Void,Integer>>> call() {
              List<Utils.fn1<Void, Integer> > closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();
              closures.add(new Utils.fn1<Void, Integer>() {
                  // threadIdx selects this thread's slots, so closures on different threads never
                  // share an aggregator, Diag or worst value.
                  @Override public Void invoke(final Integer threadIdx) {
                    final HashMap<Latency, Aggregator<MM_2RWs_S50>> aggr = aggrs.get(threadIdx);
                    final Diag diag = diags.get(threadIdx);
                    final Object worstPropVal = worstPropVals.get(threadIdx);

                    Object bPVTNow = ax.c.propZeroVal();
                    String stride = "";
                    if(debug) {
                      stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    // Each bank count uses 2n base instances. If that is zero, the else branch
                    // supplies a one-entry map holding a null base under Latency.ZERO, so exactly
                    // one macro is still built.
                    final int type1_n = n.intValue() * 2;
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    if(type1_n != 0) {
                      final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2Ror1W_A20_INSTANCE.getMacros
                        (ax.assocFWB_A_MM (f, wP, b, MM_2RWs_S50.type1_roles, numBanks));
                      type1_s = rv.rv();
                      // With efopt, base types are pruned against this thread's worst value as
                      // read when the closure started.
                      if(efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p1.first();
                        bPVTNow = p1.second();
                      }
                      diag._addAll(rv.diag());
                    }
                    else {
                      List<MacroLike> l = Utils.newArrList(1);
                      l.add(null);
                      type1_s = Utils.hashMap(Latency.ZERO, l);
                    }

                    // No base macros means nothing is added for this stride.
                    if(type1_s.size() == 0) {
                      if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    else if(trace) {
                      L.trace("Constructed type1_s " + type1_s.size());
                    }

                    // One MM_2RWs_S50 is built per base macro across all latencies. It is passed
                    // with worstPropVals and threadIdx into addToAggr for this thread's
                    // aggregator.
                    for (List<MacroLike> type1_l : type1_s.values()) for (MacroLike type1 : type1_l) {
                        MM_2RWs_S50 m = new MM_2RWs_S50 (algoRunner, ax, f, w, b, n, wP, numBanks, gateCount, type1, type1_n);
                        addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                      }
                    return null;
                  }});
              return RV.of(closures, diag);
            }
          }));
      }
    }

    // Futures are drained in submission order. A failed task makes get throw, which aborts the
    // whole generation.
    for (Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = futs.iterator(); iter.hasNext();) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for(int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    // Example: five closures with nt = 2 go to thread 0 as the 1st, 3rd and 5th, and to thread 1
    // as the 2nd and 4th.
    for(Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    final List<Future<Void>> futs2 = Utils.newLinkedList();
    {
      for(int i = 0; i < nt; i++) {
        // tidx is fixed per task, so slot i is only touched by this one task and needs no locking.
        final int tidx = i;
        final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
        futs2.add
          (es.submit
           (new Callable<Void>() {
             @Override public Void call() {
               for(Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
               return null;
             }})
           );
      }
    }
    // Waits for every second-phase task; the per-thread slots are not read until all have
    // finished.
    for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Merging happens only after all joins, so no task is still writing the slots being read.
    for(HashMap<Latency, Aggregator<MM_2RWs_S50>> a : aggrs) addToAggr(ax, aggr, a);
    for(Diag d : diags) diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }
}
