/*
 * Builds and memoizes candidate 2R1W macros (MM_2R1W_B780), each made from 1R1W macros supplied by
 * the A_CM_1R1W algorithm, two per bank. getMacros first checks that the context is allowed, then
 * reads a per-context cache whose loader filters and merges the context through the mode's
 * AlgoConfig before generating. Generation runs on its own thread pool in two phases:
 * per-bank-count tasks stride out padded bit widths and return closures, then the closures are
 * dealt round-robin to nt workers. Each worker writes only into the aggregator, diagnostics and
 * worst-property slot at its tidx, and these are merged after every future completes.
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

public final class A_MM_2R1W_B780 extends AlgoBase<MM_2R1W_B780>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_B780.class);
  /**
   * Both flags are read once at class initialisation, so a later change of log level does not
   * alter which trace or debug work is done.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memoizes the full latency-to-macros result per AlgoContext, so repeated requests for the same
   * context skip regeneration.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B780>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the dependency algorithm unset; only the AlgoRunner constructor fills
   * them.
   */
  public A_MM_2R1W_B780()
  {
    super();
    this.mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2R1W_B780(AlgoRunner algoRunner)
  {
    super(algoRunner);
    this.mem =
        algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B780>>>>newCache(A_MM_2R1W_B780.class.getSimpleName(),
                                                                                   false,
                                                                                   new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B780>>>>()
        {
          @Override
          public RV<HashMap<Latency, List<MM_2R1W_B780>>> load(AlgoContext ax)
          {
            // A missing config means the context is used unchanged; a config that rejects the
            // context yields an empty map carrying ALGO_CONFIG_FILTERED, and that result is cached
            // like any other.
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.<HashMap<Latency, List<MM_2R1W_B780>>>of(new HashMap<Latency, List<MM_2R1W_B780>>(),
                                                                   Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  /**
   * Declares the 2R1W port capability and the dependency on A_CM_1R1W, whose instance the
   * constructor looks up by that same name.
   */
  @Override protected AlgoProps algoProps()
  {
    final String name = A_MM_2R1W_B780.class.getSimpleName();
    final PortCapability pc = PortCapability.portCap("2R1W");
    final List<String> tags = Utils.arrList("BASE");
    final List<String> deps = Utils.arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_2R1W_B780>>> getMacros(AlgoContext ax)
  {
    // Any diagnostic from the allowance check short-circuits to an empty result, and such results
    // are not stored in the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.<HashMap<Latency, List<MM_2R1W_B780>>>of(new HashMap<Latency, List<MM_2R1W_B780>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  /**
   * The pool is created per generation call and shut down in finally, whether generation returns
   * or throws.
   */
  private RV<HashMap<Latency, List<MM_2R1W_B780>>> genMacrosByStriding(AlgoContext ax)
  {
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_2R1W_B780>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Guava's propagate rethrows unchecked exceptions and errors as they are and wraps checked
      // ones, such as ExecutionException from a failed task, in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R1W_B780>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es,
                                                                       final int nt) throws Exception
  {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_2R1W_B780> propFn = ax.c.getPropFn((MM_2R1W_B780) null, true);
    final HashMap<Latency, Aggregator<MM_2R1W_B780>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();
    // One aggregator, one Diag and one worst-property slot per worker index, so the closures never
    // share mutable state and need no locking.
    final List<HashMap<Latency, Aggregator<MM_2R1W_B780>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_2R1W_B780>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      // Each slot starts at the property's maximum value and is tightened by addToAggr as macros
      // are added for that index.
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> typeFuts = Utils.newLinkedList();

    // The loop body runs exactly once, with rep only ever 0.
    for (int rep = 0; rep < 1; rep++) {
      final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for (BankCount n : nStrides.rv()) {
        // Words per bank are rounded up, e.g. 1000 words over 3 banks gives 334.
        final Words wP = ArithUtils.ceil(w, n);
        final NumBanks numBanks = new NumBanks(n);
        // A bank count the constraint rejects adds BCL_NEVER_SATISFIED instead of scheduling work.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
        }
        else {
          typeFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>()
          {
            @Override public RV<List<fn1<Void, Integer>>> call()
            {
              // These locals shadow the outer lists; each task builds its own and hands it back
              // through its Future.
              final List<fn1<Void, Integer>> closures = Utils.newArrList();
              final Diag diag = Diag.NEW_EMPTY();
              // The bit stride starts at the data width plus the check bits of the first ECC mode
              // that is set, checked in the order ECC, HEC, QEC, OEC, then one extra bit for
              // parity.
              final BitsStrider bPStrider = new BitsStrider
                  (ax.ecc.hasECC()       ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                   ax.ecc.hasHEC()       ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                   ax.ecc.hasQEC()       ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                   ax.ecc.hasOEC()       ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                   ax.ecc.hasParity()    ? b.getValue() + 1                                    :
                                           b.getValue());
              final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
              diag._addAll(bPStrides.diag());
              for (Bits bP : bPStrides.rv()) {
                // Cost of the padding bits at 2000 per bit, e.g. if D gives 32 for b and 39 for
                // bP, gateCount is 14000.
                final Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

                // The closure is only built here; it runs later on whichever worker index it is
                // dealt to.
                closures.add(new fn1<Void, Integer>()
                {
                  @Override public Void invoke(Integer tidx)
                  {
                    final HashMap<Latency, Aggregator<MM_2R1W_B780>> aggr = aggrs.get(tidx);
                    final Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);

                    Object bPVTNow = ax.c.propZeroVal();
                    // The summary string is built only when debug is on, so it is empty in trace
                    // output otherwise.
                    final String stride = (debug ? Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString() : "");
                    if (debug) {
                      L.debug("Generating one stride for params: " + stride);
                    }

                    // Two type1 macros per bank
                    final int type1_n = n.intValue() * 2;
                    HashMap<Latency, List<MacroLike>> type1_s = null;

                    if (type1_n != 0) {
                      // Sub-macros are requested for the padded per-bank shape wP by bP, with the
                      // roles MM_2R1W_B780 assigns to type1.
                      RV<HashMap<Latency, List<MacroLike>>> rv1 = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R1W_B780.type1_roles));
                      type1_s = rv1.rv();
                      // With efopt, types that cannot beat this worker's current worst value are
                      // dropped before building, and bPVTNow becomes the best value found.
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, Object> typePair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = typePair.first();
                        bPVTNow = typePair.second();
                      }
                      diag._addAll(rv1.diag());
                    }
                    else {
                      // A zero count still yields one macro, built with a null type1 under latency
                      // ZERO.
                      final List<MacroLike> singleton = Utils.newArrList(1);
                      singleton.add(null);
                      type1_s = Utils.hashMap(Latency.ZERO, singleton);
                    }
                    // If every type was pruned or none was returned, this stride adds no macros.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      L.trace("Constructed type1_s " + type1_s.size());
                    }

                    for (List<MacroLike> type1_l : type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        final MM_2R1W_B780 m = new MM_2R1W_B780
                            (algoRunner, ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, type1_n);
                        // addToAggr receives the whole slot list plus tidx, so it can update this
                        // worker's worst value for later closures on the same thread.
                        AlgoBase.<MM_2R1W_B780>addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
    }
    // Futures are awaited in submission order; get blocks, and a failed task surfaces here as an
    // exception that stops generation.
    for (final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = typeFuts.iterator(); iter.hasNext(); ) {
      final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt in turn, e.g. 10 closures over nt 4 give lists of 3, 3, 2 and 2.
    int k = 0; // round robin number
    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // Each worker runs its list serially with a fixed tidx, which keeps every per-index slot
      // owned by one thread.
      futs.add(es.submit(new Callable<Void>()
      {
        @Override public Void call()
        {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // All workers must finish before merging, or aggrs and diags could still be changing.
    for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Per-worker maps are merged into the shared result only on this thread, after the pool's work
    // is done.
    for (HashMap<Latency, Aggregator<MM_2R1W_B780>> aggrMap : aggrs) {
      addToAggr(ax, aggr, aggrMap);
    }
    for (final Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }
}
