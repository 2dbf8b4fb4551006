/*
 * Generates and caches candidate multi-macro memory layouts for a one-read one-write port by
 * striding over bank counts, per-bank word arrays and per-bank bit widths, and assembling each
 * candidate from nine kinds of sub-macro obtained from the A_CM_1R1W algorithm. getMacros first
 * gates a request through the runner, then serves it from a cache whose loader applies any
 * mode-specific config and calls the striding generator. Generation runs in two phases on one
 * pool. In the first, one task per accepted bank count builds closures, one per word-array and
 * bit-width stride. In the second, the closures are dealt round-robin to nt workers, each owning
 * its own slot of per-thread aggregators, diagnostics and worst-property values, which are merged
 * once every worker has finished.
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

/**
 * Each instance holds its own result cache and a handle to the A_CM_1R1W algorithm, and only the
 * runner constructor sets both.
 */
public final class A_MM_1R1W_A417 extends AlgoBase<MM_1R1W_A417> {

	///////////////////////////////////////////////////// STATIC FIELDS

  /**
   * The logger.
   */
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A417.class);

  /**
   * Both flags are read once when the class loads, so the debug stride summary and the trace
   * counts follow the log level in force then, not later changes.
   */
  private static final boolean trace = L.isTraceEnabled();

  private static final boolean debug = L.isDebugEnabled();

  ///////////////////////////////////////////////////// CORE FIELDS

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A417>>>> mem;

  /**
   * Source of every sub-macro and sub-macro array a candidate is built from; it is looked up by
   * name from the runner, matching the dependency that algoProps declares.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  ///////////////////////////////////////////////////// INIT

  public A_MM_1R1W_A417() {
    // Leaves the cache and the sub-algorithm null, so only an instance built with a runner can
    // produce macros.
    super();
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1W_A417(AlgoRunner algoRunner) {
    super(algoRunner);
    // On a lookup for a context not yet cached, the loader below computes the result, diagnostics
    // included, and the cache holds it for later equal contexts.
    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A417>>>>newCache("A_MM_1R1W_A417", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A417>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_1R1W_A417>>> load(AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth); // allow mode-specific overrides of AlgoContext
          if (ac != null) {
            // A config that rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED
            // instead of any generation, and that empty result is what the loader hands to the
            // cache.
            if (!ac.algoContextOk(ax)) {
              return RV.<HashMap<Latency, List<MM_1R1W_A417>>>of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            // Generation sees the merged context, but the cache key stays the caller's original
            // context, because reassigning the parameter does not change the key being loaded.
            ax = ac.mergedAlgoContext(ax);
          }
          return A_MM_1R1W_A417.this.genMacrosByStriding(ax);
        }
      });
    // Set after the cache exists; the loader reads this field only when a lookup runs, by which
    // time construction has finished.
    this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  ///////////////////////////////////////////////////// ALGORITHM PROPERTIES
  @Override
  protected AlgoProps algoProps() {
    // The nine TypeProps entries correspond to type1 through type9 in the generator. Index 0
    // carries the BASE role and the other eight carry UNDEFINED. The single dependency is the same
    // algorithm the constructor fetches.
    String name = "A_MM_1R1W_A417";
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.<String>arrList("MT");
    List<String> deps = Utils.<String>arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.<TypeProps>arrList(
      new TypeProps("1R1W", new Roles("BASE")), // 0
      new TypeProps("1R1W", new Roles("UNDEFINED")), // 1
      new TypeProps("1R1W", new Roles("UNDEFINED")), // 2
      new TypeProps("1R1W", new Roles("UNDEFINED")), // 3
      new TypeProps("1R1W", new Roles("UNDEFINED")), // 4
      new TypeProps("1R1W", new Roles("UNDEFINED")), // 5
      new TypeProps("1R1W", new Roles("UNDEFINED")), // 6
      new TypeProps("1R1W", new Roles("UNDEFINED")), // 7
      new TypeProps("1R1W", new Roles("UNDEFINED")) // 8
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  ///////////////////////////////////////////////////// PUBLIC INTERFACE

  @Override
  public RV<HashMap<Latency, List<MM_1R1W_A417>>> getMacros(AlgoContext ax) {
    // Any diagnostic from the runner's permission check short-circuits with an empty map carrying
    // it. These refusals bypass the cache, so a later permitted call with the same context still
    // reaches the loader.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.<HashMap<Latency, List<MM_1R1W_A417>>>of(new HashMap<>(), allowed);
    }
    // A failure inside generation comes out of getUnchecked as an unchecked exception rather than
    // a checked one.
    return this.mem.getUnchecked(ax);
  }

  ///////////////////////////////////////////////////// MACRO GENERATION IMPL

  private RV<HashMap<Latency, List<MM_1R1W_A417>>> genMacrosByStriding(AlgoContext ax) {
    // A fresh pool is built for each cache miss. nt, its worker count, sizes every per-thread list
    // in the generator and the round-robin split.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_A417>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones, such
      // as an ExecutionException from a failed task, in a RuntimeException.
      throw Throwables.propagate(e);
    }
    finally {
      // Runs on success and on failure alike, so the pool does not outlive the call.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Any exception raised by Future.get escapes from here, such as an ExecutionException when a
   * task fails or an InterruptedException while waiting.
   */
  private RV<HashMap<Latency, List<MM_1R1W_A417>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    // Property function taken from the context's criterion; it is handed to addToAggr with every
    // candidate.
    Utils.fn1<Object, MM_1R1W_A417> propFn = ax.c.<MM_1R1W_A417>getPropFn((MM_1R1W_A417) null, true);

    // Merged result; it is filled only after all workers finish, from the per-thread maps.
    HashMap<Latency, Aggregator<MM_1R1W_A417>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // Slot i of aggrs, diags and worstPropVals belongs to worker i. Closures fetch these slots by
    // the tidx they are invoked with, so two workers never write the same slot.
    final List<HashMap<Latency, Aggregator<MM_1R1W_A417>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_1R1W_A417>>>newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }
    final List<Diag> diags = Utils.<Diag>newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
    // Each worker's worst property value starts at the criterion's maximum value; the efopt
    // pruning in the closures compares against it.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();

    // First-phase futures; each yields the closures for one bank count together with that task's
    // striding diagnostics.
    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();

    // A single pass. The sizes derived below depend only on w, so they are computed once and
    // shared by every bank count.
    for (int rep = 0; rep < 1; rep++) {

      // wP is w plus 32 words, the same bound given to the words-array strider. y, l and s are bit
      // widths derived from lg(w), and each primed form adds ECC_BITS of its base. With q fixed at
      // 1, l equals y, and s is one more. For example, if lg(w) gives 10, then y and l are 10 and
      // s is 11 before ECC.
      Words wP = ArithUtils.add(w, 32);
      Bits y = AlgoUtils.bits(AlgoUtils.lg(w));
      Bits yP = ArithUtils.add(y, AlgoUtils.ECC_BITS(y));
      Bits q = AlgoUtils.bits(1);
      Bits l = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.bits(AlgoUtils.lg(w)), q));
      Bits lP = ArithUtils.add(l, AlgoUtils.ECC_BITS(l));
      Bits s = AlgoUtils.bits(ArithUtils.add(AlgoUtils.lg(w), 1));
      Bits sP = ArithUtils.add(s, AlgoUtils.ECC_BITS(s));

      // The strider's set of bank counts is enumerated once, and its diagnostics join the main
      // diag before any per-count work begins.
      BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(0)); // banks
      RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nS);
      diag._addAll(nStrides.diag());
      for (final BankCount n : nStrides.rv()) {

        // p depends only on the bank count; it is the bit width for the type5 and type8
        // sub-macros.
        Bits p = AlgoUtils.TAG_BITS(n);

        NumBanks numBanks = new NumBanks(n);
        // Counts the bank limit rejects are skipped with BCL_NEVER_SATISFIED and get no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Linear model in n, b, f and n times b, scaled by 2.4. For example, with D(n)=2, D(b)=32
        // and D(f)=0, the sum is 1535.1794 + 73.01606 + 1943.075808 + 78.07488 = 3629.346148,
        // giving 8710.4307552.
        Double gateCount = ArithUtils.mult(2.4D,
          ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794D,
          ArithUtils.mult(36.50803D, AlgoUtils.D(n))),
          ArithUtils.mult(60.721119D, AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(1.21992D, AlgoUtils.D(n)), AlgoUtils.D(b))),
          ArithUtils.mult(ArithUtils.mult(0.061526589D, AlgoUtils.D(b)), AlgoUtils.D(f))));

        // One first-phase task per accepted bank count. It captures n, numBanks, gateCount and p
        // as final values, so each task's closures see their own count.
        strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
            Diag diag = Diag.NEW_EMPTY();

            // Word arrays spread w+32 words over n banks subject to ax.bnkt. wPP, the largest
            // entry, sizes the per-bank sub-macros of types 4, 5, 7 and 8.
            WordsArrayStrider wsS = new WordsArrayStrider(n, ArithUtils.add(w, 32), ax.bnkt); // wordsPerBank
            RV<List<WordsArray>> wsStrides = A_MM_1R1W_A417.this.algoRunner.getStriderFactory().getAllStrides(wsS);
            diag._addAll(wsStrides.diag());
            for (WordsArray ws : wsStrides.rv()) {

              Words wPP = ws.max();

              // Bit striding starts from b widened by the first error-code mode present, checked
              // in the order ECC, HEC, QEC, OEC, then parity with one extra bit; with none of them
              // it starts from b itself.
              BitsStrider bPS = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
			                             : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
			                             : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
			                             : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
					             : ax.ecc.hasParity() ? b.getValue()+1
					             : b.getValue()); // bitsPerBankPerWord
              RV<List<Bits>> bPStrides = A_MM_1R1W_A417.this.algoRunner.getStriderFactory().getAllStrides(bPS);
              diag._addAll(bPStrides.diag());
              for (final Bits bP : bPStrides.rv()) {

                // bPP always adds ECC_BITS of the bit stride, whatever mode was picked above, and
                // gives the width of the type2 sub-macro.
                final Bits bPP = ArithUtils.add(bP, AlgoUtils.ECC_BITS(bP));

                // One closure per pair of word array and bit width. It does nothing until the
                // second phase invokes it with a worker index.
                closures.add(new Utils.fn1<Void, Integer>() {
                  public Void invoke(Integer tidx) { 
		    HashMap<Latency, Aggregator<MM_1R1W_A417>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    // The worker's bound is read once, at closure start, and is used unchanged for
                    // all nine pruning calls below.
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPVTNow starts at the criterion's zero and is threaded through each pruning
                    // call, each call returning the value the next one uses.
                    Object bPVTNow = ax.c.propZeroVal();
		    String stride = "";
                    // The summary string is built only under debug, so without it the trace lines
                    // print an empty stride.
                    if (debug) { stride = Utils.summaries(f, w, b, n, ws, bP, wP, y, yP, bPP, q, l, lP, s, sP, p, wPP, numBanks, gateCount).toString(); 
                      L.debug("Generating one stride for params: "+stride); }

                    /////////////////////////////// CONSTRUCT SUB-MACROS 

                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    final int type1_n = 1; // 1 'BASE' type1_s needed
                    if (type1_n != 0) {
                      // Each type lookup asks A_CM_1R1W for macros of a given size with that
                      // type's roles; this one uses w words by yP bits.
                      RV<HashMap<Latency, List<MacroLike>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, yP, MM_1R1W_A417.type1_roles));
                      type1_s = res.rv();
                      // Under efopt, the helper returns a reduced map and the updated bPVTNow; it
                      // also receives how many of this type one candidate uses.
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                      list.add(null);
                      type1_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    // An empty map for any type means no candidate can be built for this stride,
                    // so the closure returns before the remaining lookups and adds nothing.
                    if (type1_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type1_s "+type1_s.size()); }

                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    final int type2_n = 1; // 1 type2_s needed
                    if (type2_n != 0) {
                      // Same lookup shape, with w words by bPP bits.
                      RV<HashMap<Latency, List<MacroLike>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, bPP, MM_1R1W_A417.type2_roles));
                      type2_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                      list.add(null);
                      type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    if (type2_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type2_s "+type2_s.size()); }

                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type3_s = null;
                    final int type3_n = 2; // 2 type3_s needed
                    if (type3_n != 0) {
                      // Types 3 and 6 come back as macro arrays shaped by the word array ws and
                      // keyed by a list of latencies instead of a single latency; here the width
                      // is sP.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, sP, MM_1R1W_A417.type3_roles));
                      type3_s = res.rv(); 
                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                        type3_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                      list.add(null);
                      type3_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.<Latency>asList(Latency.ZERO), list);
                    }
                    if (type3_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type3_s "+type3_s.size()); }

                    HashMap<Latency, List<MacroLike>> type4_s = null;
                    final int type4_n = 2; // 2 type4_s needed
                    if (type4_n != 0) {
                      // wPP words by sP bits.
                      RV<HashMap<Latency, List<MacroLike>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, sP, MM_1R1W_A417.type4_roles));
                      type4_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                        type4_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                      list.add(null);
                      type4_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    if (type4_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type4_s "+type4_s.size()); }

                    HashMap<Latency, List<MacroLike>> type5_s = null;
                    final int type5_n = 2; // 2 type5_s needed
                    if (type5_n != 0) {
                      // wPP words by p bits; type8 below asks for the same size, but with its own
                      // roles.
                      RV<HashMap<Latency, List<MacroLike>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, p, MM_1R1W_A417.type5_roles));
                      type5_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type5_s, type5_n);
                        type5_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                      list.add(null);
                      type5_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    if (type5_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type5_s "+type5_s.size()); }

                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type6_s = null;
                    final int type6_n = 2; // 2 type6_s needed
                    if (type6_n != 0) {
                      // A macro array over ws with lP bits.
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, lP, MM_1R1W_A417.type6_roles));
                      type6_s = res.rv(); 
                      if (efopt) {
                        Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type6_s, type6_n);
                        type6_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                      list.add(null);
                      type6_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.<Latency>asList(Latency.ZERO), list);
                    }
                    if (type6_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type6_s "+type6_s.size()); }

                    HashMap<Latency, List<MacroLike>> type7_s = null;
                    final int type7_n = 2; // 2 type7_s needed
                    if (type7_n != 0) {
                      // wPP words by lP bits.
                      RV<HashMap<Latency, List<MacroLike>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, lP, MM_1R1W_A417.type7_roles));
                      type7_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type7_s, type7_n);
                        type7_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                      list.add(null);
                      type7_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    if (type7_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type7_s "+type7_s.size()); }

                    HashMap<Latency, List<MacroLike>> type8_s = null;
                    final int type8_n = 2; // 2 type8_s needed
                    if (type8_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, p, MM_1R1W_A417.type8_roles));
                      type8_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type8_s, type8_n);
                        type8_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                      list.add(null);
                      type8_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    if (type8_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type8_s "+type8_s.size()); }

                    HashMap<Latency, List<MacroLike>> type9_s = null;
                    final int type9_n = 1; // 1 type9_s needed
                    if (type9_n != 0) {
                      // wP words by lP bits, the one lookup sized by the padded total word count.
                      RV<HashMap<Latency, List<MacroLike>>> res = 
                        A_MM_1R1W_A417.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, lP, MM_1R1W_A417.type9_roles));
                      type9_s = res.rv();
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pr = A_MM_1R1W_A417.this.removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type9_s, type9_n);
                        type9_s = pr.first();
                        bPVTNow = pr.second();
                      }
                      diag._addAll(res.diag());
                    }
                    else {
                      List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                      list.add(null);
                      type9_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                    }
                    if (type9_s.size() == 0) 
                    { if (trace) L.trace("Constructed 0 new macros for stride "+stride); return null; }
                    else 
                    { if (trace) L.trace("Constructed type9_s "+type9_s.size()); }

                    /////////////////////////////// ITERATION 

                    for (List<MacroLike> type1_l : type1_s.values()) {
                      // Cartesian product over all nine sets, flattening each latency map's lists.
                      // The candidate count is the product of the set sizes: for example, two
                      // options for every type gives 2^9 = 512 candidates for one stride.
                      for (MacroLike type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values()) {
                          for (MacroLike type2 : type2_l) {
                            for (List<MacroArray<MacroLike>> type3_l : type3_s.values()) {
                              for (MacroArray<MacroLike> type3 : type3_l) {
                                for (List<MacroLike> type4_l : type4_s.values()) {
                                  for (MacroLike type4 : type4_l) {
                                    for (List<MacroLike> type5_l : type5_s.values()) {
                                      for (MacroLike type5 : type5_l) {
                                        for (List<MacroArray<MacroLike>> type6_l : type6_s.values()) {
                                          for (MacroArray<MacroLike> type6 : type6_l) {
                                            for (List<MacroLike> type7_l : type7_s.values()) {
                                              for (MacroLike type7 : type7_l) {
                                                for (List<MacroLike> type8_l : type8_s.values()) {
                                                  for (MacroLike type8 : type8_l) {
                                                    for (List<MacroLike> type9_l : type9_s.values()) {
                                                      for (MacroLike type9 : type9_l) {

                                                        // Each candidate carries every derived size, the
                                                        // bank count, the gate count, and each chosen
                                                        // sub-macro with its per-candidate count.
                                                        MM_1R1W_A417 m = new MM_1R1W_A417(A_MM_1R1W_A417.this.algoRunner, 
                                                            ax, f, w, b, n, ws, bP, 
                                                            wP, y, yP, bPP, q, l, lP, s, sP, p, wPP, numBanks, gateCount,
                                                            type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n, 
                                                            type5, type5_n, type6, type6_n, type7, type7_n, type8, type8_n, 
                                                            type9, type9_n
                                                            );
                                                        // aggr here is the worker's own map from aggrs,
                                                        // which shadows the outer merged aggregator.
                                                        // worstPropVals and tidx are passed along with it,
                                                        // so the helper is given this worker's slot.
                                                        AlgoBase.<MM_1R1W_A417>addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);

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

                    // The return value is always null; results leave the closure only through the
                    // worker's aggregator and diag.
                    return null;
                  }
                });
              }
            }
            // The closures and diagnostics for this bank count are returned to the first-phase
            // collector.
            return RV.<List<fn1<Void, Integer>>>of(closures, diag);
          }
        }));
      }
    }

    // Futures are drained in submission order. get blocks until each task ends, and a task failure
    // comes out as an ExecutionException.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      // The second get on an already completed future returns at once with the same RV, whose
      // diagnostics are merged here.
      diag._addAll(fut.get().diag());
    }

    List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
    // Closures are dealt round-robin. For example, five closures with nt=2 give worker 0 closures
    // 0, 2 and 4, and worker 1 closures 1 and 3.
    int k = 0;
    for (int i=0; i < nt; i++) { lClosures.add(new ArrayList<fn1<Void, Integer>>()); }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    for (int i=0; i < nt; i++) {
      // Worker i passes tidx i to every closure it runs, which selects its aggregator, diag and
      // worst value.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Waiting on every worker before merging means no slot is still being written when the merge
    // reads it.
    Iterator<Future<Void>> voidIter = futs.iterator();
    while (voidIter.hasNext()) {
      Future<Void> fut = voidIter.next();
      voidIter.remove();
      fut.get();
    }

    // The per-thread aggregators are folded into aggr and the per-thread diags into diag.
    // aggrsToRes then converts the merged state into the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_1R1W_A417>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d : diags)
      diag._addAll(d);
    return aggrsToRes(aggr, diag);
  }

}
