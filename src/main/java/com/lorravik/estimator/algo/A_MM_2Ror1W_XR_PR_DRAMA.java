/*
 * Builds MM_2Ror1W_XR_PR_DRAMA macros by enumerating bank counts, XOR-port counts and per-bank bit
 * widths, and combining sub-macros from the A_CM_1RW2p and A_CM_1RW algorithms for each
 * combination. getMacros screens the context through the runner, then serves results from a
 * per-context cache whose loader applies any mode configuration and runs the striding search. The
 * search runs in two parallel phases on a private thread pool. First, one task per bank count
 * builds a list of closures. Then the closures are dealt round-robin to nt workers, and each
 * worker writes only to its own slot of the per-thread aggregator, diagnostic and worst-value
 * lists, which are merged into one latency-keyed map at the end.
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

public final class A_MM_2Ror1W_XR_PR_DRAMA extends AlgoBase<MM_2Ror1W_XR_PR_DRAMA> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_2Ror1W_XR_PR_DRAMA.class);
	/**
	 * Log levels are read once when the class loads, so the trace and debug branches below follow
	 * the level in force at that moment.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * Per-context memo of the full result, filled by the loader below; a filtered context caches
	 * its empty map together with its diagnostic.
	 */
	private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2Ror1W_XR_PR_DRAMA>>>> mem;
	private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

	public A_MM_2Ror1W_XR_PR_DRAMA() {super(); mem = null; A_CM_1RW2p_INSTANCE = null; A_CM_1RW_INSTANCE = null;}
	public A_MM_2Ror1W_XR_PR_DRAMA(final AlgoRunner algoRunner) {
		super(algoRunner);
     	// The loader runs once per distinct AlgoContext key; a configuration that rejects the
     	// context yields an empty map tagged ALGO_CONFIG_FILTERED instead of a search, and
     	// otherwise the search sees the configuration's merged context.
     	mem = this.algoRunner.newCache("A_MM_2Ror1W_XR_PR_DRAMA", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2Ror1W_XR_PR_DRAMA>>>>() {
     		@Override
     		public RV<HashMap<Latency,List<MM_2Ror1W_XR_PR_DRAMA>>> load(AlgoContext ax) {
     		       		
     			final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
     			if (ac != null) {
     				if (!ac.algoContextOk(ax)) {
     					return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
     				}
     				ax = ac.mergedAlgoContext(ax);
     			}
     			return genMacrosByStriding(ax);
     		}
     	});
		// Dependency instances are looked up by the same names listed as deps in algoProps.
		A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
	}

    @Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_2Ror1W_XR_PR_DRAMA";
		final PortCapability pc = PortCapability.portCap("2Ror1W");
		final List<String> tags = Utils.arrList("XR", "PSEUDO");
		final List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW");
		// The two type entries match the two dependency algorithms that supply the type1 and type2
		// sub-macros.
		final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW2p", new Roles("BASE")), new TypeProps("1RW", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}	

	@Override
	public RV<HashMap<Latency,List<MM_2Ror1W_XR_PR_DRAMA>>> getMacros(final AlgoContext ax) {
		// Any diagnostic from the runner's permission check returns an empty map at once, so such
		// rejections never enter the cache.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}
	
	private RV<HashMap<Latency,List<MM_2Ror1W_XR_PR_DRAMA>>> genMacrosByStriding(final AlgoContext ax) {
		// Each call gets its own pool, shut down in finally even when the search fails; checked
		// exceptions from futures are rethrown unchecked through Throwables.propagate, while
		// unchecked ones pass through unchanged.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			final RV<HashMap<Latency,List<MM_2Ror1W_XR_PR_DRAMA>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		}
		catch (final Exception e) {
			throw Throwables.propagate(e);
		}
		finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency,List<MM_2Ror1W_XR_PR_DRAMA>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
				
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final fn1<Object,MM_2Ror1W_XR_PR_DRAMA> propFn = ax.c.getPropFn((MM_2Ror1W_XR_PR_DRAMA)null,true);
		
		final HashMap<Latency,Aggregator<MM_2Ror1W_XR_PR_DRAMA>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Slot i of aggrs, diags and worstPropVals is touched only by the worker given index i in
		// the second phase, so these plain HashMaps need no locking.
		final List<HashMap<Latency,Aggregator<MM_2Ror1W_XR_PR_DRAMA>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<Latency,Aggregator<MM_2Ror1W_XR_PR_DRAMA>>());
		}

		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			// Each thread starts from propMaxVal as its worst accepted property value.
			worstPropVals.add(ax.c.propMaxVal());
		}
		
		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		// The pass loop runs exactly once.
		for (int pass = 0; pass < 1; pass++) {
			// Type1 banks are driven at twice the requested frequency and with the doubled
			// per-bank words wPP.
			final Frequency fP = ArithUtils.mult(f, 2);
			// Bank counts n run from 2 up to bcl.max(0)+1, and the macro uses n-1 banks; for
			// example, n = 3 gives numBanks = 2 and wP = ArithUtils.ceil(w, 2).
			final BankCountStrider n_s = new BankCountStrider(2, ArithUtils.add(ax.bcl.max(0), 1));
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag()); //propagate diagnostics
			for (final BankCount n : n_strides.rv()) {
				final Words wP = ArithUtils.ceil(w, ArithUtils.sub(n, 1));
				final Words wPP = ArithUtils.mult(wP, 2);
				final NumBanks numBanks = new NumBanks(ArithUtils.sub(n, 1));
				// Bank counts that the constraint list rejects are dropped before any task is
				// submitted, leaving only a BCL_NEVER_SATISFIED diagnostic.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue; //the chosen number of banks will never meet the BCL constraints
				}
				// Phase one submits one task per accepted n; the task enumerates r and bP and
				// returns closures rather than macros, so the heavy work can be balanced across
				// threads later.
				futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					public RV<List<fn1<Void, Integer>>> call() {
						final List<fn1<Void, Integer>> closures = Utils.newArrList();
						final Diag diag = Diag.NEW_EMPTY();
						// r, the XOR-port instance count, runs from 0 up to 2 and never beyond
						// n-1; nP, the type1 instance count, is ArithUtils.ceil(n - r, 2).
						final BankCountStrider r_s = new BankCountStrider(0, ArithUtils.min(ArithUtils.sub(n,1),2));
						final RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);
						diag._addAll(r_strides.diag()); //propagate diagnostics
						for (final BankCount r : r_strides.rv()) {
							final BankCount nP = ArithUtils.ceil(ArithUtils.sub(n, r), 2);
							// The upper bit bound is b+1 plus the error-correction bits for b+1,
							// with ECC, HEC, QEC and OEC checked in that order; with only parity
							// it is b+2, and with none it is b+1.
							final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(b,1),AlgoUtils.ECC_BITS(ArithUtils.add(b,1))).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(b,1),AlgoUtils.HEC_BITS(ArithUtils.add(b,1))).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(b,1),AlgoUtils.QEC_BITS(ArithUtils.add(b,1))).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(b,1),AlgoUtils.OEC_BITS(ArithUtils.add(b,1))).getValue() : ax.ecc.hasParity() ? ArithUtils.add(b,1).getValue() + 1 : ArithUtils.add(b,1).getValue());
							final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							diag._addAll(bP_strides.diag()); //propagate diagnostics
							for (final Bits bP : bP_strides.rv()) {
								closures.add(new fn1<Void,Integer>() {
									// Runs on the worker with index tidx and reads only that
									// slot's aggregator, diagnostics and worst value; worstPropVal
									// is read once when the closure starts.
									public Void invoke(final Integer tidx) {			
										final HashMap<Latency,Aggregator<MM_2Ror1W_XR_PR_DRAMA>> aggr = aggrs.get(tidx);
										final Diag diag = diags.get(tidx);
										Object worstPropVal = worstPropVals.get(tidx);
										// bPVTNow carries the property value of the parts chosen
										// so far, starting from propZeroVal; type1 pruning updates
										// it and type2 pruning builds on it.
										Object bPVTNow = ax.c.propZeroVal();		
										String stride = "";		
										if (debug) {
											stride = Utils.summaries(f, w, b, n, r, bP, wP, nP, wPP, fP, numBanks).toString();
											L.debug("Generating one stride for params: " + stride);
										}
										//Type1. XOR Bank
										final int type1_n = nP.intValue();
										HashMap<Latency,List<MacroLike>> type1_s = null;
										if (type1_n != 0) {
											// Type1 parts come from A_CM_1RW2p at fP, wPP and bP,
											// with a fixed bank count of 2.
											RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros(ax.assocFWB_A_CM(fP, wPP, bP, AlgoUtils.bank_count(2), MM_2Ror1W_XR_PR_DRAMA.type1_roles));
											type1_s = rv.rv(); 
											// With efopt, removeWorserTypesNCalcBestPropVal may
											// drop candidates, judged for type1_n copies against
											// this thread's worst value.
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());//propagate diagnostics
										}
										else {
											// A zero count uses a single null entry under
											// Latency.ZERO, so the cross product below still runs
											// once and passes null with count 0.
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type1_s = Utils.hashMap(Latency.ZERO, list);
										}
										// An empty candidate map means no macro is possible for
										// this stride, so the closure ends without touching the
										// aggregator.
										if (type1_s.size() == 0) {
											if (trace) {
												L.trace("Constructed 0 new macros for stride " + stride);
											}
											return null;
										}
										if (trace) {
											L.trace("Constructed type1_s " + type1_s.size());
										}
										//Type2. XOR Port
										final int type2_n = r.intValue();
										HashMap<Latency,List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											// Type2 parts come from A_CM_1RW at the base frequency
											// f and width wP, without the doubling used for type1.
											RV<HashMap<Latency,List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2Ror1W_XR_PR_DRAMA.type2_roles));
											type2_s = rv.rv();
											if (efopt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = p1.first();
												bPVTNow = p1.second();
											}
											diag._addAll(rv.diag());//propagate diagnostics
										}
										else {
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, list);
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
										// Every type1 candidate in every latency list is combined
										// with every type2 candidate; for example, 3 type1 and 4
										// type2 candidates give 12 macros, each offered to this
										// thread's aggregator with worstPropVals and tidx.
										for (List<MacroLike> type1_l : type1_s.values()) {
											for (MacroLike type1 : type1_l) {
												for (List<MacroLike> type2_l : type2_s.values()) {
													for (MacroLike type2 : type2_l) {
														MM_2Ror1W_XR_PR_DRAMA m = new MM_2Ror1W_XR_PR_DRAMA(algoRunner, ax, f, w, b, n, r, bP, wP, nP, wPP, fP, numBanks, type1, type1_n, type2, type2_n);
														AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
													}
												}
											}
										}													
										return null;
									}});
							}
						}
						return RV.of(closures, diag);
					}}));
			}			
		}
		// Futures are drained in submission order; get blocks until each task ends and rethrows a
		// task failure as ExecutionException, which aborts the search.
		final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
		while (iter.hasNext()) {
			final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}
		final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<fn1<Void,Integer>>());
		}
		// Closures are dealt round-robin, so closure j goes to list j % nt; for example, 10
		// closures over nt = 4 give lists of 3, 3, 2 and 2.
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		final List<Future<Void>> futs2 = Utils.newLinkedList();
		// Phase two submits one task per list, and each task invokes its closures in order with
		// its fixed index tidx.
		for (int i = 0; i < nt; i++) {
			final int tidx = i; 
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs2.add(es.submit(new Callable<Void>() {
				public Void call() {
					for (fn1<Void, Integer> c : cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// All workers must finish before the per-thread maps are read, since merging while a
		// worker still writes would race.
		final Iterator<Future<Void>> iter1 = futs2.iterator();
		while (iter1.hasNext()) {
			final Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Partial aggregators and diagnostics are folded into the shared ones only after every
		// worker is done.
		for (final HashMap<Latency,Aggregator<MM_2Ror1W_XR_PR_DRAMA>> partAggr : aggrs) {
			addToAggr(ax, aggr, partAggr);
		}
		for (final Diag partDiag : diags) {
			diag._addAll(partDiag);
		}
		return aggrsToRes(aggr, diag);
	}
}
