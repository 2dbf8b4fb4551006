/*
 * Enumerates and prices candidate MM_1R1W_A22 memory macros for an AlgoContext. Each candidate is
 * built from m type1 macros taken from A_CM_1R1W1p plus two type2 macros taken from A_CM_1R1W that
 * hold words widened by tag bits. getMacros first asks the runner whether the context is allowed,
 * then serves results from a per-context cache whose loader applies the mode's AlgoConfig filter
 * and merge before generating. Generation runs in three phases on a fresh thread pool. One task
 * per bank count n turns (m, bP) strides into closures, the closures are dealt round-robin to
 * nThreads workers that build macros into per-thread aggregators, and those aggregators and
 * diagnostics are then merged into a latency-keyed result.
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

public final class A_MM_1R1W_A22 extends AlgoBase<MM_1R1W_A22>  {


  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A22.class);
  /**
   * Log levels are read once when the class loads, so changing them at runtime does not switch the
   * stride summaries or trace messages on or off.
   */
  private static final boolean trace = L.isTraceEnabled(); 
  private static final boolean debug = L.isDebugEnabled(); 


  /**
   * Results are memoized per AlgoContext; a context rejected by its AlgoConfig is cached as an
   * empty map carrying ALGO_CONFIG_FILTERED.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A22>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Builds an instance with no cache and no component instances; only the runner constructor below
   * sets them up.
   */
  public A_MM_1R1W_A22() { 
    mem = null; A_CM_1R1W1p_INSTANCE = null; A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R1W_A22(AlgoRunner algoRunner) { 
    super(algoRunner);
    // The loader runs once per distinct context key: when ModeConfig has a config for mode, a and
    // rdepth, the context may be rejected outright or replaced by the merged context before
    // striding; with no config the context is used unchanged.
    mem = this.algoRunner.newCache(
        "A_MM_1R1W_A22",
        false, 
        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A22>>>>() { 
          @Override
          public RV<HashMap<Latency, List<MM_1R1W_A22>>> load(AlgoContext ax) {
            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if (ac != null) { 
              if (!ac.algoContextOk(ax)) { 
                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              }
              ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        }
    );
    // Component algorithms are looked up under the same names listed as deps in algoProps and
    // supply the type1 and type2 sub-macros.
    A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() { 
    // Declares 1R1W ports, both component algorithms as dependencies, and the 1R1W1p type in the
    // BASE role and the 1R1W type as UNDEFINED.
    String name = "A_MM_1R1W_A22";
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.arrList("RL", "PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W1p", "A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps("1R1W1p", new Roles("BASE")),
        new TypeProps("1R1W", new Roles("UNDEFINED"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1W_A22>>> getMacros(AlgoContext ax)  { 
    // A non-empty Diag from isAllowed means the runner refuses this context; its reasons are
    // returned with an empty map and the cache is never touched.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1W_A22>>> genMacrosByStriding(AlgoContext ax) { 
    // Each call gets its own pool, and finally shuts it down whether generation returns or throws;
    // checked exceptions from futures are rethrown unchecked via Throwables.propagate.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R1W_A22>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;

    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally { 
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R1W_A22>>> genMacrosByStriding(AlgoContext ax, final ExecutorService pool, final int nThreads) throws Exception { 
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efOpt = ax.efopt;

    fn1<Object, MM_1R1W_A22> propFn = ax.c.getPropFn((MM_1R1W_A22) null, true);
    HashMap<Latency, Aggregator<MM_1R1W_A22>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();


    // Per-worker state with one slot per thread index: a closure run under index i reads and
    // writes only entry i of aggrs, diags and worstPropVals, so these lists need no locking;
    // worstPropVals starts at propMaxVal.
    final List<HashMap<Latency, Aggregator<MM_1R1W_A22>>> aggrs = Utils.newArrList(nThreads);
    for (int i=0; i<nThreads; ++i) { aggrs.add(new HashMap<>()); }
    final List<Diag> diags = Utils.newArrList(nThreads);
    for (int i=0; i<nThreads; ++i) { diags.add(Diag.NEW_EMPTY()); }

    final List<Object> worstPropVals = Utils.newArrList(nThreads);
    for (int i=0; i<nThreads; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

    List<fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> stripFuts = Utils.newLinkedList();

    // Runs exactly one pass.
    for (int pass=0;pass<1; ++pass) {

      //STRIDER: n
      BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
      // Bank counts n come from a strider bounded by 1 and bcl.max(0); its diagnostics join the
      // top-level diag.
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      // gateCount depends only on n, b and f, so it is computed once per n and shared by every
      // closure for that n; it is 1.3 times a constant plus terms in n, b, n·b and b·f.
      for (final BankCount n : n_strides.rv()) {
        //gate-count estimate for this n
        final Double gateCount = ArithUtils.mult(new Double(1.3),
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
                      new Double(1535.1794),
                      ArithUtils.mult(new Double(36.50803), AlgoUtils.D(n))),
                    ArithUtils.mult(new Double(60.721119), AlgoUtils.D(b))),
                  ArithUtils.mult(ArithUtils.mult(new Double(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(new Double(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f))));

        // Phase one: each n is a separate pool task that only builds closures; nothing is priced
        // until every task has been collected below.
        stripFuts.add(
            pool.submit(new Callable<RV<List<fn1<Void, Integer>>>>() { 
              @Override
              public RV<List<fn1<Void, Integer>>> call() { 
                final List<fn1<Void, Integer>> closures = Utils.newArrList();
                Diag diag = Diag.NEW_EMPTY();
                //STRIDER: m
                BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(1));
                // The second bank dimension m is bounded by bcl.max(1).
                RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
                diag._addAll(m_strides.diag());
                for (final BankCount m : m_strides.rv()) {
                  // Tag width p is derived from the total bank count m·n; wP divides w by m, and
                  // wPP divides wP again by n to give the word count for the type2 macros.
                  final Bits p = AlgoUtils.TAG_BITS(ArithUtils.mult(m,n));

                  final Words wP = ArithUtils.ceil(w,m);
                  final Words wPP = ArithUtils.ceil(wP, n);
                  final NumBanks numBanks = new NumBanks(Utils.arrList(m, n));

                  // Bank combinations the bank-count limit rejects are skipped with
                  // BCL_NEVER_SATISFIED instead of producing closures.
                  if (!ax.bcl.accepts(numBanks)) { 
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                  }

                  // The bit strider starts from b widened by check bits for the first enabled
                  // scheme in the order ECC, HEC, QEC, OEC, parity; parity adds one bit, so b = 32
                  // gives 33, and with none enabled it is b itself.
                  BitsStrider bP_s = new BitsStrider(
                      ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                      : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                      : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                      : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                      : ax.ecc.hasParity() ? b.getValue()+1
                      : b.getValue()
                      );
                  RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                  diag._addAll(bP_strides.diag());
                  for (final Bits bP : bP_strides.rv()) {
                    // Each closure captures one (n, m, bP) stride and is run later with the index
                    // of the worker executing it.
                    closures.add(new fn1<Void, Integer>() {
                      @Override public Void invoke(Integer threadIdx) {
                        HashMap<Latency, Aggregator<MM_1R1W_A22>> aggr = aggrs.get(threadIdx);
                        Diag diag = diags.get(threadIdx);
                        Object worstPropVal = worstPropVals.get(threadIdx);

                        // bPVTNow starts at propZeroVal and, under efOpt, is carried from the
                        // type1 pruning into the type2 pruning, so the second call sees the value
                        // produced by the first.
                        Object bPVTNow = ax.c.propZeroVal();
                        String stride = "";
                        // The summary string is built only with debug logging on, so trace
                        // messages otherwise print an empty stride.
                        if (debug) {
                          stride = Utils.summaries(f,w,b,n,m,bP,p,wP,wPP,numBanks,gateCount).toString();
                          L.debug("Generating one stride for params: "+stride);
                        }

                        {
                          // When m is zero, a single null placeholder at Latency.ZERO stands in
                          // for type1, so the cross product below still yields one combination per
                          // type2 candidate.
                          int type1_n = m.intValue(); 
                          HashMap<Latency, List<MacroLike>> type1_s = null;
                          //get type1 set of candidates from A_CM_1R1W1p
                          if (type1_n != 0) {
                            RV<HashMap<Latency, List<MacroLike>>> rv = 
                              A_CM_1R1W1p_INSTANCE.getMacros(
                                  ax.assocFWB_A_CM(f, wP, bP, n, MM_1R1W_A22.type1_roles));
                            type1_s = rv.rv();
                            if (efOpt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                              type1_s = pair.first(); bPVTNow = pair.second();
                            }
                            diag._addAll(rv.diag());
                          } else { //Type_1_n == 0 
                            List<MacroLike> list = Utils.newArrList(1);
                            list.add(null);
                            type1_s = Utils.hashMap(Latency.ZERO, list); 
                          } //Type_1_n
                          // An empty candidate map, whether returned by the component or left
                          // after pruning, ends this stride with no macros.
                          if (type1_s.size() == 0) { 
                            if (trace) {
                              L.trace("Constructed 0 new macros for stride "+stride);
                            }
                            return null;
                          }
                          if (trace) { L.trace("Constructed type1_s "+type1_s.size()); }

                          // Two type2 macros are counted per stride, each requested for wPP words
                          // of bP plus p bits.
                          int type2_n = 2; 
                          HashMap<Latency, List<MacroLike>> type2_s = null;
                          //get type2 set of candidates from A_CM_1R1W
                          if (type2_n != 0) {
                            RV<HashMap<Latency, List<MacroLike>>> rv = 
                              A_CM_1R1W_INSTANCE.getMacros(
                                  ax.assocFWB_A_CM(f, wPP, ArithUtils.add(bP,p), MM_1R1W_A22.type2_roles));
                            type2_s = rv.rv();
                            if (efOpt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                              type2_s = pair.first(); bPVTNow = pair.second();
                            }
                            diag._addAll(rv.diag());
                          } else { //Type_2_n == 0 
                            List<MacroLike> list = Utils.newArrList(1);
                            list.add(null);
                            type2_s = Utils.hashMap(Latency.ZERO, list); 
                          } //Type_2_n
                          if (type2_s.size() == 0) { 
                            if (trace) {
                              L.trace("Constructed 0 new macros for stride "+stride);
                            }
                            return null;
                          }
                          if (trace) { L.trace("Constructed type2_s "+type2_s.size()); }

                          // Every type1 candidate of every latency is paired with every type2
                          // candidate; for example, 3 type1 and 4 type2 candidates give 12 macros.
                          for (List<MacroLike> type1_l : type1_s.values()) { 
                            for (MacroLike type1: type1_l) { 
                              for (List<MacroLike> type2_l : type2_s.values()) { 
                                for (MacroLike type2: type2_l) { 
                                  MM_1R1W_A22 macro = new MM_1R1W_A22(algoRunner,
                                      ax,f,w,b,n,m,bP,p,wP,wPP,numBanks,gateCount,
                                  type1, type1_n, type2, type2_n);
                                  // The macro goes into the aggregator of the worker running this
                                  // closure, together with the worstPropVals list and that
                                  // worker's index, not into the shared result.
                                  AlgoBase.addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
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
      } //End for -- n
    }

    // Futures are drained in submission order; get blocks until that n task finishes and rethrows
    // a task failure wrapped in ExecutionException, which ends generation.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = stripFuts.iterator();
    while (iter.hasNext()) { 
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin: with nThreads = 3 and 7 closures, lists 0, 1 and 2 receive
    // closures 0,3,6 / 1,4 / 2,5, so list sizes differ by at most one.
    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nThreads);
    int k=0;
    for (int i=0; i<nThreads; ++i) { lClosures.add(new ArrayList<>()); }
    for (fn1<Void, Integer> c: closures) { 
      lClosures.get(k).add(c);
      k = (k+1) %nThreads;
    }
    //run each array of closures on a separate thread and aggregate results
    List<Future<Void>> futs = Utils.newLinkedList();
    for (int i=0; i<nThreads; ++i) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // Each list runs sequentially inside one pool task with a fixed index, which keeps every
      // per-thread slot owned by a single task.
      futs.add(pool.submit(new Callable<Void>() {
        @Override public Void call() { 
          for (fn1<Void, Integer> c : cs) { 
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Waiting on every future before merging ensures no worker is still writing its aggregator
    // when it is merged; a worker exception surfaces here.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    //aggregate thread outputs
    for (HashMap<Latency, Aggregator<MM_1R1W_A22>> a : aggrs) { 
      // Per-worker aggregators are merged into aggr in index order.
      addToAggr(ax, aggr, a);
    }

    for (Diag d : diags) { 
      diag._addAll(d);
    }

    // aggrsToRes turns the merged per-latency aggregators and all collected diagnostics into the
    // returned map.
    return aggrsToRes(aggr, diag);
  }

}
