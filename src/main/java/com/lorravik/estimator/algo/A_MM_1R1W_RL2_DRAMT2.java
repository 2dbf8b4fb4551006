/*
 * Builds candidate memory macros with one read and one write port for a requested word count and
 * bit width. It splits the words into equal banks and combines three component kinds fetched from
 * other algorithms: a 1R1W1p base over the full banks, a 1RW for any leftover words, and two 1R1W
 * instances that also carry tag bits. getMacros applies the runner's permission check, then a
 * per-context cache whose loader applies the mode's configuration and starts the striding search.
 * The search runs on its own thread pool in two stages: one task per bank depth emits closures per
 * padded width, then the closures are spread over nt workers, each writing to its own slot, and
 * the slots are merged at the end.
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

public
final
class A_MM_1R1W_RL2_DRAMT2
extends AlgoBase<MM_1R1W_RL2_DRAMT2>
{

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_RL2_DRAMT2.class);
	/**
	 * Read once at class load, so changing the log level later does not switch trace or debug
	 * output for this class.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Memoises one search result per AlgoContext, so equal contexts reuse it; filled only through
	 * the loader built in the runner constructor.
	 */
	private final
	Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT2>>>> mem;

	/**
	 * Component algorithms fetched from the runner by the same names declared as deps in
	 * algoProps.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	public
	A_MM_1R1W_RL2_DRAMT2()
	{
		// Leaves the cache and all three component handles null; only the constructor taking an
		// AlgoRunner wires them up.
		this.mem = null;
		this.A_CM_1R1W1p_INSTANCE = null;
		this.A_CM_1RW_INSTANCE = null;
		this.A_CM_1R1W_INSTANCE = null;
	}
	public
	A_MM_1R1W_RL2_DRAMT2(final AlgoRunner algoRunner)
	{
		super(algoRunner);
		this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT2>>>>newCache(
		    "A_MM_1R1W_RL2_DRAMT2",
		    false,
		    new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT2>>>>() {
			@Override
			public
			RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT2>>> load(AlgoContext ax)
			{
				// The configuration is chosen by mode, a and rdepth; when none exists the context
				// is searched unchanged.
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null)
				{
					// A rejected context yields an empty map with ALGO_CONFIG_FILTERED, and the
					// cache keeps that result like any other.
					if (!ac.algoContextOk(ax)) {
						return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		    }
		);
		A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}

	@ Override
	protected
	AlgoProps algoProps()
	{
		final String name = "A_MM_1R1W_RL2_DRAMT2";
		final PortCapability pc = PortCapability.portCap("1R1W");
		final List<String> tags = Utils.arrList("RL", "PSEUDO");
		final List<String> deps = Utils.arrList("A_CM_1R1W1p", "A_CM_1RW", "A_CM_1R1W");
		final List<TypeProps> typeProps = Utils.arrList(
			new TypeProps("1R1W1p" , new Roles("BASE")),
			new TypeProps("1RW" , new Roles("UNDEFINED")),
			new TypeProps("1R1W" , new Roles("UNDEFINED"))
		);
		return (new AlgoProps(name, pc, true, tags, deps, typeProps));
	}

	@ Override
	public
	RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT2>>> getMacros(final AlgoContext ax)
	{
		// The permission check runs before the cache on every call, so a disallowed context
		// returns its diagnostics and is never computed or stored.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	private
	RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT2>>> genMacrosByStriding(final AlgoContext ax)
	{
		// nt is the worker count used below to size the per-worker slots; the pool is shut down in
		// finally whether the search returns or throws, and Throwables.propagate rethrows checked
		// exceptions wrapped as unchecked.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT2>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		}
		catch (Exception e) {
			throw Throwables.propagate(e);
		}
		finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private
	RV<HashMap<Latency, List<MM_1R1W_RL2_DRAMT2>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt)
	    throws Exception
	{
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_1R1W_RL2_DRAMT2> propFn = ax.c.getPropFn((MM_1R1W_RL2_DRAMT2)null, true);

		final HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT2>> aggr = Utils.<Latency, Aggregator<MM_1R1W_RL2_DRAMT2>>newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Per-worker slots: a closure runs with one index and touches only that slot's aggregator,
		// diagnostics and worst value, so workers never write to the same map.
		final List<HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT2>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT2>>>newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT2>>());
		}

		final List<Diag> diags = Utils.<Diag>newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			diags.add(Diag.NEW_EMPTY());
		}

		final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> taskFuts = Utils.newLinkedList();

		for (int pass = 0; pass < 1; ++pass)
		{
			// Candidate bank depths wb come from the runner's strider factory, whose diagnostics
			// join the overall diag.
			final WordsStrider wbStrider = new WordsStrider(1024, w, 1024);
			final RV<List<Words>> wbStrides = algoRunner.getStriderFactory().getAllStrides(wbStrider);
			diag._addAll(wbStrides.diag());
			for (final Words wb: wbStrides.rv())
			{
				// If floor and ceil round the quotient down and up, w=5000 and wb=1024 give n=4
				// full banks, wp=4096, wr=904 and r=1, so five banks in total.
				final BankCount n = AlgoUtils.bank_count(ArithUtils.floor(w, wb));
				final Words wp = ArithUtils.mult(wb, n);
				final Words wr = ArithUtils.sub(w, wp);
				final BankCount r = AlgoUtils.bank_count(ArithUtils.ceil(wr, wb));
				// The tag bits are sized for all n+r banks and later widen the type3 instances to
				// bP+p bits.
				final Bits p = AlgoUtils.TAG_BITS(ArithUtils.add(n, r));
				final NumBanks numBanks = new NumBanks(ArithUtils.add(n, r));
				// Bank counts the context's limit rejects are recorded and skipped before any task
				// is submitted.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				// Each task only enumerates padded widths for this wb and returns closures;
				// building macros is left to the second stage.
				taskFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() { public RV<List<fn1<Void, Integer>>> call() {

				List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
				Diag diag = Diag.NEW_EMPTY();
				// The width is b plus the bits of the first protection scheme present, checked in
				// the order ECC, HEC, QEC, OEC, parity; parity adds one bit, and with none the
				// width stays b.
				final BitsStrider bPStrider = new BitsStrider(ax.ecc.hasECC()
					? (ArithUtils.add(b, AlgoUtils.ECC_BITS(b))).getValue()
					: ax.ecc.hasHEC()
					? (ArithUtils.add(b, AlgoUtils.HEC_BITS(b))).getValue()
					: ax.ecc.hasQEC()
					? (ArithUtils.add(b, AlgoUtils.QEC_BITS(b))).getValue()
					: ax.ecc.hasOEC()
					? (ArithUtils.add(b, AlgoUtils.OEC_BITS(b))).getValue()
					: ax.ecc.hasParity()
					? (b.getValue() + 1)
					: b.getValue()
				);
				final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
				diag._addAll(bPStrides.diag());
				for (final Bits bP: bPStrides.rv())
				{
					// The closure captures this stride's wb, n, r, p and bP and runs later with
					// the worker index chosen by the round-robin split.
					closures.add(new fn1<Void, Integer>() { public Void invoke(final Integer tIdx) {
						HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT2>> aggr = aggrs.get(tIdx);
						Diag diag = diags.get(tIdx);
						Object worstPropVal = worstPropVals.get(tIdx);

						// When efopt is set, each pruning call receives the bPVTNow returned by
						// the previous type, so the value flows from type1 through type2 to type3.
						Object bPVTNow = ax.c.<MM_1R1W_RL2_DRAMT2>propZeroVal();

						String stride = "";
						if (debug)
						{
							stride = Utils.summaries(f, w, b, wb, bP, n, wp, wr, r, p, numBanks).toString();
							L.debug("Generating one stride for params: " + stride);
						}

						// 1R1W1p: Base - type1
						HashMap<Latency, List<MacroLike>> type1_s = null;
						int type1_n = 1;
						if (type1_n != 0)
						{
							final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W1p_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wp, bP, n, MM_1R1W_RL2_DRAMT2.type1_roles));
							type1_s = rv.rv();
							if (efopt) {
								final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); type1_s = p1.first(); bPVTNow = p1.second();
							}
							diag._addAll(rv.diag());
						}
						else {
							final List<MacroLike> nulls = Utils.<MacroLike>newArrList(1); nulls.add(null);
							type1_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, nulls);
						}
						// An empty candidate map for any type means no combination exists for this
						// stride, so the closure returns without adding macros.
						if (type1_s.size() == 0) {
							if (trace) {
								L.trace("Constructed 0 new macros for stride " + stride);
							}
							return null;
						}
						if (trace) {
							L.trace("Constructed type1_s " + type1_s.size());
						}

						// RW: Type2
						HashMap<Latency, List<MacroLike>> type2_s = null;
						// type2_n is r, which is zero when w divides evenly into banks; the else
						// branch then puts one null under Latency.ZERO so the product below still
						// runs with no 1RW part.
						int type2_n = r.intValue();
						if (type2_n != 0)
						{
							final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wr, bP, MM_1R1W_RL2_DRAMT2.type2_roles));
							type2_s = rv.rv();
							if (efopt) {
								final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n); type2_s = p1.first(); bPVTNow = p1.second();
							}
							diag._addAll(rv.diag());
						}
						else {
							final List<MacroLike> nulls = Utils.<MacroLike>newArrList(1); nulls.add(null);
							type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, nulls);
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

						// 1R1W: Type3 (2 instances)
						HashMap<Latency, List<MacroLike>> type3_s = null;
						int type3_n = 2;
						if (type3_n != 0)
						{
							// Each type3 instance is one bank deep (wb words) and carries the tag
							// bits on top of the padded data width.
							final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wb, ArithUtils.add(bP, p), MM_1R1W_RL2_DRAMT2.type3_roles));
							type3_s = rv.rv();
							if (efopt) {
								final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n); type3_s = p1.first(); bPVTNow = p1.second();
							}
							diag._addAll(rv.diag());
						}
						else {
							final List<MacroLike> nulls = Utils.<MacroLike>newArrList(1); nulls.add(null);
							type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, nulls);
						}
						if (type3_s.size() == 0) {
							if (trace) {
								L.trace("Constructed 0 new macros for stride " + stride);
							}
							return null;
						}
						if (trace) {
							L.trace("Constructed type3_s " + type3_s.size());
						}

						// Cross product over every latency bucket of the three types: 2 type1, 1
						// type2 and 3 type3 candidates build six macros, each offered to this
						// worker's aggregator.
						for (final List<MacroLike> type1_l: type1_s.values()) {
						for (final MacroLike type1: type1_l) {
						for (final List<MacroLike> type2_l: type2_s.values()) {
						for (final MacroLike type2: type2_l) {
						for (final List<MacroLike> type3_l: type3_s.values()) {
						for (final MacroLike type3: type3_l) {
							final MM_1R1W_RL2_DRAMT2 m = new MM_1R1W_RL2_DRAMT2(algoRunner,
								ax,
								f, w, b, wb, bP, n, wp, wr, r, p, numBanks,
								type1, type1_n, type2, type2_n, type3, type3_n);
							addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
						}
						}
						}
						}
						}
						}

						return null;
					}});
				}

				return RV.of(closures, diag);
				}}));

			} /* end wb strides */
		} /* end pass */

		// Futures are drained in submission order; get blocks until each task ends and rethrows a
		// task failure, which aborts the whole search.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = taskFuts.iterator();
		while (iter.hasNext()) {
			final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		final List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; ++i) lClosures.add(new ArrayList<fn1<Void, Integer>>());
		// Closure i goes to list i mod nt, so nt=4 and 10 closures give lists of 3, 3, 2 and 2.
		for (final fn1<Void, Integer> c: closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}

		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; ++i)
		{
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			// Each worker passes its own index to every closure it runs, which keeps writes to the
			// per-worker slots apart.
			futs.add(es.submit(new Callable<Void>() { public Void call() {
				for (final fn1<Void, Integer> c: cs) {
					c.invoke(tidx);
				}
				return null;
			}}));
		}
		// All workers must finish before the merge below reads every slot.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			final Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Per-worker aggregators and diagnostics are folded into the single result only after
		// every closure has run.
		for (final HashMap<Latency, Aggregator<MM_1R1W_RL2_DRAMT2>> a: aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (final Diag d: diags) {
			diag._addAll(d);
		}

		return aggrsToRes(aggr, diag);
	}
}
