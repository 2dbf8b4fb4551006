/*
 * Builds one-read, two-write macros out of three 1R1W parts that the A_CM_1R1W algorithm supplies:
 * one array of type1 parts plus type2 and type3 parts, two of each. Requests are memoized per
 * AlgoContext in a cache whose loader checks and merges the mode's AlgoConfig before any
 * generation starts. Generation runs in two phases on a private thread pool. First, one task per
 * accepted bank count strides word splits and bit widths into closures. Then the closures are
 * dealt round-robin to nt worker threads, each building the cross product of parts into
 * thread-local aggregators, which are merged into one result after every worker has finished.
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

/**
 * The generic parameter ties every aggregator, cache entry and result list in this class to
 * MM_1R2W_A64 macros.
 */
public final class A_MM_1R2W_A64 extends AlgoBase<MM_1R2W_A64> {

  private final static Logger L = LoggerFactory.getLogger(A_MM_1R2W_A64.class);

  /**
   * Both flags are read once, when the class loads, so a logging level changed later does not
   * switch tracing or debug summaries on or off here.
   */
  private final static boolean trace = L.isTraceEnabled();
  private final static boolean debug = L.isDebugEnabled();

  /**
   * Results per AlgoContext, each a map from latency to the kept macros together with the
   * diagnostics gathered while building them.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A64>>>> mem;
  /**
   * The A_CM_1R1W algorithm that supplies all three kinds of part; it is looked up by the name
   * that algoProps lists as a dependency.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves both the cache and the part supplier null, so getMacros and the generation methods
   * cannot run on an instance made this way.
   */
  public A_MM_1R2W_A64() { 
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
  }

  // Algo constructor
  public A_MM_1R2W_A64(AlgoRunner algoRunner) {

    super(algoRunner);
    // The loader runs only on a cache miss, so each distinct AlgoContext is generated at most once
    // while its entry stays cached.
    this.mem = this.algoRunner.newCache("A_MM_1R2W_A64", false, 
                                        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A64>>>>() {

        @Override public RV<HashMap<Latency, List<MM_1R2W_A64>>> load(AlgoContext ax) {

          // With no AlgoConfig for this mode, access and depth, the context is used unchanged.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            // A context the config rejects yields an empty map tagged ALGO_CONFIG_FILTERED; this
            // result is cached like any other.
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap<Latency, List<MM_1R2W_A64>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));

            // The merged context, not the caller's, drives generation, although the cache entry
            // stays keyed by the caller's context.
            ax = ac.mergedAlgoContext(ax);
          }
          // Control passes to the overload that owns the thread pool.
          return genMacrosByStriding(ax);
        }
      });
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @SuppressWarnings("unchecked")
  protected AlgoProps algoProps() {

    final String name = "A_MM_1R2W_A64";

    // One read port and two write ports are built from three 1R1W parts: a BASE array and two
    // parts of undefined role.
    final PortCapability pc = PortCapability.portCap("1R2W");
    final List<String> tags = Utils.arrList("RL");
    final List<String> deps = Utils.arrList("A_CM_1R1W");
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                                                    new TypeProps("1R1W", new Roles("UNDEFINED")),
                                                    new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  /**
   * Returns the cached or freshly built macros for ax, unless the runner forbids this algorithm
   * for the context.
   */
  public RV<HashMap<Latency, List<MM_1R2W_A64>>> getMacros(AlgoContext ax) {

    // A non-empty Diag means the algorithm is not allowed here; that answer goes back with an
    // empty map and never enters the cache.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_1R2W_A64>>(), allowed);

    // getUnchecked rethrows a failure of the loader as an unchecked exception rather than a
    // checked one.
    return mem.getUnchecked(ax);
  }

  /**
   * Creates a pool sized by the runner utilities, runs the generation on it with nt as the thread
   * count, and always shuts the pool down, whether generation succeeds or fails.
   */
  private RV<HashMap<Latency, List<MM_1R2W_A64>>> genMacrosByStriding(final AlgoContext ax) {

    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R2W_A64>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      // Guava's propagate rethrows runtime exceptions and errors as they are and wraps checked
      // ones in a RuntimeException, so the loader can throw them.
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * The caller must supply nt, the number of threads in es; the thread-local lists are sized by it
   * and every closure is invoked with an index below it.
   */
  @SuppressWarnings("unchecked")
  private RV<HashMap<Latency, List<MM_1R2W_A64>>> genMacrosByStriding(final AlgoContext ax,
                                                                      final ExecutorService es,
                                                                      final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // Maps a macro to the property value the cost function ranks by; addToAggr uses it together
    // with the thread's worst value.
    final Utils.fn1<Object, MM_1R2W_A64> propFn = ax.c.getPropFn((MM_1R2W_A64) null, true);

    // The shared result, filled only on the calling thread once every worker has finished.
    final HashMap<Latency, Aggregator<MM_1R2W_A64>> aggr = Utils.newHashMap();

    final Diag diag = Diag.NEW_EMPTY();

    // Set up thread locals:
    // each local is unshared across threads
    final List<HashMap<Latency, Aggregator<MM_1R2W_A64>>> aggrs = Utils.newArrList(nt);
    // Each worker thread later takes entry threadIdx from aggrs, diags and worstPropVals, so no
    // two threads ever touch the same entry.
    for (int i = 0; i < nt; i++)
      aggrs.add(new HashMap<Latency, Aggregator<MM_1R2W_A64>>());

    final List<Diag> diags = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      diags.add(Diag.NEW_EMPTY());

    // Each thread's worst property value starts at the cost function's maximum and is handed to
    // both addToAggr and the efopt pruning.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++)
      worstPropVals.add(ax.c.propMaxVal());

    // Filled only after every stage task has finished, from the closures each task returns.
    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();

    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> stageFuts = Utils.newLinkedList();
    for (int pass = 0; pass < 1; pass++) {

      // Bank counts are strided from 1 up to the largest bound that ax.bcl allows.
      final BankCountStrider nStrider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
      final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());

      for (final BankCount n : nStrides.rv()) {

        // p, the tag bits for bank count n, becomes the width of the type3 parts.
        final Bits p = AlgoUtils.TAG_BITS(n);
        final NumBanks numBanks = new NumBanks(new BankCount[] {n});
        // A bank count the limit rejects is skipped and recorded as BCL_NEVER_SATISFIED; no stage
        // task is submitted for it.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Each stage task returns closures, not macros, so that the costly part lookups and cross
        // products are spread evenly over the threads afterwards.
        stageFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
              
              @Override 
              public RV<List<Utils.fn1<Void, Integer>>> call() {
                
                final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
        
                final Diag diag = Diag.NEW_EMPTY();
                
                // Word splits are strided for each bank count. The widest split, ws.max(), sizes
                // the type2 and type3 macros further down.
                final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
                final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
                diag._addAll(wsStrides.diag());

                for (final WordsArray ws : wsStrides.rv()) {

                  // type2 and type3 parts must hold wP words, the widest split in ws.
                  final Words wP = ws.max();

                  // The base width of the bit strider is b plus the check bits of the first error
                  // scheme that ax.ecc reports, in the order ECC, HEC, QEC, OEC, then parity,
                  // which adds a single bit; with none of them it is b alone.
                  final BitsStrider bPStrider = 
                    new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                    : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                    : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                    : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                    : ax.ecc.hasParity() ? b.getValue()+1
                                    : b.getValue());
                  final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
                  diag._addAll(bPStrides.diag());
                  for (final Bits bP : bPStrides.rv()) {

                    // Gate count = 1.6*(1535.1794 + 36.50803*n + 60.721119*bP + 1.21992*n*bP +
                    // 0.061526589*bP*f) + 2000*(bP - b), with n, bP and f taken through
                    // AlgoUtils.D. Each bit that bP adds beyond b costs a further 2000, so bP =
                    // b+1 adds 2000 to the result at bP = b.
                    final Double gateCount =                            
                      ArithUtils.add(ArithUtils.mult(Double.valueOf(1.6), ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794), 
                                                         ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))), 
                                                     ArithUtils.mult(Double.valueOf(60.721119),  AlgoUtils.D(bP))), 
                                                 ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992),   AlgoUtils.D(n)),  AlgoUtils.D(bP))), 
                                             ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(bP)), AlgoUtils.D(f)))), 
                          ArithUtils.mult(Double.valueOf(2000.), ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b))));        

                    // The closure captures this stride's n, ws, wP, bP, p and gate count, and it
                    // is run later on whichever thread index it is dealt to.
                    closures.add(
                                 new Utils.fn1<Void, Integer>() {

                                   @Override
                                   public Void invoke(Integer threadIdx) {

                                     
                                     // Only this thread's entries are used, so the closure needs
                                     // no locking on the shared lists.
                                     final HashMap<Latency, Aggregator<MM_1R2W_A64>> aggr = aggrs.get(threadIdx);
                                     final Diag diag = diags.get(threadIdx);
                                     // The worst value is read once, at the start of the closure,
                                     // and used for all three pruning steps.
                                     Object worstPropVal = worstPropVals.get(threadIdx);
                                     
                                 // Starts at the cost function's zero value. It is passed into
                                 // each pruning call and replaced by that call's second result, so
                                 // type2 and type3 pruning see the value carried over from the
                                 // earlier types.
                                 Object bPVTNow      = ax.c.propZeroVal();

                                 // The stride summary is built only when debug logging is on;
                                 // otherwise trace messages show an empty summary.
                                 String stride = "";
                                 if (debug) {
                                   stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks,
                                                      gateCount).toString();
                                   L.debug("Generating one stride for params: " + stride);
                                 }

                                 final int type1_n = 1;
                                 HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                 if (type1_n != 0) {
                                   // type1 is requested as macro arrays over the word split ws and
                                   // width bP, in the roles MM_1R2W_A64.type1_roles.
                                   final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
                                     A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R2W_A64.type1_roles));
                                   
                                   type1_s = rv.rv();

                                   // With efopt, the pruning may drop latency groups and updates
                                   // bPVTNow for the later steps.
                                   if (efopt) {
                                     final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = 
                                       removeWorserTypesNCalcBestPropVal(ax.c, 
                                                                         bPVTNow, worstPropVal, type1_s, type1_n);
                                     type1_s   = p1.first();
                                     bPVTNow   = p1.second();
                                   }
                                   diag._addAll(rv.diag());
                                 }
                                 else {

                                   final List<MacroArray<MacroLike>> l = Utils.newArrList(1);
                                   l.add(null);
                                   type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), l);
                                 }
                                 // Returning here skips the type2 and type3 lookups for this
                                 // stride.
                                 if (type1_s.size() == 0) {
                                   if (trace)
                                     L.trace("Constructed 0 new macros for stride " + stride);
                                   return null;
                                 }
                                 if (trace)
                                   L.trace("Constructed type1_s " + type1_s.size());

                                 final int type2_n = 2;
                                 HashMap<Latency, List<MacroLike>> type2_s = null;
                                 if (type2_n != 0) {
                                   final RV<HashMap<Latency, List<MacroLike>>> rv = 
                                     A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R2W_A64.type2_roles));
                                   type2_s = rv.rv();

                                   if (efopt) {
                                     final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = 
                                       removeWorserTypesNCalcBestPropVal(ax.c, 
                                                                         bPVTNow, worstPropVal, type2_s, type2_n);
                                     type2_s   = p1.first();
                                     bPVTNow   = p1.second();
                                   }
                                   diag._addAll(rv.diag());
                                 }
                                 else {

                                   final List<MacroLike> l = Utils.newArrList(1);
                                   l.add(null);
                                   type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                                 }
                                 if (type2_s.size() == 0) {
                                   if (trace)
                                     L.trace("Constructed 0 new macros for stride " + stride);
                                   return null;
                                 }
                                 if (trace)
                                   L.trace("Constructed type2_s " + type2_s.size());


                                 final int type3_n = 2;
                                 HashMap<Latency, List<MacroLike>> type3_s = null;
                                 if (type3_n != 0) {
                                   // type3 parts are only p bits wide, the tag bits for n, while
                                   // type2 parts are bP bits wide.
                                   final RV<HashMap<Latency, List<MacroLike>>> rv = 
                                     A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R2W_A64.type3_roles));
                                   type3_s = rv.rv();

                                   if (efopt) {
                                     final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = 
                                       removeWorserTypesNCalcBestPropVal(ax.c, 
                                                                         bPVTNow, worstPropVal, type3_s, type3_n);
                                     type3_s   = p1.first();
                                     bPVTNow   = p1.second();
                                   }
                                   diag._addAll(rv.diag());
                                 }
                                 else {

                                   final List<MacroLike> l = Utils.newArrList(1);
                                   l.add(null);
                                   type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
                                 }
                                 // Any stride that yields no type3 macros ends here with no result,
                                 // so none of the type1 or type2 candidates already found are
                                 // kept.
                                 if (type3_s.size() == 0) {
                                   if (trace)
                                     L.trace("Constructed 0 new macros for stride " + stride);
                                   return null;
                                 }
                                 if (trace)
                                   L.trace("Constructed type3_s " + type3_s.size());

                                 // Every combination of one type1 array, one type2 part and one
                                 // type3 part across all latency groups becomes one candidate. For
                                 // example, 2 type1 arrays, 3 type2 parts and 4 type3 parts give
                                 // 24 candidates.
                                 for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                                   for (final MacroArray<MacroLike> type1 : type1_l) {
                                     for (final List<MacroLike> type2_l : type2_s.values()) {
                                       for (final MacroLike type2 : type2_l) {
                                         for (final List<MacroLike> type3_l : type3_s.values()) {
                                           for (final MacroLike type3 : type3_l) {

                                             // Each candidate also gets the per-type counts of 1,
                                             // 2 and 2 and the stride's gate count.
                                             final MM_1R2W_A64 m = new MM_1R2W_A64(algoRunner,
                                                                                 ax,
                                                                                 f,
                                                                                 w,
                                                                                 b,
                                                                                 n,
                                                                                 ws,
                                                                                 bP,
                                                                                 p,
                                                                                 wP,
                                                                                 numBanks,
                                                                                 gateCount,
                                                                                 type1, type1_n, type2,
                                                                                 type2_n, type3, type3_n);

                                             // The candidate goes only into this thread's
                                             // aggregators, with this thread's worst value.
                                             addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
                                           }
                                         }
                                       }
                                     }
                                   }
                                 }
                                 // Closures produce no value; their results reach the caller only
                                 // through the thread-local aggregators and diags.
                                 return null;
                               }
                               });
                  }
                }
                // The stage's diagnostics from strider setup travel with its closures and are
                // merged on the calling thread.
                return RV.of(closures, diag);
              }
            }));
      }
    }
    
    // The stage futures are waited on in submission order. A failed stage surfaces as an
    // ExecutionException from get, which the outer method propagates.
    Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = stageFuts.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      // Both calls to get return the already completed result, so the task does not run twice.
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }
    
    // Round-robin distribute the closures over the threads
    final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    // Closures are dealt round-robin: with nt = 3 and 7 closures, thread 0 runs closures 0, 3 and
    // 6, thread 1 runs 1 and 4, and thread 2 runs 2 and 5.
    int k = 0;
    for (int i = 0; i < nt; i++) 
      lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    for (Utils.fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    
    final List<Future<Void>> threadFuts = Utils.newLinkedList();
    for (int i = 0; i < nt; i++) {

      // tidx fixes which set of thread-local entries this task's closures use; the executor thread
      // that runs the task plays no part.
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      
      // Each task runs its closures one after another, so one thread index never has two closures
      // running at once.
      threadFuts.add(es.submit(new Callable<Void>(){
          public Void call() {
            for (Utils.fn1<Void,Integer> c : cs)
              c.invoke(tidx);
            return null; 
          }
        }));    
    }

    // Collect the threads

    final Iterator<Future<Void>> threadIter = threadFuts.iterator();
    while (threadIter.hasNext()) {
      final Future<Void> fut = threadIter.next();
      threadIter.remove();
      // Joining every worker makes their thread-local writes visible here, and rethrows a failure
      // from any closure.
      fut.get();
    }

    // Aggregate all the thread local variables

    for (final HashMap<Latency, Aggregator<MM_1R2W_A64>> a : aggrs)
      addToAggr(ax, aggr, a);
    
    // The per-thread aggregators were merged into aggr just above, and the per-thread diags follow
    // here; both steps run only after every worker has been joined.
    for (final Diag d : diags)
      diag._addAll(d);

    // The merged aggregators and diagnostics are turned into the map from latency to macro list
    // that the cache stores.
    return aggrsToRes(aggr, diag);
  }
}
