/*
 * Builds MM_3R1Ws_S90 candidates for a context by enumerating bank counts n, asking the
 * A_MM_2R1RW_XR algorithm for sub-macros sized for 2·n instances, wrapping each one in a candidate
 * and grouping the candidates by latency. getMacros first runs the runner's permission check, then
 * serves the request from a per-context cache whose loader applies any mode configuration before
 * generating. Generation runs in two phases on a pool created for each load. First each stride
 * becomes a closure. Then the closures are dealt round-robin to nt workers, each filling its own
 * aggregator map, Diag and worst-value slot, which are merged only after every worker finishes.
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

public final class A_MM_3R1Ws_S90 extends AlgoBase<MM_3R1Ws_S90>
{
	/**
	 * Both flags are read once, when the class loads, so a log level changed later does not switch
	 * tracing or the debug summaries on or off.
	 */
	private static final Logger L = LoggerFactory.getLogger(A_MM_3R1Ws_S90.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * Keyed by the context exactly as passed to getMacros; any config filtering or merging happens
	 * inside the loader, not in the key.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1Ws_S90>>>> mem;

	private final AlgoBase<MacroLike> A_MM_2R1RW_XR_INSTANCE;
	
	/**
	 * Leaves the cache and the dependency null, so getMacros needs an instance built with an
	 * AlgoRunner.
	 */
	public A_MM_3R1Ws_S90() {
		mem = null;
		A_MM_2R1RW_XR_INSTANCE = null;
	}
	
	public A_MM_3R1Ws_S90(AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader looks up a mode config by mode, a and rdepth. A config that rejects the
		// context yields an empty map carrying ALGO_CONFIG_FILTERED. An accepting config swaps in
		// its merged context before generation.
		mem = this.algoRunner.newCache("A_MM_3R1Ws_S90", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1Ws_S90>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_3R1Ws_S90>>> load(AlgoContext ax)
			{
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if (ac != null) {
					if (!ac.algoContextOk(ax)) {
						return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));	
					} else {
						ax = ac.mergedAlgoContext(ax);
					}					
				}
				return genMacrosByStriding(ax);
			}
		});
		// Looked up by the same name that algoProps lists as a dependency.
		A_MM_2R1RW_XR_INSTANCE = algoRunner.getAlgoInstance("A_MM_2R1RW_XR");
	}
	
	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_3R1Ws_S90"; 
		final PortCapability pc = PortCapability.portCap("3R1Ws");
		final List<String> tags = Utils.arrList(new String[]{"SEQ"});
		final List<String> deps = Utils.arrList(new String[]{"A_MM_2R1RW_XR"});
		final List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{new TypeProps("2R1RW_XR", new Roles("BASE"))});
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_3R1Ws_S90>>> getMacros(AlgoContext ax) {
		Diag allowed = this.algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return this.mem.getUnchecked(ax);
	}
	
	/**
	 * Each load gets its own pool together with a worker count nt, and finally shuts the pool down
	 * on success or failure. Checked exceptions, including those from Future.get, leave wrapped as
	 * unchecked by Throwables.propagate.
	 */
	private RV<HashMap<Latency, List<MM_3R1Ws_S90>>> genMacrosByStriding(AlgoContext ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_3R1Ws_S90>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_3R1Ws_S90>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
		final Frequency f = ax.f;
    	final Words w = ax.w;
    	final Bits b = ax.b;
    	boolean efopt = ax.efopt;

		// The cast null only fixes the generic type of the property function taken from ax.c.
		final Utils.fn1<Object, MM_3R1Ws_S90> propFn = ax.c.getPropFn((MM_3R1Ws_S90) null, true);
    	
		final HashMap<Latency, Aggregator<MM_3R1Ws_S90>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// One aggregator map, Diag and worst value per worker index. A closure reads only the
		// slots at its own index, and addToAggr gets worstPropVals together with that index.
		final List<HashMap<Latency, Aggregator<MM_3R1Ws_S90>>> aggrs = Utils.newArrList(nt);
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
	    List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
	    List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
	    // The body runs exactly once.
	    for (int r = 0; r < /*nR*/1; r++) {
        	// gateCount is 10·D(b) + 5000, for example 5640 when D(b) is 64, and is the same for
        	// every stride.
        	Double gateCount = ArithUtils.add(ArithUtils.mult(10.0, AlgoUtils.D(b)), 5000.0); // Estimation
        	// Strides cover bank counts from 1 up to ax.bcl.max(0); the strider's own Diag is kept
        	// for the result.
        	BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
        	RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nStrider);
        	diag._addAll(nStrides.diag());
        	for (final BankCount n : nStrides.rv()) {
		        Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n)); // wP per bank
		        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
		        // A bank count the limit rejects gets a BCL_NEVER_SATISFIED note and no task.
		        if (!ax.bcl.accepts(numBanks)) {
		        	diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
		        	continue;
		        }
		        // Phase one builds no macros: the task only returns a one-element closure list and
		        // an empty Diag, so the real work waits until a worker index is assigned.
		        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
		        	public RV<List<Utils.fn1<Void, Integer>>> call() {
		        		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		        		Diag diag = Diag.NEW_EMPTY();
            			closures.add(new Utils.fn1<Void, Integer>() {
            				// tidx picks this worker's slots; candidates and sub-macro diagnostics
            				// go there, not to the outer variables of the same names.
            				public Void invoke(Integer tidx) {
            					HashMap<Latency, Aggregator<MM_3R1Ws_S90>> aggr = aggrs.get(tidx);
            					Diag diag = diags.get(tidx);
            					Object worstPropVal = worstPropVals.get(tidx);
            					// Best prop value achievable so far, updated while filtering types
			    		        Object bPvtNow = ax.c.propZeroVal();

                    	        String stride = "";


				        		// The summary is built only under debug, so trace messages show an
				        		// empty stride otherwise.
				        		if (debug) {       
				        			stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
				        			L.debug("Generating one stride for params: " + stride);
				        		}
				        		// ## type1
				        		int type1_n = 2*n.intValue(); // Number of banks of this type
				        		HashMap<Latency, List<MacroLike>> type1_s = null; // Macros of this type
				    	        if (type1_n != 0) {
				    	        	RV<HashMap<Latency, List<MacroLike>>> typeRv = A_MM_2R1RW_XR_INSTANCE.getMacros(
				    	        			ax.assocFWB_A_MM(f, wP, b, MM_3R1Ws_S90.type1_roles, numBanks));
				    	        	type1_s = typeRv.rv();
				    	        	// removeWorserTypesNCalcBestPropVal filters type1_s against
				    	        	// this worker's worst value and returns an updated bPvtNow,
				    	        	// which this closure does not read again.
				    	        	if (efopt) {
				    	        		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(
				    	        				ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
				    	        		type1_s = p1.first();
				    	        		bPvtNow = p1.second();
				    	        	}
				    	        	diag._addAll(typeRv.diag());
				    	        } else {
				    	        	List<MacroLike> l = Utils.<MacroLike>newArrList(1); l.add(null); // No type1 instance is used here; null stands in for it
				    	        	// The single-entry map makes the loop below build exactly one
				    	        	// candidate, under Latency.ZERO.
				    	        	type1_s = Utils.hashMap(Latency.ZERO, l);
				    	        }

				    	        // An empty sub-result, such as one emptied by filtering, ends only
				    	        // this closure and adds nothing for the stride.
				    	        if (type1_s.size() == 0) {
				    	        	if (trace) L.trace("Constructed 0 new macros for stride " + stride);
				    	        	return null;
				    	        }
				    	        
				    	        if (trace) L.trace("Constructed type1_s " + type1_s.size());
				        		
				        		// One candidate per sub-macro across all latency groups, filed in
				        		// this worker's aggregator map.
				        		for (List<MacroLike> type1_l : type1_s.values()) {
				        			for (MacroLike type1: type1_l) {
					            		MM_3R1Ws_S90 m = new MM_3R1Ws_S90(
					            				algoRunner, ax, 
					            				f, w, b, n, wP, numBanks, gateCount,
					            				type1, type1_n);
					            		addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
				        			}
				        		} // for type1_s
                    			return /*void*/null;
            				}
            			});
		        		return RV.of(closures, diag);
		        	}
		        }));
			}
		}
        // Futures are drained in submission order; get rethrows a task failure as
        // ExecutionException, which ends the whole load.
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext();) {
    		Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
    		iter.remove(); // safe iteration on futs by the iterator
    		closures.addAll(fut.get().rv());
    		diag._addAll(fut.get().diag());
    	}
        
        // Closures are dealt round-robin: with 5 closures and nt = 2, worker 0 gets closures 0, 2
        // and 4 and worker 1 gets 1 and 3.
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) {
        	lClosures.add(new ArrayList<>());
        }
    	for (Utils.fn1<Void, Integer> c : closures) {
    		lClosures.get(k).add(c);
    		k = (k + 1) % nt;
    	}
    	
    	// Phase two submits one task per worker index. It runs that index's closures one after
    	// another, so each index's slots are used by one thread at a time.
    	List<Future<Void>> futs2 = Utils.newLinkedList();
    	for (int i = 0; i < nt; i++) {
    		final int tidx = i;
    		final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
    		futs2.add(es.submit(new Callable<Void>() {
    			public Void call() {
    				for (Utils.fn1<Void, Integer> c : cs) {
    					c.invoke(tidx);
    				}
    				return /*void*/null;
    			}
    		}));
    	}
        // Waiting on every future ensures the per-worker maps are complete before merging, and
        // surfaces any worker failure.
        for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) {
    		Future<Void> fut = iter.next();
    		iter.remove(); // safe iteration on futs2 by the iterator
    		fut.get();
    	}

    	// Per-worker maps are merged into aggr only here, and the per-worker Diags, holding
    	// sub-macro diagnostics, join the stride and limit notes.
    	for (HashMap<Latency, Aggregator<MM_3R1Ws_S90>> a : aggrs) {
    		addToAggr(ax, aggr, a);
    	}
    	for (Diag d : diags) {
    		diag._addAll(d);
    	}

    	// aggrsToRes turns the latency-keyed aggregators and the collected Diag into the returned
    	// result.
    	return aggrsToRes(aggr, diag);

	}
}
