/*
 * Generates 3R1W macros of type MM_3R1W_B791 by taking A_CM_3R1W macros for each candidate padded
 * bit width and wrapping them. Results are cached per AlgoContext after the mode's AlgoConfig
 * filters the context. Generation runs in two phases on a private thread pool. First, one task per
 * bit-width stride builds a closure. Then the closures are dealt to nt worker tasks, each owning
 * one aggregator, diagnostic and worst-property slot by thread index, and the slots are merged
 * once all workers finish.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.*;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

public final class A_MM_3R1W_B791 extends AlgoBase<MM_3R1W_B791> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W_B791.class);
	private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

	/**
	 * Memoizes generated macros per AlgoContext, so a context is generated at most once while it
	 * stays cached.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_B791>>>> mem;
	/**
	 * The algorithm whose macros become the inner type1 part of every macro built here.
	 */
	private final AlgoBase<MacroLike> A_CM_3R1W_INSTANCE;

	public A_MM_3R1W_B791() { this.mem = null; this.A_CM_3R1W_INSTANCE = null; }

	public A_MM_3R1W_B791(final AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.newCache("A_MM_3R1W_B791", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1W_B791>>>>(){
			@Override public RV<HashMap<Latency, List<MM_3R1W_B791>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				// A config that rejects the context yields an empty map with ALGO_CONFIG_FILTERED
				// instead of generating; an accepted context is replaced by the merged one for
				// generation, while the cache key stays the original context.
				if(ac != null) { if(!ac.algoContextOk(ax)) { return RV.of(new HashMap<Latency, List<MM_3R1W_B791>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)); } else { ax = ac.mergedAlgoContext(ax); }}
				return genMacrosByStriding(ax);
			}});
		this.A_CM_3R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_3R1W");
	}

	@Override protected AlgoProps algoProps() { String name = "A_MM_3R1W_B791"; PortCapability pc = portCap("3R1W");
		List<String> tags = arrList("BASE");
		List<String> deps = arrList("A_CM_3R1W");
		List<TypeProps> typeProps = arrList(new TypeProps("3R1W", new Roles("BASE")));
	return new AlgoProps(name, pc, true, tags, deps, typeProps); }

	@Override public RV<HashMap<Latency, List<MM_3R1W_B791>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache lookup, so a refused context returns an empty
		// map with the refusal diagnostics and is never cached.
		Diag allowed = algoRunner.isAllowed(ax, this); if(!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_3R1W_B791>>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_3R1W_B791>>> genMacrosByStriding(final AlgoContext ax) {
		// The pool lives for this one generation only; finally shuts it down even when a task
		// fails, and checked exceptions are rethrown unchecked.
		final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first(); final int nt = pair.second();
		try { final RV<HashMap<Latency, List<MM_3R1W_B791>>> ret = genMacrosByStriding(ax, es, nt); return ret; }
		catch(Exception e) { throw Throwables.propagate(e); }
		finally { AlgoRunnerUtils.shutdownPool(es); }
	}
	private RV<HashMap<Latency, List<MM_3R1W_B791>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f; final Words w = ax.w; final Bits b = ax.b;
		final boolean efopt = ax.efopt; final fn1<Object, MM_3R1W_B791> propFn = ax.c.getPropFn((MM_3R1W_B791) null, true);
		final HashMap<Latency, Aggregator<MM_3R1W_B791>> aggr = newHashMap(); Diag diag = Diag.NEW_EMPTY();
		//Accumulate results into multiple different aggregators, one per thread, and then merge them all back.
		final List<HashMap<Latency, Aggregator<MM_3R1W_B791>>> aggrs = newArrList(nt); for(int i=0;i<nt;i++) aggrs.add(new HashMap<Latency, Aggregator<MM_3R1W_B791>>());
		final List<Diag> diags = newArrList(nt); for(int i=0;i<nt;i++) diags.add(Diag.NEW_EMPTY());
		// Each thread's worst property value starts at the property maximum and is handed, with
		// its index, to addToAggr.
		final List<Object> worstPropVals = newArrList(nt); for(int i=0;i<nt;i++) worstPropVals.add(ax.c.propMaxVal());

		final List<fn1<Void, Integer>> closures = newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> taskFuts = newLinkedList();
		// Only one pass runs, so wP is w divided by one, rounded up, with one bank; if the bank
		// constraint rejects that, no strides are tried and BCL_NEVER_SATISFIED is recorded.
		for (int pass = 0; pass < 1; pass++) { final int passcpy = pass;
			final Words wP = ArithUtils.ceil(w, passcpy+1);
			final NumBanks numBanks = new NumBanks(1 + passcpy);
			if(!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }

			// The width to stride is b plus check bits for the first enabled scheme, tested in
			// order ECC, HEC, QEC, OEC, then one bit for parity; with none it is b.
			final BitsStrider bPSpec = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
			final RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPSpec); diag._addAll(bPStrides.diag());

			for(final Bits bP : bPStrides.rv()) {
				// Gate count grows 2000 per padding bit, e.g. b=32 and bP=34 give
				// 2*1000*(34-32)=4000.
				final Double gateCount = ArithUtils.mult(2*1000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

				// Each task only builds one closure and returns it; the expensive work runs later
				// when a worker invokes that closure.
				taskFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>(){ @Override public RV<List<fn1<Void, Integer>>> call() {
					final List<fn1<Void, Integer>> closures = newArrList(); final Diag diag = Diag.NEW_EMPTY();
					closures.add(new fn1<Void, Integer>(){ @Override public Void invoke(final Integer tidx) {
						// The closure reads only the slots for the index it is given, so no slot
						// is shared between worker tasks.
						final HashMap<Latency, Aggregator<MM_3R1W_B791>> aggr = aggrs.get(tidx); final Diag diag = diags.get(tidx); final Object worstPropVal = worstPropVals.get(tidx);
						Object bPVTNow = ax.c.propZeroVal(); String stride = "";

						if(debug) { stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString(); L.debug("Generating one stride for params: " + stride); }

						final int n0 = 1; HashMap<Latency, List<MacroLike>> type1_s = null;
						if(n0 != 0) {
							{ final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_3R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_3R1W_B791.type1_roles)); type1_s = rv.rv();
							// With efopt on, worse inner types are dropped before wrapping and
							// bPVTNow takes the computed best value.
							if(efopt) { final Pair<HashMap<Latency, List<MacroLike>>, Object> p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,worstPropVal, type1_s, n0); type1_s = p.first(); bPVTNow = p.second(); }
							diag._addAll(rv.diag()); }

						} else { final List<MacroLike> list = newArrList(1); list.add(null); type1_s = hashMap(Latency.ZERO, list); }
						// An empty inner result adds no macros for this stride.
						if(type1_s.size() == 0) { if(trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
						if(trace) L.trace("Constructed type1_s " + type1_s.size());
						// Every inner macro from every latency bucket is wrapped with this
						// stride's parameters and added to this thread's aggregator.
						for(final List<MacroLike> type1_l : type1_s.values()) { for(final MacroLike type1 : type1_l) { { final MM_3R1W_B791 m = new MM_3R1W_B791(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, n0); addToAggr(ax, aggr, m, propFn, worstPropVals, tidx); }
							}} return null; }});
					return RV.of(closures, diag); }}));

			}
		}
		//Collect the closures produced by all tasks.
		{ final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = taskFuts.iterator();
			while (iter.hasNext()) { final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next(); iter.remove();
				// get() blocks until the task ends; a task failure surfaces here as an
				// ExecutionException.
				closures.addAll(fut.get().rv()); diag._addAll(fut.get().diag()); } }
		//Spread out all closures and run with threads
		final List<List<fn1<Void, Integer>>> lClosures = newArrList(nt); int k = 0; for(int i=0; i<nt; i++) lClosures.add(new ArrayList<fn1<Void, Integer>>());
		// Closures are dealt round robin, e.g. six closures with nt=4 give lists of 2, 2, 1 and 1.
		for(fn1<Void, Integer> c : closures) { lClosures.get(k).add(c); k = (k+1) % nt; }
		// Run each thread's closures
		final List<Future<Void>> futs = newLinkedList();
		for(int i=0; i<nt; i++) {
			final int tidx = i; final List<fn1<Void, Integer>> cs = lClosures.get(i);
			// Each worker runs its whole list with its own index, so each slot is written by one
			// task only.
			futs.add(es.submit(new Callable<Void>(){ @Override public Void call() {
				for(fn1<Void, Integer> c : cs) { c.invoke(tidx); }return null; }})); }
		//Wait for tasks to complete.
		{ final Iterator<Future<Void>> iter = futs.iterator();
			while (iter.hasNext()) { final Future<Void> fut = iter.next(); iter.remove(); fut.get(); } }
		// Merging starts only after every worker's get() has returned, so no slot is still being
		// written.
		for(HashMap<Latency, Aggregator<MM_3R1W_B791>> a : aggrs) { addToAggr(ax, aggr, a); }
		for(Diag d : diags) diag._addAll(d);
		return aggrsToRes(aggr, diag);
	}
}
