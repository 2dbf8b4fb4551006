/*
 * Builds the macros this algorithm can produce for one algorithm context, grouped by latency, and
 * caches the result per context. getMacros first asks the runner whether the context is allowed,
 * then reads the cache, whose loader applies any mode config before generating. Generation runs in
 * two phases on a fresh thread pool. In the first phase, one task per accepted bank count
 * enumerates word-array and bit strides and turns each into a closure. In the second phase, the
 * closures are dealt round-robin across nt worker tasks, each of which writes only its own
 * per-thread slot; those slots are merged and sorted at the end.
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

public final class A_MM_9R9W1p_P604 extends AlgoBase<MM_9R9W1p_P604> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_9R9W1p_P604.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * One computed result per context, holding both the per-latency macro lists and the
	 * diagnostics gathered while building them.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_9R9W1p_P604>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and the dependency null, so an instance built this way can answer algoProps
	 * but not getMacros.
	 */
	public A_MM_9R9W1p_P604() {
		mem = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_9R9W1p_P604(final AlgoRunner algoRunner)
	{
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_9R9W1p_P604", false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_9R9W1p_P604>>>>() {
					@SuppressWarnings({"unchecked"})
					@Override
					public RV<HashMap<Latency, List<MM_9R9W1p_P604>>> load(AlgoContext ax) {
						// A null config means no mode-specific rule applies, and the context is
						// used unchanged.
						final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if(ac != null) {
							// A filtered context is cached as an empty map carrying a diagnostic,
							// so repeated lookups do not recompute it.
							if( !ac.algoContextOk(ax) ) {
								return RV.of(new HashMap<>(),
										Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		// Resolved by name from the runner, matching the single entry in the deps list of
		// algoProps.
		A_CM_1R1W_INSTANCE = this.algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	protected AlgoProps algoProps()
	{
		final String name = "A_MM_9R9W1p_P604";
		final PortCapability pc = PortCapability.portCap("9R9W1p");
		final List<String> tags = Utils.arrList("PSEUDO");
		final List<String> deps = Utils.arrList("A_CM_1R1W");
		final List<TypeProps> typeProps = Utils.arrList(
			new TypeProps("1R1W",
				new Roles("BASE")
			)
		);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	public RV<HashMap<Latency, List<MM_9R9W1p_P604>>> getMacros(AlgoContext ax) {
		// This check runs before the cache lookup, so disallowed contexts never reach the loader
		// and are never stored.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_9R9W1p_P604>>> genMacrosByStriding(AlgoContext ax) {
		// The pool exists only for one generation and is shut down in finally even on failure;
		// checked exceptions are rethrown unchecked through Throwables.propagate.
		final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_9R9W1p_P604>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		}
		catch (Exception e) {
			throw Throwables.propagate(e);
		}
		finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_9R9W1p_P604>>> genMacrosByStriding(
		final AlgoContext ax,
		final ExecutorService es,
		final int nt
	) throws Exception
	{
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;

		// Maps a finished macro to the property value that is recorded as a thread's worst kept
		// value.
		final fn1<Object, MM_9R9W1p_P604> propfn = ax.c.<MM_9R9W1p_P604>getPropFn(null, true);
		// Aggregators, diagnostics and worst property values are kept per thread
		// index and merged into aggr and diag once all closures have run.
		final HashMap<Latency, Aggregator<MM_9R9W1p_P604>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		final List<HashMap<Latency, Aggregator<MM_9R9W1p_P604>>> aggrs = Utils.newArrList(nt);
		for(int i=0; i<nt; i++) {
			aggrs.add(new HashMap<>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for(int i=0; i<nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		// Each thread's worst value starts at propMaxVal, so pruning keeps candidates until that
		// thread's aggregator reports a real worst element.
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for(int i=0; i<nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		final List< fn1<Void, Integer> > _closures = Utils.newArrList();
		final List< Future< RV<List<fn1<Void, Integer>>> > > futs0 = Utils.newLinkedList();

		for(int pass=0; pass < 1; pass++)
		{
			// The upper bound comes from the context's bank-count limit; every stride it yields is
			// rechecked against the same limit below.
			final BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);

			diag._addAll(n_strides.diag());

			for(final BankCount n: n_strides.rv())
			{
				final NumBanks numBanks = new NumBanks(new BankCount[]{n});

				// Each rejected bank count adds the same message again. For accepted counts,
				// gateCount is 1.3 times a polynomial in n, b and f, computed once and shared by
				// every macro built for that bank count.
				if(! ax.bcl.accepts(numBanks) ) {
					diag._add( Diag.Msg.BCL_NEVER_SATISFIED );
					continue;
				}

				// Initialize other quantities
				final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add((Double)1535.1794, ArithUtils.mult((Double)36.50803, AlgoUtils.D(n))), ArithUtils.mult((Double)60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult((Double)1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult((Double)0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

				// LOOP_ENCLOSURE : BEGIN
				futs0.add(
					es.submit( new Callable< RV<List<fn1<Void, Integer>>> >() {
						// Only enumerates strides and builds closures, so no macro is constructed
						// in this phase.
						@Override
						public RV<List<fn1<Void, Integer>>> call() {
							// Each task fills and returns its own list, so no list is shared
							// between tasks here.
							final List< fn1<Void, Integer> > _closures = Utils.newArrList();
							final Diag _diag = Diag.NEW_EMPTY();
							final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
							final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);

							_diag._addAll(ws_strides.diag());

							for(final WordsArray ws: ws_strides.rv())
							{
								// wP is the largest word count in the array.
								final Words wP = ws.max();

								// The first matching option in the order ECC, HEC, QEC, OEC,
								// parity widens the bits; parity adds exactly one, so b=32 gives
								// 33, and no option leaves b unchanged.
								final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue()+1 : b.getValue());
								final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);

								_diag._addAll(bP_strides.diag());

								for(final Bits bP: bP_strides.rv())
								{
									_closures.add( new fn1<Void, Integer>() {
										@Override
										public Void invoke(final Integer _tidx) {
											// The slots are indexed by worker, and one worker task
											// runs all of its closures with a single tidx, so no
											// two threads touch the same slot.
											final HashMap<Latency, Aggregator<MM_9R9W1p_P604>> aggr = aggrs.get(_tidx);
											final Diag _diag = diags.get(_tidx);
											Object _worstPropVal = worstPropVals.get(_tidx);
											// Passed to the pruning step as the best value so far;
											// with efopt it is replaced by the best value that
											// pruning returns.
											Object _bPVTNow = ax.c.propZeroVal();

											// Generate various types
											String stride = "";
											// The summary is built only when debug is on;
											// otherwise trace lines show an empty stride.
											if(debug) {
												stride = Utils.summaries(
													f,w,b,n,ws,bP,wP,numBanks,gateCount).toString();
												L.debug("Generating one stride for params: " + stride);
											}

											////////////////////////////////////////////////////////
											final int type1_n = 1;
											HashMap< List<Latency>, List<MacroArray<MacroLike>> > type1_s = null;
											if( type1_n != 0 ) {
												// Asks the 1R1W dependency for macro arrays that fit
												// this frequency, word array and widened bit count
												// under the roles of this type.
												final RV< HashMap< List<Latency>, List<MacroArray<MacroLike>> > > rv =
													A_CM_1R1W_INSTANCE.<MacroLike>getMacroArrays(
														ax.assocFWB_A_CM(
															f, ws, bP,
															MM_9R9W1p_P604.type1_roles
														)
													);
												type1_s = rv.<HashMap< List<Latency>, List<MacroArray<MacroLike>> >>rv();
												// Drops, for each latency key, the tail of
												// candidates that would score worse than this
												// thread's current worst kept macro.
												if(efopt) {
													final Pair<
														HashMap<
															List<Latency>,
															List<MacroArray<MacroLike>>
														>,
														Object
													> p1 =
													removeWorserTypesNCalcBestPropVal(
														ax.c, _bPVTNow, _worstPropVal,
														type1_s, type1_n
													);
													type1_s = p1.first();
													_bPVTNow = p1.second();
												}
												_diag._addAll(rv.diag());
											} else {
												final List<MacroArray<MacroLike>> typeList =
													Utils.<MacroArray<MacroLike>>newArrList(1);
												typeList.add(null);
												type1_s = Utils.hashMap(
													Arrays.asList(Latency.ZERO),
													typeList
												);
											}
											////////////////////////////////////////////////////////

											if(type1_s.size() == 0) {
												if(trace) {
													L.trace("Constructed 0 new macros for stride " + stride);
												}
												// No latency key survived the lookup or pruning, so
												// this stride contributes nothing.
												return null;
											}
											if(trace) {
												L.trace("Constructed type1_s " + type1_s.size());
											}

											////////////////////////////////////////////////////////
											// For each type, generate a final macro
											////////////////////////////////////////////////////////
											for( final List<MacroArray<MacroLike>> type1_l: type1_s.values() ) {
												// Each macro array becomes one final macro carrying
												// all the stride parameters; addToAggr may reject it
												// or tighten this thread's worst value.
												for( final MacroArray<MacroLike> type1: type1_l ) {
													// type1 elements
													final MM_9R9W1p_P604 m =
														new MM_9R9W1p_P604(
															algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount,
															type1, type1_n
														);
													addToAggr(
														ax, aggr, m,
														propfn, worstPropVals, _tidx
													);
												}
											}
											////////////////////////////////////////////////////////

											return null;
										}
									});
								}
							}
							return RV.of(_closures, _diag);
						}
					})
				);
				// LOOP_ENCLOSURE : END
			}
		}

		/////////////////////////////////////////////////////////////////////////////////////////
		final Iterator< Future< RV<List<fn1<Void, Integer>>> > > iter = futs0.iterator();
		// Waits on the first-phase tasks in submission order; a failed task surfaces here as an
		// ExecutionException and propagates out.
		while(iter.hasNext()) {
			final Future< RV<List<fn1<Void, Integer>>> > fut = iter.next();
			iter.remove();
			_closures.addAll( fut.get().rv() );
			diag._addAll( fut.get().diag() );
		}
		/////////////////////////////////////////////////////////////////////////////////////////

		final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		// Closure i goes to list i mod nt, so 7 closures with nt=3 give lists of sizes 3, 2 and 2.
		int k = 0;
		for(int i=0; i<nt; i++) {
			lClosures.add(new ArrayList<>());
		}
		for(final fn1<Void, Integer> c: _closures) {
			lClosures.get(k).add(c);
			k = (k+1)%nt;
		}

		final List<Future<Void>> futs = Utils.newLinkedList();
		// Submits exactly nt tasks, one per list, each running its closures sequentially under its
		// own index.
		for(int i=0; i<nt; i++)
		{
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs.add(
				es.submit( new Callable<Void>() {
					@Override
					public Void call() {
						for(final fn1<Void, Integer> c: cs) {
							c.invoke(tidx);
						}
						return null;
					}
				})
			);
		}


		/////////////////////////////////////////////////////////////////////////////////////////
		final Iterator<Future<Void>> iter2 = futs.iterator();
		// Merging below must wait for every worker; get also rethrows any failure a worker hit.
		while(iter2.hasNext()) {
			final Future<Void> fut = iter2.next();
			iter2.remove();
			fut.get();
		}
		/////////////////////////////////////////////////////////////////////////////////////////

		for(final HashMap<Latency, Aggregator<MM_9R9W1p_P604>> a: aggrs) {
			addToAggr(ax, aggr, a);
		}
		for(final Diag d: diags) {
			diag._addAll(d);
		}

		return aggrsToRes(aggr, diag);
	}
}
