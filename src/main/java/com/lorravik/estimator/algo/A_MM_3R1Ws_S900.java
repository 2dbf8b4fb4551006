/*
 * Produces MM_3R1Ws_S900 candidates for a context: for each accepted bank count n it requests
 * sub-macros from the A_MM_1R1RW_A100 algorithm for 2·n instances, builds one candidate per
 * sub-macro and collects them by latency. Requests pass the runner's permission check and are then
 * answered from a cache keyed by context, whose loader applies any mode configuration first. Each
 * load creates its own thread pool. Strides are first turned into closures, and the closures are
 * then split round-robin across nt worker indices. Each index writes only to its own aggregator
 * map, Diag and worst-value slot, and these are combined after all workers complete.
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

public final class A_MM_3R1Ws_S900 extends AlgoBase<MM_3R1Ws_S900>
{
	/**
	 * Evaluated once at class load; later log-level changes do not affect them.
	 */
	private static final Logger L = LoggerFactory.getLogger(A_MM_3R1Ws_S900.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * The cache key is the unmodified context handed to getMacros; config filtering and merging
	 * happen only in the loader.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3R1Ws_S900>>>> mem;

	private final AlgoBase<MacroLike> A_MM_1R1RW_A100_INSTANCE;
	
	/**
	 * Without an AlgoRunner both the cache and the dependency stay null, so getMacros needs the
	 * other constructor.
	 */
	public A_MM_3R1Ws_S900() {
		mem = null;
		A_MM_1R1RW_A100_INSTANCE = null;
	}
	
	public A_MM_3R1Ws_S900(AlgoRunner algoRunner) {
		super(algoRunner);
		// The loader fetches a mode config by mode, a and rdepth. If that config rejects the
		// context, an empty map with ALGO_CONFIG_FILTERED is the result. Otherwise generation runs
		// on the config's merged context.
		mem = this.algoRunner.newCache("A_MM_3R1Ws_S900", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3R1Ws_S900>>>>() {
			@Override
			public RV<HashMap<Latency, List<MM_3R1Ws_S900>>> load(AlgoContext ax)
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
		// The name matches the dependency declared in algoProps.
		A_MM_1R1RW_A100_INSTANCE = algoRunner.getAlgoInstance("A_MM_1R1RW_A100");
	}
	
	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_3R1Ws_S900"; 
		final PortCapability pc = PortCapability.portCap("3R1Ws");
		final List<String> tags = Utils.arrList(new String[]{"SEQ"});
		final List<String> deps = Utils.arrList(new String[]{"A_MM_1R1RW_A100"});
		final List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{new TypeProps("1R1RW_A100", new Roles("BASE"))});
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_3R1Ws_S900>>> getMacros(AlgoContext ax) {
		Diag allowed = this.algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return this.mem.getUnchecked(ax);
	}
	
	/**
	 * The pool and its worker count nt are made per load, and finally shuts the pool down on both
	 * paths. Checked exceptions, Future.get failures included, are rethrown unchecked via
	 * Throwables.propagate.
	 */
	private RV<HashMap<Latency, List<MM_3R1Ws_S900>>> genMacrosByStriding(AlgoContext ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_3R1Ws_S900>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_3R1Ws_S900>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) throws Exception {
		final Frequency f = ax.f;
    	final Words w = ax.w;
    	final Bits b = ax.b;
    	boolean efopt = ax.efopt;

		// The typed null serves only to pick the generic type of the property function from ax.c.
		final Utils.fn1<Object, MM_3R1Ws_S900> propFn = ax.c.getPropFn((MM_3R1Ws_S900) null, true);
    	
		final HashMap<Latency, Aggregator<MM_3R1Ws_S900>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// Slots indexed by worker: a closure uses the entries at its own index, and addToAggr
		// receives worstPropVals with that index.
		final List<HashMap<Latency, Aggregator<MM_3R1Ws_S900>>> aggrs = Utils.newArrList(nt);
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
	    // Executes a single time.
	    for (int r = 0; r < /*nR*/1; r++) {
        	// 10·D(b) + 5000; for D(b) of 64 this gives 5640, reused by every stride.
        	Double gateCount = ArithUtils.add(ArithUtils.mult(10.0, AlgoUtils.D(b)), 5000.0); // Estimation
        	// Bank counts run from 1 to ax.bcl.max(0), and the strider's Diag is merged into the
        	// result.
        	BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
        	RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nStrider);
        	diag._addAll(nStrides.diag());
        	for (final BankCount n : nStrides.rv()) {
		        Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n)); // wP per bank
		        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
		        // Rejected bank counts add BCL_NEVER_SATISFIED and submit nothing.
		        if (!ax.bcl.accepts(numBanks)) {
		        	diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
		        	continue;
		        }
		        // Phase one only wraps each stride in a closure and returns it with an empty Diag;
		        // generation happens later under a worker index.
		        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
		        	public RV<List<Utils.fn1<Void, Integer>>> call() {
		        		List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		        		Diag diag = Diag.NEW_EMPTY();
            			closures.add(new Utils.fn1<Void, Integer>() {
            				// The worker index chooses which aggregator map, Diag and worst value
            				// this stride writes to; the outer aggr and diag are shadowed here.
            				public Void invoke(Integer tidx) {
            					HashMap<Latency, Aggregator<MM_3R1Ws_S900>> aggr = aggrs.get(tidx);
            					Diag diag = diags.get(tidx);
            					Object worstPropVal = worstPropVals.get(tidx);
            					// Best prop value achievable so far, updated while filtering types
			    		        Object bPvtNow = ax.c.propZeroVal();

                    	        String stride = "";


				        		// Only under debug is the summary built; otherwise trace output
				        		// shows an empty stride.
				        		if (debug) {       
				        			stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
				        			L.debug("Generating one stride for params: " + stride);
				        		}
				        		// ## type1
				        		int type1_n = 2*n.intValue(); // Number of banks of this type
				        		HashMap<Latency, List<MacroLike>> type1_s = null; // Macros of this type
				    	        if (type1_n != 0) {
				    	        	RV<HashMap<Latency, List<MacroLike>>> typeRv = A_MM_1R1RW_A100_INSTANCE.getMacros(
				    	        			ax.assocFWB_A_MM(f, wP, b, MM_3R1Ws_S900.type1_roles, numBanks));
				    	        	type1_s = typeRv.rv();
				    	        	if (efopt) {
				    	        		// The filter call checks type1_s against this worker's
				    	        		// worst value and returns a new bPvtNow, which is not used
				    	        		// again in this closure.
				    	        		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(
				    	        				ax.c, bPvtNow, worstPropVal, type1_s, type1_n);
				    	        		type1_s = p1.first();
				    	        		bPvtNow = p1.second();
				    	        	}
				    	        	diag._addAll(typeRv.diag());
				    	        } else {
				    	        	List<MacroLike> l = Utils.<MacroLike>newArrList(1); l.add(null); // No type1 instance is used here; null stands in for it
				    	        	// One null entry under Latency.ZERO makes the loop below
				    	        	// produce exactly one candidate.
				    	        	type1_s = Utils.hashMap(Latency.ZERO, l);
				    	        }

				    	        // An empty sub-result, for instance after filtering, only skips
				    	        // this stride.
				    	        if (type1_s.size() == 0) {
				    	        	if (trace) L.trace("Constructed 0 new macros for stride " + stride);
				    	        	return null;
				    	        }
				    	        
				    	        if (trace) L.trace("Constructed type1_s " + type1_s.size());
				        		
				        		// Each sub-macro, whatever its latency group, yields one candidate
				        		// in this worker's map.
				        		for (List<MacroLike> type1_l : type1_s.values()) {
				        			for (MacroLike type1: type1_l) {
					            		MM_3R1Ws_S900 m = new MM_3R1Ws_S900(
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
        // Drained in submission order; a failed task surfaces from get as ExecutionException and
        // aborts the load.
        for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext();) {
    		Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
    		iter.remove(); // safe iteration on futs by the iterator
    		closures.addAll(fut.get().rv());
    		diag._addAll(fut.get().diag());
    	}
        
        // Round-robin split: with 7 closures and nt = 3, worker 0 gets 0, 3 and 6, worker 1 gets 1
        // and 4, and worker 2 gets 2 and 5.
        List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; i++) {
        	lClosures.add(new ArrayList<>());
        }
    	for (Utils.fn1<Void, Integer> c : closures) {
    		lClosures.get(k).add(c);
    		k = (k + 1) % nt;
    	}
    	
    	// One task per worker index runs that index's closures sequentially, so no two threads
    	// share a slot.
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
        // Every worker must finish before merging, and a failure in any of them is rethrown here.
        for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) {
    		Future<Void> fut = iter.next();
    		iter.remove(); // safe iteration on futs2 by the iterator
    		fut.get();
    	}

    	// Only now are per-worker maps folded into aggr and per-worker Diags into diag.
    	for (HashMap<Latency, Aggregator<MM_3R1Ws_S900>> a : aggrs) {
    		addToAggr(ax, aggr, a);
    	}
    	for (Diag d : diags) {
    		diag._addAll(d);
    	}

    	// Converts the merged latency aggregators and the Diag into the returned result.
    	return aggrsToRes(aggr, diag);

	}
}
