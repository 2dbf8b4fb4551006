/*
 * Builds candidate MM_2RW_MT_DRAMA macros for an AlgoContext. It enumerates bank counts m, n and r
 * and a bit width bP, asks the 1RW2p, 1RW and 2R2W component algorithms for sub-macros at derived
 * frequencies, depths and widths, and combines every returned triple into a macro. getMacros first
 * checks the runner's permission, then reads a per-context cache whose loader applies any mode
 * config and calls genMacrosByStriding. Generation runs on a fresh thread pool in two phases.
 * Per-m tasks first enumerate strides into closures; the closures are then spread round robin over
 * nt slots, each owning its own aggregator, diagnostics and worst-value entry, which are merged
 * once every slot finishes.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.MM_2RW_MT_DRAMA.type1_roles;
import static com.lorravik.estimator.algo.MM_2RW_MT_DRAMA.type2_roles;
import static com.lorravik.estimator.algo.MM_2RW_MT_DRAMA.type3_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.MT_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.min;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;

public final class A_MM_2RW_MT_DRAMA extends AlgoBase<MM_2RW_MT_DRAMA> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_MT_DRAMA.class);
  /**
   * Both flags are read once when the class loads, so later changes to the logger level do not
   * switch tracing or the debug stride summaries on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Holds generation results per AlgoContext; on a miss the loader below fills the entry, while
   * contexts refused by getMacros' permission check never reach it.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT_DRAMA>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;


  /**
   * Leaves the cache and all three component instances null, so getMacros and generation need the
   * AlgoRunner constructor.
   */
  public A_MM_2RW_MT_DRAMA() {
    super();
    mem = null;
    A_CM_1RW2p_INSTANCE = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_2RW_MT_DRAMA(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader reassigns only its local context, so the cache entry stays keyed by the caller's
    // context even when generation uses the merged one.
    mem = this.algoRunner.newCache("A_MM_2RW_MT_DRAMA", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT_DRAMA>>>>() {
      public RV<HashMap<Latency, List<MM_2RW_MT_DRAMA>>> load(AlgoContext ax) {
        // A config found for this mode, a and rdepth may reject the context, giving an empty map
        // tagged ALGO_CONFIG_FILTERED, or may fill in the context before striding.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax))
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // Looked up by name from the runner; the names match the deps declared in algoProps, and the
    // instances serve type1, type2 and type3 in the closures respectively.
    A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  protected AlgoProps algoProps() {
    final String name = "A_MM_2RW_MT_DRAMA";
    final PortCapability pc = PortCapability.portCap("2RW");
    final List<String> tags = arrList("MT", "PSEUDO");
    final List<String> deps = arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_2R2W");
    // 1RW2p plays the BASE role; the 1RW and 2R2W components are declared with UNDEFINED roles.
    final List<TypeProps> typeProps = arrList(new TypeProps("1RW2p", new Roles("BASE")), new TypeProps("1RW", new Roles("UNDEFINED")), new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  public RV<HashMap<Latency, List<MM_2RW_MT_DRAMA>>> getMacros(AlgoContext ax) {
    // Any non-empty diagnostic means the runner refuses this context; the empty result is returned
    // directly and never goes through the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_2RW_MT_DRAMA>>> genMacrosByStriding(final AlgoContext ax) {
    // A new pool is created per generation and shut down in finally whether generation succeeds or
    // throws; checked exceptions, such as those from Future.get, are rethrown unchecked by
    // Throwables.propagate.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_2RW_MT_DRAMA>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Phase one submits one task per m stride, each producing one closure per n, r and bP stride;
   * phase two runs those closures on nt slot tasks. Slot state is indexed by slot and each index
   * is handled by exactly one task, so slots never write each other's state, and merging into aggr
   * happens only after every slot future completes.
   */
  private RV<HashMap<Latency, List<MM_2RW_MT_DRAMA>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    final Utils.fn1<Object,MM_2RW_MT_DRAMA> propFn = ax.c.getPropFn((MM_2RW_MT_DRAMA) null, true);

    HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA>> aggr = newHashMap();
    Diag diag = NEW_EMPTY();

    // nt must be at least one, because closures are dealt out modulo nt later.
    final List<HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA>>> aggrs = newArrList(nt);
    for (int i=0; i<nt; i++)
      aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA>>());
    final List<Diag> diags = newArrList(nt);
    for (int i=0; i<nt; i++)
      diags.add(NEW_EMPTY());
    // Each slot starts from the cost criterion's maximum value and passes its own entry to
    // addToAggr and to efopt pruning.
    final List<Object> worstPropVals = newArrList(nt);
    for (int i=0; i<nt; i++)
      worstPropVals.add(ax.c.propMaxVal());

    final List<Utils.fn1<Void,Integer>> closures = newArrList();

    List<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideFuts = newLinkedList();
    // Runs exactly once.
    for (int rep = 0; rep < 1; rep++) {
      // type1 memories are requested at twice the target frequency, while type2 and type3 use f.
      final Frequency fP = mult(f, 2);
      // m starts at 2 so m-1, used as a divisor and bank factor, is at least 1; the upper end
      // comes from the first bank-count limit.
      final BankCountStrider m_s = new BankCountStrider(2, ArithUtils.add(ax.bcl.max(0), 1));
      final RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
      diag._addAll(m_strides.diag());
      for (final BankCount m : m_strides.rv()) {
        // wP is w over m-1 rounded up; for example w=1000 and m=5 give wP=250, and w=1001 gives
        // 251.
        final Words wP = ceil(w, sub(m,1));
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void,Integer>>> call() {
            final List<Utils.fn1<Void,Integer>> closures = newArrList();
            final Diag diag = NEW_EMPTY();
            // n strides are enumerated inside the per-m task, bounded by the second bank-count
            // limit and also starting at 2, so n-1 is at least 1.
            final BankCountStrider n_s = new BankCountStrider(2, ArithUtils.add(ax.bcl.max(1), 1));
            final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
            diag._addAll(n_strides.diag());
            for (final BankCount n : n_strides.rv()) {
              // wPP splits wP again over n-1; wPPPP multiplies it back by m-1 as the word count
              // for the single 2R2W part, whose bit width p comes from n-1.
              final Words wPP = ceil(wP, sub(n,1));
              final Words wPPPP = mult(wPP, sub(m,1));
              final Bits p = MT_BITS(sub(n,1));
              // Total banks are (m-1)*(n-1), e.g. m=3 and n=4 give 6; if the bank-count limit
              // rejects that, the whole n stride, with every r and bP under it, is skipped and
              // only noted in diagnostics.
              final NumBanks numBanks = new NumBanks(mult(sub(m,1),sub(n,1)));
              if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
              }
              // r runs from 0 up to at most 2 and never above n-1, so nP = n-r stays at least 1.
              final BankCountStrider r_s = new BankCountStrider(0, min(sub(n,1), 2));
              RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);
              diag._addAll(r_strides.diag());
              for (final BankCount r : r_strides.rv()) {
                final BankCount nP = sub(n, r);
                // type1 gets nP times the per-bank depth wPP; e.g. wPP=63, n=4 and r=1 give nP=3
                // and wPPP=189.
                final Words wPPP = mult(wPP, nP);
                // The base bit width adds check bits for the first enabled protection in the order
                // ECC, HEC, QEC, OEC, then parity as one bit; otherwise it is b itself.
                final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, ECC_BITS(b)).getValue() :
                                                         ax.ecc.hasHEC() ? ArithUtils.add(b, HEC_BITS(b)).getValue() :
                                                         ax.ecc.hasQEC() ? ArithUtils.add(b, QEC_BITS(b)).getValue() :
                                                         ax.ecc.hasOEC() ? ArithUtils.add(b, OEC_BITS(b)).getValue() :
                                                         ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                diag._addAll(bP_strides.diag());
                for (final Bits bP : bP_strides.rv()) {
                  // Closures capture only stride values; the slot state they touch is chosen by
                  // the tidx they are invoked with, so any slot can run them.
                  closures.add(new Utils.fn1<Void,Integer>() {
                    @Override
                    public Void invoke(Integer tidx) {
                      HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA>> aggr = aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
                      Object worstPropVal = worstPropVals.get(tidx);
                      // With efopt, bPVTNow accumulates across type1, type2 and type3 in that
                      // order, each pruning call taking the total so far along with the slot's
                      // worst value.
                      Object bPVTNow = ax.c.propZeroVal();

                      String stride = "";
                      if (debug) {
                        // The summary string is built only with debug logging on; otherwise trace
                        // messages show an empty stride.
                        stride = summaries(f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, numBanks).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }
                      // type1: m instances of 1RW2p at frequency fP
                      final int type1_n = m.intValue();
                      HashMap<Latency, List<MacroLike>> type1_s = null;
                      // m is at least 2 here, so type1_n is never zero; the else branch and the
                      // matching ones below put a single null under Latency.ZERO so the cross
                      // product still yields one combination without that part.
                      if (type1_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> type1Rv = A_CM_1RW2p_INSTANCE.getMacros(ax.assocFWB_A_CM(fP, wPPP, bP, nP, type1_roles));
                        type1_s = type1Rv.rv();
                        if (efopt) {
                          Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        diag._addAll(type1Rv.diag());
                      } else {
                        List<MacroLike> l = newArrList(1);
                        l.add(null);
                        type1_s = hashMap(Latency.ZERO, l);
                      }
                      // An empty map, from the component or from efopt pruning, means no macro can
                      // be built for this stride, so the closure stops before querying the
                      // remaining components.
                      if (type1_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type1_s " + type1_s.size());

                      // type2: m*r instances of 1RW
                      final int type2_n = m.intValue() * r.intValue();
                      // type2_n is zero when r is 0; then no 1RW query is made and type2 is null
                      // in every macro built for this stride.
                      HashMap<Latency, List<MacroLike>> type2_s = null;
                      if (type2_n != 0) {
                        RV<HashMap<Latency, List<MacroLike>>> type2Rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, bP, type2_roles));
                        type2_s = type2Rv.rv();
                        if (efopt) {
                          Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                          type2_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        diag._addAll(type2Rv.diag());
                      } else {
                        List<MacroLike> l = newArrList(1);
                        l.add(null);
                        type2_s = hashMap(Latency.ZERO, l);
                      }
                      if (type2_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type2_s " + type2_s.size());

                      // type3: a single 2R2W instance
                      final int type3_n = 1;
                      HashMap<Latency, List<MacroLike>> type3_s = null;
                      if (type3_n != 0) {
                        // The 2R2W part has wPPPP words of p bits at frequency f, so it does not
                        // vary with r or bP.
                        RV<HashMap<Latency, List<MacroLike>>> type3Rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPPP, p, type3_roles));
                        type3_s = type3Rv.rv();
                        if (efopt) {
                          Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                          type3_s = p1.first();
                          bPVTNow = p1.second();
                        }
                        diag._addAll(type3Rv.diag());
                      } else {
                        List<MacroLike> l = newArrList(1);
                        l.add(null);
                        type3_s = hashMap(Latency.ZERO, l);
                      }
                      if (type3_s.size() == 0) {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type3_s " + type3_s.size());

                      // Every triple is combined, so a stride yields the product of the three
                      // maps' total candidate counts; e.g. 2, 1 and 3 candidates give 6 macros.
                      for (List<MacroLike> type1_l : type1_s.values()) {
                        for (MacroLike type1 : type1_l) {
                          for (List<MacroLike> type2_l : type2_s.values()) {
                            for (MacroLike type2 : type2_l) {
                              for (List<MacroLike> type3_l : type3_s.values()) {
                                for (MacroLike type3 : type3_l) {
                                  MM_2RW_MT_DRAMA macro = new MM_2RW_MT_DRAMA(algoRunner, ax, f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, numBanks,
                                                                              type1, type1_n, type2, type2_n, type3, type3_n);
                                  // Adds into this slot's aggregator only; the slot's worst value
                                  // in worstPropVals is passed along by index.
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
            }
            // Diagnostics from stride enumeration travel back with the closures, while diagnostics
            // from component queries go into the slot diags instead.
            return RV.of(closures, diag);
          }
        }));
      }
    }
    // Futures are drained in submission order; get blocks until the task ends and rethrows a task
    // failure as ExecutionException, and the second get returns the same completed result.
    Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = strideFuts.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round robin, so with 7 closures and nt=3 the slots get 3, 2 and 2.
    List<List<Utils.fn1<Void,Integer>>> lClosures = newArrList(nt);
    int k = 0;
    for (int i=0; i<nt; i++)
      lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    for (Utils.fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }

    List<Future<Void>> futs = newLinkedList();
    for (int i=0; i<nt; i++) {
      // Each slot task runs its closures one after another with its own index, and it is the only
      // task writing to that index's aggregator, diagnostics and worst value.
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (Utils.fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Waiting for all slot tasks before merging keeps the per-slot maps from being read while
    // still being written; a failure in any closure surfaces here.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Slot aggregators are merged into aggr one by one, and all slot diagnostics are folded in
    // before the result is built per latency.
    for (HashMap<Latency, Aggregator<MM_2RW_MT_DRAMA>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  } 
}
