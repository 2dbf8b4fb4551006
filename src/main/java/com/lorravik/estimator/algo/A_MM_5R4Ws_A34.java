/*
 * Generates 5R4Ws macro candidates by pairing two groups of 1R1W macro arrays from the A_CM_1R1W
 * algorithm, across every accepted bank count, padded bit width and words-array stride. Results
 * are cached per AlgoContext. On a cache miss a fresh thread pool is built and used in two passes.
 * First, one task per bank count expands the bit and word strides into deferred closures. Then
 * those closures are dealt round-robin to nt workers, each writing only to the aggregator map,
 * Diag and worst-prop slot at its own thread index. After every worker finishes, the per-thread
 * aggregators and diags are merged into one latency-keyed result.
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
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.algo.common.WordsArrayStrider;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use 5R4Ws
 */
final public class A_MM_5R4Ws_A34 extends AlgoBase<MM_5R4Ws_A34> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_5R4Ws_A34.class);

	/**
	 * Both flags are captured once when the class loads, so a log level changed later does not
	 * switch tracing or debug output on or off here.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * The loader filters by mode config before generating, so a filtered context caches its empty
	 * result and ALGO_CONFIG_FILTERED diag like any other.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_5R4Ws_A34>>>> mem;

	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * This constructor leaves the cache and the 1R1W dependency null; getMacros and generation
	 * rely on the AlgoRunner constructor.
	 */
	public A_MM_5R4Ws_A34() {
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_5R4Ws_A34(final AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_5R4Ws_A34", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_5R4Ws_A34>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_5R4Ws_A34>>> load(AlgoContext ax) {
						// When no config exists for this mode, algo name and rdepth, the context
						// is used unchanged; otherwise a rejected context short-circuits and an
						// accepted one is merged with the config first.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<Latency, List<MM_5R4Ws_A34>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		// Fetched once at construction and shared by every closure; it matches the single entry in
		// deps below.
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_5R4Ws_A34";
		final PortCapability pc = PortCapability.portCap("5R4Ws");
		final List<String> tags = Utils.arrList("BASE");
		final List<String> deps = Utils.arrList("A_CM_1R1W");
		// The two entries line up with the type1 and type2 groups that each generated macro
		// combines.
		final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")), new TypeProps("1R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_5R4Ws_A34>>> getMacros(final AlgoContext ax) {
		// A non-empty permission Diag returns before the cache is consulted, so refusals are never
		// stored in mem.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_5R4Ws_A34>>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_5R4Ws_A34>>> genMacrosByStriding(final AlgoContext ax) {
		// A new pool is created per cache miss and shut down in finally, so it is released even
		// when generation throws.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			final RV<HashMap<Latency, List<MM_5R4Ws_A34>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (final Exception e) {
			// Throwables.propagate rethrows runtime exceptions and errors as they are and wraps
			// checked ones, such as ExecutionException from fut.get, in a RuntimeException.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_5R4Ws_A34>>> genMacrosByStriding(
			final AlgoContext ax,
			final ExecutorService es,
			final int nt) throws Exception {
		final Frequency f1_s = ax.f;
		final Words w1 = ax.w;
		final Bits b1 = ax.b;
		final boolean efopt = ax.efopt;

		final Utils.fn1<Object, MM_5R4Ws_A34> propFn = ax.c.getPropFn((MM_5R4Ws_A34) null, true);

		final HashMap<Latency, Aggregator<MM_5R4Ws_A34>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();

		// firstly create/initialize all local variables that are to be written to locally in any of the stride methods
		final List<HashMap<Latency, Aggregator<MM_5R4Ws_A34>>> aggrs = Utils.newArrList(nt); // each thread will write to its own set of aggrs
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_5R4Ws_A34>>()); // aggregator
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			diags.add(Diag.NEW_EMPTY());
		}

		// Every thread slot starts from propMaxVal, and addToAggr is later given the whole list
		// plus the thread index.
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		// create closures for all strides, later pass round-robin to all threads
		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

		// The loop body runs exactly once, with i1 = 0.
		for (int i1 = 0; i1 < 1; ++i1) {
			// BEGIN dissociating sub-part of input macro
			
			final Frequency fP = ArithUtils.ceil(ArithUtils.mult(f1_s, 2), 3); // hardcoded
			// The first group always gets 144 bits; the second gets whatever of bP remains (bPPP
			// below).
			final Bits bPP = AlgoUtils.bits(144); // hardcoded
			final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());
			for (final BankCount n : n_strides.rv()) {
				final NumBanks numBanks = new NumBanks(n);
				// A count the limit rejects only adds BCL_NEVER_SATISFIED to the Diag, and no task
				// is submitted for it.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// The value is 3 × (1535.1794 + 36.50803n + 60.721119b + 1.21992nb +
				// 0.061526589bf). For n=2, b=10, f=100 the sum is 2301.331639, giving 6903.994917.
				// It is computed once per bank count and captured by every closure for that count.
				final Double gateCount_dissociate = ArithUtils.mult(3.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
						1535.1794,
						ArithUtils.mult(36.50803, AlgoUtils.D(n))),
						ArithUtils.mult(60.721119, AlgoUtils.D(b1))),
						ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b1))),
						ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b1)), AlgoUtils.D(f1_s))
						));

				// These tasks only enumerate strides and build closures. Each one has its own
				// closures list and Diag that shadow the outer ones, so tasks share no mutable
				// lists.
				futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						final Diag diag = Diag.NEW_EMPTY();

						// The bit width to stride over is b1 plus the extra bits of the first ECC,
						// HEC, QEC or OEC mode that applies, in that order. Parity adds one bit,
						// so b1=64 becomes 65; with no protection it stays b1.
						final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b1, AlgoUtils.ECC_BITS(b1)).getValue() :
							(ax.ecc.hasHEC() ? ArithUtils.add(b1, AlgoUtils.HEC_BITS(b1)).getValue() :
								(ax.ecc.hasQEC() ? ArithUtils.add(b1, AlgoUtils.QEC_BITS(b1)).getValue() :
									(ax.ecc.hasOEC() ? ArithUtils.add(b1, AlgoUtils.OEC_BITS(b1)).getValue() :
										(ax.ecc.hasParity() ? b1.getValue() + 1 : b1.getValue())))));
						final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
						diag._addAll(bP_strides.diag());
						for (final Bits bP : bP_strides.rv()) {
							// Splits each padded width into the fixed first part and the
							// remainder; for bP=200, bPPP is 56.
							final Bits bPPP = ArithUtils.sub(bP, bPP);
							final WordsArrayStrider ws_s = new WordsArrayStrider(n, ArithUtils.ceil(w1, 4), ax.bnkt); // hardcoded
							final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
							diag._addAll(ws_strides.diag());
							for (final WordsArray ws : ws_strides.rv()) {
								// One closure per (bP, ws) pair. Macro construction is deferred
								// until the closure is invoked with a thread index.
								closures.add(new Utils.fn1<Void, Integer>() {
									@Override
									public Void invoke(final Integer tidx) {
										// The worker passes its own index, so each closure touches
										// only that thread's slots and needs no locking.
										final HashMap<Latency, Aggregator<MM_5R4Ws_A34>> aggr = aggrs.get(tidx);
										final Diag diag = diags.get(tidx);
										final Object worstPropVal = worstPropVals.get(tidx);
										
										// Starts at the zero value and, when efopt is set, is
										// carried from the type1 filtering into the type2
										// filtering.
										Object bPVTNow = ax.c.propZeroVal();
										
										// Stays empty unless debug is on, so trace messages then
										// show an empty stride description.
										String stride = "";
										if (debug) {
											stride = Utils.summaries(f1_s, w1, b1, n, bP, ws, fP, bPP, bPPP, numBanks, gateCount_dissociate).toString();
											L.debug("Generating one stride for params: " + stride);
										}

										// process each candidate and add to aggregator
										
										int type1_n = 4; // hardcoded
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s;
										type1_s = null;
										  
										if (type1_n != 0) {
											// Requests 1R1W arrays for frequency fP, words ws and
											// the fixed bPP bits under the type1 roles; the result
											// is keyed by lists of latencies.
											final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(fP, ws, bPP, MM_5R4Ws_A34.type1_roles));
											type1_s = rv.rv();
											if (efopt) {
												// Prunes candidate types using the running value and
												// this thread's worst value, and returns the pruned
												// map together with the updated running value.
												Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = pair.first();
												bPVTNow = pair.second();
											}
											diag._addAll(rv.diag());
										} else {
											final List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
										}
										// With no type1 candidates the stride yields nothing, so
										// it returns before querying type2.
										if (type1_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										}
										if (trace) {
											L.trace("Constructed type1_s " + type1_s.size());
										}
										
										int type2_n = 4; // hardcoded
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s;
										type2_s = null;
										  
										if (type2_n != 0) {
											// Same request as type1, but with the remaining bPPP
											// bits and the type2 roles.
											final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(fP, ws, bPPP, MM_5R4Ws_A34.type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = pair.first();
												bPVTNow = pair.second();
											}
											diag._addAll(rv.diag());
										} else {
											final List<MacroArray<MacroLike>> list = Utils.newArrList(1); list.add(null);
											type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
										}
										if (type2_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										}
										if (trace) {
											L.trace("Constructed type2_s " + type2_s.size());
										}
										
										// Builds the full cross product across all latency keys;
										// for example, 3 type1 arrays and 5 type2 arrays give 15
										// macros, each added to this thread's aggregator.
										for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											for (final MacroArray<MacroLike> type1 : type1_l) {
												for (final List<MacroArray<MacroLike>> type2_l : type2_s.values()) {
													for (final MacroArray<MacroLike> type2 : type2_l) {
														final MM_5R4Ws_A34 m = new MM_5R4Ws_A34(algoRunner, ax, f1_s, w1, b1, n, bP, ws, fP, bPP, bPPP, numBanks, gateCount_dissociate, type1, type1_n, type2, type2_n);
														addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
													}
												}
											}
										}
										
										return null;
									}
								});
							}
						}	
						return RV.of(closures, diag);
					}
				}));
			}

			// END dissociating sub-part of input macro
		}

		// Gathers closures in submission order. fut.get blocks and surfaces a failed task as an
		// ExecutionException, and remove drops the finished future.
		final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
		while (iter.hasNext()) {
			final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// helper variables for adding and calling closures
		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; ++i) {
			lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		}
		// add new closures round-robin
		for (final Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		final List<Future<Void>> futs2 = Utils.newLinkedList();
		// One task per list, each with a fixed tidx, so every slot set is written by exactly one
		// task.
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			futs2.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (final Utils.fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// Waits for all workers; any failure is raised here, before the merge reads the per-thread
		// state.
		final Iterator<Future<Void>> iter1 = futs2.iterator();
		while (iter1.hasNext()) {
			final Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// The merge runs only after every worker has completed, so the per-thread maps are no
		// longer being written.
		for (final HashMap<Latency, Aggregator<MM_5R4Ws_A34>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (final Diag d : diags) {
			diag._addAll(d);
		}

		return aggrsToRes(aggr, diag);
	}
}
