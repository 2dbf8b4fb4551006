/*
 * Builds 4R1Ws macros for a context by stepping through bank counts, asking the A_MM_2R1W_A72
 * algorithm for BASE macros at each count and wrapping each result in an MM_4R1Ws_S950 grouped by
 * latency. getMacros first checks the runner's permission, then reads a per-context cache whose
 * loader applies the mode's algo config before calling genMacrosByStriding. That method owns a
 * fresh thread pool. One round of tasks turns strides into closures, and a second round runs those
 * closures with a thread index so each writes only to its own aggregator, diag and worst-value
 * slot. The slots are merged on the calling thread at the end.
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
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.createNewThreadPoolExecutor;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.common.Latency.ZERO;

final public class A_MM_4R1Ws_S950 extends AlgoBase<MM_4R1Ws_S950> {
	private static final Logger LOG = LoggerFactory.getLogger(A_MM_4R1Ws_S950.class);
	/**
	 * Both level flags are read once at class load, so changing the log level later does not
	 * switch tracing or the debug stride summaries on or off.
	 */
	private static final boolean trace = LOG.isTraceEnabled();
	private static final boolean debug = LOG.isDebugEnabled();

	/**
	 * Memoizes the whole result per AlgoContext, filtered empty results included, so a context
	 * held in the cache is not generated again.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R1Ws_S950>>>> mem;
	private final AlgoBase<MacroLike> A_MM_2R1W_A72_INSTANCE;

	/**
	 * Leaves the cache and the dependency unset; only the AlgoRunner constructor wires them, and
	 * macro generation uses both.
	 */
	public A_MM_4R1Ws_S950() {
		super();
		mem = null;
		A_MM_2R1W_A72_INSTANCE = null;
	}

	public A_MM_4R1Ws_S950(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = algoRunner.newCache(
				"A_MM_4R1Ws_S950",
				/*thread safe*/ false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R1Ws_S950>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_4R1Ws_S950>>> load(AlgoContext ax) {
						// validate config
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						// With no algo config for ax.mode, ax.a and ax.rdepth the context is used
						// unchanged; otherwise a rejected context yields an empty map tagged
						// ALGO_CONFIG_FILTERED, which the cache stores under the original key.
						if (ac != null) { // filter out some configs
							if (!ac.algoContextOk(ax)) {
								// this config does not match the desired values
								return RV.of(new HashMap<>(),
										Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							} else {
								// pass down the merged algo config
								ax = ac.mergedAlgoContext(ax);
							}
						}
						return genMacrosByStriding(ax);
					}
				});

		// Fetched once here because every stride closure calls this instance for its BASE macros.
		A_MM_2R1W_A72_INSTANCE = algoRunner.getAlgoInstance("A_MM_2R1W_A72");
	}

	/**
	 * Declares the dependency on A_MM_2R1W_A72 and the BASE role its 2R1W_A72 macros fill; the SEQ
	 * tag and the macroscopic flag go to AlgoProps as given.
	 */
	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_4R1Ws_S950";
		PortCapability pc = PortCapability.portCap("4R1Ws");
		List<String> tags = Utils.arrList("SEQ");
		List<String> deps = Utils.arrList("A_MM_2R1W_A72");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R1W_A72", new Roles("BASE")));
		return new AlgoProps(name, pc, /*isMacroscopic*/ true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_4R1Ws_S950>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache lookup, so a disallowed context returns its
		// non-empty diag with an empty map and is never loaded or cached.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		// getUnchecked runs the loader on a miss and wraps a checked failure in Guava's
		// UncheckedExecutionException.
		return mem.getUnchecked(ax);
	}

	/* Strides over the bank counts and builds one closure per stride. The closures are spread
	 * over a thread pool; every thread aggregates into its own map, and the per-thread results
	 * are merged at the end.
	 */
	private RV<HashMap<Latency, List<MM_4R1Ws_S950>>> genMacrosByStriding(AlgoContext ax) {
		// The pool is created per call and shut down in finally, so it is released whether
		// generation succeeds or throws; Throwables.propagate rethrows runtime exceptions as they
		// are and wraps checked ones, such as an ExecutionException from a failed task.
		Pair<ExecutorService, Integer> pair = createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_4R1Ws_S950>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_4R1Ws_S950>>>
	genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt)  throws Exception
	{
		Frequency f = ax.f;
		Words w = ax.w;
		Bits b = ax.b;
		boolean efopt = ax.efopt;
		fn1<Object, MM_4R1Ws_S950> propFn = ax.c.getPropFn((MM_4R1Ws_S950)null, true);
		HashMap<Latency, Aggregator<MM_4R1Ws_S950>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Three slot lists indexed by thread number 0 to nt-1; each closure is later invoked with
		// one index and touches only that index's entries, so no two pool tasks share an entry.
		final List<HashMap<Latency, Aggregator<MM_4R1Ws_S950>>> threadAggrs = newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			threadAggrs.add(new HashMap<Latency, Aggregator<MM_4R1Ws_S950>>());
		}

		final List<Diag> threadDiags = newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			threadDiags.add(Diag.NEW_EMPTY());
		}

		// Each thread starts from propMaxVal as its worst value; the slot is handed to the early
		// pruning and to addToAggr for that thread.
		final List<Object> worstPropVals = newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		List<fn1<Void,Integer>> closures = newArrList();
		List<Future<RV<List<fn1<Void,Integer>>>>> taskFuts = newLinkedList();
		for (int pass=0; pass<1; ++pass) {
			// gateCount is 10 times D(b) plus 5000; if D(b) is 64 this gives 5640, and every macro
			// built in this call gets the same value.
			final Double gateCount = ArithUtils.add(ArithUtils.mult(10d, D(b)/*mbits*/), 5000d);
			List<BankCount> nStrides;
			{
				// Strides cover bank counts from 1 up to ax.bcl.max(0), and any diag from the
				// strider factory is kept.
				BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
				RV<List<BankCount>> nStridesRv = algoRunner.getStriderFactory().getAllStrides(nStrider);
				diag._addAll(nStridesRv.diag());
				nStrides = nStridesRv.rv();
			}
			for (BankCount n : nStrides) {
				// Each stride n gets its own width from w and 2n via ArithUtils.ceil; type1_n
				// below is the same 2n count of BASE macros.
				final Words wScaled = ArithUtils.ceil(w, ArithUtils.mult(2, n) );
				final NumBanks numBanks = new NumBanks(n);
				if (!ax.bcl.accepts(numBanks)) {
					// the current BankCountList (bcl) is never going to satisfy any of the spawned
					// subtasks
					diag._add(Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Phase one: each task only builds a closure and returns it, so no macros are
				// generated until every accepted stride has been turned into a closure.
				taskFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
					@Override
					public RV<List<fn1<Void,Integer>>> call() {
						List<fn1<Void,Integer>> taskClosures = newArrList();
						Diag taskDiag = Diag.NEW_EMPTY();

						// one closure for this stride
						taskClosures.add(new fn1<Void,Integer>() {
							@Override
							public Void invoke(Integer tidx) {
								// tidx is the index of the pool task running this closure, not the
								// stride.
								HashMap<Latency, Aggregator<MM_4R1Ws_S950>> threadAggr =
										threadAggrs.get(tidx);
								Diag threadDiag = threadDiags.get(tidx);
								Object worstPropVal = worstPropVals.get(tidx);
								// bestPropVal restarts from propZeroVal for each stride, while
								// worstPropVal comes from the thread's slot.
								Object bestPropVal = ax.c.propZeroVal();

								// The summary string is built only under debug; otherwise trace
								// messages log an empty stride.
								String stride = "";
								if (debug) {
									stride = summaries(f,w,b, n,wScaled,
											numBanks, gateCount).toString();
									LOG.debug("Generating one stride for params: " + stride);
								}

								// generate the BASE macros for this stride at once
								final int type1_n = n.intValue()*2;

								HashMap<Latency, List<MacroLike>> type1_s = null;
								if (type1_n != 0) {
									// Asks the dependency for BASE macros at frequency f, the
									// scaled width, bits b and the BASE roles, with numBanks
									// copies.
									RV<HashMap<Latency, List<MacroLike>>> type1Rv =
											A_MM_2R1W_A72_INSTANCE.getMacros(
													ax.assocFWB_A_MM(
															f, wScaled, b,
															MM_4R1Ws_S950.type1_roles, /*numCopies*/ numBanks));

									type1_s = type1Rv.rv();
									if (efopt) {
										// early pruning: drop the worse type1 macros and update
										// the best prop value
										Pair<HashMap<Latency, List<MacroLike>>,Object> pair =
												removeWorserTypesNCalcBestPropVal(
														ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
										type1_s = pair.first();
										bestPropVal = pair.second();
									}
									// The dependency's diag is kept whether or not pruning ran.
									threadDiag._addAll(type1Rv.diag());

								} else {
									// With zero BASE macros, the single null element makes the
									// loop below build exactly one macro, with a null type1, filed
									// under ZERO latency.
									List<MacroLike> list = newArrList(1);
									list.add(null);
									// hack: empty HashMap means that the parent
									// cant construct anything whatsoever
									type1_s = hashMap(ZERO, list);
								}

								if (type1_s.size() == 0) {
									if (trace) {
										LOG.trace("Constructed 0 new macros for stride " + stride);
									}
								} else {
									if (trace) {
										LOG.trace("Constructed type1_s " + type1_s.size());
									}
									for (List<MacroLike>  type1_l : type1_s.values()) {
										for (final MacroLike type1 : type1_l) {
											// Every surviving BASE macro, across all latencies,
											// becomes one MM_4R1Ws_S950 that records the stride's
											// n, wScaled, numBanks, gateCount and type1_n.
											MM_4R1Ws_S950 macro = new MM_4R1Ws_S950(
													algoRunner, ax, f,w,b, n, wScaled,
													numBanks, gateCount,
													type1, type1_n);

											// Goes into this thread's aggregator; the whole
											// worstPropVals list is passed with tidx so that only
											// this thread's slot is consulted.
											addToAggr(ax, threadAggr, macro, propFn, worstPropVals, tidx);
										}
									}
								}
								return null;
							}});

						return RV.of(taskClosures, taskDiag);
					}
				}));// task submission

			} // numBanks
		}

		// Futures are read in submission order and removed once read; get blocks until the task
		// finishes and rethrows a task failure as ExecutionException.
		for (Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = taskFuts.iterator();
				iter.hasNext();)
		{
			Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// distribute these closures on the thread pool
		List<List<fn1<Void,Integer>>> lClosures = newArrList(nt);
		int k=0;
		for (int i = 0; i < nt; ++i) {
			lClosures.add(new ArrayList<fn1<Void,Integer>>());
		}
		{
			// Round robin: with 5 closures and nt of 2, list 0 gets closures 0, 2 and 4, and list
			// 1 gets 1 and 3.
			for (fn1<Void,Integer> c : closures) {
				lClosures.get(k).add(c);
				k = (k+1) % nt;
			}
		}
		final List<Future<Void>> futs = newLinkedList();
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<fn1<Void,Integer>> cs = lClosures.get(i);
			// Phase two: one task per list, each passing its own list index as tidx, which ties
			// every closure in that list to the same thread slots.
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (fn1<Void,Integer> c : cs) {
						// get side-effect
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// Waiting on every future before merging ensures all thread slots are complete; a failed
		// closure surfaces here as ExecutionException.
		for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
			Future<Void> fut = iter.next();
			iter.remove();
			// get side-effect
			fut.get();
		}

		/////////// AGGREGATE ACROSS THREAD-LOCAL AGGR ///////////////////////
		for (HashMap<Latency, Aggregator<MM_4R1Ws_S950>> threadAggr : threadAggrs) {
			addToAggr(ax, aggr, threadAggr);
		}
		for (Diag threadDiag : threadDiags) {
			diag._addAll(threadDiag);
		}

		return aggrsToRes(aggr, diag);
	}
}
