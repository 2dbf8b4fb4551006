/*
 * Enumerates candidate 2R2Wp designs by sweeping bank counts and per-bank word layouts. For each
 * layout it builds every combination of one 1R1W macro array and two further 1R1W macros, all
 * fetched from A_CM_1R1W. Results are memoized per AlgoContext in a cache, and its loader applies
 * any mode-specific AlgoConfig before generating. Generation runs in two phases on a private pool.
 * First, per-bank-count tasks return unevaluated closures. Then those closures are split
 * round-robin over nt workers, each writing only its own aggregator, diagnostics and worst-value
 * slot, and the slots are merged after all workers finish.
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
import com.lorravik.estimator.algo.common.BankCountStrider;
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

import static com.lorravik.common.util.Utils.Pair;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.fn1;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.MM_2R2Wp_P53.type1_roles;
import static com.lorravik.estimator.algo.MM_2R2Wp_P53.type2_roles;
import static com.lorravik.estimator.algo.MM_2R2Wp_P53.type3_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

public final class A_MM_2R2Wp_P53 extends AlgoBase<MM_2R2Wp_P53> {
    private final static Logger L = LoggerFactory.getLogger(A_MM_2R2Wp_P53.class);
    private final static boolean trace = L.isTraceEnabled();
    private final static boolean debug = L.isDebugEnabled();

    /**
     * Memo of generated results keyed by the caller's AlgoContext; on a miss, the loader given in
     * the AlgoRunner constructor generates the entry.
     */
    private final Cache <AlgoContext, RV<HashMap<Latency, List<MM_2R2Wp_P53>>>> mem;
    /**
     * Supplies all three component macro sets and is looked up once, so every closure reuses this
     * one instance.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    public A_MM_2R2Wp_P53 () {
	this.mem = null;
	this.A_CM_1R1W_INSTANCE = null;
    }
    public A_MM_2R2Wp_P53 (AlgoRunner algoRunner) {
	super(algoRunner);
	this.mem = this.algoRunner.newCache("A_MM_2R2Wp_P53", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2Wp_P53>>>>() {
	    public RV<HashMap<Latency, List<MM_2R2Wp_P53>>> load(AlgoContext ax) {
		AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
		if(ac != null) {
		    // A context the config rejects yields an empty map with ALGO_CONFIG_FILTERED, and that
		    // result is cached like any other. Otherwise generation runs on the config-merged
		    // context, while the cache key stays the original context.
		    if(!ac.algoContextOk(ax)) return RV.of(new HashMap<Latency, List<MM_2R2Wp_P53>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
		    ax = ac.mergedAlgoContext(ax);
		}
		return genMacrosByStriding(ax);
	    }});
	this.A_CM_1R1W_INSTANCE = this.algoRunner.getAlgoInstance("A_CM_1R1W");

    }
    protected AlgoProps algoProps() {
	String name = "A_MM_2R2Wp_P53";
	PortCapability pc = PortCapability.portCap("2R2Wp");
	List<String> tags = arrList("RL");
	List<String> deps = arrList("A_CM_1R1W");
	// Three 1R1W component types, in the order type1, type2, type3 used during generation; only
	// the first has the BASE role.
	List<TypeProps> typeProps = arrList(
	    new TypeProps("1R1W", new Roles("BASE")),
	    new TypeProps("1R1W", new Roles("UNDEFINED")),
	    new TypeProps("1R1W", new Roles("UNDEFINED")));
	return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }
    public RV<HashMap<Latency, List<MM_2R2Wp_P53>>> getMacros(AlgoContext ax) {
	Diag allowed = algoRunner.isAllowed(ax, this);
	// A refusal returns before the cache is consulted, so it is never memoized and is checked
	// again on every call.
	if(!allowed.hasNothing()) return RV.of(new HashMap<Latency, List<MM_2R2Wp_P53>>(), allowed);
	return mem.getUnchecked(ax);

    }
    private RV<HashMap<Latency, List<MM_2R2Wp_P53>>> genMacrosByStriding(AlgoContext ax) {
	// A fresh pool is created on each cache miss; nt is its thread count and sizes all the
	// per-thread state below.
	Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
	ExecutorService es = pair.first();
	int nt = pair.second();
	try {
	    RV<HashMap<Latency, List<MM_2R2Wp_P53>>> ret = genMacrosByStriding(ax, es, nt);
	    return ret;
	} catch (Exception e) {
	    // Guava's propagate rethrows unchecked exceptions unchanged and wraps checked ones, such
	    // as a Future's ExecutionException, in a RuntimeException. The finally block shuts the
	    // pool down either way.
	    throw Throwables.propagate(e);
	} finally {
	    AlgoRunnerUtils.shutdownPool(es);
	}
    }
    private RV<HashMap<Latency, List<MM_2R2Wp_P53>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt)throws Exception {
	final Frequency f = ax.f;
	final Words w = ax.w;
	final Bits b = ax.b;
	final boolean efOpt = ax.efopt;
	final Utils.fn1<Object, MM_2R2Wp_P53> propFn = ax.c.getPropFn((MM_2R2Wp_P53)null, true);
	final HashMap<Latency, Aggregator<MM_2R2Wp_P53>> aggr = newHashMap();
	Diag diag = Diag.NEW_EMPTY();

	// One aggregator, diagnostics object and worst property value per worker, indexed by worker
	// number tidx, so no mutable map is written by two threads. Each worst value starts at the
	// metric's maximum.
	final List<HashMap<Latency, Aggregator<MM_2R2Wp_P53>>> aggrs = newArrList(nt);
	for(int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_2R2Wp_P53>>());
	final List<Diag> diags = newArrList(nt);
	for(int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
	final List<Object> worstPropVals = newArrList(nt);
	for(int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());

	List<fn1<Void, Integer>> closures = newArrList();
	List<Future<RV<List<fn1<Void, Integer>>>>> rvFuts = newLinkedList();
	int UB = 1;
	for(int __ = 0; __ < UB; __++) {
	    // Bank counts are strided from 1 up to the bound returned by ax.bcl.max(0).
	    BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
	    RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
	    diag._addAll(n_strides.diag());
	    for(final BankCount n : n_strides.rv()) {
		final Bits p = AlgoUtils.TAG_BITS(n);
		final NumBanks numBanks = new NumBanks(n);
                // The limit may reject a strided count; each rejection adds BCL_NEVER_SATISFIED to
                // the diagnostics and the count is skipped.
                if(!ax.bcl.accepts(numBanks))
		    { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
		// Fixed formula in bank count n, bits b and frequency f. It is computed once per bank
		// count and shared by every design built for that count.
		final Double gateCount = add(mult(2.0, add(add(add(add(1535.1794, mult(36.50803, D(n))), mult(60.721119, D(b))), mult(mult(1.21992, D(n)), D(b))), mult(mult(0.061526589, D(b)), D(f)))), mult(4000.0, sub(D(b), D(b))));
		// Phase one: each bank count becomes a task that only enumerates its word layouts and
		// returns one closure per layout. Nothing is aggregated here, so these tasks write no
		// shared output.
		rvFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() { public RV<List<fn1<Void, Integer>>> call() {
		    List<fn1<Void, Integer>> closures = newArrList();
		    Diag diag = Diag.NEW_EMPTY();

		    WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
		    RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
		    diag._addAll(ws_strides.diag());
		    for (final WordsArray ws : ws_strides.rv()) {
			// wP, the layout's largest word count, sizes the type2 and type3 macros, while type1
			// is fetched for the whole array ws.
			final Words wP = ws.max();
			closures.add(new fn1<Void, Integer>() { public Void invoke(Integer tidx) {
			    HashMap<Latency, Aggregator<MM_2R2Wp_P53>> aggr = aggrs.get(tidx);
			    Diag diag = diags.get(tidx);
			    Object worstPropVal = worstPropVals.get(tidx);
			    // Under efopt, bestPropVal is replaced by what each pruning step returns, so later
			    // types are pruned against the value left by earlier ones.
			    Object bestPropVal = ax.c.propZeroVal();

			    String stride = "";
			    if (debug) { stride = summaries(f, w, b, n, ws, p, wP, numBanks, gateCount).toString(); L.debug("Generating one stride for params: " + stride); }

			    int type1_n = 1;
			    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
			    // Counts are fixed at 1, 3 and 4 and are passed to both pruning and every built
			    // macro. A zero count would give a single null entry at latency zero, so the
			    // nested loops would still pass once for that type.
			    if(type1_n != 0) {
				RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f,ws,b, type1_roles));
				type1_s = rv.rv();
				if(efOpt){ Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>> , Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type1_s, type1_n); type1_s = pair.first(); bestPropVal = pair.second(); }
				diag._addAll(rv.diag());
			    } else {
				List<MacroArray<MacroLike>> list = newArrList(1); list.add(null); type1_s = hashMap(Arrays.asList(Latency.ZERO), list);
			    }

			    // With no candidates for a type the cross product is empty, so the closure adds
			    // nothing. The fetch diagnostics were already kept.
			    if(type1_s.size() == 0){
				if (trace) L.trace("Constructed 0 new macros for stride " + stride);
				return null;
			    }
			    if (trace)  L.trace("Constructed type1_s " + type1_s.size());

			    int type2_n = 3;
			    HashMap<Latency, List<MacroLike>> type2_s = null;
			    if(type2_n != 0){
				RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, b, type2_roles));
				type2_s = rv.rv();
				if(efOpt){ Pair<HashMap<Latency, List<MacroLike>> , Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type2_s, type2_n); type2_s = pair.first(); bestPropVal = pair.second(); }
				diag._addAll(rv.diag());
			    } else {
				List<MacroLike> list = newArrList(1); list.add(null); type2_s = hashMap(Latency.ZERO, list);
			    }

			    if(type2_s.size() == 0){
				if (trace) L.trace("Constructed 0 new macros for stride " + stride);
				return null;
			    }
			    if (trace)  L.trace("Constructed type2_s " + type2_s.size());

			    int type3_n = 4;
			    HashMap<Latency, List<MacroLike>> type3_s = null;
			    if(type3_n != 0){
				// Differs from type2 only in width: it uses the tag bits p derived from the bank
				// count.
				RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, type3_roles));
				type3_s = rv.rv();
				if(efOpt){ Pair<HashMap<Latency, List<MacroLike>> , Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bestPropVal, worstPropVal, type3_s, type3_n); type3_s = pair.first(); bestPropVal = pair.second(); }
				diag._addAll(rv.diag());
			    } else {
				List<MacroLike> list = newArrList(1); list.add(null); type3_s = hashMap(Latency.ZERO, list);
			    }

			    if(type3_s.size() == 0){
				if (trace) L.trace("Constructed 0 new macros for stride " + stride);
				return null;
			    }
			    if (trace)  L.trace("Constructed type3_s " + type3_s.size());

			    // Cross product: for example 2 type1 arrays, 3 type2 and 4 type3 macros give 24
			    // designs. Each one is handed to addToAggr with the worst-value list and this
			    // worker's index.
			    for (List<MacroArray<MacroLike>> type1_l : type1_s.values())
				for (MacroArray<MacroLike> type1 : type1_l)
				    for (List<MacroLike> type2_l : type2_s.values())
					for (MacroLike type2 : type2_l)
					    for (List<MacroLike> type3_l : type3_s.values())
						for (MacroLike type3 : type3_l) {
						    MM_2R2Wp_P53 m = new MM_2R2Wp_P53(algoRunner, ax, f,w,b, n,ws,p,wP,numBanks,gateCount, type1,type1_n, type2,type2_n, type3,type3_n);
						    addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
						}
			    return null;
			}});
		    }
		    return RV.of(closures, diag);
		}}));
	    }
	}
	// Waits on each phase-one task in submission order. get rethrows a task's failure as
	// ExecutionException, which ends generation.
	Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = rvFuts.iterator();
	 while (iter.hasNext()) {
	    Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
	    iter.remove();
	    closures.addAll(fut.get().rv());
	    diag._addAll(fut.get().diag());
	 }

	// Distribute the closures round-robin over the worker threads
	List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
	// For example, with nt = 3 and 7 closures, worker 0 gets closures 0, 3 and 6, worker 1 gets 1
	// and 4, and worker 2 gets 2 and 5.
	int k = 0;
	for(int i = 0; i < nt; i++)
	    lClosures.add(new ArrayList<fn1<Void, Integer>>());
	for(fn1<Void, Integer> c : closures) {
	    lClosures.get(k).add(c);
	    k = (k + 1) % nt;
	}

	List<Future<Void>> futs = newLinkedList();
	for(int i = 0; i < nt; i++) {
	    // Each worker runs its list in order under a fixed tidx, so the slots for that index are
	    // touched by that worker alone.
	    final int tidx = i;
	    final List<fn1<Void, Integer>> cs = lClosures.get(i);
	    futs.add(es.submit(new Callable<Void>() { public Void call() {
		for(fn1<Void, Integer> c : cs)
		    c.invoke(tidx);
		return null; }}));
	}
	Iterator<Future<Void>> iter1 = futs.iterator();
	while (iter1.hasNext()) {
	    Future<Void> fut = iter1.next();
	    iter1.remove();
	    fut.get(); // Ensure all closures have been entirely consumed
	}
	// Merging starts only after every worker future has returned, so no per-thread map is still
	// being written.
	for(HashMap<Latency, Aggregator<MM_2R2Wp_P53>> a : aggrs)
	    addToAggr(ax, aggr, a);
	for(Diag d : diags)
	    diag._addAll(d);
	return aggrsToRes(aggr, diag);
    }

}
