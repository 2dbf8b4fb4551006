/*
 * Produces candidate MM_1R5Wc_F2 macros for a context by striding over bank counts and padded bit
 * widths, and combines three kinds of sub-macro taken from the A_CM_1RW, A_CM_1R1W and A_CM_6R1W
 * algorithms. Results are cached per AlgoContext, and the cache loader first filters or merges the
 * context through the mode's AlgoConfig. Striding runs on a fresh thread pool in two phases.
 * First, one task per accepted bank count builds closures, one per padded bit width. Then those
 * closures are dealt round-robin to nt workers, and each worker writes only to its own aggregator,
 * Diag and worst-value slot, chosen by its thread index; the slots are merged once every worker
 * has finished.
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

public final class A_MM_1R5Wc_F2 extends AlgoBase<MM_1R5Wc_F2> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R5Wc_F2.class);
	/**
	 * Both flags are read once when the class loads, so a log level changed at runtime is not seen
	 * by the guarded logging below.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Maps each AlgoContext to its macros grouped by latency, plus diagnostics; it is filled only
	 * through the loader built in the runner-based constructor.
	 */
	private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1R5Wc_F2>>>> mem;
	
	/**
	 * Dependent algorithms
	 */
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_6R1W_INSTANCE;


	/**
	 * Leaves the cache and all dependent algorithms null, so getMacros and striding can only work
	 * on instances built with an AlgoRunner.
	 */
	public A_MM_1R5Wc_F2() {
		mem = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_1R1W_INSTANCE = null;
		A_CM_6R1W_INSTANCE = null;
	}

	public A_MM_1R5Wc_F2(AlgoRunner algoRunner) {
		super(algoRunner);
		// On a miss, the loader looks up the config for the context's mode, a and rdepth. A
		// rejecting config yields an empty map tagged ALGO_CONFIG_FILTERED without striding, and a
		// null config leaves the context unchanged. The cache key stays the original context, even
		// when striding uses the merged one.
		mem = this.algoRunner.<AlgoContext,RV<HashMap<Latency,List<MM_1R5Wc_F2>>>>newCache(
				"A_MM_1R5Wc_F2",
				false,
				new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R5Wc_F2>>>>() {
					@Override
					public RV<HashMap<Latency,List<MM_1R5Wc_F2>>> load(AlgoContext ax) {
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<Latency,List<MM_1R5Wc_F2>>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		// These names match the deps listed in algoProps; they feed type1, type2 and type3
		// respectively.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
		A_CM_6R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_6R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R5Wc_F2";
		PortCapability pc = PortCapability.portCap("1R5Wc");
		boolean isConcrete = true;
		List<String> tags = Utils.arrList("MT");
		List<String> deps = Utils.arrList("A_CM_1RW","A_CM_1R1W","A_CM_6R1W");
		List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("1RW",new Roles("BASE")),
				new TypeProps("1R1W",new Roles("TAG")),
				new TypeProps("6R1W",new Roles("MT")));
		AlgoProps props = new AlgoProps(name,pc,isConcrete,tags,deps,typeProps);
		return props;
	}

	@Override
	public RV<HashMap<Latency,List<MM_1R5Wc_F2>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache, so a refused context returns an empty map
		// with the refusing Diag, and nothing is cached for it.
		Diag allowed = algoRunner.isAllowed(ax,this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency,List<MM_1R5Wc_F2>>(),allowed);
		}
		return mem.getUnchecked(ax);
	}

/**
 * Each cache miss gets its own pool, which the finally block shuts down even when striding fails;
 * checked exceptions are rethrown unchecked through Throwables.propagate.
 */
private RV<HashMap<Latency,List<MM_1R5Wc_F2>>> genMacrosByStriding(final AlgoContext _ax) {
	final Utils.Pair<ExecutorService,Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
	final ExecutorService es = _pair.first();
	final int nt = _pair.second();
	RV<HashMap<Latency,List<MM_1R5Wc_F2>>> ret = null;
	try {
		ret = genMacrosByStriding(_ax,es,nt);
	} catch(Exception e) {
		throw Throwables.propagate(e);
	} finally {
		AlgoRunnerUtils.shutdownPool(es);
	}
	return ret;
}

private RV<HashMap<Latency,List<MM_1R5Wc_F2>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
	final Frequency f = _ax.f;
	final Words w = _ax.w;
	final Bits b = _ax.b;
	final boolean _efopt = _ax.efopt;
	// The property function taken from the cost object, used by addToAggr to rank macros.
	final fn1<Object,MM_1R5Wc_F2> _propfn = _ax.c.<MM_1R5Wc_F2>getPropFn((MM_1R5Wc_F2)null,true);

	final HashMap<Latency,Aggregator<MM_1R5Wc_F2>> _aggr = Utils.<Latency,Aggregator<MM_1R5Wc_F2>>newHashMap();
	Diag _diag = Diag.<Latency,Aggregator<MM_1R5Wc_F2>>NEW_EMPTY();

	// Thread-local snapshots, to avoid excessive concurrency
	final List<HashMap<Latency,Aggregator<MM_1R5Wc_F2>>> _aggrs = Utils.<HashMap<Latency,Aggregator<MM_1R5Wc_F2>>>newArrList(_nt);
	for (int i=0;i<_nt;i++) {
		_aggrs.add(new HashMap<Latency,Aggregator<MM_1R5Wc_F2>>());
	}
	final List<Diag> _diags = Utils.<Diag>newArrList(_nt);
	for (int i=0;i<_nt;i++) {
		_diags.add(Diag.NEW_EMPTY());
	}
	final List<Object> _worstPropVals = Utils.newArrList(_nt);
	for (int i=0;i<_nt;i++) {
		// Each worker's worst value starts at the cost's maximum, and addToAggr updates it as
		// macros are added.
		_worstPropVals.add(_ax.c.propMaxVal());
	}

	/**
	 * Handing a closure to every thread so that later on each thread continues to
	 * receive, create and compute macros.
	 */
	final List<fn1<Void,Integer>> _closures = Utils.<fn1<Void,Integer>>newArrList();
	List<Future<RV<List<fn1<Void,Integer>>>>> _futs = Utils.<Future<RV<List<fn1<Void,Integer>>>>>newLinkedList();

	// Rep loop
	for (int rep=0;rep<1;rep++) {
		// A one-bit width, used only as the bit width for the type3 lookup.
		final Bits bv = AlgoUtils.bits(1);		// Valid
		
		// n loop
		final BankCountStrider n_s = new BankCountStrider(2,_ax.bcl.max(0));
		final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
		_diag._addAll(n_strides.diag());

		for (final BankCount n : n_strides.rv()) {
			final Bits p = AlgoUtils.bits(AlgoUtils.lg(n));
			final Words wP = ArithUtils.ceil(w,n);
			// m = n + 5, so n = 4 gives m = 9; m is used as the count for all three sub-macro
			// types.
			final BankCount m = ArithUtils.add(n,5);
			final NumBanks numBanks = new NumBanks(n);
			// A bank count that the limit rejects adds BCL_NEVER_SATISFIED and submits no task for
			// that n.
			if (!_ax.bcl.accepts(numBanks)) {
				_diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
				continue;
			}

			// Computes 1.3·(1535.1794 + 36.50803n + 60.721119b + 1.21992nb + 0.061526589bf). For n
			// = 2 and b = 32 this gives about 4718.15 + 2.5595f. It is computed once per n and
			// shared by every bP closure of that n.
			final Double gateCount = ArithUtils.mult(1.3,ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
					ArithUtils.mult(36.50803,AlgoUtils.D(n))),
					ArithUtils.mult(60.721119,AlgoUtils.D(b))),
					ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),
					ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));
			
			// bP loop
			_futs.add(_es.<RV<List<fn1<Void,Integer>>>>submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
				public RV<List<fn1<Void,Integer>>> call() {
					final List<fn1<Void,Integer>> _closures = Utils.<fn1<Void,Integer>>newArrList();
					Diag _diag = Diag.NEW_EMPTY();
					// The upper bound for bP is b plus the check bits of the first scheme present,
					// tested in the order ECC, HEC, QEC, OEC, then parity (+1, so 32 becomes 33);
					// with none of them it is b itself.
					final BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ? ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue() : 
						_ax.ecc.hasHEC() ? ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue() : 
							_ax.ecc.hasQEC() ? ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue() :
								_ax.ecc.hasOEC() ? ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue() :
									_ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
					final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
					_diag._addAll(bP_strides.diag());

					for (final Bits bP : bP_strides.rv()) {
						_closures.add(new fn1<Void,Integer>(){
							// Invoked in phase two with the worker's index, which picks that
							// worker's private aggregator, Diag and worst value.
							public Void invoke(final Integer _tidx) {
								HashMap<Latency,Aggregator<MM_1R5Wc_F2>> _aggr = _aggrs.get(_tidx);
								Diag _diag = _diags.get(_tidx);
								Object _worstPropVal = _worstPropVals.get(_tidx);
								// Starts at the cost's zero value; with efopt on, it carries the
								// running best value from type1 through type2 to type3 pruning.
								Object _bPVTNow = _ax.c.propZeroVal();
								
								String stride = "";
								if (debug) {
									stride = Utils.summaries(f,w,b,n,bP,p,wP,m,bv,numBanks,gateCount).toString();
									L.debug("Generating one stride for params: "+stride);
								}

								// ------------------------------------------------- 
								// Number of distinct type1
								int type1_n = m.intValue();
								HashMap<Latency,List<MacroLike>> type1_s = null;
								// A count of zero puts a single null entry under Latency.ZERO, so
								// the nested construction loops still run once for this type.
								if (type1_n == 0) {
									List<MacroLike> list = Utils.<MacroLike>newArrList(1);
									list.add(null);
									type1_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
								} else {
									RV<HashMap<Latency,List<MacroLike>>> macrosRv = A_CM_1RW_INSTANCE.getMacros(
											_ax.assocFWB_A_CM(f,wP,bP,MM_1R5Wc_F2.type1_roles));
									type1_s = macrosRv.rv();
									if (_efopt) {
										// With efopt on, candidates are pruned against the
										// worker's worst value and the type count, and the
										// returned value replaces the running best.
										Pair<HashMap<Latency,List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type1_s,type1_n);
										type1_s = pair.first();
										_bPVTNow = pair.second();
									}
									_diag._addAll(macrosRv.diag());
								}
								// If any type has no candidates, no macro can exist for this
								// stride, so the closure returns before doing the later, costlier
								// lookups.
								if (type1_s.size() == 0) {
									if (trace) L.trace("Constructed 0 new macros for stride "+stride);
									return null;
								} else if (trace) {
									L.trace("Constructed type1_s "+type1_s.size());
								}

								// ------------------------------------------------- 
								// Number of distinct type2
								int type2_n = m.intValue();
								HashMap<Latency,List<MacroLike>> type2_s = null;
								if (type2_n == 0) {
									List<MacroLike> list = Utils.<MacroLike>newArrList(1);
									list.add(null);
									type2_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
								} else {
									// type2 is looked up at width p, derived from lg(n), rather
									// than at bP.
									RV<HashMap<Latency,List<MacroLike>>> macrosRv = A_CM_1R1W_INSTANCE.getMacros(
											_ax.assocFWB_A_CM(f,wP,p,MM_1R5Wc_F2.type2_roles));
									type2_s = macrosRv.rv();
									if (_efopt) {
										Pair<HashMap<Latency,List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type2_s,type2_n);
										type2_s = pair.first();
										_bPVTNow = pair.second();
									}
									_diag._addAll(macrosRv.diag());
								}
								if (type2_s.size() == 0) {
									if (trace) L.trace("Constructed 0 new macros for stride "+stride);
									return null;
								} else if (trace) {
									L.trace("Constructed type2_s "+type2_s.size());
								}

								// ------------------------------------------------- 
								// Number of distinct type3
								int type3_n = m.intValue();
								HashMap<Latency,List<MacroLike>> type3_s = null;
								if (type3_n == 0) {
									List<MacroLike> list = Utils.<MacroLike>newArrList(1);
									list.add(null);
									type3_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
								} else {
									// type3 is looked up at the one-bit width bv.
									RV<HashMap<Latency,List<MacroLike>>> macrosRv = A_CM_6R1W_INSTANCE.getMacros(
											_ax.assocFWB_A_CM(f,wP,bv,MM_1R5Wc_F2.type3_roles));
									type3_s = macrosRv.rv();
									if (_efopt) {
										Pair<HashMap<Latency,List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type3_s,type3_n);
										type3_s = pair.first();
										_bPVTNow = pair.second();
									}
									_diag._addAll(macrosRv.diag());
								}
								if (type3_s.size() == 0) {
									if (trace) L.trace("Constructed 0 new macros for stride "+stride);
									return null;
								} else if (trace) {
									L.trace("Constructed type3_s "+type3_s.size());
								}

								// Construct macros
								for (List<MacroLike> type1_l : type1_s.values()) {
									for (MacroLike type1 : type1_l) {
										for (List<MacroLike> type2_l : type2_s.values()) {
											for (MacroLike type2 : type2_l) {
												for (List<MacroLike> type3_l : type3_s.values()) {
													for (MacroLike type3 : type3_l) {
														MM_1R5Wc_F2 macro = new MM_1R5Wc_F2(algoRunner,_ax,f,w,b,n,bP,p,wP,m,bv,numBanks,gateCount,
																type1,type1_n,
																type2,type2_n,
																type3,type3_n);
														// The worker index and the whole worst-value list
														// are passed on, so the update lands in this
														// worker's slot.
														AlgoBase.<MM_1R5Wc_F2>addToAggr(_ax,_aggr,macro,_propfn,_worstPropVals,_tidx);
													}
												}
											}
										}
									}
								}
								return null;
							}
						});
					} // bP_strides.rv() loop
					return RV.<List<fn1<Void,Integer>>>of(_closures,_diag);
				}
			}));
		} // n_strides.rv() loop
	} // rep loop

	// Collect the closures built by each task
	Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = _futs.iterator();
	// Futures are drained in submission order, and each is removed once read; a failed task makes
	// get throw, which ends striding here.
	while (iter.hasNext()) {
		final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
		iter.remove();
		_closures.addAll(fut.get().rv());
		_diag._addAll(fut.get().diag());
	}

	// Run the closures passed to all threads
	List<List<fn1<Void,Integer>>> lClosures = Utils.<List<fn1<Void,Integer>>>newArrList(_nt);
	// Closure j goes to worker j % nt: with nt = 4 and 10 closures, workers 0 and 1 get three each
	// and workers 2 and 3 get two each.
	int k=0;
	for (int i=0;i<_nt;i++) { lClosures.add(new ArrayList<fn1<Void,Integer>>()); }
	for (fn1<Void,Integer> c : _closures) {
		lClosures.get(k).add(c);
		k = (k+1) % _nt;
	}
	List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
	for (int i=0;i<_nt;i++) {
		final int tidx = i;
		final List<fn1<Void,Integer>> cs = lClosures.get(i);
		// Each worker runs its list one closure at a time with a fixed tidx, so each per-thread
		// slot is only ever used by one thread.
		futs.add(_es.<Void>submit(new Callable<Void>() {
			public Void call() {
				for (fn1<Void,Integer> c : cs) { c.invoke(tidx); }
				return null;
			}
		}));
	}
	Iterator<Future<Void>> iter1 = futs.iterator();
	while (iter1.hasNext()) {
		final Future<Void> fut = iter1.next();
		iter1.remove();
		// Blocks until every worker is done, so the merge below sees finished slots; any worker
		// exception propagates.
		fut.get();
	}

	// Merges per-thread results into the shared map only after all workers finish, because the
	// per-thread maps are unsynchronized.
	for ( HashMap<Latency,Aggregator<MM_1R5Wc_F2>> _a : _aggrs) {
		AlgoBase.<MM_1R5Wc_F2>addToAggr(_ax,_aggr,_a);
	}
	for ( Diag _d : _diags) {
		_diag._addAll(_d);
	}

	// Converts the merged aggregators and the combined diagnostics into the latency-keyed result
	// that gets cached.
	return AlgoBase.<MM_1R5Wc_F2>aggrsToRes(_aggr,_diag);
}

};
