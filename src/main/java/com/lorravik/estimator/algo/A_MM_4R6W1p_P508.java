/*
 * Generates 4R6W1p pseudo macros by enumerating bank counts, per-bank word arrays and physical bit
 * widths, and builds each candidate from 1R1W macro arrays obtained from A_CM_1R1W. getMacros
 * checks the runner's permission first, then reads through a cache keyed by AlgoContext whose
 * loader applies any mode-specific AlgoConfig before striding. Striding runs on a freshly created
 * thread pool in two phases. First, one task per bank count expands word and bit strides into
 * closures. Those closures are then dealt round-robin over nt threads, each writing only to its
 * own aggregator, diagnostics and worst-property slot. The per-thread results are merged into one
 * aggregated answer.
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

public final class A_MM_4R6W1p_P508 extends AlgoBase<MM_4R6W1p_P508>
{
  private static final Logger L     = LoggerFactory.getLogger(A_MM_4R6W1p_P508.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Memoizes results per AlgoContext, so a repeated request with an equal context skips striding
   * entirely.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R6W1p_P508>>>> mem;

  /**
   * The 1R1W base algorithm, looked up once in the runner-based constructor.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Both fields stay null here, so getMacros, which reads mem, needs an instance built with a
   * runner.
   */
  public A_MM_4R6W1p_P508() { this.mem = null; this.A_CM_1R1W_INSTANCE = null; }
  public A_MM_4R6W1p_P508(AlgoRunner algoRunner)
  {
    super(algoRunner);
    this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_4R6W1p_P508>>>>
    newCache("A_MM_4R6W1p_P508", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R6W1p_P508>>>>()
      {
        @Override
        public RV<HashMap<Latency, List<MM_4R6W1p_P508>>>
        load(AlgoContext ax)
        {
          // A null config means no mode-specific rule applies, and the context goes to striding
          // unchanged.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if(ac != null)
          {
            // A rejected context yields an empty map with ALGO_CONFIG_FILTERED, and that result is
            // cached like any other.
            if(!ac.algoContextOk(ax))
            {
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            // Striding uses the merged context, while the cache key remains the original ax.
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      });
    // The loader reads this field only when a load happens, which comes after construction
    // finishes.
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override protected AlgoProps algoProps()
  {
    String name = "A_MM_4R6W1p_P508";
    PortCapability pc = PortCapability.portCap("4R6W1p");
    List<String> tags = Utils.arrList("PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    // Declares the single 1R1W type this algorithm builds on, in role BASE.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  
  @Override
  public RV<HashMap<Latency, List<MM_4R6W1p_P508>>>
  getMacros(AlgoContext ax)
  {
    // The permission check runs before the cache, so a disallowed context returns its diagnostics
    // without being cached.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing())
      return RV.of(new HashMap<>(), allowed);
    return this.mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_4R6W1p_P508>>>
  genMacrosByStriding(AlgoContext ax)
  {
    // A new pool is created per load and always shut down in the finally block, even on failure.
    // nt is its thread count and sizes every per-thread list.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try
    {
      RV<HashMap<Latency, List<MM_4R6W1p_P508>>>
        ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch(Exception e) { throw Throwables.propagate(e); }
    finally { AlgoRunnerUtils.shutdownPool(es); }
  }
  
  private RV<HashMap<Latency, List<MM_4R6W1p_P508>>>
  genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt)
  throws Exception
  {
    Frequency f = ax.f;
    Words w = ax.w;
    Bits b = ax.b;
    boolean efopt = ax.efopt;
    Utils.fn1<Object, MM_4R6W1p_P508> propFn = ax.c.getPropFn((MM_4R6W1p_P508) null, true);

    HashMap<Latency, Aggregator<MM_4R6W1p_P508>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // per-thread aggregators, diagnostics and worst property values
    List<HashMap<Latency, Aggregator<MM_4R6W1p_P508>>> aggrs = Utils.newArrList(nt);
    // Each thread index gets its own aggregator map, diagnostics and worst property value, the
    // last starting at propMaxVal. Closures therefore never share a slot across threads.
    for(int i=0;i<nt;++i) aggrs.add(new HashMap<>());
    List<Diag> diags = Utils.newArrList(nt);
    for(int i=0;i<nt;++i) diags.add(Diag.NEW_EMPTY());
    List<Object> worstPropVals = Utils.newArrList(nt);
    for(int i=0;i<nt;++i) worstPropVals.add(ax.c.propMaxVal());
    
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
    // The pass loop runs exactly once.
    for(int pass = 0; pass < 1; ++pass)
    {
      BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
  
      RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());
      for(BankCount n : n_strides.rv())
      {
        NumBanks numBanks = new NumBanks(n);
        // Bank counts the context's bank-count limit rejects are skipped and recorded as
        // BCL_NEVER_SATISFIED.
        if(!ax.bcl.accepts(numBanks))
        {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Estimated gate count for this bank count: 1.3 × (1535.1794 + 36.50803·n + 60.721119·b +
        // 1.21992·n·b + 0.061526589·b·f). With n=4, b=32, f=1000 this is 1.3 × 5749.287936 ≈
        // 7474.07, taking D as the plain numeric value.
        final Double gateCount = ArithUtils.mult(1.3,
            ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
                1535.1794,
                ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
        // This task only builds closures for its bank count. No macro is aggregated until the
        // second phase.
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>()
        {
          public RV<List<Utils.fn1<Void, Integer>>> call()
          {
            List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            Diag diag = Diag.NEW_EMPTY();
            WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            diag._addAll(ws_strides.diag());
            for(WordsArray ws : ws_strides.rv())
            {
              Words wP = ws.max();
              // The physical width is b plus check bits for the first mode found, in the order
              // ECC, HEC, QEC, OEC. Parity adds one bit, so b=32 becomes 33, and with none of
              // these it is b.
              BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ?
                  ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                    ax.ecc.hasHEC() ?
                        ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                    ax.ecc.hasQEC() ?
              ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                    ax.ecc.hasOEC()?
                        ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                    ax.ecc.hasParity()?
                b.getValue() + 1 : b.getValue());

              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for(Bits bP : bP_strides.rv())
              {
                closures.add(new Utils.fn1<Void, Integer>()
                {
                  @Override
                  public Void invoke(Integer tidx)
                  {
                    // tidx selects this thread's private slots, so closures running on different
                    // threads touch disjoint state.
                    HashMap<Latency, Aggregator<MM_4R6W1p_P508>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    Object worstPropVal = worstPropVals.get(tidx);
                    // bPVTNow starts at propZeroVal and changes only through the efopt pruning
                    // below.
                    Object bPVTNow = ax.c.propZeroVal();

                    String stride = "";
                    if(debug)
                    {
                      stride = Utils.summaries(f, w, b,
                          n, ws, bP,
                          wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    int type1_n = 1;
                    HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;

                    if(type1_n != 0)
                    {
                      RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>
                        typeRv = A_CM_1R1W_INSTANCE.<MacroLike>getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_4R6W1p_P508.type1_roles));
                      type1_s = typeRv.rv();
                      // With efopt, the 1R1W arrays are pruned against this thread's worst
                      // property value before any macro is built.
                      if(efopt)
                      {
                        Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>, Object>
                          p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                        type1_s = p1.first();
                        bPVTNow = p1.second();
                      }
                      diag._addAll(typeRv.diag());
                    }
                    else
                    {
                      List<MacroArray<MacroLike>> list = Utils.newArrList(1);list.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(new Latency[]{Latency.ZERO}), list);
                    }
                    // If no 1R1W arrays remain, this stride yields no macros.
                    if(type1_s.size() == 0)
                    {
                      if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if(trace) L.trace("Constructed type1_s " + type1_s.size());
                    for(List<MacroArray<MacroLike>> type1_l : type1_s.values())
                    for(MacroArray<MacroLike> type1 : type1_l)
                    {
                      // One macro is built for every 1R1W array across all latency groups.
                      MM_4R6W1p_P508 macro = new MM_4R6W1p_P508(algoRunner,
                          ax, f, w, b,
                          n, ws, bP,
                          wP, numBanks, gateCount,
                          type1, type1_n);
                      // The worst-value list and tidx let the aggregation update only this
                      // thread's entry.
                      addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                    }
                    return null;
                  }
                });
              }
            }
            return RV.<List<Utils.fn1<Void, Integer>>>of(closures, diag);
          }
        }));
      }
    }
    // The futures are drained in submit order. get blocks, and a failed task surfaces as
    // ExecutionException, which aborts the whole load.
    for(Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFuts.iterator();iter.hasNext();)
    {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    // distribute the closures round-robin over the threads
    List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Round-robin dealing: with 5 closures and nt=2, thread 0 gets closures 0, 2 and 4, and thread
    // 1 gets closures 1 and 3.
    int k = 0;
    for(int i=0;i<nt;++i) lClosures.add(new ArrayList<>());
    for(Utils.fn1<Void, Integer> c : closures)
    {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    for(int i=0;i<nt;++i)
    {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // Each pool task runs its closure list sequentially with one fixed tidx, so each slot is
      // written by exactly one task.
      futs.add(es.submit(new Callable<Void>() { public Void call()
      {
        for(Utils.fn1<Void, Integer> c : cs)
          c.invoke(tidx);
        return null;
      }
      }));
    }
    // All workers must finish before the merge reads their slots, and any worker failure is
    // rethrown here.
    for(Iterator<Future<Void>> iter = futs.iterator();iter.hasNext();)
    {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }
    // The per-thread maps are merged only after every worker has finished, so no aggregator is
    // accessed concurrently.
    for(HashMap<Latency, Aggregator<MM_4R6W1p_P508>>
      a : aggrs)
      addToAggr(ax, aggr, a);
    
    for(Diag d : diags) diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
