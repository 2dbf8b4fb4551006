/*
 * Generates candidate 4R1W macros by enumerating bank counts and per-bank bit widths, building
 * each candidate from 1R1W macros obtained from the A_CM_1R1W algorithm, and memoizing the results
 * per AlgoContext. getMacros checks the runner's allowance and then reads the cache, whose loader
 * may filter or merge the context through a mode-specific AlgoConfig before calling
 * genMacrosByStriding. Generation runs in two parallel phases on a private thread pool: one task
 * per accepted bank count builds closures for each bit stride, then those closures are dealt
 * round-robin to nt workers. Each worker writes only to its own aggregator, diagnostic and
 * worst-value slot, and these slots are merged at the end.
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

public final class A_MM_4R1W_B110
    extends AlgoBase<MM_4R1W_B110> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R1W_B110.class);
  /**
   * Both flags are static final, so they are captured once at class load; later changes to the log
   * level do not affect them.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memo of generated macros keyed by the incoming context, filled by the loader from the runner
   * constructor; the no-arg constructor leaves it null.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R1W_B110>>>> mem;
  /**
   * Supplies the 1R1W building blocks placed four per bank in each candidate; null under the
   * no-arg constructor.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_4R1W_B110()
  {
    super();
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_4R1W_B110(final AlgoRunner algoRunner)
  {
    super(algoRunner);
    // A non-null AlgoConfig can reject the context, which caches an empty map with
    // ALGO_CONFIG_FILTERED, or replace it with a merged context before generation; the cache key
    // stays the original context either way.
    mem = this.algoRunner.newCache("A_MM_4R1W_B110", false,
        new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_4R1W_B110>>>>() {
          public RV<HashMap<Latency,List<MM_4R1W_B110>>> load(AlgoContext ax) {
            final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
            if(ac!=null)
            {
              if(!ac.algoContextOk(ax))
                return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
              else
                ax = ac.mergedAlgoContext(ax);
            }
            return genMacrosByStriding(ax);
          }
        });
    // Set after the cache is built, which works because the loader only reads this field lazily,
    // when getMacros first triggers a load.
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    return;
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_4R1W_B110";
    final PortCapability pc = PortCapability.portCap("4R1W");
    final List<String> tags = Utils.arrList("BASE");
    final List<String> deps = Utils.arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R1W_B110>>> getMacros(AlgoContext ax)
  {
    // The permission check runs before the cache lookup, so a disallowed context returns an empty
    // map with its reason and never creates a cache entry.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing())
      return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }

  /**
   * Creates a fresh pool for each load and shuts it down in finally, whether generation succeeds
   * or throws; checked exceptions such as those from Future.get are rethrown unchecked so the
   * cache loader can raise them.
   */
  private RV<HashMap<Latency,List<MM_4R1W_B110>>> genMacrosByStriding(AlgoContext ax) {
    Utils.Pair<ExecutorService,Integer> pair =
      AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency,List<MM_4R1W_B110>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch(Exception e)
    {
      throw Throwables.propagate(e);
    }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency,List<MM_4R1W_B110>>> genMacrosByStriding(
      final AlgoContext ax, final ExecutorService es, final int nt)
    throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;

    // Property function from the cost context, passed to addToAggr to rank each macro.
    final Utils.fn1<Object, MM_4R1W_B110> propFn = ax.c.getPropFn((MM_4R1W_B110)null, true);

    final HashMap<Latency,Aggregator<MM_4R1W_B110>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // The per-thread slots are indexed by worker index, and each worker touches only its own
    // index, so these HashMaps and Diags are never shared between running tasks.
    final List<HashMap<Latency,Aggregator<MM_4R1W_B110>>> aggrs = Utils.newArrList(nt);
    for(int i=0;i<nt;i++) { aggrs.add(new HashMap<>()); }
    final List<Diag> diags = Utils.newArrList(nt);
    for(int i=0;i<nt;i++) { diags.add(Diag.NEW_EMPTY()); }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    // Each worker's worst value starts at propMaxVal.
    for(int i=0;i<nt;i++) { worstPropVals.add(ax.c.propMaxVal()); }
    /*
       * We need a strider for:
       *   n = bank count (total)
       *   bP = bits (split)
       * wP = word count (split) follows from n
       */
      //First, populate "closures" by looping through algorithm degrees of freedom
      final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
      final List<Future<RV<List<Utils.fn1<Void,Integer>>>>>  futs =  Utils.newLinkedList();
      // Runs exactly once and only serves as a block around the stride enumeration.
      for(int iteration = 0; iteration < 1; ++iteration) {
        /********************************************************************
         * Degree of freedom #0: number of banks
         * Banks DPs: Non-zero; up to the bank count limit
         ********************************************************************/
        final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
        // The strider factory decides which bank counts between 1 and the limit's max(0) are
        // produced, and it adds its own diagnostics.
        final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());
        for(final BankCount n : n_strides.rv()) {
          /********************************************************************
           * Split dependent DP #1: number of words banks have to support
           ********************************************************************/
          final Words wP = ArithUtils.ceil(w, n);
          final NumBanks numBanks = new NumBanks(n);
          //Check the constraint on banks
          if(!ax.bcl.accepts(numBanks))
          {
            diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
          }
          // Phase one submits one task per accepted bank count; n, wP and numBanks are final per
          // iteration, so each task captures its own values.
          futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
            @Override
            public RV<List<Utils.fn1<Void,Integer>>> call() {
              List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
              Diag diag = Diag.NEW_EMPTY();

              // The bit stride starts from the data bits plus the overhead of the first enabled
              // protection, checked in the order ECC, HEC, QEC, OEC, then parity; for example,
              // parity with b=32 starts from 33.
              final BitsStrider bP_s =
                new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                    (ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                     (ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                      (ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                       (ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));
              final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for(Bits bP : bP_strides.rv()) {
                //Gate count for the bits added on top of b, at 4500 gates per bit
                final Double gateCount = ArithUtils.mult(4500.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

                // Workers run each closure later and pass their own thread index, which selects
                // that worker's aggregator, diagnostics and worst value.
                closures.add(new Utils.fn1<Void, Integer>() {
                    @Override
                    public Void invoke(Integer threadIdx) {
                      HashMap<Latency,Aggregator<MM_4R1W_B110>> aggr = aggrs.get(threadIdx);
                      Diag diag = diags.get(threadIdx);
                      Object worstPropVal = worstPropVals.get(threadIdx);

                      // This value starts at propZeroVal and changes only when efopt pruning runs.
                      Object bPVTNow = ax.c.propZeroVal();
                      // The summary is built only when debug is on; otherwise the trace messages
                      // below reuse an empty string.
                      final String stride = debug ? Utils.summaries(f,w,b,n,bP,wP,numBanks,gateCount).toString() : "";
                      if(debug)
                        L.debug("Generating one stride for params: "+ stride);

                      /********************************************************************
                       * Group next
                       ********************************************************************/
                      final int type1_n = n.intValue()*4;
                      HashMap<Latency,List<MacroLike>> type1_s = null;
                      if(type1_n!=0)
                      {
                        // Requests sub-macros sized to one bank, that is wP words of bP bits,
                        // under the type1 roles.
                        final RV<HashMap<Latency,List<MacroLike>>> strideRv =
                          A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_4R1W_B110.type1_roles));
                        type1_s = strideRv.rv();
                        if(efopt)
                        {
                          //Filter at the source
                          final Utils.Pair<HashMap<Latency,List<MacroLike>>, Object> pair =
                            removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                          type1_s = pair.first();
                          bPVTNow = pair.second();
                        }
                        diag._addAll(strideRv.diag());
                      }
                      else
                      {
                        // With no blocks, a single null placeholder at zero latency lets the loop
                        // below still build one candidate, with a null type1.
                        List<MacroLike> singleton = Utils.newArrList(1);
                        singleton.add(null);
                        type1_s = Utils.hashMap(Latency.ZERO, singleton);
                      }

                      // An empty sub-macro map yields no candidates, and the closure returns
                      // without touching the aggregator; its diagnostics were already recorded.
                      if(type1_s.size()==0)
                      {
                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if(trace) L.trace("Constructed type1_s " + type1_s.size());

                      /********************************************************************
                       * Macro-level stuff
                       ********************************************************************/
                      for(List<MacroLike> type1_l : type1_s.values())
                        for(final MacroLike type1 : type1_l)
                        {
                          // Builds one candidate per sub-macro across every latency; all
                          // candidates from this closure share f, w, b, n, bP, wP and gateCount.
                          final MM_4R1W_B110 macro = new MM_4R1W_B110(algoRunner, ax, f,w,b,
                              n, bP,wP, numBanks,
                              gateCount,
                              type1, type1_n);
                          // Receives the whole worstPropVals list plus the index, so the update
                          // goes to this thread's slot.
                          AlgoBase.addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
                        }
                      return null;
                    }
                    });
              }
              return RV.of(closures, diag);
            } }));
        }
      }
      {
        // Waits for the phase-one tasks in submission order; a failed task makes get throw, and
        // the outer method propagates that exception.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
        for(; iter.hasNext();)
        {
          Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
          iter.remove();
          closures.addAll(fut.get().rv());
          diag._addAll(fut.get().diag());
        }
      }

      // Deals closures round-robin, with closure i going to worker i mod nt; for example, 7
      // closures with nt=3 split into 3, 2 and 2.
      List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
      int k = 0;
      for(int i=0;i<nt;i++) { lClosures.add(new ArrayList<>()); }
      for(Utils.fn1<Void,Integer> c : closures)
      {
        lClosures.get(k).add(c);
        k=(k+1)%nt;
      }
      {
        List<Future<Void>> futs2 =  Utils.newLinkedList();
        // Phase two: worker i runs its closures one after another with index i, so each per-thread
        // slot is used by exactly one task.
        for(int i=0;i<nt;i++) {
          final int tidx = i;
          final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
          futs2.add(es.submit(new Callable<Void>() {
              @Override
              public Void call() {
                for(final Utils.fn1<Void,Integer> c : cs)
                  c.invoke(tidx);
                return null;
                }
              }));
        }
        // Every worker must finish before the merge below reads the per-thread slots; completing
        // get makes their writes visible.
        for(Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();)
        {
          Future<Void> fut = iter.next();
          iter.remove();
          fut.get();
        }
      }
      // Folds the per-thread aggregators and diagnostics into the shared ones; aggrsToRes then
      // turns the aggregators into lists per latency.
      for(HashMap<Latency,Aggregator<MM_4R1W_B110>> a : aggrs)
        addToAggr(ax, aggr, a);
      for(Diag d : diags)
        diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
