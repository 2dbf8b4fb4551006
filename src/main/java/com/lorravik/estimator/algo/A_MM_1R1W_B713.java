/*
 * Builds candidate multi-bank 1R1W memory macros for a request context and caches them per
 * context. getMacros checks that the runner allows this algorithm, then reads the cache; the cache
 * loader filters and merges the context through any mode config before striding. Striding runs in
 * two phases on a private thread pool. First, one task per accepted bank count enumerates widened
 * bit widths and returns closures. Then the closures are dealt round-robin to nt workers, each of
 * which uses the aggregator, diagnostics and worst-value slots at its own thread index; these are
 * merged at the end.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;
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

public final class A_MM_1R1W_B713 extends AlgoBase<MM_1R1W_B713> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_B713.class);
	private static final boolean trace = L.isTraceEnabled(),
			debug = L.isDebugEnabled();
	/**
	 * Results keyed by the context passed to getMacros, not the merged one; the no-argument
	 * constructor leaves this and the dependency unset.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B713>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	public A_MM_1R1W_B713() {
		super();
		this.mem = null;
		this.A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R1W_B713(AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader returns an empty map tagged ALGO_CONFIG_FILTERED when a mode config exists
		// and rejects the context. Otherwise it strides with the config's merged context, or with
		// the unchanged context when no config exists.
		this.mem = this.algoRunner.newCache("A_MM_1R1W_B713", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_B713>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_1R1W_B713>>> load(AlgoContext ax) {
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax))
								return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		// Single-port sub-macros come from this instance, matching the A_CM_1R1W dependency
		// declared in algoProps.
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	protected AlgoProps algoProps() {
		String name = "A_MM_1R1W_B713";
		PortCapability pc = portCap("1R1W");
		List<String> tags = Utils.arrList("BASE"), deps = Utils.arrList("A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	/**
	 * A disallowed context returns an empty map carrying the runner's diagnostics without touching
	 * the cache.
	 */
	public RV<HashMap<Latency, List<MM_1R1W_B713>>> getMacros(AlgoContext ax) {
		Diag allowed = this.algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}

	/**
	 * A new pool is made per call and shut down in finally even when generation throws; checked
	 * exceptions are rethrown unchecked.
	 */
	private RV<HashMap<Latency, List<MM_1R1W_B713>>> genMacrosByStriding(AlgoContext ax) {
		Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R1W_B713>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R1W_B713>>> genMacrosByStriding(AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		// The null cast only selects the overload for this macro type.
		final fn1<Object, MM_1R1W_B713> propFn = ax.c.getPropFn((MM_1R1W_B713) null, true);
		final HashMap<Latency, Aggregator<MM_1R1W_B713>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// Per-thread state is preallocated with nt slots so workers index by thread number; each
		// worst-value slot starts at the criterion's maximum.
		final List<HashMap<Latency, Aggregator<MM_1R1W_B713>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++)
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_B713>>());
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
		for (int round = 0; round < 1; round++) {
			// Bank counts range from 1 up to the limit's max, with 0 passed as the default.
			BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nStrider);
			diag._addAll(nStrides.diag());
			for (final BankCount n: nStrides.rv()) {
				// Words per bank round up, e.g. w=1000 and n=3 give wP=334.
				final Words wP = ArithUtils.ceil(w, n);
				final NumBanks numBanks = new NumBanks(n);
				// Rejected bank counts add BCL_NEVER_SATISFIED and submit no task.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(BCL_NEVER_SATISFIED);
					continue;
				}
				strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					public RV<List<fn1<Void, Integer>>> call() {
						final List<fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

						// The starting width is b plus the check bits of the first scheme found in
						// the order ECC, HEC, QEC, OEC, with parity adding one bit and no scheme
						// leaving b.
						BitsStrider bPStrider = new BitsStrider(
								ax.ecc.hasECC() ? ArithUtils.add(b, ECC_BITS(b)).getValue() :
								ax.ecc.hasHEC() ? ArithUtils.add(b, HEC_BITS(b)).getValue() :
								ax.ecc.hasQEC() ? ArithUtils.add(b, QEC_BITS(b)).getValue() :
								ax.ecc.hasOEC() ? ArithUtils.add(b, OEC_BITS(b)).getValue() :
								ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());

						RV<List<Bits>> bPStrides = A_MM_1R1W_B713.this.algoRunner.getStriderFactory().getAllStrides(bPStrider);
						diag._addAll(bPStrides.diag());

						for (final Bits bP: bPStrides.rv()) {
							// Gate count is 1000 per added bit, e.g. b=32 widened by parity to
							// bP=33 gives 1000.0.
							final Double gateCount = ArithUtils.mult(1000.0, ArithUtils.sub(D(bP), D(b)));

							closures.add(new fn1<Void, Integer>() {
								public Void invoke(Integer tidx) {
									HashMap<Latency, Aggregator<MM_1R1W_B713>> aggr = aggrs.get(tidx);
									Diag diag = diags.get(tidx);
									Object worstPropVal = worstPropVals.get(tidx);

									// Starts at the criterion's zero and is replaced by the
									// pruning's best value when efopt is set.
									Object bPVTNow = ax.c.propZeroVal();
									String stride = "";
									if (debug)  {
										stride = summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
										L.debug("Generating one stride for params: " + stride);
									}

									int type1_n = n.intValue() * 1 /* times the number of 1R1W ports*/;
									HashMap<Latency, List<MacroLike>> type1_s = null;
									// With efopt, sub-macro types worse than the thread's current
									// worst value are pruned before composites are built.
									if (type1_n != 0) {
										RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(
												ax.assocFWB_A_CM(f, wP, bP, MM_1R1W_B713.type1_roles));
										type1_s = rv.rv();
										if (efopt) {
											Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
											type1_s = p.first();
											bPVTNow = p.second();
										}
										diag._addAll(rv.diag());
									} else {
										// A zero count still yields one composite by pairing it
										// with a single null sub-macro under Latency.ZERO.
										List<MacroLike> l = Utils.newArrList(1/*only the null shows for zero-count types*/);
										l.add(null);
										type1_s = hashMap(Latency.ZERO, l);
									}

									// No sub-macros means no composite for this stride.
									if (type1_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride " + stride);
										return null;
									}
									if (trace) L.trace("Constructed type1_s " + type1_s.size());

									for (List<MacroLike> type1_l: type1_s.values())
										for (MacroLike type1: type1_l) {
											// One composite per sub-macro across all latencies,
											// added to this thread's aggregator.
											MM_1R1W_B713 m = new MM_1R1W_B713(algoRunner, ax, f,
													w, b, n, bP, wP, numBanks, gateCount,
													type1, type1_n);
											addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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
		// Waits for the stride tasks in submission order; a failed task surfaces here as an
		// exception from get.
		for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator(); iter.hasNext();) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		// Closures are dealt round-robin, e.g. nt=4 and 10 closures give lists of 3, 3, 2 and 2.
		List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
		for (fn1<Void, Integer> c: closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		// each thread now processes its closures
		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			// Each worker runs its list in order with a fixed tidx, so each closure reads and
			// writes the per-thread slots at that index.
			futs.add(es.submit(new Callable<Void>() {
				public Void call() {
					for (fn1<Void, Integer> c: cs) c.invoke(tidx);
					return null;
				}
			}));
		}
		// All workers must finish before the per-thread aggregators are read below.
		for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
			Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}

		// Per-thread aggregators and diagnostics are folded into the shared ones, then converted
		// into the latency-keyed result.
		for (HashMap<Latency, Aggregator<MM_1R1W_B713>> a: aggrs) A_MM_1R1W_B713.addToAggr(ax, aggr, a);
		for (Diag d: diags) diag._addAll(d);
		return aggrsToRes(aggr, diag);
	}
}
