/*
 * Builds every candidate MM_2R2Wg_A253 macro for one request by striding over bank counts, word
 * arrays per bank and per-macro bit widths. Each combination pairs data arrays from the A_CM_1RW
 * algorithm with tag macros from the A_CM_1R1W algorithm, and keeps the results in aggregators
 * keyed by latency. The work runs in two phases on a thread pool. In the first phase, one task per
 * bank count turns its strides into closures. In the second phase, those closures run round-robin
 * on per-thread slots, and the per-thread results are merged only after every closure has
 * finished.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.TAG_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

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

public final class A_MM_2R2Wg_A253 extends AlgoBase<MM_2R2Wg_A253> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2Wg_A253.class);
  /**
   * Both flags are read once when the class loads, so a log level changed later does not alter
   * which debug or trace output is built.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Maps an AlgoContext to its latency-to-macro result; the loader applies the mode config filter
   * before striding.
   */
  private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2R2Wg_A253>>>> mem;

  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
    
  /**
   * Leaves the cache and both dependency instances null, so getMacros and striding need the
   * AlgoRunner constructor.
   */
  public A_MM_2R2Wg_A253() {
    mem = null;
    A_CM_1RW_INSTANCE = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public A_MM_2R2Wg_A253(AlgoRunner algoRunner) {
    super(algoRunner);
    mem = this.algoRunner.newCache("A_MM_2R2Wg_A253", 
				   /*algo caching enabled*/false,
				   new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R2Wg_A253>>>>() {
	@Override
	public RV<HashMap<Latency,List<MM_2R2Wg_A253>>> load(AlgoContext ax) {
	  // When no config exists for this mode, algorithm and read depth, the context goes to
	  // striding unchanged.
	  AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
	  if (ac != null) {
	    // A context that the config rejects yields an empty map carrying ALGO_CONFIG_FILTERED
	    // rather than an exception.
	    if (!ac.algoContextOk(ax)) {
	      return RV.of(new HashMap<Latency,List<MM_2R2Wg_A253>>(), 
                           Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
	    }
	    ax = ac.mergedAlgoContext(ax);
	  }
	  return genMacrosByStriding(ax);
	}
      });

    // These names match the deps in algoProps; the striding closures call both instances.
    A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R2Wg_A253";
    PortCapability pc = PortCapability.portCap("2R2Wg");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_1RW","A_CM_1R1W");
    // The data arrays come from the 1RW type and the tag macros from the 1R1W type.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW",new Roles("BASE")),
					      new TypeProps("1R1W",new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, /*isCalculationAlgo*/true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency,List<MM_2R2Wg_A253>>> getMacros(AlgoContext ax) {
    // Any diagnostic from the runner means the request is not allowed, and it is returned with an
    // empty map instead of reaching the cache.
    Diag allowed = algoRunner.isAllowed(ax, this); 
  
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency,List<MM_2R2Wg_A253>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  /**
   * Each call creates its own pool and shuts it down in finally, even when striding throws.
   * Checked exceptions are rethrown wrapped by Throwables.propagate.
   */
  private RV<HashMap<Latency,List<MM_2R2Wg_A253>>> genMacrosByStriding(final AlgoContext ax) {
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int threadCount = pair.second();
    try {
      RV<HashMap<Latency,List<MM_2R2Wg_A253>>> ret = genMacrosByStriding(ax, es, threadCount);
      return ret;
    }
    catch (Exception e) {
      throw Throwables.propagate(e);
    }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }


  /***************************************************
   *
   * The argument must represent exactly 1 type of macro this
   * algo can construct.  Return a map from all possible latencies to
   * all possible macros with those latencies.
   *
   ***************************************************/
  private RV<HashMap<Latency,List<MM_2R2Wg_A253>>> 
    genMacrosByStriding(final AlgoContext ax, final ExecutorService executor, final int threadCount)
      throws Exception 
  {
    final Frequency freq = ax.f;
    final Words words = ax.w;
    final Bits bits = ax.b;
    final boolean efopt = ax.efopt; //early filter

    // propFn gives each macro the property value that addToAggr uses to rank it.
    final fn1<Object, MM_2R2Wg_A253> propFn = ax.c.getPropFn((MM_2R2Wg_A253) null, true);

    // This is the merged result, and it is filled only after all worker closures have completed.
    final HashMap<Latency,Aggregator<MM_2R2Wg_A253>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // Thread-local memory 
    final List<HashMap<Latency,Aggregator<MM_2R2Wg_A253>>> aggrs = Utils.newArrList(threadCount);
    // Slot i of aggrs, diags and worstPropVals belongs to the closures run with thread index i, so
    // no slot is shared between concurrently running callables.
    for (int i = 0; i < threadCount; i++) { aggrs.add(new HashMap<Latency,Aggregator<MM_2R2Wg_A253>>()); }
    final List<Diag> diags = Utils.newArrList(threadCount);
    for (int i = 0; i < threadCount; i++) { diags.add(Diag.NEW_EMPTY()); }
    final List<Object> worstPropVals = Utils.newArrList(threadCount);
    // Each thread's worst property value starts at the maximum value, so early filtering discards
    // nothing at first.
    for (int i = 0; i < threadCount; i++) { worstPropVals.add(ax.c.propMaxVal()); }

    // Executor-related memory
    final List<fn1<Void,Integer>> closures = Utils.newArrList();
    // A linked list, so that removing each future while draining stays cheap.
    final List<Future<RV<List<fn1<Void,Integer>>>>> futs = Utils.newLinkedList();

    {
      //Stride on Top-level (P) hierarchy -- r/w ports
      for (int pass_p = 0; pass_p < 1; pass_p++) {
//#P (banks)
        final BankCountStrider bankStrider = new BankCountStrider(/*min banks*/1,ax.bcl.max(0));  

        // Bank counts range from 1 up to the first maximum of the bank-count limit; each accepted
        // count becomes one phase-one task.
        final RV<List<BankCount>> bankStrides = algoRunner.getStriderFactory().getAllStrides(bankStrider);
        diag._addAll(bankStrides.diag());

	for (final BankCount bankCount : bankStrides.rv()) {
	  final Bits tagBits = TAG_BITS(bankCount);
          final NumBanks numBanks = new NumBanks(bankCount);

          // Rejected bank counts are skipped with BCL_NEVER_SATISFIED. This runs on the calling
          // thread, so adding to the shared diag is sequential.
          if (!ax.bcl.accepts(numBanks)) {
	    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
          }
          
          // E = 1.3 * (1535.1794 + 36.50803 * #P + 60.721119 * B + 1.21992
          // * #P * B + 0.061526589 * B * F)
          final Double gateCount = mult(1.3,
              add(
                  add(
                      add(add(1535.1794, mult(36.50803, D(bankCount))),
                          mult(60.721119, D(bits))),
                      mult(mult(1.21992, D(bankCount)), D(bits))),
                  mult(mult(0.061526589, D(bits)), D(freq))));

          // Populate work queue with closures
          futs.add(executor.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
            // gateCount is computed once per bank count, before submission, from the formula
            // above. For example, with D giving bankCount 2, bits 32 and freq 1000: 1535.1794 +
            // 73.016 + 1943.076 + 78.075 + 1968.851 = 5598.197, times 1.3 is about 7277.66.
            @Override
            public RV<List<fn1<Void,Integer>>> call() {
	      // Phase-one tasks only build closures and collect diagnostics. No macro is generated
	      // here, because the thread slot index is not known until phase two.
	      final List<fn1<Void,Integer>> localClosures = Utils.newArrList();
	      final Diag localDiag = Diag.NEW_EMPTY();

	      final WordsArrayStrider wordsArrayStrider = new WordsArrayStrider(bankCount,words,ax.bnkt);
	      final RV<List<WordsArray>> wordsArrayStrides = algoRunner.getStriderFactory().getAllStrides(wordsArrayStrider);
	      localDiag._addAll(wordsArrayStrides.diag());

//#WPERP (words/(banks*ports)) (data array)
	      // the max is used in other passes in generating all configurations
	      for (final WordsArray wordsArray : wordsArrayStrides.rv()) { 
		// The largest word count in the array sizes the tag macro for every bitsP stride of this
		// array.
		final Words wordsMax = wordsArray.max();
                
		//#WPERP_A (words/#port);  type-1 (data)
//BEGIN #BITS (per macro)
		final BitsStrider bitsPStrider = new BitsStrider(
                    (ax.ecc.hasECC() ? ArithUtils.add(bits,AlgoUtils.ECC_BITS(bits)).getValue() :
                     ax.ecc.hasHEC() ? ArithUtils.add(bits, AlgoUtils.HEC_BITS(bits)).getValue() :
                     ax.ecc.hasQEC() ? ArithUtils.add(bits, AlgoUtils.QEC_BITS(bits)).getValue() :
                     ax.ecc.hasOEC() ? ArithUtils.add(bits, AlgoUtils.OEC_BITS(bits)).getValue() :
                     ax.ecc.hasParity() ? bits.getValue()+1 : bits.getValue()
                     ));
		// The bit bound is the data bits plus the check bits of the first enabled scheme, tested
		// in the order ECC, HEC, QEC, OEC, then parity. For example, 32 bits with parity only
		// gives a bound of 33.
		final RV<List<Bits>> bitsPStrides = algoRunner.getStriderFactory().getAllStrides(bitsPStrider);
		localDiag._addAll(bitsPStrides.diag());

		// Each bit width adds one closure, so the closure count equals the total number of bank,
		// word-array and bit-width combinations.
		for (final Bits bitsP : bitsPStrides.rv()) {
                  fn1<Void,Integer> ident = new fn1<Void,Integer>() {
                    @Override
                    public Void invoke(Integer threadIdx) {
		      // These are the slots for the calling thread index, which phase two passes in; the
		      // closure writes only to them.
		      HashMap<Latency,Aggregator<MM_2R2Wg_A253>> threadAggr = aggrs.get(threadIdx);
		      Diag threadDiag = diags.get(threadIdx);
		      Object worstPropVal = worstPropVals.get(threadIdx);
		      // bestPropVal starts at the zero value and is carried from the data pruning into the
		      // tag pruning.
		      Object bestPropVal = ax.c.propZeroVal();

		      String stride = "";
		      if (debug) {
			stride = Utils.summaries(freq,words,bits,bankCount,wordsArray,bitsP,tagBits,
                                                 wordsMax,numBanks,gateCount).toString();
			L.debug("Generating one stride for params: " + stride);
		      }

		      //type-1
		      int type1_n = 1;
		      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;

		      if (type1_n != 0) {
			// Data arrays come keyed by a list of latencies, built for this word array and the
			// ECC-widened bitsP.
			RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
			  A_MM_2R2Wg_A253.this.A_CM_1RW_INSTANCE.getMacroArrays(
                              ax.assocFWB_A_CM(freq, wordsArray, bitsP, MM_2R2Wg_A253.type1_roles));
			type1_s = rv.rv();

			// With early filtering on, the pruning uses this thread's current worst value and
			// returns the surviving map together with an updated best value.
			if (efopt) {
			  Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>,Object> pair = 
			    A_MM_2R2Wg_A253.this.removeWorserTypesNCalcBestPropVal(ax.c,bestPropVal,worstPropVal,type1_s,type1_n);
			  type1_s = pair.first();
			  bestPropVal = pair.second();
			}

			threadDiag._addAll(rv.diag());
		      }
		      else {
			// don't generate
			List<MacroArray<MacroLike>> list = Utils.newArrList(1);
			list.add(null);
			type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),list);
		      }
                      
		      // An empty data map ends this combination without touching the aggregator, since the
		      // cross product below would be empty.
		      if (type1_s.size() == 0) {
			if (trace) L.trace("Constructed 0 new macros for stride "+stride);
			return null;
		      }
		      if (trace) L.trace("Constructed type1_s "+type1_s.size());

		      //#WPERP_B (words/#port);  type-2 (tag)
		      int type2_n = 4;
		      HashMap<Latency, List<MacroLike>> type2_s = null;

		      // Tag macros are sized to wordsMax words and bitsP plus tagBits bits; type2_n is
		      // passed to both the pruning and the macro constructor.
		      if (type2_n != 0) {
			RV<HashMap<Latency, List<MacroLike>>> rv = 
			  A_MM_2R2Wg_A253.this.A_CM_1R1W_INSTANCE.getMacros(
                              ax.assocFWB_A_CM(freq, wordsMax, ArithUtils.add(bitsP,tagBits), MM_2R2Wg_A253.type2_roles));
			type2_s = rv.rv();

			if (efopt) {
			  Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> pair = 
			    A_MM_2R2Wg_A253.this.removeWorserTypesNCalcBestPropVal(ax.c,bestPropVal,worstPropVal,type2_s,type2_n);
			  type2_s = pair.first();
			  bestPropVal = pair.second();
			}

			threadDiag._addAll(rv.diag());
		      }
		      else { // don't generate
			List<MacroLike> list = Utils.newArrList(1);
			list.add(null);
			type2_s = Utils.hashMap(Latency.ZERO,list);
		      }
                    
		      // An empty tag map also ends the combination with no macros added.
		      if (type2_s.size() == 0) {
			if (trace) L.trace("Constructed 0 new macros for stride "+stride);
			return null;
		      }
		      if (trace) L.trace("Constructed type2_s "+type2_s.size());

		      // populate the aggregator
		      for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
			// Every data array is paired with every tag macro across all latencies, so 3 data
			// candidates and 5 tag candidates give 15 macros.
			for (MacroArray<MacroLike> type1 : type1_l) {
			  for (List<MacroLike> type2_l : type2_s.values()) {
			    for (MacroLike type2 : type2_l) {

			      final MM_2R2Wg_A253 macro = 
				new MM_2R2Wg_A253(A_MM_2R2Wg_A253.this.algoRunner,
                                    ax, freq, 
						  words, bits, 
						  bankCount, wordsArray, bitsP, tagBits, wordsMax, 
						  numBanks, gateCount, 
						  type1, type1_n, type2, type2_n);
			      // The macro goes into this thread's own map. addToAggr receives the whole
			      // worstPropVals list plus the index.
			      AlgoBase.addToAggr(ax, threadAggr, macro, propFn, worstPropVals, threadIdx);
                              
			    }
			  }
			}
		      }
                      return null;
                    }
                  };
                  localClosures.add(ident);
		}
	      }
	    return RV.of(localClosures,localDiag);
	  }
	  }));
	}
      }
    }

    // Collect all closures
    Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futs.iterator();
    // Each get blocks until that bank-count task finishes. A task failure surfaces here as
    // ExecutionException and reaches the wrapper above.
    while (iter.hasNext()) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    //
    // Assign closures to threads round-robin (this provides a reasonable
    // solution to load balancing).
    List<List<fn1<Void,Integer>>> perThreadClosures = Utils.newArrList(threadCount);
    {
      // With 7 closures and 3 threads, slot 0 gets closures 0, 3 and 6, slot 1 gets 1 and 4, and
      // slot 2 gets 2 and 5.
      int k = 0;
      for (int i = 0; i < threadCount; i++) { perThreadClosures.add(new ArrayList<fn1<Void,Integer>>()); }
      for (fn1<Void,Integer> c : closures) {
	perThreadClosures.get(k).add(c);
	k = (k+1) % threadCount;
      }
    }

    //
    // Submit the closures to process them
    //
    List<Future<Void>> runFutures = Utils.newLinkedList();
    // One callable per slot runs its closures in sequence with a fixed tidx, which gives each slot
    // a single writer.
    for (int i = 0; i < threadCount; i++) { 
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = perThreadClosures.get(i);
      runFutures.add(executor.submit(new Callable<Void>() {
	  @Override
	  public Void call() {
	    for (fn1<Void,Integer> c : cs) { 
	      c.invoke(tidx); // set user data to index of thread
	    }
	    return null;
	  }}));
    }

    //
    // Wait for processing to complete and collect results
    Iterator<Future<Void>> iterFutures = runFutures.iterator();
    // Every run future is awaited before merging, so the per-thread maps are no longer being
    // written when they are read.
    while (iterFutures.hasNext()) {
      Future<Void> fut = iterFutures.next();
      iterFutures.remove();
      fut.get();
    }

    // Per-thread aggregators are folded into the merged map in slot order.
    for (HashMap<Latency,Aggregator<MM_2R2Wg_A253>> aggrOne : aggrs) {
      addToAggr(ax, aggr, aggrOne);
    }

    // Phase-two diagnostics are appended after the bank and phase-one diagnostics already
    // collected.
    for (Diag diagOne : diags) {
      diag._addAll(diagOne);
    }

    //
    // Convert maps with aggregators into straightforward maps with arrays inside
    // and return
    return aggrsToRes(aggr,diag);
  }
}
