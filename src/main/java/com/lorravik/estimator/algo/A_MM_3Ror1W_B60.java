/*
 * Builds 3-read-or-1-write macros from 1RW base macros by striding over bank counts and padded bit
 * widths, with results cached per context. getMacros checks permission and reads through the
 * cache. On a miss, the loader applies the mode's algorithm config and then generates in two
 * phases on a fresh thread pool. First, one task per accepted bank count builds deferred closures,
 * one per bit width. Then the closures are spread over worker slots that each own their
 * aggregator, diagnostics and worst property value. Those are merged once every task has finished.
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

public final class A_MM_3Ror1W_B60 extends AlgoBase<MM_3Ror1W_B60> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_3Ror1W_B60.class);
	/**
	 * Both level flags are read once when the class loads, so later log-level changes do not alter
	 * which trace and debug messages are built.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();
	/**
	 * Results keyed by context and filled by the loader below, so a context whose entry is still
	 * cached is not generated again.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_3Ror1W_B60>>>> mem;

	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;


	public A_MM_3Ror1W_B60() {
		mem = null;
		A_CM_1RW_INSTANCE = null;
	}

	public A_MM_3Ror1W_B60(AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_3Ror1W_B60",
				false,
				new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_3Ror1W_B60>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_3Ror1W_B60>>> load(AlgoContext ax) {
						// Contexts are filtered or merged with the mode's algorithm config before
						// generation; with no config the context is used unchanged.
						AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		// Base 1RW generator whose macros fill the type1 slots of every stride.
		A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_3Ror1W_B60";
		PortCapability pc = PortCapability.portCap("3Ror1W");
		List<String> tags = Utils.arrList("BASE");
		List<String> deps = Utils.arrList("A_CM_1RW");
		List<TypeProps> typeProps = Utils.arrList(
				new TypeProps("1RW", new Roles("BASE"))
				);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_3Ror1W_B60>>> getMacros(AlgoContext ax) {
		// A non-empty diagnostic means the runner rejected this context; the empty result carries
		// that reason and the cache is not consulted.
		Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing())
			return RV.of(new HashMap<>(), allowed);
		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_3Ror1W_B60>>> genMacrosByStriding(AlgoContext ax) {
		// A new pool for each generation; nt is the number of worker slots that the per-slot state
		// below is sized by.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();

		try {
			RV<HashMap<Latency, List<MM_3Ror1W_B60>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions, including those rethrown from task futures, leave wrapped as
			// unchecked so the cache loader can throw them; the pool is shut down on both paths.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}


	private RV<HashMap<Latency, List<MM_3Ror1W_B60>>> genMacrosByStriding(AlgoContext ax,
			final ExecutorService es, final int nt) throws Exception {
		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		final Utils.fn1<Object,MM_3Ror1W_B60> propFn = ax.c.getPropFn((MM_3Ror1W_B60)null, true);

		// Each worker slot gets its own aggregator map, diagnostics and worst property value,
		// indexed by the slot number passed to closures, so workers share no mutable state until
		// the final merge.
		final HashMap<Latency, Aggregator<MM_3Ror1W_B60>> aggr = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		final List<HashMap<Latency, Aggregator<MM_3Ror1W_B60>>> aggrs = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			aggrs.add(new HashMap<Latency, Aggregator<MM_3Ror1W_B60>> ());
		}
		final List<Diag> diags = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			diags.add(Diag.NEW_EMPTY());
		}
		final List<Object> worstPropVals = Utils.newArrList(nt);
		for (int i = 0; i < nt; ++i) {
			worstPropVals.add(ax.c.propMaxVal());
		}

		List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();;
		List<Future<RV<List<Utils.fn1<Void,Integer>>>>> rvFutures = Utils.newLinkedList();

		// Runs once: tasks per bank count first build closures, and the closures then run across
		// the slots.
		for (int round = 0; round < 1; ++round) {

			//---------------------------------------------------------------
			//---------- GENERATE POSSIBLE STRIDES
			//---------------------------------------------------------------

			BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
			// Candidate bank counts start at 1, with the upper bound taken from the bank-count
			// limit.
			RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
			diag._addAll(nStrides.diag());
			for (final BankCount n : nStrides.rv()) {
				final Words wP = ArithUtils.ceil(w, n);

				final NumBanks numBanks = new NumBanks(new BankCount[] {n});
				// Counts the limit rejects are recorded as a diagnostic and get no task.
				if (!ax.bcl.accepts(numBanks)) {
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				rvFutures.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
					@Override
					public RV<List<Utils.fn1<Void, Integer>>> call() {
						List<Utils.fn1<Void,Integer>> closures = Utils.newArrList();;
						Diag diag = Diag.NEW_EMPTY();

						// Bit widths are strided from the data width plus check bits; the first
						// matching kind wins in the order ECC, HEC, QEC, OEC, parity, and parity
						// adds one bit, so 32 data bits start from 33.
						BitsStrider bPStrider = new BitsStrider(
								ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : 
								ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : 
								ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : 
								ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : 
								ax.ecc.hasParity() ? b.getValue()+1 : b.getValue()
								);
						RV<List<Bits>> bPStrides = algoRunner.getStriderFactory().getAllStrides(bPStrider);
						diag._addAll(bPStrides.diag());
						for (final Bits bP : bPStrides.rv()) {
							// Extra gates scale with the widening: if D(bP) exceeds D(b) by 2,
							// gateCount is 3000 × 2 = 6000.
							final Double gateCount = 
									ArithUtils.mult(3000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
							// The closure captures this stride and defers the base-macro lookup
							// until it runs on a worker slot.
							closures.add(new Utils.fn1<Void,Integer>() {
								public Void invoke(Integer threadIdx) {
									HashMap<Latency, Aggregator<MM_3Ror1W_B60>> aggr = aggrs.get(threadIdx);
									Diag diag = diags.get(threadIdx);
									Object worstPropVal = worstPropVals.get(threadIdx);

									Object bPVTNow = ax.c.propZeroVal();

									String stride = "";
									if (debug) {
										stride = 
												Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
										L.debug("Generating one stride for params: " + stride);
									}

									// Each bank needs three base macros, so 2 banks give type1_n =
									// 6.
									int type1_n = n.intValue() * 3;

									HashMap<Latency, List<MacroLike>> type1_s = null;
									// A zero count skips the lookup and uses one null placeholder
									// under zero latency, so the loop below still builds one
									// macro.
									if (type1_n != 0) {
										RV<HashMap<Latency, List<MacroLike>>> typeRv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_3Ror1W_B60.type1_roles));
										type1_s = typeRv.rv();
										// With efopt, base macros are pruned against this slot's
										// worst property value before combination.
										if (efopt) {
											Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
											type1_s = pair.first();
											bPVTNow = pair.second();
										}
										diag._addAll(typeRv.diag());
									} else {
										List<MacroLike> list = Utils.newArrList(1);
										list.add((MacroLike) null);
										type1_s = Utils.hashMap(Latency.ZERO, list);
									}
									// No usable base macros means this stride adds nothing.
									if (type1_s.size() == 0) {
										if (trace) L.trace("Constructed 0 new macros for stride " + stride);
										return null;
									}
									if (trace) L.trace("Constructed type1_s " + type1_s.size());

									// One candidate per base macro across all latency groups, each
									// added only to this slot's aggregator.
									for (List<MacroLike> type1_l : type1_s.values()) {
										for (MacroLike type1 : type1_l) {
											MM_3Ror1W_B60 m = new MM_3Ror1W_B60(algoRunner, ax,
													f, w, b, 
													n, bP, wP,  
													numBanks, gateCount, 
													type1,
													type1_n
													);
											addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
										}
									}		
									return null;
								}
							});
						}
						return RV.of(closures, diag);
					}
				}));
			}
		}

		// Futures are drained in submission order; get() blocks and rethrows a failed task's
		// exception, which aborts generation.
		Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = rvFutures.iterator();
		while (iter.hasNext()) {
			Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
			iter.remove();
			closures.addAll(fut.get().rv());
			diag._addAll(fut.get().diag());
		}

		final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; ++i)
			lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
		// Closures are dealt round-robin: with nt = 4 and 10 closures, slots 0 to 3 get 3, 3, 2
		// and 2.
		for (Utils.fn1<Void,Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k+1)%nt;
		}

		List<Future<Void>> futs = Utils.newLinkedList();
		for (int i = 0; i < nt; ++i) {
			final int tidx = i;
			final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);						
			// One task per slot runs that slot's closures in turn, so per-slot state is touched by
			// only that task.
			futs.add(es.submit(new Callable<Void>() {
				@Override	
				public Void call() {
					for (Utils.fn1<Void,Integer> c : cs) {
						c.invoke(tidx);
					}	
					return null;
				}
			}));
		}

		// Every task must finish before the merge, so the per-slot maps are not read while still
		// being written.
		Iterator<Future<Void>> iter1 = futs.iterator();
		while (iter1.hasNext()) {
			Future<Void> fut = iter1.next();
			iter1.remove();
			fut.get();
		}

		// Per-slot results are merged into one aggregator and their diagnostics appended before
		// conversion to the latency-keyed result.
		for (HashMap<Latency, Aggregator<MM_3Ror1W_B60>> a : aggrs) {
			addToAggr(ax, aggr, a);
		}

		for (Diag d : diags) {
			diag._addAll(d);
		}
		return aggrsToRes(aggr, diag);
	}

}
