/*
 * Builds candidate MM_4Ror1W_A195 macros for an AlgoContext and groups them by latency, each
 * candidate made from two A_CM_2RW children. Results are cached per context. The cache loader
 * first lets a mode-specific AlgoConfig reject or merge the context. Generation uses a fresh
 * thread pool in two phases. First, one task per bank count walks the word-array and bit-width
 * strides and returns one closure per stride. Then the closures are dealt round-robin to nt
 * workers. Each worker writes only into its own aggregator, diag and worst-value slot, chosen by
 * tidx, and these are merged once every worker is done.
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

/**
 * Generator registered as "A_MM_4Ror1W_A195" with the 4Ror1W port capability. It depends on the
 * A_CM_2RW generator for both of its children.
 */
public final class A_MM_4Ror1W_A195 extends AlgoBase<MM_4Ror1W_A195> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror1W_A195.class);
  /**
   * Both flags are read once when the class loads, so a later change to the log level does not
   * affect them.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();
  /**
   * Maps a context to its latency-grouped macros and diagnostics. The loader fills an entry on the
   * first request for that context.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_A195>>>> mem;
  private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
  
  /**
   * Leaves the cache and the child generator null. Only the runner-based constructor sets them up.
   */
  public A_MM_4Ror1W_A195() {
    mem = null;
    A_CM_2RW_INSTANCE = null;
  }
  
  public A_MM_4Ror1W_A195(final AlgoRunner algoRunner) {
    super(algoRunner);
    
    // A context that fails the config filter is cached as an empty map carrying
    // ALGO_CONFIG_FILTERED. Otherwise the merged context drives generation, while the cache key
    // stays the caller's context.
    mem = this.algoRunner.newCache("A_MM_4Ror1W_A195", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Ror1W_A195>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_4Ror1W_A195>>> load(AlgoContext ax) {
        final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency, List<MM_4Ror1W_A195>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    // The name matches the single entry in the deps list declared in algoProps.
    A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
  }
  
  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_4Ror1W_A195";
    final PortCapability pc = PortCapability.portCap("4Ror1W");
    final List<String> tags = Utils.arrList("XR");
    final List<String> deps = Utils.arrList("A_CM_2RW");
    // There is one entry per child slot (type1 and type2), and both are 2RW children with the BASE
    // role.
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("2RW",  new Roles("BASE")),
                                                    new TypeProps("2RW",  new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  

  @Override
  public RV<HashMap<Latency, List<MM_4Ror1W_A195>>> getMacros(final AlgoContext ax) {
    // The permission check runs on every call before the cache is consulted, so a cached result
    // never bypasses it.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_4Ror1W_A195>>(), allowed);
    }
    // Runs that are not allowed are never served from the cache.
    return mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_4Ror1W_A195>>> genMacrosByStriding(final AlgoContext ax) {
    // The pool lives only for one generation and is shut down in finally, even when generation
    // throws. Checked exceptions are rethrown unchecked so they can escape the cache loader.
    final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_4Ror1W_A195>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_4Ror1W_A195>>> genMacrosByStriding(final AlgoContext ax,
                                                                                     final ExecutorService es, final int nt)
      throws Exception {
    // Params at this macro level
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b; // Data bits
    final boolean efopt = ax.efopt;
    // This is the property function that addToAggr uses to rank each new macro.
    final fn1<Object, MM_4Ror1W_A195> propFn = ax.c.getPropFn((MM_4Ror1W_A195) null, true);

    final HashMap<Latency, Aggregator<MM_4Ror1W_A195>> aggr = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // These are per-thread state slots indexed by tidx. Each worth value starts at propMaxVal, the
    // loosest bound, before any macro has been seen.
    final List<HashMap<Latency, Aggregator<MM_4Ror1W_A195>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_4Ror1W_A195>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

    final List<fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<fn1<Void, Integer>>>>> futures = Utils.newLinkedList();

    // Runs exactly one pass.
    for (int pass = 0; pass < 1; pass++) {
      // BEGIN: BCL and params ranges
      final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
      final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      // END: BCL and params ranges

      for (final BankCount n : nStrides.rv()) {
        // BEGIN: dependent range calculations
        final NumBanks numBanks = new NumBanks( n );
        // A bank count the BCL rejects is skipped, and its rejection is recorded in diag.
        if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
        // Computes 2*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf). For n=2,
        // b=8 and D(f)=100 the sum is 1535.1794+73.01606+485.768952+19.51872+49.2212712 =
        // 2162.7044, so the gate count is about 4325.41.
        final Double gateCount = ArithUtils.mult(2.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794D,
            ArithUtils.mult(36.50803D, AlgoUtils.D(n))), ArithUtils.mult(60.721119D, AlgoUtils.D(b))),
            ArithUtils.mult(ArithUtils.mult(1.21992D, AlgoUtils.D(n)), AlgoUtils.D(b))),
            ArithUtils.mult(ArithUtils.mult(0.061526589D, AlgoUtils.D(b)), AlgoUtils.D(f))));
        // END: dependent range calculations

        futures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          // The task only enumerates strides and returns closures. No macros are built here, so no
          // per-thread state is touched.
          public RV<List<fn1<Void, Integer>>> call() {
            final List<fn1<Void, Integer>> subClosures = Utils.newArrList();
            Diag subDiag = Diag.NEW_EMPTY();
            
          // BEGIN: BCL and params ranges
          final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);  
          // Enumerates the per-bank word arrays for n banks and total words w, using the context's
          // bnkt.
          final RV<List<WordsArray>> wsStrides = A_MM_4Ror1W_A195.this.algoRunner.getStriderFactory().getAllStrides(wsStrider);
          subDiag._addAll(wsStrides.diag());
          // END: BCL and params ranges
            
          for (final WordsArray ws : wsStrides.rv()) {
          // BEGIN: dependent range calculations
          final Words wP = ws.max();
          // END: dependent range calculations
            
          // BEGIN: BCL and params ranges 
          final BitsStrider bpStrider = new BitsStrider( ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.ECC_BITS(ArithUtils.add(b, 1))).getValue() :
                                                        ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.HEC_BITS(ArithUtils.add(b, 1))).getValue() :
                                                        ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.QEC_BITS(ArithUtils.add(b, 1))).getValue() :
                                                        ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(b, 1), AlgoUtils.OEC_BITS(ArithUtils.add(b, 1))).getValue() :
                                                        ax.ecc.hasParity() ? ArithUtils.add(b, 1).getValue() + 1 :
                                                        ArithUtils.add(b, 1).getValue());
          final RV<List<Bits>> bpStrides = A_MM_4Ror1W_A195.this.algoRunner.getStriderFactory().getAllStrides(bpStrider);
          subDiag._addAll(bpStrides.diag());
          // END: BCL and params ranges
            
          for (final Bits bP : bpStrides.rv()) {
            // Runs later on a worker. tidx selects that worker's aggregator, diag and worst value.
            subClosures.add(new fn1<Void, Integer>() { public Void invoke(final Integer tidx) {
              final HashMap<Latency, Aggregator<MM_4Ror1W_A195>> aggrAt = aggrs.get(tidx);
              final Diag diagAt = diags.get(tidx);
              final Object worstPropVal = worstPropVals.get(tidx);
              // Starts at the zero property value, and efopt pruning of each child set can raise
              // it.
              Object bPVTNow = ax.c.propZeroVal();

              // ########## TRACE ##########
              String stride = "";
              // The summary string is built only when debug is on. Otherwise the trace messages
              // below print an empty stride.
              if (debug) {
                stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
                L.debug("Generating one stride for params: " + stride);
              }
              // ########## TRACE ##########
              
              // BEGIN: Child generation
              
              HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s;
              // The count is fixed at 1, so the child is always fetched. A count of 0 would
              // substitute a single null child at Latency.ZERO so that the cross product still
              // runs once.
              final int type1_n = 1;
              if (type1_n != 0) {
                 final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv1 =
                           A_CM_2RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_4Ror1W_A195.type1_roles));
                 type1_s = rv1.rv();
                 // With efopt, children that cannot beat this thread's worst value are dropped,
                 // and the best value seen so far is carried into the type2 pruning.
                 if (efopt) { Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                   type1_s = p1.first(); bPVTNow = p1.second(); }
                 diagAt._addAll(rv1.diag());
              } else {
                List<MacroArray<MacroLike>> nulls = Utils.newArrList(1); nulls.add(null);
                type1_s = Utils.hashMap( Arrays.asList(Latency.ZERO), nulls );
              }

              // If no type1 child survives, this stride produces no macros and the closure ends.
              if (type1_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                return null;
              }
              if (trace) L.trace("Constructed type1_s " + type1_s.size());

              HashMap<Latency, List<MacroLike>> type2_s;
              final int type2_n = 1;
              if (type2_n != 0) {
                 final RV<HashMap<Latency, List<MacroLike>>> rv2 =
                           A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_4Ror1W_A195.type2_roles));
                 type2_s = rv2.rv();
                 if (efopt) { Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                   type2_s = p1.first(); bPVTNow = p1.second(); }
                 diagAt._addAll(rv2.diag());
              } else {
                List<MacroLike> nulls = Utils.newArrList(1); nulls.add(null);
                type2_s = Utils.hashMap( Latency.ZERO, nulls );
              }

              if (type2_s.size() == 0) {
                if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                return null;
              }
              if (trace) L.trace("Constructed type2_s " + type2_s.size());

              // END: Child generation
              
              // BEGIN: Parent construction
              for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) { // For each delay
                for (final MacroArray<MacroLike> type1 : type1_l) {
                  for (final List<MacroLike> type2_l : type2_s.values()) { // For each delay
                    for (final MacroLike type2 : type2_l) {
                      final MM_4Ror1W_A195 m = new MM_4Ror1W_A195(A_MM_4Ror1W_A195.this.algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount,
                                                                              type1,
                                                                              type1_n,
                                                                              type2,
                                                                              type2_n);
                      // The candidate goes into this worker's aggregator only. The worst-value
                      // list and tidx are passed along with it.
                      addToAggr(ax, aggrAt, m, propFn, worstPropVals, tidx);
                    }
                  }
                }
              }
              // END: Parent construction
              return null;
            } });
          }
           
            
          }
          
          return RV.of(subClosures, subDiag);
        } }));
      }
    }

    // Futures are drained in submission order. get() blocks, and a failed enumeration task
    // surfaces here as an ExecutionException.
    for (final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futures.iterator(); iter.hasNext(); ) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    // Distribute closures round-robin over the worker threads
    final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Dealing is round-robin. With 5 closures and nt=2, worker 0 runs closures 0, 2 and 4, and
    // worker 1 runs closures 1 and 3.
    int k = 0;
    for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
    
    for (final fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    
    final List<Future<Void>> futs = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      // Each task owns one fixed tidx, so every state slot is written by exactly one task.
      futs.add(es.submit(new Callable<Void>() {
        public Void call() {
          for (final fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before merging, or partially filled aggregators would be combined.
    for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }
    // Per-thread aggregators and diags are folded into the shared ones only after all workers have
    // stopped, then converted into the latency-keyed result.
    for (final HashMap<Latency, Aggregator<MM_4Ror1W_A195>> a : aggrs) addToAggr(ax, aggr, a);
    for (final Diag d : diags) diag._addAll(d);
    
    return aggrsToRes(aggr, diag);
  }
}
