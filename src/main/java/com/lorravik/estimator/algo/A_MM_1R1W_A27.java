/*
 * Builds and caches candidate MM_1R1W_A27 macros for an AlgoContext by striding over bank counts,
 * per-bank word arrays and padded bit widths, and pairing each stride with macros from the
 * A_CM_1RW and A_CM_1R1W algorithms. getMacros checks the runner's permission, then asks the
 * cache, whose loader applies the mode's AlgoConfig and runs the generator on a fresh thread pool.
 * Generation has two phases: one pool task per bank count enumerates the inner strides and returns
 * a closure for each, then the closures are dealt round-robin to nt tasks that each fill their own
 * aggregator, diag and worst property value by thread index. The per-thread results are merged
 * into one latency-keyed result at the end.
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

public final class A_MM_1R1W_A27 extends AlgoBase<MM_1R1W_A27> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A27.class);
  /**
   * Both flags are read once when the class loads, so a later change of log level does not switch
   * the debug summaries or trace messages on or off.
   */
  private static final boolean trace = L.isTraceEnabled();  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the whole AlgoContext; a loaded result, including an empty filtered one, is kept and
   * returned for equal contexts without regenerating.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A27>>>> mem;

   private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE; private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE; 

  /**
   * Without a runner the cache and both dependency instances stay null.
   */
  public A_MM_1R1W_A27() {
    super();
    this.mem = null;

     this.A_CM_1RW_INSTANCE = null; this.A_CM_1R1W_INSTANCE = null; 

  }

  public A_MM_1R1W_A27(AlgoRunner algoRunner) {
    super(algoRunner);

    this.mem = this.algoRunner.newCache("A_MM_1R1W_A27", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A27>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_1R1W_A27>>> load(AlgoContext ax) {
          // With no AlgoConfig for the mode the context is used as given; a rejected context
          // yields an empty map tagged ALGO_CONFIG_FILTERED, which is cached like any other
          // result.
          final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<Latency, List<MM_1R1W_A27>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            // Generation sees the merged context, while the cache entry stays keyed by the context
            // that was requested.
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
      }
    });

     // Looked up once by name; these are the dependencies listed in algoProps and supply the type1
     // and type2 parts of every candidate.
     this.A_CM_1RW_INSTANCE = (AlgoBase)algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW"); this.A_CM_1R1W_INSTANCE = (AlgoBase)algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W"); 

  }

  @Override
  protected AlgoProps algoProps() {
    // Declares a 1R1W port capability with tag RL, using A_CM_1RW as the BASE-role 1RW type and
    // A_CM_1R1W as the UNDEFINED-role 1R1W type.
    String name = "A_MM_1R1W_A27";
     { PortCapability pc = PortCapability.portCap("1R1W");List<String> tags = Utils.<String> arrList("RL"); List<String> deps = Utils.<String>arrList("A_CM_1RW", "A_CM_1R1W"); List<TypeProps> typeProps = Utils.<TypeProps>arrList(new TypeProps("1RW", new Roles("BASE")),new TypeProps("1R1W", new Roles("UNDEFINED"))); return new AlgoProps(name, pc, true, tags, deps, typeProps); } 

  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1W_A27>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so a refused context returns an empty map with
    // the refusal diag and is not cached; loader exceptions surface through getUnchecked as
    // Guava's unchecked wrappers.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1R1W_A27>>(), allowed);

    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1R1W_A27>>> genMacrosByStriding(final AlgoContext ax) {

    // Each generation gets its own pool and thread count nt, handed to shutdownPool in the finally
    // block whether generation succeeds or throws; checked exceptions, including those from
    // Future.get, are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_1R1W_A27>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Closures built here index the per-thread lists with tidx, so they may only be invoked with 0
   * <= tidx < nt on the pool passed in.
   */
  private RV<HashMap<Latency, List<MM_1R1W_A27>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {

     final Frequency f = ax.f; final Words w = ax.w; final Bits b = ax.b;

    final boolean efopt = ax.efopt;
    final Utils.fn1<Object, MM_1R1W_A27> propFn = ax.c.getPropFn((MM_1R1W_A27)null, true); // Pass in null and get the property handler per class

    HashMap<Latency, Aggregator<MM_1R1W_A27>> aggr = Utils.<Latency, Aggregator<MM_1R1W_A27>> newHashMap();
    Diag diag = Diag.NEW_EMPTY();
     // One slot per thread: an empty aggregator map, an empty diag and a worst property value
     // starting at propMaxVal; phase-two task i is the only one that touches slot i.
     final List<HashMap<Latency, Aggregator<MM_1R1W_A27>>> aggrs = Utils.newArrList(nt); for (int i = 0; i < nt; i++) { aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A27>>());} final List<Diag> diags = Utils.newArrList(nt); for (int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY());} final List<Object> worstPropVals = Utils.newArrList(nt); for (int i = 0; i < nt; i++) { worstPropVals.add(ax.c.propMaxVal());} 

    final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = Utils.<Future<RV<List<fn1<Void, Integer>>>>>newLinkedList();

    // This loop runs exactly once, with ptypefa = 0.
    for (int ptypefa = 0; ptypefa < 1; ptypefa++) {

      {{ // n
      		// Bank counts are strided from 1 up to the limit's max(0); counts the limit does not
      		// accept are skipped with BCL_NEVER_SATISFIED.
      		BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
					RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
					diag._addAll(nStrides.diag());
					for (final BankCount n : nStrides.rv()) {
		  			// p and gateCount depend only on n, b and f, so they are computed once per
		  			// bank count and shared by its closures. gateCount = 1.3 × (1535.1794 +
		  			// 36.50803·n + 60.721119·b + 1.21992·n·b + 0.061526589·b·f); for n = 2, b = 32
		  			// and D(f) = 1000 that is 1.3 × 5598.197 ≈ 7277.66.
		  			final Bits p = AlgoUtils.TAG_BITS(ArithUtils.add(n, 512)); final NumBanks numBanks = new NumBanks(n); if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;} final Double gateCount = ArithUtils.mult(Double.valueOf(1.3), ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794), ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))), ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f)))); 
			  		// The task only builds closures and does not run them, so no per-thread slot
			  		// is touched in this phase.
			  		rvFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {  
				  		public RV<List<fn1<Void, Integer>>> call() {
								List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
								Diag diag = Diag.NEW_EMPTY();
		
		      	    {{ // ws
		      	    		// Word arrays are strided for this n, the target words w and ax.bnkt;
		      	    		// wP, the largest entry, sizes the type2 macro.
		      	    		WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
		      	    		RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().getAllStrides(wsStrider);
		      	    		diag._addAll(wsStrides.diag());
		      	    		for (final WordsArray ws : wsStrides.rv()) {	
		      	    			final Words wP = ws.max(); 
													// The bit strider starts from b plus the check bits
													// of the first scheme found in the order ECC, HEC,
													// QEC, OEC, parity; parity adds one bit, so b = 32
													// with parity starts at 33, and with none of them it
													// starts at b.
													BitsStrider bPStrider = 
													new BitsStrider(
													ax.ecc.hasECC() ? 
														ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() 
													: ax.ecc.hasHEC() ? 
														ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() 
													: ax.ecc.hasQEC() ? 
														ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() 
													: ax.ecc.hasOEC() ? 
														ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() 
													 : ax.ecc.hasParity() ? b.getValue() + 1 
													: b.getValue() 
												); 
												RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
												diag._addAll(bPStrides.diag());
												for (final Bits bP : bPStrides.rv()) {
										       // One closure per (ws, bP) pair; it captures n, p,
										       // gateCount and the stride values and writes only to
										       // the slot of the thread index it is invoked with.
										       closures.add(new fn1<Void, Integer>() {
										       	public Void invoke(Integer tidx) {
									             HashMap<Latency, Aggregator<MM_1R1W_A27>> aggr = aggrs.get(tidx);
									             Diag diag = diags.get(tidx);
									             Object worstPropVal = worstPropVals.get(tidx);
									             // bPVTNow starts at the property's zero and is
									             // threaded through both pruning calls, so the type2
									             // pruning sees the value returned by the type1
									             // pruning.
									             Object bPVTNow = ax.c.propZeroVal();
			  
			  													String stride = "";
																	// The summary is built only under debug; otherwise
																	// the trace messages below print an empty stride.
																	if (debug) {
																		stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
																		L.debug("Generating one stride for params: " + stride);
																	}
			
															 
																
																int type1_n = 1; HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
																if (type1_n != 0) {
																	// type1 is an array of A_CM_1RW macros sized by ws
																	// and bP, in the roles MM_1R1W_A27.type1_roles.
																	RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv1 = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1W_A27.type1_roles));
											             type1_s = rv1.rv();
											             // With efopt the pruning result replaces both the
											             // map and bPVTNow; without it every returned macro
											             // array is kept.
											             if (efopt) {
										             		Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
							    		    			type1_s = p1.first(); bPVTNow = p1.second();
										             }							
																	diag._addAll(rv1.diag());
																} else {
												          List<MacroArray<MacroLike>> l1 = Utils.<MacroArray<MacroLike>>newArrList(1);
					      	                    l1.add(null);
							  					          type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.<Latency>asList(Latency.ZERO), l1);
																}
			  
														    
						             					  // If either part has no candidates no pairing
						             					  // exists, so the closure ends without adding
						             					  // anything.
						             					  if (type1_s.size() == 0) {
							             					  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
							             					  return null;
						           					 	  } 
						   	                  if (trace) L.trace("Constructed type1_s " + type1_s.size());
			
						   	                  
						   	                  
						   	                  
						   	                  int type2_n = 2; HashMap<Latency, List<MacroLike>> type2_s = null;
																if (type2_n != 0) {
																	
																	// type2 is a single A_CM_1R1W macro of wP words and
																	// bP + p bits in type2_roles; type2_n = 2 is passed
																	// to pruning and to each candidate.
																	RV<HashMap<Latency, List<MacroLike>>> rv2 = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, ArithUtils.add(bP, p), MM_1R1W_A27.type2_roles));
											             type2_s = rv2.rv();
											             if (efopt) {
										             		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
							    		    			type2_s = p1.first(); bPVTNow = p1.second();
										             }
																	diag._addAll(rv2.diag());
																} else {
												          List<MacroLike> l2 = Utils.<MacroLike>newArrList(1);
					      	                    l2.add(null);
							  					          type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l2);
																}
			 		   	                  
						           					  if (type2_s.size() == 0) {
						           					  	if (trace) L.trace("Constructed 0 new macros for stride " + stride);
						           					  	return null;
						           					  } 
						   	                  if (trace) L.trace("Constructed type2_s " + type2_s.size());
			  
					                		// Every type1 array is paired with every type2 macro
					                		// across all latency keys, so 2 type1 and 3 type2
					                		// candidates give 6 macros.
					                		for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) for (MacroArray<MacroLike> type1 : type1_l) 
					                		for (List<MacroLike> type2_l : type2_s.values()) for (MacroLike type2 : type2_l) 
					                		{	          	                  
					          	          MM_1R1W_A27 m = new MM_1R1W_A27(algoRunner, ax,
					            							f, w, b,
					            							n,
					            							ws,
					            							bP,
					            							p,
					            							wP,
					            							numBanks,
					            							gateCount,
					            							type1, type1_n, type2, type2_n
					            						);             						
					          	          
					          	          
					         	            // Candidates go into this thread's aggregator, with
					         	            // propFn and the per-thread worst values passed along.
					         	            addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
					         	 
					         	          
							                }
			
									       	  	return null;
									     
								     }});
				      	    }}


		      	    }}
				
					   	return RV.of(closures, diag);
		
								     
				    }}
					));
	    	}}

    	}}	

			// Futures are awaited in submission order and dropped once read; get rethrows a failed
			// task's error, which ends generation.
			Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFuts.iterator();
		  while (iter.hasNext()) {
		  	Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
		    iter.remove();
		    closures.addAll(fut.get().rv());
		    diag._addAll(fut.get().diag());
		  }
			
			List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt); 
			int k = 0;
			for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
			// Round-robin split: with nt = 3 and 7 closures, list 0 gets closures 0, 3, 6, list 1
			// gets 1, 4 and list 2 gets 2, 5.
			for (fn1<Void, Integer> c : closures) {
				lClosures.get(k).add(c);
				k = (k +1)%nt; 
			}
		 
			List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
			for(int i = 0; i < nt; i++) {
				final int tidx = i; final List<fn1<Void, Integer>> cs = lClosures.get(i);
				
				// One task per thread index runs its list in order, so each per-thread slot is
				// written by one task only.
				futs.add(es.submit(new Callable<Void>() {  
					public Void call() {
						for(fn1<Void, Integer> c : cs) c.invoke(tidx);
						return null;
					}
				}));
			}
			
			
			// All phase-two tasks must finish before the per-thread maps are read below; a failure
			// is rethrown here.
			Iterator<Future<Void>> iter1 = futs.iterator();
		  while (iter1.hasNext()) {
		  	Future<Void> fut = iter1.next();
		    iter1.remove();
		    fut.get();
		  }	
		  
			// Merges the per-thread maps and diags into the shared ones before aggrsToRes builds
			// the latency-keyed result.
			for(HashMap<Latency, Aggregator<MM_1R1W_A27>> aggrMap : aggrs) addToAggr(ax, aggr, aggrMap);
			for(Diag d : diags) diag._addAll(d);
			
			return aggrsToRes(aggr, diag);
   }
}
