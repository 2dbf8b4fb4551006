/*
 * Generates 2R2W macros for a context by building on macros produced by the A_CM_2R2W algorithm,
 * and caches the result per AlgoContext. getMacros first checks the runner's permission and then
 * reads the cache; on a miss, the loader applies any mode config filter or merge and runs the
 * striding generator on a fresh thread pool. Generation has two phases: pool tasks, one per
 * bit-width stride, each return closures, and those closures are then dealt round-robin to nt
 * workers. Each worker writes into its own aggregator, Diag and worst-value slot, chosen by its
 * worker index. Finally the per-thread aggregators and diagnostics are merged into one
 * latency-keyed result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.MM_2R2W_B752.type1_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;
import static com.lorravik.estimator.common.Latency.ZERO;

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

public final class A_MM_2R2W_B752 extends AlgoBase<MM_2R2W_B752> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_B752.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	
	/**
	 * Results memoized per AlgoContext and filled through the loader built in the runner-based
	 * constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_B752>>>> mem;
	
	private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
	
	/**
	 * Leaves the cache and the dependency unset; only the AlgoRunner constructor prepares an
	 * instance for getMacros.
	 */
	public A_MM_2R2W_B752() {
		mem = null;
		A_CM_2R2W_INSTANCE = null;
	}
	public A_MM_2R2W_B752(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_2R2W_B752", false,
		        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_B752>>>>() {
		            @Override
		            public RV<HashMap<Latency, List<MM_2R2W_B752>>> load(AlgoContext ax) {
		                // When a config exists for this mode, algorithm and rdepth, a rejected
		                // context yields an empty map tagged ALGO_CONFIG_FILTERED. An accepted
		                // context is merged with the config before generation, so the cache key
		                // stays the original context.
		                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
		                if (ac != null) {
		                    if (!ac.algoContextOk(ax)) {
		                        return RV.of(new HashMap<Latency, List<MM_2R2W_B752>>(),
		                                Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
		                    }
		                    ax = ac.mergedAlgoContext(ax);
		                }
		                return genMacrosByStriding(ax);
		            }
		        });
		A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
	}
	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_2R2W_B752";
		PortCapability pc = PortCapability.portCap("2R2W");
		List<String> tags = Utils.arrList("BASE");
		List<String> deps = Utils.arrList("A_CM_2R2W");
		List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("2R2W", new Roles("BASE"))
				);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_2R2W_B752>>> getMacros(AlgoContext ax) {
		// Disallowed contexts return an empty map with the runner's Diag before the cache is
		// touched, so denials are never cached.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<Latency, List<MM_2R2W_B752>>(), allowed);
		}
		return mem.getUnchecked(ax);
	}
	
	/**
	 * Owns a pool for a single generation run. Checked exceptions from futures are rethrown
	 * unchecked, and the finally block shuts the pool on success and failure alike.
	 */
	private RV<HashMap<Latency, List<MM_2R2W_B752>>> genMacrosByStriding(final AlgoContext ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_2R2W_B752>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	private RV<HashMap<Latency, List<MM_2R2W_B752>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final fn1<Object, MM_2R2W_B752> propFn = ax.c.<MM_2R2W_B752>getPropFn(null, true);
		
		final HashMap<Latency, Aggregator<MM_2R2W_B752>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		
		// Per-worker slots, indexed by the worker number tidx that is handed to each closure in
		// phase two.
		final List<HashMap<Latency, Aggregator<MM_2R2W_B752>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_2R2W_B752>>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			diags.add(Diag.NEW_EMPTY());
		}
		// Each worker's worst value starts at the comparator's maximum.
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			worstPropVals.add(ax.c.propMaxVal());
		}
		
		List<fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = Utils.newLinkedList();
		
		// Runs exactly once, with word count ceil(w, 1) and a single bank. If bcl rejects one
		// bank, BCL_NEVER_SATISFIED is recorded, no strides are queued, and the result is empty.
		for (int numBanksI = 0; numBanksI <= 0; ++numBanksI) {
		    final Words wP = ceil(w, 1);
		    final NumBanks numBanks = new NumBanks(1);
			if (!ax.bcl.accepts(numBanks)) {
				diag._add(BCL_NEVER_SATISFIED);
				continue;
			}
			// Width to stride is the data bits plus the check bits of the first matching kind,
			// tried in the order ECC, HEC, QEC, OEC. Parity adds one bit, so b=32 gives 33; with
			// none of these it is b itself.
			final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
        	    ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
        	    ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
        	    ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
    			ax.ecc.hasParity() ? b.getValue()+1 :
            	b.getValue());
			RV<List<Bits>> bP_strides = 
					algoRunner.getStriderFactory().getAllStrides(bP_s);
			diag._addAll(bP_strides.diag());
			for (final Bits bP : bP_strides.rv()) {
			    // Extra gates scale with the added bits: for bP=40 and b=32, 2000 × 8 = 16000.
			    Double gateCount = mult(2000d, sub(D(bP), D(b)));
                // This task only builds a closure; the macro work runs later, when a worker
                // invokes the closure with its index.
                strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
		                public RV<List<fn1<Void, Integer>>> call() {

		                    List<fn1<Void, Integer>> localClosures = Utils.newArrList();
		                    Diag localDiag = Diag.NEW_EMPTY();
		                    
		                
			            localClosures.add(new fn1<Void, Integer>() {
			                public Void invoke(Integer threadIdx) {

                                HashMap<Latency, Aggregator<MM_2R2W_B752>> localAggr = aggrs.get(threadIdx);
                                Diag threadDiag = diags.get(threadIdx);
                                Object worstPropVal = worstPropVals.get(threadIdx);

			        // Starting value that efopt pruning replaces with the best property value it
			        // finds.
			        Object bPVTNow = ax.c.propZeroVal();

				    final String stride;
				    // The stride summary is formatted only when debug logging is on.
				    if (debug) {
					stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).
					    toString();
					L.debug("Generating one stride for params: " + stride);
				    } else {
					stride = "";
				    }

				    int type1_n = 1;
				    HashMap<Latency, List<MacroLike>> type1_s;
			
				    if(type1_n != 0){	// Generate type1 macros
					    RV<HashMap<Latency, List<MacroLike>>> typeRv =
						A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, type1_roles));
					    type1_s = typeRv.rv();
					    // With efopt, dependency macros are pruned against this thread's worst
					    // value, and the best value seen is kept.
					    if (efopt) {
						Pair<HashMap<Latency, List<MacroLike>>, Object> p = 
						    removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
						type1_s = p.first();
						bPVTNow = p.second();
					    }
					    threadDiag._addAll(typeRv.diag());
				    } else {
					List<MacroLike> nullList = Utils.newArrList(1);
					nullList.add(null);
					type1_s = Utils.hashMap(ZERO, nullList);
				    }
				    // No dependency macros at any latency means this stride contributes nothing.
				    if(type1_s.size() == 0){
					if (trace) {
					    L.trace("Constructed 0 new macros for stride " + stride);
					}
					return null;
				    }
				    if (trace) {
					L.trace("Constructed type1_s " + type1_s.size());
				    }

					    for(List<MacroLike> type1_l : type1_s.values()) {
					        for (MacroLike type1 : type1_l) {
						
					  // Builds one macro per dependency macro across all latencies. Each goes into
					  // this worker's own aggregator, and addToAggr also receives the full
					  // worstPropVals list and the index.
					  MM_2R2W_B752 macro = new MM_2R2W_B752(algoRunner, ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
					  addToAggr(ax, localAggr, macro, propFn, worstPropVals, threadIdx);
					  
					}
				    }
			    return null;
			}});
			            return RV.of(localClosures, localDiag);
		                }
			  }));
			}
		}
                 
                // Waits on stride tasks in submission order and drops each future as it is
                // consumed. A failed task surfaces as an ExecutionException from get.
                for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();
			iter.hasNext(); ) {
		    Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
		    iter.remove();
		    closures.addAll(fut.get().rv());
		    diag._addAll(fut.get().diag());
		}

	    // at this point the array closures has all the things to run. Distribute them (roughly) evenly to
	    // threads
	    
	    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
	    int k = 0;
                for (int i = 0; i < nt; ++i) {
		    lClosures.add(new ArrayList<fn1<Void, Integer>>());
		}
                // Round-robin split: with 5 closures and nt=2, worker 0 gets the 1st, 3rd and 5th,
                // and worker 1 gets the 2nd and 4th.
                for(fn1<Void, Integer> c: closures){
		    lClosures.get(k).add(c);
		    k = (k + 1) % nt;
		}

		List<Future<Void>> futs = Utils.newLinkedList();
	        // One task per worker. The index tidx ties every closure the task runs to the same
	        // slots, so no two workers write to one aggregator.
	        for(int i=0; i<nt; i++){
		    final int tidx = i;
		    final List<fn1<Void, Integer>> cs = lClosures.get(i);
		    futs.add(es.submit(new Callable<Void>(){
			    public Void call() {
				for(fn1<Void, Integer> c: cs){
				    c.invoke(tidx);
				}
				return null;
			    }}));
		}
	    // All workers must finish before merging, so the per-thread maps are complete when read.
	    for(Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ){
		// Finish them all
		Future<Void> fut = iter.next();
		iter.remove();
		Void ignore = fut.get();
	    }
			
			// Folds every worker's aggregator and Diag into the single result.
			for (HashMap<Latency, Aggregator<MM_2R2W_B752>> a : aggrs) {
				addToAggr(ax, aggr, a);
			}
			for (Diag d : diags) {
				diag._addAll(d);
			}
			return aggrsToRes(aggr, diag);
	}
}
