/*
 * Generates MM_1R1RU_Z100 macros by striding over bank counts, word arrays and bit widths,
 * building each candidate on macro arrays fetched from A_CM_1R1W. getMacros first asks the runner
 * whether the context is allowed, then serves results from a per-context cache whose loader
 * applies any mode config before striding. Striding runs in two phases on a private thread pool.
 * In the first, one task per bank count builds deferred closures. In the second, the closures are
 * dealt round-robin to one task per thread, each writing only to its own aggregator, diagnostics
 * and worst-property slot, and these are merged once all tasks finish.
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

public final class A_MM_1R1RU_Z100 extends AlgoBase<MM_1R1RU_Z100> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RU_Z100.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * Keyed by the context passed to getMacros; the loader may stride with a merged context
	 * instead.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1RU_Z100>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	
	public A_MM_1R1RU_Z100() {
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}
	
	public A_MM_1R1RU_Z100(final AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache(
				"A_MM_1R1RU_Z100",
				false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1RU_Z100>>>>() {
					public RV<HashMap<Latency, List<MM_1R1RU_Z100>>> load(final AlgoContext ax_) {
						AlgoContext ax = ax_;
						// A context the mode config rejects yields an empty map tagged
						// ALGO_CONFIG_FILTERED; an accepted one is replaced by its merged form
						// before striding.
						final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
		      			if(ac != null) {
		      				if(!ac.algoContextOk(ax)) {
		      					return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
		      				}
		      				ax = ac.mergedAlgoContext(ax);
		      			}
		      			return genMacrosByStriding(ax);
					}
				});
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}	

	protected AlgoProps algoProps() {
		final String name = "A_MM_1R1RU_Z100";
		final PortCapability pc = PortCapability.portCap("1R1RU");
		final List<String> tags = Utils.arrList("XR");
		final List<String> deps = Utils.arrList("A_CM_1R1W");
		final List<TypeProps> props = Utils.arrList(
				new TypeProps("1R1W", new Roles("BASE"))
				);
		return new AlgoProps(name, pc, true, tags, deps, props); 
	}

	public RV<HashMap<Latency, List<MM_1R1RU_Z100>>> getMacros(final AlgoContext ax) {
		// Disallowed contexts return before the cache is consulted, so they never reach the
		// loader.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		} else {
			return mem.getUnchecked(ax);
		}
	}
	
	private RV<HashMap<Latency, List<MM_1R1RU_Z100>>> genMacrosByStriding(final AlgoContext _ax) {
	    // A fresh pool per load. The finally shuts it down whether striding returns or throws, and
	    // Throwables.propagate rethrows checked exceptions, including ExecutionException from a
	    // failed task, as unchecked.
	    final Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
	    final ExecutorService es = _pair.first();
	    final int nt = _pair.second();
	    try {
	    	return genMacrosByStriding(_ax, es, nt);
	    } catch(final Exception e) {
	    	throw Throwables.propagate(e);
	    } finally {
			AlgoRunnerUtils.shutdownPool(es);
	    }
	}
	
	private RV<HashMap<Latency, List<MM_1R1RU_Z100>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
	    final Frequency f = _ax.f;
	    final Words w = _ax.w;
	    final Bits b = _ax.b;
	    final boolean _efopt = _ax.efopt;
	    final fn1<Object, MM_1R1RU_Z100> _propfn = _ax.c.<MM_1R1RU_Z100>getPropFn(null, true);
	    final HashMap<Latency, Aggregator<MM_1R1RU_Z100>> _aggr = Utils.newHashMap();
	    Diag _diag = Diag.NEW_EMPTY();
	    // One aggregator, diagnostic and worst-property slot per thread, indexed by the thread
	    // index each closure receives, so closures running at the same time never share these
	    // objects.
	    final List<HashMap<Latency, Aggregator<MM_1R1RU_Z100>>> _aggrs = Utils.<HashMap<Latency, Aggregator<MM_1R1RU_Z100>>>newArrList(_nt);
	    for(int i = 0; i < _nt; i++) {
	    	_aggrs.add(new HashMap<Latency, Aggregator<MM_1R1RU_Z100>>());
	    }
	    final List<Diag> _diags = Utils.<Diag>newArrList(_nt);
	    for(int i = 0; i < _nt; i++) {
	    	_diags.add(Diag.NEW_EMPTY());
	    }
  		final List<Object> _worstPropVals = Utils.newArrList(_nt);
  		for(int i = 0; i < _nt; i++) {
  			_worstPropVals.add(_ax.c.propMaxVal());
  		}
	    final List<fn1<Void, Integer>> _closures = Utils.newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();
    	for(int __ = 0; __ < 1; __++) {
    	// Bank counts come from a strider built from 1 and _ax.bcl.max(0); each count the bcl
    	// rejects adds a BCL_NEVER_SATISFIED entry and is skipped.
    	final BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
      	final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<List<BankCount>, BankCount, BankCountStrider>getAllStrides(n_s);
    	_diag._addAll(n_strides.diag());
      	for(final BankCount n : n_strides.rv()) {
      	// m is always one more than n, e.g. n = 3 gives m = 4.
      	final BankCount m = ArithUtils.add(n, 1);
      	final NumBanks numBanks = new NumBanks(n);
     	if(!_ax.bcl.<NumBanks>accepts(numBanks)) {
     		_diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
     		continue;
     	}
    	// Evaluated once per bank count before submission and captured by the task. With D(m)=2,
    	// D(b)=8 and D(f)=100 it is 2 × (1535.1794 + 73.01606 + 485.768952 + 19.51872 +
    	// 49.2212712) ≈ 4325.41.
    	final Double gateCount = ArithUtils.mult(2.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(m))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(m)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
		// First-phase task: it only enumerates strides and returns closures plus strider
		// diagnostics; no macro is built here.
		_futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
			public RV<List<fn1<Void, Integer>>> call() {
    		final List<fn1<Void, Integer>> _closures = Utils.newArrList();
   			Diag _diag = Diag.NEW_EMPTY();
    		final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
    		final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<List<WordsArray>, WordsArray, WordsArrayStrider>getAllStrides(ws_s);
    		_diag._addAll(ws_strides.diag());
    		for(final WordsArray ws : ws_strides.rv()) {
    		final Words wP = ws.max();
	  		// Bit width starts from b plus the extra bits of the first option the ecc setting has,
	  		// checked in the order ECC, HEC, QEC, OEC, parity. Parity adds exactly one, so b = 32
	  		// becomes 33, and with no option b is used as is.
	  		final BitsStrider bP_s = new BitsStrider((_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : 
	  				_ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : 
	  					_ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : 
	  						_ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : 
	  						_ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
	  		final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<List<Bits>, Bits, BitsStrider>getAllStrides(bP_s);
	  		_diag._addAll(bP_strides.diag());
	  		for(final Bits bP : bP_strides.rv()) {
	  			// One closure per (ws, bP) pair. It must be invoked with the index of the thread
	  			// running it, since it reads and updates that thread's slots.
	  			_closures.add(new fn1<Void,Integer>() {
		  		public Void invoke(final Integer _tidx) {
		  		final HashMap<Latency, Aggregator<MM_1R1RU_Z100>> _aggr = _aggrs.get(_tidx);
	  			final Diag _diag = _diags.get(_tidx);
		  		final Object _worstPropVal = _worstPropVals.get(_tidx);
		  		// Running value for the pruning step, reset to propZeroVal on every invocation.
		  		Object _bPVTNow = _ax.c.propZeroVal();
		  		String stride = "";
		  		if(debug) {
		  			stride = Utils.summaries(f, w, b, n, ws, bP, wP, m, numBanks, gateCount).toString();
		  			L.debug("Generating one stride for params: " + stride);
		  		}
		  		final int type1_n = 1;
		  		HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
		  		if(type1_n != 0) {
		  			// Asks A_CM_1R1W for macro arrays at this stride's word array ws and bit width
		  			// bP rather than the requested w and b, grouped by latency lists.
		  			final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, ws, bP, MM_1R1RU_Z100.type1_roles));
		  			type1_s = rv.rv();
	  				// With efopt set, removeWorserTypesNCalcBestPropVal prunes the arrays against
	  				// this thread's worst property value and returns the new running value.
	  				if(_efopt) {
	  					final Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
	  					type1_s = pair.first();
	  					_bPVTNow = pair.second();
	  				}
		  			_diag._addAll(rv.diag());
		  		} else {
		  			final List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
		  			list.add(null);
		  			type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
		  		}
	  			// An empty map means no candidate for this stride; stride is only filled in when
	  			// debug logging is on.
	  			if(type1_s.size() == 0) {
	  				if(trace) {
	  					L.trace("Constructed 0 new macros for stride " + stride);
	  				}
	  				return null;	  			  			
	  			}
	  			if(trace) {
	  				L.trace("Constructed type1_s " + type1_s.size());
	  			}
		  		// Every macro array in every latency group becomes one candidate, added to this
		  		// thread's aggregator along with the worst-value list and the thread index.
		  		for(final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
				for(final MacroArray<MacroLike> type1 : type1_l) {
				final MM_1R1RU_Z100 __m = new MM_1R1RU_Z100(algoRunner, _ax, f, w, b, n, ws, bP, wP, m, numBanks, gateCount, type1, type1_n);
				AlgoBase.addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
		    	}
		  		}
	  			return null;
		  	}});
	  		}    		}
		  	return RV.of(_closures, _diag);
    	}}));
  		}}
    	// Waits for first-phase tasks in submission order; get() blocks, and a failed task's
    	// exception surfaces here as ExecutionException.
    	final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
		while(iter.hasNext()) {
	    	final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
	    	iter.remove();
	    	_closures.addAll(fut.get().rv());
	    	_diag._addAll(fut.get().diag());
		}
		// Deals closures round-robin: with 5 closures and _nt = 2, thread 0 gets closures 0, 2 and
		// 4, and thread 1 gets 1 and 3.
		final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
		int k = 0;
    	for(int i = 0; i < _nt; i++) {
    		lClosures.add(new ArrayList<fn1<Void, Integer>>());
    	}
    	for(final fn1<Void, Integer> c : _closures) {
    		lClosures.get(k).add(c);
    		k = (k + 1) % _nt;
    	}
    	final List<Future<Void>> futs = Utils.newLinkedList();
    	for(int i = 0; i < _nt; i++) {
    		final int tidx = i;
    		final List<fn1<Void, Integer>> cs = lClosures.get(i);
    		// Exactly one second-phase task per thread index, so each slot set is touched by a
    		// single task.
    		futs.add(_es.submit(new Callable<Void>() {
    			public Void call() {
    				for(final fn1<Void, Integer> c : cs) { c.invoke(tidx); }
    				return null; }}));
    	}
		final Iterator<Future<Void>> iter1 = futs.iterator();
		while(iter1.hasNext()) {
	    	final Future<Void> fut = iter1.next();
	    	iter1.remove();
	    	fut.get();
		}
		// Merging runs only after every second-phase future has completed, so no closure is still
		// writing to a per-thread aggregator.
		for(final HashMap<Latency, Aggregator<MM_1R1RU_Z100>> _a : _aggrs) {
			addToAggr(_ax, _aggr, _a);
		}
		for(final Diag _d : _diags) {
			_diag._addAll(_d);
		}
    	return aggrsToRes(_aggr, _diag);
    }
}
