/*
 * Builds and caches, per AlgoContext, the MM_1R2W1p_P90 macros that can be made from base macro
 * arrays supplied by the A_CM_1RW algorithm, grouped by latency. On a cache miss, any mode
 * AlgoConfig may reject or merge the context before generation. Generation runs once over the bank
 * counts, and a pool task for each count strides words arrays and bit widths into closures. The
 * closures are dealt round-robin to nt worker slots, each with its own aggregator, diag and worst
 * property value, and the slots are merged only after every worker has finished.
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
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.HEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.OEC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.QEC_BITS;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

public final class A_MM_1R2W1p_P90 extends AlgoBase<MM_1R2W1p_P90> {

	/*
	*-------------------- Constants
	*/
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R2W1p_P90.class);
	/**
	 * Both flags are read once when the class loads, so later changes to the logger level are not
	 * seen here.
	 */
	private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

	/**
	 * Memo of generated results keyed by the incoming context; the loader below fills it.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W1p_P90>>>> mem;

	/**
	 * Dependency algorithm, looked up by name from the runner; each closure asks it for the base
	 * macro arrays.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	/**
	 * Leaves the cache and the dependency null; algoProps uses neither.
	 */
	public A_MM_1R2W1p_P90 () { this.mem = null; this.A_CM_1RW_INSTANCE = null; }

	public A_MM_1R2W1p_P90 (AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache("A_MM_1R2W1p_P90", false,
		    new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R2W1p_P90>>>>() {
		      public RV<HashMap<Latency,List<MM_1R2W1p_P90>>>
		      load (AlgoContext ax) {
						// With no config for this mode, a and rdepth, the context is used
						// unchanged.
						final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth); if (ac != null) {
							// A filtered context still yields a value, so the empty map and its
							// ALGO_CONFIG_FILTERED diag are cached under that key.
							if (!ac.algoContextOk(ax)) { return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)); }
							// Generation sees the merged context, while the cache key stays the
							// original context.
							ax = ac.mergedAlgoContext(ax);
						}
		        return genMacrosByStriding(ax);
		      }
				});

		// Set after the cache is built; the loader reads this field only when it runs later.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
	}

	/*
	*-------------------- Overrides
	*/
	@Override
	protected AlgoProps algoProps () {
		final String name = "A_MM_1R2W1p_P90";
		final PortCapability pc = PortCapability.portCap("1R2W1p");
		final List<String> tags = arrList("PSEUDO");
		final List<String> deps = arrList("A_CM_1RW");
		final List<TypeProps> typeProps = arrList(new TypeProps("1RW", new Roles("BASE")));
		// Declares the A_CM_1RW dependency and a single 1RW type with the BASE role.
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency,List<MM_1R2W1p_P90>>> getMacros (AlgoContext ax) {
		// Checked before the cache lookup, so a disallowed context returns its diag with an empty
		// map and leaves the cache untouched.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) { return RV.of(new HashMap<>(), allowed); }
		// Guava's getUnchecked wraps a checked failure from the loader in an unchecked exception.
		return mem.getUnchecked(ax);
	}

	/*
	*-------------------- Local methods
	*/
	// Generate the macros.
	private RV<HashMap<Latency,List<MM_1R2W1p_P90>>>
	genMacrosByStriding (final AlgoContext ax) {

	// A fresh pool is created for each cache miss; nt sets both its worker count and the number of
	// per-thread slots.
	Utils.Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
	final ExecutorService es = pair.first(); final int nt = pair.second();

	try	{
	final RV<HashMap<Latency,List<MM_1R2W1p_P90>>> ret = genMacrosByStriding(ax, es, nt);
	return ret;

	} catch (Exception e) {
		// Runtime exceptions and errors pass through unchanged; checked ones are wrapped in a
		// RuntimeException.
		throw Throwables.propagate(e);
	} finally {
		// The pool is shut down on success and on failure alike.
		AlgoRunnerUtils.shutdownPool(es);
	}}

	private RV<HashMap<Latency,List<MM_1R2W1p_P90>>>
	genMacrosByStriding (final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {

		// Global-like but local to this run.
		final Frequency f = ax.f; final Words w = ax.w; final Bits b = ax.b;
		// When set, each closure prunes its base arrays through removeWorserTypesNCalcBestPropVal.
		final boolean efopt = ax.efopt;
		final fn1<Object,MM_1R2W1p_P90> propfn = ax.c.getPropFn((MM_1R2W1p_P90)null, true);

		final HashMap<Latency,Aggregator<MM_1R2W1p_P90>> aggr = newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Each slot is indexed by tidx, and each tidx runs on one task, so workers write to
		// separate maps without locking.
		final List<HashMap<Latency,Aggregator<MM_1R2W1p_P90>>> aggrs = newArrList(nt); for (int i = 0; i < nt; i ++) { aggrs.add(new HashMap<Latency,Aggregator<MM_1R2W1p_P90>>()); }
		final List<Diag> diags = newArrList(nt); for (int i = 0; i < nt; i++) { diags.add(Diag.NEW_EMPTY());	}
		// Each slot starts from propMaxVal, the worst value; addToAggr receives the whole list
		// along with the slot index.
		final List<Object> worstPropVals = newArrList(nt); for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

		//// Iterate over the possible striding
		List<fn1<Void,Integer>> closures = newArrList();
		// A linked list, so draining it with iter.remove is cheap.
		List<Future<RV<List<fn1<Void,Integer>>>>> tasks = newLinkedList();
		// Runs exactly once; it only scopes the striding block.
		for (int __ = 0; __ < 1; __ ++) {

			// Bank counts range from 1 up to ax.bcl.max(0).
			final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0)); // Can include macro with one bank too.
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());

			for (final BankCount n : n_strides.rv()) {

				final NumBanks numBanks = new NumBanks(n);
				// Counts the limit rejects are recorded as BCL_NEVER_SATISFIED and skipped.
				if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }

				// Evaluate the gate count for the macro
				final Double gateCount = mult(1.3, add(add(add(add(1535.1794,mult(36.50803,D(n))),mult(60.721119,D(b))),mult(mult(1.21992,D(n)),D(b))),mult(mult(0.061526589,D(b)),D(f))));

				// gateCount above is 1.3*(1535.1794 + 36.50803n + 60.721119b + 1.21992nb +
				// 0.061526589bf); when D gives 2, 10 and 0, that is 1.3*2239.80505 = 2911.75. The
				// task only builds closures and returns them with its own diag, so no macros are
				// created yet.
				tasks.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
					public RV<List<fn1<Void,Integer>>> call () {

					List<fn1<Void,Integer>> closures = newArrList();
					Diag diag = Diag.NEW_EMPTY();

					final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
					final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
					diag._addAll(ws_strides.diag());
					for (final WordsArray ws : ws_strides.rv()) {

						// The largest words entry of this array.
						final Words wP = ws.max();

						// The bit width strided over is b plus the extra bits of the first flag
						// that holds, checked in the order ECC, HEC, QEC, OEC; parity adds one (32
						// becomes 33), otherwise b is used as is.
						final BitsStrider bP_s = new BitsStrider((ax.ecc.hasECC() ? add(b,ECC_BITS(b)).getValue()
											:	ax.ecc.hasHEC() ? add(b,HEC_BITS(b)).getValue()
											:	ax.ecc.hasQEC() ? add(b,QEC_BITS(b)).getValue()
											:	ax.ecc.hasOEC() ? add(b,OEC_BITS(b)).getValue()
											:	ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()));
						final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
						diag._addAll(bP_strides.diag());
						for (final Bits bP : bP_strides.rv()) {

							//// Add to thread-specific aggregator.
							closures.add(new fn1<Void,Integer>() {
								// Runs later on a worker with its slot index, and touches only
								// that slot's aggregator, diag and worst value.
								public Void invoke (final Integer tidx) {
									final HashMap<Latency,Aggregator<MM_1R2W1p_P90>> aggr = aggrs.get(tidx);
									final Diag diag = diags.get(tidx);
									final Object worstPropVal = worstPropVals.get(tidx);
									// Updated by pruning when efopt is set.
									Object bPVTNow = ax.c.propZeroVal(); // Best possible value this thread can hope for.

									// Filled only when debug is on; otherwise the trace messages
									// show an empty stride.
									String stride = "";
									if (debug) {
									stride = Utils.summaries(f,w,b,n,ws,bP,wP,numBanks,gateCount).toString();
									L.debug("Generating one stride for params: " + stride); }

									// Fixed at 1, so the branch that requests arrays always runs
									// and the placeholder branch never does.
									final int type1_n = 1;
									HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
									if (type1_n != 0) {
										// Asks the dependency for arrays matching f, this words
										// array, the widened bit width bP and the type1 roles.
										final RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,bP,MM_1R2W1p_P90.type1_roles));
										type1_s = rv.rv();
										if (efopt) { final Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n); type1_s = p1.first(); bPVTNow = p1.second(); }
										diag._addAll(rv.diag());
									} else { final List<MacroArray<MacroLike>> l = newArrList(1); l.add(null); type1_s = hashMap(Arrays.asList(Latency.ZERO),l); }

									// No base arrays means this stride yields no macros.
									if (type1_s.size() == 0) {
										if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
										return null;
									}
									if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }

									for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
									for (final MacroArray<MacroLike> type1 : type1_l) {

										// One candidate is built for each base array across all
										// latency lists.
										final MM_1R2W1p_P90 m = new MM_1R2W1p_P90(algoRunner,ax,f,w,b,n,ws,bP,wP,numBanks,gateCount,type1,type1_n);

										// Add.
										addToAggr(ax,aggr,m,propfn,worstPropVals,tidx);
									}}
									// Results go only into the slot aggregator.
									return null;
								}
							});
						}
					}
		        // Only the closures and this task's diag leave the task.
		        return RV.of(closures,diag);
					}
				}));
			}
		}
		Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = tasks.iterator();
		while(iter.hasNext()) {
			// Futures are drained in submission order; get blocks until the task ends and rethrows
			// its failure as an ExecutionException.
			final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next(); iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		final List<List<fn1<Void,Integer>>> lClosures = newArrList(nt);
		{ // Distribute the closures round-robin over the threads
		int k = 0;
		for (int i = 0; i < nt; i++) lClosures.add(new ArrayList<fn1<Void,Integer>>());
		// With nt = 3 and 7 closures, slot 0 gets closures 0, 3 and 6, and slots 1 and 2 get two
		// each.
		for (final fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k = (k + 1) % nt; }
		}

		// Process by threads
		List<Future<Void>> futs = newLinkedList();
		// One task per slot, each running its closures in sequence with a fixed tidx.
		for (int i = 0; i < nt; i ++) {
			final int tidx = i;
			final List<fn1<Void,Integer>> cs = lClosures.get(i);
			futs.add(es.submit(new Callable<Void>() {
			public Void call () {
			for (final fn1<Void,Integer> c : cs) { c.invoke(tidx); }
			return null;
			}}));
		}

		// Wait for completion
    { Iterator<Future<Void>> iter1 = futs.iterator();
    // Waits for every worker; the first failure seen propagates out of this method.
    while(iter1.hasNext()) { final Future<Void> fut = iter1.next(); iter1.remove(); fut.get(); }}
		// The slots are merged into the shared aggregator only after all workers are done, so no
		// slot is read while it is being written.
		for (final HashMap<Latency,Aggregator<MM_1R2W1p_P90>> a : aggrs) { addToAggr(ax,aggr,a); }
		for (final Diag d : diags) { diag._addAll(d); }

		// Extract aggregator, latency and macros.
		return aggrsToRes(aggr,diag);
	}
}
