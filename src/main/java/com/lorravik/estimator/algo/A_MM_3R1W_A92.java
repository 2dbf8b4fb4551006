/*
 * Generates MM_3R1W_A92 macros for an AlgoContext by sweeping bank counts, word-array splits and
 * padded bit widths, building each candidate from three sub-algorithm results and collecting them
 * per latency in aggregators. getMacros first passes the request through the runner's permission
 * check, then reads a cache whose loader applies any mode AlgoConfig before generating. Generation
 * runs in two parallel phases on a fresh thread pool: per-bank-count tasks build lists of stride
 * closures, then those closures are dealt round-robin to nt workers. Each worker writes only its
 * own slot of the per-thread aggregator, Diag and worst-value lists, and the slots are merged
 * after all workers finish.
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

/**
 * Declares itself in algoProps as a 3R1W algorithm that depends on A_MM_3Ror1W_A93 and A_CM_1R1W.
 * It needs the AlgoRunner constructor for those dependencies and for the cache to exist.
 */
public final class A_MM_3R1W_A92 extends AlgoBase<MM_3R1W_A92> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W_A92.class);
	/**
	 * Log levels are read once at class load, so changing the logger level later does not turn
	 * tracing or the per-stride debug summaries on or off.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

  /**
   * Memoizes generation results per AlgoContext. It is built in the AlgoRunner constructor and is
   * null under the no-argument one.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A92>>>> mem;
  /**
   * Sub-algorithm that supplies both the single base macro array and the three base/spare macros
   * of each candidate.
   */
  private final AlgoBase<MacroLike> A_MM_3Ror1W_A93_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
	public A_MM_3R1W_A92() {
    super();
    this.mem = null;
    this.A_MM_3Ror1W_A93_INSTANCE = null;
    this.A_CM_1R1W_INSTANCE = null;
	}
	
	public A_MM_3R1W_A92(AlgoRunner algoRunner) {
		super(algoRunner);
    this.mem =
    this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A92>>>>
    newCache(
      "A_MM_3R1W_A92", false/*useCache*/
    , new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_A92>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_3R1W_A92>>> load(
            /*AlgoContext*/AlgoContext ax) {
          // A null config means there are no mode-specific settings for this mode, ax.a and
          // rdepth, so ax is used as given. Otherwise the config either rejects the context with
          // an empty result or supplies merged fields.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            // Config enabled
            if (!ac.algoContextOk(ax)) {
              // Don't generate macros from sub-algos that don't satisfy
              // AlgoConfig constraints
              return RV.of(/*HashMap*/new HashMap<Latency, List<MM_3R1W_A92>>()
                , Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            } else {
              // If config matched, merged AlgoConfig to get actual
              // AlgoContext fields.
              ax = ac.mergedAlgoContext(ax);
            }
          }
          // Reached only with an unconfigured or a merged context, so the loader never generates
          // for a context the config rejected.
          return genMacrosByStriding(ax);
        }
      });
    // Both sub-algorithms are looked up by the same names listed as dependencies in algoProps.
    this.A_MM_3Ror1W_A93_INSTANCE = algoRunner.
      getAlgoInstance("A_MM_3Ror1W_A93");
    this.A_CM_1R1W_INSTANCE = algoRunner.
      getAlgoInstance("A_CM_1R1W");
	}
	
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3R1W_A92";
    PortCapability pc = PortCapability.portCap("3R1W");
    List<String> tags = Utils.<String>arrList(
      "MT"
    );
    List<String> deps = Utils.<String>arrList(
      "A_MM_3Ror1W_A93"
    , "A_CM_1R1W"
    );
    // Lists the sub-module kinds this algorithm combines, with their roles: 3Ror1W_A93 as BASE and
    // as BASE plus SPARE, and 1R1W as MT, which matches the MT tag above.
    List<TypeProps> typeProps = Utils.<TypeProps>arrList(
      new TypeProps(
        /*identifier*/"3Ror1W_A93"
      /*roles*/, new Roles("BASE")
      )
    , new TypeProps(
        /*identifier*/"3Ror1W_A93"
      /*roles*/, new Roles("BASE", "SPARE")
      )
    , new TypeProps(
        /*identifier*/"1R1W"
      /*roles*/, new Roles("MT")
      )
    );
    return new AlgoProps(
      /*String*/name
    , /*PortCapability*/pc
    , /*boolean*/true
    , /*List<String>*/tags
    , /*List<String>*/deps
    , /*List<TypeProps>*/typeProps
    );
  }

	@Override
  public RV<HashMap<Latency, List<MM_3R1W_A92>>> getMacros
    (AlgoContext ax) {
    // Further decorate/filter the declared AlgoProps to arrive at
    // what it takes to satisfy the given AlgoContext.
    Diag allowed = algoRunner.isAllowed(ax, this);
    // Any content in the Diag from isAllowed means refusal. The Diag is returned with an empty map
    // so the caller can see why, and the cache is not touched.
    if (!allowed.hasNothing()) {
      // Do not generate any macros from this algo when it is not allowed
      return RV.of(
        /*HashMap<Latency, List<MacroLike>>*/new HashMap<Latency, List<MM_3R1W_A92>>()
      , /*Diag*/allowed
      );
    }
    // Algorithm allowed
    return mem.getUnchecked(ax);
	}

	/**
	 * Owns the thread pool for one generation. The pool is created here and shut down in finally
	 * whether generation succeeds or throws. Any checked exception, including a worker failure
	 * that surfaces from Future.get, is rethrown unchecked.
	 */
	private RV<HashMap<Latency, List<MM_3R1W_A92>>> genMacrosByStriding
    (AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair =
      AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first(); int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_3R1W_A92>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) { throw Throwables.propagate(e);
    } finally { AlgoRunnerUtils.shutdownPool(es); }
  }
	/**
	 * Phase one submits one task per accepted bank count, and each task returns closures for its
	 * word-array and bit-width strides. Phase two runs those closures on nt workers. The
	 * per-thread lists have size nt and are indexed by each worker's tidx, so no two workers write
	 * the same aggregator, Diag or worst value.
	 */
	private RV<HashMap<Latency, List<MM_3R1W_A92>>> genMacrosByStriding
    (AlgoContext ax, ExecutorService es, int nt) throws Exception {

    Frequency f = ax.f;
    Words w = ax.w;
    Bits   b = ax.b;
    boolean efopt = ax.efopt;
    
    Utils.fn1<Object, MM_3R1W_A92> propFn =
      ax.c.
      getPropFn((MM_3R1W_A92) null/*template*/, true);
		
    HashMap<Latency, Aggregator<MM_3R1W_A92>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // One aggregator map per worker. These are merged into aggr only after every worker future has
    // completed.
    List<HashMap<Latency, Aggregator<MM_3R1W_A92>>> aggrs = 
      Utils.<HashMap<Latency, Aggregator<MM_3R1W_A92>>>newArrList(nt);
    for (int i=0; i<nt; i++)
      aggrs.add(/*HashMap<Latency, Aggregator<MM_3R1W_A92>>*/new HashMap<Latency, Aggregator<MM_3R1W_A92>>());

    List<Diag> diags = Utils.<Diag>newArrList(nt);
    for (int i=0; i<nt; i++)
      diags.add(Diag.NEW_EMPTY());

    // Each worker starts from the property's maximum value, which is the initial worst bound given
    // to efopt pruning and to addToAggr.
    List<Object> worstPropVals = Utils.<Object>newArrList(nt);
    for (int i=0; i<nt; i++)
      worstPropVals.add(ax.c.propMaxVal());

    List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>>newArrList();

		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> pendingFuts = Utils.<Future<RV<List<Utils.fn1<Void, Integer>>>>>newLinkedList();
    for (int __=/*pseudo-loop*/0; __<1; __++) {
      // Bank counts are strided from 1 up to ax.bcl.max(0). The enclosing loop runs exactly once.
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().
        getAllStrides(/*BankCountStrider*/n_s);
      diag._addAll(n_strides.diag());
      for (BankCount  n : n_strides.rv()) { 

        // p depends only on n, so it is computed once per bank count. All closures for that count
        // share it as the bit width requested from A_CM_1R1W.
        Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n, 2));
        NumBanks numBanks = new NumBanks(new BankCount[]{n});
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          /* WON'T MATCH ANY FURTHER from here */
          continue;
        }

        // Evaluates 2 × (1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf). For
        // example, if D gives n = 1, b = 8 and f = 100, the sum is 1535.1794 + 36.50803 +
        // 485.768952 + 9.75936 + 49.2212712 = 2116.4370132, so gateCount is about 4232.874. The
        // result depends only on n, b and f, so every stride of this bank count shares it.
        Double gateCount = ArithUtils.mult(Double.valueOf(2.0),
              ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
              Double.valueOf(1535.1794),
              ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
              ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
              ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));

        // Each bank count gets its own task, which only enumerates strides and builds closures. No
        // macros are constructed until phase two.
        pendingFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() { public RV<List<Utils.fn1<Void, Integer>>> call() {

        // This task's own list shadows the outer one. It is returned through the future and
        // appended to the outer list when the futures are drained.
        List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>>newArrList();
        Diag diag = Diag.NEW_EMPTY();

        WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().
          getAllStrides(/*WordsArrayStrider*/ws_s);
        diag._addAll(ws_strides.diag());
        for (WordsArray ws : ws_strides.rv()) {

          // wP, the largest entry of the word split, sizes the single-macro requests to A93 and
          // 1R1W. The whole split ws goes only to the macro-array request.
          Words wP = ws.max(); 

          // The bit-width strider is seeded with b plus the extra bits of the first protection
          // scheme ax.ecc reports, checked in the order ECC, HEC, QEC, OEC, parity. For example,
          // with b = 32 parity gives 33 and no protection gives 32.
          BitsStrider bP_s = new BitsStrider
            (Integer.valueOf(
              ax.ecc.hasECC()    ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
            : ax.ecc.hasHEC()    ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
            : ax.ecc.hasQEC()    ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
            : ax.ecc.hasOEC()    ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
            : ax.ecc.hasParity() ? b.getValue()+1
            : b.getValue()
            )/*Integer*/);
          RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().
            getAllStrides(/*BitsStrider*/bP_s);
          diag._addAll(bP_strides.diag());
          for (Bits  bP : bP_strides.rv()) {

            // The closure captures the stride's locals when it is created. It finds its output
            // slots only through the tidx it receives when invoked, so it can run on any worker.
            closures.add(new Utils.fn1<Void, Integer>() {
                @Override public Void invoke(Integer tidx) {

                  // These slots belong to the invoking worker. The local aggr and diag shadow the
                  // outer merged ones, which must not be touched inside a closure.
                  HashMap<Latency, Aggregator<MM_3R1W_A92>> aggr = aggrs.get(tidx);
                  Diag diag = diags.get(tidx);
                  Object worstPropVal = worstPropVals.get(tidx);
                  // bPVTNow starts at the property's zero value and is replaced by each efopt
                  // pruning step. Each step receives the value left by the previous one, so the
                  // order of the three sub-requests affects pruning.
                  Object bPVTNow = ax.c.propZeroVal();

                  String stride = "";
                  if (debug) {
                    stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
                    L.debug("Generating one stride for params: " + stride);
                  }

                  /*
                   * Construct sub-modules // Start
                   */

                  // {{{A_MM_3Ror1W_A93}}}
                  final int type1_n = 1;
                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                  if (type1_n != 0) {
                    // Requests macro arrays over the whole word split ws and padded width bP,
                    // keyed by latency lists. One array is used per macro.
                    RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> result = A_MM_3R1W_A92.this.
                    A_MM_3Ror1W_A93_INSTANCE.
                    /*HashMap<List<Latency>, List<MacroArray<MacroLike>>>*/
                    getMacroArrays(ax.assocFWB_A_MM(f, ws, bP, MM_3R1W_A92.type1_roles, numBanks));
                    type1_s = result.rv();
                    // With efopt, sub-results that cannot beat worstPropVal, given bPVTNow and the
                    // multiplicity type1_n, are dropped before enumeration.
                    if (efopt) {
                      Utils.Pair<
                        HashMap<List<Latency>, List<MacroArray<MacroLike>>>
                      , Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                      type1_s = pair1.first();
                      bPVTNow = pair1.second();
                    }

                    diag._addAll(result.diag());
                  } else {
                    List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                    list.add(null);
                    type1_s = /*HashMap<List<Latency>, List<MacroArray<MacroLike>>>*/
                      Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                  }

                  // An empty sub-result means no macro can be formed for this stride, so the
                  // closure returns early and the later sub-algorithms are never queried.
                  if (type1_s.size() == 0) {

                    if (trace) L.trace(/*String*/"Constructed 0 new macros " +
                      "for stride " + stride);

                    return/*skip*/null;
                  }
                  if (trace) L.trace(/*String*/"Constructed type1_s " +
                    type1_s.size()/*NOT statistics*/);

                  // {{{A_MM_3Ror1W_A93}}}
                  final int type2_n = 3;
                  HashMap<Latency, List<MacroLike>> type2_s = null;
                  if (type2_n != 0) {
                    // Same sub-algorithm as type1, but it asks for single macros at wP words. The
                    // count 3 is passed both to pruning and to each macro.
                    RV<HashMap<Latency, List<MacroLike>>> result = A_MM_3R1W_A92.this.
                    A_MM_3Ror1W_A93_INSTANCE.
                    /*HashMap<Latency, List<MacroLike>>*/
                    getMacros(ax.assocFWB_A_MM(f, wP, bP, MM_3R1W_A92.type2_roles, numBanks));
                    type2_s = result.rv();
                    if (efopt) {
                      Utils.Pair<
                        HashMap<Latency, List<MacroLike>>
                      , Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                      type2_s = pair1.first();
                      bPVTNow = pair1.second();
                    }

                    diag._addAll(result.diag());
                  } else {
                    List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                    list.add(null);
                    type2_s = /*HashMap<Latency, List<MacroLike>>*/
                      Utils.hashMap(Latency.ZERO, list);
                  }

                  if (type2_s.size() == 0) {

                    if (trace) L.trace(/*String*/"Constructed 0 new macros " +
                      "for stride " + stride);

                    return/*skip*/null;
                  }
                  if (trace) L.trace(/*String*/"Constructed type2_s " +
                    type2_s.size()/*NOT statistics*/);

                  // {{{{{{A_CM_1R1W}}}}}}
                  final int type3_n = 4;
                  HashMap<Latency, List<MacroLike>> type3_s = null;
                  if (type3_n != 0) {
                    // The 1R1W request uses width p rather than bP and passes no bank count.
                    RV<HashMap<Latency, List<MacroLike>>> result = A_MM_3R1W_A92.this.
                    A_CM_1R1W_INSTANCE.
                    /*HashMap<Latency, List<MacroLike>>*/
                    getMacros(ax.assocFWB_A_CM(f, wP, p, MM_3R1W_A92.type3_roles));
                    type3_s = result.rv();
                    if (efopt) {
                      Utils.Pair<
                        HashMap<Latency, List<MacroLike>>
                      , Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                      type3_s = pair1.first();
                      bPVTNow = pair1.second();
                    }

                    diag._addAll(result.diag());
                  } else {
                    List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                    list.add(null);
                    type3_s = /*HashMap<Latency, List<MacroLike>>*/
                      Utils.hashMap(Latency.ZERO, list);
                  }

                  if (type3_s.size() == 0) {

                    if (trace) L.trace(/*String*/"Constructed 0 new macros " +
                      "for stride " + stride);

                    return/*skip*/null;
                  }
                  if (trace) L.trace(/*String*/"Constructed type3_s " +
                    type3_s.size()/*NOT statistics*/);

                  /*
                   * Enumerate various macros
                   */
                  for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                  // Cartesian product across all latency keys, giving one macro per combination of
                  // type1 array, type2 macro and type3 macro. For instance, 2, 3 and 4 candidates
                  // give 24 macros.
                  for (MacroArray<MacroLike> type1 : type1_l) {
                  for (List<MacroLike> type2_l : type2_s.values()) {
                  for (MacroLike type2 : type2_l) {
                  for (List<MacroLike> type3_l : type3_s.values()) {
                  for (MacroLike type3 : type3_l) {

                    MM_3R1W_A92 macro = new MM_3R1W_A92
                      ( algoRunner
                      , /*AlgoContext*/ax
                      , /*Frequency*/f, /*Words*/w, /*Bits*/b
                      , /*BankCount*/n, /*WordsArray*/ws, /*Bits*/bP
                      , /*Bits*/p, /*Words*/wP
                      , /*NumBanks*/numBanks
                      , /*Double*/gateCount
                      , type1, type1_n
                      , type2, type2_n
                      , type3, type3_n
                      );

                    // Adds the macro to this worker's aggregator. worstPropVals is passed with
                    // tidx, the same slot read for pruning in later closures on this worker.
                    addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);

                  }
                  }
                  }
                  }
                  }
                  }

                  return null;
                }
              });

          }
        }

        return RV.of(closures, diag);
        }}));

      }
    }

    /* Wait for all stride closures to be generated */
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = pendingFuts.iterator();
    // Futures are drained in submission order. get blocks until each task finishes and rethrows a
    // task failure as ExecutionException.
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();

      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin. With nt = 3 and closures c0..c6, worker 0 gets c0, c3, c6,
    // worker 1 gets c1, c4 and worker 2 gets c2, c5.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.<List<Utils.fn1<Void, Integer>>>newArrList(nt);
    {
      int k=0;
      for (int i=0; i<nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
      for (Utils.fn1<Void, Integer> c : closures) {
        lClosures.get(k).add(c); k = (k + 1)%nt;
      }
    }

    List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    // Each worker task gets a fixed tidx equal to its list index, which keeps the per-thread slots
    // exclusive.
    for (int i=0; i<nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);

      futs.add(es.submit(new Callable<Void>(){public Void call() {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }}));
    }

    /* Wait for all closures to finish */
    Iterator<Future<Void>> iter1 = futs.iterator();
    // Every worker must finish before merging, because the per-thread aggregators are written
    // until then.
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();

      fut.get();
    }
    for (HashMap<Latency, Aggregator<MM_3R1W_A92>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }

    // aggrsToRes turns the merged aggregators and collected diagnostics into the returned result.
    return aggrsToRes(aggr, diag);
	}
}
