/*
 * Generates candidate MM_2RW_MT macros for a context by enumerating parameter strides and
 * combining five sub-macros drawn from the A_CM_1RW and A_CM_2R2W algorithms. getMacros checks
 * permission, then answers from a cache whose loader applies the mode's AlgoConfig and runs a
 * two-phase striding search on a fresh thread pool. In the first phase one task per bank count m
 * enumerates n, word layouts and widened bit widths, building one closure per combination. In the
 * second phase the closures are dealt round-robin to nt workers, each writing only to its own
 * aggregator, diag and worst-property slot, and these are merged at the end.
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
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.Words2DArrayStrider;
import com.lorravik.estimator.algo.common.WordsArray;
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

/**
 * Each macro combines five sub-macro kinds. Four come from A_CM_1RW: a 2D array over ws, arrays
 * over the column maxima and the row maxima, and a single macro over the largest cell. The fifth
 * is one A_CM_2R2W macro sized by the sum of the row maxima and p bits.
 */
@SuppressWarnings("unchecked")
public final class A_MM_2RW_MT extends AlgoBase<MM_2RW_MT> {

	/**
	 * Both flags are read once when the class loads, so changing the log level later does not
	 * switch the debug stride summaries or the trace messages on or off.
	 */
	private final static Logger LOG = LoggerFactory.getLogger(A_MM_2RW_MT.class);
	private final static boolean trace = LOG.isTraceEnabled();
	private final static boolean debug = LOG.isDebugEnabled();
	
	/**
	 * Memoizes generation results per AlgoContext; entries are filled by the loader set up in the
	 * AlgoRunner constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT>>>> mem;
	
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE, A_CM_2R2W_INSTANCE;
	
	/**
	 * Leaves the cache and both sub-algorithms null; getMacros reads mem, so macros can be
	 * generated only by instances built with an AlgoRunner.
	 */
	public A_MM_2RW_MT() {

		this.mem                = null;
		this.A_CM_1RW_INSTANCE  = null;
		this.A_CM_2R2W_INSTANCE = null;
	}
	
	public A_MM_2RW_MT(AlgoRunner algoRunner) {

		super(algoRunner);
		
		// The loader runs for each context key not yet cached; the key stays the context passed to
		// getMacros, not the merged one built below.
		this.mem = this.algoRunner.newCache("A_MM_2RW_MT", false, 
		                                    						new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT>>>> () {

			@Override
			@SuppressWarnings("synthetic-access")
			public RV<HashMap<Latency, List<MM_2RW_MT>>> load(AlgoContext ax) {

				// When no AlgoConfig exists for this mode, a and rdepth, the context is used
				// unchanged.
				final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				
				if (ac != null) {
					
					// A context the config rejects yields an empty map tagged
					// ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
					if (!ac.algoContextOk(ax)) {
						
						return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					}
					
					ax = ac.mergedAlgoContext(ax);
				}
				
				return genMacrosByStriding(ax);
			}
		});

		// Both are fetched by name and both appear in the deps list of algoProps.
		this.A_CM_1RW_INSTANCE		= algoRunner.getAlgoInstance("A_CM_1RW");
		this.A_CM_2R2W_INSTANCE		= algoRunner.getAlgoInstance("A_CM_2R2W");
	}

	@Override
	protected AlgoProps algoProps() {

		final String name          = "A_MM_2RW_MT";
		final PortCapability pc    = PortCapability.portCap("2RW");
		final List<String> tags    = Utils.arrList("MT");
		final List<String> deps    = Utils.arrList("A_CM_1RW", "A_CM_2R2W");
		// The five entries line up with the five sub-macro kinds combined in the closure: four 1RW
		// with the BASE role and one 2R2W.
		final List<TypeProps> typeProps =
				Utils.arrList(
						new TypeProps("1RW", new Roles("BASE")),
						new TypeProps("1RW", new Roles("BASE")),
						new TypeProps("1RW", new Roles("BASE")),
						new TypeProps("1RW", new Roles("BASE")),
						new TypeProps("2R2W", new Roles("UNDEFINED"))
				);
		
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_2RW_MT>>> getMacros(final AlgoContext ax) {

		// Permission is checked before the cache, so a refused context gets an empty map with the
		// refusal diag and is never stored.
		final Diag allowed = this.algoRunner.isAllowed(ax, this);
		
		if (!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);
		
		return this.mem.getUnchecked(ax);
	}
	
	private RV<HashMap<Latency, List<MM_2RW_MT>>> genMacrosByStriding(final AlgoContext ax) {
		
		final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt   = pair.second();
		
		try {
			
			final RV<HashMap<Latency, List<MM_2RW_MT>>> ret = genMacrosByStriding(ax, es, nt);
			
			return ret;
		}
		catch (Exception e) {
			
			// Guava rethrows unchecked exceptions as they are and wraps checked ones, such as the
			// ExecutionException from a failed worker, in a RuntimeException.
			throw Throwables.propagate(e);
		}
		finally {
			
			// Runs on success and on failure, so each generation's pool is shut down and not
			// reused.
			AlgoRunnerUtils.shutdownPool(es);
		}
		
	}
	
	private RV<HashMap<Latency, List<MM_2RW_MT>>> genMacrosByStriding(final AlgoContext ax, 
	                                                                  final ExecutorService es, 
	                                                        final int nt) throws Exception {
		
		final Frequency f = ax.f;  final Words w = ax.w;  final Bits b = ax.b;
		final boolean efopt = ax.efopt;
			
		final Utils.fn1<Object, MM_2RW_MT> propFn = ax.c.getPropFn((MM_2RW_MT) null, true);
				
		// Final merged aggregation; workers never touch it, they fill their own maps in aggrs.
		final HashMap<Latency, Aggregator<MM_2RW_MT>> aggr = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		
		// one aggregator, diag and worst property value per worker thread
		final List<HashMap<Latency, Aggregator<MM_2RW_MT>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i)
			aggrs.add(new HashMap<Latency, Aggregator<MM_2RW_MT>>());
		
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) diags.add(Diag.NEW_EMPTY());
		
		// Each thread's worst value starts at the property maximum; the slot is handed to
		// addToAggr and read by that thread's closures for efopt filtering.
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) worstPropVals.add(ax.c.propMaxVal());
		
		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		
		final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> futs = Utils.newLinkedList();
	
		// With the bound at 1, the pass loop body runs exactly once.
		final int upperBoundOfParam_t = 1;
		
		final Integer lowerBoundOfParam_m = 1;
		
		for (int pass = 0; pass < upperBoundOfParam_t; ++pass) {
					
		// m ranges from 1 up to the bank-count limit's first entry; n below uses the second entry.
		final BankCountStrider m_s = new BankCountStrider(lowerBoundOfParam_m, ax.bcl.max(0));
		final RV<List<BankCount>> m_strides = this.algoRunner.getStriderFactory().getAllStrides(m_s);
		
		diag._addAll(m_strides.diag());


		// One task per m; these tasks run concurrently and only build closures, while the
		// sub-macro queries themselves happen in phase two.
		for (BankCount m : m_strides.rv()) {
		
		// first phase: collect the work closures for each m in parallel
		futs.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>> () {

			@Override
			public RV<List<Utils.fn1<Void, Integer>>> call() {

				final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
				final Diag diag = Diag.NEW_EMPTY();
				
				final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(1));
				final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
				diag._addAll(n_strides.diag());
				
		for (BankCount n : n_strides.rv()) {
			
		final Bits p = AlgoUtils.MT_BITS(n);
		// The total bank count is the product, e.g. m=2 and n=4 give 8; a product the limit
		// rejects is skipped and noted as BCL_NEVER_SATISFIED.
		final NumBanks numBanks = new NumBanks(new BankCount[] { ArithUtils.mult(m, n) });
		
		if (!ax.bcl.accepts(numBanks)) {
			
			diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
			continue;
		}
		
		final Words2DArrayStrider ws_s = new Words2DArrayStrider(m, n, w, ax.bnkt);
		final RV<List<Words2DArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
		diag._addAll(ws_strides.diag());
		
		for (Words2DArray ws : ws_strides.rv()) {
			
			// Sizes for the sub-macros: wPP is the largest cell, wc and wr the per-column and
			// per-row maxima, and wPPP the sum of the row maxima, e.g. row maxima 64 and 32 give
			// 96 words for the 2R2W macro.
			final Words wPP = ws.max();
			final WordsArray wc = ws.cols_max();
			final WordsArray wr = ws.rows_max();
			final Words wPPP = wr.sum();
			
			// word width including the extra error-correction / parity bits
			final BitsStrider bP_s = new BitsStrider(ax.ecc.hasECC() ?
                                         ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                         : ax.ecc.hasHEC() ? 
                                           ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() 
                                           : ax.ecc.hasQEC() ? 
                                             ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() 
                                             : ax.ecc.hasOEC() ? 
                                               ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() 
                                             : ax.ecc.hasParity() ? 
                                               b.getValue() + 1 : b.getValue()
                                   );
			// Only the first matching mode widens b, checked in the order ECC, HEC, QEC, OEC, then
			// parity adding one bit; with none of them the strider starts from b itself.
			final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
			diag._addAll(bP_strides.diag());
							
			
			for (Bits bP : bP_strides.rv()) {


	// Captures this stride's parameters and defers all sub-macro queries until a worker invokes it
	// with its thread index.
	final Utils.fn1<Void, Integer> _closure = new Utils.fn1<Void, Integer>() {
		
		@Override
		public Void invoke(Integer tidx) {
			
		// Indexed by tidx, and each tidx is served by exactly one worker task, so these slots are
		// written without locking.
		final HashMap<Latency, Aggregator<MM_2RW_MT>> aggr = aggrs.get(tidx);
		final Diag diag = diags.get(tidx);
		Object worstPropVal = worstPropVals.get(tidx);
			
			// Starts at the property's zero value and is threaded through every efopt filter call,
			// each call receiving the value returned by the previous one.
			Object bPVTNow = ax.c.propZeroVal();
			String stride = "";
			if (debug) {
				
				stride = Utils.summaries(f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, 
				                                      numBanks).toString();
				LOG.debug("Generating one stride for params: " + stride);
			}
			
			// The count goes to the filter and to the macro constructor along with the sub-macro.
			final int type1_n = 1;
			HashMap<List<Latency>, List<Macro2DArray<MacroLike>>> type1_s = null;
			
			if (type1_n != 0) {
				
				RV<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>> rv = 
																			A_CM_1RW_INSTANCE.getMacro2DArrays(ax.assocFWB_A_CM(f, ws, bP, MM_2RW_MT.type1_roles));
				type1_s   = rv.rv();
				
			
				if (efopt) {
					Utils.Pair<HashMap<List<Latency>, List<Macro2DArray<MacroLike>>>, Object> pair =
						removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
					type1_s = pair.first();
					bPVTNow = pair.second();
				}
				
				diag._addAll(rv.diag());
			}
			else {

				// With a count of zero the kind would contribute one null entry under
				// Latency.ZERO, keeping the cross product below non-empty.
				final List<Macro2DArray<MacroLike>> list = Utils.newArrList(1);
				list.add(null);
				type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
			}
			
			
			// A kind left with no candidates, whether from the query or after efopt filtering,
			// means no macro can be built for this stride, so the closure returns before querying
			// the remaining kinds.
			if (type1_s.size() == 0) { 

				if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
				
				return null;
			}
			
			if (trace) LOG.trace("Constructed type1_s " + type1_s.size());
			
			final int type2_n = 1;
			HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
			
			if (type2_n != 0) {
				
				RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
																			A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wc, bP, MM_2RW_MT.type2_roles));
				type2_s   = rv.rv();
				
			
				if (efopt) {
					Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair =
						removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
					type2_s = pair.first();
					bPVTNow = pair.second();
				}
				
				diag._addAll(rv.diag());
			}
			else {

				final List<MacroArray<MacroLike>> list = Utils.newArrList(1);
				list.add(null);
				type2_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
			}
			
			
			if (type2_s.size() == 0) { 

				if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
				
				return null;
			}
			
			if (trace) LOG.trace("Constructed type2_s " + type2_s.size());
			
			final int type3_n = 1;
			HashMap<List<Latency>, List<MacroArray<MacroLike>>> type3_s = null;
			
			if (type3_n != 0) {
				
				RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = 
																			A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, wr, bP, MM_2RW_MT.type3_roles));
				type3_s   = rv.rv();
				
			
				if (efopt) {
					Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair =
						removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
					type3_s = pair.first();
					bPVTNow = pair.second();
				}
				
				diag._addAll(rv.diag());
			}
			else {

				final List<MacroArray<MacroLike>> list = Utils.newArrList(1);
				list.add(null);
				type3_s = Utils.hashMap(Arrays.asList(Latency.ZERO), list);
			}
			
			
			if (type3_s.size() == 0) { 

				if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
				
				return null;
			}
			
			if (trace) LOG.trace("Constructed type3_s " + type3_s.size());
			
			final int type4_n = !efopt ? 1 : 1;
			HashMap<Latency, List<MacroLike>> type4_s = null;
			
			if (type4_n != 0) {
				
				RV<HashMap<Latency, List<MacroLike>>> rv = 
																			A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPP, bP, MM_2RW_MT.type4_roles));
				type4_s   = rv.rv();
				
			
				if (efopt) {
					Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
						removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
					type4_s = pair.first();
					bPVTNow = pair.second();
				}
				
				diag._addAll(rv.diag());
			}
			else {

				final List<MacroLike> list = Utils.newArrList(1);
				list.add(null);
				type4_s = Utils.hashMap(Latency.ZERO, list);
			}
			
			
			if (type4_s.size() == 0) { 

				if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
				
				return null;
			}
			
			if (trace) LOG.trace("Constructed type4_s " + type4_s.size());
			
			final int type5_n = !efopt ? 1 : 1;
			HashMap<Latency, List<MacroLike>> type5_s = null;
			
			if (type5_n != 0) {
				
				RV<HashMap<Latency, List<MacroLike>>> rv = 
																			A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wPPP, p, MM_2RW_MT.type5_roles));
				type5_s   = rv.rv();
				
			
				if (efopt) {
					Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
						removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type5_s, type5_n);
					type5_s = pair.first();
					bPVTNow = pair.second();
				}
				
				diag._addAll(rv.diag());
			}
			else {

				final List<MacroLike> list = Utils.newArrList(1);
				list.add(null);
				type5_s = Utils.hashMap(Latency.ZERO, list);
			}
			
			
			if (type5_s.size() == 0) { 

				if (trace) LOG.trace("Constructed 0 new macros for stride " + stride);
				
				return null;
			}
			
			if (trace) LOG.trace("Constructed type5_s " + type5_s.size());
			
			// combine macros
			
			for (List<Macro2DArray<MacroLike>> type1_l : type1_s.values())
				for (Macro2DArray<MacroLike> type1 : type1_l) {
					
					for (List<MacroArray<MacroLike>> type2_l : type2_s.values())
						for (MacroArray<MacroLike> type2 : type2_l) {
							
							for (List<MacroArray<MacroLike>> type3_l : type3_s.values())
								for (MacroArray<MacroLike> type3 : type3_l) {
								
									for (List<MacroLike> type4_l : type4_s.values())
										for (MacroLike type4 : type4_l) {
											
											for (List<MacroLike> type5_l : type5_s.values())
												for (MacroLike type5 : type5_l) {
								
								// Runs once per element of the cross product of all five kinds
								// across all their latency groups, e.g. 2 × 3 × 1 × 2 × 1
								// candidates yield 12 macros for this stride.
								final MM_2RW_MT macro = new MM_2RW_MT(algoRunner, ax, f, w, b, m, n, ws, bP, wPP, wc, wr, wPPP, p, numBanks, type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n, type5, type5_n);
								
								// Adds into this thread's map and passes the whole worstPropVals
								// list with tidx, not the local worstPropVal read at the start.
								addToAggr(ax, aggr,	macro, propFn, worstPropVals, tidx);									
							}
						}
					}
				}
			}
			
			// The return value is unused; results leave only through the per-thread aggregators.
			return null;
		}
	};
		
				// One closure per combination of n, ws and bP for this m.
				closures.add(_closure);
			
			}
			
			}

			
			}
			// Returned with this task's own diag, which holds strider messages and skipped bank
			// counts.
			return RV.of(closures, diag);
			}
		}));
			
			}
		}
		
		// Futures are drained in submission order, so the closures keep the order of m; get blocks
		// until each task ends and rethrows its failure wrapped in an ExecutionException.
		final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = futs.iterator();
		while (iter.hasNext()) {
			
			final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			
			closures.addAll(fut.get().rv());
			// A second get on a completed future returns the same result without waiting.
			diag._addAll(fut.get().diag());
		}
		
		// second phase: distribute the closures round-robin over the worker threads
		final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		// Closure i goes to list i mod nt, e.g. 10 closures over nt=4 give lists of 3, 3, 2 and 2.
		int k = 0;
		for (int i = 0; i < nt; ++i)
			lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		
		for (Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		
		final List<Future<Void>> futs2 = Utils.newLinkedList(); 
		for (int i = 0; i < nt; ++i) {
			
			// The list index doubles as the thread index, tying this task to slot i of aggrs,
			// diags and worstPropVals.
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			
			futs2.add(es.submit(new Callable<Void>() {
				@Override
				public Void call() {
					for (Utils.fn1<Void, Integer> c : cs)
						c.invoke(tidx);
					
					return null;
				}
			}));
		}

		// Every worker must finish before merging, because the per-thread maps are read below
		// without synchronization; Future.get makes their writes visible to this thread.
		final Iterator<Future<Void>> iter1 = futs2.iterator();
		while (iter1.hasNext()) {
			
			final Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}
		
		// Folds each thread's aggregator into the final one.
		for (HashMap<Latency, Aggregator<MM_2RW_MT>> a : aggrs)
			addToAggr(ax, aggr, a);
		
		for (Diag d : diags)
			diag._addAll(d);
		
		// Builds the latency-keyed result from the merged aggregation and all collected diags.
		return aggrsToRes(aggr, diag);
	}

}
