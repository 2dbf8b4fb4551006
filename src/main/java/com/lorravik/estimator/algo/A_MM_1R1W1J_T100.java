/*
 * Generates and caches the candidate MM_1R1W1J_T100 macros for one algorithm context, grouped by
 * latency. A cache miss filters and merges the context through its mode's algo config. It then
 * strides in two phases on a fresh thread pool. First, one task per accepted bank count expands
 * word arrays and padded bit widths into closures. Second, the closures run round-robin on nt
 * workers, and each one asks the A_CM_1R1W1J algorithm for macro arrays and wraps every array into
 * a new macro. Workers write only to the aggregator, diagnostic and worst-value slots at their own
 * index, and these are merged once all workers finish.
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

public final class A_MM_1R1W1J_T100 extends AlgoBase<MM_1R1W1J_T100> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W1J_T100.class);
	private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

	/**
	 * Memoizes generated results per context; the key is the context as passed in, even when
	 * generation runs on a merged context.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_1R1W1J_T100>>>> mem;

	// required CM algo, resolved once at construction
	private final AlgoBase<MacroLike> A_CM_1R1W1J_INSTANCE;

	/**
	 * Leaves the cache and the CM algorithm unset; only the AlgoRunner constructor creates them.
	 */
	public A_MM_1R1W1J_T100() {
		super();
		mem = null;

		A_CM_1R1W1J_INSTANCE = null;
	}

	public A_MM_1R1W1J_T100(AlgoRunner algoRunner) {
		super(algoRunner);
		// On a cache miss, a context rejected by its algo config yields an empty map with
		// ALGO_CONFIG_FILTERED, and that result is cached like any other.
		mem = this.algoRunner.newCache("A_MM_1R1W1J_T100", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R1W1J_T100>>>>() {
			@Override
			public RV<HashMap<Latency,List<MM_1R1W1J_T100>>> load(AlgoContext ax0) {
				AlgoContext ax = ax0;
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					if (!ac.algoContextOk(ax)) {
						return RV.of(Utils.newHashMap(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					ax = ac.mergedAlgoContext(ax);
				}

				return genMacrosByStriding(ax);
			}
		});

		A_CM_1R1W1J_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1J");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R1W1J_T100";
		PortCapability pc = PortCapability.portCap("1R1W1J");
		List<String> tags = Utils.arrList("BASE");
		List<String> deps = Utils.<String>arrList("A_CM_1R1W1J");
		List<TypeProps> typeProps = Utils.<TypeProps>arrList(
			new TypeProps("1R1W1J", new Roles("BASE"))
		);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency,List<MM_1R1W1J_T100>>> getMacros(AlgoContext ax) {
		// The allowance check runs before the cache lookup, so a disallowed context returns its
		// diagnostics without being generated or cached.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) { return RV.of(Utils.newHashMap(), allowed); }

		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency,List<MM_1R1W1J_T100>>> genMacrosByStriding(AlgoContext ax) {
		// Each generation gets its own pool, which is shut down in finally whether striding
		// succeeds or throws; checked failures such as an ExecutionException are rethrown
		// unchecked.
		Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();

		try {
			RV<HashMap<Latency,List<MM_1R1W1J_T100>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency,List<MM_1R1W1J_T100>>> genMacrosByStriding(
		AlgoContext ax, final ExecutorService es, final int nt
	) throws Exception {
		Frequency f = ax.f;
		final Words w = ax.w;
		Bits b = ax.b;
		boolean efopt = ax.efopt;

		fn1<Object,MM_1R1W1J_T100> propFn = ax.c.getPropFn((MM_1R1W1J_T100)null, true);

		final HashMap<Latency,Aggregator<MM_1R1W1J_T100>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// per-thread aggregators, diagnostics and worst property values
		final List<HashMap<Latency,Aggregator<MM_1R1W1J_T100>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) { aggrs.add(new HashMap<Latency,Aggregator<MM_1R1W1J_T100>>()); }
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) { diags.add(Diag.NEW_EMPTY()); }
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

		List<fn1<Void,Integer>> closures = Utils.newArrList();
		// for each element, return a set of closures that need to be executed
		List<Future<RV<List<fn1<Void,Integer>>>>> callFuts = Utils.newLinkedList();

		for (int __ = 0; __ < 1; ++__) {
			// Bank counts are strided from 1 to ax.bcl.max(0); strides that the bank-count limit
			// rejects add BCL_NEVER_SATISFIED to the diagnostics and produce no task.
			BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for (final BankCount n : n_strides.rv()) {
				final Bits p = AlgoUtils.TAG_BITS(n);
				final NumBanks numBanks = new NumBanks(n);
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;
				}

				// The gate count is fixed per bank count: 1.3 times a constant plus terms linear
				// in n and b, the product n·b and the product b·f; every macro built from this
				// bank count shares it.
				Double gateCount = ArithUtils.mult(1.3,ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

			// Submitted tasks only build closures; no macro is constructed until the closures run
			// in the second phase.
			callFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
				@Override public RV<List<fn1<Void,Integer>>> call() {
					List<fn1<Void,Integer>> closures = Utils.newArrList();
					Diag diag = Diag.NEW_EMPTY();

					WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
					RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
					diag._addAll(ws_strides.diag());
					for (final WordsArray ws : ws_strides.rv()) {
						final Words wP = ws.max();

						// The padded width uses the first of ECC, HEC, QEC, OEC or parity that the
						// context enables, adding the matching extra bits to b; parity adds one
						// bit, so b = 32 strides from 33, and with none enabled the width stays b.
						BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue()
														: ax.ecc.hasHEC() ? ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue()
														: ax.ecc.hasQEC() ? ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue()
														: ax.ecc.hasOEC() ? ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue()
														: ax.ecc.hasParity() ? b.getValue()+1
														: b.getValue());
						RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
						diag._addAll(bP_strides.diag());
						for (final Bits bP : bP_strides.rv()) {

							// Each closure receives its worker's index and reads and writes only
							// that index's aggregator, diagnostics and worst value, so workers
							// need no locking.
							closures.add(new fn1<Void,Integer>() { @Override public Void invoke(Integer tidx) {
								HashMap<Latency,Aggregator<MM_1R1W1J_T100>> aggr = aggrs.get(tidx);
								Diag diag = diags.get(tidx);
								Object worstPropVal = worstPropVals.get(tidx);

								// Holds the best property value for this stride; it starts at the
								// zero value and is replaced when efopt pruning runs.
								Object bPVTNow = ax.c.propZeroVal();

								String stride = "";
								// The stride summary is built only when debug logging is on;
								// otherwise it stays empty in the trace message below.
								if (debug) {
									stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
									L.debug("Generating one stride for params: " + stride);
								}

		int type1_n = 1;
		HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
		if (type1_n != 0) {
			RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> typeRv =
				A_CM_1R1W1J_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R1W1J_T100.type1_roles));
			type1_s = typeRv.rv();
			// With efopt set, removeWorserTypesNCalcBestPropVal gets the current and worst values
			// and returns the pruned map together with the new best value.
			if (efopt) {
				Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 =
					removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
				type1_s = p1.first(); bPVTNow = p1.second();
			}
			diag._addAll(typeRv.diag());
		} else {
			List<MacroArray<MacroLike>> l = Utils.newArrList(1); l.add(null);
			type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
		}
		// No CM arrays remain for this stride, so the closure ends without adding a macro.
		if (type1_s.size()==0) {
			if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
			return null;
		}
		if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

		// **** construct final object
									for (List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
									// Builds one macro per CM array across all latency groups;
									// addToAggr receives the thread's aggregator plus the whole
									// worst-value list with tidx.
									for (MacroArray<MacroLike> type1 : type1_l) {
								MM_1R1W1J_T100 m = new MM_1R1W1J_T100(algoRunner, ax, f, w, b,
									n, ws, bP, p, wP, numBanks, gateCount, type1, type1_n);
								AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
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

		// Futures are drained in submission order; get blocks until each task ends and rethrows
		// its failure, which aborts generation.
		Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = callFuts.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void,Integer>>>> fut = iter.next(); iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// distribute closures round-robin across threads
		List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; ++i) { lClosures.add(new ArrayList<fn1<Void,Integer>>()); }
		// Example: five closures and nt = 2 give worker 0 closures 0, 2 and 4, and worker 1
		// closures 1 and 3.
		for (fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % nt; }

		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<fn1<Void,Integer>> cs = lClosures.get(i);
			// Each worker runs its whole list in sequence under its fixed index tidx.
			futs.add(es.submit(new Callable<Void>() { @Override public Void call() {
				for (fn1<Void,Integer> c : cs) { c.invoke(tidx); }
				return null;
			}}));
		}
		Iterator<Future<Void>> iter1 = futs.iterator();
		// All workers must finish before merging, or the per-thread maps and diagnostics could
		// still be changing.
		while (iter1.hasNext()) { Future<Void> fut = iter1.next(); iter1.remove(); fut.get(); }

		// Per-thread results are folded into one aggregator and one diagnostic set, then converted
		// into the latency map.
		for (HashMap<Latency,Aggregator<MM_1R1W1J_T100>> a : aggrs) { addToAggr(ax, aggr, a); }
		for (Diag d : diags) { diag._addAll(d); }
		return aggrsToRes(aggr, diag);
	}

}
