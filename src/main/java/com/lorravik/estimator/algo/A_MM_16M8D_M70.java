/*
 * Builds 16M8D macros for one context by trying a range of bank counts, asking the A_CM_1R1W
 * algorithm for matching 1R1W macros per count, and wrapping each one into an MM_16M8D_M70 that is
 * collected by latency. Results are cached per context after a config check. Generation uses one
 * thread pool in two phases: tasks first create one closure per bank count, then the closures are
 * dealt over nt workers. Each worker writes only into its own slot of the per-worker aggregator,
 * diag and worst-value lists, and those slots are merged once all workers are done.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.bits;
import static com.lorravik.estimator.algo.common.AlgoUtils.lg;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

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

final
public class A_MM_16M8D_M70 extends AlgoBase<MM_16M8D_M70> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_16M8D_M70.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Keyed by the full context. The loader applies the mode config filter and then strides, so a
	 * filtered result (an empty map) is cached as well.
	 */
	final private Cache<AlgoContext, RV<HashMap<Latency, List<MM_16M8D_M70>>>> mem;
	/**
	 * Looked up once at construction and used by every closure to fetch the type1 macros.
	 */
	final private AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	public A_MM_16M8D_M70() {
		// Only the AlgoRunner constructor sets up the cache and dependency that getMacros and
		// generation read.
		this.mem = null;
		this.A_CM_1R1W_INSTANCE = null;
	}

	/* ctor that gets used by AlgoRunner */
	public A_MM_16M8D_M70(AlgoRunner algoRunner) {
		super(algoRunner);

		this.mem = this.algoRunner.newCache("A_MM_16M8D_M70", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_16M8D_M70>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_16M8D_M70>>> load(AlgoContext ax_) {
						AlgoContext ax = ax_;
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							// filter any macros that are not allowed by the config
							// for this algo.
							if (!ac.algoContextOk(ax)) {
								// An empty map with the ALGO_CONFIG_FILTERED diag is returned
								// instead of running any generation.
								return RV.of(new HashMap<Latency, List<MM_16M8D_M70>>(),
										Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							// merge the config into the context
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_16M8D_M70";
		PortCapability pc = PortCapability.portCap("16M8D");
		List<String> tags = Utils.arrList("MALLOC");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_16M8D_M70>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache lookup, so disallowed contexts are never
		// cached and return an empty map carrying the reasons.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_16M8D_M70>>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_16M8D_M70>>> genMacrosByStriding(AlgoContext ax) {
		// A fresh pool is made on every cache miss and shut down in the finally block, even on
		// failure. Checked exceptions from the futures are rethrown unchecked.
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();

		try {
			RV<HashMap<Latency, List<MM_16M8D_M70>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_16M8D_M70>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt)
			throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final fn1<Object, MM_16M8D_M70> propFn = ax.c.getPropFn((MM_16M8D_M70) null, true);
		HashMap<Latency, Aggregator<MM_16M8D_M70>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Each list has nt slots, one per worker index; a slot is only ever read or written by the
		// worker given that index.
		final List<HashMap<Latency, Aggregator<MM_16M8D_M70>>> aggrsList = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrsList.add(new HashMap<Latency, Aggregator<MM_16M8D_M70>>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		// Every worker starts its worst value at the property's maximum value.
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}
		List<fn1<Void, Integer>> closures = Utils.newArrList();

		List<Future<RV<List<fn1<Void, Integer>>>>> stripFuts = Utils.newLinkedList();
		for (int rep = 0; rep < 1; rep++) {
			// The strider is built from 16 and the first maximum of the bank-count limits; the
			// factory expands it into the bank counts to try and its diag is kept.
			BankCountStrider n_s = new BankCountStrider(16, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for (final BankCount n : n_strides.rv()) {
				// wP is the per-bank word count rounded up, e.g. w=1000 and n=16 give 63. bPP
				// widens bP by ECC_BITS(bP).
				final Words wP = ArithUtils.ceil(w, n);
				final Bits bP = bits(lg(wP));
				final Bits bPP = add(bP, ECC_BITS(bP));
				final NumBanks numBanks = new NumBanks(new BankCount[] { n });

				// check banking constraints
				if (!ax.bcl.accepts(numBanks)) {
					// A rejected count is skipped, and the message is added once for every count
					// rejected.
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// The value is 3 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
				// 0.061526589·b·f), with n, b and f converted by D.
				final Double gateCount = mult(3.0, add(add(add(add(1535.1794, mult(36.50803, D(n))),
						mult(60.721119, D(b))), mult(mult(1.21992, D(n)), D(b))),
						mult(mult(0.061526589, D(b)), D(f))));

				// The task only wraps the stride's work in one closure with an empty diag. The
				// real work runs later in the second phase, where the worker index picks the state
				// to use.
				stripFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					@Override
					public RV<List<fn1<Void, Integer>>> call() {
						List<fn1<Void, Integer>> closures = Utils.newArrList();
						final Diag diag = Diag.NEW_EMPTY();

						closures.add(new fn1<Void, Integer>() {
							@Override
							public Void invoke(Integer tidx) {
								HashMap<Latency, Aggregator<MM_16M8D_M70>> aggr = aggrsList.get(tidx);
								Diag diag = diags.get(tidx);
								Object worstPropVal = worstPropVals.get(tidx);
								// This stays at the property's zero value unless efopt updates it
								// from the pruning below.
								Object bPVTNow = ax.c.propZeroVal();
								String stride = "";
								if (debug) {
									stride = summaries(f, w, b, n, wP, bP, bPP, numBanks, gateCount).toString();
									L.debug("Generating one stride for params: " + stride);
								}
								// Invoke CM algo to get type1 macros
								// ----------------------------------
								final int type1_n = 2 * n.intValue();
								HashMap<Latency, List<MacroLike>> type1_s = null;
								if (type1_n == 0) {
									List<MacroLike> list = Utils.newArrList(1);
									list.add(null);
									type1_s = Utils.hashMap(Latency.ZERO, list);
								} else {
									// The CM request uses the frequency, the per-bank word count
									// and the ECC-widened bits, with the type1 roles.
									RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax
											.assocFWB_A_CM(f, wP, bPP, MM_16M8D_M70.type1_roles));
									type1_s = rv.rv();
									if (efopt) {
										// only keep the 1R1W macros that are better, otherwise we would create many
										// useless instances of MM_16M8D_M70 with all the 'best' 1R1W macros.
										Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(
												ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
										type1_s = p1.first();
										bPVTNow = p1.second();
									}
									diag._addAll(rv.diag());
								}

								// No macro is built when the CM algorithm returned no latencies or
								// efopt pruning removed them all.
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

										// One MM_16M8D_M70 is made per 1R1W macro across all
										// latencies, and it goes into this worker's aggregator
										// only.
										MM_16M8D_M70 m = new MM_16M8D_M70(algoRunner, ax, f, w, b, n, wP, bP, bPP,
												numBanks, gateCount, type1, type1_n);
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
		}
		// wait for the striding tasks to finish
		{
			// The futures are awaited in submit order. A failed task makes get() throw, which ends
			// generation. Removing each future drops its reference.
			for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = stripFuts.iterator(); iter.hasNext();) {
				Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
				iter.remove();
				closures.addAll(fut.get().rv());
				diag._addAll(fut.get().diag());
			}
		}

		// distribute the closures among nt lists
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<fn1<Void, Integer>>());
		}
		// The closures are dealt round-robin, e.g. nt=4 and 10 closures give lists of 3, 3, 2 and
		// 2.
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		// parallel invoke each of the closures
		// ------------------------------------
		{
			List<Future<Void>> futs = Utils.newLinkedList();
			for (int i = 0; i < nt; i++) {
				final int tidx = i;
				final List<fn1<Void, Integer>> cs = lClosures.get(i);

				// Each task runs its list one after another with a fixed index, so no two tasks
				// touch the same slot.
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
			for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
				Future<Void> fut = iter.next();
				iter.remove();
				// Waits for the worker and rethrows any failure it raised.
				fut.get();
			}
		}

		// add the aggregators
		// -------------------
		{
			// The merge happens only after every worker has finished, so the shared aggregator is
			// never used concurrently.
			for (HashMap<Latency, Aggregator<MM_16M8D_M70>> a : aggrsList) {
				addToAggr(ax, aggr, a);
			}
		}

		// add the diag
		// ------------
		{
			for (Diag d : diags) {
				diag._addAll(d);
			}

		}
		return aggrsToRes(aggr, diag);
	}
}
