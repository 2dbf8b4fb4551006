/*
 * Produces MM_2R1Ws_S70 macro candidates grouped by latency for an AlgoContext, each built from
 * base macros that the A_MM_1R1RW_A100 algorithm returns. getMacros first asks the runner whether
 * this algorithm is allowed, then reads a per-context cache whose loader applies any AlgoConfig
 * for the mode before generating. Generation uses a fresh thread pool in two phases. First, a task
 * for each accepted bank-count stride hands back one closure. Then the closures are dealt
 * round-robin to nt workers, each filling the aggregator map, Diag and worst-value slot at its own
 * index, and once all workers finish those per-index results are merged into one result.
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

public final class A_MM_2R1Ws_S70 extends AlgoBase<MM_2R1Ws_S70> {
	private static final Logger LOG = LoggerFactory.getLogger(A_MM_2R1Ws_S70.class);
	/**
	 * Both flags are read once when the class loads, so a later change of the logger level does
	 * not switch trace or debug output on or off here.
	 */
	private static final boolean trace = LOG.isTraceEnabled();
	private static final boolean debug = LOG.isDebugEnabled();

	/**
	 * Generated results per AlgoContext. An entry is stored under the context given to getMacros,
	 * even when the loader generates from a config-merged copy.
	 */
	private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2R1Ws_S70>>>> mem;
	/**
	 * Source of base macros, fetched by name from the runner in the constructor and used for every
	 * type1 part.
	 */
	private final AlgoBase<MacroLike> A_MM_1R1RW_A100_INSTANCE;
	
	public A_MM_2R1Ws_S70() { 
		// Only the runner constructor creates the cache and the dependency; here both stay null.
		this.mem = null;
		this.A_MM_1R1RW_A100_INSTANCE = null;
	}

	public A_MM_2R1Ws_S70(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache(
			"A_MM_2R1Ws_S70", false, // debug
			new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R1Ws_S70>>>>() {
				// When an AlgoConfig exists for the mode and rejects the context, an empty map
				// with ALGO_CONFIG_FILTERED is returned and cached. Otherwise the config's values
				// replace parts of the context before generation.
				@Override public RV<HashMap<Latency,List<MM_2R1Ws_S70>>> load(AlgoContext ax) {
					// Overwrite some AlgoContext params with AlgoConfig stuff
					AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
					if (ac != null) {
						if (!ac.algoContextOk(ax)) {
							return RV.of(new HashMap<Latency,List<MM_2R1Ws_S70>>(),
								Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
						}
						ax = ac.mergedAlgoContext(ax);
					}
					return genMacrosByStriding(ax);
				}
			}
		);
		this.A_MM_1R1RW_A100_INSTANCE = algoRunner.getAlgoInstance("A_MM_1R1RW_A100");
	}

	/**
	 * Declares the 2R1Ws port capability, the SEQ tag, the dependency on A_MM_1R1RW_A100 and the
	 * BASE role for its 1R1RW_A100 parts.
	 */
	@Override protected AlgoProps algoProps() {
		String name = "A_MM_2R1Ws_S70";
		PortCapability pc = PortCapability.portCap("2R1Ws");
		List<String> tags = Utils.arrList(new String[] {"SEQ"});
		List<String> deps = Utils.arrList(new String[] {"A_MM_1R1RW_A100"});
		List<com.lorravik.estimator.common.TypeProps> typeProps = Utils.arrList(
			new com.lorravik.estimator.common.TypeProps[] {
				new com.lorravik.estimator.common.TypeProps(
					"1R1RW_A100", new Roles("BASE"))
			}
		);
		return new AlgoProps(name,pc,true,tags,deps,typeProps);
	}
	
	@Override public RV<HashMap<Latency,List<MM_2R1Ws_S70>>> getMacros(AlgoContext ax) {
		// A refusal is returned as an empty map carrying the refusal Diag and is never put in the
		// cache. Exceptions from the loader surface unchecked through getUnchecked.
		Diag allowed = algoRunner.isAllowed(ax,this);
		if (!allowed.hasNothing()) { return RV.of(new HashMap<Latency,List<MM_2R1Ws_S70>>(), allowed); }
		return mem.getUnchecked(ax);
	}
	
	private RV<HashMap<Latency,List<MM_2R1Ws_S70>>> genMacrosByStriding(AlgoContext _ax) {
		// A new pool is made for each generation, and the finally block shuts it down whether
		// generation returns or throws. Checked exceptions are rethrown unchecked.
		Utils.Pair<ExecutorService,Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = _pair.first();
		final int nt = _pair.second();
		try {
			RV<HashMap<Latency,List<MM_2R1Ws_S70>>> ret = genMacrosByStriding(_ax,es,nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	private RV<HashMap<Latency,List<MM_2R1Ws_S70>>> genMacrosByStriding(final AlgoContext _ax,
		final ExecutorService _es, final int _nt) throws Exception {
		final Frequency f = _ax.f;
		final Words w = _ax.w;
		final Bits b = _ax.b;
		final boolean _efopt = _ax.efopt;
		final fn1<Object,MM_2R1Ws_S70> _propfn = _ax.c.getPropFn((MM_2R1Ws_S70) null, true);
		HashMap<Latency,Aggregator<MM_2R1Ws_S70>> _aggr = Utils.newHashMap();
		final Diag _diag = Diag.NEW_EMPTY();
		// One slot per worker index, so workers do not share an aggregator map or Diag; each worst
		// value starts at propMaxVal.
		final List<HashMap<Latency,Aggregator<MM_2R1Ws_S70>>> _aggrs = Utils.newArrList(_nt);
		for (int i = 0; i < _nt; i++) { _aggrs.add(new HashMap<Latency,Aggregator<MM_2R1Ws_S70>>()); }
		final List<Diag> _diags = Utils.newArrList(_nt);
		for (int i = 0; i < _nt; i++) { _diags.add(Diag.NEW_EMPTY()); }
		final List<Object> _worstPropVals = Utils.newArrList(_nt);
		for (int i = 0; i < _nt; i++) { _worstPropVals.add(_ax.c.propMaxVal()); }
		List<fn1<Void,Integer>> _closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
		// Create basic building blocks.
		for (int pass = 0; pass < 1; pass++) {
			// gateCount = 10 * D(b) + 5000; for D(b) = 64 it is 5640.
			Double gateCount = ArithUtils.add(
				ArithUtils.mult(10.0, AlgoUtils.D(b)), 5e3);
			// Bank counts are strided from 1 up to the limit's max(0).
			BankCountStrider n_s = new BankCountStrider(1,_ax.bcl.max(0));
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			_diag._addAll(n_strides.diag());
			for (BankCount _n : n_strides.rv()) {
				final BankCount n = _n;
				final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
				final NumBanks numBanks = new NumBanks(new BankCount[] {n});
				// A stride the bank-count limit rejects only adds BCL_NEVER_SATISFIED and submits
				// no task.
				if (!_ax.bcl.accepts(numBanks)) {
					_diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// Phase one: the task only wraps the stride in a closure, and its own Diag stays
				// empty. The real work waits until a worker index is assigned.
				_futs.add(_es.submit(new Callable<RV<List<fn1<Void,Integer>>>>(){
					@Override public RV<List<fn1<Void,Integer>>> call() {
						List<fn1<Void,Integer>> _closures = Utils.newArrList();
						final Diag _diag = Diag.NEW_EMPTY();
						_closures.add(new fn1<Void,Integer>() {
							@Override public Void invoke(Integer _tidx) {
		// Takes the slots belonging to the worker index that runs this closure.
		HashMap<Latency,Aggregator<MM_2R1Ws_S70>> _aggr = _aggrs.get(_tidx);
		Diag _diag = _diags.get(_tidx);
		Object _worstPropVal = _worstPropVals.get(_tidx);
		Object _bPVTNow = _ax.c.propZeroVal();
		String stride = "";
		if (debug) {
			stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
			LOG.debug("Generating one stride for params: " + stride);
		}
		// Two base macros per bank: n = 4 gives type1_n = 8.
		final int type1_n = n.intValue()*2;
		HashMap<Latency,List<MacroLike>> type1_s = null;
		if (type1_n != 0) {
			RV<HashMap<Latency,List<MacroLike>>> type1Rv = 
				A_MM_2R1Ws_S70.this.A_MM_1R1RW_A100_INSTANCE.getMacros(_ax.assocFWB_A_MM(f, wP, b,
					MM_2R1Ws_S70.type1_roles, numBanks));
			type1_s = type1Rv.rv();
			// With efopt set, the map is replaced by what removeWorserTypesNCalcBestPropVal
			// returns for this worker's worst value. Without efopt, every base macro is kept.
			if (_efopt) { // !_efopt ==> take all
				Pair<HashMap<Latency,List<MacroLike>>,Object> type1Pair = 
					removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type1_s,type1_n);
				type1_s = type1Pair.first(); 
				_bPVTNow = type1Pair.second();
			}
			_diag._addAll(type1Rv.diag());
		} else {
			// When no base macros are needed, a single null placeholder at Latency.ZERO lets the
			// loop below still build one macro.
			List<MacroLike> type1List = Utils.newArrList(1);
			type1List.add(null);
			type1_s = Utils.hashMap(Latency.ZERO, type1List);
		}
		// An empty map, whether from the dependency or after pruning, means this stride adds
		// nothing.
		if (type1_s.size() == 0) {
			if (trace) { LOG.trace("Constructed 0 new macros for stride " + stride); }
			return null;
		} else {
			if (trace) { LOG.trace("Constructed type1_s " + type1_s.size()); }
		}
		// One macro is built per base macro across every latency, and each is passed to addToAggr
		// with this worker's index.
		for (List<MacroLike> type1_l : type1_s.values()) {
			for (MacroLike type1 : type1_l) {
				MM_2R1Ws_S70 macro = new MM_2R1Ws_S70(
					A_MM_2R1Ws_S70.this.algoRunner,_ax,f,w,b,
					n,wP,numBanks,gateCount,type1,type1_n);
				addToAggr(_ax,_aggr,macro,_propfn,_worstPropVals,_tidx);
			}
		}
		return null;
		}});
					return RV.of(_closures, _diag);
				}}));
			}
		}
		// Futures are awaited in submission order; a failed task makes get throw, which aborts the
		// whole generation.
		Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
			iter.remove();
			_closures.addAll(fut.get().rv());
			_diag._addAll(fut.get().diag());
		}
		// Round-robin dealing: with 5 closures and nt = 2, worker 0 gets closures 1, 3 and 5, and
		// worker 1 gets 2 and 4.
		List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
		{
			int k = 0;
			for (int i = 0; i < _nt; i++) { lClosures.add(new ArrayList<fn1<Void,Integer>>()); }
			for (fn1<Void,Integer> c : _closures) {
				lClosures.get(k).add(c);
				k = (k + 1) % _nt;
			}
		}
		List<Future<Void>> futs = Utils.newLinkedList();
		// Each index goes to exactly one task, so closures on different tasks use different
		// per-index aggregator maps and Diags.
		for (int i = 0; i < _nt; i++) { 
			final int tidx = i;
			final List<fn1<Void,Integer>> cs = lClosures.get(i); // Might be an empty list
			futs.add(_es.submit(new Callable<Void>(){
				@Override public Void call() {
				for (final fn1<Void,Integer> c : cs) { c.invoke(tidx); }
				return null;
			}}));
		}
		// All workers must finish before merging, or the merge could read maps still being filled.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		// Per-worker aggregators and Diags are folded into the shared ones, which are then turned
		// into the latency-keyed result.
		for (HashMap<Latency,Aggregator<MM_2R1Ws_S70>> _a : _aggrs) {
			addToAggr(_ax,_aggr,_a);
		}
		for (Diag _d : _diags) { _diag._addAll(_d); }
		return aggrsToRes(_aggr,_diag);
	}
}
