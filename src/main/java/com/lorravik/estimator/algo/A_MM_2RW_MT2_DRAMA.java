/*
 * Generates candidate 2RW memory macros for an algorithm context. It enumerates bank counts m, n
 * and r and a bit width bP, fetches sub-macros from three dependent algorithms, and combines every
 * mix of them into results grouped by latency. Results are cached per context. Generation runs in
 * two parallel phases on a fresh thread pool. First, one task per m builds closures. Then the
 * closures are dealt round-robin to nt workers, each with its own aggregator, Diag and
 * worst-property slot. The slots are merged once all workers finish.
 */
package com.lorravik.estimator.algo;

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
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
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

public final class A_MM_2RW_MT2_DRAMA extends
		AlgoBase<MM_2RW_MT2_DRAMA>
{
	/**
	 * Both flags are read once when the class loads, so later logger level changes are not seen by
	 * the guards below.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(A_MM_2RW_MT2_DRAMA.class);
	private static final boolean trace = LOG.isTraceEnabled();
	private static final boolean debug = LOG.isDebugEnabled();
	/**
	 * Holds one generated result per AlgoContext, filled by the loader built in the AlgoRunner
	 * constructor.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_2RW_MT2_DRAMA>>>> mem;
	
	private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
	
	/**
	 * Leaves the cache and the dependency instances null; only the AlgoRunner constructor sets
	 * them up.
	 */
	public A_MM_2RW_MT2_DRAMA() {
		mem = null;
		A_CM_1RW2p_INSTANCE = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_1R1W_INSTANCE = null;
	}
	public A_MM_2RW_MT2_DRAMA(AlgoRunner algoRunner) {
		super(algoRunner);
		// On a cache miss, the loader looks up the mode config. If that config rejects the
		// context, it caches an empty map with ALGO_CONFIG_FILTERED instead of generating.
		// Otherwise it generates with the merged context.
		mem = this.algoRunner.newCache(this.getClass().getSimpleName(),
				false, 
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA>>>>()
				{
					public RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA>>> load(AlgoContext ax)
					{
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				}
			);
		// These three names match the deps list in algoProps and supply the type1, type2 and type3
		// sub-macros.
		A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");;
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
	}
	/**
	 * Declares 2RW port capability and the three dependencies; 1RW2p has the BASE role and the
	 * other two have UNDEFINED.
	 */
	@Override
	protected AlgoProps algoProps() {
		String name = this.getClass().getSimpleName();
		PortCapability pc = PortCapability.portCap("2RW");
		boolean isConcrete = true;
		List<String> tags = Utils.arrList("MT", "PSEUDO");
		List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_1R1W");
		List<TypeProps> typeProps = Utils.arrList(new TypeProps("1RW2p", new Roles("BASE")), new TypeProps("1RW", new Roles("UNDEFINED")), new TypeProps("1R1W", new Roles("UNDEFINED")));
		return new AlgoProps(name, pc, isConcrete, tags, deps, typeProps);
	}
	
	/**
	 * The permission check runs before the cache, so a denied request returns its Diag without
	 * being stored. Loader failures reach callers through getUnchecked as unchecked exceptions.
	 */
	@Override
	public RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA>>> getMacros(
			AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}
	
	/**
	 * A new pool is made for each cache miss and shut down in finally, even when generation
	 * throws. Checked exceptions are rethrown unchecked through Throwables.propagate.
	 */
	private RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA>>> genMacrosByStriding(AlgoContext ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		
		try {
			
			RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA>>> ret =
				genMacrosByStriding(ax, es, nt);
			return ret;
		
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
		
	}
	
	private RV<HashMap<Latency, List<MM_2RW_MT2_DRAMA>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
		Frequency f = ax.f;
		Words w = ax.w;
		Bits b = ax.b;
		boolean efOpt = ax.efopt;
		fn1<Object, MM_2RW_MT2_DRAMA> propFn = ax.c.getPropFn((MM_2RW_MT2_DRAMA)null, true);
		HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		
		// The per-thread slots are indexed by worker index, so in phase two each aggregator, Diag
		// and worst value is touched by only one task.
		List<HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA>>>
			aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<>());
		}
		List<Diag>
			diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}
		List<Object>
			worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; i++) {
			// Each worker's worst property value starts at propMaxVal.
			worstPropVals.add(ax.c.propMaxVal());
		}

		
		List<fn1<Void, Integer>> closures = Utils.newArrList();
		
		List<Future<RV<List<fn1<Void, Integer>>>>> futs =
				Utils.newLinkedList();
		// The loop runs a single pass, pass 0.
		for (int pass = 0; pass < 1; pass++) {
			
			// Only the type1 sub-macros are requested at this doubled frequency.
			Frequency fP = ArithUtils.mult(f, 2);
			// m is strided between 2 and one more than ax.bcl.max(0); wP is w taken over m-1 by
			// ArithUtils.ceil.
			BankCountStrider m_s = new BankCountStrider(2, ArithUtils.add(ax.bcl.max(0), 1));
			RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
			diag._addAll(m_strides.diag());
			for (BankCount m: m_strides.rv()) {
				
				Words wP = ArithUtils.ceil(w, ArithUtils.sub(m, 1));
				
				// Each phase-one task only builds closures and returns them with its own Diag; no
				// macros are generated here.
				futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() { public RV<List<fn1<Void, Integer>>> call() {
				
				List<fn1<Void, Integer>> closures = Utils.newArrList();
				Diag diag = Diag.NEW_EMPTY();
				
					BankCountStrider n_s = new BankCountStrider(2, ArithUtils.add(ax.bcl.max(1), 1));
					RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
					diag._addAll(n_strides.diag());
					for (BankCount n: n_strides.rv()) {
						
						Words wPP = ArithUtils.ceil(wP, ArithUtils.sub(n, 1));
						Words wPPPP = ArithUtils.mult(wPP, ArithUtils.sub(m, 1));
						Bits p = AlgoUtils.MT_BITS(ArithUtils.sub(n, 1));
						// The bank count is (m-1)*(n-1); for example, m=3 and n=5 give 2*4 = 8.
						NumBanks numBanks = new NumBanks(ArithUtils.mult(ArithUtils.sub(m, 1), ArithUtils.sub(n, 1)));
						
						// A count the limit rejects skips this n and records BCL_NEVER_SATISFIED.
						if (!ax.bcl.accepts(numBanks)) {
							diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
							continue;
						}
						
						// r is strided from 0 to min(n-1, 2), and nP = n - r scales wPP into wPPP,
						// the type1 word count.
						BankCountStrider r_s = new BankCountStrider(0, ArithUtils.min(ArithUtils.sub(n, 1), 2));
						RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);
						diag._addAll(r_strides.diag());
						for (BankCount r: r_strides.rv()) {
							
							BankCount nP = ArithUtils.sub(n, r);
							Words wPPP = ArithUtils.mult(wPP, nP);
	
							// The starting width adds check bits for the first mode that is set,
							// tested in the order ECC, HEC, QEC, OEC, then parity as one extra
							// bit.
							BitsStrider bP_s = new BitsStrider(
									ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : 
									ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : 
									ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
									ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
									ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());
							RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
							diag._addAll(bP_strides.diag());
							for (Bits bP: bP_strides.rv()) {
								
								// Each closure captures one (m, n, r, bP) combination and runs in
								// phase two; its Integer argument selects the worker slot.
								closures.add(new fn1<Void, Integer>()
								{
									public Void invoke(Integer threadIdx) {

										HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA>> aggr = aggrs.get(threadIdx);
										Diag diag = diags.get(threadIdx);
										Object worstPropVal = worstPropVals.get(threadIdx);
										// When efOpt is set, bPVTNow carries the best property
										// value across the type1, type2 and type3 filtering steps.
										Object bPVTNow = ax.c.propZeroVal();
										
										
										String stride = "";
										if (debug) {
											stride = 
													Utils.summaries(
															f, w, b,
															m, n, r,
															bP, fP, wP, nP, wPP, wPPP, wPPPP, 
															p, 
															numBanks).toString();
											LOG.debug("Generating one stride for params: " + stride);
										}
										

										int type1_n = m.intValue();
										HashMap<Latency, List<MacroLike>> type1_s = null;
										// A zero count gives a single null entry under
										// Latency.ZERO, so the cross product below still iterates
										// once for this type.
										if (type1_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE
													.getMacros(ax.assocFWB_A_CM(fP, wPPP, bP, nP, MM_2RW_MT2_DRAMA.type1_roles));
											type1_s = rv.rv();
											if (efOpt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p;
												p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
												type1_s = p.first();
												bPVTNow = p.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type1_s = Utils.hashMap(Latency.ZERO, list);
										}
										// If no type1 sub-macro is left, no macro can be built for
										// this stride, so it returns before the type2 and type3
										// lookups.
										if (type1_s.size() == 0) {
											if (trace)
												LOG.trace(
														"Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if (trace)
												LOG.trace("Constructed type1_s " + type1_s.size());
										}
										
										// type2_n is m*r, so r=0 gives 0 and the null placeholder
										// is used; m=3 with r=2 gives 6.
										int type2_n = m.intValue() * r.intValue();
										HashMap<Latency, List<MacroLike>> type2_s = null;
										if (type2_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wPP, bP, MM_2RW_MT2_DRAMA.type2_roles));
											type2_s = rv.rv();
											if (efOpt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p;
												p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
												type2_s = p.first();
												bPVTNow = p.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type2_s = Utils.hashMap(Latency.ZERO, list);
										}
										if (type2_s.size() == 0) {
											if (trace)
												LOG.trace(
														"Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if (trace)
												LOG.trace("Constructed type2_s " + type2_s.size());
										}
										
										// Fixed at 2, so the type3 lookup always runs, at base
										// frequency with wPPPP words and p bits.
										int type3_n = 2;
										HashMap<Latency, List<MacroLike>> type3_s = null;
										if (type3_n != 0) {
											RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE
													.getMacros(ax.assocFWB_A_CM(f, wPPPP, p, MM_2RW_MT2_DRAMA.type3_roles));
											type3_s = rv.rv();
											if (efOpt) {
												Pair<HashMap<Latency, List<MacroLike>>, Object> p;
												p = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
												type3_s = p.first();
												bPVTNow = p.second();
											}
											diag._addAll(rv.diag());
										} else {
											List<MacroLike> list = Utils.newArrList(1);
											list.add(null);
											type3_s = Utils.hashMap(Latency.ZERO, list);
										}
										if (type3_s.size() == 0) {
											if (trace)
												LOG.trace(
														"Constructed 0 new macros for stride " + stride);
											return null;
										} else {
											if (trace)
												LOG.trace("Constructed type3_s " + type3_s.size());
										}
										
										// Builds one macro per combination across all latencies;
										// the count is the product of the three entry totals, so
										// each extra entry multiplies the work.
										for (List<MacroLike> type1_l : type1_s.values())
										for (MacroLike type1: type1_l)
										for (List<MacroLike> type2_l : type2_s.values())
										for (MacroLike type2: type2_l)
										for (List<MacroLike> type3_l : type3_s.values())
										for (MacroLike type3: type3_l) {
											
											MM_2RW_MT2_DRAMA m2 = new MM_2RW_MT2_DRAMA(
													algoRunner, ax,
													f, w, b,
													m, n, r,
													bP, fP, wP, nP, wPP, wPPP, wPPPP, 
													p, 
													numBanks,
													type1, type1_n,
													type2, type2_n,
													type3, type3_n);
											// Adds the macro to this worker's aggregator;
											// worstPropVals and threadIdx point it at this
											// worker's slot.
											AlgoBase.addToAggr(ax, aggr, m2, propFn, worstPropVals, threadIdx);
										}
										
										return null;
									}
								});
								
							}
						}
	
					}
					
					return RV.of(closures, diag);
				
				}}));

			} // for m
		} // for passes
		// Collects closures in submission order. get blocks and rethrows a task failure as
		// ExecutionException; the second get returns at once because the task is already done.
		Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter =
				futs.iterator();
		while (iter.hasNext()) {
			Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			
			closures.addAll(fut.get().rv()); // waits for completion, exceptions are propagated
			diag._addAll(fut.get().diag());
		}
		// Deals closure i to list i % nt; for example, 10 closures with nt=4 give lists of 3, 3, 2
		// and 2.
		List<List<fn1<Void, Integer>>>
			lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++) {
			lClosures.add(new ArrayList<>());
		}
		for (fn1<Void, Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k + 1) % nt;
		}
		
		List<Future<Void>>
			futs2 = Utils.newLinkedList();
		// Each list runs as one task with a fixed index, so every closure in it writes to the same
		// single slot.
		for (int i = 0; i < nt; i++) {
			final int tidx = i;
			final List<fn1<Void, Integer>> cs = lClosures.get(i);
			futs2.add(es.submit(new Callable<Void>() {
				public Void call() {
					for (fn1<Void, Integer> c: cs) {
						c.invoke(tidx);
					}
					return null;
				}
			}));
		}
		// Every worker must finish before the merge below reads the per-thread aggregators.
		Iterator<Future<Void>>
			iter1 = futs2.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			
			fut.get(); // waits for completion, exceptions are propagated
		}
		
		// The per-thread aggregators and Diags are merged into the shared ones only after all
		// workers are done, then converted to the latency-keyed result.
		for (HashMap<Latency, Aggregator<MM_2RW_MT2_DRAMA>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}
		for (Diag d : diags) {
			diag._addAll(d);
		}
		
		return aggrsToRes(aggr, diag);
	}
	


}
