/*
 * Enumerates candidate 1R1W memory macros for one request by building each from a 1RW macro array
 * (type1) and a 1R1W macro (type2), both taken from two dependency algorithms. getMacros checks
 * the runner's permission and then serves results from a cache whose loader applies any mode
 * configuration before generating. Generation has two phases on a private thread pool: one task
 * per accepted bank count enumerates word-array and bit-width strides into closures, then those
 * closures are spread round-robin over the worker threads. Each worker writes only into its own
 * aggregator, diagnostics and worst property value, chosen by thread index, and these are merged
 * once all workers finish.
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

public final class A_MM_1R1W_A121 extends AlgoBase<MM_1R1W_A121> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A121.class);
	/**
	 * Both flags are read once when the class is initialised, so later changes to the logger level
	 * do not affect them.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Maps a request context to its latency-keyed macro lists plus diagnostics, so equal contexts
	 * are generated only once.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A121>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Builds an instance without a runner; the cache and both dependency algorithms stay null.
	 */
	public A_MM_1R1W_A121() {
		mem = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R1W_A121(AlgoRunner algoRunner) {
		super(algoRunner);

		mem = this.algoRunner.newCache("A_MM_1R1W_A121", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A121>>>>() {
		  public RV<HashMap<Latency, List<MM_1R1W_A121>>> load(AlgoContext ax) {
		  	// When the mode has a config, a context it rejects yields an empty map tagged
		  	// ALGO_CONFIG_FILTERED, and an accepted context is merged with the config before
		  	// generation.
		  	AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
		  	if (ac != null) {
		  		if (!ac.algoContextOk(ax)) {
		  			return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
		  		}
		  		ax = ac.mergedAlgoContext(ax);
		  	}
		    return genMacrosByStriding(ax);
		  }
		});

		// Dependencies are looked up by the same names listed in deps of algoProps; the first
		// supplies type1 arrays and the second supplies type2 macros.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	protected AlgoProps algoProps() {
		String name = "A_MM_1R1W_A121";
		PortCapability pc = PortCapability.portCap("1R1W");
		List<String> tags = Utils.arrList("RL");
		List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_1R1W");
		// Two type entries match the two parts combined in each macro: 1RW arrays as type1 and
		// 1R1W macros as type2.
		List<TypeProps> typeProps = Utils.arrList(
		  new TypeProps("1RW", new Roles("BASE"))
		, new TypeProps("1R1W", new Roles("UNDEFINED"))
		);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R1W_A121>>> getMacros(AlgoContext ax) {
		// A non-empty diagnostic means the runner refused this request, so an empty map with that
		// diagnostic is returned and the cache is not touched.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);

		// On a miss Guava's getUnchecked runs the loader above on the calling thread; the loaded
		// result is kept for later equal contexts.
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R1W_A121>>> genMacrosByStriding(AlgoContext _ax) {
		// The pool and its thread count are created per generation and shut down in the finally
		// block, even when generation throws.
		Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = _pair.first();
		int nt = _pair.second();
		try {
		  RV<HashMap<Latency, List<MM_1R1W_A121>>> ret = genMacrosByStriding(_ax, es, nt);
		  return ret;
		} 
		catch(Exception e) {
			// Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
			// checked ones, such as ExecutionException from a worker, in a RuntimeException.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R1W_A121>>> genMacrosByStriding(AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
	    Frequency f = _ax.f;
	    Words w = _ax.w;
	    Bits b = _ax.b;
	    boolean _efopt = _ax.efopt;
	    // Property function used by addToAggr to rank macros under the context's criterion.
	    final Utils.fn1<Object,MM_1R1W_A121> _propfn = _ax.c.getPropFn((MM_1R1W_A121)null, true);
	    final HashMap<Latency,Aggregator<MM_1R1W_A121>> _aggr = Utils.newHashMap();
	    final Diag _diag = Diag.NEW_EMPTY();
	    // Per-thread state: slot i is used only by the worker given index i, so no locking is
	    // needed; each worst value starts at propMaxVal.
	    final List<HashMap<Latency,Aggregator<MM_1R1W_A121>>> _aggrs = Utils.newArrList(_nt); for(int i = 0; i < _nt; i++) _aggrs.add(new HashMap<Latency,Aggregator<MM_1R1W_A121>>());
	    final List<Diag> _diags = Utils.newArrList(_nt); for(int i = 0; i < _nt; i++) _diags.add(Diag.NEW_EMPTY());
	    final List<Object> _worstPropVals = Utils.newArrList(_nt); for(int i = 0; i < _nt; i++) _worstPropVals.add(_ax.c.propMaxVal());
	    List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
	    List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
	    // This loop body runs exactly once.
	    for(int __ = 0; __ < 1; __++) {
		      //Num banks, from 1 up to the bank-count limit
		      BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
		      // Bank counts are strided from 1 up to bcl.max(0).
		      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
		      _diag._addAll(n_strides.diag());
		      for(BankCount n : n_strides.rv()) {
			      //bank bits
			      Bits p = AlgoUtils.TAG_BITS(n);
			      NumBanks numBanks = new NumBanks(n);
			      // A count outside the bank-count limit records BCL_NEVER_SATISFIED and is
			      // skipped without submitting a task.
			      if (!_ax.bcl.accepts(numBanks)) { _diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
		        // gateCount is 1.3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
		        // 0.061526589·b·f) on the AlgoUtils.D values; e.g. n=2, b=10, f=100 gives 1.3 ×
		        // 2301.331639 ≈ 2991.73.
		        final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794
		                      , ArithUtils.mult(36.50803, AlgoUtils.D(n)))
		                      , ArithUtils.mult(60.721119, AlgoUtils.D(b)))
		                      , ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b)))
		                      , ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
		
			      // This task only enumerates strides and creates closures; no macro is built
			      // until the closures run in the second phase.
			      _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
			      	public RV<List<Utils.fn1<Void,Integer>>> call() {
		          List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
			        final Diag _diag = Diag.NEW_EMPTY();
			        final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
			        RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
			        _diag._addAll(ws_strides.diag());
			        for(final WordsArray ws : ws_strides.rv()) {
				        // The largest word count in the array becomes the depth of the type2
				        // macro.
				        final Words wP = ws.max();
		            // The first enabled error mode wins, checked in the order ECC, HEC, QEC, OEC,
		            // parity; parity adds a single bit, so b=32 becomes 33, and with none enabled
		            // the bound is b itself.
		            BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? (ArithUtils.add(b, AlgoUtils.ECC_BITS(b))).getValue() 
		                                                             : _ax.ecc.hasHEC() ? (ArithUtils.add(b, AlgoUtils.HEC_BITS(b))).getValue()
		                                                                : _ax.ecc.hasQEC() ? (ArithUtils.add(b, AlgoUtils.QEC_BITS(b))).getValue()
		                                                                   : _ax.ecc.hasOEC() ? (ArithUtils.add(b, AlgoUtils.OEC_BITS(b))).getValue()
		                                                                      : _ax.ecc.hasParity() ? b.getValue() + 1
		                                                                       : b.getValue());
			          RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
			          _diag._addAll(bP_strides.diag());
			          for(final Bits bP : bP_strides.rv()) {
		              // Each closure covers one (n, ws, bP) combination and gets the worker's
		              // thread index when invoked.
		              _closures.add(new Utils.fn1<Void,Integer>() {
			            public Void invoke(Integer _tidx) {
				                HashMap<Latency,Aggregator<MM_1R1W_A121>> _aggr = _aggrs.get(_tidx);
				                Diag _diag = _diags.get(_tidx);
		                    Object _worstPropVal = _worstPropVals.get(_tidx);
		                    // Running best property value, carried from the type1 pruning into the
		                    // type2 pruning within this closure.
		                    Object _bPVTNow = _ax.c.propZeroVal();
				                String stride = "";
				                if (debug) {
				                	// stride is filled only at debug level, so the trace messages
				                	// below show an empty stride otherwise.
				                	stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
					                L.debug("Generating one stride for params: " + stride);
				                }
				                
				                //generate type1_s 
				                /////////////////////////////////////////////////////////////////////////////////
				                //Note: if type_n == 0, this is as if there is only one element this for construction of next expr.
				                //This is a special flag, ugly as it is. Code depends on this behavior. 
				                int type1_n = 1;
				                HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
				                if (type1_n != 0) {
						                RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> __rv = 
													A_CM_1RW_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, ws, bP, MM_1R1W_A121.type1_roles));
						                type1_s = __rv.rv();
						                
						                // With efopt, candidates judged worse than the thread's
						                // worst kept value are removed before the cross product,
						                // and the running best value is updated.
						                if (_efopt) {
						                	Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>,Object> __p1 =
							                	removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
							                type1_s = __p1.first();
							                _bPVTNow = __p1.second();
						                }
			                      _diag._addAll(__rv.diag());
				                }
				                else {
			                      List<MacroArray<MacroLike>> __l = Utils.newArrList(1); __l.add(null);
			                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), __l);
				                }
				                
				                // Returning here ends only this closure; no macros are added for
				                // this combination.
				                if (type1_s.size() == 0) {
				                	if (trace) L.trace("Constructed 0 new macros for stride " + stride);
				                	return null; //short circuit explore remaining strides
				                }
	
				                if (trace) L.trace("Constructed type1_s " + type1_s.size());
		            
				                //generate type2_s 
				                /////////////////////////////////////////////////////////////////////////////////
				                //Note: if type_n == 0, this is as if there is only one element this for construction of next expr.
				                //This is a special flag, ugly as it is. Code depends on this behavior. 
				                int type2_n = 2;
				                HashMap<Latency,List<MacroLike>> type2_s = null;
				                if (type2_n != 0) {
						                RV<HashMap<Latency,List<MacroLike>>> __rv = 
													A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, ArithUtils.add(bP, p), MM_1R1W_A121.type2_roles));
						                type2_s = __rv.rv();
					                
						                if (_efopt) {
						                	Utils.Pair<HashMap<Latency, List<MacroLike>>,Object> __p1 = 
						                		removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
						                type2_s = __p1.first();
						                _bPVTNow = __p1.second();
						                }
			                      _diag._addAll(__rv.diag());
			                    }
				                else {
			                      List<MacroLike> __l = Utils.newArrList(1); __l.add(null);
			                      type2_s = Utils.hashMap(Latency.ZERO, __l);
				                }
				                
				                if (type2_s.size() == 0) {
				                	if (trace) L.trace("Constructed 0 new macros for stride " + stride);
				                	return null; //short circuit explore remaining strides
				                }
	
				                if (trace) L.trace("Constructed type2_s " + type2_s.size());
				                
						            // Every type1 array is paired with every type2 macro; 3 arrays
						            // and 4 macros give 12 candidates.
						            for(List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
						              for(MacroArray<MacroLike> type1 : type1_l) {
						                for(List<MacroLike> type2_l : type2_s.values()) {
						                  for(MacroLike type2 : type2_l) {
						                  	MM_1R1W_A121 __m = new MM_1R1W_A121(algoRunner, 
						                  		_ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount
						                  	, type1, type1_n
						                    , type2, type2_n
						                    );
						                 	// Writes only to this thread's aggregator and worst
						                 	// value slot, selected by _tidx.
						                 	AlgoBase.addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
						                  }
						                }
						              }
						            }
					
					              return null;
					            }
		              });
			          }
			        }
		            // Returns the closures with the diagnostics gathered while striding for this
		            // bank count.
		            return RV.of(_closures, _diag);
			      	}
			      }));

		      }
	    }
	    
	    // Collect the closures produced by each future
	    Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator();
	    while(iter.hasNext()) {
	      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next(); iter.remove();
	      // get blocks until the task finishes and rethrows its failure as ExecutionException; a
	      // second get on a finished future returns the same result.
	      _closures.addAll(fut.get().rv());
	      _diag._addAll(fut.get().diag());
	    }
	    
	    // Closures are dealt round-robin: with 5 closures and 2 threads, list 0 gets closures 0,
	    // 2, 4 and list 1 gets 1 and 3.
	    List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt); int k = 0;
	    for(int i = 0; i < _nt; i++)
	    	lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
	    for(Utils.fn1<Void,Integer> c : _closures) {
	    	lClosures.get(k).add(c);
	    	k = (k + 1) % _nt;
	    }
	    List<Future<Void>> futs = Utils.newLinkedList();
	    for(int i = 0; i < _nt; i++) {
	      final int tidx = i;
	      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
	      // One task per thread index runs its closures in order, so each index's aggregator,
	      // diagnostics and worst value are touched by one thread at a time.
	      futs.add(_es.submit(new Callable<Void>() {
          public Void call() {
        	  for(Utils.fn1<Void,Integer> c : cs) {
        	  	c.invoke(tidx);
        	  }
          	return null;
          }
      	}));
	    }
	    Iterator<Future<Void>> iter1 = futs.iterator();
	    while(iter1.hasNext()) {
	      Future<Void> fut = iter1.next(); iter1.remove();
	      // Waiting on every worker before merging means no per-thread aggregator is read while
	      // still being written.
	      fut.get();
	    }
	    // Per-thread results are merged into the single aggregator only after all workers are
	    // done.
	    for(HashMap<Latency,Aggregator<MM_1R1W_A121>> _a : _aggrs) {
	    	addToAggr(_ax, _aggr, _a);
	    }
	    for(Diag _d : _diags) _diag._addAll(_d);
	    // Converts the merged aggregators and all collected diagnostics into the latency-keyed
	    // result.
	    return aggrsToRes(_aggr, _diag);
	}
}
