/*
 * Builds MM_2RU_A44 macro candidates for one AlgoContext and groups them by latency. Generation
 * strides over bank counts and padded word widths, and for each width it asks the A_CM_1R1W
 * algorithm for base macros. getMacros first checks that the runner allows the context, then reads
 * a per-context cache whose loader applies any mode config filtering or merging before generating.
 * Generation runs on a fresh pool in two phases: one root task per bank count emits closures, one
 * per padded width, and the closures are then dealt round robin to nt workers. Each worker writes
 * only to its own thread-indexed aggregator, diag and property slot, and these are merged at the
 * end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

public final class A_MM_2RU_A44 extends AlgoBase<MM_2RU_A44> {

  private static final Logger L =
      LoggerFactory.getLogger(A_MM_2RU_A44.class);
  /**
   * Both flags are read once at class load, so later log level changes do not alter what is built
   * for logging.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * This count is passed to pruning and to each macro. Because it is nonzero, every closure
   * queries A_CM_1R1W instead of taking the single null base at Latency.ZERO.
   */
  private static final int type1_n = 4;

  /**
   * Keyed by AlgoContext, so repeated getMacros calls with equal contexts reuse one generation,
   * including empty filtered results.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RU_A44>>>> mem;
  private final AlgoBase<MacroLike>  A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and dependency null; only the runner-taking constructor prepares an instance
   * that can generate.
   */
  public A_MM_2RU_A44() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2RU_A44(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem =
      this.algoRunner.newCache("A_MM_2RU_A44", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RU_A44>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_2RU_A44>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        // A null config means no filtering or merging, and the raw context is generated directly.
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(),Diag.of(Msg.ALGO_CONFIG_FILTERED));
          }
          // Get merged axs
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // The dependency is only read when a cache entry loads, so fetching it after the cache is
    // built is enough.
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2RU_A44";
    PortCapability pc = PortCapability.portCap("2RU");
    List<String> tags = arrList("CNT");
    List<String> deps = arrList("A_CM_1R1W");
    List<TypeProps> typeProps = arrList(
        new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency,List<MM_2RU_A44>>> getMacros(AlgoContext ax) {
    // A disallowed context returns its diag with an empty map and never touches the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(),allowed);
    }
    return this.mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency,List<MM_2RU_A44>>> genMacrosByStriding(
          AlgoContext ax) {
    // Each cache load creates its own pool; nt sizes every per-thread list below and sets the
    // round robin width.
    Pair<ExecutorService,Integer> pair =
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency,List<MM_2RU_A44>>> ret =
          genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      // Checked exceptions, including a worker failure surfaced by Future.get, are rethrown
      // unchecked; the finally block shuts the pool down on success or failure.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  @SuppressWarnings("unchecked")
  private RV<HashMap<Latency,List<MM_2RU_A44>>> genMacrosByStriding(
          AlgoContext ax, ExecutorService es, int nt)  throws Exception {

    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    // addToAggr uses propFn to compute each new macro's property value.
    fn1<Object,MM_2RU_A44> propFn = ax.c.getPropFn((MM_2RU_A44) null,true);

    final HashMap<Latency,Aggregator<MM_2RU_A44>> aggr = newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // One aggregator, diag and worst property value per thread
    final List<HashMap<Latency,Aggregator<MM_2RU_A44>>> aggrs =
      newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<>());
    }
    final List<Diag> diags = newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      // Each slot starts at propMaxVal and is later read and updated through its thread index by
      // pruning and addToAggr.
      worstPropVals.add(ax.c.propMaxVal());
    }
    // Generate all the closures expected
    final List<fn1<Void,Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> rootFuts = newLinkedList();
    // A single pass with one bank. If the bank-count limit rejects it, only BCL_NEVER_SATISFIED is
    // recorded, no tasks are submitted, and the result is empty.
    for (int rep = 0; rep < 1; ++rep)  {
      final NumBanks numBanks = new NumBanks(1);
      if (!ax.bcl.accepts(numBanks)) {
        diag._add(BCL_NEVER_SATISFIED);
        continue;
      }
      // The gate count is bits times 40; for example, b=32 gives 1280.0.
      Double gateCount = mult(mult(D(b), 10.0), 4.0);
      // Bank counts are strided from 1 up to ax.bcl.max(0), and each count gets its own root task.
      BankCountStrider n_s =
          new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> n_strides =
          algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        final Future<RV<List<fn1<Void,Integer>>>> fut =
            es.submit(new Callable<RV<List<fn1<Void,Integer>>>>(){
          @Override
          public RV<List<fn1<Void,Integer>>> call() {
            List<fn1<Void,Integer>> closures = newArrList();
            final Diag diag = Diag.NEW_EMPTY();
            // The width stride starts from b plus the bits of the first ECC kind that matches,
            // checked in the order ECC, HEC, QEC, OEC. Parity adds one bit, so b=32 with parity
            // starts at 33; with none of these it starts at b.
            final BitsStrider bP_s =
                new BitsStrider(ax.ecc.hasECC() ?
                    add(b,ECC_BITS(b)).getValue() :
                    (ax.ecc.hasHEC() ?
                    add(b,HEC_BITS(b)).getValue() :
                    (ax.ecc.hasQEC() ?
                    add(b,QEC_BITS(b)).getValue() :
                    (ax.ecc.hasOEC() ?
                    add(b,OEC_BITS(b)).getValue() :
                    (ax.ecc.hasParity() ?
                    b.getValue() + 1 :
                    b.getValue())))));
            RV<List<Bits>> bP_strides =
                algoRunner.getStriderFactory().getAllStrides(bP_s);
            diag._addAll(bP_strides.diag());
            for (final Bits bP : bP_strides.rv()) {
              closures.add(new fn1<Void,Integer>(){
                // Runs on worker tidx and touches only that index's aggregator, diag and property
                // slot, so workers need no locking between them.
                public Void invoke(Integer tidx) {
                  HashMap<Latency,Aggregator<MM_2RU_A44>> aggr =
                      aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  // bPVTNow starts at propZeroVal and is updated only by pruning within this
                  // closure.
                  Object bPVTNow = ax.c.propZeroVal();

                  String stride = "";
                  if (debug) {
                    stride =
                        summaries(f,w,b,n,bP,numBanks,gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  HashMap<Latency,List<MacroLike>> type1_s = null;

                  if (type1_n != 0) {
                    // Base macros are requested at the padded width bP, while the built macro also
                    // keeps the raw width b.
                    final RV<HashMap<Latency,List<MacroLike>>>
                      rv = A_CM_1R1W_INSTANCE.getMacros(
                      ax.assocFWB_A_CM(f, w, bP, MM_2RU_A44.type1_roles));
                    type1_s = rv.rv();
                    // With efopt set, base macros that cannot beat this thread's worst tracked
                    // value are dropped before any macro is built.
                    if (efopt) {
                      {
                        // Drop the worse macros and track the best property value
                        final Pair<HashMap<Latency,List<MacroLike>>,
                            Object> p = removeWorserTypesNCalcBestPropVal(
                            ax.c, bPVTNow, worstPropVal,type1_s, type1_n);
                        type1_s = p.first();
                        bPVTNow = p.second();
                      }
                    }
                    diag._addAll(rv.diag());
                  } else {
                    List<MacroLike> l = newArrList(1);
                    l.add(null);
                    type1_s =
                        hashMap(Latency.ZERO, l);
                  }
                  // No base macros means nothing to combine for this stride, so the closure ends
                  // here.
                  if (type1_s.size() == 0) {
                    if (trace) {
                      L.trace("Constructed 0 new macros for stride " + stride);
                    }
                    return null;
                  }
                  if (trace) {
                    L.trace("Constructed type1_s " + type1_s.size());
                  }
                  for (final List<MacroLike> type1_l : type1_s.values()) {
                    for (final MacroLike type1 : type1_l) {
                      // One candidate is built for every base macro across all latencies, so with
                      // three bases the closure offers three macros to the aggregator.
                      MM_2RU_A44 m =
                          new MM_2RU_A44(algoRunner,ax,f,w,b,n,bP,numBanks,
                            gateCount,type1,type1_n);
                      AlgoBase.addToAggr(ax,aggr,m,propFn,worstPropVals,tidx);
                    }
                  }

                  return null;
                }});
            }
            return RV.of(closures,diag);
          }});
          rootFuts.add(fut);
      }
    }
    // Root futures are awaited in submission order. Every closure must be gathered before
    // distribution, because the round robin split needs the full list.
    for (Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter =
        rootFuts.iterator();iter.hasNext();) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    // Asynchronously evaluate each closure
    // We use round robin to split the closures over islands
    List<List<fn1<Void,Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<fn1<Void,Integer>>());
    }
    // Closures are dealt cyclically; for example, 7 closures with nt=3 give list sizes 3, 2 and 2.
    for (fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      // Each worker index is handed to exactly one task, so per-index state is never shared
      // between tasks.
      Future<Void> fut = es.submit(new Callable<Void>() {
        public Void call() {
          for (fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }});
      futs.add(fut);
    }
    // All workers must finish before the merge, or it would read aggregators that are still being
    // filled.
    for (Iterator<Future<Void>> iter = futs.iterator();iter.hasNext();) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Thread-local aggregators are folded into the shared map by latency, and aggrsToRes then
    // turns that map, together with the merged diags, into the result.
    for (HashMap<Latency,Aggregator<MM_2RU_A44>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr,diag);
  }
}
