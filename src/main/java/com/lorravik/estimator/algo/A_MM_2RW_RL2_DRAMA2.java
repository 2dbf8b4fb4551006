/*
 * Enumerates candidate 2RW memory macros built from three kinds of component macros, and caches
 * the result for each AlgoContext. getMacros first checks that the runner allows the request. The
 * cache loader then applies any mode-specific AlgoConfig filter and calls genMacrosByStriding,
 * which owns a thread pool for a single run. Generation runs in two parallel phases. In the first,
 * one task per bank count expands word and bit strides into closures. In the second, the closures
 * are dealt round-robin to _nt tasks, each filling its own aggregator, diag and worst-value slot,
 * before everything is merged into one latency-keyed result.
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
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsStrider;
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

//2 Read/Write ports using PSEUDO dual-port using CM

public final class A_MM_2RW_RL2_DRAMA2 extends AlgoBase<MM_2RW_RL2_DRAMA2> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_RL2_DRAMA2.class);
	/**
	 * These flags are read once when the class loads, so changing the log level later does not
	 * switch the guarded logging below on or off.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * The cache is filled only through the loader built in the runner-taking constructor, so each
	 * distinct context is generated at most once per cache entry.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA2>>>> mem;

	/**
	 * Each component algorithm is looked up by name from the runner and serves one part type:
	 * 1RW2p for type1, 1RW for type2 and 1R1W for type3.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;

	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * The cache and all three component algorithms stay null here; only the runner-taking
	 * constructor sets them up.
	 */
	public A_MM_2RW_RL2_DRAMA2() {
		super();
		mem = null;
		A_CM_1RW2p_INSTANCE = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_1R1W_INSTANCE = null;

	}

	public A_MM_2RW_RL2_DRAMA2(final AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_2RW_RL2_DRAMA2", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA2>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA2>>> load(AlgoContext ax) {

						// A null AlgoConfig means the mode has no settings for this case, so the
						// context passes to generation unchanged.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {

							// A filtered context caches an empty map carrying
							// ALGO_CONFIG_FILTERED, so the check runs once per context.
							if (!ac.algoContextOk(ax))
								return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							// Only the local ax is replaced; the cache key stays the context
							// originally requested.
							ax = ac.mergedAlgoContext(ax);
						}

						return genMacrosByStriding(ax);

					}
				});
		// The loader reads these fields only when it runs, which is after the constructor has
		// assigned them.
		A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");

	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_2RW_RL2_DRAMA2";
		PortCapability pc = PortCapability.portCap("2RW");
		List<String> tags = Utils.arrList("RL", "PSEUDO");
		// These dependencies are the same three names fetched in the constructor, and the type
		// props give 1RW2p the BASE role.
		List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW2p", new Roles("BASE")),new TypeProps("1RW", new Roles("UNDEFINED")),new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

    @Override
	public RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA2>>> getMacros(final AlgoContext ax) {
		// Any diag from isAllowed returns an empty map at once, and the cache is not touched, so
		// refusals are not memoized.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA2>>> genMacrosByStriding(final AlgoContext _ax) {
		// The thread count in the pair sizes all per-thread state in the inner overload.
		Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = _pair.first();
		int nt =  _pair.second();
		RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA2>>> ret;

		try {
			ret =  genMacrosByStriding(_ax, es, nt);
		}
		catch(Exception e) {
			// Checked exceptions, including those from futures, are rethrown unchecked, and the
			// finally block shuts the pool down on both success and failure.
			throw Throwables.propagate(e);
		}
		finally {
		  AlgoRunnerUtils.shutdownPool(es);
		}

		return ret;
	}



	private RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA2>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, int _nt) throws Exception {

	    final Frequency f = _ax.f;
		final Words w = _ax.w;
		final Bits b = _ax.b;
		final boolean _efopt = _ax.efopt;
		final Utils.fn1<Object, MM_2RW_RL2_DRAMA2> _propfn = _ax.c.getPropFn((MM_2RW_RL2_DRAMA2) null, true);
		final HashMap<Latency, Aggregator<MM_2RW_RL2_DRAMA2>> _aggr = Utils.newHashMap();
		final Diag _diag = Diag.NEW_EMPTY();
		// Each index of these per-thread lists is used only by the one phase-two task given that
		// index, so plain HashMaps and ArrayLists suffice.
		final List<HashMap<Latency, Aggregator<MM_2RW_RL2_DRAMA2>>> _aggrs = Utils.newArrList(_nt);
		for(int i = 0; i < _nt; i++)
			_aggrs.add(new HashMap<>());
		final List<Diag> _diags = Utils.newArrList(_nt);
		for(int i = 0; i < _nt; i++)
			_diags.add(Diag.NEW_EMPTY());
		final List<Object> _worstPropVals = Utils.newArrList(_nt);
		for(int i = 0; i < _nt; i++)
			_worstPropVals.add(_ax.c.propMaxVal());
		final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();


		// This loop always runs exactly once.
		for(int __ = 0; __ < 1; __++) {
			// The type1 parts are requested at twice the requested frequency.
			final Frequency fP = ArithUtils.mult(f, Integer.valueOf(2));

			final BankCountStrider m_s = new BankCountStrider(Integer.valueOf(1), _ax.bcl.max(0));
			final RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
			_diag._addAll(m_strides.diag());

			for(final BankCount m: m_strides.rv()){

				// As an example, taking ceil and floor as rounded division, w=5000 with m=2 gives
				// wP=2500 and mP=3.
				final Words wP = ArithUtils.ceil(w, m);
				final BankCount mP = ArithUtils.add(m, Integer.valueOf(1));

				// Each phase-one task builds its own _closures and _diag, which shadow the outer
				// ones. These are returned through the future and merged on the calling thread.
				_futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
						final Diag _diag = Diag.NEW_EMPTY();

						final WordsStrider wb_s = new WordsStrider(Integer.valueOf(1024), ArithUtils.ceil(w, m), Integer.valueOf(1024));
						final RV<List<Words>> wb_strides = algoRunner.getStriderFactory().getAllStrides(wb_s);
						_diag._addAll(wb_strides.diag());


						for(final Words wb: wb_strides.rv()){


							// Continuing the example with wb=1024: n=2, wp=2048, wr=452, r=1,
							// wPP=2048 and numBanks=2*(2+1)=6.
							final BankCount n = AlgoUtils.bank_count(ArithUtils.floor(wP, wb));

							final Words wp = ArithUtils.mult(wb, n);

							final Words wr = ArithUtils.sub(wP, wp);

							final BankCount r = AlgoUtils.bank_count(ArithUtils.ceil(wr, wb));

							final Words wPP = ArithUtils.mult(wb, m);


							// The tag bits depend on n+r and are added to the bit width of the
							// type3 parts.
							final Bits p = AlgoUtils.TAG_BITS(ArithUtils.add(n, r));



							final NumBanks numBanks = new NumBanks(ArithUtils.mult(m, ArithUtils.add(n, r)));

							// A bank total that the bank-count limit rejects is recorded once in
							// the diag and skipped before any bit strides are built.
							if (!_ax.bcl.accepts(numBanks)) {
								_diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
								continue;
							}

							BitsStrider bP_s;

							// The ECC modes are tested in this order and the first match decides
							// the width; parity adds exactly one bit.
							if (_ax.ecc.hasECC())
								bP_s = new BitsStrider(Integer.valueOf( ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()));
							else if (_ax.ecc.hasHEC())
								bP_s = new BitsStrider(Integer.valueOf( ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()));
							else if (_ax.ecc.hasQEC())
								bP_s = new BitsStrider(Integer.valueOf( ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()));
							else if (_ax.ecc.hasOEC())
								bP_s = new BitsStrider(Integer.valueOf( ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()));
							else if (_ax.ecc.hasParity())
								bP_s = new BitsStrider(Integer.valueOf( b.getValue() + 1 ));
							else
								bP_s = new BitsStrider(Integer.valueOf( b.getValue() ));
							RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							_diag._addAll(bP_strides.diag());

							for(final Bits bP: bP_strides.rv()) {
								// Each closure captures one full parameter set but does no work
								// until phase two calls it with a thread index.
								_closures.add(new Utils.fn1<Void, Integer>() {
                                        @Override
										public Void invoke(Integer _tidx) {

											final HashMap<Latency, Aggregator<MM_2RW_RL2_DRAMA2>> _aggr = _aggrs.get(_tidx);
											final Diag _diag = _diags.get(_tidx);
											final Object _worstPropVal = _worstPropVals.get(_tidx);
											// When efopt is on, _bPVTNow accumulates a best
											// property value across the three part types in order,
											// and each pruning step receives it.
											Object  _bPVTNow = _ax.c.propZeroVal();


											String stride = "";
									if (debug) {
										stride = Utils.summaries(f, w, b, m, wb, bP, fP, wP, n, wp, wr, r, wPP, p, mP, numBanks).toString();
										L.debug("Generating one stride for params: " + stride);
									}


									int type1_n = mP.intValue();
									HashMap<Latency, List<MacroLike>> type1_s = null;
									// A zero count puts a single null entry under Latency.ZERO, so
									// the cross product below still runs once for that type.
									if (type1_n != 0) {
										RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1RW2p_INSTANCE.getMacros(_ax.assocFWB_A_CM(fP, wp, bP, n, MM_2RW_RL2_DRAMA2.type1_roles));
										type1_s = __rv.rv();
										if (_efopt) {
											Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p =
												removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
											type1_s = __p.first();
											_bPVTNow = __p.second();
										}
										_diag._addAll(__rv.diag());
									}
									else {
										List<MacroLike> __l = Utils.newArrList(1);
										__l.add(null);
										type1_s = Utils.hashMap(Latency.ZERO, __l);
									}
									// An empty map, either from the component or after pruning,
									// ends this stride without adding any macro.
									if (type1_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride " + stride);
										return null;
									}
									if (trace) L.trace("Constructed type1_s " + type1_s.size());

									// r is 0 when wP is an exact multiple of wb, for example
									// w=4096, m=2 and wb=1024, which makes type2_n 0 and selects
									// the placeholder.
									int type2_n = mP.intValue() * r.intValue();
									HashMap<Latency, List<MacroLike>> type2_s = null;
									if (type2_n != 0) {
										RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1RW_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wr, bP, MM_2RW_RL2_DRAMA2.type2_roles));
										type2_s = __rv.rv();
										if (_efopt) {
											Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p =
												removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
											type2_s = __p.first();
											_bPVTNow = __p.second();
										}
										_diag._addAll(__rv.diag());
									}
									else {
										List<MacroLike> __l = Utils.newArrList(1);
										__l.add(null);
										type2_s = Utils.hashMap(Latency.ZERO, __l);
									}
									if (type2_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride " + stride);
										return null;
									}
									if (trace) L.trace("Constructed type2_s " + type2_s.size());

									// The type3 count is fixed at two, so the else branch below
									// never runs.
									int type3_n = 2;
									HashMap<Latency, List<MacroLike>> type3_s = null;
									if (type3_n != 0) {
										// The type3 parts hold wPP words, each widened by the tag
										// bits p.
										RV<HashMap<Latency, List<MacroLike>>> __rv = A_CM_1R1W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wPP, ArithUtils.add(bP, p), MM_2RW_RL2_DRAMA2.type3_roles));
										type3_s = __rv.rv();
										if (_efopt) {
											Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> __p =
												removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);
											type3_s = __p.first();
											_bPVTNow = __p.second();
										}
										_diag._addAll(__rv.diag());
									}
									else {
										List<MacroLike> __l = Utils.newArrList(1);
										__l.add(null);
										type3_s = Utils.hashMap(Latency.ZERO, __l);
									}
									if (type3_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride " + stride);
										return null;
									}
									if (trace) L.trace("Constructed type3_s " + type3_s.size());
									// One macro is built for every combination of type1, type2 and
									// type3 entries across all latencies, so the count is the
									// product of the three list sizes.
									for(List<MacroLike> type1_l: type1_s.values())
										for(MacroLike type1: type1_l)
											for(List<MacroLike> type2_l: type2_s.values())
												for(MacroLike type2: type2_l)
													for(List<MacroLike> type3_l: type3_s.values())
														for(MacroLike type3: type3_l) {
															MM_2RW_RL2_DRAMA2 __m = new MM_2RW_RL2_DRAMA2(algoRunner,
																	_ax, f, w, b, m, wb, bP, fP, wP, n, wp, wr, r, wPP, p, mP, numBanks, type1, type1_n, type2, type2_n, type3, type3_n);

										  // Results go only into this thread's aggregator, and
										  // _worstPropVals is passed along with the same index.
										  addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
										}
										return null;

                            }
                        });
							}
						}
						return RV.of(_closures, _diag);
                }}));
			}
		}
		// The futures are drained in submission order; get blocks, and a failed task's exception
		// propagates out of this method.
		@SuppressWarnings("unchecked")
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator();
		while (iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			_closures.addAll(fut.get().rv());
			_diag._addAll(fut.get().diag());
		}

		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);

		int k = 0;
		for(int i = 0; i < _nt; i++)
		  lClosures.add(new ArrayList<>());
		// Closures are dealt round-robin, so with 5 closures and _nt=2, slot 0 gets closures 0, 2
		// and 4 and slot 1 gets closures 1 and 3.
		for(Utils.fn1<Void, Integer> c: _closures) {
			lClosures.get(k).add(c);
			k=((k+1)%_nt);
		}


		List<Future<Void>> futs = Utils.newLinkedList();
		for(int i = 0; i < _nt; i++) {
		  final int _tidx = i;
		  final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
		  // Exactly one task is submitted per slot, which keeps each per-thread aggregator and
		  // diag confined to a single task.
		  futs.add(_es.submit(new Callable<Void>() {
			public Void call() {
		  for(Utils.fn1<Void,Integer> c: cs)  c.invoke(_tidx);
		  return null;
		}}
		  ));
		}

		@SuppressWarnings("unchecked")
		Iterator<Future<Void>> iter1 = futs.iterator();
		// Waiting on every future ensures all per-thread aggregators are complete before they are
		// merged.
		while (iter1.hasNext()) {
		  Future<Void> fut = iter1.next();
		  iter1.remove();
		  fut.get();
		}

		// Per-thread aggregators and diags are folded into the shared ones only now, on the
		// calling thread.
		for(HashMap<Latency, Aggregator<MM_2RW_RL2_DRAMA2>> _a: _aggrs)
		  addToAggr(_ax, _aggr, _a);

		for(Diag _d: _diags)
		  _diag._addAll(_d);

		return aggrsToRes(_aggr, _diag);
	}

}
