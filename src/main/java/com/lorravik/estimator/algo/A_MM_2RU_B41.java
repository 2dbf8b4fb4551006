/*
 * Builds MM_2RU_B41 macros by striding over bank counts and padded bit widths, with each bank
 * built from macros of the dependent 2R2W algorithm, and memoizes the result per AlgoContext in a
 * cache. getMacros first checks the runner's permission and then loads through the cache, whose
 * loader merges any mode config before calling genMacrosByStriding. That method works in two
 * parallel phases on one pool. Tasks per bank count produce closures per bit stride, then the
 * closures are dealt round-robin to nt workers that each fill their own aggregator, diag and
 * worst-value slot by thread index. The per-thread results are merged only after every future has
 * completed.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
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

public final class A_MM_2RU_B41 extends AlgoBase<MM_2RU_B41> {
	private static final Logger L = LoggerFactory
			.getLogger(A_MM_2RU_B41.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * Macros generated for each context, filled by the loader that the AlgoRunner constructor
	 * installs.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RU_B41>>>> mem;

	private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

	/**
	 * Leaves mem and A_CM_2R2W_INSTANCE null; getMacros relies on both, so it needs the AlgoRunner
	 * constructor.
	 */
	public A_MM_2RU_B41() {
		mem = null;
		A_CM_2R2W_INSTANCE = null;
	}

	public A_MM_2RU_B41(final AlgoRunner algoRunner) {
		super(algoRunner);
		mem = algoRunner.newCache(
				A_MM_2RU_B41.class.getSimpleName(),
				false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RU_B41>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_2RU_B41>>> load(
							AlgoContext ax) {
						// Looks up the mode config for mode, algo name and rdepth. A config that
						// rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED, one
						// that accepts it replaces ax with its merged context, and with no config
						// ax is used as given.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a,
								ax.rdepth);
						if (ac == null)
							;
						else {
							if (!ac.algoContextOk(ax))
								return RV.of(
										new HashMap<Latency, List<MM_2RU_B41>>(),
										Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							else
								ax = ac.mergedAlgoContext(ax);
						}
						// Strictly generate stride Params and then recursively
						// generate macro instances.
						return genMacrosByStriding(ax);
					}
				});
		// The dependent 2R2W algorithm is fetched once here and reused by every closure that
		// builds type1 banks.
		this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
	}

	@Override
	protected AlgoProps algoProps() {
		// Declares the 2RU port capability, a BASE tag, the A_CM_2R2W dependency and a single 2R2W
		// type in the BASE role; the dependency name matches the instance fetched in the
		// constructor.
		final String NAME = "A_MM_2RU_B41";
		final PortCapability PC = PortCapability.portCap("2RU");
		final List<String> tags = Utils.arrList("BASE");
		final List<String> DEPENDENT_ALGOS = Utils.arrList("A_CM_2R2W");
		final List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("2R2W", new Roles("BASE"))
				);
		return new AlgoProps(NAME, PC, true, tags, DEPENDENT_ALGOS, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2RU_B41>>> getMacros(AlgoContext ax) {
		// A non-empty diag from the runner means the context is not allowed; it is returned with
		// an empty map before the cache is touched, so rejected contexts are never loaded or
		// stored.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!(allowed.hasNothing()))
			return RV.of(new HashMap<Latency, List<MM_2RU_B41>>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_2RU_B41>>> genMacrosByStriding(
			AlgoContext ax) {
		// The pool is created for each load and shut down in finally, even on failure; checked
		// exceptions such as those from Future.get are rethrown unchecked because the cache loader
		// cannot throw them.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils
				.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			final RV<HashMap<Latency, List<MM_2RU_B41>>> ret = genMacrosByStriding(
					ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	// generate the algo params and build each instance recursively
	private RV<HashMap<Latency, List<MM_2RU_B41>>> genMacrosByStriding(
			AlgoContext ax, ExecutorService es, int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;

		fn1<Object, MM_2RU_B41> propFn = ax.c.getPropFn(
				(MM_2RU_B41) null, true);
		HashMap<Latency, Aggregator<MM_2RU_B41>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Each of the nt slots belongs to one worker thread index, so closures read and write
		// aggrs, diags and worstPropVals only at their own tidx and never share a map.
		final List<HashMap<Latency, Aggregator<MM_2RU_B41>>> aggrs = Utils
				.newArrList(nt);
		for (int i = 0; i < nt; ++i)
			aggrs.add(new HashMap<Latency, Aggregator<MM_2RU_B41>>());
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i)
			diags.add(Diag.NEW_EMPTY());
		// Each thread's worst value starts at the property's maximum value; addToAggr and the
		// efopt pruning receive it by thread index.
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i)
			worstPropVals.add(ax.c.propMaxVal());
		List<fn1<Void, Integer>> closures = Utils.newArrList();

		List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils
				.newLinkedList();
		for (int pass = 0; pass <= 0; ++pass) {
			// Bank counts run from 1 to ax.bcl.max(0); counts the bank-count limit does not accept
			// are skipped and noted as BCL_NEVER_SATISFIED.
			BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory()
					.getAllStrides(n_s);
			diag._addAll(n_strides.diag());
			for (BankCount n : n_strides.rv()) {
				Words wP = ArithUtils.ceil(w, n);
				NumBanks numBanks = new NumBanks(new BankCount[] { n });

				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Phase one: one task per accepted bank count computes its bit strides and returns
				// closures without running them, so all work items exist before any macro is
				// built.
				strideFuts.add(es
						.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
							@Override
							public RV<List<fn1<Void, Integer>>> call() {
								List<fn1<Void, Integer>> closures = Utils
										.newArrList();
								Diag diag = Diag.NEW_EMPTY();

								// Start width of the bit stride: the first flag that holds among
								// ECC, HEC, QEC and OEC adds its check bits to b, parity adds one
								// bit, and with none of them b is used as is; for example, b = 64
								// with parity alone starts at 65.
								BitsStrider bP_s = new BitsStrider(
										ax.ecc.hasECC() ? ArithUtils.add(b,
												AlgoUtils.ECC_BITS(b)).getValue()
												: (ax.ecc.hasHEC() ? ArithUtils
														.add(b,
																AlgoUtils
																		.HEC_BITS(b))
														.getValue() : (ax.ecc
														.hasQEC() ? ArithUtils
														.add(b,
																AlgoUtils
																		.QEC_BITS(b))
														.getValue() : (ax.ecc
														.hasOEC() ? ArithUtils
														.add(b,
																AlgoUtils
																		.OEC_BITS(b))
														.getValue() : (ax.ecc
														.hasParity() ? b
														.getValue() + 1 : b
														.getValue())))));
								RV<List<Bits>> bP_strides = algoRunner
										.getStriderFactory().getAllStrides(
												bP_s);
								diag._addAll(bP_strides.diag());

								for (Bits bP : bP_strides.rv()) {
									// Computed once per bP outside the closure, so every macro
									// built for this stride gets the same gateCount.
									Double gateCount = ArithUtils.mult(
											4000.0,
											ArithUtils.sub(AlgoUtils.D(bP),
													AlgoUtils.D(b)));

									closures.add(new fn1<Void, Integer>() {
										@Override
										public Void invoke(Integer tidx) {
											HashMap<Latency, Aggregator<MM_2RU_B41>> aggr = aggrs
													.get(tidx);
											Diag diag = diags.get(tidx);
											Object worstPropVal = worstPropVals
													.get(tidx);
											Object bPVTNow = ax.c
													.propZeroVal();
											String stride = "";
											// The summary string is built only when debug is on;
											// otherwise the trace messages show an empty stride.
											if (debug) {
												stride = Utils
														.summaries(f, w, b, n,
																bP, wP,
																numBanks,
																gateCount)
														.toString();
												L.debug("Generating one stride for params: "
														+ stride);
											}

											// Instantiate Type1
											int type1_n = n.intValue() * 1;
											HashMap<Latency, List<MacroLike>> type1_s = null;
											if (type1_n != 0) {
												RV<HashMap<Latency, List<MacroLike>>> type1Rv = A_CM_2R2W_INSTANCE
														.getMacros(ax
																.assocFWB_A_CM(
																		f,
																		wP,
																		bP,
																		MM_2RU_B41.type1_roles));
												type1_s = type1Rv.rv();
												// With efopt, the candidate map is pruned against
												// this thread's worst value, and bPVTNow takes the
												// value the helper returns.
												if (efopt) {
													Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(
															ax.c,
															bPVTNow,
															worstPropVal,
															type1_s,
															type1_n);
													type1_s = p1.first();
													bPVTNow = p1.second();
												}
												diag._addAll(type1Rv.diag());
											} else {
												List<MacroLike> l = Utils
														.newArrList(1);
												l.add(null);
												type1_s = Utils
														.<Latency, List<MacroLike>> hashMap(
																Latency.ZERO, l);
											}

											// An empty map, whether from the 2R2W algo or after
											// pruning, means this stride adds no macros.
											if (type1_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride "
															+ stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type1_s "
														+ type1_s.size());

											// Every 2R2W candidate under every latency becomes one
											// MM_2RU_B41 in this thread's aggregator.
											for (List<MacroLike> type1_l : type1_s
													.values())
												for (MacroLike type1 : type1_l) {
													MM_2RU_B41 m = new MM_2RU_B41(
															algoRunner, ax, f,
															w, b, n, bP, wP,
															numBanks,
															gateCount,
															type1, type1_n);
													addToAggr(ax, aggr, m,
															propFn, worstPropVals,
															tidx);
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
		// Waits for each stride task in submission order; a failed task rethrows through get, and
		// consumed futures are removed from the list.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts
				.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// Funnel Types into MACROS in parallel
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		// Closures are dealt round-robin, so with nt = 4 and 10 closures the threads get 3, 3, 2
		// and 2.
		int k = 0;
		for (int i = 0; i < nt; ++i)
			lClosures
					.add(new ArrayList<fn1<Void, Integer>>());
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		List<Future<Void>> closureFuts = Utils.newLinkedList();
		// Phase two: worker i runs its list with tidx = i, the only index it touches in the
		// per-thread lists.
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures
					.get(i);
			closureFuts.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (fn1<Void, Integer> c : cs)
						c.invoke(tidx);
					return null;
				}
			}));
		}
		// All workers must finish before the merge below, since the per-thread maps are still
		// being written until then.
		Iterator<Future<Void>> iter1 = closureFuts.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Per-thread aggregators and diags are folded into the single result, which aggrsToRes
		// turns into the latency map.
		for (HashMap<Latency, Aggregator<MM_2RU_B41>> a : aggrs)
			addToAggr(ax, aggr, a);
		for (Diag d : diags)
			diag._addAll(d);
		return aggrsToRes(aggr, diag);

	}
}
