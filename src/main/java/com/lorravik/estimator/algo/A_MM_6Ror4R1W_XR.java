/*
 * Builds and caches the candidate macros for the 6Ror4R1W port capability. Each one combines a
 * macro array and a single macro, both taken from the A_MM_3R1W_A90 algorithm. getMacros first
 * checks the runner's allowance and then loads through the cache, whose loader applies any mode
 * config before striding. Striding runs in two phases on one pool. The first phase has one task
 * per bank count, and each task only builds closures. The second phase deals those closures
 * round-robin to nt slots, and each slot keeps its own aggregator map, diag and worst prop value,
 * which are merged when all slots finish.
 */
package com.lorravik.estimator.algo;

import static com.google.common.base.Throwables.propagate;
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
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.Diag.Msg.ALGO_CONFIG_FILTERED;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public final class A_MM_6Ror4R1W_XR extends AlgoBase<MM_6Ror4R1W_XR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_6Ror4R1W_XR.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Holds one result per AlgoContext. The no-arg constructor leaves it null, so getMacros needs
   * the AlgoRunner constructor.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_6Ror4R1W_XR>>>> mem;

  private final AlgoBase<MacroLike> A_MM_3R1W_A90_INSTANCE;

  public A_MM_6Ror4R1W_XR() {
    super();
    mem = null;
    A_MM_3R1W_A90_INSTANCE = null;
  }

  public A_MM_6Ror4R1W_XR(final AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.newCache
    (
      "A_MM_6Ror4R1W_XR",
      false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_6Ror4R1W_XR>>>>() 
      {
        @Override
        public RV<HashMap<Latency, List<MM_6Ror4R1W_XR>>> load (AlgoContext ax)
        {
          // Looks up a config by mode, algorithm name and rdepth. A null config means the context
          // is used unchanged.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            // A context the config rejects yields an empty map with ALGO_CONFIG_FILTERED, and the
            // cache stores that like any other result.
            if (!ac.algoContextOk(ax)) {
              return RV.of (new HashMap<>(), Diag.of(ALGO_CONFIG_FILTERED));
            }
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }
    );

    // Fetched once. It supplies both the type 1 macro arrays and the type 2 macros for every
    // stride.
    A_MM_3R1W_A90_INSTANCE = algoRunner.getAlgoInstance("A_MM_3R1W_A90");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_6Ror4R1W_XR";
    PortCapability pc = portCap("6Ror4R1W");
    List<String> tags = arrList ("XR");
    List<String> deps = arrList ("A_MM_3R1W_A90");
    // The two entries match the two types combined per stride, both 3R1W_A90 with the BASE role.
    List<TypeProps> typeProps = arrList (new TypeProps ("3R1W_A90", new Roles("BASE")), new TypeProps ("3R1W_A90", new Roles("BASE")));

    return new AlgoProps (name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_6Ror4R1W_XR>>> getMacros (AlgoContext ax)
  {
    // Any non-empty diag returns at once, before the cache, so disallowed contexts never load or
    // populate it.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of (new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_6Ror4R1W_XR>>> genMacrosByStriding (AlgoContext ax) {
    // A fresh pool is created per cache miss, and nt is the thread count that comes with it.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_6Ror4R1W_XR>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw propagate(e);
    } finally {
      // Shutting down in finally releases the pool threads even when striding throws, and
      // propagate rethrows checked exceptions unchecked.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_6Ror4R1W_XR>>> genMacrosByStriding (
    final AlgoContext ax,
    final ExecutorService es,
    final int nt
  ) throws Exception
  {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;
    final fn1 <Object, MM_6Ror4R1W_XR> propFn = ax.c.getPropFn ((MM_6Ror4R1W_XR) null, true);
    final HashMap<Latency, Aggregator<MM_6Ror4R1W_XR>> aggr = newHashMap();
    final Diag diag = NEW_EMPTY ();

    // Per-slot state is indexed by tidx. Each slot's closures run serially in one task, so two
    // threads never touch the same map, diag or worst value.
    final List<HashMap<Latency, Aggregator<MM_6Ror4R1W_XR>>> aggrs = newArrList(nt);
    for (int i=0; i < nt; i++) {aggrs.add (new HashMap());}

    final List<Diag> diags = newArrList(nt);
    for (int i=0; i < nt; i++) {diags.add (NEW_EMPTY());}

    final List<Object> worstPropVals = newArrList(nt);
    // Every slot's worst value starts at propMaxVal, and addToAggr receives the list and tidx.
    for (int i=0; i < nt; i++) {worstPropVals.add (ax.c.propMaxVal());}

    List<fn1<Void, Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> stridingFuts = newLinkedList();

    // Runs exactly once.
    for (int rep=0; rep<1; rep++)
    {
      // Bank counts are strided from 1 up to bcl.max(0).
      final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for (final BankCount n: nStrides.rv())
      {
        final NumBanks numBanks = new NumBanks(n);
        // Counts the bank-count limit rejects add BCL_NEVER_SATISFIED and get no task.
        if (!ax.bcl.accepts(numBanks)) {diag._add(BCL_NEVER_SATISFIED); continue;}

        // gateCount is 2*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf). For
        // n=2, b=32 and D(f)=1000 the sum is about 5598.197, so gateCount is about 11196.39.
        final Double gateCount = ArithUtils.mult(Double.valueOf(2.0),
          ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
          ArithUtils.mult(Double.valueOf(36.50803), D(n))),
          ArithUtils.mult(Double.valueOf(60.721119), D(b))),
          ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), D(n)), D(b))),
          ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), D(b)), D(f))));
        // The task only enumerates strides and returns closures. No macros are built until the
        // second phase.
        stridingFuts.add (es.submit (new Callable<RV<List<fn1<Void, Integer>>>>(){
          @Override
          public RV<List<fn1<Void, Integer>>> call ()
          {
            List<fn1<Void, Integer>> closures = newArrList();
            Diag diag = NEW_EMPTY();

            // Word arrays are strided for n banks under ax.bnkt. Each array's largest entry
            // becomes wP, which sizes the type 2 macro.
            final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());
            for (final WordsArray ws: wsStrides.rv())
            {
              final Words wP = ws.max();
              // b+1 bits, widened by the check bits of the selected error-correction scheme
              final BitsStrider bPStrider = new BitsStrider(Integer.valueOf(ax.ecc.hasECC()
                                                            ? ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), ECC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
                                                            ax.ecc.hasHEC()
                                                            ? ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), HEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
                                                            ax.ecc.hasQEC()
                                                            ? ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), QEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
                                                            ax.ecc.hasOEC()
                                                            ? ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), OEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
                                                            ax.ecc.hasParity() ? ArithUtils.add(b, Integer.valueOf(1)).getValue() + 1 :
                                                            ArithUtils.add(b, Integer.valueOf(1)).getValue()));
              // The width tested checks ECC first, then HEC, QEC and OEC. Parity adds only one
              // bit, so b=32 with parity alone gives 34, and with no scheme it gives 33.
              final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
              diag._addAll(bPStrides.diag());
              for (final Bits bP: bPStrides.rv())
              {
                // One closure is built per (n, ws, bP) combination, capturing these finals for
                // later execution on whatever slot it lands in.
                closures.add (new fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer tidx) {
                    // This local aggr shadows the outer merged map. Macros go into the slot's map,
                    // not the shared one.
                    HashMap<Latency, Aggregator<MM_6Ror4R1W_XR>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPVTNow starts at propZeroVal and is threaded through both type 1 and type 2
                    // pruning when efOpt is set.
                    Object bPVTNow = ax.c.propZeroVal();
                    // The stride text is built only under debug, so trace messages show it empty
                    // otherwise.
                    String stride = "";
                    if (debug) {
                      stride = summaries (f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                      L.debug ("Generating one stride for params: " + stride);
                    }

                    /* TYPE 1 */
                      int type1_n = 1;

                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                      if (type1_n != 0)
                      {
                        // Type 1 is requested as macro arrays over the whole words array ws at
                        // width bP, with the type 1 roles and this bank count.
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                          A_MM_3R1W_A90_INSTANCE.getMacroArrays (ax.assocFWB_A_MM(f, ws, bP, MM_6Ror4R1W_XR.type1_roles, numBanks));
                        type1_s = rv.rv();
                        // With efOpt, the set is filtered against the slot's worst value, and the
                        // returned value replaces bPVTNow for the type 2 step.
                        if (efOpt)
                        {
                          Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                          p = removeWorserTypesNCalcBestPropVal (ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = p.first();
                          bPVTNow = p.second();
                        }
                        diag._addAll(rv.diag());
                      }
                      else {
                        List<MacroArray<MacroLike>> l = newArrList(1); l.add(null);
                        type1_s = hashMap (Arrays.asList(Latency.ZERO), l);
                      }
                      // An empty type 1 set ends this closure early, since the cross product below
                      // would produce nothing.
                      if (type1_s.size()==0) {
                        if (trace) {L.trace ("Constructed 0 new macros for stride " + stride); }
                        return null;
                      } else if (trace) {L.trace ("Constructed type1_s " + type1_s.size()); }

                    /* TYPE 2 */
                    int type2_n = 1;

                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0)
                    {
                      // Type 2 is a single macro at the largest word count wP and the same width
                      // bP.
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_MM_3R1W_A90_INSTANCE.getMacros (ax.assocFWB_A_MM(f, wP, bP, MM_6Ror4R1W_XR.type2_roles, numBanks));
                      type2_s = rv.rv();
                      if (efOpt)
                      {
                        Pair<HashMap<Latency, List<MacroLike>>, Object>
                        p = removeWorserTypesNCalcBestPropVal (ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = p.first();
                        bPVTNow = p.second();
                      }
                      diag._addAll(rv.diag());
                    }
                    else {
                      List<MacroLike> l = newArrList(1); l.add(null);
                      type2_s = hashMap (Latency.ZERO, l);
                    }
                    if (type2_s.size()==0) {
                      if (trace) {L.trace ("Constructed 0 new macros for stride " + stride); }
                      return null;
                    } else if (trace) {L.trace ("Constructed type2_s " + type2_s.size()); }

                    // Forms the full cross product over all latencies of both sets. For example, 3
                    // arrays times 4 macros gives 12 candidates for this stride.
                    for (List<MacroArray<MacroLike>> type1_l: type1_s.values()) {
                      for (MacroArray<MacroLike> type1: type1_l) {
                      for (List<MacroLike> type2_l: type2_s.values()) {
                      for (MacroLike type2: type2_l) {
                        MM_6Ror4R1W_XR m = new MM_6Ror4R1W_XR (algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n, type2, type2_n);
                        addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                      }}}
                    }
                    return null;
                  }
                });
              }
            }
            return RV.of (closures, diag);
          }
        }));
      }
    }
    // Waits for the tasks in submission order. get rethrows a task failure as ExecutionException,
    // which the caller propagates.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = stridingFuts.iterator();
    while (iter.hasNext())
    {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closure i goes to slot i mod nt, so 7 closures with nt=3 split 3, 2, 2.
    List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    int k=0;
    for (int i=0; i<nt; i++) {lClosures.add (new ArrayList());}
    for (fn1<Void, Integer> c: closures) {
      lClosures.get(k).add(c);
      k=(k+1)%(nt);
    }

    List<Future<Void>> futs = newLinkedList();
    for (int i=0; i<nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(tidx);
      // Runs one task per slot, each invoking its closures with its own tidx.
      futs.add (es.submit (new Callable<Void>(){
        @Override
        public Void call() {
          for (fn1<Void, Integer> c: cs) {c.invoke (tidx);}
          return null;
        }
      }));
    }
    // All slots must finish before merging, or the merge would read maps still being written.
    Iterator<Future<Void>> voidIter = futs.iterator();
    while (voidIter.hasNext())
    {
      Future<Void> fut = voidIter.next();
      voidIter.remove();
      fut.get();
    }

    // Folds every slot's aggregator and diag into the shared ones, which aggrsToRes turns into the
    // per-latency result.
    for (HashMap<Latency, Aggregator<MM_6Ror4R1W_XR>> aggrOne: aggrs) {
      addToAggr (ax, aggr, aggrOne);
    }
    for (Diag diagOne: diags) {
      diag._addAll(diagOne);
    }

    return aggrsToRes(aggr, diag);
  }

}
