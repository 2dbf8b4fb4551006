/*
 * Builds 1R2W macro candidates, each wrapping one A_CM_1R2W sub-macro, and caches the result per
 * AlgoContext. getMacros checks permission, then the cache loader filters or merges the context
 * through the mode's algo-config and runs the striding generator on a fresh thread pool. The
 * generator enumerates stored bit widths (data bits plus error-correction overhead), makes one
 * closure per width, and deals the closures round-robin to nt workers. Each worker fills its own
 * aggregator, Diag and worst-property slot, and these are merged once all workers finish.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public final class A_MM_1R2W_B786 extends AlgoBase<MM_1R2W_B786> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R2W_B786.class);
	/**
	 * Levels are read once at class load, so later logger level changes are not seen here.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Per-context results, including empty filtered ones, so repeated queries for the same context
	 * reuse one generation run.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_B786>>>> mem;

	// Algorithms.
	private final AlgoBase<MacroLike> A_CM_1R2W_INSTANCE;


	/**
	 * Leaves both the cache and the dependency null, so only members needing neither can be used
	 * on such an instance.
	 */
	public A_MM_1R2W_B786() {
		mem = null;
		A_CM_1R2W_INSTANCE = null;
	}

	public A_MM_1R2W_B786(AlgoRunner algoRunner) {
		super(algoRunner);

		mem = this.algoRunner
			.<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_B786>>>> newCache("A_MM_1R2W_B786", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_B786>>>>() {
					public RV<HashMap<Latency, List<MM_1R2W_B786>>> load(AlgoContext ax) {

						// Get the algo-config and quit if ax not accepted by ac.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						// With no algo-config for this mode, the context is used unchanged; a
						// rejecting config yields an empty map carrying ALGO_CONFIG_FILTERED, and
						// that result is cached like any other.
						if (ac != null) {
							if (! ac.algoContextOk(ax))
								return RV.of(new HashMap<Latency, List<MM_1R2W_B786>>(),
									Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							// Generation uses the merged context, while the cache key stays the
							// context the caller passed.
							ax = ac.mergedAlgoContext(ax);
						}

						return genMacrosByStriding(ax);
					}
				});

		// Resolved once here; it matches the single dependency declared in algoProps.
		A_CM_1R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R2W");
	}


	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R2W_B786";
		PortCapability pc = portCap("1R2W");
		List<String> tags = arrList("BASE");
		List<String> deps = arrList(
			"A_CM_1R2W"
		);
		List<TypeProps> typeProps = arrList(
				new TypeProps("1R2W", new Roles("BASE"))
		);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	/**
	 * A non-empty Diag from isAllowed returns an empty map with that Diag and never touches the
	 * cache.
	 */
	public RV<HashMap<Latency, List<MM_1R2W_B786>>> getMacros(AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_1R2W_B786>>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R2W_B786>>> genMacrosByStriding(AlgoContext ax) {
		// A pool is created per generation run; nt sizes all per-worker state below.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R2W_B786>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged, and checked ones are wrapped, so the
			// cache loader can rethrow them.
			throw Throwables.propagate(e);
		} finally {
			// Runs on success and failure alike, so no pool outlives a run.
			AlgoRunnerUtils.shutdownPool(es);
		}
	}


	@SuppressWarnings("rawtypes")
	private RV<HashMap<Latency, List<MM_1R2W_B786>>>
	genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
			final Frequency f = ax.f;
			final Words w = ax.w;
			final Bits b = ax.b;

			final boolean efopt = ax.efopt;

			Utils.fn1<Object, MM_1R2W_B786> propFn = ax.c.getPropFn((MM_1R2W_B786) null, true);

			final HashMap<Latency, Aggregator<MM_1R2W_B786>> aggr
				= Utils.newHashMap();

			Diag diag = Diag.NEW_EMPTY();

			// Closure-context variables.
			final List<HashMap<Latency, Aggregator<MM_1R2W_B786>>> aggrs = Utils.newArrList(nt);
			for(int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1R2W_B786>>());


			final List<Diag> diags = Utils.newArrList(nt);
			for(int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());

			final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
			// Each worker's worst value starts at the property maximum, the loosest bound.
			for(int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

			// Generate closures.
			final List<fn1<Void,Integer>> closures = Utils.newArrList();
			List<Future<RV<List<fn1<Void,Integer>>>>> taskFuts = Utils.newLinkedList();
			for (int pass = 0; pass < 1; ++pass) {

				final Words wP = ArithUtils.ceil(w, new Integer(1));
				final NumBanks numBanks = new NumBanks(1);

				// Breaking here submits no tasks, so the result is empty aggregators carrying
				// BCL_NEVER_SATISFIED.
				if (! ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					break;
				}
				// Steps.
				BitsStrider bPStrider = new BitsStrider(Integer.valueOf((
					(ax.ecc.hasECC() ?
						ArithUtils.add(b, ECC_BITS(b)).getValue() :
							(ax.ecc.hasHEC() ?
								ArithUtils.add(b, HEC_BITS(b)).getValue() :
									(ax.ecc.hasQEC() ?
										ArithUtils.add(b, QEC_BITS(b)).getValue() :
											(ax.ecc.hasOEC() ?
												ArithUtils.add(b, OEC_BITS(b)).getValue() :
													(ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))))
				)));

				RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().<Bits>getAllStrides(bPStrider);
				diag._addAll(bPStrides.diag());

				for (Bits bP : bPStrides.rv()) {

					// Two thousand per extra stored bit: bP=33 and b=32 give 2000.
					final Double gateCount = ArithUtils.mult(new Double(2000), ArithUtils.sub(D(bP), D(b)));

					// The task only builds the closure; the real sub-macro queries run later, when
					// a worker invokes it.
					taskFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
						public RV<List<fn1<Void, Integer>>> call() {
							List<fn1<Void, Integer>> taskClosures = Utils.newArrList();
							Diag taskDiag = Diag.NEW_EMPTY();
							taskClosures.add(new fn1<Void,Integer>() {
								public Void invoke(final Integer threadIdx) {
									HashMap<Latency, Aggregator<MM_1R2W_B786>>
										threadAggr = aggrs.get(threadIdx);
									Diag threadDiag = diags.get(threadIdx);
									Object worstPropVal = worstPropVals.get(threadIdx);
									// Starts at the property zero and is raised only by the efopt
									// pruning below.
									Object bPVTNow = ax.c.propZeroVal();

									// Built only when debug logging is on, so trace messages
									// otherwise show an empty stride.
									String stride = "";
									if (debug) {
										stride = summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
										L.debug("Generating one stride for params: " + stride);
									}

									// Get constructed macros of all types for stride parameters.
									int type1_n = 1;
									HashMap<Latency, List<MacroLike>> type1_s = null;
									if (type1_n != 0) {

										RV<HashMap<Latency, List<MacroLike>>>
											type1Rv = A_CM_1R2W_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R2W_B786.type1_roles));
										type1_s = type1Rv.rv();
										// Drops sub-macros already worse than this worker's worst
										// value and returns the best value seen.
										if (efopt) {
											Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
												removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal,
													type1_s, type1_n);
											type1_s = p1.first();
											bPVTNow = p1.second();
										}
										threadDiag._addAll(type1Rv.diag());

									} else {
										List<MacroLike> singleton = Utils.<MacroLike>newArrList(1);
										singleton.add((MacroLike) null); // Empty value to allow full cross-product below.
										type1_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, singleton);
									}

									// With no sub-macros there is nothing to wrap for this width.
									if (type1_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride " + stride);
										return null;
									}

									if (trace) L.trace("Constructed type1_s " + type1_s.size());

									for (List<MacroLike> type1_l : type1_s.values()) {
										for (MacroLike type1 : type1_l) {
											// One candidate per sub-macro across every latency;
											// addToAggr also receives the worst values and this
											// worker's index.
											MM_1R2W_B786 m = new MM_1R2W_B786(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
											addToAggr(ax, threadAggr, m, propFn, worstPropVals, threadIdx);
										}
									}
									return null;
								}
							});
							return RV.<List<fn1<Void,Integer>>>of(taskClosures, taskDiag);
						}
					}));
				}

			}
			// Waits in submission order; a failed task surfaces as an ExecutionException from get,
			// which the caller propagates.
			Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = taskFuts.iterator();
			while (iter.hasNext()) {
				Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
				iter.remove();
				closures.addAll(fut.get().rv());
				diag._addAll(fut.get().diag());
			}


			// Closure j goes to list j % nt; five closures with nt=2 give lists of three and two.
			// This relies on nt being at least 1.
			List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
			int k = 0;
			for(int i = 0; i < nt; i++) lClosures.add((new ArrayList<fn1<Void,Integer>>()));
			for(fn1<Void,Integer> c : closures) {
				lClosures.get(k).add(c);
				k = (k+1)%(nt);
			}
			List<Future<Void>> futs = Utils.newLinkedList();
			for (int i = 0; i < nt; i++) {
				final int tidx = i;
				final List<fn1<Void,Integer>> cs = lClosures.get(i);
				futs.add(es.submit(new Callable<Void>() {
					public Void call() {
						// Every closure in this list gets the same index, tying it to slot tidx.
						for (fn1<Void,Integer> c : cs) { c.invoke(Integer.valueOf(tidx)); }
						return null;
					}
				}));
			}

			// All workers must finish before the per-worker maps are read and merged below.
			Iterator<Future<Void>> iter1 = futs.iterator();
			while (iter1.hasNext()) {
				Future<Void> fut = iter1.next();
				iter1.remove();
				fut.get();
			}

			// Per-worker results are folded into one map per latency, and every Diag is gathered
			// before conversion to the returned form.
			for(HashMap<Latency, Aggregator<MM_1R2W_B786>> a : aggrs) addToAggr(ax, aggr, a);
			for(Diag d : diags) diag._addAll(d);
			return aggrsToRes(aggr, diag);
	}
}
