/*
 * Produces MM_1R1RWs_S1000 macros, each built from 2·n inner 1RW macros supplied by the A_CM_1RW
 * algorithm, with one candidate set per bank count n. A request first passes the runner's
 * isAllowed gate and then a per-context cache, whose loader applies any mode config filter and
 * calls the striding generator. The generator runs in two phases on a private thread pool. First
 * it turns each accepted bank count into a closure; then it deals the closures round-robin to one
 * task per thread index. Each task writes only to its own aggregator, Diag and worst-value slot,
 * and all slots are merged once every task has finished.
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

public final class A_MM_1R1RWs_S1000 extends AlgoBase<MM_1R1RWs_S1000> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RWs_S1000.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Memoizes results per AlgoContext; the loader below runs genMacrosByStriding only on a cache
	 * miss.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1RWs_S1000>>>> mem; 

	/**
	 * Leaves the cache and the inner algorithm reference null; only the runner-taking constructor
	 * sets them.
	 */
	public A_MM_1R1RWs_S1000() { super(); mem = null; A_CM_1RW_INSTANCE = null; } 
	public A_MM_1R1RWs_S1000(final AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache(
				"A_MM_1R1RWs_S1000",
				false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1RWs_S1000>>>> () {
					public RV<HashMap<Latency, List<MM_1R1RWs_S1000>>> load(AlgoContext ax) {
						// A config found for the mode, algo name and rdepth can reject the context
						// outright, giving an empty map tagged ALGO_CONFIG_FILTERED, or else merge
						// its settings into it; with no config the context is used as given.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if(ac != null) {
							if(!(ac.algoContextOk(ax))) {
								return RV.of(Utils.<Latency, List<MM_1R1RWs_S1000>>newHashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				}
		);
		// Fetched once, so every stride reuses the runner's A_CM_1RW instance to build inner
		// macros.
		A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
	}

	/**
	 * Declares port capability 1R1RWs, the SEQ tag and a single dependency on A_CM_1RW, whose 1RW
	 * type plays the BASE role.
	 */
	@Override protected AlgoProps algoProps() {
		String name = "A_MM_1R1RWs_S1000";
		PortCapability pc = PortCapability.portCap("1R1RWs");
		List<String> tags = Utils.arrList("SEQ");
		List<String> deps = Utils.arrList("A_CM_1RW");
		List<TypeProps> typeProps = Utils.<TypeProps>arrList(new TypeProps("1RW", new Roles("BASE")));
		return new AlgoProps(
				name,
				pc,
				true,
				tags,
				deps,
				typeProps);
	}

	@Override public RV<HashMap<Latency, List<MM_1R1RWs_S1000>>> getMacros(AlgoContext ax) {
		// Check if isAllowed. If not return empty result
		Diag allowed = algoRunner.isAllowed(ax, this);
		// A non-empty Diag from isAllowed refuses the request: the empty map goes back with that
		// Diag and the cache is never touched.
		if(!allowed.hasNothing()) { return RV.of(Utils.<Latency, List<MM_1R1RWs_S1000>>newHashMap(), allowed); }
		return mem.getUnchecked(ax);
	}

	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	@SuppressWarnings("unchecked")
	private RV<HashMap<Latency, List<MM_1R1RWs_S1000>>> genMacrosByStriding(AlgoContext ax) {
		// Each uncached call gets its own pool of nt threads, and the finally block shuts it down
		// whether generation returns or throws; Throwables.propagate rethrows unchecked exceptions
		// unchanged and wraps checked ones such as ExecutionException.
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R1RWs_S1000>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R1RWs_S1000>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
		// Prerequisites
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final fn1<Object, MM_1R1RWs_S1000> propfn = ax.c.<MM_1R1RWs_S1000>getPropFn(null, true);
		HashMap<Latency, Aggregator<MM_1R1RWs_S1000>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// One aggregator, Diag and worst property value per thread index. A closure touches only
		// the slot of the tidx it is invoked with, and phase two hands each tidx to exactly one
		// task, so no slot is written by two threads at once.
		final List<HashMap<Latency, Aggregator<MM_1R1RWs_S1000>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_1R1RWs_S1000>>>newArrList(nt);
		for(int i = 0; i < nt; i += 1) { aggrs.add(Utils.<Latency, Aggregator<MM_1R1RWs_S1000>>newHashMap()); }
		final List<Diag> diags = Utils.<Diag>newArrList(nt);
		for(int i = 0; i < nt; i += 1) { diags.add(Diag.NEW_EMPTY()); }
		final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
		// Every slot is seeded with propMaxVal before any macro is seen.
		for(int i = 0; i < nt; i += 1) { worstPropVals.add(ax.c.<MM_1R1RWs_S1000>propMaxVal()); }

		// Start processing
		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
		// Runs exactly once; j is not used in the body.
		for(int j = 0; j <1; j += 1) {
			// Gate count is 10 times D(b) plus 5000, so D(b) = 64 gives 5640; the value is the
			// same for every bank count.
			final Double gateCount = ArithUtils.add(ArithUtils.mult(10.0,  AlgoUtils.D(b)), 5000.0);
			// Candidate bank counts advance in steps of 1 up to ax.bcl.max(0); the strider's own
			// diagnostics are kept.
			BankCountStrider nStrider = 
					new BankCountStrider(
							1 /* step */,
							ax.bcl.<Integer>max(0)
					);
			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(nStrider);
			diag._addAll(nStrides.diag());
			for(final BankCount n: nStrides.rv()) {
				// Each of the 2·n inner macros is asked for wP words, obtained from
				// ArithUtils.ceil of w against 2·n.
				final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
				final NumBanks numBanks = new NumBanks(n);
				// A bank count the limits reject adds BCL_NEVER_SATISFIED and gets no closure. An
				// accepted one submits a task that only builds a one-element closure list, leaving
				// the heavy work for phase two.
				if(ax.bcl.accepts(numBanks)) {
					strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>> () {
						@Override public RV<List<fn1<Void, Integer>>> call() {
							List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
							Diag diag = Diag.NEW_EMPTY();
							closures.add(new fn1<Void, Integer> () {
								@Override public Void invoke(Integer tidx) {
									HashMap<Latency, Aggregator<MM_1R1RWs_S1000>> aggr = aggrs.<Latency, Aggregator<MM_1R1RWs_S1000>>get(tidx);
									Diag diag = diags.get(tidx);
									Object worstPropVal = worstPropVals.get(tidx);
									// Best property value for this stride; only efopt pruning
									// updates it.
									Object bPVTNow = ax.c.propZeroVal();
									String stride = "";
									if(debug) {
										stride = Utils.summaries(
												f, 
												w, 
												b, 
												n, 
												wP, 
												numBanks, 
												gateCount
										).toString();
										L.debug("Generating one stride for params: " + stride);
									}

									// Inner type macros
									// N
									int type1_n = 2 * n.intValue();
									HashMap<Latency, List<MacroLike>> type1_s = null;
									if (type1_n != 0) {
										// S
										AlgoContext axP = ax.<MacroLike>assocFWB_A_CM(f, wP, b, MM_1R1RWs_S1000.type1_roles);
										RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(axP);
										type1_s = rv.rv();


										// With efopt, removeWorserTypesNCalcBestPropVal prunes the
										// inner map against this thread's worst value and returns
										// the pruned map along with a new best value.
										if(efopt) {
											Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
													removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
											type1_s = p1.first();
											bPVTNow = p1.second();
										}
										diag._addAll(rv.diag());
									} else {
										// With no inner macros, a single null placeholder at
										// Latency.ZERO still yields exactly one outer macro, whose
										// inner type is null.
										List<MacroLike> l = Utils.<MacroLike>newArrList(1);
										l.add(null);
										type1_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, l);
									}

									// An empty inner map, whether it comes from A_CM_1RW or from
									// pruning, yields no macros for this stride.
									if(type1_s.size() == 0) { if(trace) { L.trace("Constructed 0 new macros for stride " + stride); } return null; }
									if(trace) { L.trace("Constructed type1_s " + type1_s.size()); }
									// Every remaining inner macro, across all latencies, becomes
									// one outer candidate added to this thread's aggregator.
									for(List<MacroLike> type1_l: type1_s.values()) {
										for(MacroLike type1: type1_l) {
											MM_1R1RWs_S1000 m =
													new MM_1R1RWs_S1000(
															algoRunner,
															ax,
															f,
															w,
															b,
															n,
															wP,
															numBanks,
															gateCount,
															type1,
															type1_n
													);
											addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
										}
									}
									return null;
								}
							});
							return RV.of(closures, diag);
						}
					}));
				} else { 
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
				}
			}
		}

		// Futures are drained in submission order; get blocks until each closure list is ready and
		// rethrows a task failure as ExecutionException.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
		while(iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// Distribute closures evenly
		List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
		// Round-robin deal: with nt = 4 and 6 closures, threads 0 and 1 get two each and threads 2
		// and 3 get one each.
		int k = 0;
		for(int i = 0; i < nt; i += 1) { lClosures.add(new ArrayList<fn1<Void, Integer>>()); }
		for(fn1<Void, Integer> c: closures) {
			lClosures.get(k++).add(c);
			k = k % nt;
		}

		// Now distribute lClosures to ExecutorService
		List<Future<Void>> futs = Utils.newLinkedList();
		// One task is submitted per thread index, even for an empty list, so each tidx is owned by
		// a single task.
		for(int i = 0; i < nt; i += 1) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void> () {
				@Override public Void call() {
					for(fn1<Void, Integer> c: cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}

		// Waiting on every future ensures all per-thread slots are complete before merging, and it
		// surfaces any closure failure.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while(iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Aggregate
		for(HashMap<Latency, Aggregator<MM_1R1RWs_S1000>> a: aggrs) {
			addToAggr(ax, aggr, a);
		}
		for(Diag d: diags) {
			diag._addAll(d);
		}

		return aggrsToRes(aggr, diag);
	}
}
