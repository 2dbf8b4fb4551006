/*
 * Builds candidate 3R6Wt composite macros by combining three kinds of 1R1W component macros taken
 * from the A_CM_1R1W algorithm, and caches the result for each context. getMacros first asks the
 * runner whether the context is allowed, then reads through the cache, whose loader may filter or
 * merge the context via a mode config before calling genMacrosByStriding. Generation has two
 * phases on a fresh thread pool: one task per accepted bank count enumerates word-array strides
 * and returns one closure per stride, then the closures are dealt round-robin to nt slots that run
 * in parallel. Each slot writes only to its own aggregator map, diagnostic and worst property
 * value, and these are merged once every slot has finished.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.D;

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

public final class A_MM_3R6Wt_A675 extends AlgoBase<MM_3R6Wt_A675> {

	@SuppressWarnings("unused")
	private static final Logger L = LoggerFactory.getLogger(A_MM_3R6Wt_A675.class);

	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Results are looked up by context here and produced by the loader below on a miss.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R6Wt_A675>>>> mem;

	/**
	 * Supplies all three component types; it is fetched by the same name declared as this
	 * algorithm's only dependency.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and the sub-algorithm unset; only the AlgoRunner constructor prepares them
	 * for getMacros.
	 */
	public A_MM_3R6Wt_A675() {
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_3R6Wt_A675(AlgoRunner algoRunner) {
		super(algoRunner);

		// If a mode config exists and rejects the context, the loader returns an empty map tagged
		// ALGO_CONFIG_FILTERED instead of generating anything.
		this.mem = this.algoRunner.newCache("A_MM_3R6Wt_A675", false,
			new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R6Wt_A675>>>>() {
				@Override
				public RV<HashMap<Latency, List<MM_3R6Wt_A675>>> load(AlgoContext ax) {

					AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
					if (ac != null) {
						if (!ac.algoContextOk(ax)) {
							return RV.of(new HashMap<Latency, List<MM_3R6Wt_A675>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
						}
						// Generation uses the merged context, but the result is still stored under
						// the caller's original key.
						ax = ac.mergedAlgoContext(ax);
					}

					return genMacrosByStriding(ax);
				}
			});

		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}
	
	@Override
	protected AlgoProps algoProps() {

		String name = "A_MM_3R6Wt_A675";
		PortCapability pc = PortCapability.portCap("3R6Wt");
		List<String> tags = Utils.arrList("RL");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(
			new TypeProps("1R1W", new Roles("BASE")),
			new TypeProps("1R1W", new Roles("UNDEFINED")),
			new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_3R6Wt_A675>>> getMacros(AlgoContext ax) {

		// This check runs on every call before the cache is read, so a disallowed context gets an
		// empty map with the reason and never causes a load.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_3R6Wt_A675>>(), allowed);
		}

		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_3R6Wt_A675>>> genMacrosByStriding(AlgoContext ax) {

		// Each generation owns its own pool, and the finally block shuts it down on success or
		// failure; Throwables.propagate rethrows unchecked exceptions as they are and wraps
		// checked ones.
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_3R6Wt_A675>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_3R6Wt_A675>>> genMacrosByStriding(final AlgoContext ax,
			final ExecutorService es, final int nt) throws Exception {

		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;

		final fn1<Object, MM_3R6Wt_A675> propFn = ax.c.getPropFn((MM_3R6Wt_A675) null, true);
		final HashMap<Latency, Aggregator<MM_3R6Wt_A675>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// The per-slot lists all have nt entries; a closure invoked with index tidx reads and
		// writes only entry tidx.
		final List<HashMap<Latency, Aggregator<MM_3R6Wt_A675>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_3R6Wt_A675>>());
		}

		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			diags.add(Diag.NEW_EMPTY());
		}

		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			// Each slot's worst property value starts at propMaxVal and is passed to that slot's
			// pruning and addToAggr calls.
			worstPropVals.add(ax.c.propMaxVal());
		}

		/*
		 *	a) Nested striding loops for type1, type2, type3, and finally aggregate
		 */
		List<fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
		// Runs exactly one iteration and only scopes the stride locals.
		for (@SuppressWarnings("unused") int __ = 0; __ < 1; ++__) {

			BankCountStrider n_s = new BankCountStrider(3, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for (final BankCount n : n_strides.rv()) {
				// Tag bits derived from the bank count are used as the bit width of the type3
				// components instead of b.
				final Bits p = AlgoUtils.TAG_BITS(n);

				final NumBanks numBanks = new NumBanks(n);
				// A bank count that the context's limit does not accept is skipped and recorded as
				// BCL_NEVER_SATISFIED.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Twice the polynomial 1535.1794 + 36.50803n + 60.721119b + 1.21992nb +
				// 0.061526589bf over the D values; for n=2, b=8, f=0 this gives 2 × 2113.483132 =
				// 4226.966264.
				final Double gateCount =
					ArithUtils.add(
						ArithUtils.mult(2.0, 
							ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.179400, ArithUtils.mult(36.508030, D(n))), ArithUtils.mult(60.721119, D(b))), ArithUtils.mult(ArithUtils.mult(1.219920, D(n)), D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, D(b)), D(f)))), ArithUtils.mult(4000.0, ArithUtils.sub(D(b), D(b))));

				// One task per accepted bank count, which only enumerates word-array strides and
				// wraps each one in a closure; no macros are built until the closures run.
				strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					@Override
					public RV<List<fn1<Void, Integer>>> call() {

						List<fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

						WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
						RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s);
						diag._addAll(ws_strides.diag());

						for (final WordsArray ws : ws_strides.rv()) {
							// The largest word count in the array becomes the depth of the type2
							// and type3 components.
							final Words wP = ws.max();
							closures.add(new fn1<Void, Integer>() {
								@Override
								public Void invoke(final Integer tidx) {

									HashMap<Latency, Aggregator<MM_3R6Wt_A675>> aggr = aggrs.get(tidx);
									Diag diag = diags.get(tidx);
									Object worstPropVal = worstPropVals.get(tidx);
									// The value returned by each pruning call is passed on to the
									// next one, so type2 and type3 are pruned against what type1
									// (and then type2) left.
									Object bPVTNow = ax.c.propZeroVal();

									// The stride summary is built only when debug logging is on,
									// so trace messages otherwise show an empty string.
									String stride = "";
									if (debug) {
										stride = Utils.summaries(f, w, b, n, ws, p, wP, numBanks, gateCount).toString();
										L.debug("Generating one stride for params: " + stride);
									}
		
									// does CM desired port-cap
									final int type1_n = 1;		
									HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
									if (type1_n != 0) {
										RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
											A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, b, MM_3R6Wt_A675.type1_roles));
										type1_s = rv.rv();
										if (efopt) {
											Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair =
												removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
											type1_s = pair.first();
											bPVTNow = pair.second();
										}
										diag._addAll(rv.diag());

									} else {
										// A zero count would put a single null under Latency.ZERO,
										// so the product loop below still iterates once for that
										// type.
										List<MacroArray<MacroLike>> list = Utils.newArrList(1);
										list.add(null);
										type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
									}
									// An empty set, whether returned empty or emptied by pruning,
									// leaves nothing to combine, so the closure stops without
									// adding anything; the same holds for types 2 and 3.
									if (type1_s.size() == 0) {
										if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
										return null;
									} else {
										if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
									}

									// does one simple macro desired port-cap
									final int type2_n = 4;
									HashMap<Latency, List<MacroLike>> type2_s = null;
									if (type2_n != 0) {
										RV<HashMap<Latency, List<MacroLike>>> rv =
											A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, b, MM_3R6Wt_A675.type2_roles));
										type2_s = rv.rv();
										if (efopt) {
											Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
												removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
											type2_s = pair.first();
											bPVTNow = pair.second();
										}
										diag._addAll(rv.diag());

									} else {
										List<MacroLike> list = Utils.newArrList(1);
										list.add(null);
										type2_s = Utils.hashMap(Latency.ZERO, list);
									}
									if (type2_s.size() == 0) {
										if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
										return null;
									} else {
										if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }
									}

									// does another simple macro desired port-cap
									final int type3_n = 5;
									HashMap<Latency, List<MacroLike>> type3_s = null;
									if (type3_n != 0) {
										RV<HashMap<Latency, List<MacroLike>>> rv =
											A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_3R6Wt_A675.type3_roles));
										type3_s = rv.rv();
										if (efopt) {
											Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
												removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
											type3_s = pair.first();
											bPVTNow = pair.second();
										}
										diag._addAll(rv.diag());

									} else {
										List<MacroLike> list = Utils.newArrList(1);
										list.add(null);
										type3_s = Utils.hashMap(Latency.ZERO, list);
									}
									if (type3_s.size() == 0) {
										if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
										return null;
									} else {
										if (trace) { L.trace("Constructed type3_s " + type3_s.size()); }
									}

									/*
									 *	c) aggregate all these possible composite macros based on type1_s, type2_s, and type3_s
									 */
									for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
										for (MacroArray<MacroLike> type1 : type1_l) {
											for (List<MacroLike> type2_l : type2_s.values()) {
												for (MacroLike type2 : type2_l) {
													for (List<MacroLike> type3_l : type3_s.values()) {
														for (MacroLike type3 : type3_l) {
															final MM_3R6Wt_A675 m = new MM_3R6Wt_A675(algoRunner,
																ax, f, w, b, n, ws, p, wP, numBanks, gateCount,
																type1, type1_n, type2, type2_n, type3, type3_n);
															addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
						return RV.of(closures, diag);
					}
				}));
			}
		}

		/*
		 * Collect closures from futures
		 */
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		/*
		 * Distribute closures among threads
		 */
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		// Round-robin dealing: with nt=3 and 7 closures, slot 0 gets closures 0, 3 and 6, slot 1
		// gets 1 and 4, and slot 2 gets 2 and 5.
		int k = 0;
		for (int i = 0; i < nt; ++i) {
			lClosures.add(new ArrayList<fn1<Void, Integer>>());
		}
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		/*
		 * Run closures on aggregators and collect results
		 */		
		List<Future<Void>> futs = Utils.newLinkedList();
		for (int _i = 0; _i < nt; ++_i) {
			final int tidx = _i;
			final List<fn1<Void, Integer>> cs = lClosures.get(tidx);
			// Each slot's closures run one after another inside a single task, so that slot's
			// state is touched by only one thread.
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}

					return null;
				}
			}));
		}
		// Every slot must finish before merging, otherwise the merge would read maps that are
		// still being filled.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// The per-slot aggregators are merged into one map, all diagnostics are appended, and the
		// combined aggregate is converted into the result.
		for (HashMap<Latency, Aggregator<MM_3R6Wt_A675>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}
		return aggrsToRes(aggr, diag);
	}
}
