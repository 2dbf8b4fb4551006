/*
 * Generates candidate MM_2RW_RL_DRAMA macros for an AlgoContext, grouped by latency, and memoizes
 * the result per context in a cache. Generation enumerates bank counts m, n and r and a bit width
 * bP. For each combination it asks the A_CM_1RW2p, A_CM_1RW and A_CM_1R1W algorithms for component
 * macros of four types, then builds one macro per combination of components. The work runs in two
 * parallel phases: first one task per m builds closures, then the closures are dealt round-robin
 * to nt thread slots. Each slot writes only to its own aggregator, diagnostics and worst-property
 * value, and the slots are merged at the end.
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

public final class A_MM_2RW_RL_DRAMA extends AlgoBase<MM_2RW_RL_DRAMA> {
  private static final Logger   L     = LoggerFactory.getLogger(A_MM_2RW_RL_DRAMA.class);
  /**
   * Both flags are read once when the class loads, so a later change to the logger level does not
   * affect them.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's original AlgoContext, even when generation used a merged context. It
   * holds the per-latency macro lists together with their diagnostics.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,
                                             List<MM_2RW_RL_DRAMA>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  
  /**
   * Builds an instance with no runner; the cache and all three sub-algorithm fields stay null.
   */
  public A_MM_2RW_RL_DRAMA() { mem = null; A_CM_1RW2p_INSTANCE = null; A_CM_1RW_INSTANCE = null; A_CM_1R1W_INSTANCE = null; }

  public A_MM_2RW_RL_DRAMA(AlgoRunner algoRunner) {
    super(algoRunner); 

    mem = this.algoRunner.newCache(
      // Name:
      "A_MM_2RW_RL_DRAMA",
      false,
      // Loader:
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL_DRAMA>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_2RW_RL_DRAMA>>> load(AlgoContext ax) {
          // Contexts rejected by the algo config yield no macros.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if(ac != null) {
            // A context the config rejects is cached as an empty map carrying
            // ALGO_CONFIG_FILTERED. An accepted one is replaced by the merged context before
            // generation.
            if(! ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }
    );

    // These lookups match the names in the deps list of algoProps. The instances supply the
    // component macros for the four types.
    A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2RW_RL_DRAMA";
    PortCapability pc = PortCapability.portCap("2RW");
    List<String> tags = Utils.arrList("RL", "PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_1R1W");
    // Entries follow the four component types in order. Types 3 and 4 are both 1R1W and are both
    // served by A_CM_1R1W.
    List<TypeProps> typeProps = Utils.arrList(
      (new TypeProps("1RW2p", (new Roles("BASE")))),
      (new TypeProps("1RW", (new Roles("UNDEFINED")))),
      (new TypeProps("1R1W",   (new Roles("UNDEFINED")))),
      (new TypeProps("1R1W",   (new Roles("UNDEFINED"))))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2RW_RL_DRAMA>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache lookup, so a disallowed context returns its Diag
    // without being loaded or cached.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if(! allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency,
                       List<MM_2RW_RL_DRAMA>>> 
  genMacrosByStriding(AlgoContext ax) {
    // A fresh pool is created for each cache load and shut down in the finally block, even when
    // generation fails. Any exception is rethrown unchecked by Throwables.propagate.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try { 
      RV<HashMap<Latency, List<MM_2RW_RL_DRAMA>>> ret = genMacrosByStriding(ax, es, nt); 
      return ret;
    }
    catch(Exception e) { throw Throwables.propagate(e); }
    finally   { AlgoRunnerUtils.shutdownPool(es); }
  }

  private RV<HashMap<Latency,
                       List<MM_2RW_RL_DRAMA>>> 
  genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
    Frequency f = ax.f;
    Words     w = ax.w;
    Bits      b = ax.b;
    boolean   efOpt = ax.efopt;

    fn1<Object,MM_2RW_RL_DRAMA> propFn = ax.c.getPropFn(null, true);
    HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // Separate data-structs, to avoid cross-thread sync required during addition to aggr.
    List<HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA>>> aggrs = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i) aggrs.add(new HashMap<>()); 
    List<Diag> diags = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY()); 
    List<Object> worstPropVals = Utils.newArrList(nt);
    // Each slot's worst value starts at propMaxVal and is passed with its tidx into addToAggr and
    // the efOpt pruning.
    for(int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());

    List<fn1<Void,Integer>> closures    = Utils.newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = Utils.newLinkedList();
   
    for(int rep = 0; rep < 1; ++rep) {


    // Twice the target frequency; only the type1 (A_CM_1RW2p) query uses it, while the other types
    // use f.
    Frequency fP = ArithUtils.mult(f, 2);

      BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
      diag._addAll(m_strides.diag());
      // Each m gets its own task, which enumerates n, r and bP and returns closures instead of
      // macros. The closures run in the second phase.
      for(BankCount m : m_strides.rv()) {
      Words wP = ArithUtils.ceil(w, m);
      BankCount mP = ArithUtils.add(m, 1);


        rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() { 
            @Override public RV<List<fn1<Void,Integer>>> call() {

        List<fn1<Void,Integer>> closures = Utils.newArrList();
        Diag diag = Diag.NEW_EMPTY();

          BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(1));
          RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
          diag._addAll(n_strides.diag());
          // Example: m = 2 and n = 3 give numBanks = 6 and mP = 3. If the bank-count limit rejects
          // 6, this n is skipped with BCL_NEVER_SATISFIED.
          for(BankCount n : n_strides.rv()) {
          Words wPP = ArithUtils.ceil(wP, n);
          Words wPPPP = ArithUtils.mult(wPP, m);

            Bits p = AlgoUtils.TAG_BITS(n);
            NumBanks numBanks = new NumBanks(ArithUtils.mult(m, n));
            if(! ax.bcl.accepts(numBanks)) {
              diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
              continue;
            }

            // r ranges from 0 to min(n - 1, 2), so nP = n - r is always at least 1. For n = 3, r
            // takes 0..2 and r = 1 gives nP = 2.
            BankCountStrider r_s = new BankCountStrider(0, ArithUtils.min(ArithUtils.sub(n, 1), 2));
            RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);
            diag._addAll(r_strides.diag());
            for(BankCount r : r_strides.rv()) {
            BankCount nP = ArithUtils.sub(n, r);
            Words wPPP = ArithUtils.mult(wPP, nP);

              // The base width is b plus the overhead of the first matching scheme among ECC, HEC,
              // QEC and OEC. Parity adds exactly one bit; otherwise the width is b.
              BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue() :
                                                 ax.ecc.hasHEC() ? ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue() :
                                                 ax.ecc.hasQEC() ? ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue() :
                                                 ax.ecc.hasOEC() ? ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue() :
                                                 ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
              RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              diag._addAll(bP_strides.diag());
              for(Bits bP : bP_strides.rv()) {
                closures.add(new fn1<Void,Integer>(){
                  @Override public Void invoke(Integer tidx) {
        HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA>> aggr = aggrs.get(tidx);
        Diag diag = diags.get(tidx);
        Object worstPropVal = worstPropVals.get(tidx);
        // Accumulates the best property value across the component types already chosen. The efOpt
        // pruning of later types uses it together with this slot's worst value.
        Object bPVTNow = ax.c.propZeroVal();

        // Left empty unless debug is on, which avoids building the summary string on every stride.
        String stride = "";
        if(debug) { stride = Utils.summaries(f,w,b,m,n,r,bP,fP,wP,nP,wPP,wPPP,wPPPP,p,mP,numBanks).toString();
                    L.debug("Generating one stride for params: " + stride); }

        
        // type1_n = mP = m + 1; with m = 2, three type1 components are used.
        int type1_n = mP.intValue();
        HashMap<Latency,List<MacroLike>> type1_s = null;
        if(type1_n != 0) {
          RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(ax.assocFWB_A_CM(fP, wPPP, bP, nP, MM_2RW_RL_DRAMA.type1_roles));
          type1_s = rv.rv();
          if(efOpt) {
            Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
            type1_s = p1.first();
            bPVTNow = p1.second();
          }
          diag._addAll(rv.diag());
        } else { List<MacroLike> l = Utils.newArrList(1); l.add(null); type1_s = Utils.hashMap(Latency.ZERO, l); }
        // An empty result from the sub-algorithm, or after pruning, means no macro can be built.
        // The closure returns without adding anything.
        if(type1_s.size() == 0)  {
          if(trace) L.trace("Constructed 0 new macros for stride " + stride); 
          return null;
        }
        if(trace) L.trace("Constructed type1_s " + type1_s.size());



        // Zero whenever r = 0, which takes the null placeholder branch. With mP = 3 and r = 2 the
        // count is 6.
        int type2_n = mP.intValue() * r.intValue();
        HashMap<Latency,List<MacroLike>> type2_s = null;
        if(type2_n != 0) {
          RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, bP, MM_2RW_RL_DRAMA.type2_roles));
          type2_s = rv.rv();
          if(efOpt) {
            Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
            type2_s = p1.first();
            bPVTNow = p1.second();
          }
          diag._addAll(rv.diag());
        } else { List<MacroLike> l = Utils.newArrList(1); l.add(null); type2_s = Utils.hashMap(Latency.ZERO, l); }
        if(type2_s.size() == 0)  {
          if(trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if(trace) L.trace("Constructed type2_s " + type2_s.size());



        int type3_n = 2;
        HashMap<Latency,List<MacroLike>> type3_s = null;
        if(type3_n != 0) {
          RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPPP, bP, MM_2RW_RL_DRAMA.type3_roles));
          type3_s = rv.rv();
          if(efOpt) {
            Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
            type3_s = p1.first();
            bPVTNow = p1.second();
          }
          diag._addAll(rv.diag());
        } else { List<MacroLike> l = Utils.newArrList(1); l.add(null); type3_s = Utils.hashMap(Latency.ZERO, l); }
        if(type3_s.size() == 0)  {
          if(trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if(trace) L.trace("Constructed type3_s " + type3_s.size());



        int type4_n = 2;
        HashMap<Latency,List<MacroLike>> type4_s = null;
        if(type4_n != 0) {
          // Unlike the other types, type4 uses the tag width p derived from n rather than bP.
          RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPPP, p, MM_2RW_RL_DRAMA.type4_roles));
          type4_s = rv.rv();
          if(efOpt) {
            Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
            type4_s = p1.first();
            bPVTNow = p1.second();
          }
          diag._addAll(rv.diag());
        } else { List<MacroLike> l = Utils.newArrList(1); l.add(null); type4_s = Utils.hashMap(Latency.ZERO, l); }
        if(type4_s.size() == 0)  {
          if(trace) L.trace("Constructed 0 new macros for stride " + stride);
          return null;
        }
        if(trace) L.trace("Constructed type4_s " + type4_s.size());


      // Every latency and component of the four types is combined. The number of macros is the
      // product of the four list sizes, so pruning earlier lists cuts this work multiplicatively.
      for(List<MacroLike> type1_l : type1_s.values()) {
      for(MacroLike type1 : type1_l) {


      for(List<MacroLike> type2_l : type2_s.values()) {
      for(MacroLike type2 : type2_l) {


      for(List<MacroLike> type3_l : type3_s.values()) {
      for(MacroLike type3 : type3_l) {


      for(List<MacroLike> type4_l : type4_s.values()) {
      for(MacroLike type4 : type4_l) {

        MM_2RW_RL_DRAMA macro = 
                new MM_2RW_RL_DRAMA(algoRunner, 
                                       ax,
                                       f, w, b, m, n, r, bP, 
                                       fP, wP, nP, wPP, wPPP, wPPPP, p, 
                                       mP, numBanks, 
                                       type1, type1_n, type2, type2_n, type3, type3_n, 
                                       type4, type4_n);
        // Adds into this thread's own aggregator, and passes the shared worst-value list along
        // with tidx.
        AlgoBase.addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);

      } } 
      } } 
      } } 
      } } 


                  return null;
                } 
                } ); 

              }
            }
          }
             // Carries this task's closures and its strider and bank-limit diagnostics. The
             // component diagnostics are gathered later in the per-thread slots.
             return RV.of(closures, diag);
            } 
            } ) ); 
      }
    }


    // Waits for each phase-one task in submission order. fut.get rethrows any task failure, which
    // aborts generation.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = rvFuts.iterator();
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next(); iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for(int i = 0; i < nt; ++i) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    // Deals the closures round-robin; with nt = 4 and 10 closures the slots receive 3, 3, 2 and 2.
    for(fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    
    List<Future<Void>> futs = Utils.newLinkedList();
    // Each submitted task is fixed to one tidx and runs its closures one after another. This keeps
    // every per-thread slot single-writer.
    for(int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>(){
        @Override public Void call() {
          for(fn1<Void,Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }
    // Every task must finish before merging, because the merge reads all of the per-thread
    // aggregators.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next(); iter1.remove();
      fut.get();
    }
 
    // Merges the per-thread aggregators into one map and adds their diagnostics to the overall
    // diag. aggrsToRes then turns the merged map into the per-latency result.
    for(HashMap<Latency,Aggregator<MM_2RW_RL_DRAMA>> a : aggrs) addToAggr(ax, aggr, a);
    for(Diag d : diags) diag._addAll(d);

    return aggrsToRes(aggr, diag);
  }
}
