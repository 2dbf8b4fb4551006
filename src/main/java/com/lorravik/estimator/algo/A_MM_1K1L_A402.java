/*
 * Builds the candidate list for one composite memory macro type, MM_1K1L_A402, grouped by latency,
 * by combining eight sub-macros fetched from the A_CM_1R1W and A_CM_2R2W algorithms. A request
 * first passes the runner's permission check in getMacros, then goes to a per-context cache whose
 * loader applies any mode configuration and runs the striding generator. The generator enumerates
 * bank counts and submits one task per count; each task returns a closure. The closures are then
 * dealt round-robin to per-thread slots and run on the same pool. Each slot owns its own
 * aggregator map, diagnostics and worst-property value, and these are merged into one result only
 * after every task has finished.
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

public final class A_MM_1K1L_A402 extends AlgoBase<MM_1K1L_A402> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1K1L_A402.class);
	/**
	 * Both flags are read once when the class loads, so a logger level changed later at run time
	 * does not switch tracing or debug output here.
	 */
	private final static boolean trace = L.isTraceEnabled();
	private final static boolean debug = L.isDebugEnabled();
	
	/**
	 * Leaves the cache and both sub-algorithm references null; only the AlgoRunner constructor
	 * makes an instance that can generate macros.
	 */
	public A_MM_1K1L_A402() {
		this.mem = null;
		this.A_CM_1R1W_INSTANCE = null;
		this.A_CM_2R2W_INSTANCE = null;
	}
	
	/**
	 * Supplies the 1R1W component macros, used for six of the eight types in each combination:
	 * types 1 to 4, 7 and 8.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	/**
	 * Supplies the 2R2W component macros, used for types 5 and 6.
	 */
	private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
	
	/**
	 * Keyed by the full algorithm context, so an equal context reuses the generated latency map
	 * and diagnostics instead of re-running the whole multithreaded generation.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1K1L_A402>>>> mem;
	public A_MM_1K1L_A402(final AlgoRunner ar) {
		super(ar);
		this.mem = algoRunner.newCache("A_MM_1K1L_A402", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1K1L_A402>>>>(){
			@Override
			public RV<HashMap<Latency, List<MM_1K1L_A402>>> load(AlgoContext ax) {
				// Looks up an optional mode-specific configuration for this context's mode, a and
				// rdepth; null means none applies and the context is used as given.
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
				if(ac != null) {
					// A configuration that rejects the context yields an empty map with a filter
					// diagnostic, and this empty result is cached like any other.
					if(!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					// The merged context replaces ax, so generation below sees the configuration's
					// overrides rather than the caller's raw values.
					ax = ac.mergedAlgoContext(ax);
				}
				
				return genMacrosByStriding(ax);
			}
			
		});
		
		// Resolved by name after the cache is built; the names are the same two listed as deps in
		// algoProps.
		this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
		this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
	}
	
	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1K1L_A402";
		PortCapability pc = PortCapability.portCap("1K1L");
		boolean isConcrete = true;
		List<String> tags = Utils.arrList("MT");
		List<String> deps = Utils.arrList("A_CM_1R1W", "A_CM_2R2W");
		// Eight entries, one per component type, following by position the types fetched in the
		// closure. Types 1 to 4, 7 and 8 are 1R1W and types 5 and 6 are 2R2W. Types 1, 2 and 8
		// take the BASE role and the rest take SPARE.
		List<TypeProps> typeProps = Utils.arrList(
			new TypeProps("1R1W", new Roles("BASE")),
			new TypeProps("1R1W", new Roles("BASE")),
			new TypeProps("1R1W", new Roles("SPARE")),
			new TypeProps("1R1W", new Roles("SPARE")),
			new TypeProps("2R2W", new Roles("SPARE")),
			new TypeProps("2R2W", new Roles("SPARE")),
			new TypeProps("1R1W", new Roles("SPARE")),
			new TypeProps("1R1W", new Roles("BASE"))
		);
		
		return new AlgoProps(name, pc, isConcrete, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1K1L_A402>>> getMacros(final AlgoContext ax) {
		// A non-empty Diag from the runner means the request is refused. The caller gets an empty
		// map carrying the reasons, and neither the cache nor the generator is touched.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing()) return RV.of(new HashMap<>(), allowed);
		else return mem.getUnchecked(ax);
	}

	
	/**
	 * Owns the pool's lifetime: a new pool is created for each generation run, and the finally
	 * block shuts it down whether generation returns or throws.
	 */
	private RV<HashMap<Latency, List<MM_1K1L_A402>>> genMacrosByStriding(final AlgoContext ax) {
		// nt, the thread count returned with the pool, also fixes how many per-thread slots and
		// closure buckets the generator creates.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		
		try {
			RV<HashMap<Latency, List<MM_1K1L_A402>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch(Exception e) {
			// Checked exceptions from the futures, such as ExecutionException or
			// InterruptedException, are rethrown wrapped in an unchecked exception so the cache
			// loader can pass them on.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}
	
	
	/**
	 * Runs in two phases on the same pool. First, one task per accepted bank count builds a
	 * closure; then the closures are executed by nt tasks, each bound to one slot index. Results
	 * flow from the slot aggregators into the merged aggregator and then to aggrsToRes.
	 */
	private RV<HashMap<Latency, List<MM_1K1L_A402>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, int nt) 
			throws Exception {
	
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		// The null cast only gives the call a static type; propFn is passed on to addToAggr for
		// every macro built.
		final Utils.fn1<Object, MM_1K1L_A402> propFn = ax.c.getPropFn((MM_1K1L_A402)null, true);
		
		/*------ Construct and initialize all the things you will use in the multithreading flow ------*/
		HashMap<Latency, Aggregator<MM_1K1L_A402>> aggr = Utils.newHashMap();
		// Collects diagnostics raised on the calling thread, from the bank-count strides and the
		// closure-building tasks; per-thread diagnostics are added at the end.
		Diag diag = Diag.NEW_EMPTY();
		
		// Set up the several thread-local data structures to be aggregated later
		final List<HashMap<Latency, Aggregator<MM_1K1L_A402>>> aggrs = Utils.newArrList(nt);
		// One aggregator map per thread index. A slot is only written by the single task given
		// that index, so the maps need no locking.
		for (int i = 0; i < nt; i++) aggrs.add(new HashMap<Latency, Aggregator<MM_1K1L_A402>>());
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) diags.add(Diag.NEW_EMPTY());
		final List<Object> worstPropVals = Utils.newArrList(nt);  // used for efopt with different values per-thread
		// Each slot's worst value starts at the property maximum and is passed, with the slot
		// index, to addToAggr and to the pruning calls.
		for (int i = 0; i < nt; i++) worstPropVals.add(ax.c.propMaxVal());
		
		/*------ Start orchestrating the tasks to execute the algorithm ------*/
		
		// Calculate the set of FWB constructor closures for this macro
		final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> tasks = Utils.newLinkedList();
  	for(int rep = 0; rep < 1; rep++) {
    	
			
			// Derived sizes shared by every stride. For example, if lg(w) is 10, then y is 10
			// bits, l is 10 × 4 = 40 bits and s is 11 bits, while yP and bP add the ECC bits of y
			// and b to those widths.
			final Words q = AlgoUtils.words(1);
			final Words qP = AlgoUtils.words(128);
			final Bits y = AlgoUtils.bits(AlgoUtils.lg(w));
			final Bits yP = ArithUtils.add(y, AlgoUtils.ECC_BITS(y));
			final Bits bP = ArithUtils.add(b,AlgoUtils.ECC_BITS(b));
			final Bits p = AlgoUtils.bits(4);
			final Bits r = AlgoUtils.bits(AlgoUtils.lg(p));
			final Bits l = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.bits(AlgoUtils.lg(w)), p));
			final Bits s = AlgoUtils.bits(ArithUtils.add(AlgoUtils.lg(w), 1));
			
			// Determine the sets of legal values for n_s and n
			BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), Integer.valueOf(1));
			// The strider factory expands this strider into the bank counts to try; its
			// diagnostics are kept even if no count survives.
			RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
			
			diag._addAll(n_strides.diag());
			
			for(final BankCount n : n_strides.rv()) {
				final NumBanks numBanks = new NumBanks(new BankCount[]{n});
				// A bank count that the constraint rejects is recorded as BCL_NEVER_SATISFIED and
				// gets no task, so no macro is built for it.
				if(!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}
				
				// Gate estimate, linear in n and b with n·b and b·f cross terms, scaled by 2.4.
				// For example, with n = 1, b = 32 and f = 1000: 1535.1794 + 36.50803 + 1943.0758 +
				// 39.0374 + 1968.8508 = 5522.6515, and times 2.4 that gives about 13254.36.
				final Double gateCount = ArithUtils.mult(Double.valueOf(2.4),(ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794), ArithUtils.mult(Double.valueOf(36.50803),  AlgoUtils.D(n))), ArithUtils.mult(Double.valueOf(60.721119),   AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992),    AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589),  AlgoUtils.D(b)), AlgoUtils.D(f)))));
				
				// The task does not build macros itself. It only wraps the stride's values in one
				// closure, which runs later with a slot index chosen in the second phase.
				tasks.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>(){
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
						Diag diag = Diag.NEW_EMPTY();

				    closures.add(new Utils.fn1<Void,Integer>(){

							@Override
							public Void invoke(final Integer tidx) {

								// Create thread-local objects for later aggregation
								HashMap<Latency, Aggregator<MM_1K1L_A402>> aggr = aggrs.get(tidx);
								// Slot-local state is fetched by tidx, so every macro built here
								// lands in that slot's aggregator and diagnostics.
								Diag diag = diags.get(tidx);
								
								// Create a generic reference for this worst value
								Object worstPropVal = worstPropVals.get(tidx); ;
								// Starts at the property's zero and is threaded through every
								// pruning call below, so each type's pruning sees the value left
								// by the types before it.
								Object bPVTNow = ax.c.propZeroVal();
								
								// The summary text is only built when debug is on; otherwise the
								// trace messages below print an empty stride.
								String stride = ""; // Don't generate this unless you need it!
								if(debug) {
								stride = Utils.summaries(f,w,b,
			            n,y,yP,bP,
			            p,r,l,s,
			            q,qP, numBanks, gateCount).toString();
								L.debug("Generating one stride for params: " + stride);
								}
								
								// Calculate the type1 closure for this macro
								final int type1_n = 1;
			          
			          HashMap<Latency, List<MacroLike>> type1_s = null;
			          if(type1_n != 0) {
			          	// Type 1 asks the 1R1W algorithm for macros of w words and y bits, with
			          	// the roles held on MM_1K1L_A402.
			          	RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, y, MM_1K1L_A402.type1_roles));
			          	type1_s = rv.rv();
			          	// With efopt set, the fetched map is pruned against the slot's worst value
			          	// and the running value, and the pruned map replaces the fetched one.
			          	if(efopt) {
			          		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
			          		type1_s = p1.first();
			          		bPVTNow = p1.second();
			          	}
			          	diag._addAll(rv.diag());
			          } else {
			          	List<MacroLike> list = Utils.newArrList(1); list.add(null);
			            type1_s = Utils.hashMap(Latency.ZERO, list);
			          }

			          // An empty set for any type means no combination can exist, so the closure
			          // returns without adding anything for this bank count and the later types
			          // are never fetched.
			          if(type1_s.size() == 0) {
			            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
			            return null;
			          } else if(trace) {
			            L.trace("Constructed type1_s " + type1_s.size() );
			          }
 			          // Calculate the type2 closure for this macro
								final int type2_n = 1;
			          
			          HashMap<Latency, List<MacroLike>> type2_s = null;
			          if(type2_n != 0) {
			          	// Type 2 uses the data width b, not y.
			          	RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, b, MM_1K1L_A402.type2_roles)); //assumes f, w, b
			          	type2_s = rv.rv();
			          	if(efopt) {
			          		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
			          		type2_s = p1.first();
			          		bPVTNow = p1.second();
			          	}
			          	diag._addAll(rv.diag());
			          } else {
			          	List<MacroLike> list = Utils.newArrList(1); list.add(null);
			            type2_s = Utils.hashMap(Latency.ZERO, list);
			          }

			          if(type2_s.size() == 0) {
			            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
			            return null;
			          } else if(trace) {
			            L.trace("Constructed type2_s " + type2_s.size() );
			          }
 			          // Calculate the type3 closure for this macro
								final int type3_n = 1;
			          
			          HashMap<Latency, List<MacroLike>> type3_s = null;
			          if(type3_n != 0) {
			          	// Types 3 and 4 make the same request for qP words of r bits and differ
			          	// only in the roles passed.
			          	RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, qP, r, MM_1K1L_A402.type3_roles));
			          	type3_s = rv.rv();
			          	if(efopt) {
			          		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
			          		type3_s = p1.first();
			          		bPVTNow = p1.second();
			          	}
			          	diag._addAll(rv.diag());
			          } else {
			          	List<MacroLike> list = Utils.newArrList(1); list.add(null);
			            type3_s = Utils.hashMap(Latency.ZERO, list);
			          }

			          if(type3_s.size() == 0) {
			            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
			            return null;
			          } else if(trace) {
			            L.trace("Constructed type3_s " + type3_s.size() );
			          }
 			          // Calculate the type4 closure for this macro
								final int type4_n = 1;
			          
			          HashMap<Latency, List<MacroLike>> type4_s = null;
			          if(type4_n != 0) {
			          	RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, qP, r, MM_1K1L_A402.type4_roles));
			          	type4_s = rv.rv();
			          	if(efopt) {
			          		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
			          		type4_s = p1.first();
			          		bPVTNow = p1.second();
			          	}
			          	diag._addAll(rv.diag());
			          } else {
			          	List<MacroLike> list = Utils.newArrList(1); list.add(null);
			            type4_s = Utils.hashMap(Latency.ZERO, list);
			          }

			          if(type4_s.size() == 0) {
			            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
			            return null;
			          } else if(trace) {
			            L.trace("Constructed type4_s " + type4_s.size() );
			          }
 			          // Calculate the type5 closure for this macro
								final int type5_n = 1;
			          
			          HashMap<Latency, List<MacroLike>> type5_s = null;
			          if(type5_n != 0) {
			          	// Type 5 is the first 2R2W request, for qP words of s bits.
			          	RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, qP, s, MM_1K1L_A402.type5_roles));
			          	type5_s = rv.rv();
			          	if(efopt) {
			          		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type5_s, type5_n);
			          		type5_s = p1.first();
			          		bPVTNow = p1.second();
			          	}
			          	diag._addAll(rv.diag());
			          } else {
			          	List<MacroLike> list = Utils.newArrList(1); list.add(null);
			            type5_s = Utils.hashMap(Latency.ZERO, list);
			          }

			          if(type5_s.size() == 0) {
			            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
			            return null;
			          } else if(trace) {
			            L.trace("Constructed type5_s " + type5_s.size() );
			          }
 			          // Calculate the type6 closure for this macro
								final int type6_n = 1;
			          
			          HashMap<Latency, List<MacroLike>> type6_s = null;
			          if(type6_n != 0) {
			          	// Type 6 uses the 2R2W algorithm and type 7 the 1R1W one, both for qP
			          	// words of l bits.
			          	RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, qP, l, MM_1K1L_A402.type6_roles));
			          	type6_s = rv.rv();
			          	if(efopt) {
			          		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type6_s, type6_n);
			          		type6_s = p1.first();
			          		bPVTNow = p1.second();
			          	}
			          	diag._addAll(rv.diag());
			          } else {
			          	List<MacroLike> list = Utils.newArrList(1); list.add(null);
			            type6_s = Utils.hashMap(Latency.ZERO, list);
			          }

			          if(type6_s.size() == 0) {
			            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
			            return null;
			          } else if(trace) {
			            L.trace("Constructed type6_s " + type6_s.size() );
			          }
 			          // Calculate the type7 closure for this macro
								final int type7_n = 1;
			          
			          HashMap<Latency, List<MacroLike>> type7_s = null;
			          if(type7_n != 0) {
			          	RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, qP, l, MM_1K1L_A402.type7_roles));
			          	type7_s = rv.rv();
			          	if(efopt) {
			          		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type7_s, type7_n);
			          		type7_s = p1.first();
			          		bPVTNow = p1.second();
			          	}
			          	diag._addAll(rv.diag());
			          } else {
			          	List<MacroLike> list = Utils.newArrList(1); list.add(null);
			            type7_s = Utils.hashMap(Latency.ZERO, list);
			          }

			          if(type7_s.size() == 0) {
			            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
			            return null;
			          } else if(trace) {
			            L.trace("Constructed type7_s " + type7_s.size() );
			          }
 			          // Calculate the type8 closure for this macro
								final int type8_n = 1;
			          
			          HashMap<Latency, List<MacroLike>> type8_s = null;
			          if(type8_n != 0) {
			          	// Type 8 repeats type 1's size request, w words of y bits, with its own
			          	// roles.
			          	RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, y, MM_1K1L_A402.type8_roles)); //assumes f, w, y
			          	type8_s = rv.rv();
			          	if(efopt) {
			          		Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type8_s, type8_n);
			          		type8_s = p1.first();
			          		bPVTNow = p1.second();
			          	}
			          	diag._addAll(rv.diag());
			          } else {
			          	List<MacroLike> list = Utils.newArrList(1); list.add(null);
			            type8_s = Utils.hashMap(Latency.ZERO, list);
			          }

			          if(type8_s.size() == 0) {
			            if(trace) L.trace("Constructed 0 new macros for stride " + stride);
			            return null;
			          } else if(trace) {
			            L.trace("Constructed type8_s " + type8_s.size() );
			          }
 		        // With all types constructed, now construct Cartesian product of all sub-macros
							for(List<MacroLike> type1_l : type1_s.values()) {
							// Every pairing across all latency buckets of all eight types yields
							// one macro, so the count built is the product of the eight set sizes;
							// with two candidates per type that is 2^8 = 256 macros for one bank
							// count.
							for(MacroLike type1 : type1_l) {
		            for(List<MacroLike> type2_l : type2_s.values()) {
							for(MacroLike type2 : type2_l) {
		            for(List<MacroLike> type3_l : type3_s.values()) {
							for(MacroLike type3 : type3_l) {
		            for(List<MacroLike> type4_l : type4_s.values()) {
							for(MacroLike type4 : type4_l) {
		            for(List<MacroLike> type5_l : type5_s.values()) {
							for(MacroLike type5 : type5_l) {
		            for(List<MacroLike> type6_l : type6_s.values()) {
							for(MacroLike type6 : type6_l) {
		            for(List<MacroLike> type7_l : type7_s.values()) {
							for(MacroLike type7 : type7_l) {
		            for(List<MacroLike> type8_l : type8_s.values()) {
							for(MacroLike type8 : type8_l) {

	    							// Create the new macro from this state and add to aggregator
MM_1K1L_A402 m =									new MM_1K1L_A402(algoRunner, ax,
										f, w, b, n, y, 
 										yP, bP, p, r, 
 										l, s, q, qP, 
 										numBanks, gateCount, type1, type1_n, type2, type2_n, 
 										type3, type3_n, type4, type4_n, type5, type5_n, 
 										type6, type6_n, type7, type7_n, type8, type8_n
								);

								// Adds only to this slot's aggregator; worstPropVals and tidx are
								// passed so the helper can reach this slot's worst value.
								AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
	          	
		              }
		            }
		            }
		            }
		            }
		            }
		            }
		            }
		            }
		            }
		            }
		            }
		            }
		            }
		            }
		            }

						return null;
						
							}
				    });

						// Returns a list holding exactly one closure, plus the task's own
						// diagnostics, which stay empty because the closure has not run yet.
						return RV.of(closures, diag);
					}
			  }));
			}
    }
    
  	// Wait for asynchronous tasks to complete and aggregate their results
  	for(Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = tasks.iterator(); iter.hasNext(); ) {
  		// Each get blocks until that task finishes, and a task failure surfaces here as an
  		// ExecutionException. Removing the future right away keeps the list from holding finished
  		// tasks.
  		Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
  		iter.remove();
  		closures.addAll(fut.get().rv());
  		// A second get on a completed future returns the same result without waiting.
  		diag._addAll(fut.get().diag());
  	}
		
  	/*------ Now equally split up the closures and execute them on the thread-pool ------*/
		
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
		// Round-robin split: with five closures and nt = 2, bucket 0 gets closures 0, 2 and 4 and
		// bucket 1 gets 1 and 3, so bucket sizes differ by at most one.
		int k = 0;
		for(int i = 0; i < nt; i++) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
		for(Utils.fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k+1) % nt;
		}

		List<Future<Void>> futs = Utils.newLinkedList();
		for(int i = 0; i < nt; i++) {
			// The bucket index doubles as the slot index, so exactly one task uses each slot's
			// aggregator, diagnostics and worst value.
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(tidx);
			futs.add(es.submit(new Callable<Void>(){

				@Override
				public Void call() {
					// Closures in a bucket run one after another on the same thread, sharing that
					// slot's state in order.
					for(Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
					return null;
				}
				
			}));
		}
		
		// Waits for all nt tasks before merging; merging earlier would read slot maps that are
		// still being filled.
		for(Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
			Future<Void> fut = iter.next();
			iter.remove();
			fut.get();
		}
		
			/*------ Finally do final aggregation on all the thread-local data structures ------*/
		
		for(HashMap<Latency, Aggregator<MM_1K1L_A402>> a : aggrs) addToAggr(ax, aggr, a);
		for(Diag d : diags) diag._addAll(d);
		return aggrsToRes(aggr, diag);
	}

}
