/*
 * Generates candidate MM_2R1W_2p_XR macros, each built from three groups of 1R1W macros supplied
 * by the A_CM_1R1W algorithm, and groups them by latency. getMacros checks the runner's
 * permission, then serves results from a per-context cache whose loader applies any mode-specific
 * AlgoConfig filter before generating. Generation runs in two phases on one thread pool. First,
 * one task per m bank count enumerates n, word layouts and padded bit widths, and returns one
 * closure per combination. Then the closures are split round-robin over nt tasks, each writing
 * only to the aggregator, Diag and worst-value slot at its own index, and those slots are merged
 * into the returned latency map.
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

public final
class A_MM_2R1W_2p_XR
	extends AlgoBase<MM_2R1W_2p_XR> {

	private static final Logger LOG = LoggerFactory.getLogger(A_MM_2R1W_2p_XR.class);
	/**
	 * Level checks are sampled once at class load, so later changes to the logger level do not
	 * switch the trace or debug output here on or off.
	 */
	private static final boolean trace = LOG.isTraceEnabled();
	private static final boolean debug = LOG.isDebugEnabled();

	/**
	 * Per-AlgoContext memo of generated results, filled lazily by the loader built in the
	 * runner-aware constructor, so an equal context reuses the cached entry instead of generating
	 * again.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_2p_XR>>>> mem;
	/**
	 * Supplies the 1R1W sub-macro arrays for all three component types; it is looked up by name
	 * from the runner, matching the dependency declared in algoProps.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and the dependency null, so getMacros and generation need the AlgoRunner
	 * constructor.
	 */
	public A_MM_2R1W_2p_XR() {
		super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_2R1W_2p_XR(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_2p_XR>>>>
			newCache("A_MM_2R1W_2p_XR", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_2p_XR>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_2R1W_2p_XR>>> load(AlgoContext ax) {
						// A null config leaves the context unchanged; otherwise a rejected context
						// yields an empty map tagged ALGO_CONFIG_FILTERED, which is cached like
						// any other result.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<Latency, List<MM_2R1W_2p_XR>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							// Generation runs on the merged context, while the cache key stays the
							// caller's context.
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected
	AlgoProps algoProps() {
		String name = "A_MM_2R1W_2p_XR";
		PortCapability pc = PortCapability.portCap("2R1W");
		List<String> tags = Utils.arrList("XR");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		// Three 1R1W BASE entries, one for each component type combined in every macro: the 2D
		// array over ws and the arrays over the column and row maxima.
		List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("1R1W", new Roles("BASE")),
				new TypeProps("1R1W", new Roles("BASE")),
				new TypeProps("1R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R1W_2p_XR>>> getMacros(AlgoContext ax) {
		// Any diagnostic from the permission check short-circuits to an empty map carrying that
		// diagnostic, without touching the cache.
		Diag                                      allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2R1W_2p_XR>>(), allowed);
		return mem.getUnchecked(ax);
	}

	private
	RV<HashMap<Latency, List<MM_2R1W_2p_XR>>> genMacrosByStriding(final AlgoContext ax) {
		// A pool is created for each generation and shut down in the finally block even when
		// generation fails; checked exceptions are rethrown unchecked through
		// Throwables.propagate.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();

		try {
			RV<HashMap<Latency, List<MM_2R1W_2p_XR>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private
	RV<HashMap<Latency, List<MM_2R1W_2p_XR>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt)
		throws Exception {
		Frequency f = ax.f;
		Words w = ax.w;
		Bits b = ax.b;

		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_2R1W_2p_XR> propFn = ax.c.getPropFn((MM_2R1W_2p_XR)null, true);
		// Final merged result; workers never touch it and write instead to the per-index aggrs,
		// diags and worstPropVals entries below, one for each thread index from 0 to nt-1.
		final HashMap<Latency, Aggregator<MM_2R1W_2p_XR>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		final List<HashMap<Latency, Aggregator<MM_2R1W_2p_XR>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_2R1W_2p_XR>>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			diags.add(Diag.NEW_EMPTY());
		}
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			// Each slot starts at the property's maximum value and is passed with its index to
			// addToAggr along with every new macro.
			worstPropVals.add(ax.c.propMaxVal());
		}

		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> callFuts = Utils.newLinkedList();

		/* m and n strides both start at 1 */
		for (int round = 0; round < 1; ++round) {
			{
				// Phase one: one task per m bank count from 1 to bcl.max(0); each task only
				// enumerates parameters and returns closures, so no macros are built yet.
				BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(0));
				RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
				diag._addAll(m_strides.diag());
				for (final BankCount m : m_strides.rv()) {
					callFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
						@Override
						public RV<List<Utils.fn1<Void, Integer>>> call() {
							List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
							Diag diag = Diag.NEW_EMPTY();
							{
								BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(1));
								RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
								diag._addAll(n_strides.diag());
								for (BankCount n : n_strides.rv()) {
									// Total banks are m times n, e.g. m=2 and n=3 give 6; a
									// product that the bank-count limit rejects is skipped with
									// BCL_NEVER_SATISFIED.
									NumBanks numBanks = new NumBanks(ArithUtils.mult(m, n));
									if (!ax.bcl.accepts(numBanks)) {
										diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
										continue;
									}
									Words2DArrayStrider ws_s = new Words2DArrayStrider(m, n, w, ax.bnkt);
									RV<List<Words2DArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
									diag._addAll(ws_strides.diag());
									for (Words2DArray ws : ws_strides.rv()) {
										// wPP is the largest word count in the layout, while wc
										// and wr hold the per-column and per-row maxima; wc feeds
										// type2 and wr feeds type3.
										Words wPP = ws.max();
										WordsArray wc = ws.cols_max(), wr = ws.rows_max();
										// Physical bit width before striding: the first matching
										// check-bit scheme, in the order ECC, HEC, QEC, OEC,
										// parity, widens b, e.g. parity turns 32 bits into 33, and
										// with no scheme b is unchanged.
										BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
											ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
											ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
											ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
											ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
										RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
										diag._addAll(bP_strides.diag());
										for (final Bits bP : bP_strides.rv()) {
											// Each closure captures one (m, n, ws, bP) combination
											// and runs later in phase two with the thread index
											// that selects its private state.
											closures.add(new Utils.fn1<Void, Integer>() {
												@Override
												public Void invoke(Integer tidx) {
													HashMap<Latency, Aggregator<MM_2R1W_2p_XR>>	aggr = aggrs.get(tidx);
													Diag diag = diags.get(tidx);
													Object worstPropVal = worstPropVals.get(tidx);

													// Running best property value across the pruning
													// steps, starting from the property's zero; with
													// efopt, each removeWorserTypesNCalcBestPropVal call
													// prunes candidates against worstPropVal and passes
													// the updated value on to the next type.
													Object bPVTNow = ax.c.propZeroVal();

													// stride stays empty unless debug is on, so the
													// trace messages below then show no parameters.
													String stride = "";
													if (debug) {
														stride = Utils.summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, numBanks).toString();
														LOG.debug("Generating one stride for params: " + stride);
													}

													int type1_n = 1;
													HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
													if (type1_n != 0) {
														// type1 candidates are 2D arrays of 1R1W macros
														// covering the ws layout at width bP, grouped by
														// latency lists.
														RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv = 
															A_CM_1R1W_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2R1W_2p_XR.type1_roles));
														type1_s = rv.rv();
														if (efopt) {
															Utils.Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> p1 = 
																removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); 
															type1_s = p1.first();
															bPVTNow = p1.second();
														}
														diag._addAll(rv.diag());
													} else {
														List<Macro2DArray<MacroLike>> list = Utils.newArrList(1);
														list.add(null);
														type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
													}
													// An empty candidate map for any type means no macro
													// can be built for this combination, so the closure
													// ends before querying the remaining types.
													if (type1_s.size() == 0) {
														if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
														return null;
													}
													if (trace) LOG.trace("Constructed type1_s " + type1_s.size());

													int type2_n = 1;
													HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
													if (type2_n != 0) {
														RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
															A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_2R1W_2p_XR.type2_roles));
														type2_s = rv.rv();
														if (efopt) {
															Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = 
																removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n); 
															type2_s = p1.first();
															bPVTNow = p1.second();
														}
														diag._addAll(rv.diag());
													} else {
														List<MacroArray<MacroLike>> list = Utils.newArrList(1);
														list.add(null);
														type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
													}
													if (type2_s.size() == 0) {
														if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
														return null;
													}
													if (trace) LOG.trace("Constructed type2_s " + type2_s.size());
													
													int type3_n = 1;
													HashMap<List<Latency>, List<MacroArray<MacroLike>>> type3_s = null;
													if (type3_n != 0) {
														RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
															A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wr, bP, MM_2R1W_2p_XR.type3_roles));
														type3_s = rv.rv();
														if (efopt) {
															Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = 
																removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n); 
															type3_s = p1.first();
															bPVTNow = p1.second();
														}
														diag._addAll(rv.diag());
													} else {
														List<MacroArray<MacroLike>> list = Utils.newArrList(1);
														list.add(null);
														type3_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
													}
													if (type3_s.size() == 0) {
														if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
														return null;
													}
													if (trace) LOG.trace("Constructed type3_s " + type3_s.size());

													// Full cross product: one macro for each choice of
													// type1, type2 and type3 across all latency groups,
													// e.g. 2, 3 and 4 candidates give 24 macros, each
													// offered to this thread's aggregator.
													for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values()) {
														for (Macro2DArray<MacroLike> type1 : type1_l) {
															for (List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
																for (MacroArray<MacroLike> type2 : type2_l) {
																	for (List<MacroArray<MacroLike>> type3_l : type3_s.values()) {
																		for (MacroArray<MacroLike> type3 : type3_l) {
																			MM_2R1W_2p_XR mm = new MM_2R1W_2p_XR(algoRunner, ax, f, w, b, m, n, ws, bP, wPP, wc, wr,
																				numBanks, type1, type1_n, type2, type2_n, type3, type3_n);
																			AlgoBase.addToAggr(ax, aggr, mm, propFn, worstPropVals, tidx);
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
							}
							return RV.of(closures, diag);
						}
					}));
				}
			}
		}
		// Futures are drained in submission order, so the closure order follows the m stride order
		// rather than task completion order; get blocks and rethrows any task failure as an
		// ExecutionException.
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = callFuts.iterator();
		while (iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// distribute the closures round-robin over the worker threads
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		// Closure i goes to list i mod nt, e.g. nt=4 and 10 closures give lists of 3, 3, 2 and 2.
		int k = 0;
		for (int i = 0; i < nt; ++i) {
			lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		}
		for (Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k+1) % nt;
		}
		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; ++i) {
			// Each task passes its fixed index i, so all closures in list i share slot i of aggrs,
			// diags and worstPropVals, and no slot is used by two tasks at once.
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// Waiting for every task before merging makes sure each per-index aggregator is complete;
		// a failed task's exception surfaces here.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Per-thread aggregators and diagnostics are folded into the final ones before conversion
		// to the latency-keyed result.
		for (HashMap<Latency, Aggregator<MM_2R1W_2p_XR>> a : aggrs) addToAggr(ax, aggr, a);
		for (Diag d : diags) diag._addAll(d);

		return aggrsToRes(aggr, diag);
	}
}//end public class A_MM_2R1W_2p_XR
