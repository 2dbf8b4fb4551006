/*
 * Generates MM_1RW_B1 macros for one-read/write, base-role contexts by building each one from an
 * A_CM_1RW macro, stepping through bank counts and widened bit widths in parallel. getMacros
 * checks permission and then reads a per-AlgoContext cache. On a miss, the cache loader applies
 * any mode config and calls genMacrosByStriding. That method first turns every accepted (bank
 * count, bit width) pair into a closure, then runs the closures round-robin across pool threads.
 * Each thread writes to its own aggregator, diagnostics and worst-value slots, and these are
 * merged after all threads finish.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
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

public final class A_MM_1RW_B1 extends AlgoBase<MM_1RW_B1> {
	private final static Logger L = LoggerFactory.getLogger(A_MM_1RW_B1.class);
	private final static boolean trace = L.isTraceEnabled();
	private final static boolean debug = L.isDebugEnabled();
	
	/**
	 * Dependency algorithm, looked up by name "A_CM_1RW"; its macros become the type1 part of
	 * every generated macro.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	/**
	 * Memoized results keyed by the caller's AlgoContext, even when the loader swaps in a merged
	 * context for the actual generation.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW_B1>>>> mem;
	
	/**
	 * Leaves both fields null; only the AlgoRunner constructor creates the cache and fetches the
	 * dependency.
	 */
	@SuppressWarnings("unused")
	public A_MM_1RW_B1() {
		this.mem = null;
		this.A_CM_1RW_INSTANCE = null;
	}
	
	@SuppressWarnings("unused")
	public A_MM_1RW_B1(AlgoRunner algoRunner) {
		super(algoRunner);
		// The second constructor argument is false; the loader is what runs generation on a cache
		// miss.
		this.mem = algoRunner.newCache("A_MM_1RW_B1", false, new CacheLoader<AlgoContext, RV<HashMap<Latency,List<MM_1RW_B1>>>>() {
			 @Override public RV<HashMap<Latency, List<MM_1RW_B1>>> load(AlgoContext ax) {
				 AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				 if(ac != null) {
					 // A context rejected by the mode's config yields an empty map with
					 // ALGO_CONFIG_FILTERED instead of generating anything.
					 if(!ac.algoContextOk(ax)) {
						 return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					 }
					 ax = (ac.mergedAlgoContext(ax));
				 }
				 
				 return genMacrosByStriding(ax);
			}
		});
		this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
	}
	/** List of properties of the algo */
	@Override
	protected AlgoProps algoProps() {
		// Declares A_CM_1RW as a dependency, matching the instance fetched in the constructor.
		final String name = "A_MM_1RW_B1";
		final PortCapability pc = PortCapability.portCap("1RW");
		final List<String> tags = arrList("BASE");
		final List<String> deps = arrList("A_CM_1RW");
		final List<TypeProps> typeProps = arrList(new TypeProps("1RW", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override public RV<HashMap<Latency, List<MM_1RW_B1>>> getMacros(AlgoContext ax) {
		// Checked before the cache, so a disallowed context is never generated or cached and gets
		// only the diagnostic back.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
		
		return mem.getUnchecked(ax);
	}
	
	private RV<HashMap<Latency, List<MM_1RW_B1>>> genMacrosByStriding(AlgoContext _ax) {
		// Each generation run gets a fresh pool that the finally block shuts down even on failure;
		// checked exceptions are rethrown unchecked through Throwables.propagate.
		Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = _pair.first(); final int nt = _pair.second();
		
		try { RV<HashMap<Latency,List<MM_1RW_B1>>> ret = genMacrosByStriding(_ax, es, nt);
			return ret;
		} catch (Exception e) { throw Throwables.propagate(e);
		} finally { AlgoRunnerUtils.shutdownPool(es); }
	}
	
	/**
	 * _nt must match the pool's thread count, because each pool task uses one per-thread slot
	 * chosen by its index.
	 */
	private RV<HashMap<Latency, List<MM_1RW_B1>>> genMacrosByStriding(final AlgoContext _ax,
			final ExecutorService _es, final int _nt) throws Exception {
		// shorthands
		final Frequency f = _ax.f;
		final Words w = _ax.w;
		final Bits b = _ax.b;
		final boolean _efopt = _ax.efopt;
		final fn1<Object, MM_1RW_B1> _propfn = _ax.c.getPropFn((MM_1RW_B1) null, true);
		final HashMap<Latency, Aggregator<MM_1RW_B1>> _aggr = newHashMap();
		Diag _diag = Diag.NEW_EMPTY();
		
		// create thread local data
		final List<HashMap<Latency,Aggregator<MM_1RW_B1>>> _aggrs = newArrList(_nt); 
		for(int i = 0; i < _nt; i++) _aggrs.add(new HashMap<>());
		final List<Diag> _diags = newArrList(_nt);
		for(int i = 0; i < _nt; i++) _diags.add(Diag.NEW_EMPTY());
		final List<Object> _worstPropVals = newArrList(_nt);
		// Each thread's worst property value starts at propMaxVal and is passed to addToAggr along
		// with the thread index.
		for(int i = 0; i < _nt; i++) _worstPropVals.add(_ax.c.propMaxVal());
		
		// submit jobs for generating closures over stride params
		final List<fn1<Void, Integer>> _closures = newArrList(); {
			final List<Future<RV<List<fn1<Void,Integer>>>>> _futs = newLinkedList();
			// get all the strides
			for(int __ = 0; __ < 1; __++) {
				// Bank counts are stepped from 1 up to bcl.max(0).
				BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
				RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
				_diag._addAll(n_strides.diag());
				// ------
				for(BankCount n : n_strides.rv()) {
					final Words wP = ArithUtils.ceil(w, n);
					final NumBanks numBanks = new NumBanks(n);
					// validate bcl
					if(!_ax.bcl.accepts(numBanks)) {
						_diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;
					}
					// submit job
					_futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
						@Override public RV<List<fn1<Void, Integer>>> call() {
							// The bits strider starts from b widened by the first matching ECC
							// kind, checked in the order ECC, HEC, QEC, OEC, then parity. Parity
							// adds one bit, so b=32 with parity starts at 33; with none it starts
							// at b.
							List<fn1<Void, Integer>> _closures = newArrList(); Diag _diag = Diag.NEW_EMPTY();
							// get all the bitsperblock strides
							BitsStrider bP_s = new BitsStrider(
							_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
							(_ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
							(_ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
							(_ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
							(_ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))));
							RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							_diag._addAll(bP_strides.diag());
							// ------
							for(Bits bP : bP_strides.rv()) {
								// gateCount scales the extra width bP − b by 1000.
								final Double gateCount = ArithUtils.mult(1000D, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
								// closure building the macros of this stride
								_closures.add(new fn1<Void, Integer>() {
									// Called with a thread index and reads and writes only that
									// index's aggregator, diag and worst value, so no two tasks
									// touch the same slot.
									@Override public Void invoke(Integer _tidx) {
										HashMap<Latency, Aggregator<MM_1RW_B1>> _aggr = _aggrs.get(_tidx);
										Diag _diag = _diags.get(_tidx);
										Object _worstPropVal = _worstPropVals.get(_tidx);
										Object _bPVTNow = _ax.c.propZeroVal();
										
										String stride = "";
										// The stride summary is built only when debug logging is
										// on; otherwise the trace messages carry an empty stride.
										if(debug) {
											stride = summaries(f,w,b,n,bP,wP,numBanks,gateCount).toString();
											L.debug("Generating one stride for params: " + stride);
										}
										
										// contribution from type1
										int type1_n = n.intValue() * 1;
										HashMap<Latency, List<MacroLike>> type1_s = null;
										if(type1_n != 0) {
											// Each bank holds wP words of bP bits, and the
											// A_CM_1RW macros for that shape are the candidates.
											RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1RW_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, bP, MM_1RW_B1.type1_roles));
											type1_s = __rv.rv();
											
											// With efopt, candidates worse than this thread's
											// current worst value are dropped, and the best
											// property value found replaces _bPVTNow.
											if(_efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> __p = 
												removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
												type1_s = __p.first(); _bPVTNow = __p.second();
											}
											
											_diag._addAll(__rv.diag());
										} else {
											// no type1 instances: a single null placeholder
											List<MacroLike> __l = newArrList(1);
											// A single null entry under Latency.ZERO makes the
											// loop below run once, building a macro with no type1
											// part.
											__l.add(null);
											type1_s = hashMap(Latency.ZERO, __l);
										}
										
										// No surviving candidates means this stride contributes no
										// macros.
										if(type1_s.size() == 0) {
											if(trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if(trace) L.trace("Constructed " + "type1_s " + type1_s.size());
										}
										
										// Builds one MM_1RW_B1 for every candidate across all
										// latencies, each added to this thread's aggregator.
										for(List<MacroLike> type1_l : type1_s.values()) {
											for(MacroLike type1 : type1_l) {
												// create new macro
												MM_1RW_B1 __m = new MM_1RW_B1(algoRunner, _ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, type1_n);
												// add to aggregate
												addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
											}
										}
										return null;
									}
								});
							}
							
							// Returns closures without running them; the collector below gathers
							// them into one list.
							return RV.of(_closures, _diag);
						}
					}));
				}
			}
			// ------
			Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
			// Waits on jobs in submission order; a failed job makes get throw, which aborts
			// generation through the caller's propagate.
			while(iter.hasNext()) {
				Future<RV<List<fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
				// Both get calls return the same completed result.
				_closures.addAll(fut.get().rv());
				_diag._addAll(fut.get().diag());
			}
		}
		
		// submit  closures for running by threads
		{
			final List<List<fn1<Void, Integer>>> lClosures = newArrList(_nt);
			{ int k = 0;
			// Deals closures round-robin, so 7 closures over 3 threads give lists of 3, 2 and 2.
			for(int i = 0; i < _nt; i++) lClosures.add(new ArrayList<>());
			
			for(fn1<Void,Integer> c : _closures) {
				lClosures.get(k).add(c); k = (k + 1) % _nt;
			}}
		
			final List<Future<Void>> futs = newLinkedList();
			
			for(int i = 0; i < _nt; i++) {
				final int tidx = i;
				final List<fn1<Void, Integer>> cs = lClosures.get(i);
				
				// Exactly one task per thread index, so the per-thread data is never shared
				// between concurrent tasks.
				futs.add(_es.submit(new Callable<Void>() {
					@Override
					public Void call() {
						for(fn1<Void, Integer> c : cs) {
							c.invoke(tidx);
						}
						return null;
					}
				}));
			}
			Iterator<Future<Void>> iter = futs.iterator();
			while(iter.hasNext()) {
				Future<Void> fut = iter.next(); iter.remove();
				// All tasks must finish before the per-thread aggregators and diags are merged
				// into the result below.
				fut.get();
			}
		}
		
		// add aggregators
		for(HashMap<Latency,Aggregator<MM_1RW_B1>> _a : _aggrs) addToAggr(_ax, _aggr, _a);
		// add diags
		for(Diag _d : _diags) _diag._addAll(_d);
		// ------
		return aggrsToRes(_aggr, _diag);
	}
}
