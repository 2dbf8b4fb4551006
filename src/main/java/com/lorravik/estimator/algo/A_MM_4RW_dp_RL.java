/*
 * Generates MM_4RW_dp_RL candidate macros for one AlgoContext and groups them by latency. Each
 * candidate pairs an outer bank count m, an inner bank count n, a words split and a padded bit
 * width with sub-macros taken from the 2RW and 2R2W algorithms. Results are cached per context,
 * after any mode config filters or merges the context. Generation runs in two phases on a private
 * thread pool. First, one task per m turns the remaining strides into closures. Then the closures
 * are dealt round-robin to nt workers, each of which writes into the aggregator, Diag and
 * worst-value slots for its own index; these are merged once every future completes.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.MM_4RW_dp_RL.type1_roles;
import static com.lorravik.estimator.algo.MM_4RW_dp_RL.type2_roles;
import static com.lorravik.estimator.algo.MM_4RW_dp_RL.type3_roles;
import static com.lorravik.estimator.algo.MM_4RW_dp_RL.type4_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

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

public final class A_MM_4RW_dp_RL extends AlgoBase<MM_4RW_dp_RL> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4RW_dp_RL.class);
  /**
   * Both flags are read once when the class loads, so a later change of log level does not alter
   * what gets built or logged here.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  
  /**
   * Memoizes the whole per-latency result per AlgoContext; a context is loaded once and later
   * lookups return the stored RV, filtered results included.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4RW_dp_RL>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
  
  /**
   * Leaves the cache and both dependency instances null; getMacros reads the cache, so it needs an
   * instance built with the AlgoRunner constructor.
   */
  public A_MM_4RW_dp_RL() {
    mem = null;
    A_CM_2RW_INSTANCE = null;
    A_CM_2R2W_INSTANCE = null;
  }
  
  public A_MM_4RW_dp_RL(AlgoRunner algoRunner) {
    super(algoRunner);
    mem =
        this.algoRunner.newCache(
            "A_MM_4RW_dp_RL",
            false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4RW_dp_RL>>>>() {
              @Override
              public RV<HashMap<Latency, List<MM_4RW_dp_RL>>> load(AlgoContext ax) {
                // The config is looked up by mode, algorithm name and rdepth; when none exists the
                // context is used unchanged.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                  // A rejected context is cached as an empty map carrying ALGO_CONFIG_FILTERED, so
                  // repeated requests for it skip generation.
                  if (!ac.algoContextOk(ax)) {
                    return RV.of(new HashMap<Latency, List<MM_4RW_dp_RL>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  }
                  // Generation runs on the merged context, but the cache entry stays keyed by the
                  // caller's context.
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            } );
            
    // The loader reads these fields only when it runs, which is after the constructor has assigned
    // them.
    A_CM_2RW_INSTANCE  = algoRunner.getAlgoInstance("A_CM_2RW");
    A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4RW_dp_RL";
    PortCapability pc = PortCapability.portCap("4RW");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_2RW",
                                      "A_CM_2R2W");
    // One entry per sub-macro type, in the order type1 to type4 that the closures fill: two 2RW
    // and two 2R2W, the last with UNDEFINED roles.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("2RW", new Roles("BASE")),
                                              new TypeProps("2RW", new Roles("BASE")),
                                              new TypeProps("2R2W", new Roles("BASE")),
                                              new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_4RW_dp_RL>>>
  getMacros(AlgoContext ax) {
    // Any content in the returned Diag means refusal; the empty map with that Diag is returned
    // without touching the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_4RW_dp_RL>>(), allowed);
    }
    // Guava's getUnchecked wraps any exception the loader throws in an unchecked exception.
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_4RW_dp_RL>>>
  genMacrosByStriding(AlgoContext ax) {
    // A fresh pool is made for every cache load; nt is its thread count and sizes every per-thread
    // list below.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4RW_dp_RL>>> ret =
        genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps checked
      // ones, such as ExecutionException from a future, in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      // Runs whether generation succeeds or throws, so the pool made above is always shut down.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_4RW_dp_RL>>>
  genMacrosByStriding(AlgoContext ax, final ExecutorService es, final int nt)
      throws Exception {

    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // The property function is handed to addToAggr for every candidate built in the closures.
    final fn1<Object, MM_4RW_dp_RL> propFn = ax.c.getPropFn((MM_4RW_dp_RL)null, true);
    
    // Final per-latency aggregator; it is filled only after every worker has finished, from the
    // per-thread maps.
    final HashMap<Latency, Aggregator<MM_4RW_dp_RL>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // Slot i of aggrs, diags and worstPropVals belongs to the worker that receives index i, so
    // workers do not share aggregators or Diags while running.
    final List<HashMap<Latency, Aggregator<MM_4RW_dp_RL>>>
    aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_4RW_dp_RL>>());
    }

    final List<Diag>
    diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }

    final List<Object>
    worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      // Every thread's worst value starts at the property's maximum value.
      worstPropVals.add(ax.c.propMaxVal());
    }
    
    List<fn1<Void, Integer>>
    closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>>
    stripeFuts = Utils.newLinkedList();
    // Runs exactly once.
    for (int rep = 0; rep < 1; ++rep) {
      
      // Outer bank counts m, bounded by the first entry of the bank-count limit.
      BankCountStrider
      m_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>>
      m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
      diag._addAll(m_strides.diag());
      
      for (final BankCount m : m_strides.rv()) {
        // One task per m; it only enumerates n, words and bit strides into closures and builds no
        // macro, so the stride setup runs in parallel.
        stripeFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          public RV<List<fn1<Void, Integer>>> call() {
            
            // Shadows the outer closures and diag so each task collects into its own lists; these
            // are merged on the calling thread once its future completes.
            List<fn1<Void, Integer>>
            closures = Utils.newArrList();
            Diag
            diag = Diag.NEW_EMPTY();
            
            BankCountStrider
            n_s = new BankCountStrider(1, ax.bcl.max(1));
            RV<List<BankCount>>
            n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());

            for (final BankCount n : n_strides.rv()) {
              
              // Tag bits derived from n; they are the bit width for the type4 lookup instead of
              // bP.
              final Bits p = TAG_BITS(n);
              final NumBanks numBanks = new NumBanks(mult(m, n));
              // The total bank count is m times n; when the limit rejects it, a
              // BCL_NEVER_SATISFIED diag is recorded and no words or bit strides are tried for
              // this n.
              if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
              }

              Words2DArrayStrider
              ws_s = new Words2DArrayStrider(m, n, w, ax.bnkt);
              RV<List<Words2DArray>>
              ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
              diag._addAll(ws_strides.diag());
              
              for (final Words2DArray ws : ws_strides.rv()) {

                // These four values feed different types: ws goes to type1, wc to type2, and wPPP,
                // the sum of wr, to type3 and type4.
                final Words wPP = ws.max();
                final WordsArray wc = ws.cols_max();
                final WordsArray wr = ws.rows_max();
                final Words wPPP = wr.sum();
                
                // The starting width is the data bits plus check bits for the first scheme the
                // context has, tested in the order ECC, HEC, QEC, OEC, then parity; parity adds
                // one bit, so b = 32 starts at 33, and with no scheme it starts at b.
                BitsStrider
                bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                       (ax.ecc.hasHEC()? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                       (ax.ecc.hasQEC()? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                       (ax.ecc.hasOEC()? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                       (ax.ecc.hasParity()? b.getValue() + 1 : b.getValue())))));
                RV<List<Bits>>
                bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                
                for (final Bits bP : bP_strides.rv()) {
                  // One closure per bP; it captures every stride value and runs later on whichever
                  // worker receives it, identified by the index passed in.
                  closures.add(new fn1<Void, Integer>() {
                    public Void invoke(Integer threadIdx) {
                      
                      HashMap<Latency, Aggregator<MM_4RW_dp_RL>> threadAggr = aggrs.get(threadIdx);
                      Diag threadDiag = diags.get(threadIdx);
                      Object worstPropVal = worstPropVals.get(threadIdx);
                      
                      // Running best property value for this candidate family; under efopt each
                      // type's pruning updates it and passes it on to the next type.
                      Object bPVTNow = ax.c.propZeroVal();
                      
                      // Filled only with debug on; otherwise the trace messages below log an empty
                      // stride.
                      String stride = "";
                      if (debug) {
                        stride = Utils.summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }
                      
                      // start: type 1 macros ...........................................................................................................

                      final int type1_n = 1;
                      // Type1 is a 2D array of 2RW macros over the full words split ws. With a
                      // zero count, the else branch supplies a single null under Latency.ZERO so
                      // the cross product still runs once for this type.
                      HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>
                      type1_s = null;
                      if (type1_n != 0) {
                        RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>>
                        rv = A_CM_2RW_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, type1_roles));
                        type1_s = rv.rv();
                        // Prunes entries against the running best and this thread's worst value
                        // and returns the new running best; because that value feeds the next
                        // type, type order affects pruning.
                        if (efopt) {
                          Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> p1 =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<Macro2DArray<MacroLike>> l = Utils.newArrList(1);
                        l.add(null);
                        type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                      }
                      // An empty map for any type means no candidate can be built, so the closure
                      // returns before asking for the remaining types.
                      if (type1_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type1_s " + type1_s.size());
                      
                      // end: type 1 macros ............................................................................................................

                      // start: type 2 macros ...........................................................................................................

                      final int type2_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>>
                      type2_s = null;
                      // Type2 is a 1D array of 2RW macros sized by the column maxima wc.
                      if (type2_n != 0) {
                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>
                        rv = A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, type2_roles));
                        type2_s = rv.rv();
                        if (efopt) {
                          Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                        l.add(null);
                        type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
                      }
                      if (type2_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type2_s " + type2_s.size());
                      
                      // end: type 2 macros ............................................................................................................

                      // start: type 3 macros ...........................................................................................................

                      final int type3_n = 2;
                      HashMap<Latency, List<MacroLike>>
                      type3_s = null;
                      // Type3 is a single 2R2W macro over wPPP words and bP bits, counted twice.
                      if (type3_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>>
                        rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, bP, type3_roles));
                        type3_s = rv.rv();
                        if (efopt) {
                          Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                          type3_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<MacroLike> l = Utils.newArrList(1);
                        l.add(null);
                        type3_s = Utils.hashMap(Latency.ZERO, l);
                      }
                      if (type3_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type3_s " + type3_s.size());
                      
                      // end: type 3 macros ............................................................................................................

                      // start: type 4 macros ...........................................................................................................

                      final int type4_n = 2;
                      HashMap<Latency, List<MacroLike>>
                      type4_s = null;
                      // Type4 matches type3 in words but uses the tag bits p, also counted twice.
                      if (type4_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>>
                        rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, p, type4_roles));
                        type4_s = rv.rv();
                        if (efopt) {
                          Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                          type4_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        threadDiag._addAll(rv.diag());
                      } else {
                        List<MacroLike> l = Utils.newArrList(1);
                        l.add(null);
                        type4_s = Utils.hashMap(Latency.ZERO, l);
                      }
                      if (type4_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type4_s " + type4_s.size());
                      
                      // end: type 4 macros ............................................................................................................

                      // create cross product
                      
                      for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) {
                        for (Macro2DArray<MacroLike> type1 : type1_l) {
                          for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                            for (MacroArray<MacroLike> type2 : type2_l) {
                              for (List<MacroLike> type3_l : type3_s.values()) {
                                for (MacroLike type3 : type3_l) {
                                  for (List<MacroLike> type4_l : type4_s.values()) {
                                    for (MacroLike type4 : type4_l) {
                                      
                                      MM_4RW_dp_RL
                                      macro = new MM_4RW_dp_RL(algoRunner, ax,
                                                               f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks,
                                                               type1, type1_n,
                                                               type2, type2_n,
                                                               type3, type3_n,
                                                               type4, type4_n);
                                      // The candidate goes into this thread's aggregator; the
                                      // worst-value list is passed whole, together with the thread
                                      // index.
                                      addToAggr(ax, threadAggr, macro, propFn, worstPropVals, threadIdx);
                                      
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                      
                      return null;
                    } });
                } // for (final Bits bP : bP_strides.rv()) {
              } // for (final Words2DArray ws : ws_strides.rv()) {
            } // for (final BankCount n : n_strides.rv()) {
            
            return RV.of(closures, diag);
          } }));
      }
    }
      
    // Futures are awaited in submission order; a failed task makes get throw ExecutionException,
    // which ends generation. Removing each future drops the list's reference to its result.
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>>
         iter = stripeFuts.iterator(); iter.hasNext(); ) {
      Future<RV<List<fn1<Void, Integer>>>>
      fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin, closure i going to list i mod nt; 7 closures on 3 threads
    // give lists of 3, 2 and 2.
    List<List<fn1<Void, Integer>>>
    lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for (fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    
    List<Future<Void>>
    futs = Utils.newLinkedList();
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // One task per list, each handed its own index, so each index's slots are used by a single
      // thread.
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }}));
    }

    // Every worker must finish before the merge below reads the per-thread aggregators and Diags.
    for (Iterator<Future<Void>>
         iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void>
      fut = iter.next();
      iter.remove();
      fut.get();
    }
    
    // The per-thread results are combined into the single aggregator and Diag only here, after all
    // work is done.
    for (HashMap<Latency, Aggregator<MM_4RW_dp_RL>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
      diag._addAll(d);
    }
  
    return aggrsToRes(aggr, diag);
  }
}
