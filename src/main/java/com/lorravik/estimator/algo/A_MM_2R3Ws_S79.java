/*
 * Produces, for one AlgoContext, a latency-keyed set of MM_2R3Ws_S79 macros, each assembled from
 * 2R2W base macros fetched from the A_CM_2R2W algorithm. getMacros checks the runner's permission
 * and then serves results from a per-context cache, whose loader applies any mode-specific
 * AlgoConfig before calling genMacrosByStriding. That method enumerates bank counts and turns each
 * accepted count into one closure. It spreads the closures round-robin over a fresh thread pool,
 * where each worker writes only to its own aggregator, Diag and worst-value slots, which are
 * merged once all workers finish.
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

/** A_MM_2R3Ws_S79 generates MM_2R3Ws_S79 macros by striding over
    bank counts, built from A_CM_2R2W macros. */
public final class A_MM_2R3Ws_S79 extends AlgoBase<MM_2R3Ws_S79> {

    private static final Logger LOG = LoggerFactory.getLogger(A_MM_2R3Ws_S79.class);
    private static final boolean trace = LOG.isTraceEnabled();
    private static final boolean debug = LOG.isDebugEnabled();

    /**
     * Leaves the cache and the dependency null; only the runner constructor below wires them, so
     * getMacros needs an instance built that way.
     */
    public A_MM_2R3Ws_S79() { this.mem = null; this.A_CM_2R2W_INSTANCE = null; }

    public A_MM_2R3Ws_S79(final AlgoRunner r) {
	super(r);
	// The loader runs once per distinct AlgoContext key, and later calls with an equal context
	// reuse the stored result, including an empty filtered one.
	this.mem = this.algoRunner.newCache
	    ("A_MM_2R3Ws_S79", false, new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_2R3Ws_S79>>>>() {
		    @Override
		    public RV<HashMap<Latency,List<MM_2R3Ws_S79>>>
		    load(final AlgoContext ax) {
			final AlgoConfig ac = ModeConfig.getAlgoConfig
			    (ax.mode, ax.a, ax.rdepth);
			final AlgoContext x;
			// With no AlgoConfig for this mode, algorithm and depth, the context is used
			// unchanged; a context the config rejects yields an empty map tagged
			// ALGO_CONFIG_FILTERED and nothing is generated.
			if (ac != null) {
			    if (ac.algoContextOk(ax)) x = ac.mergedAlgoContext(ax);
			    else return RV.<HashMap<Latency,List<MM_2R3Ws_S79>>>of
				     (new HashMap<Latency,List<MM_2R3Ws_S79>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
			}
			else x = ax;
			return genMacrosByStriding(x);
		    }
		});
	this.A_CM_2R2W_INSTANCE = r.getAlgoInstance("A_CM_2R2W");
    }

    @Override
    protected AlgoProps algoProps() {
	final String name = "A_MM_2R3Ws_S79";
	final PortCapability pc = PortCapability.portCap("2R3Ws");
	final List<String> tags = Utils.arrList(new String[]{"SEQ"}), deps = Utils.arrList(new String[]{"A_CM_2R2W"});
	final List<TypeProps> typeProps = Utils.arrList
	    (new TypeProps[]{new TypeProps("2R2W", new Roles("BASE"))});
	return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_2R3Ws_S79>>>> mem;
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

    @Override
    public RV<HashMap<Latency,List<MM_2R3Ws_S79>>> getMacros(final AlgoContext ax) {
	final Diag allowed;
	// A non-empty Diag from isAllowed means the run is refused, so the empty result carries that
	// Diag and the cache is neither consulted nor filled.
	if (!(allowed=algoRunner.isAllowed(ax, this)).hasNothing())
	    return RV.of(new HashMap<Latency,List<MM_2R3Ws_S79>>(), allowed);
	return this.mem.getUnchecked(ax);
    }

    /** This is the central algorithm method that constructs all
	the macros by striding over the parameter space, using a
	fresh thread pool that is shut down afterwards.

	When EFOPT is enabled, worser (leading to worse macros) types
	are removed from the subproblems before macros are built. */
    @SuppressWarnings("all")
    private RV<HashMap<Latency,List<MM_2R3Ws_S79>>>
    genMacrosByStriding(final AlgoContext ax) {

	// The thread count nt fixes how many per-thread slots and closure slices are made below.
	final Utils.Pair<ExecutorService,Integer> pair=AlgoRunnerUtils.createNewThreadPoolExecutor();
	final ExecutorService es = pair.first();
	final int nt = pair.second();
	try {
	    // Checked exceptions, such as those from Future.get, are rethrown unchecked, and the pool
	    // is shut down on success and failure alike.
	    return genMacrosByStriding(ax, es, nt);
	}
	catch (final Exception e) { throw Throwables.propagate(e); }
	finally { AlgoRunnerUtils.shutdownPool(es); }
    }

    private RV<HashMap<Latency,List<MM_2R3Ws_S79>>>
    genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt)
	throws Exception
    {
	final Frequency f = ax.f; final Words w = ax.w;
	final Bits b = ax.b; final boolean efopt = ax.efopt;

	final Utils.fn1<Object,MM_2R3Ws_S79> propFn=ax.c.getPropFn((MM_2R3Ws_S79) null, true);

	final HashMap<Latency,Aggregator<MM_2R3Ws_S79>> aggr = Utils.newHashMap();

	// The following data needed to generate a single macro are shared
	// between threads, so these are geared such that the mutable
	// data is only accessed/written-to with a thread-specific index.
	final Diag diag = Diag.NEW_EMPTY();
	final List<HashMap<Latency,Aggregator<MM_2R3Ws_S79>>> aggrs = Utils.newArrList(nt);
	for (int i=0; i<nt; i++) aggrs.add(new HashMap<Latency,Aggregator<MM_2R3Ws_S79>>());
	final List<Diag> diags = Utils.newArrList(nt);
	for (int i=0; i<nt; i++) diags.add(Diag.NEW_EMPTY());
	final List<Object> worstPropVals = Utils.newArrList(nt);
	// Each thread's worst-value slot starts at propMaxVal and reaches addToAggr together with the
	// thread index.
	for (int i=0; i<nt; i++) worstPropVals.add(ax.c.propMaxVal());

	// 1. Construct the flat-list of closures, one per stride
	final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
	final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> strideFuts = Utils.newLinkedList();

	for (int iteration=0; iteration<1; iteration++) {

	    // gateCount is 10 times D(b) plus 5000; a D(b) of 32 gives 5320, shared by every stride.
	    final Double gateCount = ArithUtils.add(ArithUtils.mult(Double.valueOf(10.), AlgoUtils.D(b)), Double.valueOf(5000.));
	    // Bank counts run from 1 up to the bank-count limit's first bound, which the strider
	    // factory expands into the list of counts to try.
	    final BankCountStrider nStrider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
	    final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
	    diag._addAll(nStrides.diag());

	    for (final BankCount n : nStrides.rv()) {
		final Words wPrime = ArithUtils.ceil(w, ArithUtils.mult(Integer.valueOf(2),n));
		final NumBanks numBanks = new NumBanks(new BankCount[]{n});
		// A count the limit rejects produces no task, only a BCL_NEVER_SATISFIED note.
		if (!ax.bcl.accepts(numBanks)) {
		    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
		    continue;
		}

		// Each task only wraps its stride in one closure; base macros are fetched later, when
		// phase 3 runs it.
		strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
			@Override
			public RV<List<Utils.fn1<Void,Integer>>> call() {

			    final List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();
			    final Diag diag = Diag.NEW_EMPTY();

			    closures.add(new Utils.fn1<Void,Integer>() {
				    @Override
				    public Void invoke(final Integer tidx) {
					// Every mutable object is picked by tidx, so a closure touches only the slots
					// of the worker running it.
					final HashMap<Latency,Aggregator<MM_2R3Ws_S79>> aggr
					    = aggrs.get(tidx);
					final Diag diag = diags.get(tidx);
					final Object worstPropVal = worstPropVals.get(tidx);
					Object bestPropVal = ax.c.propZeroVal(); // starting point of DP
					String stride = "";
					if (debug) {
					    stride = Utils.summaries(f, w, b, n, wPrime, numBanks, gateCount).toString();
					    LOG.debug("Generating one stride for params: " + stride);
					}

					// Twice the bank count, so n = 3 gives a type1_n of 6.
					final int type1_n = n.intValue()*2;
					HashMap<Latency,List<MacroLike>> type1_s = null;
					if (type1_n != 0) {
					    final RV<HashMap<Latency,List<MacroLike>>> typeRv =
						A_CM_2R2W_INSTANCE.getMacros
						(ax.assocFWB_A_CM(f, wPrime, b, MM_2R3Ws_S79.type1_roles));
					    type1_s = typeRv.rv();
					    // With EFOPT the fetched map is pruned using this thread's worst value and
					    // the zero-valued starting best.
					    if (efopt) { // if we are using EFOPT algorithm

						final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair =
						    removeWorserTypesNCalcBestPropVal
						    (ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
						type1_s = pair.first();
						bestPropVal = pair.second();
					    }
					    diag._addAll(typeRv.diag());
					}
					else {
					    // With a zero count no base macro is fetched, yet the single null entry
					    // under Latency.ZERO still drives the loop below to build exactly one
					    // macro.
					    final List<MacroLike> list=Utils.newArrList(1); list.add(null);
					    type1_s = Utils.hashMap(Latency.ZERO, list);
					}
					// An empty map, as from an empty dependency result or from pruning, ends this
					// stride without a macro.
					if (type1_s.size() == 0) {
					    if (trace) { LOG.trace("Constructed 0 new macros for stride " + stride); }
					    return null;
					}
					if (trace) { LOG.trace("Constructed type1_s " + type1_s.size()); }
					// One macro is built per base macro across all latencies; 2 latencies holding
					// 3 macros each yield 6 macros.
					for (final List<MacroLike> type1_l : type1_s.values()) {
					    for (final MacroLike type1 : type1_l) {
						final MM_2R3Ws_S79 macro = new MM_2R3Ws_S79
						    (algoRunner, ax, f, w, b,
						     n, wPrime, numBanks, gateCount, type1, type1_n);
						addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
					    }
					}
					return null;
				    }}
				    );
			    return RV.of(closures, diag);

			}}));
	    }
	}
	// Futures are drained in submit order, so closures follow stride order, and get rethrows any
	// failure from a task.
	for (final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = strideFuts.iterator();
	     iter.hasNext(); ) {
	    final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
	    iter.remove();
	    closures.addAll(fut.get().rv());
	    diag._addAll(fut.get().diag());
	}
	// 2. make nt slices of closures
	final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
	int k=0;
	for (int i=0; i<nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
	// Round-robin split: with 5 closures and nt = 2, slice 0 gets closures 0, 2 and 4, and slice 1
	// gets 1 and 3.
	for (final Utils.fn1<Void,Integer> c : closures) { lClosures.get(k).add(c); k=(k+1)%nt; }
	// 3. eval these in parallel
	final List<Future<Void>> futs=Utils.newLinkedList();
	for (int i=0; i<nt; i++) {
	    final int tidx=i;
	    final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
	    futs.add(es.submit(new Callable<Void>() {
		    @Override
		    public Void call() {
			// Each worker runs its whole slice with one fixed tidx, so no two workers write the
			// same slot.
			for (final Utils.fn1<Void,Integer> c : cs) c.invoke(tidx);
			return null;
		    }}));
	}
	for (final Iterator<Future<Void>> iter = futs.iterator();
	     iter.hasNext(); ) {
	    final Future<Void> fut = iter.next();
	    iter.remove();
	    // Waiting on every future ensures the per-thread maps are complete before the merge, and a
	    // failed worker's exception surfaces here.
	    fut.get();
	}
	// 4. merge in aggrs, diag
	for (final HashMap<Latency,Aggregator<MM_2R3Ws_S79>> a : aggrs)
	    addToAggr(ax, aggr, a);
	// After per-thread aggregators are folded into aggr, the per-thread Diags join the shared one
	// before aggrsToRes builds the result.
	for (final Diag d : diags) diag._addAll(d);

	return aggrsToRes(aggr, diag);
    }
}
