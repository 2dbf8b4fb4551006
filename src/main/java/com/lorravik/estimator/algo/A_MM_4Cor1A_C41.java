/*
 * Builds and caches the MM_4Cor1A_C41 macros for an AlgoContext. Each macro is put together from
 * four base macros that come from the A_CM_1R1W algorithm. getMacros first asks the runner whether
 * the context is allowed. The cache loader then filters and merges the context through the mode's
 * AlgoConfig and generates in two phases on a fresh thread pool. First, one task per bank-count
 * stride yields a closure. Then the closures are dealt round-robin to worker slots, each owning
 * its own aggregator map, Diag and worst-property entry chosen by slot index, and these are merged
 * into the result at the end.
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
import com.lorravik.estimator.common.Diag.Msg;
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

public final class A_MM_4Cor1A_C41 extends AlgoBase<MM_4Cor1A_C41> {
	
	private static final Logger L = LoggerFactory.getLogger(A_MM_4Cor1A_C41.class);
	/**
	 * Both flags are read once when the class loads, so changing the log level later does not
	 * affect them.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * Keyed by the original context, not the merged one; filtered contexts are cached too, as
	 * empty maps.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4Cor1A_C41>>>> mem;

	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves both fields null; only the runner constructor wires the cache and the dependency.
	 */
	public A_MM_4Cor1A_C41() {
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}
	
	public A_MM_4Cor1A_C41(AlgoRunner algoRunner) {
		super(algoRunner);
		
		mem = this.algoRunner.newCache("A_MM_4Cor1A_C41", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4Cor1A_C41>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_4Cor1A_C41>>> load(AlgoContext ax) {

				// A context the config rejects yields an empty map carrying ALGO_CONFIG_FILTERED
				// instead of generating.
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					if (!ac.algoContextOk(ax))
						return RV.of(new HashMap<>(), Diag.of(Msg.ALGO_CONFIG_FILTERED));
					ax = ac.mergedAlgoContext(ax);
				}
				
				return genMacrosByStriding(ax);
			}});

		// Resolved by the same name listed in deps in algoProps.
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
		
	}
	
	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_4Cor1A_C41";
		PortCapability pc = PortCapability.portCap("4Cor1A");
		List<String> tags = Utils.arrList("CNT");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(
									new TypeProps("1R1W", new Roles("BASE"))
									);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_4Cor1A_C41>>> getMacros(AlgoContext ax) {
		// Any message in the returned Diag blocks generation; that empty result bypasses the
		// cache.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}
	
	private RV<HashMap<Latency, List<MM_4Cor1A_C41>>> genMacrosByStriding(final AlgoContext _ax) {
		// A new pool per generation, shut down in finally even on failure; checked exceptions are
		// rethrown unchecked.
		Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = _pair.first();
		int nt = _pair.second();
		try {
			RV<HashMap<Latency, List<MM_4Cor1A_C41>>> ret = genMacrosByStriding(_ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	private RV<HashMap<Latency, List<MM_4Cor1A_C41>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {

		final Frequency f = _ax.f;
		final Words w = _ax.w;
		final Bits b = _ax.b;
		final boolean _efopt = _ax.efopt;
		final Utils.fn1<Object,MM_4Cor1A_C41> _propfn = _ax.c.getPropFn((MM_4Cor1A_C41) null, true);

		final HashMap<Latency, Aggregator<MM_4Cor1A_C41>> _aggr = Utils.newHashMap();
		Diag _diag = Diag.NEW_EMPTY();

		// One slot per worker so that closures invoked with index tidx in [0, _nt) write only to
		// slot tidx.
		final List<HashMap<Latency,Aggregator<MM_4Cor1A_C41>>> _aggrs = Utils.newArrList(_nt); {
			for (int i = 0; i < _nt; i++) {
				_aggrs.add(new HashMap<>());
			}
		}
		
		final List<Diag> _diags = Utils.newArrList(_nt); {
			for (int i = 0; i < _nt; i++) {
				_diags.add(Diag.NEW_EMPTY());
			}
		}
		
		final List<Object> _worstPropVals = Utils.newArrList(_nt); {
			for (int i = 0; i < _nt; i++) {
				// Each slot's worst value starts at the property maximum, and addToAggr is given
				// the list and slot index.
				_worstPropVals.add(_ax.c.propMaxVal());
			}
		}
		
		final List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
		
		List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
		
		// The bound of 1 makes this body run exactly once.
		for (int rep=0;rep < 1; rep++) {
			
			// Base macros are requested at the data width plus its ECC bits.
			Bits bP = ArithUtils.add(b, AlgoUtils.ECC_BITS(b));
			
			NumBanks numBanks = new NumBanks(1);
			// If one bank is not accepted, no stride is scheduled and the result is empty apart
			// from BCL_NEVER_SATISFIED.
			if (!_ax.bcl.accepts(numBanks)) {
				_diag._add(Msg.BCL_NEVER_SATISFIED);
			} else {
				
				// Gate estimate is D(b) times 10 times 4; for example, D(b) of 8 gives 320.
				Double gateCount = ArithUtils.mult(ArithUtils.mult(AlgoUtils.D(b),10.0),4.0);

				// Strides cover bank counts from 1 up to the limit's max(0).
				BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
				RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
				_diag._addAll(n_strides.diag());
				for (BankCount n : n_strides.rv()) {

					// These tasks only wrap the work in a closure; the actual building runs in
					// phase two with a slot index.
					_futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
						@Override
						public RV<List<Utils.fn1<Void, Integer>>> call() {
							
							List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
							Diag _diag = Diag.NEW_EMPTY();
							_closures.add(new Utils.fn1<Void,Integer>() {
								@Override
								public Void invoke(Integer _tidx) {
									
									HashMap<Latency, Aggregator<MM_4Cor1A_C41>> _aggr = _aggrs.get(_tidx);
									Diag _diag = _diags.get(_tidx);
									Object _worstPropVal = _worstPropVals.get(_tidx);
									// Best value seen so far in this closure, starting at the
									// property's zero and updated by the pruning below.
									Object _bPVTNow = _ax.c.propZeroVal();
									
									String stride = "";
									if (debug) {
										stride = Utils.summaries(f, w, b, n, bP, numBanks, gateCount).toString();
										L.debug("Generating one stride for params: "+stride);
									}
									
									RV<HashMap<Latency, List<MacroLike>>> rv = null;
									
									// Four base macros per composite; the count goes both to
									// pruning and to the constructor.
									final int type1_n = 4;
									HashMap<Latency, List<MacroLike>> type1_s = null;
									
									if (type1_n != 0) {
										rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, w, bP, MM_4Cor1A_C41.type1_roles));
										type1_s = rv.rv();
										if (_efopt) {
											// With efopt, base macros that cannot improve on the
											// slot's worst value are dropped, and the best value
											// is carried forward.
											Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = A_MM_4Cor1A_C41.this.removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
											type1_s = p1.first();
											_bPVTNow = p1.second();
										}
										_diag._addAll(rv.diag());
									} else {
										List<MacroLike> l = Utils.newArrList(1);
										l.add(null);
										type1_s = Utils.hashMap(Latency.ZERO, l);
									}
							
									// No base macros means no candidate for this stride.
									if (type1_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride " + stride);
										return null;
									}
									
									if (trace) L.trace("Constructed type1_s " + type1_s.size());
									
									// One candidate per base macro across every latency bucket.
									for (List<MacroLike> type1_l : type1_s.values()) {
										for (MacroLike type1 : type1_l) {
											MM_4Cor1A_C41 m = new MM_4Cor1A_C41(algoRunner, _ax, f, w, b, n, bP, numBanks, gateCount,
													                                      type1, type1_n);
											addToAggr(_ax, _aggr, m, _propfn, _worstPropVals, _tidx);
										}
									}
									
									return null;
								}
							});
							return RV.of(_closures, _diag);
						}
					}));

				}
			}
		}

		{
			// Draining in submission order; get blocks and rethrows a task failure as
			// ExecutionException.
			Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator();
			while(iter.hasNext()) {
				Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
				iter.remove();
				_closures.addAll(fut.get().rv());
				_diag._addAll(fut.get().diag());
			}
		}

		{
			// spread the closures round-robin over the worker threads
			List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
			{
				int k=0;
				for (int i=0;i<_nt;i++) {
					lClosures.add(new ArrayList<>());
				}
				// Round-robin deal, e.g. 5 closures and _nt of 2: slot 0 gets the 1st, 3rd and
				// 5th, slot 1 the 2nd and 4th.
				for (fn1<Void, Integer> c:_closures) {
					lClosures.get(k).add(c);
					k = (k+1)%_nt;
				}
			}
			
			List<Future<Void>> futs = Utils.newLinkedList();
			// One task per slot, even an empty one, so tidx matches the slot's aggregator, Diag
			// and worst value.
			for (int i=0;i<_nt;i++) {
				final int tidx = i;
				final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
				futs.add(_es.submit(new Callable<Void>() {
					@Override
					public Void call() {
						for (fn1<Void,Integer> c : cs) {
							c.invoke(tidx);
						}
						return null;
					}
				}));
			}
			
			{
				Iterator<Future<Void>> iter = futs.iterator();
				for (;iter.hasNext();) {
					Future<Void> fut = iter.next();
					iter.remove();
					// Waiting on every task ensures all slot maps are complete before they are
					// merged below.
					fut.get();
				}
			}
		}
		
		// Per-slot aggregators fold into the single map only after all workers have finished.
		for (HashMap<Latency, Aggregator<MM_4Cor1A_C41>> _a : _aggrs) {
			addToAggr(_ax, _aggr, _a);
		}
		
		for (Diag _d : _diags) {
			_diag._addAll(_d);
		}
		
		// Turns the merged aggregators and collected diagnostics into the latency-keyed result
		// that the cache stores.
		return aggrsToRes(_aggr, _diag);
	}

}
