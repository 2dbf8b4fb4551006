/*
 * Generates 1R1Ws macros by striding over bank counts and building each candidate from 1RW macros
 * returned by the A_CM_1RW algorithm. Results are memoized per context in a cache whose loader
 * applies the mode's algorithm config before striding. Striding runs in two phases on a fresh
 * thread pool. First, one task per accepted bank count returns a closure. Then the closures are
 * dealt round-robin to nt workers, and each worker writes only to its own slot in the per-thread
 * aggregator, diagnostic and worst-property lists. Those slots are merged into one result at the
 * end.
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

public final class A_MM_1R1Ws_S21 extends AlgoBase<MM_1R1Ws_S21> {

	private final static Logger L = LoggerFactory.getLogger(A_MM_1R1Ws_S21.class);
	private final static boolean trace = L.isTraceEnabled();
	private final static boolean debug = L.isDebugEnabled();
	/**
	 * Keyed by AlgoContext, so a later getMacros call with an equal context reuses the loaded
	 * result, including an empty filtered one.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1Ws_S21>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

	/**
	 * Leaves the cache and delegate null; only the runner-taking constructor sets them up for
	 * generating macros.
	 */
	public A_MM_1R1Ws_S21() {
		mem = null;
		A_CM_1RW_INSTANCE = null;
	}

	public A_MM_1R1Ws_S21(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_1R1Ws_S21", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1Ws_S21>>>>() {
			public RV<HashMap<Latency, List<MM_1R1Ws_S21>>> load(AlgoContext ax) {
				// A config found for the mode, algorithm and rdepth can reject the context, giving
				// an empty map with ALGO_CONFIG_FILTERED, or replace it with a merged context. The
				// cache key stays the original ax. With no config, the context is used as given.
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					if (!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_1R1Ws_S21>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					else ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		// Fetched once and shared by every closure of every stride.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R1Ws_S21";
		PortCapability pc = PortCapability.portCap("1R1Ws");
		List<String> tags = arrList("SEQ");
		List<String> deps = arrList("A_CM_1RW");
		List<TypeProps> typeProps = arrList(new TypeProps("1RW", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R1Ws_S21>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache, so a disallowed context returns its
		// diagnostics without loading or caching anything.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_1R1Ws_S21>>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R1Ws_S21>>> genMacrosByStriding(AlgoContext ax) {
		// Each load gets a new pool, and finally shuts it down even on failure; checked exceptions
		// from the futures are rethrown unchecked.
		final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R1Ws_S21>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		}
		catch (Exception e) {
			throw Throwables.propagate(e);
		}
		finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R1Ws_S21>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		fn1<Object, MM_1R1Ws_S21> propFn = ax.c.getPropFn((MM_1R1Ws_S21) null, true);
		final HashMap<Latency, Aggregator<MM_1R1Ws_S21>> aggr = newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// Each of these three lists has nt slots, one per worker index. Since a worker touches
		// only the slot at its tidx, no slot is shared between threads. Every worst property value
		// starts at propMaxVal.
		final List<HashMap<Latency, Aggregator<MM_1R1Ws_S21>>> aggrs = newArrList(nt);
		for (int i = 0; i < nt; i++)
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R1Ws_S21>>());
		final List<Diag> diags = newArrList(nt);
		for (int i = 0; i < nt; i++)
			diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = newArrList(nt);
		for (int i = 0; i < nt; i++)
			worstPropVals.add(ax.c.propMaxVal());
		final List<fn1<Void, Integer>> closures = newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> futs = newLinkedList();
		// Runs exactly once; the body only scopes the stride variables.
		for (int __ = 0; __ < 1; __++) {
			// gateCount is 10·D(b) + 5000; for example, D(b) = 64 gives 5640.
			final Double gateCount = ArithUtils.add(ArithUtils.mult(10D, AlgoUtils.D(b)), 5000D);
			// Bank counts are strided from 1 up to ax.bcl.max(0) by the runner's strider factory,
			// and its diagnostics join diag.
			final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());
			for (final BankCount n : n_strides.rv()) {
				final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
				final NumBanks numBanks = new NumBanks(n);
				// A bank count the limit rejects is skipped with BCL_NEVER_SATISFIED, and no task
				// is submitted for it.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// The task only wraps one closure and returns it with an empty diag. The
				// generation runs in phase two, when a worker invokes the closure with its index,
				// so its diagnostics land in diags.get(tidx).
				futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					public RV<List<fn1<Void, Integer>>> call() {
						final List<fn1<Void, Integer>> _closures = newArrList();
						final Diag _diag = Diag.NEW_EMPTY();
						_closures.add(new fn1<Void, Integer>() {
							public Void invoke(Integer tidx) {
								final HashMap<Latency, Aggregator<MM_1R1Ws_S21>> _aggr = aggrs.get(tidx);
								final Diag _diag = diags.get(tidx);
								Object _worstPropVal = worstPropVals.get(tidx);
								// Starts at propZeroVal. When efopt is set,
								// removeWorserTypesNCalcBestPropVal replaces both type1_s and this
								// value with the pair it returns.
								Object _bPVTNow = ax.c.propZeroVal();
								String stride = "";
								if (debug) {
									stride = summaries(f, w, b, n, wP, numBanks, gateCount).toString();
									L.debug("Generating one stride for params: " + stride);
								}
								/**
								 * genType1
								 */
								final int type1_n = n.intValue() * 2;
								HashMap<Latency, List<MacroLike>> type1_s = null;
								// When type1_n is 0, the map holds one null macro at Latency.ZERO,
								// so the combine loop still builds one candidate, with a null
								// type1.
								if (type1_n != 0) {
									RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, b, MM_1R1Ws_S21.type1_roles));
									type1_s = rv.rv();
									if (efopt) {
										Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
										type1_s = p1.first();
										_bPVTNow = p1.second();
									}
									_diag._addAll(rv.diag());
								}
								else {
									List<MacroLike> l = newArrList(1);
									l.add(null);
									type1_s = hashMap(Latency.ZERO, l);
								}
								// An empty map, whether the delegate returned nothing or efopt
								// removed everything, ends this stride with no candidates.
								if (type1_s.size() == 0) {
									if (trace) L.trace("Constructed 0 new macros for stride " + stride);
									return null;
								}
								if (trace) L.trace("Constructed type1_s " + type1_s.size());
								/**
								 * combineTypes
								 */
								for (List<MacroLike> type1_l : type1_s.values()) {
									for (MacroLike type1 : type1_l) {
										MM_1R1Ws_S21 m = new MM_1R1Ws_S21(algoRunner, ax, f, w, b, n, wP, numBanks, gateCount, type1, type1_n);
										addToAggr(ax, _aggr, m, propFn, worstPropVals, tidx);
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
		// Phase one waits on each future in submission order, removing it as it goes; fut.get
		// rethrows a task failure as ExecutionException.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		// Round-robin deal: with nt = 4 and 10 closures, workers 0 and 1 get three each, and
		// workers 2 and 3 get two.
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<fn1<Void, Integer>>());
		}
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		List<Future<Void>> callFuts = newLinkedList();
		// Each worker runs its closures in order with a fixed tidx, which is why the per-thread
		// lists need no locking.
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			callFuts.add(es.submit(new Callable<Void>() {
				public Void call() {
					for (fn1<Void, Integer> c : cs)
						c.invoke(tidx);
					return null;
				}
			}));
		}
		// All workers must finish before the merge below reads their aggregators.
		Iterator<Future<Void>> iter1 = callFuts.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		// The per-thread aggregators and diags are merged serially into one map and one Diag.
		for (HashMap<Latency, Aggregator<MM_1R1Ws_S21>> _a : aggrs)
			addToAggr(ax, aggr, _a);
		for (Diag _d : diags)
			diag._addAll(_d);
		return aggrsToRes(aggr, diag);
	}

}
