/*
 * Builds 1RW library memory macros on top of the A_CM_1RW algorithm and memoizes the results per
 * AlgoContext. getMacros first asks the AlgoRunner whether the context is allowed, then reads the
 * cache. The cache loader applies any mode-specific AlgoConfig and then calls genMacrosByStriding.
 * Generation runs in two phases on a private thread pool: first, submitted tasks each return a
 * list of closures; then the closures are dealt round-robin to nt workers, and each worker fills
 * its own aggregator, diagnostic and worst-value slot chosen by thread index. The per-thread
 * results are merged only after every worker has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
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

public final class A_MM_1RW_LIB extends AlgoBase<MM_1RW_LIB> {
	private static final Logger							L		= LoggerFactory.getLogger(A_MM_1RW_LIB.class);
	private static final boolean						trace	= L.isTraceEnabled();
	private static final boolean						debug	= L.isDebugEnabled();

	/**
	 * Memo of generated macros keyed by the context passed to getMacros; it is filled lazily by
	 * the loader set in the AlgoRunner constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW_LIB>>>>	mem;
	private final AlgoBase<MacroLike>					A_CM_1RW_INSTANCE;

	/**
	 * Leaves the cache and the A_CM_1RW dependency null, so getMacros needs an instance built with
	 * an AlgoRunner.
	 */
	public A_MM_1RW_LIB() {
		mem = null;
		A_CM_1RW_INSTANCE = null;
	}

	public A_MM_1RW_LIB(final AlgoRunner ar) {
		super(ar);

		mem = algoRunner.newCache("A_MM_1RW_LIB", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW_LIB>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_1RW_LIB>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					// A config that rejects the context yields an empty map tagged
					// ALGO_CONFIG_FILTERED, and that result is cached like any other.
					if (!ac.algoContextOk(ax)) {
						return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					// Generation uses the merged context, while the cache entry stays keyed by the
					// original one.
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});

		// Matches the A_CM_1RW dependency declared in algoProps; its getMacros supplies the type-1
		// sub-macros.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1RW_LIB";
		PortCapability pc = PortCapability.portCap("1RW");
		List<String> tags = Utils.arrList("BASE", "LIB");
		List<String> deps = Utils.arrList("A_CM_1RW");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW", new Roles("BASE")));
		AlgoProps ap = new AlgoProps(name, pc, true, tags, deps, typeProps);
		return ap;
	}

	@Override
	/**
	 * @param ax
	 * @return all macros for the given {@code ax}.
	 */
	public RV<HashMap<Latency, List<MM_1RW_LIB>>> getMacros(AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		// Any disallow reason is returned with an empty map before the cache is touched, so
		// rejected contexts are neither generated nor stored.
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1RW_LIB>>> genMacrosByStriding(AlgoContext ax) {
		// The pair gives the executor and its thread count nt, which sizes every per-thread list
		// below.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		final int nt = pair.second();
		// The pool belongs to this call: finally shuts it down whether generation returns or
		// throws, and Throwables.propagate rethrows checked exceptions as unchecked ones.
		try {
			RV<HashMap<Latency, List<MM_1RW_LIB>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1RW_LIB>>> genMacrosByStriding(AlgoContext ax,ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_1RW_LIB> propFn = ax.c.getPropFn((MM_1RW_LIB) null, true);
		final HashMap<Latency, Aggregator<MM_1RW_LIB>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
	

		// Slot i of aggrs, diags and worstPropVals belongs to worker i, and the closures look up
		// entries only by their own tidx.
		final List<HashMap<Latency, Aggregator<MM_1RW_LIB>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<>());
		}

		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}

		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}


		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
	
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		
		// A single stride with one bank; if the bank-count limit rejects it, no task is submitted
		// and the result is empty apart from BCL_NEVER_SATISFIED.
		for (int j = 0; j < 1; j++) {

			final NumBanks numBanks = new NumBanks(1);
			if (!ax.bcl.accepts(numBanks)) {
				diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
				continue;
			}

			final Double gateCount = 0d;

			futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
				@Override
				public RV<List<Utils.fn1<Void, Integer>>> call() {
					final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
					final Diag diag = Diag.NEW_EMPTY();
					closures.add(new Utils.fn1<Void, Integer>() {
						@Override
						public Void invoke(Integer tidx) {
							// These locals shadow the outer aggr and diag, so this closure writes
							// only into the slot of the worker running it.
							HashMap<Latency, Aggregator<MM_1RW_LIB>> aggr = aggrs.get(tidx);
							Diag diag = diags.get(tidx);
							Object worstPropVal = worstPropVals.get(tidx);
							Object bPVTNow = ax.c.propZeroVal();
							// //////////////////////////////////////////////////////////
							// Generate one stride
							// //////////////////////////////////////////////////////////
							String stride = "";
							if (debug) {
								stride = Utils.summaries(f, w, b, numBanks, gateCount).toString();
								L.debug("Generating one stride for params: " + stride);
							}

							//////////////////////////////////////////////////////////////////////
							// Get the macros of type 1
							//////////////////////////////////////////////////////////////////////
							final int type1_n = 1;
							HashMap<Latency, List<MacroLike>> type1_s = null;

							if (type1_n != 0) {
								// Type-1 parts are A_CM_1RW macros for the same frequency, words
								// and bits, restricted to the type-1 roles.
								RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f,w, b, MM_1RW_LIB.type1_roles)
								);
								type1_s = rv.rv();
								// With efopt, removeWorserTypesNCalcBestPropVal prunes the
								// candidates against this worker's worst value, and its second
								// result becomes bPVTNow.
								if (efopt) {
									Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = A_MM_1RW_LIB.this.<Latency, MacroLike> removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,worstPropVal, type1_s, type1_n);
									type1_s = p1.first();
									bPVTNow = p1.second();
								}
								diag._addAll(rv.diag());
							} else {
								List<MacroLike> l = Utils.newArrList(1);
								l.add(null);
								type1_s = Utils.hashMap(Latency.ZERO, l);
							}

							// With no type-1 macro, nothing can be built for this stride.
							if (type1_s.size() == 0) {
								if (trace) {
									L.trace("Constructed 0 new macros for stride " + stride);
								}
								return null;
							}
							if (trace) {
								L.trace("Constructed type1_s " + type1_s.size());
							}

							for (List<MacroLike> type1_l : type1_s.values()) {
								for (MacroLike type1 : type1_l) {
									MM_1RW_LIB m = new MM_1RW_LIB(algoRunner, ax, f, w,b, numBanks, gateCount,
											type1, type1_n);
									// Each type-1 macro becomes one MM_1RW_LIB added to this
									// worker's aggregator, with worstPropVals and tidx passed
									// along.
									addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
								}
							}

							return null;
						}
					});
					return RV.of(closures, diag);
				}
			}));
		}
		/*
		 * wait for all tasks to return.
		 * all tasks should return successfully.
		 */
		for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext();) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			// Phase one: get() blocks and rethrows any task failure as ExecutionException;
			// closures and diagnostics are collected in submission order.
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		{
			// Closures are dealt round-robin. With nt = 2 and closures c0..c4, k runs 0,1,0,1,0,
			// so list 0 gets c0, c2, c4 and list 1 gets c1, c3. With the single closure here, only
			// worker 0 gets work.
			int k = 0;
			for (int i = 0; i < nt; i++) {
				lClosures.add(new ArrayList<>());
			}
			for (Utils.fn1<Void, Integer> c : closures) {
				lClosures.get(k).add(c);
				k = (k + 1) % nt;
			}
		}

		List<Future<Void>> futs2 = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			// Phase two: worker i invokes its closures with tidx = i, binding them to slot i.
			futs2.add(es.submit(new Callable<Void>() {
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// Waits for every worker so the merge sees complete per-thread aggregators; a worker's
		// exception surfaces here.
		for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) {
			Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}

		// Per-thread results are folded into one aggregator and one diagnostic before conversion
		// to the latency map.
		for (HashMap<Latency, Aggregator<MM_1RW_LIB>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}

		return this.<MM_1RW_LIB> aggrsToRes(aggr, diag);
	}

}
