/*
 * Builds and caches candidate MM_1R3W_2p_RL macros for a given AlgoContext, grouped by latency. On
 * a cache miss, the loader checks the context against the mode's AlgoConfig and then generates
 * candidates with a thread pool in two phases. In the first phase, each accepted bank count
 * becomes a task that enumerates word arrays and padded bit widths and returns closures without
 * running them. In the second phase, the closures are dealt round-robin to one task per thread.
 * Each task writes only to its own aggregator, diag and worst-value slot, and these slots are
 * merged at the end.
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

public final class A_MM_1R3W_2p_RL extends AlgoBase<MM_1R3W_2p_RL> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W_2p_RL.class);
  /**
   * Both flags are read once when the class loads, so a later change to the logger level does not
   * affect the guarded logging below.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Maps each context to its generated result, so the work for one AlgoContext key is done once by
   * the loader and reused afterwards.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_2p_RL>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_1R3W_2p_RL() {
    // Leaves the cache and the 1R1W dependency unset; only the constructor that takes a runner
    // prepares them for getMacros.
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R3W_2p_RL(AlgoRunner algoRunner) {
    super(algoRunner);

    mem = this.algoRunner.newCache("A_MM_1R3W_2p_RL", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_2p_RL>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_1R3W_2p_RL>>> load(AlgoContext ax) {
          // When the mode has no config entry (null), the context is used unchanged. When it has
          // one, a rejected context yields an empty map with ALGO_CONFIG_FILTERED, and that result
          // is cached like any other.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });

    // The component macros below come from this instance, which matches the A_CM_1R1W entry
    // declared in deps.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_1R3W_2p_RL";
    PortCapability pc = PortCapability.portCap("1R3W");
    List<String> tags = Utils.arrList(new String[] {"RL"});
    List<String> deps = Utils.arrList(new String[] {"A_CM_1R1W"});
    // Three component types are listed, all 1R1W, and only the first has the BASE role; they line
    // up with the type1, type2 and type3 selections in the generator.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps[] {
      new TypeProps("1R1W", new Roles("BASE")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))});

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R3W_2p_RL>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a disallowed context returns at once
    // with its diag and is never stored in mem.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R3W_2p_RL>>> genMacrosByStriding(final AlgoContext ax) {
    // The pool and its thread count are created fresh for each generation. The finally block shuts
    // the pool down whether generation returns or throws, and checked exceptions are rethrown
    // unchecked through Throwables.propagate.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R3W_2p_RL>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R3W_2p_RL>>>
      genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    final Utils.fn1<Object/*Prop type*/, MM_1R3W_2p_RL> propFn =
      ax.c.getPropFn((MM_1R3W_2p_RL) null, true);
    // Per-thread state is indexed by tidx: aggrs, diags and worstPropVals each get nt slots. Only
    // the task given index i touches slot i, and aggr itself is filled only after all tasks
    // finish.
    final HashMap<Latency, Aggregator<MM_1R3W_2p_RL>> aggr = Utils.<Latency, Aggregator<MM_1R3W_2p_RL>>newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    final List<HashMap<Latency, Aggregator<MM_1R3W_2p_RL>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<Latency, Aggregator<MM_1R3W_2p_RL>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
    final List<Object/*Prop type*/> worstPropVals = Utils.newArrList(nt);
    // Each thread's worst property value starts at propMaxVal, and addToAggr later receives the
    // whole list with the thread's index.
    for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());

    //----------
    // Step 1.
    //----------
    List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>>newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.<Future<RV<List<Utils.fn1<Void, Integer>>>>>newLinkedList();

    // The loop body runs exactly once (rep is only ever 0).
    for (int rep = 0; rep < 1; ++rep) {
      // The strider is built from 1 and ax.bcl.max(0), and its strides are the bank counts tried
      // below.
      final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(new BankCount[] {n});
        // A bank count that the constraint list does not accept is skipped and recorded as
        // BCL_NEVER_SATISFIED, so it produces no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // This task only enumerates strides and packages the work as closures. Nothing is built
        // here; the closures run later in Step 3 with a thread index.
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>(){
            @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
              List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>>newArrList();
              Diag diag = Diag.NEW_EMPTY();
              WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
              RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
              diag._addAll(wsStrides.diag());
              for (WordsArray ws : wsStrides.rv()) {
                final Words wP = ws.max();
                // The padded width is chosen by the first matching check in the order ECC, HEC,
                // QEC, OEC, then parity. Parity adds one bit, so b = 32 with only parity gives 33,
                // and with no protection the width stays at b.
                BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC() ?
                                                          ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : 
                                                        (ax.ecc.hasHEC() ?
                                                           ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : 
                                                         (ax.ecc.hasQEC() ? 
                                                            ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : 
                                                          (ax.ecc.hasOEC() ? 
                                                             ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : 
                                                           (ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));
                RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                diag._addAll(bPStrides.diag());
                for (final Bits bP : bPStrides.rv()) {
                  closures.add(new Utils.fn1<Void, Integer>() {
                      @Override public Void invoke(Integer tidx) {
                        HashMap<Latency, Aggregator<MM_1R3W_2p_RL>> aggr = aggrs.get(tidx);
                        Diag diag = diags.get(tidx);
                        Object/*Prop type*/ worstPropVal = worstPropVals.get(tidx);
                        // bPVTNow starts at propZeroVal and is passed from one component selection
                        // to the next, so each pruning step sees the value returned by the one
                        // before.
                        Object/*Prop type*/ bPVTNow = ax.c.propZeroVal();
                        // The stride summary is built only when debug is on; otherwise trace
                        // messages print an empty string for it.
                        String stride = "";
                        if (debug) {
                          stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks).toString();
                          L.debug("Generating one stride for params: " + stride);
                        }

                        //generate component macros
                        int /*MacroTypeNum*/ type1_n = 1;
                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                        if (type1_n != 0) {
                          //select type1 to be 1r1w macro arrays
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
                            A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R3W_2p_RL.type1_roles));
                          type1_s = rv.rv();
                          // With efopt, the returned pair replaces the candidate map with a
                          // reduced one and updates bPVTNow from the worst value of this thread's
                          // slot.
                          if (efopt) {
                            Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object/*Prop type*/> pair = 
                              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                            type1_s = pair.first();
                            bPVTNow = pair.second();//update
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                          list.add(null);
                          type1_s = Utils.hashMap(Arrays.asList(new Latency[] {Latency.ZERO}), list);
                        }
                        // If any component selection comes back empty, no macro can be formed for
                        // this stride, so the closure returns without touching the aggregator.
                        if (type1_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type1_s " + type1_s.size());

                        int /*MacroTypeNum*/ type2_n = 12;
                        HashMap<Latency, List<MacroLike>> type2_s = null;
                        if (type2_n != 0) {
                          //select type2 to be 1r1w
                          RV<HashMap<Latency, List<MacroLike>>> rv = 
                            A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R3W_2p_RL.type2_roles));
                          type2_s = rv.rv();
                          if (efopt) {
                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object/*Prop type*/> pair = 
                              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                            type2_s = pair.first();
                            bPVTNow = pair.second();//update
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                          list.add(null);
                          type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                        }
                        if (type2_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type2_s " + type2_s.size());

                        int /*MacroTypeNum*/ type3_n = 12;
                        HashMap<Latency, List<MacroLike>> type3_s = null;
                        if (type3_n != 0) {
                          //select type3 to be 1r1w
                          RV<HashMap<Latency, List<MacroLike>>> rv = 
                            A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R3W_2p_RL.type3_roles));
                          type3_s = rv.rv();
                          if (efopt) {
                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object/*Prop type*/> pair = 
                              removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                            type3_s = pair.first();
                            bPVTNow = pair.second();//update
                          }
                          diag._addAll(rv.diag());
                        } else {
                          List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                          list.add(null);
                          type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                        }
                        if (type3_s.size() == 0) {
                          if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                          return null;
                        }
                        if (trace) L.trace("Constructed type3_s " + type3_s.size());

                        //do the cross product, generating macros
                        for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) { //generic: list<macroType>
                          for (MacroArray<MacroLike> type1 : type1_l) {
                            for (List<MacroLike> type2_l : type2_s.values()) { //generic: list<macroType>
                              for (MacroLike type2 : type2_l) {
                                for (List<MacroLike> type3_l : type3_s.values()) { //generic: list<macroType>
                                  for (MacroLike type3 : type3_l) {
                                    MM_1R3W_2p_RL m = new MM_1R3W_2p_RL(
                                      algoRunner, ax, f, w, b, n, ws, bP, p, wP, numBanks,
                                      type1, type1_n, type2, type2_n, type3, type3_n);
                                    addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
    // The futures are consumed in submission order. get() blocks until each stride task finishes,
    // and a failure inside a task surfaces here as an ExecutionException. Each future is removed
    // from the list once its result has been taken.
    for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideIter = strideFuts.iterator();
         strideIter.hasNext();) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = strideIter.next();
      strideIter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    //Step 2.
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    // Closures are dealt round-robin. For example, five closures with nt = 2 give thread 0
    // closures 0, 2 and 4, and thread 1 closures 1 and 3.
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> chunkFuts = Utils.<Future<Void>>newLinkedList();
    for (int i = 0; i < nt; ++i) {
      //Step 3.
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Each task runs its list in order under one fixed tidx, so a thread's aggregator, diag and
      // worst value are updated by one task at a time.
      chunkFuts.add(es.submit(new Callable<Void>() {
            @Override public Void call() {
              for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
              return null;
            }
          }));
    }
    // Waiting on every chunk before Step 4 ensures that all per-thread aggregators are complete
    // before they are merged.
    for (Iterator<Future<Void>> chunkIter = chunkFuts.iterator(); chunkIter.hasNext();) {
      Future<Void> fut = chunkIter.next();
      chunkIter.remove();
      fut.get();
    }

    //Step 4.
    for (HashMap<Latency, Aggregator<MM_1R3W_2p_RL>> a : aggrs)
      addToAggr(ax, aggr, a);
    for (Diag d : diags)
      diag._addAll(d);

    //Step 5.
    return aggrsToRes(aggr, diag);
  }
}
