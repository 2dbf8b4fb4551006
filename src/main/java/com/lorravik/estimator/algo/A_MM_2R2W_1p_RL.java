/*
 * Generates candidate pseudo-2R2W multipump RL banks for an AlgoContext. It enumerates bank
 * counts, word splits and padded bit widths, then builds each bank from four sets of sub-macros
 * taken from the 1RW and 1R1W algorithms. Results are memoized per context in a loading cache,
 * whose loader applies any mode-specific AlgoConfig filter before generating. Generation runs in
 * two phases on a private thread pool. First, tasks per outer bank count enumerate strides and
 * return closures; then the closures are spread round-robin over nt workers, each writing only to
 * its own aggregator, diagnostic and worst-value slot, and these are merged at the end.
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
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

/*
* A pseudo-2R2W Multipump RL bank
*/

public final class A_MM_2R2W_1p_RL extends AlgoBase<MM_2R2W_1p_RL> {
	private static final Logger L =
		LoggerFactory.getLogger(A_MM_2R2W_1p_RL.class);
	
	// -----------------------------------
	// Class Vars
	// -----------------------------------
	
	private static final boolean trace = L.isTraceEnabled();
	/**
	 * Like trace, this is read once at class load, so a later change to the logger level has no
	 * effect here; when it is set, each closure builds a stride summary string for its debug log.
	 */
	private static final boolean debug = L.isDebugEnabled();
	
	/*
	 * memoized results per algo context
	 */
	
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_1p_RL>>>> mem;
	
	/**
	 * Sub-algorithms are resolved by name in the runner constructor. The 1RW one supplies the type
	 * 1 and type 2 arrays, and the 1R1W one supplies the type 3 and type 4 macros.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	
	// ----------------------------------------
	// Ctors
	// ----------------------------------------
	
	public A_MM_2R2W_1p_RL() {
		// The cache and both sub-algorithm references are left null, so generating macros needs an
		// instance built with the runner constructor.
		this.mem = null;
		this.A_CM_1RW_INSTANCE = null;
		this.A_CM_1R1W_INSTANCE = null;
	}
	
	public A_MM_2R2W_1p_RL(AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader runs for each distinct AlgoContext key, and later getMacros calls with an
		// equal context return the stored result.
		this.mem = this.algoRunner.newCache("A_MM_2R2W_1p_RL", false, 
		  new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_1p_RL>>>>() {
				@Override
				public RV<HashMap<Latency, List<MM_2R2W_1p_RL>>>
					load(AlgoContext ax) {
					// A mode config keyed by mode, a and rdepth can reject the context, which
					// gives an empty map tagged ALGO_CONFIG_FILTERED, or replace it with a merged
					// context. The result is still cached under the original key; with no config,
					// the context is used as given.
					AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
					if (ac != null) {
						if (!ac.algoContextOk(ax)) {
							return RV.of(new HashMap<Latency, List<MM_2R2W_1p_RL>>(), 
												Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
						}
						ax = ac.mergedAlgoContext(ax);
					}
					return A_MM_2R2W_1p_RL.this.genMacrosByStriding(ax);
				}
		});
		this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
    // There are two 1RW entries with role BASE and two 1R1W entries with role UNDEFINED, matching
    // the two 1RW-based and two 1R1W-based sub-macro types built per bank. The deps name the two
    // algorithms looked up in the constructor.
    String name = "A_MM_2R2W_1p_RL";
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
    List<TypeProps> typeProps = 
          Utils.arrList(new TypeProps("1RW", new Roles("BASE")),
        		new TypeProps("1RW", new Roles("BASE")),
        		new TypeProps("1R1W", new Roles("UNDEFINED")),
        		new TypeProps("1R1W", new Roles("UNDEFINED"))
        );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R2W_1p_RL>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so a disallowed context is never loaded or
    // cached and instead returns an empty map carrying the refusal diagnostics.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
        return RV.of(new HashMap<Latency, List<MM_2R2W_1p_RL>>(), allowed);
    }
	  // getUnchecked rethrows any loader failure as an unchecked exception.
	  return this.mem.getUnchecked(ax);
	}
	
	private RV<HashMap<Latency, List<MM_2R2W_1p_RL>>>
     genMacrosByStriding(AlgoContext ax) {
		// Each cache load gets its own pool. The second element of the pair is the worker count
		// nt, which sizes the per-worker slots below.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
	    ExecutorService es = pair.first();
	    int nt = pair.second();
	    try {
	      RV<HashMap<Latency, List<MM_2R2W_1p_RL>>> ret =
	        this.genMacrosByStriding(ax, es, nt);
	      return ret;
	    } catch(Exception e) {
	      // Checked exceptions, including an ExecutionException from a failed worker, are rethrown
	      // unchecked, and the finally block shuts the pool on both success and failure.
	      throw Throwables.propagate(e);
	    } finally {
	      AlgoRunnerUtils.shutdownPool(es);
	    }
	}
	
	private RV<HashMap<Latency, List<MM_2R2W_1p_RL>>>
     genMacrosByStriding
      (final AlgoContext ax, ExecutorService es, final int nt) throws Exception {
		
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;

		// When efopt is set, each sub-macro set is pruned by removeWorserTypesNCalcBestPropVal
		// before the cross product, which shrinks the number of banks built.
		final boolean efOpt = ax.efopt;

		/*
		 * aggregated result
		 */
		
    final Utils.fn1<Object, MM_2R2W_1p_RL> propFn = ax.c.getPropFn((MM_2R2W_1p_RL) null, true);
    // aggr receives results only after every worker finishes; until then, closures write to the
    // per-index slots below.
    HashMap<Latency, Aggregator<MM_2R2W_1p_RL>> aggr = Utils.newHashMap();
    Diag diag  = Diag.NEW_EMPTY();
    // There is one aggregator, diagnostic and worst-value slot per worker index, each worst value
    // starting at propMaxVal(). A closure invoked with index t touches only slot t, and each index
    // is run by a single task.
    final List<HashMap<Latency, Aggregator<MM_2R2W_1p_RL>>> aggrs = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_1p_RL>>());
    }
    final List<Diag> diags  = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
    	diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for (int i = 0; i < nt; i++) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    // Collects one closure per combination of m, n, ws and bP returned by the phase-one tasks.
    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
    for (int round = 0; round < 1; ++round) {

	    // Outer bank counts m run from 1 up to the limit's first bound. One phase-one task is
	    // submitted per m, so stride enumeration for different m runs in parallel.
	    BankCountStrider m_s =
	    		new BankCountStrider(1, ax.bcl.max(0));
	    RV<List<BankCount>> m_strides =
	    		this.algoRunner.getStriderFactory().getAllStrides(m_s);
	    diag._addAll(m_strides.diag());
	    for (final BankCount m : m_strides.rv()) {

	      futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
	        @Override
	        public RV<List<Utils.fn1<Void, Integer>>> call(){
		        // These closures and messages are task-local and are returned through the future
		        // rather than shared.
		        List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		        Diag diag = Diag.NEW_EMPTY();
		        // Inner bank counts n use the limit's second bound. The total is m*n, so m=2 and
		        // n=4 give 8 banks, and a product the limit rejects is skipped with
		        // BCL_NEVER_SATISFIED.
		        BankCountStrider n_s =
	        		new BankCountStrider(1, ax.bcl.max(1));
		        RV<List<BankCount>> n_strides =
	        		A_MM_2R2W_1p_RL.this.algoRunner.getStriderFactory().getAllStrides(n_s);
		        diag._addAll(n_strides.diag());
		        for (final BankCount n : n_strides.rv()) {
		          // p is the tag width for n and becomes the bit width of the type 4 macros.
		          final Bits p = AlgoUtils.TAG_BITS(n);
		          final NumBanks numBanks =
		        		  new NumBanks(ArithUtils.mult(m, n));
	        	  if (!ax.bcl.accepts(numBanks)) {
	        		  diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
	        		  continue;
	        	  }

		          // Splits w over an m by n grid under bnkt. For each split, wPP is the largest
		          // cell, wc and wr are the column and row maxima, and wPPP is the sum of row
		          // maxima, which is the depth used for types 3 and 4.
		          final Words2DArrayStrider ws_s =
		        		  new Words2DArrayStrider(m, n,  w, ax.bnkt);
		          RV<List<Words2DArray>> ws_strides =
		        		  A_MM_2R2W_1p_RL.this.algoRunner.getStriderFactory().getAllStrides(ws_s);
		          diag._addAll(ws_strides.diag());
		          for (final Words2DArray ws : ws_strides.rv()) {
		            final Words wPP = ws.max();
		            final WordsArray wc = ws.cols_max();
		            final WordsArray wr = ws.rows_max();
		            final Words wPPP = wr.sum();

		            // The stored width comes from the first matching mode in the order ECC, HEC,
		            // QEC, OEC, which adds its check bits to b. Otherwise parity adds one (b=32
		            // gives 33), or b is kept as is; the strider then enumerates bP widths from
		            // that total.
		            final BitsStrider bP_s =
		          		  new BitsStrider
					            (ax.ecc.hasECC() ?
					          	   ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
						               ax.ecc.hasHEC() ?
					        	       ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
					            	     ax.ecc.hasQEC() ?
					          	         ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
					                   ax.ecc.hasOEC() ? 
			        	                   ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
					                           ax.ecc.hasParity() ? 
					                    	       b.getValue() +1 : b.getValue());

		            final RV<List<Bits>> bP_strides = A_MM_2R2W_1p_RL.this.algoRunner.getStriderFactory().getAllStrides(bP_s);
		            diag._addAll(bP_strides.diag());
		            for (final Bits bP : bP_strides.rv()) {
		              // Each closure defers all sub-macro lookups and bank construction to phase
		              // two, where it runs with a worker index.
		              closures.add(new Utils.fn1<Void, Integer>() {
		                @Override
		                public Void invoke(Integer tidx){
		                	// These locals shadow the outer aggr and diag with this worker's
		                	// slots, so banks and messages go to per-index state that is merged
		                	// after all workers finish.
		                	HashMap<Latency, Aggregator<MM_2R2W_1p_RL>> aggr = aggrs.get(tidx);
                      Diag diag = diags.get(tidx);
		                  Object worstPropVal = worstPropVals.get(tidx);
		                  // bPvtNow starts at the property zero value and is threaded through the
		                  // four pruning calls, each of which returns the updated value.
		                  Object bPvtNow = ax.c.propZeroVal();
		                  String stride = "";
		                  
		                  if (debug) {
		                    stride = Utils.summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks).toString();
		                    L.debug("Generating one stride for params: " +
		                                  stride);
		                  }

		                  /*
		                   * Types 1, 2, 3, 4
		                   */
		                  
		                  int type1_n = 1;
		                  // Type 1 consists of 2D arrays of 1RW macros sized by the whole split ws
		                  // and width bP. Its count type1_n is passed both to pruning and to the
		                  // bank.
		                  HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s =
		                  		null;
		                  if (type1_n != 0) {
			                  RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv =
		                  	    A_MM_2R2W_1p_RL.this.A_CM_1RW_INSTANCE
		                  	      .getMacro2DArrays(ax.assocFWB_A_CM
		                  	    	  (f, ws, bP, MM_2R2W_1p_RL.type1_roles));
		                  	type1_s = rv.rv();
		                  	if (efOpt) {
		                  	  Utils.Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object>
		                        pair1 = removeWorserTypesNCalcBestPropVal
			                        (ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
			                    type1_s = pair1.first(); bPvtNow = pair1.second();
		                  	}
		                    diag._addAll(rv.diag());
			              } else {
			                  // For a zero count, a single null entry under latency zero lets the
			                  // cross product still iterate once for this type.
			                  List<Macro2DArray<MacroLike>> list = Utils.newArrList(1);
			                  list.add(null);
			                  type1_s = Utils.hashMap
			                		        (Arrays.asList(Latency.ZERO),
			                		        		  list);
		                  }
		                  // An empty type set means no bank can be formed for this stride, so the
		                  // closure returns before asking for the later types.
		                  if (type1_s.size() == 0) {
		                    if (trace)
		                      L.trace("Constructed 0 new macros for stride " + stride);
		                    return null;
		                  }
		                  
		                  
		                  
		                  if (trace)
		                    L.trace("Constructed type1_s " + type1_s.size());
		                  
		                  // Type 2 consists of 1D arrays of 1RW macros sized by the column maxima
		                  // wc, at width bP.
		                  int type2_n = 1;
		                  HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s =
	    		                  null;
		                  if (type2_n != 0) {
		                	  RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
		              		      A_MM_2R2W_1p_RL.this.A_CM_1RW_INSTANCE
		              		        .getMacroArrays(ax.assocFWB_A_CM
		              	    	        (f, wc, bP, MM_2R2W_1p_RL.type2_roles));
		                	  type2_s = rv.rv();
		                  	  if (efOpt) {
			                  	  Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
			                        pair1 = removeWorserTypesNCalcBestPropVal
					                        (ax.c, bPvtNow, worstPropVal, type2_s, type2_n);
                    			type2_s = pair1.first(); bPvtNow = pair1.second();
		                  	  }
		                      diag._addAll(rv.diag());
		                  } else {
				                  List<MacroArray<MacroLike>> list = Utils.newArrList(1);
				                  list.add(null);
				                  type2_s = Utils.hashMap
				                		        (Arrays.asList(Latency.ZERO),
				                		        		  list);
				              }
		                      if (type2_s.size() == 0) {
		                          if (trace)
		                            L.trace("Constructed 0 new macros for stride " + stride);
		                          return null;
		                      }
		                  
		                  if (trace)
		                    L.trace("Constructed type2_s " + type2_s.size());
		                  
		                  // Type 3 uses twelve 1R1W macros per bank, each wPPP words deep and bP
		                  // bits wide.
		                  int type3_n = 12;
		                  HashMap<Latency, List<MacroLike>> type3_s =
			                        	null;
		                  if (type3_n != 0) {
			                  RV<HashMap<Latency, List<MacroLike>>> rv =
		                	      A_MM_2R2W_1p_RL.this.A_CM_1R1W_INSTANCE
		                	        .getMacros(ax.assocFWB_A_CM
		                    	        (f, wPPP, bP, MM_2R2W_1p_RL.type3_roles));
			                  type3_s = rv.rv();
			                  if (efOpt) {
			                  	  Utils.Pair<HashMap<Latency, List<MacroLike>>, Object>
			                        pair1 = removeWorserTypesNCalcBestPropVal
					                        (ax.c, bPvtNow, worstPropVal, type3_s, type3_n);
                    			type3_s = pair1.first(); bPvtNow = pair1.second();
			                  }
		                      diag._addAll(rv.diag());
			              } else {
			                  List<MacroLike> list = Utils.newArrList(1);
			                  list.add(null);
			                  type3_s = Utils.hashMap
			                		        (Latency.ZERO,
			                		        		  list);
			              }
		                      if (type3_s.size() == 0) {
		                          if (trace)
		                            L.trace("Constructed 0 new macros for stride " + stride);
		                          return null;
		                      }
		                  
		                  if (trace)
		                    L.trace("Constructed type3_s " + type3_s.size());
		                  
		                  // Type 4 also uses twelve 1R1W macros of depth wPPP, but at width p, the
		                  // tag bits for n.
		                  int type4_n = 12;
		                  HashMap<Latency, List<MacroLike>> type4_s =
		                        	null;
		                  if (type4_n != 0) {
		                	  RV<HashMap<Latency, List<MacroLike>>> rv =
		                    	  A_MM_2R2W_1p_RL.this.A_CM_1R1W_INSTANCE
		                    	    .getMacros(ax.assocFWB_A_CM
			                        (f, wPPP, p, MM_2R2W_1p_RL.type4_roles));
			                  type4_s = rv.rv();
			                  if (efOpt) {
			                	  
			                  	  Utils.Pair<HashMap<Latency, List<MacroLike>>, Object>
			                        pair1 = removeWorserTypesNCalcBestPropVal
					                        (ax.c, bPvtNow, worstPropVal, type4_s, type4_n);
                    			type4_s = pair1.first(); bPvtNow = pair1.second();
			                  }
		                      diag._addAll(rv.diag());
			              } else {
			                  List<MacroLike> list = Utils.newArrList(1);
			                  list.add(null);
			                  type4_s = Utils.hashMap
			                		        (Latency.ZERO,
			                		        		  list);
			              }
		                      if (type4_s.size() == 0) {
		                          if (trace)
		                            L.trace("Constructed 0 new macros for stride " + stride);
		                          return null;
		                      }
		                  
		                  if (trace)
		                    L.trace("Constructed type4_s " + type4_s.size());
		                  
		                  
		                  /*
		                   * Create a multitype multipump 2r2w bank
		                   */
		                  
		                  for (List<Macro2DArray<MacroLike>> _2_2t_type1_l : type1_s.values()) {
			                  for (Macro2DArray<MacroLike> _2_2t_type1 : _2_2t_type1_l) {
				                  for (List<MacroArray<MacroLike>> _2_2t_type2_l : type2_s.values()) {
					                  for (MacroArray<MacroLike> _2_2t_type2 : _2_2t_type2_l) {
						                  for (List<MacroLike> _2_2t_type3_l : type3_s.values()) {
							                  for (MacroLike _2_2t_type3 : _2_2t_type3_l) {
							                	  for (List<MacroLike> _2_2t_type4_l : type4_s.values()) {
								                	  for (MacroLike _2_2t_type4 : _2_2t_type4_l) {
									                  MM_2R2W_1p_RL __m = new MM_2R2W_1p_RL
										            		  (A_MM_2R2W_1p_RL.this.algoRunner,
									                			ax,
										            			f,
												              	w,
										            			b,
										                		  m,
										                		  n,
										                		  ws,
										                		  bP,
										                		  wPP,
										                		  wc,
										                		  wr,
										                		  wPPP,
										                		  p,
										                		  numBanks,
										                		  _2_2t_type1,
										                		  type1_n,
										                		  _2_2t_type2,
										                	      type2_n,
										                	      _2_2t_type3,
										                	      type3_n,
										                	      _2_2t_type4,
										                	      type4_n
										                		  );
									                  // Each bank goes to this worker's aggregator, with
									                  // the worst-value list and the worker index passed
									                  // along.
									                  addToAggr(ax, aggr, __m, propFn, worstPropVals, tidx);
								                	  }
						                	  }
						                  }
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
		        }
	          return RV.of(closures, diag);
	        }
	      }));
	    }
	    }

    // The phase-one join waits for each m task in submission order; a task failure surfaces here
    // as an ExecutionException.
    Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter =
    		futs.iterator();
    while (iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      // The future has already completed, so this second get returns the same result without
      // waiting.
      diag._addAll(fut.get().diag());
    }

    // The round-robin split sends closure i to list i mod nt, so 10 closures over nt=4 give lists
    // of 3, 3, 2 and 2.
    List<List<Utils.fn1<Void, Integer>>> lClosures =
		Utils.newArrList(nt);
    int k = 0;
    for (int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    for (Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1) % nt;
    }

    List<Future<Void>> futs2 = Utils.newLinkedList();
    // One task per list runs its closures in order with its own index, so each per-index slot is
    // used by one thread only.
    for (int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>(){
	        @SuppressWarnings("unused")
		@Override
	        public Void call(){
	          for (Utils.fn1<Void, Integer> c : cs) {
	            Void x = c.invoke(tidx);
	          }
	          return null;
	        }
	      }));
    }

    // Waits for every worker before merging, so the per-index slots are read only after all writes
    // to them have finished.
    Iterator<Future<Void>> iter1 = futs2.iterator();
    while (iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Merges the per-worker aggregators and diagnostics, then converts the combined aggregator
    // into latency-keyed result lists.
    for (HashMap<Latency, Aggregator<MM_2R2W_1p_RL>> a : aggrs) {
    	addToAggr(ax, aggr, a);
    }
    for (Diag d : diags) {
    	diag._addAll(d);
    }
    return aggrsToRes(aggr, diag);
  }
}
