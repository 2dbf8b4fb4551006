/*
 * Builds candidate memory macros for a 2RW request out of three kinds of smaller macros fetched
 * from other algorithms: 1RW2p parts at doubled frequency, 1RW parts for a residual depth, and one
 * 2R2W part that carries extra tag bits. A request first passes an allowance check, then goes to a
 * per-context cache whose loader may filter or merge the context through a mode config before
 * generating. Generation strides bank count, bank depth and bank width, first turning every stride
 * into a closure on a thread pool, then splitting the closures round-robin over nt tasks. Each
 * task writes only its own aggregator, diagnostics and worst property value, and these are merged
 * once all tasks have finished.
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
import com.lorravik.estimator.algo.common.WordsStrider;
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

/**
 * DRAMA based algorithm for 2RW pseudo-dual-ported
 */
public final class A_MM_2RW_RL2_4p_DRAMA2 extends AlgoBase<MM_2RW_RL2_4p_DRAMA2> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_RL2_4p_DRAMA2.class);

	/**
	 * Both flags are read once when the class loads, so later changes to the log level do not
	 * switch tracing or the debug summaries on or off here.
	 */
	private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

	/**
	 * Per-context memo of generated results, filled by the loader set up in the AlgoRunner
	 * constructor; getMacros reads it only after the allowance check passes.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>>> mem;
	/**
	 * Algorithms for the three component macro kinds, looked up by name from the runner; each
	 * closure asks them for the parts that fit its stride.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE, A_CM_1RW_INSTANCE, A_CM_2R2W_INSTANCE;

	/**
	 * Leaves the cache and the three component algorithms null, and sets up nothing else.
	 */
	public A_MM_2RW_RL2_4p_DRAMA2() {
		this.mem = null;
		this.A_CM_1RW2p_INSTANCE = this.A_CM_1RW_INSTANCE = this.A_CM_2R2W_INSTANCE = null;
	}

	public A_MM_2RW_RL2_4p_DRAMA2(final AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader runs once per distinct AlgoContext. With no mode config the context is used
		// as given. With one, a context it rejects yields an empty map tagged
		// ALGO_CONFIG_FILTERED, and an accepted context is replaced by the merged one before
		// generation.
		this.mem = this.algoRunner.newCache("A_MM_2RW_RL2_4p_DRAMA2", false, 
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>> load(AlgoContext _ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(_ax.mode, _ax.a, _ax.rdepth);
				AlgoContext ax = _ax;
				if (ac != null) {
					if (!ac.algoContextOk(_ax)) {
						return RV.of(new HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					} else {
						ax = ac.mergedAlgoContext(_ax);
					}
				}
				return genMacrosByStriding(ax);
			}
		});
		this.A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
		this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_2RW_RL2_4p_DRAMA2";
		final PortCapability pc = PortCapability.portCap("2RW");
		final List<String> tags = Utils.arrList("RL", "PSEUDO");
		final List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_2R2W");
		// The 1RW2p type has the BASE role and the other two are UNDEFINED; the dependency names
		// match the instances fetched in the constructor.
		final List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("1RW2p", new Roles("BASE")),
				new TypeProps("1RW", new Roles("UNDEFINED")),
				new TypeProps("2R2W", new Roles("UNDEFINED"))
				);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>> getMacros(AlgoContext ax) {
		// Any message in the returned Diag refuses the request: it is handed back with an empty
		// map, and this call does not touch the cache.
		Diag allowed = this.algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>(), allowed);
		}
		return this.mem.getUnchecked(ax);
	}

	/**
	 * <p> generate all possible configurations by striding
	 */
	private RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>> genMacrosByStriding(final AlgoContext ax) {
		// A fresh pool is created for each cache load; nt sizes the per-thread state and the
		// workload split.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			final RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>> ret = this.genMacrosByStriding(ax, es, nt);
			return ret;
		} catch(final Exception e) {
			// Checked exceptions, including an ExecutionException from a failed task, are rethrown
			// unchecked through Throwables.propagate.
			throw Throwables.propagate(e);
		} finally {
			// Runs on success and on failure alike, so the pool is shut down after every load.
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	

	/**
	 * Works in two phases on the same pool: first it expands strides into closures, then it runs
	 * the closures in nt groups and merges their results.
	 */
	private RV<HashMap<Latency, List<MM_2RW_RL2_4p_DRAMA2>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
		
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_2RW_RL2_4p_DRAMA2> propFn = ax.c.getPropFn((MM_2RW_RL2_4p_DRAMA2) null, true);
		final HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA2>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// There is one aggregator, diag and worst property value per thread index, and a closure
		// touches only the slot for the tidx it is invoked with.
		final List<HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA2>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA2>>());
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt);
		// Each slot is seeded from propMaxVal and is later passed, with tidx, into addToAggr.
		for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
		
		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> closureFuts = Utils.newLinkedList();
		// The loop body runs exactly once. fP is f doubled and feeds only the 1RW2p requests.
		for (int __ = 0; __ < 1; __++) {
			// doubled frequency for the base type
			final Frequency fP = ArithUtils.mult(f, 2);
			// strides determine parallelism in the BANK dimension
			final BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(0));
			final RV<List<BankCount>> m_strides = this.algoRunner.getStriderFactory().getAllStrides(m_s);
			diag._addAll(m_strides.diag());
			// Each bank count m gets its own task, which returns closures rather than macros, so
			// the stride expansion for different values of m runs in parallel.
			for (final BankCount m: m_strides.rv()) {
				final Words wP = ArithUtils.ceil(w, m);
				final BankCount mP = ArithUtils.add(m, 1);
				// (n, r) mapping wP to (n, r)-shaped macro + (r)-shaped residual macro
				closureFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>(){
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();
						// The depth strider gets 1024 twice and ceil(w, m), which is the same
						// value as wP.
						final WordsStrider wb_s = new WordsStrider(1024, ArithUtils.ceil(w, m), 1024);
						final RV<List<Words>> wb_strides = A_MM_2RW_RL2_4p_DRAMA2.this.algoRunner.getStriderFactory().getAllStrides(wb_s);
						diag._addAll(wb_strides.diag());
						for (final Words wb: wb_strides.rv()) {
							// If ceil and floor round division up and down, then w=10000 and m=2
							// give wP=5000 and mP=3; with wb=2048 this gives n=2, wp=4096, wr=904,
							// r=1, wPP=4096 and numBanks=2*3=6.
							final BankCount n = AlgoUtils.bank_count(ArithUtils.floor(wP, wb));
							final Words wp = ArithUtils.mult(wb, n);
							final Words wr = ArithUtils.sub(wP, wp);
							// r is 0 when wp covers wP exactly, and that later removes the 1RW
							// part.
							final BankCount r = AlgoUtils.bank_count(ArithUtils.ceil(wr, wb));
							final Words wPP = ArithUtils.mult(wb, m);
							// The tag bits depend on n+r and are added to the width of the 2R2W
							// part.
							final Bits p = AlgoUtils.TAG_BITS(ArithUtils.add(n, r));
							final NumBanks numBanks = new NumBanks(ArithUtils.mult(m, ArithUtils.add(n, r)));
							// If the limits reject the total bank count, this depth is skipped and
							// BCL_NEVER_SATISFIED is recorded, before any width is strided.
							if (!ax.bcl.accepts(numBanks)) {
								diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
								continue;
							}
							// bank word width including ECC or parity bits
							final BitsStrider bP_s = new BitsStrider(
									(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
										(ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
											(ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
												(ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
													(ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue())))))
									);
							final RV<List<Bits>> bP_strides = A_MM_2RW_RL2_4p_DRAMA2.this.algoRunner.getStriderFactory().getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());
							for (final Bits bP: bP_strides.rv()) {
								
								// The closure captures all stride values and runs only in the
								// second phase, with the thread index as its argument.
								closures.add(new Utils.fn1<Void, Integer>(){
									@Override
									public Void invoke(Integer tidx) {
										HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA2>> aggr = aggrs.get(tidx);
										Diag diag = diags.get(tidx);
										Object worstPropVal = worstPropVals.get(tidx);
										
										// This value is passed through the three
										// removeWorserTypesNCalcBestPropVal calls, each taking the
										// value returned by the call before.
										Object bPVTNow = ax.c.propZeroVal(); // best property value till now 
										
										String stride = "";
										if (debug) {
											stride = Utils.summaries(f, w, b, m, wb, bP, fP, wP, n, wp, wr, r, wPP, p, mP, numBanks).toString();
											L.debug("Generating one stride for params: " + stride);
										}

										// CM_1RW2p
										final int type1_n = mP.intValue();
										HashMap<Latency, List<MacroLike>> type1_s = null;
										if (type1_n != 0) {
											final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2RW_RL2_4p_DRAMA2.this.A_CM_1RW2p_INSTANCE.getMacros(
													ax.assocFWB_A_CM(fP, wp, bP, n, MM_2RW_RL2_4p_DRAMA2.type1_roles)
													);
											type1_s = rv.rv();
											if (efopt) {
												Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else {
											// A count of zero puts one null under Latency.ZERO, so
											// the nested loops below still run once for this part.
											final List<MacroLike> l = Utils.newArrList(1);
											l.add(null);
											type1_s = Utils.hashMap(Latency.ZERO, l);
										}
										// An empty result, which efopt pruning can also cause,
										// ends this stride with no macros, and the later parts are
										// not requested.
										if (type1_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if (trace) L.trace("Constructed type1_s " + type1_s.size());
										}

										// CM_1RW
										final int type2_n = mP.intValue() * r.intValue();
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2RW_RL2_4p_DRAMA2.this.A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wr, bP, MM_2RW_RL2_4p_DRAMA2.type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else {
											final List<MacroLike> l = Utils.newArrList(1);
											l.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, l);
										}
										if (type2_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if (trace) L.trace("Constructed type2_s " + type2_s.size());
										}

										// CM_2R2W
										final int type3_n = 1;
										HashMap<Latency, List<MacroLike>> type3_s = null;
										if (type3_n != 0) {
											final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_2RW_RL2_4p_DRAMA2.this.A_CM_2R2W_INSTANCE.getMacros(
													ax.assocFWB_A_CM(f, wPP, ArithUtils.add(bP, p), MM_2RW_RL2_4p_DRAMA2.type3_roles)
													);
											type3_s = rv.rv();
											if (efopt) {
												Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
												type3_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());
										} else {
											final List<MacroLike> l = Utils.newArrList(1);
											l.add(null);
											type3_s = Utils.hashMap(Latency.ZERO, l);
										}
										if (type3_s.size() == 0) {
											if (trace) L.trace("Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if (trace) L.trace("Constructed type3_s " + type3_s.size());
										}
										
										// Every combination across the latencies of the three
										// parts becomes one macro, so the count is the product of
										// the three list sizes; each macro goes through addToAggr
										// with this thread's index.
										for (List<MacroLike> type1_l : type1_s.values()) {
											for (MacroLike type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														for (List<MacroLike> type3_l : type3_s.values()) {
															for (MacroLike type3 : type3_l) {

																final MM_2RW_RL2_4p_DRAMA2 m2 =
																		new MM_2RW_RL2_4p_DRAMA2(
																				algoRunner, ax, 
																				f, w, b, m, 
																				wb, bP, fP, wP, 
																				n, wp , wr, r, 
																				wPP, p, mP, numBanks, 
																				type1, type1_n,
																				type2, type2_n,
																				type3, type3_n);

																AlgoBase.addToAggr(ax, aggr, m2, propFn, worstPropVals, tidx);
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
		
		// Futures are drained in submission order; get blocks until each expansion task is done
		// and rethrows its failure, and removing each future drops its reference.
		Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = closureFuts.iterator();
		while (iter.hasNext()) {
			final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		
		// partition workload
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt); int k = 0;
		for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		for (Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		final List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			// One task per thread index runs its whole list in order, so each per-thread slot has
			// a single writer.
			futs.add(es.submit(new Callable<Void>(){
				@Override
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
					return null;
				}
			}));
		}
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			// Waiting on every task before the merge ensures no closure is still writing an
			// aggregator that is read below.
			fut.get();
		}
		// merge into a single result
		for (HashMap<Latency, Aggregator<MM_2RW_RL2_4p_DRAMA2>> a : aggrs)
			this.addToAggr(ax, aggr, a);
		for (Diag d : diags)
			diag._addAll(d);
		return aggrsToRes(aggr, diag);
	}

}
