/*
 * Generates candidate MM_2Ror1W_B21 macros for a context by sweeping bank counts and widened bit
 * widths, building each candidate from A_CM_2RW macros, and caches the result per AlgoContext.
 * getMacros first checks the runner's permission diag, then reads the cache, whose loader applies
 * any mode AlgoConfig filter and merge before calling genMacrosByStriding. Generation runs in two
 * phases on a private thread pool: one task per bank count turns bit-width strides into closures,
 * then the closures are spread round-robin over nt pool tasks. Each of those tasks writes only to
 * its own aggregator map, diag and worst-property slot, and the slots are merged only after every
 * task has finished.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.summaries;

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

public final class A_MM_2Ror1W_B21 extends AlgoBase<MM_2Ror1W_B21> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2Ror1W_B21.class);
	/**
	 * Log levels are read once at class load, so the trace and debug branches below do not follow
	 * later level changes.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Leaves the cache and the A_CM_2RW reference null; only the runner-taking constructor
	 * prepares macro generation.
	 */
	public A_MM_2Ror1W_B21() { super(); this.mem = null; this.A_CM_2RW_INSTANCE = null; }
	public A_MM_2Ror1W_B21(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache("A_MM_2Ror1W_B21",
			false,
		    new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_B21>>>>() {
		      @Override
		      public RV<HashMap<Latency, List<MM_2Ror1W_B21>>> load(AlgoContext ax) { 
		    	// A null config applies no mode rules. A context the config rejects yields an
		    	// empty map with ALGO_CONFIG_FILTERED. An accepted one is replaced by the merged
		    	// context before striding, while the cache key stays the caller's context.
		    	AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
		    	if (ac != null) { if (!ac.algoContextOk(ax)) { return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)); }
		    					  ax = ac.mergedAlgoContext(ax); }

		    	return A_MM_2Ror1W_B21.this.genMacrosByStriding(ax); }});
		/////////////////////////////////////////
		this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
	}
			
	//////////////////////////////////////////////////////////////////////////////////////////
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_B21>>>> mem;
    private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override protected AlgoProps algoProps() {
		// Declares port capability 2Ror1W, the BASE tag, one dependency on A_CM_2RW, and a single
		// 2RW type with role BASE, matching the instance fetched in the constructor.
		String name = "A_MM_2Ror1W_B21";
		PortCapability pc = PortCapability.portCap("2Ror1W"); 
		List<String> tags = arrList("BASE");
		List<String> deps = arrList("A_CM_2RW");
		List<TypeProps> typeProps = arrList(
		                        new TypeProps("2RW", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps); }

	@Override public RV<HashMap<Latency, List<MM_2Ror1W_B21>>> getMacros(final AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		// Any diag from isAllowed short-circuits to an empty map carrying that diag, so a refused
		// context never reaches or fills the cache.
		if (!allowed.hasNothing()) { return RV.of(new HashMap<>(), allowed); }	
		return mem.getUnchecked(ax);  }

	//////////////////////////////////////////////////////////////////////////////////////////
	private RV<HashMap<Latency, List<MM_2Ror1W_B21>>> genMacrosByStriding(final AlgoContext _ax) {
		// A fresh pool is made per generation, and its thread count nt sets how many per-thread
		// slots exist. The pool is shut down in finally even when a task fails, and checked
		// exceptions from the futures are rethrown unchecked.
		Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = _pair.first(); int nt = _pair.second().intValue();

		try {
			RV<HashMap<Latency, List<MM_2Ror1W_B21>>> ret = genMacrosByStriding(_ax, es, nt);
			return ret;
		} catch (Exception e) { throw Throwables.propagate(e); }
		finally { AlgoRunnerUtils.shutdownPool(es); }
	}

	private RV<HashMap<Latency, List<MM_2Ror1W_B21>>> genMacrosByStriding(
								final AlgoContext _ax, final ExecutorService _es, int _nt) throws Exception {

		final Frequency f = _ax.f; final Words w = _ax.w; final Bits b = _ax.b; final boolean _efopt = _ax.efopt;
		final fn1<Object, MM_2Ror1W_B21> _propfn = _ax.c.getPropFn((MM_2Ror1W_B21) null, true);
		final HashMap<Latency, Aggregator<MM_2Ror1W_B21>> _aggr = Utils.newHashMap();
		final Diag _diag = Diag.NEW_EMPTY();

		// using per-thread _aggr and _diag structures
		final List<HashMap<Latency, Aggregator<MM_2Ror1W_B21>>> _aggrs = Utils.newArrList(_nt); for (int i=0; i<_nt; i++) { _aggrs.add(new HashMap<>()); }
		final List<Diag> _diags = Utils.newArrList(_nt); for (int i=0; i<_nt; i++) { _diags.add(Diag.NEW_EMPTY()); }
		// Every thread slot starts from the context's propMaxVal; addToAggr receives the whole
		// list together with the running thread's index.
		final List<Object> _worstPropVals = Utils.newArrList(_nt); for (int i=0; i<_nt; i++) { _worstPropVals.add(_ax.c.propMaxVal()); }

		List<fn1<Void, Integer>> _closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();
		for (int __ = 0; __ < 1; __++) {
			// Bank counts come from the runner's strider factory with bounds 1 and _ax.bcl.max(0),
			// and the strider's diag is kept.
			final BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			_diag._addAll(n_strides.diag());
			for (final BankCount n : n_strides.rv()) {
				final Words wP = ArithUtils.ceil(w, n);
				final NumBanks numBanks = new NumBanks(new BankCount[] { n });
				// A bank count that the bank-count limits reject records BCL_NEVER_SATISFIED and
				// gets no task.
				if (!_ax.bcl.accepts(numBanks)) { _diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }

				// These first-phase tasks only enumerate bit widths and return closures; A_CM_2RW
				// is not called until the closures run in the second phase.
				_futs.add(_es.submit( 
					new Callable< RV<List<fn1<Void, Integer>>> >() { @Override public RV<List<fn1<Void, Integer>>> call() {
						List<fn1<Void, Integer>> _closures = Utils.newArrList();
						Diag _diag = Diag.NEW_EMPTY();			
					    // The starting width adds check bits for the first matching protection
					    // mode, in the order ECC, HEC, QEC, OEC, then one bit for parity,
					    // otherwise plain b.
					    BitsStrider bP_s = new BitsStrider(
					    		_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : 
					    		_ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
					    		_ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
					    		_ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
					    		_ax.ecc.hasParity() ? b.getValue()+1 :
					    		b.getValue());
					    RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
					    _diag._addAll(bP_strides.diag());
						for (final Bits bP : bP_strides.rv()) {
							// gateCount is 2000.0 times the difference between AlgoUtils.D of bP
							// and of b, so it is zero when the strided width equals b.
							final Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b))); 

							_closures.add( new fn1<Void, Integer>() { @Override public Void invoke(final Integer __tidx) {
								final Integer _tidx = __tidx;
								// The closure runs with the index of the pool task invoking it, so
								// it writes only to that thread's aggregator map, diag and
								// worst-property value, and no two tasks write the same
								// structures.
								final HashMap<Latency, Aggregator<MM_2Ror1W_B21>> _aggr = _aggrs.get(_tidx); final Diag _diag = _diags.get(_tidx);
								final Object _worstPropVal = _worstPropVals.get(_tidx);
								// _bPVTNow starts at propZeroVal and, with efopt, takes the best
								// property value returned by pruning.
								Object _bPVTNow = _ax.c.propZeroVal();
								String stride = "";
								
								if (debug) { stride = summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString(); L.debug("Generating one stride for params: " + stride); } 

								// type1 algo call:
								int type1_n = n.intValue() * 1;
								HashMap<Latency, List<MacroLike>> type1_s = null;
								if (type1_n != 0) {
									// Makes one A_CM_2RW query per stride, for wP words of bP bits
									// with the type1 roles. With efopt,
									// removeWorserTypesNCalcBestPropVal prunes the result against
									// this thread's worst property value for type1_n copies.
									RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_2RW_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, bP, MM_2Ror1W_B21.type1_roles));
									type1_s = __rv.rv();
									if (_efopt) { Pair<HashMap<Latency, List<MacroLike>>, Object> __p1 = removeWorserTypesNCalcBestPropVal(
																			_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
												  type1_s = __p1.first(); _bPVTNow = __p1.second(); }
									// merge diag:
									_diag._addAll(__rv.diag()); 																														
								} else { List<MacroLike> __l = Utils.newArrList(1); __l.add(null); type1_s = hashMap(Latency.ZERO, __l); } // Just add a null
								// An empty result, possibly emptied by pruning, ends the stride
								// without macros. The zero-count branch avoids this by storing one
								// null under Latency.ZERO, so the loop still builds one macro.
								if (type1_s.size() == 0)  { if (trace) { L.trace("Constructed 0 new macros for stride " + stride); } return null; }
								if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
								for (final List<MacroLike> type1_l: type1_s.values()) { for (final MacroLike type1: type1_l) {	
												// Builds one composite for each A_CM_2RW macro
												// across all latencies and adds each to this
												// thread's aggregator.
												MM_2Ror1W_B21 __m = new MM_2Ror1W_B21(algoRunner, _ax,
												f, w, b,
												n, bP, wP, numBanks, gateCount,
												type1, type1_n);
								// Aggregate __m into _aggr:
								addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
							}}
						return null; }});
					} // end for bP_strides
				// Returns the closures together with the bit-stride diags; diags raised while
				// closures run go to the thread slots instead.
				return RV.of(_closures, _diag); }}
				)); // end of submit
			} // end for n
		} // end for _
		// All futures done
		for (final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator(); iter.hasNext();) {
			final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
			// fut.get blocks until the task ends and rethrows its failure wrapped in
			// ExecutionException; removing consumed futures drops their references.
			_closures.addAll(fut.get().rv());
			_diag._addAll(fut.get().diag());
		}
		// Now run the closures
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt); int k = 0; for (int i=0; i<_nt; i++) { lClosures.add(new ArrayList<>()); }
		// Round-robin split: with 5 closures and nt = 2, slot 0 gets closures 0, 2 and 4 and slot
		// 1 gets closures 1 and 3.
		for (fn1<Void, Integer> c: _closures) {	lClosures.get(k).add(c); k = (k+1) % _nt; }
		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i=0; i<_nt; i++) {
			final int tidx = i; final List<fn1<Void, Integer>> cs = lClosures.get(i);
			// Each pool task runs its list serially with a fixed tidx, so every slot has exactly
			// one writer.
			futs.add(_es.submit(new Callable<Void>() { @Override public Void call() {
				for (fn1<Void, Integer> c: cs) { c.invoke(tidx); } return null;  }})); }
		for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
			// Every second-phase task must finish before the merge below reads the per-thread
			// maps.
			final Future<Void> fut = iter.next(); iter.remove(); fut.get(); }

		for (HashMap<Latency, Aggregator<MM_2Ror1W_B21>> _a: _aggrs) {
			// Merges each thread's aggregators into _aggr and its diag into _diag; aggrsToRes then
			// turns them into the latency map.
			addToAggr(_ax, _aggr, _a); }
		for (Diag _d: _diags) { _diag._addAll(_d); }
		return aggrsToRes(_aggr, _diag);	
	}

	//////////////////////////////////////////////////////////////////////////////////////////

}
