/*
 * Generates candidate 1R4W1p macros for an algorithm context by enumerating bank counts, words
 * arrays and padded bit widths, then building one MM_1R4W1p_P51 for each inner array returned by
 * the A_CM_1R1W algorithm. Results are kept in a cache per context, whose loader first applies any
 * mode configuration filter. Generation runs in two phases on a fresh thread pool. In the first
 * phase, one task per bank count turns its strides into closures. In the second, the closures are
 * dealt round-robin to nt workers, each writing only to its own aggregator, diag and worst
 * property slot, and these slots are merged once every future has completed.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_1R4W1p_P51 extends AlgoBase<MM_1R4W1p_P51> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4W1p_P51.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Latency-grouped results cached per AlgoContext; null when the no-arg constructor is used.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R4W1p_P51>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and the base instance null; only the runner-taking constructor sets them
	 * up.
	 */
	public A_MM_1R4W1p_P51() {
		super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R4W1p_P51(AlgoRunner algoRunner) {
		super(algoRunner);

		mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R4W1p_P51>>>> newCache(
		"A_MM_1R4W1p_P51",false,
		new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R4W1p_P51>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_1R4W1p_P51>>> load(AlgoContext ax) {
				// Without a config the original context is used as is; a config that rejects the
				// context caches an empty map tagged ALGO_CONFIG_FILTERED instead of generating
				// anything.
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if(ac != null) {
					if(!ac.algoContextOk(ax)) {
						return RV.of(new HashMap<Latency, List<MM_1R4W1p_P51>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					ax = ac.mergedAlgoContext(ax);
				}
					return genMacrosByStriding(ax);
				}
		});

		// Fetches the dependency that algoProps lists under deps, used to supply the inner 1R1W
		// arrays.
		A_CM_1R1W_INSTANCE = algoRunner. <MacroLike> getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R4W1p_P51";
		final PortCapability pc = PortCapability.portCap("1R4W1p");
		final List<String> tags = Utils.arrList("PSEUDO");
		final List<String> deps = Utils.arrList("A_CM_1R1W");
		final List<TypeProps> typeProps =
		Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R4W1p_P51>>> getMacros(AlgoContext ax) {
		// Checked before the cache, so a disallowed context is never loaded or stored; the empty
		// result carries the reasons from the runner.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_1R4W1p_P51>>(), allowed);
		}

		// Loads on a miss; loader exceptions come back unchecked.
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R4W1p_P51>>>
	genMacrosByStriding(AlgoContext ax) {
		// A new pool is made per generation and shut down in finally even when generation throws;
		// checked exceptions are rethrown through Throwables.propagate.
		final Pair<ExecutorService, Integer> pair =
		AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();

		try {
			final RV<HashMap<Latency, List<MM_1R4W1p_P51>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch(Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}	
	}

	private RV<HashMap<Latency, List<MM_1R4W1p_P51>>>
	genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt)
	throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;

		final boolean efopt = ax.efopt;

		final fn1<Object, MM_1R4W1p_P51> propFn = ax.c.<MM_1R4W1p_P51>getPropFn(null, true);
		// Final merged result; written only after all worker tasks finish.
		final HashMap<Latency, Aggregator<MM_1R4W1p_P51>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();

		// One slot per worker thread, indexed by thread index, so closures running concurrently
		// never share an aggregator, diag or worst value.
		final List<HashMap<Latency, Aggregator<MM_1R4W1p_P51>>> aggrs = Utils.newArrList(nt);
		for(int i=0;i<nt;i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R4W1p_P51>>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for(int i=0;i<nt;i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for(int i=0;i<nt;i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> closureFuts = Utils.newLinkedList();
		// The bounds allow only strideIdx 0, so this body runs once.
		for(int strideIdx = 0; strideIdx < 1; strideIdx++) {
			final BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));

			final RV<List<BankCount>> n_strides =
			algoRunner.<BankCount, Bits,BankCountStrider>getStriderFactory().getAllStrides(n_s);

			diag._addAll(n_strides.diag());

			for(final BankCount n : n_strides.rv()) {
				NumBanks _n = new NumBanks(n);
				// Bank counts rejected by the bank-count limit are recorded with
				// BCL_NEVER_SATISFIED and produce no task.
				if(!ax.bcl.accepts(_n)) {
					diag._add(Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				final NumBanks numBanks = _n;

				// gateCount = 1.3 * (1535.1794 + 36.50803n + 60.721119b + 1.21992nb +
				// 0.061526589bf), computed once per bank count because it depends only on n, b and
				// f; for n=4, b=32, D(f)=1000 the sum is 5749.2879 and the result about 7474.07.
				Double gateCount =
				ArithUtils.mult(1.3,
				ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
				ArithUtils.mult(36.50803, AlgoUtils.D(n))),
				ArithUtils.mult(60.721119, AlgoUtils.D(b))),
				ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
				ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

				final Double gateCount_f = gateCount;
					// Each task reads ax and the stride values and returns its closures with its
					// own diag, so the first phase writes no shared state.
					closureFuts.add(
							es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
								@Override
								public RV<List<fn1<Void, Integer>>> call() {
									final List<fn1<Void, Integer>> closures = Utils.newArrList();
									final Diag diag = Diag.NEW_EMPTY();

									final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
									final RV<List<WordsArray>> ws_strides =
									algoRunner.<WordsArray, Words,WordsArrayStrider>getStriderFactory().getAllStrides(ws_s);

									diag._addAll(ws_strides.diag());

									for(final WordsArray ws : ws_strides.rv()) {
										final Words wP = ws.max();

										// The first match among ECC, HEC, QEC and OEC decides the
										// added bits; parity alone adds one (b=32 gives 33); with
										// none the width stays b.
										final BitsStrider bP_s =
										new BitsStrider(
											ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
											ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
											ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : 
											ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
											ax.ecc.hasParity() ? b.getValue() + 1 : 
											b.getValue());
								
										final RV<List<Bits>> bP_strides =
										algoRunner.<Bits, Bits,BitsStrider>getStriderFactory().getAllStrides(bP_s);

										diag._addAll(bP_strides.diag());
										for(final Bits bP : bP_strides.rv()) {
											closures.add(
												new fn1<Void, Integer>() {
													@Override
													public Void invoke(Integer threadIdx) {
														// The closure must be invoked with the index of the
														// worker that owns these slots, or two threads would
														// write the same map.
														HashMap<Latency, Aggregator<MM_1R4W1p_P51>> aggr = aggrs.get(threadIdx);
														Diag diag = diags.get(threadIdx);
														Object worstPropVal = worstPropVals.get(threadIdx);
														// bPVTNow is local to this stride and is replaced
														// only by the efopt pruning below.
														Object bPVTNow = ax.c.propZeroVal();

														String stride = "";
														if(debug) {
															stride =
															Utils.summaries(f, w, b, n, ws, bP, wP,
															numBanks, gateCount_f).toString();
															L.debug("Generating one stride for params: " + stride);
														}

														// With type1_n fixed at 1, the first branch is the
														// one taken and the base arrays are always fetched.
														final int type1_n = 1;
														HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
														if(type1_n != 0) {
															// Requests base arrays for this stride's frequency,
															// words array, padded width bP and the type1 roles.
															final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv =
															A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R4W1p_P51.type1_roles));
															type1_s = rv.rv();
															// When efopt is set, type1_s and bPVTNow are
															// replaced by the pair that
															// removeWorserTypesNCalcBestPropVal returns for this
															// thread's current worst value.
															if(efopt) {
																final Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p =
																removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
																type1_s = p.first();
																bPVTNow = p.second();
															}
															diag._addAll(rv.diag());
														} else {
															final List<MacroArray<MacroLike>> list = Utils.newArrList(1);
															list.add(null);
															type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO),list);
														}

														// An empty map leaves this stride without macros.
														if(type1_s.size() == 0) {
															if(trace) {
																L.trace("Constructed 0 new macros for stride " + stride);
															}
															return null;
														}
														if(trace) {
															L.trace("Constructed type1_s " + type1_s.size());
														}

														for(final List<MacroArray<MacroLike>> type1_l : type1_s.values()){
															for(final MacroArray<MacroLike> type1 : type1_l) {
																// One macro per inner array, across every latency
																// key of type1_s.
																final MM_1R4W1p_P51 m =
																new MM_1R4W1p_P51(algoRunner, ax, f, w, b, n, ws, bP, wP,
																										numBanks, gateCount_f, type1,
																										type1_n);

																// The whole worstPropVals list and threadIdx are
																// passed so that only this thread's worst value is
																// used and updated.
																AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
															}
														}
														return null;
													}
												});
										}
									}
									return RV.<List<fn1<Void, Integer>>>of(closures, diag);
								}
							}));
			}
		}

		{
			// Futures are drained in submission order and removed as consumed; a failed task
			// surfaces here as an ExecutionException, and calling get twice on a completed future
			// returns the same value.
			final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = closureFuts.iterator();
			while(iter.hasNext()){
				final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
				iter.remove();
				closures.addAll(fut.get().rv());
				diag._addAll(fut.get().diag());
			}
		}

		// distribute the closures round-robin over the worker threads
		final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		{
			// For example, with 5 closures and nt=2, worker 0 gets closures 0, 2 and 4, and worker
			// 1 gets 1 and 3.
			int k = 0;
			for(int i=0;i<nt;i++) {
				lClosures.add(new ArrayList<fn1<Void, Integer>>());
			}
			for(final fn1<Void, Integer> c : closures) {
				lClosures.get(k).add(c);
				k = (k + 1)%nt;
			}
		}

		final List<Future<Void>> futs = Utils.newLinkedList();
		// Task i passes i as threadIdx, so each per-thread slot is written by exactly one task.
		for(int i=0;i<nt;i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for(final fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}

		{
			// Every worker must finish before merging, since the per-thread maps are not
			// synchronized; an exception from a closure is rethrown here.
			final Iterator<Future<Void>> iter = futs.iterator();
			while(iter.hasNext()) {
				final Future<Void> fut = iter.next();
				iter.remove();
				fut.get();
			}
		}

		// Merging happens on the calling thread after all workers are done, in thread-index order.
		for(final HashMap<Latency, Aggregator<MM_1R4W1p_P51>> aggrPart : aggrs) {
			addToAggr(ax, aggr, aggrPart);
		}

		for(final Diag d : diags) {
			diag._addAll(d);
		}

		// Converts the merged latency-to-aggregator map and all collected diagnostics into the
		// returned value.
		return aggrsToRes(aggr, diag);
	}

}
