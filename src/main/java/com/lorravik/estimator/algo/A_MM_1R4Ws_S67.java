/*
 * Generates MM_1R4Ws_S67 macros by striding over a bank count n and, for each n, combining the
 * macros that A_MM_1R2W_A63 returns for a reduced word count. Results are memoized per AlgoContext
 * in a cache whose loader applies any mode-specific algo config before generating. Generation runs
 * in two thread-pool phases: the first turns each accepted stride into a closure, and the second
 * spreads the closures round-robin over the threads. Each thread writes only into its own
 * aggregator map, diagnostics and worst-property slot, chosen by thread index. Once every task
 * finishes, the per-thread maps and diagnostics are merged into one result.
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

public final class A_MM_1R4Ws_S67 extends AlgoBase<MM_1R4Ws_S67> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4Ws_S67.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	// Memo table with key = AlgoContext
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R4Ws_S67>>>> mem;

	/**
	 * Fetched once at construction and shared by every generation closure on all pool threads.
	 */
	private final AlgoBase<MacroLike> A_MM_1R2W_A63_INSTANCE;

	/**
	 * Leaves both fields null, so getMacros can only run on an instance built with an AlgoRunner.
	 */
	public A_MM_1R4Ws_S67 () {
		mem = null;
		A_MM_1R2W_A63_INSTANCE = null;
	}

	public A_MM_1R4Ws_S67 (final AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache(this.getClass().getSimpleName(), false,
			new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R4Ws_S67>>>>() {
				@Override public RV<HashMap<Latency, List<MM_1R4Ws_S67>>> load (AlgoContext ax) {
					// A config found for mode, algo and rdepth can either reject the context,
					// giving an empty map with ALGO_CONFIG_FILTERED, or merge its settings into
					// it; the cache still keys the result by the unmerged context.
					AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
					if (ac != null) {
						if (!ac.algoContextOk(ax))
							return RV.of(new HashMap<Latency, List<MM_1R4Ws_S67>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
						ax = ac.mergedAlgoContext(ax);
					}
					return genMacrosByStriding(ax);
				}});
		A_MM_1R2W_A63_INSTANCE = algoRunner.getAlgoInstance("A_MM_1R2W_A63");
	}

	@Override
	protected AlgoProps algoProps () {
		final String name = this.getClass().getSimpleName();
		final PortCapability pc = PortCapability.portCap("1R4Ws");
		final List<String> tags = Utils.arrList("SEQ");
		final List<String> deps = Utils.arrList(new String[] {
				"A_MM_1R2W_A63",
		});
		final List<TypeProps> typeProps = Utils.<TypeProps>arrList(
				new TypeProps("1R2W_A63", new Roles("BASE"))
		);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R4Ws_S67>>> getMacros (final AlgoContext ax) {
		// The permission check runs before the cache lookup, so a refused context returns its
		// diagnostics without creating a cache entry.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1R4Ws_S67>>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R4Ws_S67>>> genMacrosByStriding (final AlgoContext ax) {
		// A new pool is created for each cache load and is shut down in finally even when
		// generation fails; checked exceptions from the futures are rethrown unchecked.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			return genMacrosByStriding(ax, es, nt);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R4Ws_S67>>> genMacrosByStriding (
			final AlgoContext ax,
			final ExecutorService executor, final int threads) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_1R4Ws_S67> propfn = ax.c.getPropFn((MM_1R4Ws_S67)null, true);

		final HashMap<Latency, Aggregator<MM_1R4Ws_S67>> aggr = Utils.<Latency, Aggregator<MM_1R4Ws_S67>> newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// One aggregator map, one diagnostic and one worst property value per thread, indexed by
		// thread number, so the aggregation tasks never share a slot; each worst value starts at
		// propMaxVal.
		final List<HashMap<Latency, Aggregator<MM_1R4Ws_S67>>> aggrs
					= Utils.<HashMap<Latency, Aggregator<MM_1R4Ws_S67>>> newArrList(threads);
		for (int i = 0; i < threads; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1R4Ws_S67>>());

		final List<Diag> diags = Utils.<Diag>newArrList(threads);
		for (int i = 0; i < threads; i++) diags.add(Diag.NEW_EMPTY());

		final List<Object> worstPropVals = Utils.<Object>newArrList(threads);
		for (int i = 0; i < threads; i++) worstPropVals.add(ax.c.propMaxVal());

		//
		// Generate substrides. Create a list of substride generation closures
		// for multithreaded execution.
		//
		final List<Utils.fn1<Void, Integer>> closures = Utils.<Utils.fn1<Void, Integer>>newArrList();
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> pending = Utils.<Future<RV<List<Utils.fn1<Void, Integer>>>>>newLinkedList();
		for (int rep = 0; rep < 1; rep++) {
			// Computed once for all strides as 10·D(b) + 5000, so for D(b) = 64 it is 5640.
			final Double gateCount = ArithUtils.add(ArithUtils.mult(10d, AlgoUtils.D(b)), 5000d);

			// n - R ports strided
			final BankCountStrider n_s
				= new BankCountStrider(1, ax.bcl.max(0));
			final RV<List<BankCount>> n_strides
				= algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for (final BankCount n : n_strides.rv()) {

				// Each type-1 sub-macro is requested with wP words, derived from w and 2·n, and
				// 2·n of them go into each macro.
				final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
				final NumBanks numBanks = new NumBanks(n);

				// A stride the bank count limit rejects is reported and gets no task.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				//
				// Generate recursive macros.
				// A submission of new macro generation is done to
				// thread pool.
				//
				pending.add(executor.<RV<List<Utils.fn1<Void, Integer>>>>submit(
						new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
							// This first phase only packages work: the task returns one closure
							// for its stride and an empty diagnostic, and the closure runs later
							// in the second phase with a thread index.
							@Override public RV<List<Utils.fn1<Void, Integer>>> call () {
								final List<Utils.fn1<Void, Integer>> localClosures = Utils.<Utils.fn1<Void, Integer>>newArrList();
								Diag localDiag = Diag.NEW_EMPTY();

								localClosures.add(
										new Utils.fn1<Void, Integer>() {
												@Override public Void invoke (final Integer tidx) {
													final HashMap<Latency, Aggregator<MM_1R4Ws_S67>> aggr = aggrs.get(tidx);
													final Diag diag = diags.get(tidx);
													// Used only as the bound passed to
													// removeWorserTypesNCalcBestPropVal; addToAggr
													// receives the whole list and the index instead.
													Object worstPropVal = worstPropVals.get(tidx);

													// Base case
													Object bPvtNow = ax.c.propZeroVal();

													String stride = "";
													// The stride summary is built only when debug
													// logging is on, so stride stays empty otherwise.
													if (debug) {
														stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
														L.debug("Generating one stride for params: " + stride);
													}

													HashMap<Latency,List<MacroLike>> type1_s = null;
													int type1_n = n.intValue() * 2;
													// type1_n is 2·n; when it is zero no sub-macros are
													// fetched and a map holding a single null under
													// Latency.ZERO is used, so the loop below still
													// builds exactly one macro with a null type-1.
													if (type1_n != 0) {
														RV<HashMap<Latency,List<MacroLike>>> rv = A_MM_1R2W_A63_INSTANCE.getMacros(
																ax.assocFWB_A_MM(f, wP, b, MM_1R4Ws_S67.type1_roles, numBanks));
														type1_s = rv.rv();
														// With efopt, the map is filtered by
														// removeWorserTypesNCalcBestPropVal using this
														// thread's worst value and type1_n, which also
														// returns the new bPvtNow.
														if (efopt) {
															Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
															type1_s = p1.first(); bPvtNow = p1.second();
														}
														diag._addAll(rv.diag());
													} else {
														// produce a dummy map if type-1 is not required
														List<MacroLike> typeList = Utils.<MacroLike> newArrList(1);
														typeList.add(null);
														type1_s = Utils.<Latency,List<MacroLike>> hashMap(Latency.ZERO, typeList);
													}
													// An empty type-1 map means this stride yields no
													// macros.
													if (type1_s.size() == 0) {
														if (trace) L.trace("Constructed 0 new macros for stride "+stride);
														return null;
													}
													if (trace) L.trace("Constructed type1_s "+type1_s.size());

													// One macro per type-1 option, across every latency
													// in the map, each added to this thread's
													// aggregator.
													for (final List<MacroLike> type1_l : type1_s.values()) {for (final MacroLike type1 : type1_l) {

														final MM_1R4Ws_S67 m =
															new MM_1R4Ws_S67(algoRunner, ax, f, w, b, n, wP, numBanks, gateCount, type1, type1_n);

														addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
													}} // for
													return null;
												}
											});
								return RV.of(localClosures, localDiag);
							}
					}));

			}}

		{
			//
			// Wait for all async macro generators to finish
			//
			Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = pending.iterator();
			// Futures are drained in submission order; get blocks, and a failed task surfaces here
			// as an exception that aborts the whole generation.
			while (iter.hasNext()) {
				Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
				closures.addAll(fut.get().rv());
				diag._addAll(fut.get().diag());
			}
		}

		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.<List<Utils.fn1<Void, Integer>>>newArrList(threads);
		{
			// distribute closures
			int k = 0;
			for (int i = 0; i < threads; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
			// Round-robin split: with 5 closures and 2 threads, thread 0 gets closures 0, 2 and 4
			// and thread 1 gets 1 and 3.
			for (Utils.fn1<Void, Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % threads; }
		}
		List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
		//
		// Run aggregation in threaded fashion
		//
		for (int i = 0; i < threads; i++) {
			// Each thread index goes to exactly one task, so each per-thread slot is written by a
			// single task.
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(tidx);
			futs.add(executor.<Void>submit(new Callable<Void>() { @Override public Void call () {
				for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
				return null;
			}}));
		}
		{
			//
			// Wait for all async aggregator threads to finish
			//
			Iterator<Future<Void>> iter = futs.iterator();
			// Every aggregation task must finish before the per-thread maps are read by the merge
			// below.
			while (iter.hasNext()) { Future<Void> fut = iter.next(); iter.remove(); fut.get(); }
		}
		//
		// Aggregate across threads
		//
		for (final HashMap<Latency, Aggregator<MM_1R4Ws_S67>> a : aggrs) addToAggr(ax, aggr, a);
		// gather diags
		for (final Diag d : diags) diag._addAll(d);

		return aggrsToRes(aggr, diag);
	}

}
