/*
 * Generates candidate MM_3Ror1W_A93 macros for an AlgoContext by enumerating two bank counts, a 2D
 * word split and a padded bit width, then building each candidate from three component sets
 * supplied by the A_CM_1RW algorithm. Results are memoized per context in a cache, and the cache
 * loader first filters or merges the context through the mode's AlgoConfig. Generation runs on a
 * fresh thread pool in two phases. In the first, one task per m bank count enumerates the
 * remaining strides into deferred closures. In the second, those closures are dealt round-robin to
 * nt workers, each writing only to its own aggregator map, Diag and worst-property slot selected
 * by tidx, and these are merged once every worker has finished.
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

public final class A_MM_3Ror1W_A93 extends AlgoBase<MM_3Ror1W_A93> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3Ror1W_A93.class);
  /**
   * Both flags are read once when the class loads, so later changes to the logger level do not
   * affect which messages are built.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Maps each context to its finished result, including filtered or empty results, so a repeated
   * context is never regenerated; the no-arg constructor leaves it null.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_3Ror1W_A93>>>> mem;
  /**
   * Supplies the component arrays for all three types; the no-arg constructor leaves it null.
   */
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

  public A_MM_3Ror1W_A93() {
    super();
    this.mem = null;
    this.A_CM_1RW_INSTANCE = null;
  }

  public A_MM_3Ror1W_A93(final AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs only on a cache miss. If the mode has an AlgoConfig that rejects the
    // context, it stores an empty map tagged ALGO_CONFIG_FILTERED; otherwise it generates from the
    // merged context, or from the context unchanged when no config exists.
    this.mem = this.algoRunner.newCache("A_MM_3Ror1W_A93", false, 
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3Ror1W_A93>>>>() {
          public RV<HashMap<Latency, List<MM_3Ror1W_A93>>> load(AlgoContext ax) {
            final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) {
              if (!ac.algoContextOk(ax)) {
                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // Only the cache loader reads this, and the loader runs after construction, so assigning it
    // after the cache is built is fine.
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
  }

  /**
   * Declares three 1RW BASE types, matching the three component sets built per stride, and lists
   * A_CM_1RW as a dependency because every candidate is assembled from its output.
   */
  protected AlgoProps algoProps() {
    final String name = "A_MM_3Ror1W_A93";
    final PortCapability pc = PortCapability.portCap("3Ror1W");
    final List<String> tags = Utils.arrList("XR");
    final List<String> deps = Utils.arrList("A_CM_1RW");
    final List<TypeProps> typeProps = 
        Utils.arrList(
            new TypeProps("1RW", new Roles("BASE")),
            new TypeProps("1RW", new Roles("BASE")),
            new TypeProps("1RW", new Roles("BASE")));
    return new AlgoProps(name,pc,true,tags,deps,typeProps);
  }

  /**
   * The permission check runs before the cache, so a disallowed context is never cached and
   * returns an empty map carrying the runner's reason. Any exception from the loader surfaces
   * through getUnchecked as an unchecked exception.
   */
  public RV<HashMap<Latency,List<MM_3Ror1W_A93>>> getMacros(final AlgoContext ax) {
    final Diag allowed = algoRunner.isAllowed(ax,this);
    if (allowed.hasNothing()) {
      return mem.getUnchecked(ax);
    } else {
      return RV.of(new HashMap<>(), allowed);
    }
  }

  /**
   * Each generation gets its own pool, and the finally block shuts it down even when generation
   * throws. Checked exceptions are rethrown wrapped in a RuntimeException.
   */
  private RV<HashMap<Latency,List<MM_3Ror1W_A93>>> genMacrosByStriding(
      final AlgoContext ax) {
    final Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      return genMacrosByStriding(ax,es,nt);
    } catch (final Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency,List<MM_3Ror1W_A93>>> genMacrosByStriding(
      final AlgoContext ax, final ExecutorService es, final int nt)
      throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efOpt = ax.efopt;

    // Used by addToAggr to rank each candidate against the worst kept value.
    final Utils.fn1<Object,MM_3Ror1W_A93> propFn = ax.c.getPropFn((MM_3Ror1W_A93) null, true);
    final HashMap<Latency,Aggregator<MM_3Ror1W_A93>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // There is one map, Diag and bound per worker thread, indexed by tidx, so phase-two workers
    // never share mutable state.
    final List<HashMap<Latency,Aggregator<MM_3Ror1W_A93>>> aggrs = Utils.newArrList(nt);
    for(int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<>());
    }
    final List<Diag> diags = Utils.newArrList(nt);
    for(int i = 0; i < nt; i++) {
      diags.add(Diag.NEW_EMPTY());
    }

    // Each thread's bound starts at the property's maximum, so nothing is excluded until that
    // thread's aggregator fills.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for(int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());      
    }

    final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> closureFuts = Utils.newLinkedList();
    // Runs exactly once.
    for (int repeat = 0; repeat < 1; repeat++) {
      final BankCountStrider m_s = new BankCountStrider(Integer.valueOf(1),ax.bcl.max(0));
      final RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
      diag._addAll(m_strides.diag());
      for (final BankCount m : m_strides.rv()) {
          // Each task declares its own closures list and Diag, shadowing the outer ones, so
          // concurrent tasks append to no shared list.
          closureFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
              public RV<List<Utils.fn1<Void,Integer>>> call() {
                  final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
                  final Diag diag = Diag.NEW_EMPTY();
      final BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1),ax.bcl.max(1));
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // The bank pair is ordered n first, then m. A pair the limits reject is noted as
        // BCL_NEVER_SATISFIED and skipped before any word split is tried.
        final NumBanks numBanks = new NumBanks(Utils.arrList(n, m));
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        final Words2DArrayStrider ws_s = new Words2DArrayStrider(m, n, w, ax.bnkt);
        final RV<List<Words2DArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
        diag._addAll(ws_strides.diag());
        for (final Words2DArray ws : ws_strides.rv()) {
          // The column maximum sizes the type2 component and the row maximum sizes the type3
          // component, while the whole 2D split goes to type1.
          final WordsArray wc = ws.cols_max();
          final WordsArray wr = ws.rows_max();
          // bit width padded for the configured error correction scheme
          final BitsStrider bP_s = new BitsStrider(
              Integer.valueOf(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : 
                ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : 
                  ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : 
                    ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : 
                      ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
          // Only the first matching scheme in the chain applies, checked in the order ECC, HEC,
          // QEC, OEC, parity. For example, parity alone with b = 32 yields a single width of 33,
          // and no scheme leaves it at 32.
          final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
          diag._addAll(bP_strides.diag());
          for (final Bits bP : bP_strides.rv()) {
            // Computed once per stride, before the closure, as 3.205*(3659.488562 +
            // bP*w/(281.10901 + bP + 0.00231219*w)) + 3000*(bP - b). For example, bP = b = 32 and
            // w = 1024 give 3.205*(3659.49 + 32768/315.48) ≈ 12061.6, and each padding bit adds
            // 3000.
            final Double gateCount = 
                ArithUtils.add(ArithUtils.mult(Double.valueOf(3.205),ArithUtils.add(Double.valueOf(3659.488562),ArithUtils.div(ArithUtils.mult(AlgoUtils.D(bP),AlgoUtils.D(w)),ArithUtils.add(ArithUtils.add(Double.valueOf(281.10901),AlgoUtils.D(bP)),ArithUtils.mult(Double.valueOf(0.00231219),AlgoUtils.D(w)))))),ArithUtils.mult(Double.valueOf(3000.0),ArithUtils.sub(AlgoUtils.D(bP),AlgoUtils.D(b))));
                        
            // The closure is only collected here; it runs in phase two, where tidx picks the
            // per-thread map, Diag and bound it uses.
            closures.add(new Utils.fn1<Void,Integer>() {
              public Void invoke(final Integer tidx) {
                final HashMap<Latency,Aggregator<MM_3Ror1W_A93>> aggr = aggrs.get(tidx);
                final Diag diag = diags.get(tidx);
                final Object worstPropVal = worstPropVals.get(tidx);
                // When efOpt is set, this running property value passes through all three pruning
                // calls, so pruning of later types also reflects the earlier choices.
                Object bPVTNow = ax.c.propZeroVal();
                // The stride summary is built only at debug level, so trace messages otherwise
                // print an empty stride.
                String stride = "";
                if (debug) {
                    stride = Utils.summaries(f, w, b, m, n, ws, bP, wc, wr, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);                  
                }

                final int type1_n = 1;
                HashMap<List<Latency>,List<Macro2DArray<MacroLike>>> type1_s = null;
                if (type1_n != 0) {
                  // Type1 receives the full 2D word split at padded width bP.
                  final RV<HashMap<List<Latency>,List<Macro2DArray<MacroLike>>>> rv =
                      A_CM_1RW_INSTANCE.getMacro2DArrays(
                          ax.assocFWB_A_CM(f, ws, bP, MM_3Ror1W_A93.type1_roles));
                  type1_s = rv.rv();
                  // Pruning can empty the map, which then ends the stride at the size check below.
                  if (efOpt) {
                    final Utils.Pair<HashMap<List<Latency>,List<Macro2DArray<MacroLike>>>,Object> p1 =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                    type1_s = p1.first();
                    bPVTNow = p1.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  final List<Macro2DArray<MacroLike>> list = Utils.newArrList(1);
                  list.add(null);
                  type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
                }
                // A stride yields nothing if any of the three types has no candidates, and later
                // types are not fetched.
                if (type1_s.size() == 0) {
                  if (trace) {
                    L.trace("Constructed 0 new macros for stride " + stride);                    
                  }
                  return null;
                }
                if (trace) {
                    L.trace("Constructed type1_s " + type1_s.size());                  
                }

                final int type2_n = 1;
                HashMap<List<Latency>,List<MacroArray<MacroLike>>> type2_s = null;
                if (type2_n != 0) {
                  final RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                      A_CM_1RW_INSTANCE.getMacroArrays(
                          ax.assocFWB_A_CM(f, wc, bP, MM_3Ror1W_A93.type2_roles));
                  type2_s = rv.rv();
                  if (efOpt) {
                    final Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                    type2_s = p1.first();
                    bPVTNow = p1.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  final List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                  list.add(null);
                  type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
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

                final int type3_n = 1;
                HashMap<List<Latency>,List<MacroArray<MacroLike>>> type3_s = null;
                if (type3_n != 0) {
                  final RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv =
                      A_CM_1RW_INSTANCE.getMacroArrays(
                          ax.assocFWB_A_CM(f, wr, bP, MM_3Ror1W_A93.type3_roles));
                  type3_s = rv.rv();
                  if (efOpt) {
                    final Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 =
                        removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                    type3_s = p1.first();
                    bPVTNow = p1.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  final List<MacroArray<MacroLike>> list = Utils.newArrList(1);
                  list.add(null);
                  type3_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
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

                // Builds the full cross product over every latency key and list, ignoring the keys
                // themselves; for example, 2, 3 and 4 components give 24 candidates.
                for (final List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) {
                  for (final Macro2DArray<MacroLike> type1 : type1_l) {
                    for (final List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
                      for (final MacroArray<MacroLike> type2 : type2_l) {
                        for (final List<MacroArray<MacroLike>> type3_l : type3_s.values()) {
                          for (final MacroArray<MacroLike> type3 : type3_l) {
                            final MM_3Ror1W_A93 mm =
                                new MM_3Ror1W_A93(algoRunner,
                                    ax, 
                                    f,w,b,
                                    m,n,ws,bP,
                                    wc,wr,
                                    numBanks,gateCount,
                                    type1,type1_n,
                                    type2,type2_n,
                                    type3,type3_n);
                            // The candidate goes into this thread's map, with worstPropVals and
                            // tidx passed along so the thread's bound can be consulted.
                            AlgoBase.addToAggr(ax,aggr,mm,propFn,worstPropVals,tidx);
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
      }
                  // The task's result pairs its closures with the strider and limit diagnostics it
                  // gathered.
                  return RV.of(closures,diag);
              }
      }));
      }
    }

    // Futures are awaited in submission order, and a failed task throws from get, aborting
    // generation. Both get calls return the same completed result.
    final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = closureFuts.iterator();
    while(iter.hasNext()) {
        final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
        iter.remove();
        closures.addAll(fut.get().rv());
        diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<>());
    }
    // For example, 5 closures with nt = 2 give thread 0 closures 0, 2 and 4 and thread 1 closures
    // 1 and 3. At least one closure requires nt ≥ 1.
    for (final Utils.fn1<Void,Integer> c : closures) {
        lClosures.get(k).add(c);
        k = (k + 1) % nt;
    }

    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
        // Only one task runs with each tidx, so each per-thread slot has a single writer.
        final int tidx = i;
        final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
        futs.add(es.submit(new Callable<Void>() {
            public Void call() {
                for (final Utils.fn1<Void,Integer> c : cs) {
                    c.invoke(tidx);
                }
                return null;
            }
        }));
    }

    // Waits for every worker before merging, and rethrows any worker's failure.
    final Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
        final Future<Void> fut = iter1.next();
        iter1.remove();
        fut.get();
    }
    // Merging happens only after all workers have finished, so the per-thread maps are read
    // without concurrent writes.
    for (final HashMap<Latency,Aggregator<MM_3Ror1W_A93>> aggrOne : aggrs) {
        addToAggr(ax,aggr,aggrOne);
    }
    for (final Diag d : diags) {
        diag._addAll(d);
    }
    // Builds the result from the merged map together with the diagnostics from both phases and all
    // threads.
    return aggrsToRes(aggr,diag);
  }

}
