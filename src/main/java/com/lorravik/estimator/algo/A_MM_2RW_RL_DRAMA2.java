/*
 * Builds candidate MM_2RW_RL_DRAMA2 macros for an AlgoContext by striding over bank count, words
 * per bank and bit width, and composes each stride from four groups of sub-macros taken from the
 * A_CM_1RW2p, A_CM_1RW and A_CM_1R1W algorithms. getMacros first checks with the runner that the
 * context is allowed, then reads a per-context cache whose loader applies the mode's AlgoConfig
 * filter and merge before striding. Striding runs in two phases on a new thread pool: stride tasks
 * only enumerate parameters into closures, and those closures are then dealt round-robin to nt
 * worker tasks. Each worker writes only to the aggregator, Diag and worst-value slot at its own
 * thread index, and the slots are merged once every worker has finished.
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
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsStrider;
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

/**
 * Results are grouped by Latency, and every result carries a Diag that explains what was filtered
 * out or rejected.
 */
public final class A_MM_2RW_RL_DRAMA2 extends AlgoBase<MM_2RW_RL_DRAMA2> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_RL_DRAMA2.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Cache keyed by the caller's AlgoContext. The loader set up in the runner constructor fills it,
   * and getMacros reads it only after the isAllowed check.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_DRAMA2>>>> mem;

  /**
   * Sub-algorithms that supply the four groups: 1RW2p for type1, 1RW for type2, and 1R1W for both
   * type3 and type4.
   */
  private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  /**
   * Leaves the cache and all three sub-algorithms null, so getMacros and striding need an instance
   * built with an AlgoRunner.
   */
  public A_MM_2RW_RL_DRAMA2 () {
    super();
    mem = null;
    
    A_CM_1RW2p_INSTANCE = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2RW_RL_DRAMA2 (final AlgoRunner algoRunner) {
    super(algoRunner);
    // On a cache miss the loader either returns an empty map tagged ALGO_CONFIG_FILTERED or
    // strides over the context after merging it with the config.
    this.mem = this.algoRunner.newCache("A_MM_2RW_RL_DRAMA2", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_DRAMA2>>>> () {
      public RV<HashMap<Latency, List<MM_2RW_RL_DRAMA2>>> load (AlgoContext ax) {
        // check if the algo config filters out the asked context
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        
        // A null config means no filter and no merge, so the context is strided exactly as it was
        // given.
        if (ac != null) {
          if (! ac.algoContextOk(ax)) {
            // return empty
            return RV.of(new HashMap<Latency, List<MM_2RW_RL_DRAMA2>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }

          // merge with ac
          ax = ac.mergedAlgoContext(ax);
        }

        // The result is stored under the unmerged key, so later lookups with the same original
        // context reuse the merged result.
        return genMacrosByStriding(ax);
      }
    });

    // Looked up after the cache is built; closures read these fields only when a load runs, which
    // is after the constructor has returned.
    this.A_CM_1RW2p_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW2p");
    this.A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
    this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps () {
    // The deps list names the same three algorithms fetched in the constructor. The four TypeProps
    // entries line up with groups type1 to type4, which is why 1R1W appears twice.
    String name = "A_MM_2RW_RL_DRAMA2";
    PortCapability pc = PortCapability.portCap("2RW");
    List<String> tags = Utils.arrList(new String[] {"RL", "PSEUDO"});
    List<String> deps = Utils.arrList(new String[] {"A_CM_1RW2p", "A_CM_1RW", "A_CM_1R1W"});
    List<TypeProps> typeProps = Utils.arrList(new TypeProps[] {
      new TypeProps("1RW2p", new Roles("BASE")),
      new TypeProps("1RW", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED")),
      new TypeProps("1R1W", new Roles("UNDEFINED"))
    });

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * A non-empty Diag from isAllowed is returned with an empty map and is never cached, so
   * permission is checked again on every call.
   */
  public RV<HashMap<Latency, List<MM_2RW_RL_DRAMA2>>> getMacros (final AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (! allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_2RW_RL_DRAMA2>>(), allowed);
    }

    return this.mem.getUnchecked(ax);
  }

  /**
   * Owns the thread pool for a single load. Checked exceptions from the worker phases are rethrown
   * unchecked, and the finally block shuts the pool down on success and on failure.
   */
  private RV<HashMap<Latency, List<MM_2RW_RL_DRAMA2>>> genMacrosByStriding (final AlgoContext ax) {
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first(); 
    final int nt = pair.second().intValue();

    try {
      RV<HashMap<Latency, List<MM_2RW_RL_DRAMA2>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.<RuntimeException>propagate(e);
    } finally {
      AlgoRunnerUtils.<Void>shutdownPool(es);
    }
  }

  /**
   * Phase one: one task per bank count m builds closures for every valid (wb, bP) pair. Phase two:
   * nt tasks run those closures. The phases are then merged into one map.
   */
  private RV<HashMap<Latency, List<MM_2RW_RL_DRAMA2>>> genMacrosByStriding (final AlgoContext ax,
                                                                            final ExecutorService es,
                                                                            final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // propFn and the per-thread worst values come from the same cost object ax.c as the zero and
    // max values used in the closures.
    final Utils.fn1<Object, MM_2RW_RL_DRAMA2> propFn = ax.c.<MM_2RW_RL_DRAMA2>getPropFn(null, true);
    final HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA2>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // Per thread vars
    final List<HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA2>>> aggrs = Utils.newArrList(nt);
    // One map per thread index, so workers never share an aggregator and need no locking.
    for (int i = 0; i < nt; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA2>>());
    }

    // Per-thread Diags, merged into diag only after every worker has finished.
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }

    // Each thread's worst value starts at ax.c.propMaxVal() and is handed to both the efopt
    // pruning and addToAggr.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; ++i) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    // Holds all closures from every stride task, in the order the futures are read.
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

    // tasks spawning phase
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
    // Runs only once, with rep = 0.
    for (int rep = 0; rep < 1; ++rep) {
      // Double the requested frequency. Only the type1 (1RW2p) group is queried at fP; the other
      // three groups use f.
      final Frequency fP = ArithUtils.mult(f, Integer.valueOf(2));

      // Bank counts m are strided from 1 up to the limit that ax.bcl gives for index 0.
      BankCountStrider m_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
      RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(m_s);
      diag._addAll(m_strides.diag());

      // wP is ceil(w, m) and mP is m + 1. For example, w = 5000 and m = 2 give wP = 2500 and mP =
      // 3.
      for (final BankCount m : m_strides.rv()) {
        final Words wP = ArithUtils.ceil(w, m);
        final BankCount mP = ArithUtils.add(m, Integer.valueOf(1));

        // Each task only builds closures; no sub-algorithm is called until the compute phase.
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>> () {
          public RV<List<Utils.fn1<Void, Integer>>> call () {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();

            // The upper bound is the same ceil(w, m) used for wP, so the bank word counts wb are
            // strided against the words each bank column needs.
            WordsStrider wb_s = new WordsStrider(Integer.valueOf(1024), ArithUtils.ceil(w, m), Integer.valueOf(1024));
            RV<List<Words>> wb_strides = algoRunner.getStriderFactory().<Words>getAllStrides(wb_s);
            diag._addAll(wb_strides.diag());
            
            for (final Words wb : wb_strides.rv()) {
              // Splits wP into n full banks of wb words plus a remainder wr spread over r banks.
              // For example, wP = 2500 and wb = 1024 give n = 2, wp = 2048, wr = 452 and r = 1.
              final BankCount n = AlgoUtils.bank_count(ArithUtils.floor(wP, wb));
              final Words wp = ArithUtils.mult(wb, n);
              final Words wr =  ArithUtils.sub(wP, wp);
              final BankCount r = AlgoUtils.bank_count(ArithUtils.ceil(wr, wb));
              // wPP is wb * m and p is TAG_BITS(n + r). numBanks is m * (n + r); with m = 2, n = 2
              // and r = 1 that gives 6.
              final Words wPP = ArithUtils.mult(wb, m);
              final Bits p = AlgoUtils.TAG_BITS(ArithUtils.add(n, r));
              final NumBanks numBanks = new NumBanks(new BankCount[] {ArithUtils.mult(m, ArithUtils.add(n, r))});

              // A stride rejected by the bank-count limit is only recorded in the Diag and
              // produces no closures.
              if (! ax.bcl.accepts(numBanks)) {
                // stride won't work
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
              }
              
              // The bit width starts at b plus check bits for the first option that applies,
              // tested in the order ECC, HEC, QEC, OEC, then parity (+1). With none of them it is
              // plain b.
              BitsStrider bP_s = new BitsStrider(Integer.valueOf(ax.ecc.hasECC()? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                                 ax.ecc.hasHEC()? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                                 ax.ecc.hasQEC()? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                                 ax.ecc.hasOEC()? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                                 ax.ecc.hasParity()? b.getValue() + 1 :
                                                                 b.getValue()));
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());

              // One closure per bit width bP. Every value it needs is captured as a final local.
              for (final Bits bP : bP_strides.rv()) {

                closures.add(new Utils.fn1<Void, Integer> () {
                  // tidx selects this thread's own aggregator, Diag and worst value, so closures
                  // running on different workers never touch the same slot.
                  public Void invoke (Integer tidx) {
                    HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA2>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // Starts at the cost object's zero value. With efopt on, each group's pruning
                    // can replace it, so later groups are pruned against the groups already
                    // chosen.
                    Object bPVTNow = ax.c.propZeroVal();

                    // The summary string is built only when debug is on; otherwise the trace
                    // messages show an empty stride.
                    String stride = "";
                    if (debug) {
                      stride = Utils.summaries(f, w, b, m, wb, bP, fP, wP, n, wp, wr, r, wPP, p, mP, numBanks).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    
                    // One type1 sub-macro per column, m + 1 in total, each n banks deep with wp
                    // words.
                    final int type1_n = mP.intValue();

                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    // A zero count is replaced by a single null entry at Latency.ZERO so the
                    // nested loops below still run once for that group.
                    if (type1_n != 0) {              
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(ax.assocFWB_A_CM(fP, wp, bP, n, MM_2RW_RL_DRAMA2.type1_roles));
                      type1_s = rv.rv();

                      // With efopt on, sub-macros that cannot beat the thread's worst value are
                      // dropped and bPVTNow is updated; without it, every returned sub-macro is
                      // kept.
                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = pair1.first();
                        bPVTNow = pair1.second();
                      }
                      diag._addAll(rv.diag());

                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null); // 0r cm
                      type1_s = Utils.hashMap(Latency.ZERO, list);
                    }

                    // An empty group means no macro can be built for this stride, so the closure
                    // returns before querying the later groups.
                    if (type1_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride); 
                      }
                      return null;
                    } else {
                      if (trace) {
                        L.trace("Constructed type1_s " + type1_s.size()); 
                      }
                    }

                    // type2_n is (m + 1) * r. It is zero when wb divides wP exactly (r = 0), and
                    // then the null placeholder is used instead of calling A_CM_1RW.
                    final int type2_n = mP.intValue() * r.intValue();
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    if (type2_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wr, bP, MM_2RW_RL_DRAMA2.type2_roles));
                      type2_s = rv.rv();

                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                        type2_s = pair1.first();
                        bPVTNow = pair1.second();
                      }

                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null); // 0r cm
                      type2_s = Utils.hashMap(Latency.ZERO, list);
                    }

                    if (type2_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride); 
                      }
                      return null;
                    } else {
                      if (trace) {
                        L.trace("Constructed type2_s " + type2_s.size()); 
                      }
                    }

                    // Fixed at 2, so the zero-count branch below is never taken. This group uses
                    // wPP words at data width bP.
                    final int type3_n = 2;
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    if (type3_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, bP, MM_2RW_RL_DRAMA2.type3_roles));
                      type3_s = rv.rv();

                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                        type3_s = pair1.first();
                        bPVTNow = pair1.second();
                      }

                      diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null); // 0r cm
                      type3_s = Utils.hashMap(Latency.ZERO, list);
                    }

                    if (type3_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride); 
                      }
                      return null;
                    } else {
                      if (trace) {
                        L.trace("Constructed type3_s " + type3_s.size()); 
                      }
                    }

                    // Also fixed at 2. It uses the same wPP words but the tag width p instead of
                    // bP.
                    final int type4_n = 2;
                    HashMap<Latency, List<MacroLike>> type4_s = null;
                    if (type4_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, p, MM_2RW_RL_DRAMA2.type4_roles));
                      type4_s = rv.rv();

                      if (efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                        type4_s = pair1.first();
                        bPVTNow = pair1.second();
                      }

                      diag._addAll(rv.diag());
                    }else {
                      List<MacroLike> list = Utils.newArrList(1);
                      list.add(null); // 0r cm
                      type4_s = Utils.hashMap(Latency.ZERO, list);
                    }

                    if (type4_s.size() == 0) {
                      if (trace) {
                        L.trace("Constructed 0 new macros for stride " + stride); 
                      }
                      return null;
                    } else {
                      if (trace) {
                        L.trace("Constructed type4_s " + type4_s.size()); 
                      }
                    }

                    // Builds one macro per combination across all latency buckets of the four
                    // groups, so the count is the product of the four list sizes; a null
                    // placeholder counts as one entry.
                    for (List<MacroLike> type1_l : type1_s.values()) {
                      for (MacroLike type1 : type1_l) {
                        for (List<MacroLike> type2_l : type2_s.values()) {
                          for (MacroLike type2 : type2_l) {
                            for (List<MacroLike> type3_l : type3_s.values()) {
                              for (MacroLike type3 : type3_l) {
                                for (List<MacroLike> type4_l : type4_s.values()) {
                                  for (MacroLike type4 : type4_l) {
                                    MM_2RW_RL_DRAMA2 macro = new MM_2RW_RL_DRAMA2(
                                      algoRunner, ax,
                                      f, w, b, m, wb, bP, fP, wP, n, wp, wr, r, wPP, p, mP, numBanks,
                                      type1, type1_n,
                                      type2, type2_n,
                                      type3, type3_n,
                                      type4, type4_n);

                                    // Adds the macro to this thread's aggregator, with the
                                    // worst-value list and tidx passed along.
                                    addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                                  }
                                }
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

    // Waits for the stride tasks in the order they were submitted. A failed task rethrows from get
    // and ends the whole load.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Deals the closures round-robin. With 5 closures and nt = 2, thread 0 gets the 1st, 3rd and
    // 5th, and thread 1 gets the 2nd and 4th.
    int k = 0;
    for (int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }

    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    // Compute phase
    List<Future<Void>> futs = Utils.newLinkedList();
    // One task per thread index, submitted to the same pool. Each task runs its closures in order
    // using its fixed tidx.
    for (int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);

      futs.add(es.submit(new Callable<Void> () {
        public Void call () {
          for (Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }

          return null;
        }
      }));
    }

    // All workers must finish before merging, because the per-thread maps are still being written
    // until then.
    Iterator<Future<Void>> voidIter = futs.iterator();
    while (voidIter.hasNext()) {
      Future<Void> fut = voidIter.next();
      voidIter.remove();
      fut.get();
    }

    // aggregate
    for (HashMap<Latency, Aggregator<MM_2RW_RL_DRAMA2>> agg : aggrs) {
      // Merges each per-thread aggregator into the single result aggregator.
      addToAggr(ax, aggr, agg);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    // Converts the merged aggregators into the per-latency lists, with the combined Diag from the
    // striders, the sub-algorithms and the workers.
    return aggrsToRes(aggr, diag);
  }
}
