/*
 * Builds candidate 1R3W macro configurations by striding over bank count, per-bank word layout and
 * bit width, and combining one 1RW macro array, 1RW macros and 4R3W macros obtained from the
 * A_CM_1RW and A_CM_4R3W algorithms. Results are memoised per AlgoContext in a cache whose loader
 * first applies any mode algo-config. Generation runs in two phases on a private thread pool:
 * per-bank-count tasks build job closures, then the closures are dealt round-robin to nt execution
 * contexts. Each context has its own aggregator map, Diag and worst property value, and these are
 * merged once every task has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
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

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_1R3W_1p_MT extends AlgoBase<MM_1R3W_1p_MT>
{
	private final static Logger L = LoggerFactory.getLogger(A_MM_1R3W_1p_MT.class);
	private final static boolean trace = L.isTraceEnabled();
	private final static boolean debug = L.isDebugEnabled();

	/**
	 * Memo of generated results keyed by AlgoContext; filled through the loader built in the
	 * runner constructor, so a repeated context reuses the earlier map and Diag.
	 */
	private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1R3W_1p_MT>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_4R3W_INSTANCE;

	/**
	 * Leaves the cache and both sub-algorithm handles null; getMacros and generation read those
	 * fields, so they depend on the runner constructor.
	 */
	public A_MM_1R3W_1p_MT() {
		super();
		mem = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_4R3W_INSTANCE = null;
	}

	public A_MM_1R3W_1p_MT(final AlgoRunner algoRunner)
	{
		super(algoRunner);

		mem = this.algoRunner.newCache("A_MM_1R3W_1p_MT",false,
			new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R3W_1p_MT>>>>() {
				@Override
				public RV<HashMap<Latency,List<MM_1R3W_1p_MT>>> load(AlgoContext ax) {
					// If algo-configs exist for this algo, then update ax
					val ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
					if (ac != null) {
						// A context rejected by the algo-config yields an empty map tagged
						// ALGO_CONFIG_FILTERED, and that result is cached like any other.
						if (!ac.algoContextOk(ax))
							return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
						else
							ax = ac.mergedAlgoContext(ax);
					}
					return genMacrosByStriding(ax);
				}
			});
		// Sub-algorithms are looked up by the same names listed as deps in algoProps.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_4R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_4R3W");
	}

	@Override
	protected AlgoProps algoProps() {
		val name = "A_MM_1R3W_1p_MT";
		val pc = PortCapability.portCap("1R3W");

		val tags = Utils.arrList("MT");

		val deps = Utils.arrList("A_CM_1RW","A_CM_4R3W");

		// We use 3 types of macros: type1, type2 and type3
		val typeProps = Utils.arrList( new TypeProps("1RW",new Roles("BASE")),
																		new TypeProps("1RW",new Roles("BASE")),
																		new TypeProps("4R3W",new Roles("UNDEFINED")));
		return new AlgoProps(name,pc,true,tags,deps,typeProps);
	}

	@Override
	public RV<HashMap<Latency,List<MM_1R3W_1p_MT>>> getMacros(AlgoContext ax) {
		val allowed = algoRunner.isAllowed(ax, this);
		// A non-empty Diag from isAllowed means the context is refused; an empty map with that
		// Diag is returned without touching the cache.
		if (allowed.hasNothing() == false)
			return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}


	private RV<HashMap<Latency,List<MM_1R3W_1p_MT>>> genMacrosByStriding(final AlgoContext ax)
	{
		// A fresh pool is created for each cache load and always shut down in finally; checked
		// exceptions from the workers are rethrown unchecked through Throwables.propagate.
		val pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			val ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency,List<MM_1R3W_1p_MT>>> genMacrosByStriding(final AlgoContext ax,
		ExecutorService es, int nt) throws Exception
	{
		val f = ax.f;
		val w = ax.w;
		val b = ax.b;
		val efopt = ax.efopt;

		// This is to define ordering across diff. macros
		fn1<Object,MM_1R3W_1p_MT> propFn = ax.c.getPropFn((MM_1R3W_1p_MT) null,true);

		HashMap<Latency,Aggregator<MM_1R3W_1p_MT>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Results from each execution context
		final List<HashMap<Latency,Aggregator<MM_1R3W_1p_MT>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) aggrs.add(new HashMap<>());
		// Diagnostics from each execution context
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
		// Worst property value tracked by each execution context
		final List<Object> worstPropVals = Utils.newArrList(nt);
		// Each context's worst value starts at propMaxVal; these values are passed to addToAggr
		// and read by efopt pruning.
		for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());

		// Job closures for each execution context
		List<fn1<Void,Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = Utils.newLinkedList();
		/* We stride over one parameter at a time (n, then ws, then bP),
		 * each level nested inside the previous one.
		 * */

		// pass 1 builds the closures
		for (int pd = 0; pd < 1; ++pd) {
			final BankCountStrider n_s =
				new BankCountStrider(1,ax.bcl.max(0));
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for(final BankCount n : n_strides.rv()) {
				// Bit width for the 4R3W part derives from n + 2, e.g. n = 4 gives MT_BITS(6).
				final Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n,2));

				final NumBanks numBanks = new NumBanks(n);

				// Bank counts the constraint rejects are skipped and recorded as
				// BCL_NEVER_SATISFIED, so no task is submitted for them.
				if (ax.bcl.accepts(numBanks) == false) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// One task per accepted bank count; it only builds closures and returns them with
				// its own Diag, so no macro is built in this phase.
				rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
					// Builds the job closures for this bank count; each
					// closure constructs macro configurations and inserts
					// them into the aggr map of its execution context.
					@Override
					public RV<List<fn1<Void,Integer>>> call() {
						List<fn1<Void,Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();
						final WordsArrayStrider ws_s = new WordsArrayStrider(n,w,ax.bnkt);

						final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
						diag._addAll(ws_strides.diag());

						for (final WordsArray ws : ws_strides.rv()) {

							// Largest per-bank word count; type2 and type3 macros are sized by it,
							// while type1 arrays use the full ws.
							final Words wP = ws.max();

							// Starting width is b plus the check bits of the first enabled scheme
							// in the order ECC, HEC, QEC, OEC, else b + 1 for parity, else plain
							// b; e.g. b = 32 with only parity gives 33.
							final BitsStrider bP_s =
								new BitsStrider(ax.ecc.hasECC() ?
											ArithUtils.add(b , AlgoUtils.ECC_BITS(b)).getValue() :
											ax.ecc.hasHEC() ?
												ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
												ax.ecc.hasQEC() ?
													ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
													ax.ecc.hasOEC() ?
														ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
														ax.ecc.hasParity() ?
															b.getValue() + 1 :
															b.getValue());

							final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());

							for (final Bits bP : bP_strides.rv()) {
								// Job closure, invoked later by one of the
								// pool threads with its execution context index
								closures.add(new fn1<Void,Integer>() {
									@Override
									public Void invoke(Integer tidx) {
										// Per-context state chosen by tidx; inside each closure
										// these locals take the place of the outer aggr and diag.
										val aggr = aggrs.get(tidx);
										val diag = diags.get(tidx);
										val worstPropVal = worstPropVals.get(tidx);

										// Best property value seen so far in the invoke
										Object bPVTNow = ax.c.propZeroVal();

										// Build `stride` only when debugging,
										// since summaries construction is expensive
										String stride = "";
										if (debug) {
											stride = Utils.summaries(f,w,b,n,ws,bP,p,wP,numBanks).toString();
											L.debug("Generating one stride for params: " + stride);
										}

										// A_CM_1RW
										final int type1_n = 1;
										HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
										if (type1_n != 0) {
											// Type1 is requested as macro arrays over the word
											// array ws, unlike types 2 and 3.
											val rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_1R3W_1p_MT.type1_roles));
											type1_s = rv.rv();
											if (efopt) {
												val pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = pair.first();
												bPVTNow = pair.second();
											}
											diag._addAll(rv.diag());
										} else {
											// Special case, create a map with a
											// single null element
											val nullList = Utils.<MacroArray<MacroLike>>newArrList(1);
											nullList.add(null);
											type1_s = Utils.hashMap(
												Arrays.asList(Latency.ZERO),
												nullList);
										}

										// An empty component set makes the cross product empty, so
										// the closure ends without building anything.
										if (type1_s.size() == 0) {
											/*
											 * Might get zero because ecc
											 * parameters are too strict or
											 * macros were pruned by efopt or
											 * any other reason.
											 */
											if (trace)
												L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else if (trace) {
											L.trace("Constructed type1_s " + type1_s.size());
										}

										// A_CM_1RW
										final int type2_n = 3;
										HashMap<Latency,List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											val rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,bP,MM_1R3W_1p_MT.type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												val pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = pair.first();
												bPVTNow = pair.second();
											}
											diag._addAll(rv.diag());
										} else {
											// Special case, create a map with a
											// single null element
											val nullList = Utils.<MacroLike>newArrList(1);
											nullList.add(null);
											type2_s = Utils.hashMap(
												Latency.ZERO,
												nullList);
										}

										if (type2_s.size() == 0) {
											if (trace)
												L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else if (trace) {
											L.trace("Constructed type2_s " + type2_s.size());
										}

										// A_CM_4R3W
										final int type3_n = 1;
										HashMap<Latency,List<MacroLike>> type3_s = null;
										if (type3_n != 0) {
											// Type3 is sized by the derived width p rather than
											// bP.
											val rv = A_CM_4R3W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,p,MM_1R3W_1p_MT.type3_roles));
											type3_s = rv.rv();
											if (efopt) {
												val pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
												type3_s = pair.first();
												bPVTNow = pair.second();
											}
											diag._addAll(rv.diag());
										} else {
											// Special case, create a map with a
											// single null element
											val nullList = Utils.<MacroLike>newArrList(1);
											nullList.add(null);
											type3_s = Utils.hashMap(
												Latency.ZERO,
												nullList);
										}

										if (type3_s.size() == 0) {
											if (trace)
												L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else if (trace) {
											L.trace("Constructed type3_s " + type3_s.size());
										}

										// Full cross product of the three sets: 2 type1 arrays, 3
										// type2 and 4 type3 macros give 24 candidates, each added
										// to this context's aggregator.
										for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
											for (MacroArray<MacroLike> type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														for (List<MacroLike> type3_l : type3_s.values()) {
															for (MacroLike type3 : type3_l) {
																val m = new MM_1R3W_1p_MT(algoRunner, ax,
																	f,w,b,n,ws,bP,p,wP,numBanks,
																	type1, type1_n,
																	type2, type2_n,
																	type3, type3_n);
																addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
															}
														}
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


		// Futures are drained in submit order, so closures keep bank-count order; get() rethrows
		// any task failure as ExecutionException.
		for (var iter = rvFuts.iterator(); iter.hasNext();) {
			val fut = iter.next(); iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// Distribute closures equally among diff. contexts
		List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
		// Round-robin dealing: with nt = 3 and 7 closures, context 0 gets closures 0, 3 and 6, and
		// contexts 1 and 2 get two each.
		int k = 0;
		for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList());
		for (val c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		// pass 2 executes the closures
		List<Future<Void>> futs = Utils.newLinkedList();
		// Exactly one task per context index, so each per-context map, Diag and worst value is
		// touched by a single thread only.
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<fn1<Void,Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (val c : cs) {
						// Insert into aggregator contexts
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// Blocks until every context task is done; the merges below read the per-context maps, so
		// they must wait for this.
		for(var iter = futs.iterator(); iter.hasNext(); ) {
			val fut = iter.next(); iter.remove();
			fut.get();
		}
		// Sequential merge of per-context aggregators into aggr on the calling thread.
		for (val map : aggrs) {
			addToAggr(ax, aggr, map);
		}
		for (val d : diags) {
			diag._addAll(d);
		}
		// Converts the merged aggregators and combined Diag into the latency-keyed result stored
		// by the cache.
		return aggrsToRes(aggr, diag);
	}
}
