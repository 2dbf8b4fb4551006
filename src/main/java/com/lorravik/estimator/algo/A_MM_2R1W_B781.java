/*
 * Builds and caches the candidate MM_2R1W_B781 macros for an AlgoContext, grouped by Latency,
 * where each macro wraps one macro returned by the A_CM_2R1W algorithm for a strided bit width.
 * getMacros first asks the runner whether the context is allowed, then reads through a cache whose
 * loader applies any mode-specific AlgoConfig filter or merge before generating. Generation uses a
 * thread pool in two phases: one task per bit-width stride produces a closure, then all closures
 * are dealt round-robin to nt workers. Each worker writes only to its own aggregator, diag and
 * worst-value slot, chosen by its index, and these are merged at the end.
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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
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

/*
type 1 is CM.
Number of macros = strides(bP) x CM variations.
*/

public final class A_MM_2R1W_B781 extends AlgoBase<MM_2R1W_B781> {

	static private final Logger L = LoggerFactory.getLogger(A_MM_2R1W_B781.class);
	/**
	 * Both flags are read once when the class loads, so later logger level changes do not affect
	 * tracing or debug output here.
	 */
	static private final boolean trace = L.isTraceEnabled();
	static private final boolean debug = L.isDebugEnabled();

	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B781>>>> mem;
	private final AlgoBase<MacroLike> A_CM_2R1W_INSTANCE;

	/**
	 * Leaves the cache and the dependency null; only the AlgoRunner constructor sets them up.
	 */
	public A_MM_2R1W_B781() {
		this.mem = null;
		this.A_CM_2R1W_INSTANCE = null;
	}

	public A_MM_2R1W_B781(AlgoRunner algoRunner) {
		super(algoRunner);
		final boolean clearable = false;
		this.mem = this.algoRunner.newCache("A_MM_2R1W_B781", clearable, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W_B781>>>>() {
			@Override public RV<HashMap<Latency, List<MM_2R1W_B781>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					// A context the config rejects yields an empty map carrying
					// ALGO_CONFIG_FILTERED instead of generated macros; an accepted one is
					// replaced by the merged context. When no config exists, ax is used unchanged.
					if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					else ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});

		//dependencies
		this.A_CM_2R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R1W");
	}

	@Override protected AlgoProps algoProps() {
		String name = "A_MM_2R1W_B781";
		PortCapability pc = PortCapability.portCap("2R1W");
		List<String> tags = Utils.arrList("BASE");
		// This dependency matches the A_CM_2R1W instance looked up in the constructor.
		List<String> deps = Utils.arrList("A_CM_2R1W");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("2R1W", new Roles("BASE")));
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override public RV<HashMap<Latency, List<MM_2R1W_B781>>> getMacros(AlgoContext ax) {
		Diag allowed = this.algoRunner.isAllowed(ax, this);
		// A disallowed context returns its diagnostics with an empty map before the cache is
		// touched, so it is never loaded or stored.
		if (!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
		return this.mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_2R1W_B781>>> genMacrosByStriding
		( final AlgoContext ax ) {
		// Because the pool is created before the try, the finally block only runs once es exists.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor(); //note: this must be outside the try-finally
		final ExecutorService es = pair.first();
		final int nt = pair.second();
		try {
			final RV<HashMap<Latency, List<MM_2R1W_B781>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (final Exception e) {
			// Checked exceptions, including ExecutionException from the futures, are rethrown
			// wrapped in a RuntimeException.
			throw Throwables.propagate(e);
		} finally {
			// The pool is shut down on success and on failure alike.
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	private RV<HashMap<Latency, List<MM_2R1W_B781>>> genMacrosByStriding
		( final AlgoContext ax, final ExecutorService es, final int nt ) throws Exception {

		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;

		final Utils.fn1<Object, MM_2R1W_B781> propfn = ax.c.getPropFn((MM_2R1W_B781)null, true);
		final HashMap<Latency, Aggregator<MM_2R1W_B781>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();

		// One slot per worker thread in each list, so concurrent workers never share an aggregator
		// or a Diag. Each worst value starts at propMaxVal.
		final List<HashMap<Latency, Aggregator<MM_2R1W_B781>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) aggrs.add(new HashMap<>());
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

		// Runs exactly once, with rep equal to 0.
		for (int rep = 0; rep < 1; rep++) { //typeRep
			final Words wP = ArithUtils.ceil(w, 1);
			final NumBanks numBanks = new NumBanks(1);
			// When the bank-count constraint rejects one bank, no tasks are submitted and the
			// result is empty apart from BCL_NEVER_SATISFIED.
			if (!ax.bcl.accepts(numBanks)) {
				diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
				continue;
			}

			//Strides apply only to bP (the bit width including any ECC/parity bits); wP is not strided.
			final BitsStrider bPs = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
					ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
					ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
					ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
					ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());

			// Only the data width including ECC, HEC, QEC, OEC or parity bits is strided, and the
			// strider's diagnostics are kept.
			final RV<List<Bits>> bP_strides = this.algoRunner.getStriderFactory().getAllStrides(bPs);
			diag._addAll(bP_strides.diag());

			for (final Bits bP: bP_strides.rv()) { //stride type width
				// Scales the extra bits of the stride by 2000. For example, b = 32 and bP = 39
				// give 2000 × 7 = 14000.0, and a stride with no extra bits gives 0.
				final Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

				// First-phase tasks only wrap the work in a closure. Their local closures and diag
				// shadow the outer ones and are returned through RV.
				futs.add(es.<RV<List<Utils.fn1<Void, Integer>>>>submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() { @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
					final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
					final Diag diag = Diag.NEW_EMPTY();

					// The closure is run later with a worker index that selects that worker's
					// aggregator, diag and worst value.
					closures.add(new Utils.fn1<Void, Integer>() { @Override public Void invoke(final Integer tidx) {
						final HashMap<Latency, Aggregator<MM_2R1W_B781>> aggr = aggrs.get(tidx);
						final Diag diag = diags.get(tidx);
						Object worstPropVal = worstPropVals.get(tidx);
						Object bPVTNow = ax.c.propZeroVal();

						final String stride;
						if (debug) {
							stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString();
							L.debug("Generating one stride for params: " + stride);
						} else {
							stride = "";
						}

						HashMap<Latency, List<MacroLike>> type1_s = null;

						// Because type1_n is fixed at 1, the else branch below never runs.
						final int type1_n = 1; //type1_n = 1 b/c there's only 1 type1

						if (type1_n != 0) {
							// Asks the CM algorithm for macros at this stride's frequency, wP and
							// bP, with the type1 roles.
							final RV<HashMap<Latency, List<MacroLike>>> typeRv = A_MM_2R1W_B781.this.A_CM_2R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R1W_B781.type1_roles));
							type1_s = typeRv.rv();
							// With efopt set, types worse than this worker's current worst value
							// are dropped before macros are built.
							if (efopt) {
								final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
								type1_s = pair.first();
								bPVTNow = pair.second();
							}
							diag._addAll(typeRv.diag());
						} else {
							final List<MacroLike> l = Utils.newArrList(1);
							l.add(null);
							type1_s = Utils.hashMap(Latency.ZERO, l);
						}
						// An empty result for this stride adds nothing, and its diagnostics are
						// already recorded.
						if (type1_s.size() == 0) {
							if (trace) L.trace("Constructed 0 new macros for stride " + stride);
							return null;
						}
						if (trace) L.trace("Constructed type1_s " + type1_s.size());

						// Builds one MM_2R1W_B781 per CM macro across every latency, each carrying
						// the stride widths, bank count and gateCount.
						for (final List<MacroLike> type1_l: type1_s.values()) {
							for (final MacroLike type1: type1_l) {
								final MM_2R1W_B781 m = new MM_2R1W_B781(A_MM_2R1W_B781.this.algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
								AlgoBase.addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
							}
						}

						return null;
					}});

					return RV.of(closures, diag);
				}}));
			}
		}

		// Waits for every closure-building task in submission order; a failed task surfaces here
		// through get().
		for (final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext(); ) { //collect all closures before distributing them over the threads
			final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		// Deals the closures round-robin. For example, 5 closures with nt = 2 give worker 0
		// closures 0, 2, 4 and worker 1 closures 1 and 3.
		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0; for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		for (final Utils.fn1<Void, Integer> c: closures) { lClosures.get(k).add(c); k = (k + 1) % nt; }

		final List<Future<Void>> futs2 = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			// Each worker runs its closures in sequence with its own tidx, so the per-thread slots
			// at that index are touched by that task only.
			futs2.add(es.<Void>submit(new Callable<Void>() { @Override public Void call() {
				for (final Utils.fn1<Void, Integer> c: cs) c.invoke(tidx);
				return null;
			}}));
		}

		// All workers must finish before the per-thread results below are merged.
		for (final Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext(); ) {
			final Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}

		// Folds each per-thread aggregator and diag into the combined ones, which aggrsToRes turns
		// into the Latency-keyed result.
		for (final HashMap<Latency, Aggregator<MM_2R1W_B781>> a: aggrs) AlgoBase.addToAggr(ax, aggr, a);
		for (final Diag d: diags) diag._addAll(d);

		return AlgoBase.aggrsToRes(aggr, diag);
	}
}
