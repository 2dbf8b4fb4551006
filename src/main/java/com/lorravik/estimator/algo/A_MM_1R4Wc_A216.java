/*
 * Builds candidate 1R4Wc macros, each made from four groups of 1R1W sub-macros that come from the
 * algorithm registered as "A_CM_1R1W", and caches the result for each context. getMacros first
 * runs the runner's permission check, then asks the cache; on a miss the loader applies any
 * mode-specific config, which can reject or merge the context, and then runs the striding
 * generator. Generation uses its own thread pool in two phases: one task per bank count lists the
 * word-array and data-width strides and returns one closure per combination, then the closures are
 * dealt round-robin into nt buckets. Each bucket runs on one task and writes only to its own
 * aggregator, diagnostics and worst-value slot, and these per-thread results are merged after
 * every task has finished.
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

public final class A_MM_1R4Wc_A216 extends AlgoBase<MM_1R4Wc_A216> {
  /**
   * The log levels are read once, when the class loads, so a level changed later does not switch
   * the trace or debug output on or off for this class.
   */
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R4Wc_A216.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results memoised by context: the loader below fills an entry on a miss, and getMacros reads
   * from it.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_1R4Wc_A216>>>> mem;
  /**
   * The single dependency that supplies the sub-macros for all four types; it is looked up by name
   * once, in the runner constructor.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Both fields stay null here; getMacros and generation dereference them, so those paths need the
   * AlgoRunner constructor.
   */
  public A_MM_1R4Wc_A216() {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R4Wc_A216(AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.newCache("A_MM_1R4Wc_A216",
              false,
              new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R4Wc_A216>>>>() {
                @Override
                public RV<HashMap<Latency,List<MM_1R4Wc_A216>>> load(AlgoContext ax) {
                  // Looks up a config for the context's mode, algorithm name and rdepth; when none
                  // exists, the context goes to generation unchanged.
                  AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                  if (ac != null) {
                    // A rejected context yields an empty map carrying ALGO_CONFIG_FILTERED, and
                    // the cache stores that result like any other, so later lookups with the same
                    // key do not run the check again.
                    if (!ac.algoContextOk(ax)) {
                      return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    }
                    // Generation sees the merged context, while the cache entry stays keyed by the
                    // context that was passed in.
                    ax = ac.mergedAlgoContext(ax);
                  }
                  return genMacrosByStriding(ax);
                }
              });

    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  protected AlgoProps algoProps() {
    String                    name = "A_MM_1R4Wc_A216";
    PortCapability              pc = PortCapability.portCap("1R4Wc");
    List<String>             tags = Utils.<String>arrList("RL");
    List<String>             deps = Utils.<String>arrList("A_CM_1R1W");
    // One entry for each sub-macro type, in the order type1 to type4 that the generator uses; all
    // four are 1R1W, and only the first and last carry roles other than UNDEFINED.
    List<TypeProps>     typeProps = Utils.<TypeProps>arrList(new TypeProps("1R1W", new Roles("BASE")),
                                                             new TypeProps("1R1W", new Roles("UNDEFINED")),
                                                             new TypeProps("1R1W", new Roles("UNDEFINED")),
                                                                                new TypeProps("1R1W", new Roles("BASE","VALID"))
                                                             );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency,List<MM_1R4Wc_A216>>> getMacros(AlgoContext ax) {
    // A non-empty Diag from the permission check returns an empty map at once and is not cached;
    // only allowed contexts reach the cache.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency,List<MM_1R4Wc_A216>>> genMacrosByStriding(AlgoContext ax) {
    // nt, the second value of the pair, sets how many per-thread slots and buckets the worker
    // creates.
    Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int                        nt = pair.second();
    try {
      RV<HashMap<Latency,List<MM_1R4Wc_A216>>>          ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch (Exception e) {
      // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones,
      // such as ExecutionException from the futures, in a RuntimeException.
      throw Throwables.propagate(e);
    }
    finally {
      // The pool is shut down on success and on failure alike, so each generation owns and
      // releases its own threads.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency,List<MM_1R4Wc_A216>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception
  {
    Frequency                   f = ax.f;
    Words                       w = ax.w;
    Bits                        b = ax.b;
    final boolean efopt           = ax.efopt;
    // Passed to addToAggr with every built macro.
    final fn1<Object,MM_1R4Wc_A216>  propFn   = ax.c.getPropFn((MM_1R4Wc_A216)null, true);

    HashMap<Latency,Aggregator<MM_1R4Wc_A216>> aggr = Utils.<Latency,Aggregator<MM_1R4Wc_A216>>newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Per-thread state indexed by tidx: bucket task i touches only slot i, so the slots need no
    // locking while the tasks run in parallel.
    final List<HashMap<Latency,Aggregator<MM_1R4Wc_A216>>> aggrs = Utils.<HashMap<Latency,Aggregator<MM_1R4Wc_A216>>>newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency,Aggregator<MM_1R4Wc_A216>>());

    final List<Diag> diags = Utils.<Diag>newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

    final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
    // Each thread's worst property value starts at propMaxVal; addToAggr gets the whole list and
    // the index, so it reads and updates only that thread's slot.
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    List<fn1<Void,Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> futs = Utils.<Future<RV<List<fn1<Void,Integer>>>>>newLinkedList();
    for (int pass = 0; pass < 1; pass++) {
      // Fixed data width used for the type4 sub-macros.
      final Bits         bPP = AlgoUtils.bits(2);
      // Bank counts are strided from 1 up to the limit that ax.bcl reports; the factory returns
      // every stride together with its own diagnostics.
      BankCountStrider  n_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>>   n_strides = algoRunner.getStriderFactory().<BankCountStrider, BankCount>getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for (BankCount n : n_strides.rv()) {
        Bits           p = AlgoUtils.TAG_BITS(n);
        NumBanks     numBanks = new NumBanks(new BankCount[] { n });
        // Each bank count is wrapped as a one-element NumBanks; counts that the limits reject
        // record BCL_NEVER_SATISFIED and get no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Computed once for each bank count as 2.4 times the sum of a constant, terms in n and b,
        // an n·b term and a b·f term; all macros built for this n share the value.
        final Double    gateCount  = ArithUtils.mult(Double.valueOf(2.4),
                                          ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),ArithUtils.mult(Double.valueOf(36.50803),AlgoUtils.D(n))),
                                                      ArithUtils.mult(Double.valueOf(60.721119),AlgoUtils.D(b))),
                                                  ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992),AlgoUtils.D(n)),AlgoUtils.D(b))),
                                              ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589),AlgoUtils.D(b)),AlgoUtils.D(f))));
        // First-phase task: it builds no macros, only lists strides and returns closures plus
        // diagnostics; its local closures and diag hide the outer ones.
        futs.add(es.<RV<List<fn1<Void,Integer>>>>submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
            public RV<List<fn1<Void,Integer>>> call() {
              List<fn1<Void,Integer>> closures = Utils.<fn1<Void,Integer>>newArrList();
              Diag diag = Diag.NEW_EMPTY();

              WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArrayStrider,WordsArray>getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());
              for (WordsArray ws : ws_strides.rv()) {
                // The largest word count in the array; type2 and type3 are queried with it, while
                // type4 uses the original w.
                final Words                                        wP = ws.max();
                // Data width widened by the bits of the selected error-protection scheme
                BitsStrider  bP_s = new BitsStrider((Integer)(ax.ecc.hasECC() ?
                                                              ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                              (ax.ecc.hasHEC() ?
                                                               ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                               (ax.ecc.hasQEC() ?
                                                                ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                                (ax.ecc.hasOEC() ?
                                                                 ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                                 (ax.ecc.hasParity() ? b.getValue()+1 :
                                                                  b.getValue()))))));
                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<BitsStrider,Bits>getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                // One closure for each (n, ws, bP) combination; it captures these finals and runs
                // later on whichever bucket it is dealt to.
                for (final Bits bP : bP_strides.rv()) {
                  /* Memory bank arrangement */
                  closures.add(new fn1<Void,Integer>() {
                      public Void invoke(Integer tidx) {
                        HashMap<Latency,Aggregator<MM_1R4Wc_A216>> aggr = aggrs.get(tidx);
                        Diag                                     diag = diags.get(tidx);
                        Object                             worstPropVal = worstPropVals.get(tidx);
                        // Starts at propZeroVal and, when efopt is set, is carried from each
                        // type's pruning into the next, so later types are pruned against the
                        // value left by earlier ones.
                        Object                                  bPVTNow = ax.c.propZeroVal();

                        String                     stride = "";
                        if (debug) {
                          // The summary is built only when debug logging is on; otherwise the
                          // trace messages below show an empty stride.
                          stride = Utils.<Frequency,Words,Bits,BankCount,WordsArray,Bits,Bits,Words,Bits,NumBanks,Double>
                            summaries(f,w,b,n,ws,bP,p,wP,bPP,numBanks,gateCount).toString();
                          L.debug("Generating one stride for params: " + stride);
                        }

                        /* Type1 */
                        int type1_n = 2;

                        HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                        if (type1_n != 0) {
                          RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>>
                            rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R4Wc_A216.type1_roles));
                          type1_s = rv.rv();
                          if (efopt) {
                            Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object>
                              p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                            type1_s = p1.first(); bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                        }
                        else {
                          List<MacroArray<MacroLike>> l = Utils.<MacroArray<MacroLike>>newArrList(1);
                          l.add(null);
                          type1_s = Utils.<List<Latency>,List<MacroArray<MacroLike>>>
                            hashMap(Arrays.<Latency>asList(new Latency[] { Latency.ZERO }),
                                    l);
                        }
                        // With no candidates for a type, the closure adds nothing for this
                        // combination and returns before querying the remaining types.
                        if (type1_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type1_s " + type1_s.size());

                        /* Type2 */
                        int type2_n = 4;

                        HashMap<Latency,List<MacroLike>> type2_s = null;
                        if (type2_n != 0) {
                          RV<HashMap<Latency,List<MacroLike>>>
                            rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R4Wc_A216.type2_roles));
                          type2_s = rv.rv();
                          if (efopt) {
                            Pair<HashMap<Latency,List<MacroLike>>,Object>
                              p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                            type2_s = p1.first(); bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                        }
                        else {
                          List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                          l.add(null);
                          type2_s = Utils.<Latency,List<MacroLike>>
                            hashMap(Latency.ZERO, l);
                        }
                        if (type2_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type2_s " + type2_s.size());

                        /* Type3 */
                        int type3_n = 6;

                        HashMap<Latency,List<MacroLike>> type3_s = null;
                        if (type3_n != 0) {
                          RV<HashMap<Latency,List<MacroLike>>>
                            rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R4Wc_A216.type3_roles));
                          type3_s = rv.rv();
                          if (efopt) {
                            Pair<HashMap<Latency,List<MacroLike>>,Object>
                              p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                            type3_s = p1.first(); bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                        }
                        else {
                          List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                          l.add(null);
                          type3_s = Utils.<Latency,List<MacroLike>>
                            hashMap(Latency.ZERO, l);
                        }
                        if (type3_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type3_s " + type3_s.size());

                        /* Type4 */
                        int type4_n = 6;

                        HashMap<Latency,List<MacroLike>> type4_s = null;
                        if (type4_n != 0) {
                          RV<HashMap<Latency,List<MacroLike>>>
                            rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, bPP, MM_1R4Wc_A216.type4_roles));
                          type4_s = rv.rv();
                          if (efopt) {
                            Pair<HashMap<Latency,List<MacroLike>>,Object>
                              p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                            type4_s = p1.first(); bPVTNow = p1.second();
                          }
                          diag._addAll(rv.diag());
                        }
                        else {
                          List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                          l.add(null);
                          type4_s = Utils.<Latency,List<MacroLike>>
                            hashMap(Latency.ZERO, l);
                        }
                        if (type4_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type4_s " + type4_s.size());

                        // Full cross product of the four candidate sets: for example, 2 type1
                        // arrays, 3 type2, 1 type3 and 2 type4 give 2·3·1·2 = 12 macros, each
                        // added to this thread's aggregator.
                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                        for (MacroArray<MacroLike> type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values()) {
                        for (MacroLike type2 : type2_l) {
                        for (List<MacroLike> type3_l : type3_s.values()) {
                        for (MacroLike type3 : type3_l) {
                        for (List<MacroLike> type4_l : type4_s.values()) {
                        for (MacroLike type4 : type4_l) {
                          MM_1R4Wc_A216 m = new MM_1R4Wc_A216(algoRunner,
                                                                         ax, f, w, b, n, ws, bP, p, wP, bPP, numBanks, gateCount,
                                                                         type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n
                                                                         );
                          addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                        }}}}}}}}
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
    // Joins the first phase in the order the tasks were submitted; fut.get rethrows a task's
    // failure, which ends generation, and each future is removed once it has been consumed.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Deals closures round-robin, so closure i goes to bucket i % nt; with nt = 3 and 7 closures,
    // the buckets hold 3, 2 and 2.
    List<List<fn1<Void,Integer>>> lClosures = Utils.<List<fn1<Void,Integer>>>newArrList(nt); int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    for (fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1)%nt;
    }

    List<Future<Void>> futs2 = Utils.<Future<Void>>newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      // Each bucket runs sequentially on one task with a fixed tidx, so every per-thread slot is
      // written by only one thread.
      futs2.add(es.<Void>submit(new Callable<Void>() {
          public Void call() {
            for (fn1<Void,Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
    }
    Iterator<Future<Void>> iter2 = futs2.iterator();
    while (iter2.hasNext()) {
      Future<Void> fut = iter2.next();
      iter2.remove();
      // Waits for every bucket, and a failure is rethrown here, before the per-thread results are
      // read.
      fut.get();                // ensure everything is complete
    }
    // Merging happens only after all tasks have finished, folding each thread's aggregator and
    // diagnostics into the shared result.
    for (HashMap<Latency,Aggregator<MM_1R4Wc_A216>> a : aggrs) addToAggr(ax, aggr, a);
    for (Diag                                       d : diags) diag._addAll(d);

    return AlgoBase.<MM_1R4Wc_A216>aggrsToRes(aggr, diag);
  }
}
