/*
 * Generates MM_1R2W1p_P601 macros by enumerating bank counts, word arrays and bit widths, and
 * builds each candidate on top of macro arrays from A_CM_1R1W. getMacros first checks
 * algoRunner.isAllowed. It then reads a per-context cache, whose loader applies any mode
 * AlgoConfig filter or merge before striding. Striding runs on a fresh thread pool in two phases.
 * Per-bank-count tasks first enumerate strides into closures without building macros. Those
 * closures are then dealt round-robin to nt workers, and each worker owns its aggregator, Diag and
 * worst property value slot by thread index. After all workers finish, the per-thread results are
 * merged into one map.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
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

public final class A_MM_1R2W1p_P601 extends AlgoBase<MM_1R2W1p_P601> {
  private static final Logger  L = LoggerFactory.getLogger(A_MM_1R2W1p_P601.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memoizes the full result per AlgoContext. Only the AlgoRunner constructor creates it.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W1p_P601>>>> mem;

  /**
   * Supplies the macro arrays each candidate is built on.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_1R2W1p_P601() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1R2W1p_P601(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache("A_MM_1R2W1p_P601", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W1p_P601>>>>() {
      @Override public RV<HashMap<Latency, List<MM_1R2W1p_P601>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        // If a config exists and rejects the context, the loader returns an empty map with
        // ALGO_CONFIG_FILTERED and skips striding. Otherwise the merged context replaces ax for
        // all later steps.
        if(ac!=null) { if(! ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                       ax = ac.mergedAlgoContext(ax); }
        return genMacrosByStriding(ax);
      }});
    
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name                = "A_MM_1R2W1p_P601";
    PortCapability pc          = PortCapability.portCap("1R2W1p");
    List<String> tags          = Utils.arrList("PSEUDO");
    List<String> deps          = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps  = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_1R2W1p_P601>>> getMacros(AlgoContext ax) {
    // Any message in the returned Diag counts as a refusal. That check runs before the cache, so
    // refused contexts are never computed or stored.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R2W1p_P601>>> genMacrosByStriding(AlgoContext ax) {
    // A new pool is created per cache load. The finally block shuts it down on success or failure,
    // and checked exceptions are rethrown unchecked through Throwables.propagate.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();

    try {
      RV<HashMap<Latency, List<MM_1R2W1p_P601>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R2W1p_P601>>>
      genMacrosByStriding(AlgoContext            ax   ,
                          final ExecutorService  es   ,
                          final int              nt   )
      throws Exception {
    
    final Frequency              f        = ax.f;
    final Words                  w        = ax.w;
    final Bits                   b        = ax.b;
    final boolean                efopt    = ax.efopt;
    final fn1<Object, MM_1R2W1p_P601> propFn   = ax.c.getPropFn(null, true);
    final HashMap<Latency, Aggregator<MM_1R2W1p_P601>> aggr = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // The three lists aggrs, diags and worstPropVals each hold one slot per worker thread. A
    // closure only touches the slot at its thread index, so no slot is shared between workers.
    final List<HashMap<Latency, Aggregator<MM_1R2W1p_P601>>> aggrs = newArrList(nt);
    {for(int i=0; i<nt; i++) aggrs.add(new HashMap<>());}
    
    final List<Diag> diags = newArrList(nt);
    {for(int i=0; i<nt; i++) diags.add(Diag.NEW_EMPTY());}
    
    final List<Object> worstPropVals = newArrList(nt);
    {for(int i=0; i<nt; i++) worstPropVals.add(ax.c.propMaxVal());}
    
    final List<fn1<Void, Integer>> closures = newArrList();

    List<Future<RV<List<fn1<Void, Integer>>>>> futs = newLinkedList();

    for(int repeat=0; repeat<1; repeat++) {
      // Bank counts are bounded by ax.bcl.max(0). A count the limit rejects records
      // BCL_NEVER_SATISFIED once for each rejected count.
      BankCountStrider nStrider = new BankCountStrider(4, ax.bcl.max(0)); // GENERALIZEME
      RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for(final BankCount n : nStrides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        if(!ax.bcl.accepts(numBanks)) {diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;}
        // gateCount = 1.3 * (1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf). With
        // D(n)=4, D(b)=32 and D(f)=1000 this gives 1.3 * 5749.287936 ≈ 7474.07.
        final Double gateCount = mult(1.3,
            add   ( add   ( add   ( add   ( Double.valueOf(1535.1794),
                    mult  ( Double.valueOf(36.50803), D(n) )),
                    mult  ( Double.valueOf(60.721119), D(b) )),
                    mult  ( mult  ( Double.valueOf(1.21992), D(n) ), D(b) )),
                    mult  ( mult  ( Double.valueOf(0.061526589), D(b) ), D(f) )));

        // This first-phase task only enumerates word-array and bit strides for one bank count and
        // returns closures with its own Diag. No macros are built here.
        futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override public RV<List<fn1<Void, Integer>>> call() {
            List<fn1<Void, Integer>> closures = newArrList();

            Diag diag = Diag.NEW_EMPTY();
            WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
            RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
            diag._addAll(wsStrides.diag());
            
            for(final WordsArray ws : wsStrides.rv()) {
              // wP is the largest entry of the words array and is passed to every macro built from
              // ws.
              final Words wP = ws.max();
              // The bit stride starts from b plus the extra bits of the first enabled scheme,
              // checked in the order ECC, HEC, QEC, OEC. Parity adds one bit, so b=32 with only
              // parity gives 33, and with nothing enabled it is plain b.
              BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC()
                                                      ? add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                                      : ax.ecc.hasHEC()
                                                      ? add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                                      : ax.ecc.hasQEC()
                                                      ? add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                                      : ax.ecc.hasOEC()
                                                      ? add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                      : ax.ecc.hasParity()
                                                      ? b.getValue()+1
                                                      : b.getValue());
              RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
              diag._addAll(bPStrides.diag());

              for(final Bits bP : bPStrides.rv()) {
                /**************************************************************
                 ********************** CONSTRUCT MACROS **********************
                 **************************************************************/
                closures.add(new fn1<Void, Integer>() {
                    @Override
                    public Void invoke(Integer threadIdx) {
                      HashMap<Latency, Aggregator<MM_1R2W1p_P601>> aggr = aggrs.get(threadIdx);
                      Diag diag = diags.get(threadIdx);
                      Object worstPropVal = worstPropVals.get(threadIdx);
                      Object bPvtNow = ax.c.propZeroVal();
                      String stride = "";
                      // The summary string is built only when debug logging is on. Otherwise trace
                      // messages log an empty stride.
                      if(debug) { stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: "+stride); }

                      /**************************************************************
                       *********************** TYPE FILTERING ***********************
                       **************************************************************/
                      {int typeCount = 1;
                       HashMap<List<Latency>, List<MacroArray<MacroLike>>> typeMacros;

                       /***** TYPE 1 *****/
                       if     (typeCount!=0)  {
                         RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R2W1p_P601.type1_roles));
                         typeMacros = rv.rv();
                         // With efopt set, the type map and bPvtNow are replaced by what
                         // removeWorserTypesNCalcBestPropVal returns, using this thread's worst
                         // property value.
                         if(efopt) {Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                                    pair = removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, typeMacros, typeCount);
                                    typeMacros = pair.first(); bPvtNow = pair.second(); }
                         diag._addAll(rv.diag());

                       }

                       /***** TYPE 0 *****/
                       else                            {List<MacroArray<MacroLike>> list = newArrList(1); list.add(null);
                         typeMacros = Utils.hashMap(Arrays.asList(Latency.ZERO), list);                                    }

                       /**************************************************************
                        *********************** MACRO GENERATION *********************
                        **************************************************************/
                       if(typeMacros.size()==0) { if(trace) L.trace("Constructed 0 new macros for stride "+stride);
                                                  return null;                                                        }
                       if(trace) L.trace("Constructed type1_s "+typeMacros.size());
                       // One macro is built for every macro array, across all latency-keyed lists.
                       for(List<MacroArray<MacroLike>> macroList : typeMacros.values())
                       for(MacroArray<MacroLike> macroArray : macroList) {
                         MM_1R2W1p_P601 macro = new MM_1R2W1p_P601(algoRunner, ax,
                                                                  f, w, b,
                                                                  n, ws, bP, wP, numBanks, gateCount,
                                                                  macroArray, typeCount);

                         /**************************************************************
                          **************************** AGGREGATION *********************
                          **************************************************************/
                        
                         addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
                       }}
                      return null;
                    }});
              }
            }
            return RV.of(closures, diag);
          }}));
      }}
    
    // Futures are awaited in submit order. fut.get() rethrows a task failure as
    // ExecutionException, which ends the whole load.
    for(Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    {
    final List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
    {int k = 0;
    for(int i=0; i<nt; i++) {lClosures.add(new ArrayList<fn1<Void, Integer>>());}
    // Closure k goes to list k mod nt. For example, nt=4 with 10 closures gives list sizes 3, 3,
    // 2, 2.
    for(fn1<Void, Integer> c : closures) {lClosures.get(k).add(c); k=(k+1)%nt;}}
    
    List<Future<Void>> futs1 = newLinkedList();

    for(int i = 0; i < nt; i++) {
      // Each worker gets a fixed index tidx. Because index i is used by only one task, its
      // aggregator, Diag and worst-value slot are never written concurrently.
      final int tidx; tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs1.add(es.submit(new Callable<Void>() {
        public Void call() {
          for(fn1<Void, Integer> c : cs)
            c.invoke(tidx);
          return null;
        }}));
    }

    // All workers must finish before the per-thread maps and diags are read below.
    for(Iterator<Future<Void>> iter = futs1.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }
    
    // Per-thread aggregators are merged into the single result map, then every thread's Diag is
    // folded into diag.
    for(HashMap<Latency, Aggregator<MM_1R2W1p_P601>> a : aggrs)
      addToAggr(ax, aggr, a);

    for(Diag d : diags)
      diag._addAll(d);
    }
    
    return aggrsToRes(aggr, diag);
  }
}
