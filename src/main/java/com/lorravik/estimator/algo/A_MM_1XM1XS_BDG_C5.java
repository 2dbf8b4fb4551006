/*
 * Generates candidate cache macros for the 1XM1XS port capability, each pairing two 1R1W
 * sub-macros from the A_CM_1R1W algorithm, one in the TAG role and one in the BASE role. getMacros
 * checks the context is allowed, then reads a per-context cache whose loader applies any mode
 * config before calling genMacrosByStriding. Generation uses a fresh thread pool. For each bank
 * count from a strider it derives widths and builds one closure per accepted stride. The closures
 * are dealt round-robin to nt workers, each filling its own aggregator, diagnostics and worst
 * property value by index, and these are merged into one latency-keyed result.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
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

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.bits;
import static com.lorravik.estimator.algo.common.AlgoUtils.lg;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

public final class A_MM_1XM1XS_BDG_C5 
       extends AlgoBase<MM_1XM1XS_BDG_C5> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1XM1XS_BDG_C5.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memoizes the full latency-keyed result per AlgoContext, so a repeated context skips both
   * config filtering and the whole striding run.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1XM1XS_BDG_C5>>>> mem;

  /**
   * Source of both sub-macro kinds; each stride queries it twice, once for the tag store and once
   * for the data store.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the A_CM_1R1W dependency null; only the AlgoRunner constructor below sets
   * them up.
   */
  public A_MM_1XM1XS_BDG_C5() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_1XM1XS_BDG_C5(AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = algoRunner.newCache("A_MM_1XM1XS_BDG_C5",false,
                                    new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1XM1XS_BDG_C5>>>>() {
                                      @Override
                                      public RV<HashMap<Latency,List<MM_1XM1XS_BDG_C5>>> load(AlgoContext ax) {
                                        // A context rejected by its mode config yields an empty
                                        // map carrying ALGO_CONFIG_FILTERED; with no config the
                                        // context is used unchanged.
                                        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
                                        if (ac != null) {
                                          if (!ac.algoContextOk(ax)) {
                                            return RV.of(new HashMap<>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                          }
                                          // The merged context, not the caller's key, drives
                                          // generation, but the result is still cached under the
                                          // original key.
                                          ax = ac.mergedAlgoContext(ax);
                                        }
                                        return genMacrosByStriding(ax);
                                      }
                                    });

    this.A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }


  protected AlgoProps algoProps() {
    String name               = "A_MM_1XM1XS_BDG_C5";
    PortCapability pc         = PortCapability.portCap("1XM1XS");
    List<String> tags         = Utils.arrList("CACHE");
    List<String> deps         = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W",new Roles("TAG")),
                                              new TypeProps("1R1W",new Roles("BASE")));

    return new AlgoProps(name,pc,true,tags,deps,typeProps);
  }

  public RV<HashMap<Latency,List<MM_1XM1XS_BDG_C5>>> getMacros(AlgoContext ax) {
    // Any diagnostic from the allowance check returns an empty map with that diagnostic and never
    // touches the cache.
    Diag allowed = algoRunner.isAllowed(ax,this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<>(),allowed);

    return this.mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency,List<MM_1XM1XS_BDG_C5>>> genMacrosByStriding(AlgoContext ax) {
    // The pool is created per call and shut down in finally, so it is released even when
    // generation throws; checked exceptions are rethrown wrapped by Throwables.propagate.
    Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt  = pair.second();
    try {
        return genMacrosByStriding(ax,es,nt);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency,List<MM_1XM1XS_BDG_C5>>> 
    genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt) 
    throws Exception {

    final Frequency f = ax.f; 
    final Words w     = ax.w;
    final Bits b      = ax.b;
    final boolean efopt = ax.efopt;
    final fn1<Object,MM_1XM1XS_BDG_C5> propfn = ax.c.<MM_1XM1XS_BDG_C5>getPropFn((MM_1XM1XS_BDG_C5)null,true);
    // Final merged aggregator; it is filled only after every worker has finished, from the
    // per-thread maps below.
    final HashMap<Latency,Aggregator<MM_1XM1XS_BDG_C5>> aggr = newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // Slot i of aggrs, diags and worstPropVals belongs only to the worker given index i, so
    // workers write without sharing a map.
    final List<HashMap<Latency,Aggregator<MM_1XM1XS_BDG_C5>>> aggrs = newArrList(nt);
    for (int i=0; i<nt; i++) aggrs.add(new HashMap<Latency,Aggregator<MM_1XM1XS_BDG_C5>>());

    final List<Diag> diags = newArrList(nt);
    for(int i=0; i<nt; i++) diags.add(Diag.NEW_EMPTY());

    final List<Object> worstPropVals = newArrList(nt);
    // Each thread's worst property value starts at propMaxVal and is passed to addToAggr and the
    // efopt pruning by index.
    for(int i=0; i<nt; i++) worstPropVals.add(ax.c.propMaxVal());

    final List<fn1<Void,Integer>> closures = newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> closureFuts = Utils.newLinkedList();
    // The pass loop runs exactly once.
    for(int pass=0; pass<1; pass++) {
      final Bits bytes = ceil(b,8);
      final Bits vld   = bits(1);
      final Bits dty   = bits(1);

      // Every bank count returned for this strider becomes one stride; strider diagnostics are
      // kept even if no stride survives.
      final BankCountStrider n_s = new BankCountStrider(8,8);
      final RV<List<BankCount>> n_strides = algoRunner.<BankCount>getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      for(final BankCount n : n_strides.rv()) {
        final Words wP   = ceil(w,n);
        final Words wPP  = mult(wP,8);

        // The tag width is 61 minus lg(wP) minus lg(bytes), so fewer words per bank or fewer bytes
        // leave more tag bits.
        final Bits btag  = bits(sub(sub(61,bits(lg(wP))),lg(bytes)));
        final Bits lru   = bits(lg(n));
        final Bits ways  = bits(n);
        // Per-bank metadata is ways times (btag + lru + vld + dty); with n = 8 and vld = dty = 1
        // this is 8*btag + 8*lru + 16 bits.
        final Bits p     = bits(add(add(add(mult(ways,btag),
                                            mult(ways,lru)),
                                        mult(ways,vld)),
                                    mult(ways,dty)));
        // pP adds ceil(p,8) to p and is the tag-store width; bP is (b + bytes) times n, and bPP =
        // ceil(bP,8) is the data-store width at depth wPP = wP*8.
        final Bits pecc  = ceil(p,8);
        final Bits pP    = add(p,pecc);
        final Bits bP    = mult(add(b,bytes),n);
        final Bits bPP   = ceil(bP,8);
        final NumBanks  numBanks = new NumBanks(n);      
        // A bank count the bcl rejects is skipped with BCL_NEVER_SATISFIED rather than failing the
        // run.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // Fixed gate estimate 1.3*(1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
        // 0.061526589·b·f), computed once per stride and shared by every macro it produces.
        final Double gateCount =  
            mult(1.3,add(add(add(add(
            1535.1794,
            mult(36.50803,D(n))),
            mult(60.721119,D(b))),
            mult(mult(1.21992,D(n)),D(b))),
            mult(mult(0.061526589,D(b)),D(f))));

        // The submitted task only builds the stride's closure; the sub-macro queries and macro
        // construction run later when a worker invokes it with its thread index.
        closureFuts.add(es.<RV<List<fn1<Void,Integer>>>>submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
          public RV<List<fn1<Void,Integer>>> call() {
            List<fn1<Void,Integer>> closures = newArrList();
            Diag diag = Diag.NEW_EMPTY();
            final fn1<Void,Integer> closure =
              new fn1<Void,Integer>() {
              public Void invoke(Integer tidx) {
                HashMap<Latency,Aggregator<MM_1XM1XS_BDG_C5>> aggr = aggrs.get(tidx);
                Diag diag = diags.get(tidx);
                Object worstPropVal = worstPropVals.get(tidx);
                // bPVTNow starts at propZeroVal and carries from the tag-store pruning into the
                // data-store pruning.
                Object bPVTNow = ax.c.propZeroVal();

                String stride = "";
                if (debug) {
                  stride = summaries(f,w,b,n,wP,wPP,bytes,btag,lru,ways,vld,dty,p,pecc,pP,bP,bPP,
                                     numBanks,gateCount).toString();
                  L.debug("Generating one stride for params: "+stride);
                }

                int type1_n = 1;
                HashMap<Latency,List<MacroLike>> type1_s = null;
                if (type1_n != 0) {
                  // Tag store: depth wP, width pP, TAG roles.
                  RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,pP,MM_1XM1XS_BDG_C5.type1_roles));
                  type1_s = rv.rv();
                  // With efopt, candidates the helper judges worse are removed against this
                  // thread's worst value before pairing, shrinking the cross product.
                  if (efopt) {
                    Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = 
                      A_MM_1XM1XS_BDG_C5.this.removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
                    type1_s = p1.first();
                    bPVTNow = p1.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO,list);
                }
                // If no tag-store candidate remains, the stride yields nothing and the data-store
                // query is skipped.
                if (type1_s.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                  return null;
                }
                if (trace) L.trace("Constructed type1_s "+type1_s.size());


                int type2_n = 1;
                HashMap<Latency,List<MacroLike>> type2_s = null;
                if (type2_n != 0) {
                  // Data store: depth wPP, width bPP, BASE roles.
                  RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wPP,bPP,MM_1XM1XS_BDG_C5.type2_roles));
                  type2_s = rv.rv();
                  if (efopt) {
                    Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = 
                      A_MM_1XM1XS_BDG_C5.this.removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
                    type2_s = p1.first();
                    bPVTNow = p1.second();
                  }
                  diag._addAll(rv.diag());
                } else {
                  List<MacroLike> list = Utils.<MacroLike>newArrList(1); list.add(null);
                  type2_s = Utils.hashMap(Latency.ZERO,list);
                }
                if (type2_s.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride "+stride);
                  return null;
                }
                if (trace) L.trace("Constructed type2_s "+type2_s.size());

                // Every tag candidate is paired with every data candidate across all latencies;
                // for example 3 tag and 4 data candidates give 12 macros.
                for(List<MacroLike> type1_l: type1_s.values()) {
                  for (MacroLike type1: type1_l) {
                    for (List<MacroLike> type2_l: type2_s.values()) {
                      for (MacroLike type2: type2_l) {
                        MM_1XM1XS_BDG_C5 m = new MM_1XM1XS_BDG_C5(algoRunner,ax,f,w,b,n,
                                                                         wP,wPP,bytes,btag,lru,ways,vld,dty,p,pecc,pP,bP,bPP,
                                                                         numBanks,gateCount,type1,type1_n,type2,type2_n);
                        // Passing worstPropVals with tidx lets addToAggr read and update only this
                        // thread's slot.
                        AlgoBase.<MM_1XM1XS_BDG_C5>addToAggr(ax,aggr,m,propfn,worstPropVals,tidx);
                      }
                    }
                  }
                }

                return null;
              }
            };
            closures.add(closure);

            return RV.of(closures,diag);
          }
        }));
      }
    }

    // Waiting on each build future in order collects every closure and its diagnostics; a failed
    // build surfaces here as an exception.
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> closureIter = closureFuts.iterator();
    while (closureIter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = closureIter.next();
      closureIter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Distribute the closures round-robin over the worker threads
    List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    // With nt = 3 and 7 closures, thread 0 gets closures 0, 3 and 6, thread 1 gets 1 and 4, and
    // thread 2 gets 2 and 5.
    int k = 0;
    for(int i=0; i<nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
    for(fn1<Void,Integer> c: closures) {
      lClosures.get(k).add(c);
      k = (k+1)%nt;
    }
    List<Future<Void>> futs = Utils.newLinkedList();
    // Each worker runs its closures in sequence with its own index, so one worker's closures never
    // touch another's slots.
    for(int i=0; i<nt; i++) {
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(es.<Void>submit(new Callable<Void>() {
        public Void call() {
          for(fn1<Void,Integer> c: cs) c.invoke(tidx);
          return null;
        }
      }));
    }

    // All workers must finish before the per-thread results are merged; get rethrows any worker
    // failure and the merge is skipped.
    Iterator<Future<Void>> futIter = futs.iterator();
    while (futIter.hasNext()) {
      Future<Void> fut = futIter.next();
      futIter.remove();
      fut.get();
    }

    // Per-thread maps and diagnostics merge into the shared ones only here, after the worker
    // futures are done.
    for (HashMap<Latency,Aggregator<MM_1XM1XS_BDG_C5>> a: aggrs) 
      addToAggr(ax,aggr,a);
    for (Diag d: diags) diag._addAll(d);
    return aggrsToRes(aggr,diag);
  }
}
