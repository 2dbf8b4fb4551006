/*
 * Builds candidate 2R1W macros for an algorithm context and memoizes the result per AlgoContext in
 * a cache. The cache loader may reject the context, or merge it, through ModeConfig before
 * generation. Generation enumerates bank counts, word arrays and padded bit widths. For each
 * combination it combines 1RW base macro arrays with two groups of 1R1W macros, one at tag-bit
 * width and one at doubled-plus-ECC width. The work runs in two phases on one thread pool: stride
 * tasks first build closures, then worker tasks run those closures. Each worker writes only to its
 * own per-thread aggregator, diag and worst-value slots, which are merged after every worker
 * finishes.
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

/**
 * Algorithm for constructing a 2R1W macro from 1RW base macros, using 1R1W macros as peripherals.
 */
public final class A_MM_2R1W_A682 extends AlgoBase <MM_2R1W_A682> {
  private static final Logger L = LoggerFactory.getLogger (A_MM_2R1W_A682.class);
  /**
   * Both flags are read once when the class initializes, so a later change to the logger level
   * does not change which trace or debug branches run.
   */
  private static final boolean trace = L.isTraceEnabled ();
  private static final boolean debug = L.isDebugEnabled ();

  /**
   * Keyed by the incoming context; the value holds the aggregated macros per latency together with
   * the diagnostics gathered while building them.
   */
  private final Cache <AlgoContext,RV <HashMap <Latency,List <MM_2R1W_A682> > > > mem;
  private final AlgoBase <MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase <MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_2R1W_A682 () {
    // Leaves the cache and both dependency algorithms null, so getMacros and generation need the
    // runner constructor.
    this.mem = null;
    this.A_CM_1RW_INSTANCE = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2R1W_A682 (final AlgoRunner algoRunner_) {
    super (algoRunner_);

    // A rejected context yields an empty map with ALGO_CONFIG_FILTERED, and that result is what
    // the cache holds for the context; the merged context is only used for generation, while the
    // cache key stays the original context.
    this.mem = algoRunner.newCache ("A_MM_2R1W_A682", false, new CacheLoader <AlgoContext,RV <HashMap <Latency,List <MM_2R1W_A682> > > > () {
        public RV <HashMap <Latency,List <MM_2R1W_A682> > > load (AlgoContext ax) {
          AlgoConfig ac = ModeConfig.getAlgoConfig (ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk (ax)) return RV.of (new HashMap (), Diag.of (Diag.Msg.ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext (ax);
          }
          return genMacrosByStriding (ax);
        }
      });

    // Looked up by the same names declared as dependencies in algoProps, and used for the type1
    // and type2/type3 lookups respectively.
    A_CM_1RW_INSTANCE = algoRunner_.getAlgoInstance ("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner_.getAlgoInstance ("A_CM_1R1W");
  }

  protected AlgoProps algoProps () {
    String name = "A_MM_2R1W_A682";
    PortCapability pc = PortCapability.portCap ("2R1W");
    List <String> tags = Utils.arrList ("RL");
    List <String> deps = Utils.arrList ("A_CM_1RW", "A_CM_1R1W");
    // The three type entries follow the construction order: one 1RW base slot, then the two 1R1W
    // slots used as type2 and type3.
    List <TypeProps> typeProps = Utils.arrList (
      new TypeProps ("1RW", new Roles ("BASE")),
      new TypeProps ("1R1W", new Roles ("UNDEFINED")),
      new TypeProps ("1R1W", new Roles ("UNDEFINED")));
    return new AlgoProps (name, pc, true, tags, deps, typeProps);
  }

  public RV <HashMap <Latency,List <MM_2R1W_A682> > > getMacros (AlgoContext ax) {
    // The permission check runs before the cache lookup, so a disallowed context returns its diag
    // without loading or caching anything.
    Diag allowed = algoRunner.isAllowed (ax, this);
    if (!allowed.hasNothing ()) return RV.of (new HashMap (), allowed);

    return mem.getUnchecked (ax);
  }

  private RV <HashMap <Latency,List <MM_2R1W_A682> > > genMacrosByStriding (final AlgoContext ax) {
    // A fresh pool is created for each cache load and is shut down in finally even when generation
    // throws; checked exceptions are rethrown unchecked.
    Utils.Pair <ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor ();
    final ExecutorService es = pair.first ();
    final int nt = pair.second ();
    try {
      RV <HashMap <Latency,List <MM_2R1W_A682> > > ret = genMacrosByStriding (ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate (e);
    } finally {
      AlgoRunnerUtils.shutdownPool (es);
    }
  }

  private RV <HashMap <Latency,List <MM_2R1W_A682> > > genMacrosByStriding (final AlgoContext ax, ExecutorService es, int nt)
  throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // Property function passed to addToAggr for every built macro.
    final fn1 <Object,MM_2R1W_A682> propFn = ax.c.getPropFn ((MM_2R1W_A682)null, true);

    final HashMap <Latency,Aggregator <MM_2R1W_A682> > aggr = Utils.newHashMap ();
    final Diag diag = Diag.NEW_EMPTY ();

    // One slot per worker index so closures can write without locking; the lists are sized nt and
    // filled before any closure runs.
    final List <HashMap <Latency,Aggregator <MM_2R1W_A682> > > aggrs = Utils.newArrList (nt);
    for (int i = 0; i < nt; i++) aggrs.add (new HashMap ());
    final List <Diag> diags = Utils.newArrList (nt);
    for (int i = 0; i < nt; i++) diags.add (Diag.NEW_EMPTY ());
    final List <Object> worstPropVals = Utils.newArrList (nt); // per-thread worst prop value
    // Each worker's worst value starts at propMaxVal, so nothing is pruned against it until
    // addToAggr has seen macros.
    for (int i = 0; i < nt; i++) worstPropVals.add (ax.c.propMaxVal ());

    List <fn1 <Void,Integer> > closures = Utils.newArrList ();
    List <Future <RV <List <fn1 <Void,Integer> > > > > strideFuts = Utils.newLinkedList ();
    // The loop body runs exactly once (rep < 1).
    for (int rep = 0; rep < 1; rep++) {
      // bPP is 2b plus ECC_BITS(b); for b = 32 it is 64 plus the ECC bits of 32, and it is the
      // width requested for type3.
      final Bits bPP = ArithUtils.add (ArithUtils.add (b, b), AlgoUtils.ECC_BITS (b)); // Computed here to share across closures.
      // <begin-gen-strides>
      // Common striding
      final BankCountStrider nStrider = new BankCountStrider (1, ax.bcl.max(0));
      RV <List <BankCount> > nStrides = algoRunner.getStriderFactory ().getAllStrides (nStrider);
      diag._addAll (nStrides.diag ());
      for (final BankCount n : nStrides.rv ()) {
        final Bits p = AlgoUtils.TAG_BITS (n);
        final NumBanks numBanks = new NumBanks (new BankCount [] {n});
        // A bank count the constraint rejects adds BCL_NEVER_SATISFIED and is skipped, so no
        // stride task is submitted for it.
        if (!ax.bcl.accepts (numBanks)) {
          diag._add (Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // The task only builds closures, one per (ws, bP) pair for this n; no macros are built
        // until the second phase runs them.
        strideFuts.add (es.submit (new Callable <RV <List <fn1 <Void,Integer> > > > () {
          public RV <List <fn1 <Void,Integer> > > call () {
            List <fn1 <Void,Integer> > closures = Utils.newArrList ();
            Diag diag = Diag.NEW_EMPTY ();

            // Current strider
            final WordsArrayStrider wsStrider = new WordsArrayStrider (n, w, ax.bnkt);
            RV <List <WordsArray> > wsStrides = algoRunner.getStriderFactory ().getAllStrides (wsStrider);
            diag._addAll (wsStrides.diag ());
            for (final WordsArray ws : wsStrides.rv ()) {
              // wP, the largest entry of the word array, is the depth requested for both 1R1W
              // groups.
              final Words wP = ws.max ();
              // <end-gen-strides>
              // <begin-gen-strides>
              final BitsStrider bPStrider = new BitsStrider (ax.ecc.hasECC () ? ArithUtils.add (b, AlgoUtils.ECC_BITS (b)).getValue () : ax.ecc.hasHEC () ? ArithUtils.add (b, AlgoUtils.HEC_BITS (b)).getValue () : ax.ecc.hasQEC () ? ArithUtils.add (b, AlgoUtils.QEC_BITS (b)).getValue () : ax.ecc.hasOEC () ? ArithUtils.add (b, AlgoUtils.OEC_BITS (b)).getValue () : ax.ecc.hasParity () ? b.getValue () + 1 : b.getValue ());
              RV <List <Bits> > bPStrides = algoRunner.getStriderFactory ().getAllStrides (bPStrider);
              diag._addAll (bPStrides.diag ());
              for (final Bits bP : bPStrides.rv ()) {
                // <end-gen-strides>
                // Compute gateCount
                // <begin-gen-gateCount-and-f>
                final Double gateCount = ArithUtils.add (ArithUtils.mult (Double.valueOf (1.6), ArithUtils.add (ArithUtils.add (ArithUtils.add (ArithUtils.add (Double.valueOf (1535.1794), ArithUtils.mult (Double.valueOf (36.50803), AlgoUtils.D (n))), ArithUtils.mult (Double.valueOf (60.721119), AlgoUtils.D (bP))), ArithUtils.mult (ArithUtils.mult (Double.valueOf (1.21992), AlgoUtils.D (n)), AlgoUtils.D (bP))), ArithUtils.mult (ArithUtils.mult (Double.valueOf (0.061526589), AlgoUtils.D (bP)), AlgoUtils.D (f)))), ArithUtils.mult (Double.valueOf (2e3), ArithUtils.sub (AlgoUtils.D (bP), AlgoUtils.D (b))));
                closures.add (new fn1 <Void,Integer> () {
                  // tidx picks this worker's aggregator, diag and worst value; it comes from the
                  // second phase, not from the stride task that built the closure.
                  public Void invoke (Integer tidx) {
                    HashMap <Latency,Aggregator <MM_2R1W_A682> > aggr = aggrs.get (tidx);
                    Diag diag = diags.get (tidx);
                    Object worstPropVal = worstPropVals.get (tidx);
                    // Starts at propZeroVal and is updated by each efopt pruning step, so later
                    // groups are pruned against the bound built up by the earlier ones.
                    Object bestPropVal = ax.c.propZeroVal ();

                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries (f, w, b, n, ws, bP, p, wP, bPP, numBanks, gateCount).toString ();
                      L.debug ("Generating one stride for params: " + stride);
                    }
                    // <end-gen-gateCount-and-f>
                    // <begin-gen-type1>
                    int type1_n = 2;
                    HashMap <List <Latency>, List <MacroArray <MacroLike> > > type1_s;
                    // With type1_n fixed at 2 the else branch is not taken; that branch supplies
                    // one null entry at Latency.ZERO so the nested construction loops still run
                    // once.
                    if (type1_n != 0) {
                      RV <HashMap <List <Latency>, List <MacroArray <MacroLike> > > > rv = A_CM_1RW_INSTANCE.getMacroArrays (ax.assocFWB_A_CM (f, ws, bP, MM_2R1W_A682.type1_roles));
                      type1_s = rv.rv ();
                      if (efopt) {
                        // Receives the current best and worst values and the count of this type,
                        // and returns the pruned map together with the updated best value.
                        Pair <HashMap <List <Latency>, List <MacroArray <MacroLike> > >,Object> p1 = removeWorserTypesNCalcBestPropVal (ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
                        type1_s = p1.first ();
                        bestPropVal = p1.second ();
                      }
                      diag._addAll (rv.diag ());
                    } else {
                      List <MacroArray <MacroLike> > l = Utils.newArrList (1);
                      l.add (null);
                      type1_s = Utils.hashMap (Arrays.asList (Latency.ZERO), l);
                    }
                    // An empty group means the product below would be empty, so the closure
                    // returns early and skips the remaining lookups.
                    if (type1_s.size () == 0) {
                      if (trace) L.trace ("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace ("Constructed type1_s " + type1_s.size ());
                    // <end-gen-type1>
                    // <begin-gen-type2>
                    int type2_n = 6;
                    HashMap <Latency, List <MacroLike> > type2_s;
                    if (type2_n != 0) {
                      // type2 is requested at depth wP and tag-bit width p, where p comes from the
                      // bank count n.
                      RV <HashMap <Latency, List <MacroLike> > > rv = A_CM_1R1W_INSTANCE.getMacros (ax.assocFWB_A_CM (f, wP, p, MM_2R1W_A682.type2_roles));
                      type2_s = rv.rv ();
                      if (efopt) {
                        Pair <HashMap <Latency, List <MacroLike> >,Object> p1 = removeWorserTypesNCalcBestPropVal (ax.c, bestPropVal, worstPropVal, type2_s, type2_n);
                        type2_s = p1.first ();
                        bestPropVal = p1.second ();
                      }
                      diag._addAll (rv.diag ());
                    } else {
                      List <MacroLike> l = Utils.newArrList (1);
                      l.add (null);
                      type2_s = Utils.hashMap (Latency.ZERO, l);
                    }
                    if (type2_s.size () == 0) {
                      if (trace) L.trace ("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace ("Constructed type2_s " + type2_s.size ());
                    // <end-gen-type2>
                    // <begin-gen-type3>
                    int type3_n = 6;
                    HashMap <Latency, List <MacroLike> > type3_s;
                    if (type3_n != 0) {
                      // type3 uses the same depth wP but the wider bPP computed before the
                      // bank-count loop.
                      RV <HashMap <Latency, List <MacroLike> > > rv = A_CM_1R1W_INSTANCE.getMacros (ax.assocFWB_A_CM (f, wP, bPP, MM_2R1W_A682.type3_roles));
                      type3_s = rv.rv ();
                      if (efopt) {
                        Pair <HashMap <Latency, List <MacroLike> >,Object> p1 = removeWorserTypesNCalcBestPropVal (ax.c, bestPropVal, worstPropVal, type3_s, type3_n);
                        type3_s = p1.first ();
                        bestPropVal = p1.second ();
                      }
                      diag._addAll (rv.diag ());
                    } else {
                      List <MacroLike> l = Utils.newArrList (1);
                      l.add (null);
                      type3_s = Utils.hashMap (Latency.ZERO, l);
                    }
                    if (type3_s.size () == 0) {
                      if (trace) L.trace ("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if (trace) L.trace ("Constructed type3_s " + type3_s.size ());
                    // <end-gen-type3>
                    // <begin-gen-construct-macros>
                    for (List <MacroArray <MacroLike> > type1_l : type1_s.values ())
                      for (MacroArray <MacroLike> type1 : type1_l)
                        for (List <MacroLike> type2_l : type2_s.values ())
                          for (MacroLike type2 : type2_l)
                            for (List <MacroLike> type3_l : type3_s.values ())
                              for (MacroLike type3 : type3_l) {
                                MM_2R1W_A682 m = new MM_2R1W_A682 (algoRunner, ax, f, w, b, n, ws, bP, p, wP, bPP, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
                                // Each macro goes into this worker's own aggregator; worstPropVals
                                // and tidx are passed along with it.
                                addToAggr (ax, aggr, m, propFn, worstPropVals, tidx);
                              }
                    // <end-gen-construct-macros>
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
    // Waits for the stride tasks in submission order; an exception from a stride task surfaces
    // from get and is propagated by the caller.
    Iterator <Future <RV <List <fn1 <Void,Integer> > > > > iter = strideFuts.iterator ();
    while (iter.hasNext ()) {
      Future <RV <List <fn1 <Void,Integer> > > > fut = iter.next ();
      iter.remove ();
      closures.addAll (fut.get ().rv ());
      diag._addAll (fut.get ().diag ());
    }
    // Closures are dealt round robin, so closure i goes to list i mod nt; for 7 closures and nt =
    // 3 the lists hold 3, 2 and 2 closures.
    List <List <fn1 <Void,Integer> >> lClosures = Utils.newArrList (nt);
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add (new ArrayList ());
    for (fn1 <Void,Integer> c : closures) {
      lClosures.get (k).add (c);
      k++; k %= nt;
    }
    List <Future <Void> > futs = Utils.newLinkedList ();
    for (int i = 0; i < nt; i++) {
      // Each worker task has a fixed tidx, so each per-thread slot is written by that one task
      // only.
      final int tidx = i;
      final List <fn1 <Void,Integer> > cs = lClosures.get (i);
      futs.add (es.submit (new Callable <Void> () {
        public Void call () {
          for (fn1 <Void,Integer> c : cs) {
            c.invoke (tidx);
          }
          return null;
        }
      }));
    }
    // All workers must finish before the merge below reads their aggregators and diags.
    Iterator <Future <Void> > iter2 = futs.iterator ();
    while (iter2.hasNext ()) {
      Future <Void> fut = iter2.next ();
      iter2.remove ();
      fut.get ();
    }
    // Folds every per-thread aggregator and diag into the shared ones, and aggrsToRes turns the
    // merged aggregator and diag into the cached result.
    for (HashMap <Latency,Aggregator <MM_2R1W_A682> > a : aggrs) addToAggr (ax, aggr, a);
    for (Diag d : diags) diag._addAll (d);

    return aggrsToRes (aggr, diag);
  }
}
