/*
 * A pseudo-algorithm that lists combinations of bank count, word arrays and bit widths, builds
 * each candidate from A_CM_1R1W macro arrays, and keeps the best candidates per latency. Results
 * are memoized per AlgoContext in a cache whose loader applies any mode configuration before
 * generating. Generation uses a fresh thread pool in two phases. First, one task per accepted bank
 * count lists word and bit strides and returns closures without touching shared state. Then the
 * closures are dealt round-robin to nt workers, each writing only to its own aggregator,
 * diagnostics and worst-value slot, and these are merged once all workers finish.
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

final public class A_MM_8R20W1p_P507 extends AlgoBase<MM_8R20W1p_P507> {
	static private final Logger L = LoggerFactory.getLogger(A_MM_8R20W1p_P507.class);
	static private final boolean trace = L.isTraceEnabled();
	static private final boolean debug = L.isDebugEnabled();
	/**
	 * Keyed by the context passed to getMacros. It stays null on the bootstrap instance, so
	 * getMacros only works on instances built with an AlgoRunner.
	 */
	final private Cache<AlgoContext, RV<HashMap<Latency, List<MM_8R20W1p_P507>>>> mem;	//memoizer

	
	/* no algocontext constructor - only there for bootstrap purposes */
	public A_MM_8R20W1p_P507() {mem = null; A_CM_1R1W_INSTANCE = null;}
	
	public A_MM_8R20W1p_P507(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_8R20W1p_P507", false,
		    new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_8R20W1p_P507>>>>() {
					@Override
                    public RV<HashMap<Latency, List<MM_8R20W1p_P507>>> load(AlgoContext ax) {
						// Looks up a configuration by mode, algorithm and rdepth. A null result
						// means the context is used unchanged.
						final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								// A context the configuration rejects gives an empty map with
								// ALGO_CONFIG_FILTERED. This result is cached like any other, so
								// the same context is not checked again.
								return RV.of(new HashMap<Latency, List<MM_8R20W1p_P507>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							} else {
								// Only the local variable changes here, so the cache entry stays
								// keyed by the original context while generation uses the merged
								// one.
								ax = ac.mergedAlgoContext(ax);
							}
						}
						return genMacrosByStriding(ax);
		    	    }
		    	});
		// Resolved once here and reused by every closure, so the runner must be able to supply
		// A_CM_1R1W when this instance is built.
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}
	
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	@Override
	protected AlgoProps algoProps() {
		/* name, portcap, isPseudoAlgo, tags, deps, typeProps */
		final String name = "A_MM_8R20W1p_P507";
		final PortCapability pc = PortCapability.portCap("8R20W1p");
		final List<String> tags = Utils.arrList("PSEUDO");
		final List<String> deps = Utils.arrList("A_CM_1R1W");
		final List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("1R1W", new Roles("BASE"))
				);
		// isPseudoAlgo is true, and the only dependency is A_CM_1R1W, used in the BASE role for
		// type 1R1W.
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_8R20W1p_P507>>> getMacros(final AlgoContext ax) {
		/* check algoRunner.isAllowed(ax) before consulting cache */
		final Diag allowed = algoRunner.isAllowed(ax, this);
		// Checked before the cache so a disallowed context returns its reasons with an empty map
		// and is never stored.
		if (!allowed.hasNothing()) {return RV.<HashMap<Latency, List<MM_8R20W1p_P507>>> of(new HashMap<Latency, List<MM_8R20W1p_P507>>(), allowed);}	
		
		// getUnchecked builds and stores the result on the first request for a context. Exceptions
		// from the loader come out unchecked.
		return mem.getUnchecked(ax);
	}
	
	private RV<HashMap<Latency, List<MM_8R20W1p_P507>>> genMacrosByStriding(final AlgoContext ax) {
		// Each generation gets its own pool. nt is its thread count and sets the size of the
		// per-thread state lists.
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService	es = pair.first();	final int nt = pair.second();
		try {
			final RV<HashMap<Latency, List<MM_8R20W1p_P507>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch(Exception e) {
			// Checked exceptions, such as those from Future.get, are rethrown unchecked, and the
			// finally block shuts the pool down on both success and failure.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	private RV<HashMap<Latency, List<MM_8R20W1p_P507>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService es, final int nt)throws Exception {
		/* generate specific striding */
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		// With repeat at 1 the outer loop below runs exactly once.
		final int repeat = 1;
		// Computes the value that addToAggr uses to rank candidates.
		final Utils.fn1<Object, MM_8R20W1p_P507> propFn = ax.c.getPropFn((MM_8R20W1p_P507)null, true);
			
		final HashMap<Latency, Aggregator<MM_8R20W1p_P507>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		
		// Holds one aggregator map per worker, indexed by thread index, so phase-two closures
		// never share a map.
		final List<HashMap<Latency, Aggregator<MM_8R20W1p_P507>>> aggrs = Utils.newArrList(nt);
		for (int i=0;i<nt;i++) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_8R20W1p_P507>>());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i=0; i<nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		// Each worker's slot starts at propMaxVal and is passed to addToAggr together with the
		// thread index.
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i=0; i<nt; i++) {
			worstPropVals.add(ax.c.propMaxVal());
		}
		
		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
		
		for (int rep=0; rep<repeat; rep++)
		{
			final BankCountStrider n_s = new BankCountStrider(4, ax.bcl.max(0));
			// Lists candidate bank counts. Any count that ax.bcl rejects is skipped and recorded
			// as BCL_NEVER_SATISFIED.
			final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			diag._addAll(n_strides.diag());
			for (final BankCount n : n_strides.rv())
			{
				final NumBanks numBanks = new NumBanks(n); 
				if (!ax.bcl.accepts(numBanks)) {diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;}
				/* CONSTRAINT UPDATE GATE COUNT FUNCTION ON PROPFN UPDATE */
				final Double gateCount = ArithUtils.mult(1.3, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
				
		        // One task per accepted bank count. It only lists strides and builds closures, so
		        // phase one reads the context and writes nothing shared. gateCount depends only on
		        // n, b and f, so it is computed once here and captured.
		        futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
		            @Override
		            public RV<List<Utils.fn1<Void, Integer>>> call() {
		            	final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		            	Diag diag = Diag.NEW_EMPTY();
		            	/* cb */
		            	 final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, ax.bnkt);
		             	// Word-array strides depend on the bank count n, the words w and ax.bnkt.
		             	final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
		             	diag._addAll(ws_strides.diag());
		              	for (final WordsArray ws : ws_strides.rv())
		            	{
		            		// The largest entry of the word array is passed to each macro as wP.
		            		final Words wP = ws.max();
		             		// Bit width is b plus extra bits from the first mode enabled in the
		             		// order ECC, HEC, QEC, OEC, parity; otherwise it is b. Example: with
		             		// only parity and b = 32, the strider starts from 33.
		             		final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
		             		final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
		            		diag._addAll(bP_strides.diag());
		            		for (final Bits bP : bP_strides.rv())
		            		{
		            			// One closure per combination of bank count, word array and bit
		            			// width. It runs in phase two with the index of the worker that
		            			// runs it.
		            			closures.add(new Utils.fn1<Void, Integer>(){
		            				/* tidx: thread idx */
		            				@Override
		            				public Void invoke(final Integer tIdx) {
		            					final HashMap<Latency, Aggregator<MM_8R20W1p_P507>>  aggr = aggrs.get(tIdx); 
		            					final Diag diag = diags.get(tIdx);
		            					final Object worstPropVal = worstPropVals.get(tIdx);
		            					Object bPVTNow = ax.c.propZeroVal();
		            					String stride = "";
		            					if (debug) {stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString(); L.debug("Generating one stride for params: " + stride);}
		            					
		            					HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
		            					final int type1_n = 1;
		            					/* cb  END */
		            					
		            					if (type1_n != 0) {
		            						// Asks A_CM_1R1W for macro arrays for this f, ws and
		            						// bP, keyed by a list of latencies.
		            						final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1R1W_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_8R20W1p_P507.type1_roles));
		            						type1_s = rv.rv();
		            						
		            						/* remove suboptimal type1's right away, then prune further and compute propfn values */
		            						if (efopt) {
												// With efopt, weaker arrays are pruned against this
												// worker's worst value before any macro is built
												// from them.
												final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n); 
												type1_s = p1.first();
												bPVTNow = p1.second();
		            						}
		            						diag._addAll(rv.diag());
		            					} else {
		            						final List<MacroArray<MacroLike>> l = Utils.newArrList(1);
		            						l.add(null);
		            						type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), l);
		            					}				
		            					// When nothing is left, this combination adds no
		            					// candidates.
		            					if (type1_s.size() == 0) {
		            						if (trace) {L.trace("Constructed 0 new macros for stride " + stride);}
		            						return null;
		            					}
		            					if (trace) {L.trace("Constructed type1_s " + type1_s.size());}
		            					
		            					for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
		            						for (final MacroArray<MacroLike> type1 : type1_l) {
		            							// Every remaining macro array becomes one candidate.
		            							// addToAggr receives worstPropVals and tIdx so it
		            							// works only with this worker's slot.
		            							final MM_8R20W1p_P507 m = new MM_8R20W1p_P507(algoRunner, ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1, type1_n);
		            							AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
		            						}
		            					}
		            					return null;
		            				}
		            			});
			                }
		                }
		                return RV.of(closures, diag);
		            }
		        }));
			}
		}
		// Waits for every phase-one task in submission order. A task failure comes back as an
		// exception from get and leaves through the catch in the caller. After a task completes,
		// get returns the same result each time.
		final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
		while(iter.hasNext()) {
			final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove(); closures.addAll(fut.get().rv()); diag._addAll(fut.get().diag());
		}
		
		// Round-robin dealing: closure i goes to worker i % nt. Example: with nt = 3 and 7
		// closures the lists hold 3, 2 and 2.
		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i=0; i<nt; i++) {
			lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		}		
		for (final Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k++; k%=nt;
		}
		
		final List<Future<Void>> futs2 = Utils.newLinkedList();
		for (int i=0; i<nt; i++) {
			// Each worker has a fixed index, so all of its closures write to one slot and no two
			// workers share a slot.
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
	        futs2.add(es.submit(new Callable<Void>() {
	            @Override
	            public Void call() {
	            	for (final Utils.fn1<Void, Integer> c : cs) {
	            		c.invoke(tidx);
	            	}
	            	return null;
	            }
	        }));
		}
		// All workers must finish before merging, because the per-thread maps are still being
		// written until then.
		final Iterator<Future<Void>> iter1 = futs2.iterator();
		while(iter1.hasNext()) {
			final Future<Void> fut = iter1.next();
			iter1.remove(); fut.get();
		}
		
		// Merging runs on the calling thread only after every worker has finished, so the
		// per-thread maps are no longer changing.
		for (final HashMap<Latency, Aggregator<MM_8R20W1p_P507>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (final Diag d : diags) {diag._addAll(d);}
		
		return aggrsToRes(aggr, diag);
	}
}
