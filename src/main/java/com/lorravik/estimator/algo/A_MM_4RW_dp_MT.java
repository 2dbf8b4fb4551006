/*
 * Builds every candidate memory macro for a request by enumerating bank-count, word-split and
 * bit-width strides and assembling each candidate from five sub-macros. Four sub-macros come from
 * the A_CM_2RW algorithm and one comes from A_CM_2R2W. Work runs in two pooled phases. First, one
 * task per outer bank count builds deferred closures. Second, those closures are dealt round-robin
 * to worker slots, and each slot owns its own aggregator, diagnostics and worst property value.
 * Results are cached per AlgoContext, and the per-slot aggregators are merged only after every
 * worker has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

import static com.lorravik.common.util.Utils.*;

/**
 * Concrete 4RW algorithm tagged MT whose results are MM_4RW_dp_MT macros grouped by Latency.
 */
public final class A_MM_4RW_dp_MT extends AlgoBase<MM_4RW_dp_MT>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_4RW_dp_MT.class);

  /**
   * Both log levels are read once when the class loads, so later changes to the logger level do
   * not switch tracing or debug summaries on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memoises the full Latency-to-macros result per AlgoContext, including any diagnostics, so
   * repeated requests with an equal context skip the striding work.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4RW_dp_MT>>>> mem;

  /**
   * Sub-algorithms that supply the parts, looked up by name from the runner; the names match the
   * dependencies declared in algoProps.
   */
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  /**
   * Leaves the cache and both sub-algorithm references null; only the AlgoRunner constructor wires
   * them up.
   */
  public A_MM_4RW_dp_MT()
  {
    this.mem = null;
    this.A_CM_2RW_INSTANCE = null;
    this.A_CM_2R2W_INSTANCE = null;
  }

  /**
   * The cache loader applies the mode's AlgoConfig before generating. A config that rejects the
   * context yields an empty map tagged ALGO_CONFIG_FILTERED, and otherwise generation runs on the
   * config-merged context.
   */
  public A_MM_4RW_dp_MT(AlgoRunner algoRunner)
  {
    super(algoRunner);
    this.mem  = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_4RW_dp_MT>>>> newCache(
      "A_MM_4RW_dp_MT",
      false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4RW_dp_MT>>>>()
      {
        public RV<HashMap<Latency, List<MM_4RW_dp_MT>>> load(AlgoContext ax)
        {
          // A null config means no filtering or merging, and the context is used as given.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.<HashMap<Latency, List<MM_4RW_dp_MT>>>of(
                  new HashMap<Latency, List<MM_4RW_dp_MT>>(),
                  Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)
                );
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }
    );

    // Resolved after the cache is created; the loader only reads these fields when it runs, which
    // happens later through getMacros.
    this.A_CM_2RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2RW");
    this.A_CM_2R2W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_2R2W");
  }

  /**
   * Declares the algorithm's identity, port capability, dependencies and the props of its five
   * part types, in the same order as the five parts assembled per stride.
   */
  protected AlgoProps algoProps() {
    String   name     = "A_MM_4RW_dp_MT";
    PortCapability pc = PortCapability.portCap("4RW");
    boolean isConcrete      = true;
    List<String> tags = arrList("MT");
    List<String> deps = arrList("A_CM_2RW", "A_CM_2R2W");
    // Entries one to four are the 2RW parts with role BASE, and entry five is the 2R2W part with
    // role UNDEFINED.
    List    <TypeProps> typeProps = arrList(new TypeProps("2RW", new Roles("BASE")), new TypeProps("2RW", new Roles("BASE")), new TypeProps("2RW", new Roles("BASE")), new TypeProps("2RW", new Roles("BASE")), new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, isConcrete, tags, deps, typeProps);
  };

  /**
   * Returns an empty map carrying the runner's diagnostic when the runner does not allow this
   * algorithm for the context; only allowed contexts reach, and populate, the cache.
   */
  public RV<HashMap<Latency, List<MM_4RW_dp_MT>>> getMacros(AlgoContext ax)
  {
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.<HashMap<Latency, List<MM_4RW_dp_MT>>>of(new HashMap<Latency, List<MM_4RW_dp_MT>>(), allowed);
    
    // getUnchecked runs the loader on a miss; an exception thrown while loading surfaces
    // unchecked.
    return this.mem.getUnchecked(ax);
  }

  /**
   * Owns the thread pool for one generation: the pool is always shut down in finally, and checked
   * exceptions are rethrown unchecked through Guava's Throwables.propagate.
   */
  private RV<HashMap<Latency, List<MM_4RW_dp_MT>>> genMacrosByStriding(AlgoContext ax)
  {
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es  = pair.first();
    int             nt  = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4RW_dp_MT>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch(Exception e) { throw Throwables.propagate(e); }
    finally { AlgoRunnerUtils.shutdownPool(es); }
  }

  /**
   * nt is the worker count returned with the pool and sets how many per-slot aggregators,
   * diagnostics and worst values exist. Slot tidx is touched only by the single task given that
   * index, so no slot is written concurrently.
   */
  private RV<HashMap<Latency, List<MM_4RW_dp_MT>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt)
    throws Exception
  {
    final Frequency                               f = ax.f;
    final Words                                   w = ax.w;
    final Bits                                    b = ax.b;
    final boolean                              efopt= ax.efopt;
    // Property function for the context's cost criterion, applied when candidates are added to an
    // aggregator.
    final fn1<Object, MM_4RW_dp_MT> propFn = ax.c.getPropFn((MM_4RW_dp_MT)null, true);
    final HashMap<Latency, Aggregator<MM_4RW_dp_MT>> aggr  = newHashMap();
    final Diag                                    diag     = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_4RW_dp_MT>>> aggrs = newArrList(nt);  for (int i = 0; i < nt; i++) { aggrs.add(new HashMap<Latency, Aggregator<MM_4RW_dp_MT>>()); }
    final List<Diag>                              diags    = newArrList(nt);        for (int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY()); }
    // Each slot's worst property value starts at the criterion's maximum, so no candidate is
    // pruned against it until that slot's aggregator has produced a real bound.
    final List                                    <Object> worstPropVals = newArrList(nt);               for (int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal()); }

    final List                                    <fn1<Void, Integer>> closures       = newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>>                         closureFuts  = newLinkedList();

    // Runs exactly once.
    for (int rep = 0; rep < 1; rep++) {

        // Outer bank count m comes from stride limit index 0 of the context's bank-count limits;
        // each m becomes its own pool task.
        BankCountStrider          mS = new BankCountStrider(1, ax.bcl.max(0));
        RV<List<BankCount>>   mStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(mS);
        diag._addAll(mStrides.diag());

        for (final BankCount m : mStrides.rv()) {

          /** The closures for each m are built on the pool */
          closureFuts.add(
              es.submit(
                new Callable<RV<List<fn1<Void, Integer>>>>() {
                  // Runs on the pool and only builds closures; no macros are created here, so
                  // nothing touches the shared aggregators yet.
                  public RV<List<fn1<Void, Integer>>> call() {
        // These locals shadow the outer closures and diag, so each m task collects its own, and
        // they are merged later in submission order.
        List<fn1<Void, Integer>> closures = newArrList();
        Diag diag = Diag.NEW_EMPTY();

        // Inner bank count n uses stride limit index 1.
        BankCountStrider          nS = new BankCountStrider(1, ax.bcl.max(1));
        RV<List<BankCount>>   nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nS);
        diag._addAll(nStrides.diag());

        for (final BankCount n : nStrides.rv()) {
          // Extra bit width derived from n, later used as the bit width of the 2R2W part.
          final Bits                          p = AlgoUtils.MT_BITS(n);
          final NumBanks                      numBanks = new NumBanks(ArithUtils.mult(m, n));
          // Total banks is m times n; for example m=2 and n=4 give 8. A product the limits reject
          // is recorded as BCL_NEVER_SATISFIED and skipped.
          if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
          // Enumerates m-by-n arrays of word counts that split w across banks under the bank type
          // bnkt.
          Words2DArrayStrider         wsS = new Words2DArrayStrider(m, n, w, ax.bnkt);
          RV<List<Words2DArray>>  wsStrides = algoRunner.getStriderFactory().getAllStrides(wsS);
          diag._addAll(wsStrides.diag());

          for (Words2DArray ws : wsStrides.rv()) {

            // Per-array derived sizes: wPP is the largest cell, wc and wr hold per-column and
            // per-row maxima, and wPPP is the sum of the row maxima.
            final Words                                  wPP = ws.max();
            final WordsArray                              wc = ws.cols_max();
            final WordsArray                              wr = ws.rows_max();
            final Words                                 wPPP = wr.sum();

            // The starting bit width adds check bits for the first code type that is enabled,
            // checked in the order ECC, HEC, QEC, OEC; parity adds one bit, so b=32 becomes 33,
            // and otherwise b is used as is.
            BitsStrider     bPS = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                                  : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                                  : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                                  : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                  : ax.ecc.hasParity() ? (b.getValue() + 1) : b.getValue()
                                                );
            RV<List<Bits>>  bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
            diag._addAll(bPStrides.diag());

            for (final Bits bP : bPStrides.rv()) {

              /** Each closure runs later on worker tidx, using that worker's aggregator and diag **/

              closures.add(
                  new fn1<Void, Integer>() {
                    // Runs later on the worker given slot tidx, so it uses that slot's aggregator,
                    // diagnostics and worst value rather than the shared ones.
                    public Void invoke(Integer tidx) {
                      HashMap<Latency, Aggregator<MM_4RW_dp_MT>> aggr = aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);

                      // Running best-case property total across the parts fetched so far, starting
                      // from the criterion's zero.
                      Object bPVTNow  = ax.c.propZeroVal();

                      String stride = "";
                      // The stride summary is built only when debug is on, and the trace messages
                      // below reuse it.
                      if (debug) { stride = summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks).toString(); L.debug("Generating one stride for params: " + stride); }
        final int type1_n = 1; HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
        if (type1_n != 0) {
          // Part 1 is a 2D array of 2RW macros sized by the whole word array ws at width bP.
          RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv = A_CM_2RW_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_4RW_dp_MT.type1_roles));
          type1_s = rv.rv();
          // With efopt, part types that cannot beat the slot's worst value are dropped, and the
          // best achievable value is added to bPVTNow, so later parts are pruned against a tighter
          // total.
          if (efopt) { Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); type1_s = p1.first(); bPVTNow = p1.second(); }
          diag._addAll(rv.diag());
        }
        else { List<Macro2DArray<MacroLike>> fallback = newArrList(1); fallback.add(null); type1_s = hashMap(Arrays.asList(Latency.ZERO),fallback); }
        // An empty part set means this stride can yield no macro, so the closure stops before
        // fetching the remaining parts.
        if (type1_s.size() == 0) { if (trace) { L.trace("Constructed 0 new macros for stride " + stride); } return null; } else { if (trace) { L.trace("Constructed type1_s " + type1_s.size()); } }
        final int type2_n = 1; HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
        if (type2_n != 0) {
          // Part 2 is a 1D 2RW array sized by the column maxima wc.
          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_4RW_dp_MT.type2_roles));
          type2_s = rv.rv();
          if (efopt) { Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n); type2_s = p1.first(); bPVTNow = p1.second(); }
          diag._addAll(rv.diag());
        }
        else { List<MacroArray<MacroLike>> fallback = newArrList(1); fallback.add(null); type2_s = hashMap(Arrays.asList(Latency.ZERO),fallback); }
        if (type2_s.size() == 0) { if (trace) { L.trace("Constructed 0 new macros for stride " + stride); } return null; } else { if (trace) { L.trace("Constructed type2_s " + type2_s.size()); } }
        final int type3_n = 1; HashMap<List<Latency>, List<MacroArray<MacroLike>>> type3_s = null;
        if (type3_n != 0) {
          // Part 3 is a 1D 2RW array sized by the row maxima wr.
          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wr, bP, MM_4RW_dp_MT.type3_roles));
          type3_s = rv.rv();
          if (efopt) { Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n); type3_s = p1.first(); bPVTNow = p1.second(); }
          diag._addAll(rv.diag());
        }
        else { List<MacroArray<MacroLike>> fallback = newArrList(1); fallback.add(null); type3_s = hashMap(Arrays.asList(Latency.ZERO),fallback); }
        if (type3_s.size() == 0) { if (trace) { L.trace("Constructed 0 new macros for stride " + stride); } return null; } else { if (trace) { L.trace("Constructed type3_s " + type3_s.size()); } }
        final int type4_n = 1; HashMap<Latency, List<MacroLike>> type4_s = null;
        if (type4_n != 0) {
          // Part 4 is a single 2RW macro sized by the largest cell wPP.
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, bP, MM_4RW_dp_MT.type4_roles));
          type4_s = rv.rv();
          if (efopt) { Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n); type4_s = p1.first(); bPVTNow = p1.second(); }
          diag._addAll(rv.diag());
        }
        else { List<MacroLike> fallback = newArrList(1); fallback.add(null); type4_s = hashMap(Latency.ZERO,fallback); }
        if (type4_s.size() == 0) { if (trace) { L.trace("Constructed 0 new macros for stride " + stride); } return null; } else { if (trace) { L.trace("Constructed type4_s " + type4_s.size()); } }
        // Part 5 is counted twice and comes from A_CM_2R2W, sized by wPPP words at the n-derived
        // width p.
        final int type5_n = 2; HashMap<Latency, List<MacroLike>> type5_s = null;
        if (type5_n != 0) {
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, p, MM_4RW_dp_MT.type5_roles));
          type5_s = rv.rv();
          if (efopt) { Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type5_s, type5_n); type5_s = p1.first(); bPVTNow = p1.second(); }
          diag._addAll(rv.diag());
        }
        else { List<MacroLike> fallback = newArrList(1); fallback.add(null); type5_s = hashMap(Latency.ZERO,fallback); }
        if (type5_s.size() == 0) { if (trace) { L.trace("Constructed 0 new macros for stride " + stride); } return null; } else { if (trace) { L.trace("Constructed type5_s " + type5_s.size()); } }
                            // Every combination of the surviving parts across all latency groups
                            // becomes one candidate; for example, sets of sizes 2, 1, 3, 1 and 2
                            // yield 12 candidates.
                            for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) { for (Macro2DArray<MacroLike> type1 : type1_l) {
        for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) { for (MacroArray<MacroLike> type2 : type2_l) {
        for (List<MacroArray<MacroLike>> type3_l : type3_s.values()) { for (MacroArray<MacroLike> type3 : type3_l) {
        for (List<MacroLike> type4_l : type4_s.values()) { for (MacroLike type4 : type4_l) {
        for (List<MacroLike> type5_l : type5_s.values()) { for (MacroLike type5 : type5_l) {
          MM_4RW_dp_MT mm = new MM_4RW_dp_MT
                              (algoRunner, ax, f, w, b, m, n, ws,
                                bP, wPP, wc, wr, wPPP, p, numBanks,
                                type1, type1_n , type2, type2_n , type3, type3_n ,
                                type4, type4_n , type5, type5_n );
          // Candidates go into this slot's own aggregator, with worstPropVals and tidx passed
          // along so the call can use this slot's bound.
          addToAggr(ax, aggr, mm, propFn, worstPropVals, tidx);
        }}}}}}}}}}
                      return null;
                    }
                  }
              );
            }
          }
        }
        // Returns every closure for this m together with the diagnostics gathered while striding.
        return RV.<List<fn1<Void, Integer>>>of(closures, diag);
      }}));}
    }

    // Futures are drained in submission order, so closures keep a stable order; a failed task
    // rethrows from get.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = closureFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin, so closure i goes to list i mod nt; for example, 10 closures
    // over 4 workers give lists of 3, 3, 2 and 2.
    List<List<fn1<Void, Integer>>> lClosures = newArrList(nt); int k = 0; for (int i = 0; i < nt; i++) { lClosures.add(new ArrayList<fn1<Void, Integer>>()); }
    for (fn1<Void, Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % nt; }

    List<Future<Void>> futs = newLinkedList();
    // One task per slot runs its list in sequence, passing its fixed tidx to every closure.
    for (int i = 0; i < nt; i++) { final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i); 
      futs.add(es.submit(new Callable<Void>() { public Void call() { for (fn1<Void,Integer> c : cs) { c.invoke(tidx); } return null; }}));
    }
    
    Iterator<Future<Void>> iter1 = futs.iterator();
    // All workers must finish before merging, because the slot maps are still being filled until
    // then.
    while (iter1.hasNext()) { Future<Void> fut = iter1.next(); iter1.remove(); fut.get(); }

    // Slot aggregators and diagnostics are folded into the shared ones only after every worker has
    // finished, and the merged aggregator is then turned into the Latency-to-macros result.
    for (HashMap<Latency, Aggregator<MM_4RW_dp_MT>> a : aggrs) { addToAggr(ax, aggr, a); }
    for (Diag d1 : diags) { diag._addAll(d1); }

    return aggrsToRes(aggr, diag);
  }
}
