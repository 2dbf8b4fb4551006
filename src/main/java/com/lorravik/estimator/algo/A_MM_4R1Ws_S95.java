/*
 * Builds 4R1Ws macros by trying a range of bank counts. For each bank count n it asks the
 * A_MM_3R1RW_XR algorithm for sub-macros sized for 2*n banks, then wraps each one into an
 * MM_4R1Ws_S95. The work runs in two phases on a fresh thread pool. First, one task per accepted
 * bank count produces a closure. Then the closures are dealt round-robin to thread slots. Each
 * slot has its own aggregator map, Diag and worst property value, so no two tasks write to the
 * same state. Results are cached per AlgoContext and merged at the end.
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

public final class A_MM_4R1Ws_S95 extends AlgoBase<MM_4R1Ws_S95> {

	private static final Logger LOG = LoggerFactory
	            .getLogger(A_MM_4R1Ws_S95.class);

	private static final boolean trace = LOG.isTraceEnabled();

	private static final boolean debug = LOG.isDebugEnabled();

	/**
	 * Holds the result for each AlgoContext. Results that a mode config filtered out are cached
	 * too, because the loader returns them like any other value.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R1Ws_S95>>>> mem;

	private final AlgoBase<MacroLike> A_MM_3R1RW_XR_INSTANCE;

	/**
	 * The no-argument constructor leaves both the cache and the A_MM_3R1RW_XR dependency null.
	 * Only the AlgoRunner constructor sets them.
	 */
	public A_MM_4R1Ws_S95() {
		super();
		mem = null;
		A_MM_3R1RW_XR_INSTANCE = null;
	}

	public A_MM_4R1Ws_S95(final AlgoRunner algorunner) {
		super(algorunner);
		mem = this.algoRunner.newCache(this.getClass().getSimpleName(), false,
		        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R1Ws_S95>>>>() {
			        @Override
			        public RV<HashMap<Latency, List<MM_4R1Ws_S95>>> load(AlgoContext ax) {
				        /* If there is a config, check and merge it with the given algocontext */
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
				                return RV.of(new HashMap<>(),
				                        Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
				            }
				            // If a mode config accepts the context, the merged context replaces ax
				            // before striding, so the generated macros reflect the config's
				            // settings.
				            ax = ac.mergedAlgoContext(ax);
				        }
						return genMacrosByStriding(ax);
					}
				});
		A_MM_3R1RW_XR_INSTANCE = algorunner.getAlgoInstance("A_MM_3R1RW_XR");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_4R1Ws_S95";
		PortCapability pc = PortCapability.portCap("4R1Ws");
		List<String> tags = Utils.arrList("SEQ");
		List<String> deps = Utils.arrList("A_MM_3R1RW_XR");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("3R1RW_XR",
		        new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_4R1Ws_S95>>> getMacros(final AlgoContext ax) {
		// The permission check runs before the cache lookup. A refused context returns its Diag
		// with an empty map and is never stored in the cache.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		// getUnchecked runs the loader on a cache miss. Any exception thrown while loading is
		// rethrown unchecked by Guava.
		return mem.getUnchecked(ax);
    }

	private RV<HashMap<Latency, List<MM_4R1Ws_S95>>> genMacrosByStriding(final AlgoContext ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils
		        .createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_4R1Ws_S95>>> ret = genMacrosByStriding(
			        ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions, such as the ExecutionException from Future.get, are rethrown
			// wrapped as unchecked. The finally block shuts the pool down whether or not this
			// succeeds.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	private RV<HashMap<Latency, List<MM_4R1Ws_S95>>> genMacrosByStriding(
	        final AlgoContext ax, ExecutorService es, int nt) throws Exception {
		final Frequency frequency = ax.f;
		final Words words = ax.w;
		final Bits bits = ax.b;
		boolean efOpt = ax.efopt;
		
		final Utils.fn1<Object, MM_4R1Ws_S95> propFn = ax.c
		        .getPropFn((MM_4R1Ws_S95) null, true);
		HashMap<Latency, Aggregator<MM_4R1Ws_S95>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Each of the nt thread slots gets its own aggregator map, Diag and worst property value,
		// indexed by slot. Slot i's closures run on only one task, so these lists are never
		// written concurrently.
		final List<HashMap<Latency, Aggregator<MM_4R1Ws_S95>>> aggrs = Utils
		        .newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<>());
		}

		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}

		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			// Each slot's worst property value starts at propMaxVal.
			worstPropVals.add(ax.c.propMaxVal());
		}

		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futures = Utils
		        .newLinkedList();

		for (int ii = 0; ii < 1; ii++) {
			// gateCount is ten times D(bits) plus 5000. For example, a D of 32 gives 320 + 5000 =
			// 5320.
			Double m = ArithUtils.add(ArithUtils.mult(10., AlgoUtils.D(bits)),
			        5000.);
			
			final Double gateCount = m;
			BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));

			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory()
			        .getAllStrides(nStrider);
			diag._addAll(nStrides.diag());
			for (final BankCount n : nStrides.rv()) {
				// wP is computed from words and 2*n. It is the word count requested from the
				// 3R1RW_XR sub-macros.
				final Words wP = ArithUtils.ceil(words, ArithUtils.mult(2, n));
				final NumBanks numBanks = new NumBanks(n);
				// Bank counts the library cannot satisfy are skipped and recorded in the Diag
				// instead of producing a task.
				if (!ax.bcl.accepts(numBanks)) {
					/* Bank count not possible with this given library */
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				/* for a given numBanks config, calculate the differnet
				 * params for sub-block by striding
				 */
				
				futures.add(es
				        .submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					        @Override
					        public RV<List<Utils.fn1<Void, Integer>>> call() {
						        final List<Utils.fn1<Void, Integer>> closures = Utils
						                .newArrList();
						        final Diag diag = Diag.NEW_EMPTY();
						        closures.add(new Utils.fn1<Void, Integer>() {
							        @Override
							        public Void invoke(Integer tidx) {
								        HashMap<Latency, Aggregator<MM_4R1Ws_S95>> aggr = aggrs
								                .get(tidx);
								        Diag diag = diags.get(tidx);
								        // The slot's worst value is read once here. It is used for
								        // pruning when efOpt is set.
								        Object worstPropVal = worstPropVals.get(tidx);

								        Object bPVTNow = ax.c.propZeroVal();
								        String sl = "";
								        if (debug) {
								        	sl = Utils.summaries(frequency, words, bits, n, wP, numBanks, gateCount).toString();
								        	LOG.debug(
								        	        "Generating one stride for params: "
								        	                + sl);
								        }

								        int type1_n = n.intValue() * 2;
								        HashMap<Latency, List<MacroLike>> type1_s = null;
								        // type1_n is 0 only when n is 0. In that case a single
								        // null entry at Latency.ZERO stands in for the sub-macro
								        // list, so the loop below still builds exactly one
								        // MM_4R1Ws_S95, with a null type1.
								        if (type1_n != 0) {
									        RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_3R1RW_XR_INSTANCE
									                .getMacros(ax.assocFWB_A_MM(frequency, wP, bits,
									                        MM_4R1Ws_S95.type1_roles,
									                        numBanks));
									        type1_s = rv.rv();

									        if (efOpt) {
									        	/* Modify instance space */
										        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(
										                ax.c, bPVTNow,
										                worstPropVal, type1_s, type1_n);
										        type1_s = pair.first();
										        bPVTNow = pair.second();
									        }
									        // Diagnostics from the sub-algorithm go into this
									        // slot's Diag, not into the task's own Diag.
									        diag._addAll(rv.diag());
								        } else {
									        List<MacroLike> l = Utils
									                .newArrList(1);
									        l.add(null);
									        type1_s = Utils.hashMap(
									                Latency.ZERO, l);
								        }

								        // An empty map, whether returned by the sub-algorithm or
								        // left after pruning, means this bank count yields no
								        // macros.
								        if (type1_s.size() == 0) {
									        if (trace)
										        LOG.trace("Constructed 0 new macros for stride "
									                + sl);
									        /* Got nothing in this stride ! Move on */
									        return null;
								        }

								        if (trace)
									        LOG.trace("Constructed type1_s "
								                + type1_s.size());
								        
								        for (List<MacroLike> type1_l : type1_s
								                .values()) {
									        for (MacroLike type1 : type1_l) {
										        MM_4R1Ws_S95 m = new MM_4R1Ws_S95(algoRunner, ax, frequency, words,
										                bits, n, wP, numBanks, gateCount, 
										                type1, type1_n);
												// Each macro goes only into this slot's aggregator,
												// and addToAggr receives worstPropVals with this
												// slot's index.
												addToAggr(ax, aggr, m, propFn,
										                worstPropVals, tidx);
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

		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futures
		        .iterator();
		// Futures are drained in submission order. Each get blocks until that task's closure list
		// is ready, so all closures exist before any of them runs.
		while (iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);

		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		}

		// Closures are dealt round-robin. For example, with 5 closures and nt = 2, slot 0 runs
		// closures 0, 2 and 4, and slot 1 runs closures 1 and 3.
		for (Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs) {
						// A slot's closures run one after another on a single task, which keeps
						// every write to index tidx on one thread.
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}

		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			// Waiting on every slot ensures all per-slot aggregators are complete before they are
			// merged. A failure in any closure surfaces here as an ExecutionException.
			fut.get();
		}

		// The per-slot maps and Diags are folded into the single result only after all threads
		// have finished.
		for (HashMap<Latency, Aggregator<MM_4R1Ws_S95>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}

		for (Diag d : diags) {
			diag._addAll(d);
		}

		return aggrsToRes(aggr, diag);
	}
}
