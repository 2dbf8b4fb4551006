/*
 * Builds 3R3W macro candidates for one context by padding the bit width for error checking,
 * expanding it into strides, and for each stride wrapping every A_CM_3R3W sub-macro in an
 * MM_3R3W_B798. Results are memoized per context in a cache whose loader first filters and merges
 * the context through the mode's AlgoConfig. Generation runs in two phases on a private pool:
 * tasks build one closure per stride, then the closures are dealt round-robin to nt workers. Each
 * worker writes only to its own slot of the per-thread aggregators, diagnostics and worst values,
 * and the slots are merged after all workers finish.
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
import com.lorravik.estimator.algo.common.BitsStrider;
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

/**
 * 3R3W DP SRAM Base modes
 *
 * tagged: BASE
 * capability: 3R3W
 */
public final class A_MM_3R3W_B798 extends AlgoBase<MM_3R3W_B798> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_3R3W_B798.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * Memo of generated results keyed by the caller's context; null when built with the no-arg
	 * constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R3W_B798>>>> mem;
	private final AlgoBase<MacroLike> A_CM_3R3W_INSTANCE;

	/**
	 * Leaves the cache and sub-algorithm null, so only the runner-taking constructor yields an
	 * instance that can generate macros.
	 */
	public A_MM_3R3W_B798() {
		mem = null;
		A_CM_3R3W_INSTANCE = null;
	}

	public A_MM_3R3W_B798(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_3R3W_B798", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R3W_B798>>>>() {
               @Override
			public RV<HashMap<Latency, List<MM_3R3W_B798>>> load(AlgoContext ax) {
				// Config is looked up by mode, algorithm name and read depth; a null config means
				// the context is used unchanged.
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if(ac != null) {
					// A rejected context yields an empty map carrying ALGO_CONFIG_FILTERED, and
					// that empty result is cached like any other.
					if(!ac.algoContextOk(ax))
						return RV.of(new HashMap<>(),
								Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					// Generation sees the merged context, while the cache entry stays keyed by the
					// original one.
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		// Must resolve to a registered instance, matching the A_CM_3R3W dependency that algoProps
		// declares.
		A_CM_3R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_3R3W");
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_3R3W_B798";
		PortCapability pc = PortCapability.portCap("3R3W");
		List<String> tags = Utils.arrList("BASE");
		List<String> deps = Utils.arrList("A_CM_3R3W");
		List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("3R3W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_3R3W_B798>>> getMacros(AlgoContext ax) {
		// The permission check runs on every call before the cache, so disallowed contexts are
		// never cached; any non-empty Diag comes back with an empty map.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_3R3W_B798>>> genMacrosByStriding(AlgoContext ax) {
		// Each cache miss gets its own pool of nt threads, shut down in finally even when
		// generation fails.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first(); int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_3R3W_B798>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions from Future.get, such as ExecutionException or
			// InterruptedException, are rethrown unchecked.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_3R3W_B798>>> genMacrosByStriding(AlgoContext ax,
			ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f; final Words w = ax.w; final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		// Extracts the property that addToAggr uses to rank macros.
		final Utils.fn1<Object, MM_3R3W_B798> propFn = ax.c.getPropFn((MM_3R3W_B798)null, true);

		HashMap<Latency, Aggregator<MM_3R3W_B798>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		List<HashMap<Latency, Aggregator<MM_3R3W_B798>>> aggrs =
			Utils.newArrList(nt);
		for(int i = 0; i < nt; i++)
			aggrs.add(new HashMap<Latency, Aggregator<MM_3R3W_B798>>());
		final List<Diag> diags = Utils.newArrList(nt);
		for(int i = 0; i < nt; i++)
			diags.add(Diag.NEW_EMPTY());
		// Each worker's worst value starts at propMaxVal and is reached through its index, so
		// addToAggr can update one slot without touching the others.
		final List<Object> worstPropVals =
			Utils.newArrList(nt);
		for(int i = 0; i < nt; i++)
			worstPropVals.add(ax.c.propMaxVal());

		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		// A single pass: wP is w rounded up to a multiple of 1, which is w itself, with one bank.
		for (int pass = 0; pass < 1; pass++) {
			final Words wP = ArithUtils.ceil(w, 1);
			final NumBanks numBanks = new NumBanks(1);
			// If the bank-count constraint rejects one bank, no tasks are submitted and the result
			// is empty apart from BCL_NEVER_SATISFIED.
			if(!ax.bcl.accepts(numBanks)) {
				diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
				continue;
			}

			// Stride input is b plus the check bits of the first scheme the context reports,
			// tested in the order ECC, HEC, QEC, OEC; parity adds exactly one bit, e.g. 64 becomes
			// 65, and no scheme leaves b as is.
			BitsStrider bPS = new BitsStrider(
					((ax.ecc.hasECC()) ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
					 ((ax.ecc.hasHEC()) ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
					  ((ax.ecc.hasQEC()) ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
					   ((ax.ecc.hasOEC()) ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
						((ax.ecc.hasParity()) ? b.getValue() + 1 : b.getValue()))))));
			RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
			diag._addAll(bPStrides.diag());
			// With b = 64 and a stride bP = 72, the charge computed below is 2000 × 8 = 16000.
			for(final Bits bP : bPStrides.rv()) {
				// gate count charged for the extra (padded) bits of this stride
				final Double gateCount = ArithUtils.mult(2000.0,
						ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

				// First-phase tasks only build closures; the sub-macro lookups and macro
				// construction run later, when a worker invokes each closure with its index.
				futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						List<Utils.fn1<Void, Integer>> localClosures = Utils.newArrList();
						Diag localDiag = Diag.NEW_EMPTY();
						localClosures.add(new Utils.fn1<Void, Integer>() {
							@Override
							public Void invoke(Integer tidx) {
								HashMap<Latency, Aggregator<MM_3R3W_B798>> threadAggr =
									aggrs.get(tidx);
								Diag threadDiag = diags.get(tidx);
								Object worstPropVal = worstPropVals.get(tidx);

								// Starts at propZeroVal and is replaced by the pruning result when
								// efopt is on.
								Object bPVTNow = ax.c.propZeroVal();
								String stride = "";
								if(debug) {
									stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).
										toString();
									L.debug("Generating one stride for params: " + stride);
								}

								final int type1_n = 1;
								HashMap<Latency, List<MacroLike>> type1_s = null;
								if(type1_n != 0) {
									// Sub-macros are fetched for the padded width wP and the
									// stride bP with the type1 roles, through A_CM_3R3W's own
									// permission check and cache.
									RV<HashMap<Latency, List<MacroLike>>>
										rv = A_CM_3R3W_INSTANCE.getMacros(
											ax.assocFWB_A_CM(f, wP, bP, MM_3R3W_B798.type1_roles));
									type1_s = rv.rv();
									// The map is replaced by the pruned one, computed against this
									// worker's worst value; bPVTNow takes the second result.
									if(efopt) {
										Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
											removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
													type1_s, type1_n);
										type1_s = p1.first();
										bPVTNow = p1.second();
									}
									threadDiag._addAll(rv.diag());
								} else {
									List<MacroLike> l = Utils.newArrList(1);
									l.add(null);
									type1_s = Utils.hashMap(Latency.ZERO, l);
								}
								// An empty sub-macro map means this stride adds no macros.
								if(type1_s.size() == 0) {
									if(trace)
										L.trace("Constructed 0 new macros for stride " + stride);
									return null;
								}
								if(trace)
									L.trace("Constructed type1_s " + type1_s.size());
								// One macro per sub-macro across all latency buckets, e.g. three
								// buckets of two give six macros.
								for(List<MacroLike> type1_l : type1_s.values())
									for(MacroLike type1 : type1_l) {
										MM_3R3W_B798 m = new MM_3R3W_B798(algoRunner,
												ax, f, w, b,
												bP, wP, numBanks, gateCount,
												type1, type1_n);
										addToAggr(ax, threadAggr, m, propFn, worstPropVals, tidx);
									}
								return null;
							}
						});
						return RV.of(localClosures, localDiag);
					}
				}));
			}
		}
		// Waits on the closure-building tasks in submission order, dropping each future once its
		// closures and diagnostics are taken.
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
		while(iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		List<List<Utils.fn1<Void, Integer>>> lClosures =
			Utils.newArrList(nt);
		// Round-robin split: with nt = 4 and 10 closures, workers 0 and 1 get three each and
		// workers 2 and 3 get two.
		int k = 0;
		for(int i = 0; i < nt; i++)
			lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		for(Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c); k = (k + 1) % nt;
		}

		List<Future<Void>> taskFuts = Utils.newLinkedList();
		for(int i = 0; i < nt; i++) {
			// Every closure in this worker's list is invoked with the same index, so no two
			// threads write the same aggregator, Diag or worst-value slot.
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			taskFuts.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for(Utils.fn1<Void, Integer> c : cs)
						c.invoke(tidx);
					return null;
				}
			}));
		}
		// Blocks until every worker is done; a failure in any of them surfaces here as an
		// ExecutionException.
		Iterator<Future<Void>> iter1 = taskFuts.iterator();
		while(iter1.hasNext()) {
			Future<Void> fut = iter1.next(); iter1.remove();
			fut.get();
		}

		// Merging starts only after all workers have joined, so the per-thread maps are no longer
		// being written.
		for(HashMap<Latency, Aggregator<MM_3R3W_B798>> a : aggrs)
			addToAggr(ax, aggr, a);
		for(Diag d : diags)
			diag._addAll(d);

		return aggrsToRes(aggr, diag);
	}
}
