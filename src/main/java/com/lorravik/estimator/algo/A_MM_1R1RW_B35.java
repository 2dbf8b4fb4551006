/*
 * Builds, caches and returns candidate MM_1R1RW_B35 macros for an AlgoContext, grouped by latency.
 * getMacros first asks the runner whether the context is allowed, then reads a per-context cache
 * whose loader applies any mode-specific AlgoConfig filter before striding. Striding runs in two
 * parallel phases on a fresh thread pool. First, one task per bank count builds closures over
 * bit-width strides. Then the closures are dealt round-robin to nt workers, each fetching A_CM_2RW
 * macros and filling only its own aggregator, diag and worst-value slot, which are merged once all
 * workers finish.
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

public final class A_MM_1R1RW_B35 extends AlgoBase<MM_1R1RW_B35> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RW_B35.class);
	private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

	/**
	 * Keyed by the caller's AlgoContext, even when the loader strides with a merged context from
	 * the AlgoConfig.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_B35>>>> mem;
	private final AlgoBase<MacroLike> A_CM_2RW_INSTANCE;

	/**
	 * Leaves the cache and the A_CM_2RW dependency null; only the runner constructor sets them up.
	 */
	public A_MM_1R1RW_B35() {
		this.mem = null;
		this.A_CM_2RW_INSTANCE = null;
	}

	public A_MM_1R1RW_B35(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = algoRunner.newCache("A_MM_1R1RW_B35", false, /* mem */new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1RW_B35>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_1R1RW_B35>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if(ac != null) {
					// A context rejected by the mode's AlgoConfig is cached as an empty map
					// carrying ALGO_CONFIG_FILTERED, so the rejection is not recomputed.
					if(!ac.algoContextOk(ax))
						return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					else	ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		this.A_CM_2RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_2RW");
	}

	/**
	 * Declares the 1R1RW port capability, the BASE tag, the A_CM_2RW dependency and a 2RW type in
	 * the BASE role.
	 */
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R1RW_B35";
		final PortCapability pc = PortCapability.portCap("1R1RW");
		final List<String> tags = Utils.arrList(new String[]{"BASE"});
		final List<String> deps = Utils.arrList(new String[]{"A_CM_2RW"});
		final List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{new TypeProps("2RW", new Roles("BASE"))});
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R1RW_B35>>> getMacros(AlgoContext ax) {
		// A non-empty diag means refusal; it is returned before the cache lookup, so refused
		// contexts are never cached.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R1RW_B35>>> genMacrosByStriding(AlgoContext ax) {
		// A new pool per call is shut down in finally even on failure, and checked exceptions from
		// the workers leave wrapped as unchecked ones.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first(); final int nt = pair.second().intValue(); // nt = num of threads
		try {
			final RV<HashMap<Latency, List<MM_1R1RW_B35>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch(Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R1RW_B35>>> genMacrosByStriding(AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efOpt = ax.efopt;
		final Utils.fn1<Object, MM_1R1RW_B35> propFn = ax.c.getPropFn((MM_1R1RW_B35) null, true);
		// Final merged result; workers never write it, they fill aggrs and are merged after both
		// phases.
		final HashMap<Latency, Aggregator<MM_1R1RW_B35>> aggr = Utils.newHashMap(); // used via addToAggr
		final Diag diag = Diag.NEW_EMPTY();
		final List<HashMap<Latency, Aggregator<MM_1R1RW_B35>>> aggrs = Utils.newArrList(nt);
		for(int i = 0; i < nt; ++i) aggrs.add(new HashMap<>());
		final List<Diag> diags = Utils.newArrList(nt);
		for(int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt); // used via addToAggr
		// Each slot starts at propMaxVal, so any first real macro can replace it.
		for(int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());
		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList(); // to be executed in parallel
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		for(int __ = 0; __ < 1; ++__) {
			// Bank counts are strided from 1 up to ax.bcl.max(0).
			final BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(0));
			final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nS);
			diag._addAll(nStrides.diag());
			for(final BankCount n : nStrides.rv()) {
				// Words per bank round up, e.g. w = 1000 and n = 3 give wP = 334.
				final Words wP = ArithUtils.ceil(w, n);
				final NumBanks numBanks = new NumBanks(new BankCount[]{n});
				// A bank count the list refuses records a diag and submits no task.
				if(!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						final Diag diag = Diag.NEW_EMPTY();
						// The stored width is b plus ECC, HEC, QEC or OEC check bits, tested in
						// that order, or b + 1 for parity, else b; widths are then strided from
						// there.
						final BitsStrider bPS = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
								: ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
										: ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
						final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPS);
						diag._addAll(bPStrides.diag());
						for(final Bits bP : bPStrides.rv()) {
							// 2000 times the difference of AlgoUtils.D of bP and of b.
							final Double gateCount = ArithUtils.mult(Double.valueOf(2000.), ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
							closures.add(new Utils.fn1<Void, Integer>() {
								@Override
								public Void invoke(Integer tidx) {
									// Each closure touches only the slots of the worker index it
									// is given, so workers share no aggregator, diag or worst
									// value.
									final HashMap<Latency, Aggregator<MM_1R1RW_B35>> aggr = aggrs.get(tidx);
									final Diag diag = diags.get(tidx);
									final Object worstPropVal = worstPropVals.get(tidx);
									Object bPVTNow = ax.c.propZeroVal();
									String stride = "";
									if(debug) {
										stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
										L.debug("Generating one stride for params: " + stride);
									}
									// With type1N zero, a single null entry under Latency.ZERO
									// still lets the loop below build one macro without an
									// A_CM_2RW part.
									final int type1N = n.intValue() * 1; HashMap<Latency, List<MacroLike>> type1S = null;
									if(type1N != 0) {
										final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1RW_B35.type1_roles));
										type1S = rv.rv();
										// With efOpt, candidates that cannot beat this worker's
										// worst value are dropped before macros are built.
										if(efOpt) {
											Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1S, type1N);
											type1S = p1.first(); bPVTNow = p1.second();
										}
										diag._addAll(rv.diag());
									} else {
										final List<MacroLike> l = Utils.newArrList(1); l.add(null); // null placeholder when no type1 instance is needed
										type1S = Utils.hashMap(Latency.ZERO, l);
									}
									// No A_CM_2RW macro fits this wP and bP shape, so this stride
									// adds nothing.
									if(type1S.size() == 0) {
										if(trace) L.trace("Constructed 0 new macros for stride " + stride);
										return null;
									}
									if(trace) L.trace("Constructed type1_s " + type1S.size());
									for(final List<MacroLike> type1L : type1S.values()) {
										for(final MacroLike type1 : type1L) {
											final MM_1R1RW_B35 m = new MM_1R1RW_B35(algoRunner, ax, f, w, b, n, bP, wP, numBanks, gateCount, type1, type1N);
											AlgoBase.<MM_1R1RW_B35>addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
										}
									} // for type1L
									return null;
								}
							});
						} // for bP
						return RV.<List<Utils.fn1<Void, Integer>>>of(closures, diag);
					}
				}));
			} // for n
		} // for __
		{
			// Futures are drained in submission order; get rethrows a task failure as
			// ExecutionException, which reaches the wrapper above.
			Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
			while(iter.hasNext()) {
				final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
				closures.addAll(fut.get().rv());
				diag._addAll(fut.get().diag());
			}
		}
		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for(int i = 0; i < nt; ++i) lClosures.add(new ArrayList<>());
		// Dealt round-robin, e.g. 7 closures with nt = 3 give the workers 3, 2 and 2.
		for(Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k+1)%nt;
		}
		final List<Future<Void>> futs1 = Utils.newLinkedList();
		for(int i = 0; i < nt; ++i) {
			// Worker i runs its list sequentially with index i, matching its own slots.
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			futs1.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for(Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
					return null;
				}
			}));
		}
		{
			// All workers must finish before the per-thread maps are read below.
			Iterator<Future<Void>> iter1 = futs1.iterator();
			while(iter1.hasNext()) {
				final Future<Void> fut = iter1.next(); iter1.remove();
				fut.get();
			}
		}
		// Per-thread aggregators are folded into aggr, then their diags are added.
		for(final HashMap<Latency, Aggregator<MM_1R1RW_B35>> a : aggrs) AlgoBase.<MM_1R1RW_B35>addToAggr(ax, aggr, a);
		for(final Diag d : diags) diag._addAll(d);
		return AlgoBase.<MM_1R1RW_B35>aggrsToRes(aggr, diag);
	}

}
