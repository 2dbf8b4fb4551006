/*
 * Generates candidate MM_1R2W_A65 macros for an AlgoContext by enumerating bank counts, per-bank
 * word arrays and padded bit widths, then building each combination from sub-macros returned by
 * the A_CM_1RW and A_CM_2R2W algorithms. getMacros checks permission and then reads a per-context
 * cache, whose loader applies any mode config filter or merge before running the striding search.
 * The search uses one thread pool in two phases: one task per bank count builds closures, one per
 * word-array and bit-width stride, and those closures are then dealt to nt workers. Each worker
 * writes only to its own aggregator map, diag and worst-value slot, chosen by thread index, and
 * these are merged at the end.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_1R2W_A65 extends AlgoBase<MM_1R2W_A65> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R2W_A65.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * Results cached per AlgoContext. It is null when the no-argument constructor is used, so only
	 * an instance built with an AlgoRunner can serve getMacros.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A65>>>> mem;
	/**
	 * Sub-algorithms looked up by name. They match the deps declared in algoProps and supply the
	 * type1/type2 (1RW) and type3 (2R2W) parts.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
	
	
	/**
	 * Leaves the cache and both sub-algorithm handles null, and getMacros dereferences mem.
	 */
	public A_MM_1R2W_A65() {
		super();
		mem = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_2R2W_INSTANCE = null;
	}
	
	public A_MM_1R2W_A65(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache(
		  getClass().getSimpleName(),
		  false, 
		  new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_A65>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_1R2W_A65>>> load(AlgoContext ax) {
				// A context the mode config rejects is cached as an empty map with
				// ALGO_CONFIG_FILTERED. Otherwise generation runs on the merged context, while the
				// cache key stays the caller's original context.
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					if (! ac.algoContextOk(ax)) {
						return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					ax = ac.mergedAlgoContext(ax);
				}
				return genMacrosByStriding(ax);
			}
		});
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
	}
	
	
	@Override
	protected AlgoProps algoProps() {
		final String name = A_MM_1R2W_A65.class.getSimpleName();
		final PortCapability pc = PortCapability.portCap("1R2W");
		final List<String> tags = Utils.arrList("MT");
		final List<String> deps = Utils.arrList(
		  "A_CM_1RW",
		  "A_CM_2R2W"
		);
		// The three entries line up with type1, type2 and type3 in the closure below: two 1RW
		// parts with BASE roles and one 2R2W part.
		final List<TypeProps> typeProps =
		  Utils.arrList(
		    new TypeProps("1RW", new Roles("BASE")), //TYPE1
		    new TypeProps("1RW", new Roles("BASE")), //TYPE2
		    new TypeProps("2R2W", new Roles("UNDEFINED")) //TYPE3
		  );
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_1R2W_A65>>> getMacros(AlgoContext ax) {
		// The permission check runs before the cache lookup, so a disallowed context returns an
		// empty map with the denial diag and is never stored.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (! allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}
	
	
	private RV<HashMap<Latency, List<MM_1R2W_A65>>>
	genMacrosByStriding(AlgoContext ax) {
		
		// A fresh pool is created for each cache miss and shut down in finally, even on failure.
		// Checked exceptions from futures are rethrown unchecked.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R2W_A65>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	private RV<HashMap<Latency, List<MM_1R2W_A65>>>
	genMacrosByStriding(AlgoContext ax, ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object, MM_1R2W_A65> propFn = 
		  ax.c.getPropFn((MM_1R2W_A65)null, true);
		final HashMap<Latency, Aggregator<MM_1R2W_A65>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Per-thread state is indexed by tidx from 0 to nt-1. Worst property values start at
		// propMaxVal, and addToAggr receives the whole list together with tidx.
		final List<HashMap<Latency, Aggregator<MM_1R2W_A65>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<>());
		}
		
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
  		diags.add(Diag.NEW_EMPTY());
		}
		
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}
		
		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		
		for (int rep = 0; rep < 1; rep++) {
		
		// Bank counts are enumerated from 1 up to the first maximum of the bank-count limit.
		final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
		RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
		diag._addAll(n_strides.diag());
		for (final BankCount n : n_strides.rv()) {
		
		// p is the bit width passed to the 2R2W type3 sub-macro, derived from n+1.
		final Bits p = AlgoUtils.MT_BITS(ArithUtils.add(n, 1));
		final NumBanks numBanks = new NumBanks(new BankCount[] {n});
		
		// Bank counts the limit rejects are skipped and recorded as BCL_NEVER_SATISFIED.
		if (! ax.bcl.accepts(numBanks)) {
			diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
			continue;
		}
		
		// gateCount is a scaled linear formula in n, b, n*b and b*f. It depends only on the bank
		// count, so it is computed once here and shared by every closure made for this n.
		final Double gateCount =
		  ArithUtils.mult(1.6,
		  ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(
		    1535.1794
		    , ArithUtils.mult(36.50803, AlgoUtils.D(n)))
		    , ArithUtils.mult(60.7211190, AlgoUtils.D(b)))
		    , ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b)))
		    , ArithUtils.mult(ArithUtils.mult(0.0615265890, AlgoUtils.D(b)), AlgoUtils.D(f))));
		  
		// Phase one: this task only enumerates strides and creates closures. No macros are built
		// until phase two.
		futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>(){
		@Override
		public RV<List<fn1<Void, Integer>>> call() {
		
		// These local closures and diag shadow the outer ones and are handed back through the
		// future.
		final List<fn1<Void, Integer>> closures = Utils.newArrList();
		Diag diag = Diag.NEW_EMPTY();
		
		final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
		RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
		diag._addAll(ws_strides.diag());
		for (final WordsArray ws : ws_strides.rv()) {
		
		// wP, the largest per-bank word count, is the depth used for the type2 and type3 parts.
		final Words wP = ws.max();
		
		// The base width is b plus check bits for the first matching ECC, HEC, QEC or OEC flag, or
		// b+1 for parity alone. For example, parity with b=32 gives 33. The strider then
		// enumerates candidate widths bP from it.
		final BitsStrider bP_s = new BitsStrider(
		  ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
		  ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
		  ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
		  ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
		  ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue()
		);
		RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
		diag._addAll(bP_strides.diag());
		for (final Bits bP : bP_strides.rv()) {
		
		closures.add(new fn1<Void, Integer>(){
		@Override
		public Void invoke(Integer tidx) {
			
		// tidx selects this worker's own slots, so closures running on different workers never
		// touch the same map or diag.
		HashMap<Latency, Aggregator<MM_1R2W_A65>> aggr = aggrs.get(tidx);
		Diag diag = diags.get(tidx);
		Object worstPropVal = worstPropVals.get(tidx);
		
		// bPVTNow starts at zero and collects the property value of the parts chosen so far, for
		// use in efopt pruning.
		Object bPVTNow = ax.c.propZeroVal();
		
		// The stride summary is built only when debug logging is on, because it is used only in
		// log messages.
		String stride = "";
		if (debug) {
			stride = Utils.summaries(f, w, b, n, ws, bP, p, wP, numBanks, gateCount).toString();
			L.debug("Generating one stride for params: " + stride);
		}
		
		HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
		int type1_n = 
		  1
		  ;
		
		if (type1_n != 0) {
			RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
			  A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R2W_A65.type1_roles));
			type1_s = rv.rv();
			// With efopt, the helper returns a pruned map and an updated bPVTNow. That value
			// carries into the type2 and type3 pruning, so the order type1, type2, type3 affects
			// the result.
			if (efopt) {
				Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 =
				  removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
				type1_s = p1.first();
				bPVTNow = p1.second();
			}
			diag._addAll(rv.diag());
		} else {
  		List<MacroArray<MacroLike>> list = Utils.newArrList(1);
  		list.add(null);
  		type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), (list));
		}
		// An empty map means no combination can exist for this stride, so the closure stops before
		// querying the later sub-algorithms.
		if (type1_s.size() == 0) {
			if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
			return null;
		}
		if (trace) { L.trace("Constructed type1_s " + type1_s.size()); }
		
		HashMap<Latency, List<MacroLike>> type2_s = null;
		int type2_n = 
		  2
		  ;
		
		if (type2_n != 0) {
			RV<HashMap<Latency, List<MacroLike>>> rv = 
			  A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R2W_A65.type2_roles));
			type2_s = rv.rv();
			if (efopt) {
				Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
				  removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
				type2_s = p1.first();
				bPVTNow = p1.second();
			}
			diag._addAll(rv.diag());
		} else {
  		List<MacroLike> list = Utils.newArrList(1);
  		list.add(null);
  		type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, (list));
		}
		if (type2_s.size() == 0) {
			if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
			return null;
		}
		if (trace) { L.trace("Constructed type2_s " + type2_s.size()); }
		
		HashMap<Latency, List<MacroLike>> type3_s = null;
		int type3_n = 
		  2
		  ;
		
		if (type3_n != 0) {
				RV<HashMap<Latency, List<MacroLike>>> rv = 
				  A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R2W_A65.type3_roles));
				type3_s = rv.rv();
				if (efopt) {
					Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
					  removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
					type3_s = p1.first();
					bPVTNow = p1.second();
				}
				diag._addAll(rv.diag());
		} else {
  		List<MacroLike> list = Utils.newArrList(1);
  		list.add(null);
  		type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, (list));
		}
		if (type3_s.size() == 0) {
			if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
			return null;
		}
		if (trace) { L.trace("Constructed type3_s " + type3_s.size()); }
		
		// Cartesian product of every remaining candidate across all latency buckets. For example,
		// 3 type1 × 4 type2 × 2 type3 candidates gives 24 macros.
		for (List<MacroArray<MacroLike>> list1 : type1_s.values()) {
		for (MacroArray<MacroLike> type1 : list1) {
		for (List<MacroLike> list2 : type2_s.values()) {
		for (MacroLike type2 : list2) {
		for (List<MacroLike> list3 : type3_s.values()) {
		for (MacroLike type3 : list3) {
		
		MM_1R2W_A65 m = new MM_1R2W_A65(
		  algoRunner,
		  ax, f, w, b, n, ws, bP, p, wP, numBanks, gateCount,
		  type1, type1_n, type2, type2_n, type3, type3_n
		);
		
		// Adds to this worker's aggregator only, passing tidx so the matching worst-value slot is
		// used.
		addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
		
		}}}}}}
		
		return null;
		}});
		
		}}
		
		return RV.of(closures, diag);
		
		}}));
		}}
		
		// Waits for the phase-one tasks in submission order. A failed task makes get throw, which
		// aborts generation through the wrapper above.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator();
		while (iter.hasNext()) {
  		Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
  		iter.remove();
  		closures.addAll(fut.get().rv());
  		diag._addAll(fut.get().diag());
		}
		
		// distribute the closures round-robin over the worker threads
		final List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<>());
		}
		// Example: with nt=3 and 7 closures, worker 0 gets closures 0, 3 and 6, worker 1 gets 1
		// and 4, and worker 2 gets 2 and 5.
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k+1) % nt;
		}
		final List<Future<Void>> futs2 = Utils.newLinkedList();
		for (int i = 0; i < nt; i++) {
		
		// Each worker runs its list sequentially under one fixed tidx, so no two tasks share a
		// per-thread slot and the slots need no locking.
		final int tidx = i;
		final List<fn1<Void, Integer>> cs = lClosures.get(i);
		futs2.add(es.submit(new Callable<Void>() {
		@Override
		public Void call() {
			for (fn1<Void, Integer> c : cs) {
				c.invoke(tidx);
			}
			return null;
		}}));
		}
		
		// Every worker must finish before aggrs and diags are read below. Merging earlier would
		// race with closures still writing.
		Iterator<Future<Void>> iter1 = futs2.iterator();
		while (iter1.hasNext()) {
  		Future<Void> fut = iter1.next();
  		iter1.remove();
  		fut.get();
		}
		
		// Folds the per-thread aggregators into the combined map, and then the per-thread diags,
		// before the result is built.
		for (HashMap<Latency, Aggregator<MM_1R2W_A65>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}
		
		return aggrsToRes(aggr, diag);
	}
}
