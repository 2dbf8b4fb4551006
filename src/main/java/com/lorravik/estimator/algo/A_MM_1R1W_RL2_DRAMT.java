/*
 * Builds and memoizes, per AlgoContext, a latency-keyed set of MM_1R1W_RL2_DRAMT macros. It
 * strides over a bank count n, a count r in [0, min(n-1, 2)] and a bit width B' widened for the
 * ecc setting. Each (n, r, B') point gets one macro per combination of three component sets: one
 * 1R1W1p, r 1RW and two 1R1W. Work runs in two phases on one thread pool: per-n tasks only
 * enumerate strides into closures, then the closures are dealt round-robin to nt workers. Each
 * worker passes its index to its closures, which use the per-thread aggregator, Diag and
 * worst-value slot at that index; the slots are merged at the end.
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

public final class A_MM_1R1W_RL2_DRAMT extends AlgoBase<MM_1R1W_RL2_DRAMT> {

  private final static Logger L = LoggerFactory
      .getLogger(A_MM_1R1W_RL2_DRAMT.class);
  /**
   * Both flags are read once when the class is initialised, so a logger level changed later does
   * not switch these debug and trace paths on or off.
   */
  private final static boolean trace = L.isTraceEnabled();
  private final static boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's context, before any AlgoConfig merge; an ALGO_CONFIG_FILTERED empty
   * result is cached like any other.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>>> mem;

  /**
   * Component generators looked up by name in the runner; the stride closures call them for the
   * type1, type2 and type3 parts.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the component instances null; algoProps reads none of these fields.
   */
  public A_MM_1R1W_RL2_DRAMT() {
    // blank instance
    this.mem = null;
    this.A_CM_1R1W1p_INSTANCE = null;
    this.A_CM_1RW_INSTANCE = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  /**
   * The cache loader runs only on a cache miss in getMacros, after the constructor has finished
   * filling the component fields.
   */
  public A_MM_1R1W_RL2_DRAMT(AlgoRunner algoRunner) {
    super(algoRunner);

    this.mem = this.algoRunner.newCache("A_MM_1R1W_RL2_DRAMT", false,
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>>>() {
          @Override
          public RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>> load(
              AlgoContext ax) {
            // check for algoConfig override
            AlgoConfig ac =
                ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            // With an override present, a context it rejects yields an empty map; otherwise
            // generation uses the merged context, while the cache entry stays under the unmerged
            // key.
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                // returning empty value, diagnostics tell the reason
                return RV.of(new HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>(),
                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              // merge ax with algoConfig and proceed
              ax = ac.mergedAlgoContext(ax);
            }
            // generate the macros by striding
            return genMacrosByStriding(ax);
          }
        });

    A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  /**
   * The deps list names the same three algorithms the constructor fetches, and each TypeProps
   * matches one component port type.
   */
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R1W_RL2_DRAMT";
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.arrList("RL", "PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W1p", "A_CM_1RW", "A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList( //
        new TypeProps("1R1W1p", new Roles("BASE")), //
        new TypeProps("1RW", new Roles("UNDEFINED")), //
        new TypeProps("1R1W", new Roles("UNDEFINED")) //
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * The permission check runs before the cache on every call, so a refusal is never stored and a
   * later allowed call still reaches the loader.
   */
  @Override
  public RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>> getMacros(
      AlgoContext ax) {

    // check if this algo is allowed to get run
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>(), allowed);
    }

    // getUnchecked wraps a loader exception in an unchecked Guava exception instead of a checked
    // one.
    return mem.getUnchecked(ax);
  }

  /**
   * Generate the macros by striding parameters (parallelly).
   * 
   * @param ax
   * @return {@link RV}<{@link HashMap}<{@link Latency}, {@link List}<
   *         {@link MM_1R1W_RL2_DRAMT}>>>
   */
  private RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>> genMacrosByStriding(
      AlgoContext ax) {
    // A fresh pool is made for each cache miss; finally shuts it down on success and on failure,
    // and Throwables.propagate rethrows checked exceptions as RuntimeException.
    Pair<ExecutorService, Integer> pair =
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>> ret =
          genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Generate the macros by striding parameters (parallelly).
   * 
   * @param ax
   * @param es
   * @param nt
   * @return {@link RV}<{@link HashMap}<{@link Latency}, {@link List}<
   *         {@link MM_1R1W_RL2_DRAMT}>>>
   */
  private RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT>>> genMacrosByStriding(
      AlgoContext ax, ExecutorService es, int nt) throws Exception {

    // Copied into finals so the anonymous Callable and closure classes below can capture them.
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object, MM_1R1W_RL2_DRAMT> propFn =
        ax.c.getPropFn((MM_1R1W_RL2_DRAMT) null, true);
    HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Each list has exactly nt entries; a closure's thread index selects its aggregator, Diag and
    // worst value.
    List<HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT>>> aggrs =
        Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT>>());
    }
    List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }
    // Every slot starts at the property's maximum value; it is passed as the bound to
    // removeWorserTypesNCalcBestPropVal and, with the index, to addToAggr.
    List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }
    List<fn1<Void, Integer>> closures = Utils.newArrList();

    List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts =
        Utils.newLinkedList();
    // The loop body runs exactly once, for rep 0.
    for (int rep = 0; rep < 1; rep++) {
      // Loop over N
      BankCountStrider n_s =
          new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory()
          .getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (BankCount n : n_strides.rv()) {
        // wP is the per-bank word count from ArithUtils.ceil of w by n, and p the tag bits
        // AlgoUtils derives from n; both feed every closure for this n.
        Words wP = ArithUtils.ceil(w, n);
        Bits p = AlgoUtils.TAG_BITS(n);
        NumBanks numBanks = new NumBanks(n);
        // A bank count the limit rejects is skipped and noted in the shared diag, before any task
        // is submitted.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Loop over R
        // r is limited to [0, min(n-1, 2)]
        strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            // For n=1 the only r is 0, for n=2 r is 0 or 1, and for n of 3 or more r is 0, 1 or 2.
            BankCountStrider r_s = new BankCountStrider(0, ArithUtils.min(
                ArithUtils.sub(n, 1), 2));
            RV<List<BankCount>> r_strides = algoRunner.getStriderFactory()
                .getAllStrides(r_s);
            diag._addAll(r_strides.diag());
            for (BankCount r : r_strides.rv()) {
              // With n=4 and r=1, nP=3 and wPP is three times wP; that total is the word count
              // requested from the 1R1W1p component.
              BankCount nP = ArithUtils.sub(n, r);
              Words wPP = ArithUtils.mult(wP, nP);
              // Loop over B'
              BitsStrider bP_s = new BitsStrider(
                  // widen B' by the check bits the ecc setting needs
                  ax.ecc.hasECC() ?          //
                      ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : //
                      ax.ecc.hasHEC() ?      //
                          ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                          ax.ecc.hasQEC() ?      //
                              ArithUtils.add(b, AlgoUtils.QEC_BITS(b))
                                  .getValue() : //
                              ax.ecc.hasOEC() ? //
                                  ArithUtils.add(b, AlgoUtils.OEC_BITS(b))
                                      .getValue() : //
                                  ax.ecc.hasParity() ? //
                                      b.getValue() + 1 : //
                                      b.getValue());
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory()
                  .getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for (Bits bP : bP_strides.rv()) {
                // One closure per (n, r, B') point; it captures these loop values and receives its
                // thread index only when invoked.
                closures.add(new fn1<Void, Integer>() {
                  @Override
                  public Void invoke(Integer threadIdx) {
                    HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT>> aggr =
                        aggrs.get(threadIdx);
                    Diag diag = diags.get(threadIdx);
                    Object worstPropVal = worstPropVals.get(threadIdx);
                    // bPVTNow starts at the property's zero value and is carried through the three
                    // pruning calls in turn.
                    Object bPVTNow = ax.c.propZeroVal();

                    // The summary string is built only with debug on, so trace messages print an
                    // empty stride otherwise.
                    String stride = "";
                    if (debug) {
                      stride = Utils
                          .summaries(f, w, b, n, r, bP, wP, nP, wPP, p, numBanks)
                          .toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    int type1_n = 1;
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    if (type1_n != 0) {
                      // The single 1R1W1p component is requested with wPP words, width B' and nP.
                      RV<HashMap<Latency, List<MacroLike>>> result =
                          A_CM_1R1W1p_INSTANCE.getMacros(ax
                              .assocFWB_A_CM(f, wPP, bP, nP,
                                  MM_1R1W_RL2_DRAMT.type1_roles));
                      type1_s = result.rv();
                      // With efopt, component candidates judged worse are dropped and bPVTNow is
                      // updated for the next component's pruning.
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, //
                            Object> thisBPVT =                  //
                                removeWorserTypesNCalcBestPropVal(////
                                    ax.c, bPVTNow, worstPropVal, type1_s,
                                    type1_n);
                        type1_s = thisBPVT.first();
                        bPVTNow = thisBPVT.second();
                      }
                      diag._addAll(result.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type1_s = Utils.hashMap(Latency.ZERO, list); // blank
                                                                   // iterator
                    }
                    // An empty component map means no combination exists for this point, so the
                    // closure ends without adding macros.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      L.trace("Constructed type1_s " + type1_s.size());
                    }
                    // r chosen by the strider is the number of 1RW components; each is requested
                    // with wP words and width B'.
                    int type2_n = r.intValue();
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> result =
                          A_CM_1RW_INSTANCE.getMacros(ax
                              .assocFWB_A_CM(f, wP, bP,
                                  MM_1R1W_RL2_DRAMT.type2_roles));
                      type2_s = result.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, //
                            Object> thisBPVT =                  //
                                removeWorserTypesNCalcBestPropVal(////
                                    ax.c, bPVTNow, worstPropVal, type2_s,
                                    type2_n);
                        type2_s = thisBPVT.first();
                        bPVTNow = thisBPVT.second();
                      }
                      diag._addAll(result.diag());
                    } else {
                      // The single null entry keeps the nested loops below running once at this
                      // level, so with r=0 each macro is built with a null type2 and type2_n of 0.
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type2_s = Utils.hashMap(Latency.ZERO, list); // blank
                                                                   // iterator
                    }
                    if (type2_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      L.trace("Constructed type2_s " + type2_s.size());
                    }
                    // Two 1R1W components, each requested with wP words and width B' plus the tag
                    // bits p.
                    int type3_n = 2;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> result =
                          A_CM_1R1W_INSTANCE.getMacros(ax
                              .assocFWB_A_CM(f, wP, ArithUtils.add(bP, p),
                                  MM_1R1W_RL2_DRAMT.type3_roles));
                      type3_s = result.rv();
                      if (efopt) {
                        Pair<HashMap<Latency, List<MacroLike>>, //
                            Object> thisBPVT =                  //
                                removeWorserTypesNCalcBestPropVal(////
                                    ax.c, bPVTNow, worstPropVal, type3_s,
                                    type3_n);
                        type3_s = thisBPVT.first();
                        bPVTNow = thisBPVT.second();
                      }
                      diag._addAll(result.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null);
                      type3_s = Utils.hashMap(Latency.ZERO, list); // blank
                                                                   // iterator
                    }
                    if (type3_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride);
                      }
                      return null;
                    }
                    if (trace) {
                      L.trace("Constructed type3_s " + type3_s.size());
                    }
                    // The macros built equal the product of the three component counts; for
                    // example, 2 type1, 1 type2 and 3 type3 candidates give 6 macros.
                    for (List<MacroLike> type1_l : type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values()) {
                          for (MacroLike type2 : type2_l) {
                            for (List<MacroLike> type3_l : type3_s.values()) {
                              for (MacroLike type3 : type3_l) {
                                // combine the components to form one macro
                                MM_1R1W_RL2_DRAMT macro = new MM_1R1W_RL2_DRAMT(
                                    algoRunner,
                                    ax, f, w, b, n, r, bP, wP, nP, wPP, p,
                                    numBanks, type1, type1_n, type2, type2_n,
                                    type3, type3_n);
                                // Aggregation works on this thread's map, and the shared
                                // worst-value list is passed with the index.
                                addToAggr(ax, aggr, macro, propFn,
                                    worstPropVals, threadIdx);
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
          }
        }));
      }
    }
    // Waits for the enumeration tasks in submission order; a task failure surfaces from get as an
    // ExecutionException, which the caller rethrows.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closure i goes to list i mod nt; for example, 7 closures with nt=3 give lists of 3, 2 and 2.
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
      // Each worker runs its list in order with one fixed index, so no two workers receive the
      // same index.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before merging, because the per-thread aggregators are still being
    // filled until then.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Per-thread results are merged into aggr and their diagnostics joined before aggrsToRes
    // builds the latency-keyed result.
    for (HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
