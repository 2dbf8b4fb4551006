/*
 * Generates candidate 4R1RWp macros by enumerating bank counts, per-bank word splits and widened
 * bit widths, then pairing memory arrays and single macros from the A_CM_1R1W algorithm for each
 * combination. Results are memoized per AlgoContext in a cache whose loader first applies any
 * mode-specific AlgoConfig filter and merge. Generation runs in two phases on a private thread
 * pool. Per-bank-count tasks build closures, one per word split and bit width. The closures are
 * then dealt round-robin to nt tasks, each writing only into its own slot of the per-thread
 * aggregators, diagnostics and worst values, which are merged into one latency-keyed aggregator at
 * the end.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

final public class A_MM_4R1RWp_A201 extends AlgoBase<MM_4R1RWp_A201>
{
	private static final Logger L = LoggerFactory.getLogger(A_MM_4R1RWp_A201.class) ;
	/**
	 * Both level flags are read once at class load, so changing the logger level later does not
	 * change which debug or trace strings this class builds.
	 */
	private static final boolean trace = L.isTraceEnabled() ;
	private static final boolean debug = L.isDebugEnabled() ;

	/**
	 * Holds one result per AlgoContext; the loader below builds an entry the first time getMacros
	 * sees a context, and equal contexts afterwards get the cached result.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R1RWp_A201>>>> mem ;
	/**
	 * Supplies both the type1 memory arrays and the type2 macros that each generated macro
	 * combines.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	/**
	 * Leaves the cache and the sub-algorithm null, so such an instance only supports members that
	 * touch neither, such as algoProps.
	 */
	public A_MM_4R1RWp_A201()
	{
		mem = null ;
		A_CM_1R1W_INSTANCE = null ;
	}

	public A_MM_4R1RWp_A201(final AlgoRunner algoRunner)
	{
		super(algoRunner) ;

		mem = this.algoRunner.newCache("A_MM_4R1RWp_A201", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R1RWp_A201>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_4R1RWp_A201>>> load(AlgoContext ax)
			{
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth) ;
				if (ac != null)
				{
					// A context the config rejects yields an empty map carrying
					// ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
					if (!ac.algoContextOk(ax))
					{
						return RV.of(new HashMap<Latency, List<MM_4R1RWp_A201>>(),
								Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)) ;
					}
					// Generation sees the context merged with the config, while the cache key
					// stays the caller's unmerged context.
					ax = ac.mergedAlgoContext(ax) ;
				}
				return genMacrosByStriding(ax) ;
			}
		}) ;

		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps()
	{
		final String name = "A_MM_4R1RWp_A201" ;
		final PortCapability pc = PortCapability.portCap("4R1RWp") ;
		final List<String> tags = arrList("XR") ;

		final List<String> deps = arrList("A_CM_1R1W");
		// Two 1R1W entries with the BASE role, matching the type1 arrays and type2 macros combined
		// in every generated macro.
		final List<TypeProps> typeProps = arrList(new TypeProps("1R1W", new Roles("BASE")),
				new TypeProps("1R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps) ;
	}

	@Override
	public RV<HashMap<Latency, List<MM_4R1RWp_A201>>> getMacros(final AlgoContext ax)
	{
		// A non-empty Diag from the permission check returns an empty map with that Diag, without
		// reading or filling the cache.
		Diag allowed = algoRunner.isAllowed(ax, this) ;
		if (!allowed.hasNothing())
		{
			return RV.of(new HashMap<Latency, List<MM_4R1RWp_A201>>(), allowed) ;
		}

		// On a miss getUnchecked runs the loader; an exception thrown there reaches the caller
		// wrapped in Guava's unchecked exception.
		return mem.getUnchecked(ax) ;
	}


	private RV<HashMap<Latency, List<MM_4R1RWp_A201>>> genMacrosByStriding(final AlgoContext ax)
	{

		// Each cache miss gets a fresh pool; nt sets how many per-thread slots and phase-two tasks
		// are used below.
		final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first() ;
		final int nt = pair.second() ;

		try
		{
			final RV<HashMap<Latency, List<MM_4R1RWp_A201>>> ret = genMacrosByStriding(ax, es, nt) ;
			return ret;
		}
		catch (Exception e)
		{
			// Checked exceptions, including ExecutionException from a failed task, are rethrown
			// wrapped in a RuntimeException; unchecked ones pass through unchanged.
			throw Throwables.propagate(e) ;
		}
		finally
		{
			AlgoRunnerUtils.shutdownPool(es) ;
		}
	}

	private RV<HashMap<Latency, List<MM_4R1RWp_A201>>> genMacrosByStriding(final AlgoContext ax,
																		   final ExecutorService es,
																		   final int nt)
			throws Exception
	{
		// Parameters for this algorithm:
		final Frequency f = ax.f ;
		final Words w = ax.w ;
		final Bits b = ax.b ;
		final boolean efopt = ax.efopt ;
		final fn1<Object, MM_4R1RWp_A201> propfn = ax.c.getPropFn((MM_4R1RWp_A201)null, true) ;

		// Variables for tracking the aggregated macros and
		// the diagnostics info accumulated so far
		final HashMap<Latency, Aggregator<MM_4R1RWp_A201>> aggr = newHashMap() ;
		Diag diag = Diag.NEW_EMPTY() ;

		// Each thread index owns one aggregator, one Diag and one worst value; each phase-two task
		// uses exactly one index, so no slot is written by two tasks at once.
		final List<HashMap<Latency, Aggregator<MM_4R1RWp_A201>>> aggrs = newArrList(nt) ;
		for (int i = 0; i < nt; ++i)
		{ aggrs.add(new HashMap<>()) ; }

		final List<Diag> diags = newArrList(nt) ;
		for (int i = 0; i < nt; ++i)
		{ diags.add(Diag.NEW_EMPTY()) ; }

		final List<Object> worstPropVals = newArrList(nt) ;
		for (int i = 0; i < nt; ++i)
		{ worstPropVals.add(ax.c.propMaxVal()) ; }

		// Variables for tracking the closed callables that are sent
		// out to the thread pool executor for processing
		final List<fn1<Void, Integer>> closures = newArrList() ;
		final List<Future<RV<List<fn1<Void, Integer>>>>> futures = newLinkedList() ;

		for (int rep = 0; rep < 1; rep++)
		{
			final BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0)) ;
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s) ;
			diag._addAll(n_strides.diag()) ;
			for (final BankCount n : n_strides.rv())
			{
				final NumBanks numBanks = new NumBanks(n) ;
				// A bank count the limit rejects adds BCL_NEVER_SATISFIED and submits no task.
				if (!ax.bcl.accepts(numBanks))
				{
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED) ;
					continue ;
				}

				// gateCount depends only on n, b and f, so it is computed once per bank count;
				// n=4, b=32, f=1000 gives 1.3*(1535.1794+146.0321+1943.0758+156.1498+1968.8508) =
				// 1.3*5749.2879 ≈ 7474.07.
				final Double gateCount = mult(1.3, add(add(add(add(1535.1794, mult(36.50803, D(n))),
						mult(60.721119, D(b))), mult(mult(1.21992, D(n)), D(b))),
						mult(mult(0.061526589, D(b)), D(f)))) ;

						// Phase one: each bank count's task only enumerates strides and returns
						// closures plus its own Diag; no macro is built yet.
						futures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
							@Override
							public RV<List<fn1<Void, Integer>>> call()
							{
								final List<fn1<Void, Integer>> closures = newArrList() ;
								Diag diag = Diag.NEW_EMPTY() ;

								final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt) ;
								final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s) ;
								diag._addAll(ws_strides.diag()) ;
								for (final WordsArray ws : ws_strides.rv())
								{
									final Words wP = ws.max() ;
									// The bit strider starts from b widened by the check bits of
									// the first protection mode set, in the order ECC, HEC, QEC,
									// OEC, parity; parity adds one bit, so b=32 gives 33, and no
									// protection leaves b as is.
									final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? add(b, AlgoUtils.ECC_BITS(b)).getValue() :
										ax.ecc.hasHEC() ? add(b, AlgoUtils.HEC_BITS(b)).getValue() :
											ax.ecc.hasQEC() ? add(b, AlgoUtils.QEC_BITS(b)).getValue() :
												ax.ecc.hasOEC() ? add(b, AlgoUtils.OEC_BITS(b)).getValue() :
													ax.ecc.hasParity() ? b.getValue()+1 : b.getValue()) ;
									final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s) ;
									diag._addAll(bP_strides.diag()) ;
									for (final Bits bP : bP_strides.rv())
									{
										// Each closure captures one word split and one bit width,
										// and runs later in phase two with the thread index it
										// must write to.
										closures.add(new fn1<Void, Integer>() {
											@Override
											public Void invoke(Integer tidx)
											{
												final HashMap<Latency, Aggregator<MM_4R1RWp_A201>> aggr = aggrs.get(tidx) ;
												final Diag diag = diags.get(tidx) ;
												final Object worstPropVal = worstPropVals.get(tidx) ;

												// Starts at the property's zero value; with efopt it
												// is carried from the type1 pruning into the type2
												// pruning.
												Object bPVTNow = ax.c.propZeroVal() ;

												// The stride summary is built only when debug is on;
												// otherwise trace messages print an empty stride.
												String stride = "" ;
												if (debug)
												{
													stride = summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
													L.debug("Generating one stride for params: " + stride) ;
												}

												/************************************************************************
												 * For type1 (constructed using A_CM_1R1W)
												 *
												 * bF = f, bW = ws, bB = bP
												 ***********************************************************************/
												int type1Count = 1;
												HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1Macros = null;
												if (type1Count != 0) {
													final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv = A_CM_1R1W_INSTANCE.getMacroArrays(
																	ax.assocFWB_A_CM(f, ws, bP, MM_4R1RWp_A201.type1_roles) );
													// getMacros is memoized for each context. So it is possible that the same context
													// can be revisited here. Therefore, we should NOT modify the HashMap returned by it
													// which would change the data structure for all who call it in the future with the same context.
													type1Macros = type1Rv.rv();
													// With efopt, type1Macros is replaced by the
													// helper's result, pruned against this thread's
													// worstPropVal, and bPVTNow takes the helper's
													// second value.
													if (efopt) {
														final Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair = removeWorserTypesNCalcBestPropVal(
																ax.c, bPVTNow, worstPropVal, type1Macros, type1Count);
														type1Macros = type1Pair.first();
														bPVTNow = type1Pair.second();
													}
													diag._addAll(type1Rv.diag());
												} else {
													final List<MacroArray<MacroLike>> placeholders =  newArrList(1);
													placeholders.add(null);
													type1Macros = hashMap(Arrays.asList(Latency.ZERO), placeholders);
												}

												// No type1 arrays left means no macros for this
												// stride, and type2 is never queried.
												if (type1Macros.size() == 0) {
													if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
													return null;
												}
												if (trace) { L.trace("Constructed type1_s " + type1Macros.size()); }

												/************************************************************************
												 * For type2 (constructed using A_CM_1R1W)
												 *
												 * bF = f, bW = wP, bB = bP
												 ***********************************************************************/
												int type2Count = 1;
												HashMap<Latency, List<MacroLike>> type2Macros = null;
												if (type2Count != 0) {
													final RV<HashMap<Latency, List<MacroLike>>> type2Rv = A_CM_1R1W_INSTANCE.getMacros(
																	ax.assocFWB_A_CM(f, wP, bP, MM_4R1RWp_A201.type2_roles) );
													// getMacros is memoized for each context. So it is possible that the same context
													// can be revisited here. Therefore, we should NOT modify the HashMap returned by it
													// which would change the data structure for all who call it in the future with the same context.
													type2Macros = type2Rv.rv();
													if (efopt) {
														final Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair = removeWorserTypesNCalcBestPropVal(
																ax.c, bPVTNow, worstPropVal, type2Macros, type2Count);
														type2Macros = type2Pair.first();
														bPVTNow = type2Pair.second();
													}
													diag._addAll(type2Rv.diag());
												} else {
													final List<MacroLike> placeholders =  newArrList(1);
													placeholders.add(null);
													type2Macros = hashMap(Latency.ZERO, placeholders);
												}

												if (type2Macros.size() == 0) {
													if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
													return null;
												}
												if (trace) { L.trace("Constructed type2_s " + type2Macros.size()); }


												/************************************************************************
												 * For storing new macros found
												 ***********************************************************************/
												for (final List<MacroArray<MacroLike>> type1List : type1Macros.values())	{
													for (final MacroArray<MacroLike> type1 : type1List) {
														for (final List<MacroLike> type2List : type2Macros.values()) {
															for (final MacroLike type2 : type2List) {
																MM_4R1RWp_A201 macro =
																		new MM_4R1RWp_A201(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1,
																				type1Count, type2, type2Count);
																// Writes into this thread's aggregator, passing tidx
																// with worstPropVals so the call is pointed at this
																// thread's slot.
																addToAggr(ax, aggr, macro, propfn, worstPropVals, tidx);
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
		}

		// Futures are drained in submission order, so closures keep stride order; get blocks until
		// each phase-one task finishes and rethrows its failure as ExecutionException.
		for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futures.iterator(); iter.hasNext();)
		{
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next() ;
			iter.remove() ;
			closures.addAll(fut.get().rv()) ;
			diag._addAll(fut.get().diag()) ;
		}

		final List<List<fn1<Void, Integer>>> lClosures = newArrList(nt) ;
		int k = 0 ;
		for (int i = 0; i < nt; ++i) { lClosures.add(new ArrayList<fn1<Void, Integer>>()) ; }
		// Round-robin: with nt=3 and 7 closures, list 0 gets closures 0, 3, 6, list 1 gets 1, 4
		// and list 2 gets 2, 5.
		for (final fn1<Void, Integer> c: closures)
		{
			lClosures.get(k).add(c) ;
			k = (k + 1) % nt ;
		}

		final List<Future<Void>> futs = newLinkedList() ;
		// Phase two: one task per thread index runs its closures in turn with its own index.
		for (int i = 0; i < nt; ++i)
		{
			final int tidx = i ;
			final List<fn1<Void, Integer>> cs = lClosures.get(i) ;
			futs.add(es.submit(new Callable<Void>() {
				@Override public Void call()
				{
					for (final fn1<Void, Integer> c: cs)
					{ c.invoke(tidx) ; }
					return null ;
				}
			})) ;
		}
		// Every task is awaited before merging, so all slots are complete and a failing closure
		// surfaces here.
		for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();)
		{
			Future<Void> fut = iter.next() ;
			iter.remove() ;
			fut.get() ;
		}

		// The per-thread partial aggregators are folded into one, and the per-thread diagnostics
		// are then added to the Diag gathered in phase one.
		for (final HashMap<Latency, Aggregator<MM_4R1RWp_A201>> partAggr: aggrs)
		{
			addToAggr(ax, aggr, partAggr) ;
		}
		for (final Diag partDiag: diags)
		{
			diag._addAll(partDiag) ;
		}
		return aggrsToRes(aggr, diag) ;
	}
}
