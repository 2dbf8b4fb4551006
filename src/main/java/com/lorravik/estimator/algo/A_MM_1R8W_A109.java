/*
 * Generates and caches 1R8W macro candidates for an AlgoContext by striding over bank counts, word
 * arrays and bit widths. Each candidate pairs one array of 1R1W macros (type1) with seven 1R1W
 * macros (type2), both taken from the A_CM_1R1W algorithm. A cache miss runs a two-phase parallel
 * search on a fresh pool. First, one task per bank count turns its strides into deferred closures.
 * Then the closures are dealt round-robin to nt worker tasks, each writing to its own aggregator,
 * diag and worst-value slot, and those slots are merged at the end.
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

public final class A_MM_1R8W_A109 extends AlgoBase<MM_1R8W_A109> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R8W_A109.class);
	private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

	/**
	 * Memoizes the generated result per AlgoContext, including empty results for filtered
	 * contexts.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R8W_A109>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves both fields null, so getMacros and generation need the AlgoRunner constructor.
	 */
	public A_MM_1R8W_A109() { super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_1R8W_A109(AlgoRunner algoRunner) { super(algoRunner);
		mem = this.algoRunner.newCache(A_MM_1R8W_A109.class.getSimpleName(), false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R8W_A109>>>>() {
				@Override public RV<HashMap<Latency, List<MM_1R8W_A109>>> load(AlgoContext ax) {
					AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth); 
					// With no mode config the context is used unchanged. A context rejected by the
					// config gets an empty map with ALGO_CONFIG_FILTERED, and that result is
					// cached as well.
					if(ac != null) {
						if(!ac.algoContextOk(ax))
							return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
						ax = ac.mergedAlgoContext(ax);
					}
					return genMacrosByStriding(ax);
				}
			});
		// The dependency is only read inside generation, so it is in place before any cache load
		// can use it.
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override protected AlgoProps algoProps() {
		String name = A_MM_1R8W_A109.class.getSimpleName();
		PortCapability pc = PortCapability.portCap("1R8W");
		List<String> tags = Utils.arrList("MT");
		List<String> deps = Utils.arrList("A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("1R1W", new Roles("BASE")),
				new TypeProps("1R1W", new Roles("UNDEFINED"))
			);

		// Declares port capability 1R8W, tag MT, a dependency on A_CM_1R1W and two 1R1W type
		// entries with roles BASE and UNDEFINED.
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	/**
	 * The permission check runs on every call before the cache. A non-empty diag returns an empty
	 * map carrying that diag, and nothing is cached for it.
	 */
	@Override public RV<HashMap<Latency, List<MM_1R8W_A109>>> getMacros(AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	} 

	private RV<HashMap<Latency, List<MM_1R8W_A109>>> genMacrosByStriding(AlgoContext ax) {
		// Each generation gets its own pool, shut down in finally even when generation throws.
		// Checked exceptions are rethrown unchecked via Throwables.propagate.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();

		try	{
			RV<HashMap<Latency, List<MM_1R8W_A109>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		}
		catch(Exception e) { throw Throwables.propagate(e); }
		finally	{ AlgoRunnerUtils.shutdownPool(es); }	
	}

	private RV<HashMap<Latency, List<MM_1R8W_A109>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception	{
	        final Frequency   f   = ax.f;
	        final Words       w   = ax.w;
	        final Bits        b   = ax.b;
		final boolean     efOpt = ax.efopt;

		final fn1<Object, MM_1R8W_A109> propFn = ax.c.<MM_1R8W_A109>getPropFn(null, true); 

		HashMap<Latency, Aggregator<MM_1R8W_A109>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Per-thread slots are indexed by the tidx later handed to each closure. Each thread's
		// worst value starts at propMaxVal.
		final List<HashMap<Latency, Aggregator<MM_1R8W_A109>>> aggrs = Utils.newArrList(nt);
		for(int i = 0; i < nt; ++i) aggrs.add(Utils.<Latency, Aggregator<MM_1R8W_A109>>newHashMap());

		final List<Diag>   diags         = Utils.newArrList(nt);
		for(int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for(int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());

		final List<fn1<Void, Integer>> closures = Utils.newArrList();

		List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		for(int rep = 0; rep < 1; ++rep) {

			// Bank counts are strided from 1 up to bcl.max(0).
			BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s); 
			diag._addAll(n_strides.diag());
			for(final BankCount n : n_strides.rv()) {
				final NumBanks numBanks = new NumBanks(n);
				// Strided counts the bank-count limit rejects add BCL_NEVER_SATISFIED and are
				// skipped.
				if(!ax.bcl.accepts(numBanks)) {
					// The gate count below is computed once per bank count, outside the closures.
					// With D(n)=2, D(b)=10 and D(f)=100 it is
					// 4*(1535.1794+73.01606+607.21119+24.3984+61.526589), about 9205.33.
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				/*BEGIN: params like n but are NOT strided*/
				final Double gateCount = 
				ArithUtils.mult(
					4.0,
					ArithUtils.add(
					ArithUtils.add(	
					ArithUtils.add(
					ArithUtils.add(
					1535.1794,
					ArithUtils.mult(
					36.50803,
					AlgoUtils.D(n))),
					ArithUtils.mult(
					60.721119,
					AlgoUtils.D(b))),
					ArithUtils.mult(
					ArithUtils.mult(
					1.21992,
					AlgoUtils.D(n)),
					AlgoUtils.D(b))),
					ArithUtils.mult(
					ArithUtils.mult(
					0.061526589,
					AlgoUtils.D(b)),
					AlgoUtils.D(f))))
				;

				/*END: params like n but are NOT strided*/

				futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					// Runs on the pool and only enumerates strides. For each words array and each
					// bit width it adds one deferred closure, so nothing is built here.
					@Override public RV<List<fn1<Void, Integer>>> call() {
						List<fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

						WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt); 
						RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s); 
						diag._addAll(ws_strides.diag());
						for(WordsArray ws : ws_strides.rv()) {
							// The largest entry of the words array sizes the type2 lookup, while
							// type1 uses the whole array.
							final Words wP = ws.max();

							// Only the first matching ECC kind is applied, in the order ECC, HEC,
							// QEC, OEC, then parity. Parity adds a single bit.
							BitsStrider bP_s = new BitsStrider(
								ax.ecc.hasECC()		? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
								ax.ecc.hasHEC()		? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
								ax.ecc.hasQEC()		? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
								ax.ecc.hasOEC()		? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
								ax.ecc.hasParity()	? b.getValue() + 1 :
												  b.getValue()
							);
							RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());
							for(Bits bP : bP_strides.rv()) {

								closures.add(new fn1<Void, Integer>() {
									// threadIdx selects this worker's aggregator, diag and worst
									// value.
									@Override public Void invoke(Integer threadIdx) {
										HashMap<Latency, Aggregator<MM_1R8W_A109>> aggr = aggrs.get(threadIdx);
										Diag diag = diags.get(threadIdx);
										Object worstPropVal = worstPropVals.get(threadIdx);
										// The value is passed through both pruning calls, so the
										// type2 pruning sees what the type1 pruning returned.
										Object bPvtNow = ax.c.propZeroVal();

										// The summary string is only built when debug is on.
										String stride = ""; if(debug) {
										stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
										L.debug("Generating one stride for params: " + stride); }


										int type1_n = 1;
										HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
										if(type1_n != 0) {
											RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.<MacroLike>assocFWB_A_CM(f, ws, bP, MM_1R8W_A109.type1_roles));
											type1_s = rv.rv();
											// With efOpt, type1 candidates are pruned against this
											// thread's worst value before the cross product.
											if(efOpt) {
												Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
												type1_s = p1.first();
												bPvtNow = p1.second();
											}
											diag._addAll(rv.diag());
										} 
										else {
											List<MacroArray<MacroLike>> list = Utils.newArrList(1);
											list.add(null);
											type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
										}
				
										// With no type1 candidates the stride yields nothing and
										// the type2 lookup is skipped.
										if(type1_s.size() == 0) {
											if(trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}	
										if(trace) L.trace("Constructed type1_s " + type1_s.size());

										// The count 7 is passed to both pruning and the macro
										// constructor.
										int type2_n = 7;
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if(type2_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.<MacroLike>assocFWB_A_CM(f, wP, bP, MM_1R8W_A109.type2_roles));
											type2_s = rv.rv();
											if(efOpt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPvtNow, worstPropVal, type2_s, type2_n);
												type2_s = p1.first();
												bPvtNow = p1.second();
											}
											diag._addAll(rv.diag());
										} 
										else { 
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, list);
										}
				
										if(type2_s.size() == 0) {
											if(trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										}	
										if(trace) L.trace("Constructed type2_s " + type2_s.size());

										// Builds the full cross product. For example, 3 type1
										// arrays and 4 type2 macros give 12 candidates.
										for(List<MacroArray<MacroLike>> type1_l : type1_s.values())
										for(MacroArray<MacroLike> type1 : type1_l)
										for(List<MacroLike> type2_l : type2_s.values())
										for(MacroLike type2 : type2_l) {
											final MM_1R8W_A109 m = new MM_1R8W_A109(algoRunner,
	ax, 
	f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n, type2, type2_n);
											// Passing threadIdx routes the candidate to this
											// thread's aggregator and worst-value slot.
											addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
										}
										return null;
									}	
								});

							}
						}
						// Stride diags travel back with the closures and are merged by the caller.
						return RV.of(closures, diag);
					}
				}));
			}
		}

		// Futures are drained in submission order. get rethrows any task failure, which aborts
		// generation.
		for(Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext();) { 
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next(); 
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// distribute the closures round-robin over the worker threads
		final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for(int i = 0; i < nt; ++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
		// With nt=3 and 7 closures, worker 0 gets closures 0, 3 and 6, worker 1 gets 1 and 4, and
		// worker 2 gets 2 and 5.
		for(fn1<Void, Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % nt; }

		List<Future<Void>> futs2 = Utils.newLinkedList();
		for(int i = 0; i < nt; ++i) { 
			// Each worker task passes its fixed index to every closure it runs, so two tasks never
			// share a slot.
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs2.add(es.submit(new Callable<Void>() {
				@Override public Void call() {
					for(fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}

		// Every worker must finish before the per-thread slots are read and merged.
		for(Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) { 
			Future<Void> fut = iter.next(); 
			iter.remove();
			fut.get(); 
		}

		// Per-thread results and diags are merged only after all workers have completed.
		for(HashMap<Latency, Aggregator<MM_1R8W_A109>> a : aggrs)
			addToAggr(ax, aggr, a);

		for(Diag d : diags)
			diag._addAll(d);

		// Converts the merged aggregators into the latency map returned with the combined diag.
		return aggrsToRes(aggr, diag);
	}


}
