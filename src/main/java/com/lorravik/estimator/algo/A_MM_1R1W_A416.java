/*
 * Generates candidate MM_1R1W_A416 macros for an AlgoContext by striding over bank counts,
 * per-bank word layouts, bank word widths and sub-bank counts, and combining eleven sub-blocks
 * fetched from the A_CM_1R1W algorithm for each combination. getMacros checks permission and then
 * serves results from a per-context Guava cache, whose loader applies any mode AlgoConfig before
 * running the generator. Generation runs in two parallel phases on a private thread pool: one task
 * per accepted bank count builds a list of closures, one per stride combination, and those
 * closures are then dealt round-robin to nt worker tasks. Each worker writes only to the
 * aggregator, Diag and worst property value at its own thread index, and once all workers finish
 * these per-thread results are merged into a single latency-keyed result.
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

public final class A_MM_1R1W_A416 extends AlgoBase<MM_1R1W_A416> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A416.class);
  /**
   * Both flags are read from the logger once, at class initialization, so a log level changed
   * later does not switch the extra logging on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Per-context memo of generated results, created through the AlgoRunner and filled by the loader
   * below; entries are keyed by the context passed to getMacros, not by the merged context the
   * loader derives.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A416>>>> mem;
  /**
   * Sub-block generator obtained by name from the AlgoRunner; all eleven component slots of a
   * macro are filled from this one instance.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the dependency null, so getMacros and generation, which dereference them,
   * need an instance built with an AlgoRunner.
   */
  public A_MM_1R1W_A416() {
    super(); mem = null; A_CM_1R1W_INSTANCE = null;
  }

  /**
   * The cache is built before A_CM_1R1W is resolved; the loader only reads A_CM_1R1W_INSTANCE when
   * a load runs through getMacros, after construction has finished.
   */
  public A_MM_1R1W_A416(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A416>>>>newCache("A_MM_1R1W_A416", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A416>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_1R1W_A416>>> load(final AlgoContext _ax) {
          AlgoContext ax = _ax;
          // A mode-specific AlgoConfig, looked up by mode, a and rdepth, may reject the context,
          // and then an empty map carrying ALGO_CONFIG_FILTERED is cached; with no config the
          // context is used unchanged.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_1R1W_A416>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            // Generation uses the merged context, while the cache entry stays under the caller's
            // original key.
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }
    );
    this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  /**
   * The eleven TypeProps entries, one BASE then ten UNDEFINED, line up with the eleven component
   * slots type1 to type11 filled during generation; the single dependency is the algorithm fetched
   * in the constructor.
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_1R1W_A416";
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList(
      "A_CM_1R1W"
    );
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1R1W", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * The permission check runs before the cache lookup, so a refused context returns an empty map
   * with the refusal Diag and is never stored; a failure thrown by the loader reaches the caller
   * wrapped in an unchecked Guava exception.
   */
  @Override public RV<HashMap<Latency, List<MM_1R1W_A416>>> getMacros(final AlgoContext ax) {
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1R1W_A416>>(), allowed);
    return mem.getUnchecked(ax);
  }

  /**
   * Owns a fresh thread pool for exactly one generation: checked failures, including
   * ExecutionException from worker futures, are rethrown unchecked by Throwables.propagate, and
   * the finally block shuts the pool down whether generation succeeds or fails.
   */
  private RV<HashMap<Latency, List<MM_1R1W_A416>>> genMacrosByStriding(final AlgoContext ax) {
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_A416>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * The lists aggrs, diags and worstPropVals each hold nt slots, one per worker index, so closures
   * running at the same time on different workers never write to the same slot.
   */
  private RV<HashMap<Latency, List<MM_1R1W_A416>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // Property function handed to addToAggr for every macro built.
    final fn1<Object, MM_1R1W_A416> propFn = ax.c.<MM_1R1W_A416>getPropFn(null, true);

    final HashMap<Latency, Aggregator<MM_1R1W_A416>> aggr = Utils.newHashMap();

    final Diag diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_1R1W_A416>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A416>>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    // Each worker slot starts at ax.c.propMaxVal(); addToAggr receives the whole list with the
    // worker index, and closures read their own slot as the bound for efopt pruning.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<fn1<Void, Integer>> closures = Utils.newArrList();

    // Futures of the first phase, one per bank count that passes the bcl check; each yields the
    // closures and Diag of its stride slice.
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    // Construct underlying composite blocks
    for (int P = 0; P < 1; P++) {
  // w' adds 4 * 8 = 32 to w, for example w = 1024 gives w' = 1056; the same sum is repeated below
  // as the total handed to WordsArrayStrider.
  final Words wP = ArithUtils.add(w, 4 * 8); // w'
  final Bits y = AlgoUtils.bits(AlgoUtils.lg(w)); // y : Address bits
  final Bits yP = ArithUtils.add(y, AlgoUtils.ECC_BITS(y)); // y' : Address bits
  final Bits q = AlgoUtils.bits(4); // q : Participation counter
  // l multiplies the address-bit count lg(w) by the 4-bit q width, for example lg(w) = 10 gives l
  // = 40 and s = lg(w) + 1 = 11; y, l and s each get a primed copy widened by ECC_BITS.
  final Bits l = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.bits(AlgoUtils.lg(w)), q)); // l : Lock bits
  final Bits lP = ArithUtils.add(l, AlgoUtils.ECC_BITS(l)); // l' : Lock bits
  final Bits s = AlgoUtils.bits(ArithUtils.add(AlgoUtils.lg(w), 1)); // s : Stamp bits
  final Bits sP = ArithUtils.add(s, AlgoUtils.ECC_BITS(s)); // s' : Stamp bits
  // Bank counts are strided from 1 with upper argument ax.bcl.max(0); the strider Diag is kept
  // even when a count is then rejected.
  final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0)); // n : Number of banks
  final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
  diag._addAll(n_strides.diag());
  for (final BankCount n : n_strides.rv()) {
    final Bits p = AlgoUtils.TAG_BITS(n); // p : Tag bits
    final NumBanks numBanks = new NumBanks(n);
    // A count the bcl rejects is recorded as BCL_NEVER_SATISFIED and gets no task, so it
    // contributes no closures.
    if (!ax.bcl.accepts(numBanks)) {
      diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
      continue;
    }
    // gateCount is computed once per bank count and shared by every macro from it: 2.4 times
    // (1535.1794 + 36.50803·D(n) + 60.721119·D(b) + 1.21992·D(n)·D(b) + 0.061526589·D(b)·D(f));
    // with D(n) = 1 and D(b) = D(f) = 0 it is 2.4 × 1571.68743 ≈ 3772.05.
    final Double gateCount = ArithUtils.mult(Double.valueOf(2.4),
  ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794), ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))), ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f)))
    );
    // The slice task only enumerates strides and builds closures; it calls no sub-block generator
    // itself, leaving that work to the worker phase.
    strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
      public RV<List<fn1<Void, Integer>>> call() {
        List<fn1<Void, Integer>> sliceClosures = Utils.<fn1<Void, Integer>>newArrList();
        final Diag sliceDiag = Diag.NEW_EMPTY();

    // The strider is given n, the total w + 32 and ax.bnkt; wPP then takes the largest entry of
    // each resulting WordsArray.
    final WordsArrayStrider ws_s = new WordsArrayStrider(n, ArithUtils.add(w, 4 * 8), ax.bnkt); // w'' : Bank word size
    final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s);
    sliceDiag._addAll(ws_strides.diag());
    for (final WordsArray ws : ws_strides.rv()) {
      final Words wPP = ws.max();
      // The base width for bank-word strides follows the first ecc flag that is set, checked in
      // the order ECC, HEC, QEC, OEC, parity: parity alone turns b = 64 into 65, and with no flag
      // b is used as is.
      final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
          : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
          : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
          : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
          : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()); // b' : Bits in bank word
      final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
      sliceDiag._addAll(bP_strides.diag());
      for (final Bits bP : bP_strides.rv()) {
        // b'' adds ECC_BITS to each strided b' whatever ax.ecc holds.
        final Bits bPP = ArithUtils.add(bP, AlgoUtils.ECC_BITS(bP)); // b''
        final BankCountStrider e_s = new BankCountStrider(4, 4); // e : Number of sub-banks
        final RV<List<BankCount>> e_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(e_s);
        sliceDiag._addAll(e_strides.diag());
        for (final BankCount e : e_strides.rv()) {
          final Bits r = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.lg(q), e)); // r : Replica number bits
          final Bits rP = ArithUtils.add(r, AlgoUtils.ECC_BITS(r)); // r' : Replica number bits
          final Words wPPP = ArithUtils.ceil(wP, e); // w''' : Bank line size
      // One closure per (ws, b', e) combination; it captures these stride values and is later run
      // on a worker with its thread index, which selects the per-thread aggregator, Diag and worst
      // value it uses.
      sliceClosures.add(new fn1<Void, Integer>() {
        @Override public Void invoke(final Integer threadIdx) {
        HashMap<Latency, Aggregator<MM_1R1W_A416>> threadAggr = aggrs.get(threadIdx);
        Diag threadDiag = diags.get(threadIdx);
        // The worker's bound is read once, before any fetch, so efopt pruning in this closure uses
        // the value from when it started; bPVTNow starts at ax.c.propZeroVal() and is carried from
        // one slot's pruning into the next.
        Object worstPropVal = worstPropVals.get(threadIdx);
        Object bPVTNow = ax.c.propZeroVal();
        // stride stays empty unless debug logging is on, so the trace messages below print no
        // parameters at trace level alone.
        String stride = "";
        if (debug) {
          stride = Utils.summaries(f, w, b, n, ws, bP, e, wP, y, yP, bPP, q, l, lP, r, rP, s, sP, p, wPP, wPPP, numBanks, gateCount).toString();
          L.debug("Generating one stride for params: " + stride);
        }

        // Each of the eleven slots follows the same pattern: fetch candidates from A_CM_1R1W for
        // its own words and bits, optionally prune them, keep the Diag, and stop if nothing is
        // left, since one empty slot makes the product below empty and later fetches would be
        // wasted.
        final int type1_n = 1;
        HashMap<Latency, List<MacroLike>> type1_s = null;
        if (type1_n != 0) {
          // type1 uses words w with bits y'.
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, yP, MM_1R1W_A416.type1_roles));
          type1_s = rv.rv();
          if (efopt) {
            // With efopt the returned pair replaces both the candidate map and bPVTNow, so each
            // later slot is pruned against the value accumulated by the slots before it.
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
            type1_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          // With a count of zero the slot holds one null entry keyed by Latency.ZERO, so the
          // nested loops below still run once for it.
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type1_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        // An empty map ends the closure with no macros; the Diag from the fetch has already been
        // added to this worker's Diag.
        if (type1_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type1_s " + type1_s.size());

        final int type2_n = 1;
        HashMap<Latency, List<MacroLike>> type2_s = null;
        if (type2_n != 0) {
          // type2 pairs w with b''; types 3 and 4 both use w''' with r'.
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, bPP, MM_1R1W_A416.type2_roles));
          type2_s = rv.rv();
          if (efopt) {
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
            type2_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        if (type2_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type2_s " + type2_s.size());

        final int type3_n = 1;
        HashMap<Latency, List<MacroLike>> type3_s = null;
        if (type3_n != 0) {
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, rP, MM_1R1W_A416.type3_roles));
          type3_s = rv.rv();
          if (efopt) {
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
            type3_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        if (type3_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type3_s " + type3_s.size());

        final int type4_n = 1;
        HashMap<Latency, List<MacroLike>> type4_s = null;
        if (type4_n != 0) {
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, rP, MM_1R1W_A416.type4_roles));
          type4_s = rv.rv();
          if (efopt) {
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
            type4_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type4_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        if (type4_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type4_s " + type4_s.size());

        // Counts are 2 for slots 5 to 10 and 1 for the others; each count goes both to the pruning
        // call and to the macro constructor.
        final int type5_n = 2;
        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type5_s = null;
        if (type5_n != 0) {
          // Slots 5 and 8 ask for MacroArrays over the whole WordsArray ws, keyed by a list of
          // latencies, instead of single macros for one word count.
          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, sP, MM_1R1W_A416.type5_roles));
          type5_s = rv.rv();
          if (efopt) {
            Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type5_s, type5_n);
            type5_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1); list.add(null);
          // The zero-count entry for array slots is keyed by a one-element list holding
          // Latency.ZERO.
          type5_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), list);
        }
        if (type5_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type5_s " + type5_s.size());

        final int type6_n = 2;
        HashMap<Latency, List<MacroLike>> type6_s = null;
        if (type6_n != 0) {
          // Slots 6, 7, 9 and 10 use the largest bank entry wPP, with s', p, l' and p
          // respectively; slot 11 uses w' with l'.
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, sP, MM_1R1W_A416.type6_roles));
          type6_s = rv.rv();
          if (efopt) {
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type6_s, type6_n);
            type6_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type6_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        if (type6_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type6_s " + type6_s.size());

        final int type7_n = 2;
        HashMap<Latency, List<MacroLike>> type7_s = null;
        if (type7_n != 0) {
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, p, MM_1R1W_A416.type7_roles));
          type7_s = rv.rv();
          if (efopt) {
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type7_s, type7_n);
            type7_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type7_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        if (type7_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type7_s " + type7_s.size());

        final int type8_n = 2;
        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type8_s = null;
        if (type8_n != 0) {
          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, lP, MM_1R1W_A416.type8_roles));
          type8_s = rv.rv();
          if (efopt) {
            Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type8_s, type8_n);
            type8_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1); list.add(null);
          type8_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), list);
        }
        if (type8_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type8_s " + type8_s.size());

        final int type9_n = 2;
        HashMap<Latency, List<MacroLike>> type9_s = null;
        if (type9_n != 0) {
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, lP, MM_1R1W_A416.type9_roles));
          type9_s = rv.rv();
          if (efopt) {
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type9_s, type9_n);
            type9_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type9_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        if (type9_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type9_s " + type9_s.size());

        final int type10_n = 2;
        HashMap<Latency, List<MacroLike>> type10_s = null;
        if (type10_n != 0) {
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, p, MM_1R1W_A416.type10_roles));
          type10_s = rv.rv();
          if (efopt) {
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type10_s, type10_n);
            type10_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type10_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        if (type10_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type10_s " + type10_s.size());

        final int type11_n = 1;
        HashMap<Latency, List<MacroLike>> type11_s = null;
        if (type11_n != 0) {
          RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, lP, MM_1R1W_A416.type11_roles));
          type11_s = rv.rv();
          if (efopt) {
            Pair<HashMap<Latency, List<MacroLike>>, Object> removed = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type11_s, type11_n);
            type11_s = removed.first();
            bPVTNow = removed.second();
          }
          threadDiag._addAll(rv.diag());
        }
        else {
          List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
          type11_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
        }
        if (type11_s.size() == 0) {
          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if (trace) L.trace("Constructed type11_s " + type11_s.size());


    // Full Cartesian product over every latency bucket and every candidate in each of the eleven
    // maps; if each map held two candidates in total, one closure would build 2^11 = 2048 macros,
    // so the sizes left after any pruning above set the cost.
    for (List<MacroLike> type1_l : type1_s.values()) {
    for (MacroLike type1 : type1_l) {
    for (List<MacroLike> type2_l : type2_s.values()) {
    for (MacroLike type2 : type2_l) {
    for (List<MacroLike> type3_l : type3_s.values()) {
    for (MacroLike type3 : type3_l) {
    for (List<MacroLike> type4_l : type4_s.values()) {
    for (MacroLike type4 : type4_l) {
    for (List<MacroArray<MacroLike>> type5_l : type5_s.values()) {
    for (MacroArray<MacroLike> type5 : type5_l) {
    for (List<MacroLike> type6_l : type6_s.values()) {
    for (MacroLike type6 : type6_l) {
    for (List<MacroLike> type7_l : type7_s.values()) {
    for (MacroLike type7 : type7_l) {
    for (List<MacroArray<MacroLike>> type8_l : type8_s.values()) {
    for (MacroArray<MacroLike> type8 : type8_l) {
    for (List<MacroLike> type9_l : type9_s.values()) {
    for (MacroLike type9 : type9_l) {
    for (List<MacroLike> type10_l : type10_s.values()) {
    for (MacroLike type10 : type10_l) {
    for (List<MacroLike> type11_l : type11_s.values()) {
    for (MacroLike type11 : type11_l) {

        // Each macro receives every stride value and derived width, one candidate and its count
        // per slot, and the gateCount of its bank count.
        MM_1R1W_A416 macro = new MM_1R1W_A416(
          algoRunner,
          ax,
          f, w, b, n, ws, bP, e, wP, y, yP, bPP, q, l, lP, r, rP, s, sP, p, wPP, wPPP, numBanks, gateCount,
          type1, type1_n,
          type2, type2_n,
          type3, type3_n,
          type4, type4_n,
          type5, type5_n,
          type6, type6_n,
          type7, type7_n,
          type8, type8_n,
          type9, type9_n,
          type10, type10_n,
          type11, type11_n
        );

        // Adds to this worker's aggregator only; the worker index also selects the worstPropVals
        // slot passed along.
        AlgoBase.<MM_1R1W_A416>addToAggr(ax, threadAggr, macro, propFn, worstPropVals, threadIdx);

    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }
    }

        // A closure returns nothing; its output lives in the per-thread aggregator and Diag.
        return null;
      }
     }); // end closure

        }
      }
    }
        // The slice's closures and its strider Diag go back to the caller, which gathers every
        // slice before running any closure.
        return RV.<List<fn1<Void, Integer>>>of(sliceClosures, sliceDiag);
      }
    })); // strideFuts.add

  }
  }
    // Futures are drained in submission order and removed as consumed; get blocks until each slice
    // is done, and the first failure propagates as ExecutionException, skipping the rest. The
    // second get on the same future returns the stored result without waiting again.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin: with nt = 3 and 7 closures, worker 0 gets closures 0, 3 and
    // 6, worker 1 gets 1 and 4, and worker 2 gets 2 and 5.
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // Each worker task runs its closures one after another with its fixed index tidx, which
      // keeps the per-thread slots unshared.
      futs.add(es.submit(new Callable<Void>() {
        @Override public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before merging, since the merge reads the per-thread aggregators
    // they fill; a worker failure surfaces here.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Merging runs on the calling thread in worker-index order, after which aggrsToRes turns the
    // combined aggregators and Diag into the returned map.
    for (HashMap<Latency, Aggregator<MM_1R1W_A416>> threadAggr : aggrs) {
      addToAggr(ax, aggr, threadAggr);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
