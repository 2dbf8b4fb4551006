/*
 * Enumerates candidate MM_1RW_A26 macros for a request context and groups them by latency,
 * memoizing the result per AlgoContext. A cache miss filters or merges the context through the
 * mode's AlgoConfig, then strides over bank counts m and n and over two padded bit widths. Each
 * combination becomes a closure that fetches four sub-array candidate sets (two from A_CM_1RW2p,
 * two from A_CM_1R1W) and aggregates their cross product. The work runs in two phases on a private
 * thread pool: per-m tasks build closures, then the closures are spread round-robin over nt
 * workers whose per-index aggregators and diagnostics are merged at the end.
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

public final class A_MM_1RW_A26 extends AlgoBase<MM_1RW_A26> {

	static private final Logger L = LoggerFactory.getLogger(A_MM_1RW_A26.class);
	/**
	 * Both flags are read once when the class loads, so a later change to the logger level does
	 * not change which trace or debug statements run here.
	 */
	static private final boolean trace = L.isTraceEnabled();
	static private final boolean debug = L.isDebugEnabled();

	/**
	 * Memo of generated macros keyed by context; stays null under the no-argument constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW_A26>>>> mem;

	/**
	 * Leaves the cache and both dependency instances null; only the AlgoRunner constructor wires
	 * them.
	 */
	public A_MM_1RW_A26() {
		super();
		mem = null;
		A_CM_1RW2p_INSTANCE = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1RW_A26(AlgoRunner ar) {
		super(ar);

		// The loader always returns a non-null RV, possibly with an empty map, so cached entries
		// can be used without null checks.
		this.mem =
				this.algoRunner.newCache("A_MM_1RW_A26", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW_A26>>>>() {

					@Override
					// always returns non-null RV<..> with possibly empty list
					public RV<HashMap<Latency, List<MM_1RW_A26>>> load(AlgoContext ax) {
						// With no AlgoConfig for this mode, word count and read depth, the context
						// goes to generation unchanged; otherwise it is either rejected with
						// ALGO_CONFIG_FILTERED or replaced by the config's merged context.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax))
								return RV.of(new HashMap<Latency, List<MM_1RW_A26>>(),
										Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							else
								ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}

				});

		// Both dependencies are resolved by name from the runner and match the deps list declared
		// in algoProps.
		this.A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1RW_A26";
		PortCapability pc = PortCapability.portCap("1RW");
		List<String> tags =
				Utils.arrList("RL", "PSEUDO");
		List<String> deps =
				Utils.arrList("A_CM_1RW2p", "A_CM_1R1W");
		// Four entries in the same order as the four sub-arrays the closures build: two 1RW2p
		// arrays in the BASE role, then two 1R1W arrays with undefined roles.
		List<TypeProps> typeProps =
				Utils.arrList(new TypeProps("1RW2p", new Roles("BASE")), new TypeProps("1RW2p", new Roles("BASE")),
						new TypeProps("1R1W", new Roles("UNDEFINED")), new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1RW_A26>>> getMacros(AlgoContext ax) {
		// Any diagnostic from the permission check means the request is refused; the empty result
		// with that diagnostic is returned without touching or filling the cache.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1RW_A26>>> genMacrosByStriding(AlgoContext ax) {

		// A fresh pool is created for each cache miss, and nt is its worker count, which also sets
		// how many per-thread aggregators are used.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		final int nt = pair.second();

		try {
			RV<HashMap<Latency, List<MM_1RW_A26>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions from the futures, such as ExecutionException, are rethrown
			// unchecked; the finally block shuts the pool down whether generation succeeds or
			// fails.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}

	}

	private RV<HashMap<Latency, List<MM_1RW_A26>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, final int nt) throws Exception {

		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_1RW_A26> propFn =
				ax.c.getPropFn((MM_1RW_A26) null, true);
		// Final aggregator into which all per-thread aggregators are merged once every worker is
		// done.
		HashMap<Latency, Aggregator<MM_1RW_A26>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// One aggregator, Diag and worst property value per worker index, so each second-phase
		// task writes only to its own slot and needs no locking.
		final List<HashMap<Latency, Aggregator<MM_1RW_A26>>> aggrs =
				Utils.newArrList(nt);
		for (int i = 0; i < nt; i++)
			aggrs.add(new HashMap<>());
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++)
			diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++)
			worstPropVals.add(ax.c.propMaxVal());

		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs =
				Utils.newLinkedList();

		// This loop runs one pass only.
		for (int pass = 0; pass < 1; pass++) {
			// Outer strides over the first bank-count limit starting at 1; each m gets its own
			// first-phase task.
			BankCountStrider m_s = new BankCountStrider(Integer.valueOf(1),
					ax.bcl.max(0));
			RV<List<BankCount>> m_strides =
					algoRunner.getStriderFactory().getAllStrides(m_s);
			diag._addAll(m_strides.diag());

			for (BankCount m : m_strides.rv()) {
				// Example, taking ceil as rounded-up division as the existing comment implies:
				// w=100 and m=3 give wP=34, so wP*m=102 covers w.
				final Words wP = ArithUtils.ceil(w, m);

				futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {

					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {

						List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

						// Inner strides over the second bank-count limit, also starting at 1.
						BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1),
								ax.bcl.max(1));
						RV<List<BankCount>> n_strides =
								algoRunner.getStriderFactory().getAllStrides(n_s);
						diag._addAll(n_strides.diag());

						for (BankCount n : n_strides.rv()) {

							// user facing sizes
							// wP*m is padded version of w
							final Words wPP = ArithUtils.ceil(wP, n);
							// Continuing the example with n=2: wPP=ceil(34/2)=17, wPPP=17*2=34 for
							// the 1RW2p arrays, and wPPPP=17*3=51 for the 1R1W arrays.
							final Words wPPP = ArithUtils.mult(wPP, n);
							final Words wPPPP = ArithUtils.mult(wPP, m);

							final Bits p = AlgoUtils.TAG_BITS(n);

							NumBanks numBanks = new NumBanks(Utils.arrList(n, m));
							// Combinations the bank-count limit rejects are skipped before any bit
							// strides or closures are built, and only a diagnostic is recorded.
							if (!ax.bcl.accepts(numBanks)) {
								diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
								continue;
							}

							// Fixed estimate built from a constant plus terms in n*m, b, n*m*b and
							// b*f, all scaled by 1.3; it depends only on the stride and the
							// request, not on the sub-arrays picked later.
							final Double gateCount = ArithUtils.mult(Double.valueOf(1.3),
									ArithUtils.add(ArithUtils.add(ArithUtils.add(
											ArithUtils.add(Double.valueOf(1535.1794),
													ArithUtils.mult(ArithUtils.mult(Double.valueOf(36.50803),
															AlgoUtils.D(n)), AlgoUtils.D(m))),
											ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
											ArithUtils.mult(ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992),
													AlgoUtils.D(n)), AlgoUtils.D(m)), AlgoUtils.D(b))),
											ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)),
													AlgoUtils.D(f))));

							// Start width for bP is b plus the check bits of the first protection
							// mode found, tested in the order ECC, HEC, QEC, OEC, parity; parity
							// adds one bit, so b=32 with parity starts at 33.
							BitsStrider bP_s =
									new BitsStrider(Integer.valueOf(ax.ecc.hasECC() ? ArithUtils
											.add(b, AlgoUtils.ECC_BITS(b)).getValue() : (ax.ecc.hasHEC() ?
											ArithUtils.add(b, AlgoUtils.HEC_BITS(b))
													.getValue() : (ax.ecc.hasQEC() ? ArithUtils
													.add(b, AlgoUtils.QEC_BITS(b)).getValue() : (ax.ecc.hasOEC() ?
													ArithUtils.add(b, AlgoUtils.OEC_BITS(b))
															.getValue() : (ax.ecc.hasParity() ? b.getValue() + 1
													: b.getValue()))))));
							RV<List<Bits>> bP_strides =
									algoRunner.getStriderFactory().getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());

							for (Bits bP : bP_strides.rv()) {
								// Same selection as for bP but applied to b+1, so with parity and
								// b=32 the bPP strides start at 34.
								BitsStrider bPP_s =
										new BitsStrider(Integer.valueOf(ax.ecc.hasECC() ? ArithUtils.add(
												ArithUtils.add(b, Integer.valueOf(1)),
												AlgoUtils.ECC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue()
												: (ax.ecc.hasHEC()
												? ArithUtils
												.add(ArithUtils.add(b, Integer.valueOf(1)),
														AlgoUtils.HEC_BITS(
																ArithUtils.add(b, Integer.valueOf(1))))
												.getValue() : (ax.ecc.hasQEC()
												? ArithUtils
												.add(ArithUtils.add(b, Integer.valueOf(1)),
														AlgoUtils.QEC_BITS(
																ArithUtils.add(b, Integer.valueOf(1))))
												.getValue() : (ax.ecc.hasOEC() ? ArithUtils
												.add(ArithUtils.add(b, Integer.valueOf(1)),
														AlgoUtils.OEC_BITS(ArithUtils
																.add(b, Integer.valueOf(1))))
												.getValue() : (ax.ecc.hasParity()
												? ArithUtils.add(b, Integer.valueOf(1)).getValue()
												+ 1 : ArithUtils.add(b, Integer.valueOf(1))
												.getValue()))))));
								RV<List<Bits>> bPP_strides =
										algoRunner.getStriderFactory().getAllStrides(bPP_s);
								diag._addAll(bPP_strides.diag());

								for (Bits bPP : bPP_strides.rv()) {
									// Each closure captures one (m, n, bP, bPP) combination and
									// runs later in the second phase with the index of the worker
									// that executes it.
									closures.add(new Utils.fn1<Void, Integer>() {
										@Override
										public Void invoke(final Integer tidx) {

											final HashMap<Latency, Aggregator<MM_1RW_A26>> aggr =
													aggrs.get(tidx);
											final Diag diag = diags.get(tidx);
											final Object worstPropVal = worstPropVals.get(tidx);
											// Starts at the property's zero value and, when efopt
											// is set, accumulates across the four types in order,
											// so pruning of later types takes the earlier choices
											// into account.
											Object bpvtNow = ax.c.propZeroVal();

											String stride = "";
											if (debug) {
												stride = Utils
														.summaries(f, w, b, m, n, bP, bPP, wP, wPP, wPPP, wPPPP, p, numBanks,
																gateCount)
														.toString();
												L.debug("Generating one stride for params: " + stride);
											}

											// type1 array
											final int type1_n = m.intValue();
											HashMap<Latency, List<MacroLike>> type1_s = null;
											if (type1_n != 0) {
												RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(
														ax.assocFWB_A_CM(f, wPPP, bPP, n, MM_1RW_A26.type1_roles));
												type1_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
															removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal,
																	type1_s, type1_n);
													type1_s = p1.first();
													bpvtNow = p1.second();
												}
												diag._addAll(rv.diag());
											} else {
												// A zero count is represented by a single null entry
												// at Latency.ZERO, so the cross product below still
												// iterates once for this type.
												List<MacroLike> list = Utils.newArrList( /*one val*/1);
												list.add(null);
												type1_s = Utils.hashMap(Latency.ZERO, list);
											}
											// An empty candidate set for any type means no macro
											// can be built for this stride, so the closure stops
											// before fetching the remaining types.
											if (type1_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type1_s " + type1_s.size());

											// type2 array
											final int type2_n = 1;
											HashMap<Latency, List<MacroLike>> type2_s = null;
											if (type2_n != 0) {
												RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(
														ax.assocFWB_A_CM(f, wPPP, bPP, n, MM_1RW_A26.type2_roles));
												type2_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
															removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal,
																	type2_s, type2_n);
													type2_s = p1.first();
													bpvtNow = p1.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroLike> list = Utils.newArrList( /*one val*/1);
												list.add(null);
												type2_s = Utils.hashMap(Latency.ZERO, list);
											}
											if (type2_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type2_s " + type2_s.size());

											// type3 array
											final int type3_n = 1;
											HashMap<Latency, List<MacroLike>> type3_s = null;
											if (type3_n != 0) {
												RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(
														ax.assocFWB_A_CM(f, wPPPP, p, MM_1RW_A26.type3_roles));
												type3_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
															removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal,
																	type3_s, type3_n);
													type3_s = p1.first();
													bpvtNow = p1.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroLike> list = Utils.newArrList( /*one val*/1);
												list.add(null);
												type3_s = Utils.hashMap(Latency.ZERO, list);
											}
											if (type3_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type3_s " + type3_s.size());

											// type4 array
											final int type4_n = 1;
											HashMap<Latency, List<MacroLike>> type4_s = null;
											if (type4_n != 0) {
												RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(
														ax.assocFWB_A_CM(f, wPPPP, bP, MM_1RW_A26.type4_roles));
												type4_s = rv.rv();
												if (efopt) {
													Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
															removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal,
																	type4_s, type4_n);
													type4_s = p1.first();
													bpvtNow = p1.second();
												}
												diag._addAll(rv.diag());
											} else {
												List<MacroLike> list = Utils.newArrList( /*one val*/1);
												list.add(null);
												type4_s = Utils.hashMap(Latency.ZERO, list);
											}
											if (type4_s.size() == 0) {
												if (trace)
													L.trace("Constructed 0 new macros for stride " + stride);
												return null;
											}
											if (trace)
												L.trace("Constructed type4_s " + type4_s.size());

											// Every combination of one candidate per type becomes
											// a macro; the number built is the product of the four
											// set sizes.
											for (List<MacroLike> type1_l : type1_s.values())
												for (MacroLike type1 : type1_l)
													for (List<MacroLike> type2_l : type2_s.values())
														for (MacroLike type2 : type2_l)
															for (List<MacroLike> type3_l : type3_s.values())
																for (MacroLike type3 : type3_l)
																	for (List<MacroLike> type4_l : type4_s.values())
																		for (MacroLike type4 : type4_l) {
																			MM_1RW_A26 macro = new MM_1RW_A26(algoRunner, ax, f, w, b, m, n,
																					bP, bPP, wP, wPP, wPPP, wPPPP, p, numBanks, gateCount,
																					type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n);
																			// Adds the macro to this worker's own aggregator,
																			// passing the worst property values and this
																			// worker's index.
																			AlgoBase.addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
																		}

											return null;
										}
									});

								} /* bPP */
							} /* bP */
						} /* n */

						return RV.of(closures, diag);
					}
				}));

			} /* m */

		}

		// Waits for each first-phase task in submission order; removing each future as it is read
		// drops its reference once its closures and diagnostics are collected.
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
		while (iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// Round-robin split: with 5 closures and nt=2, worker 0 gets closures 0, 2 and 4 and
		// worker 1 gets 1 and 3.
		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++)
			lClosures.add(new ArrayList<>());

		for (Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		List<Future<Void>> futs1 = Utils.newLinkedList();

		// Exactly one task per index, so each per-index aggregator, Diag and worst value is used
		// by a single thread.
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			futs1.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs)
						c.invoke(tidx);
					return null;
				}
			}));

		}

		// All workers must finish before merging, because merging earlier would read aggregators
		// still being written.
		Iterator<Future<Void>> iter1 = futs1.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Per-thread results are merged into the single aggregator and diagnostics, then converted
		// to the latency-keyed macro lists.
		for (HashMap<Latency, Aggregator<MM_1RW_A26>> a : aggrs)
			addToAggr(ax, aggr, a);
		for (Diag d : diags)
			diag._addAll(d);

		return aggrsToRes(aggr, diag);
	}

	/**
	 * Dependency algorithms for the 1RW2p and 1R1W sub-arrays, looked up by name in the runner
	 * constructor.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

}
