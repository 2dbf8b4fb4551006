/*
 * Builds MM_1R2W_B90 macros for an AlgoContext, grouped by latency, by stepping through bank
 * counts and widened bit widths and wrapping each 2R2W macro that the A_CM_2R2W algorithm returns
 * for a stride. getMacros checks the runner's permission and then reads a per-context cache, whose
 * loader applies the mode's AlgoConfig filter and merge before calling genMacrosByStriding.
 * Generation runs in two phases on a private thread pool: one task per bank count builds closures,
 * one per bit stride, and the closures are then dealt round-robin to nt workers. Each worker
 * writes only its own aggregator, diag and worst-value slot, and the slots are merged once every
 * worker has finished.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;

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

//Type1: 2R2W
final public class A_MM_1R2W_B90 extends AlgoBase<MM_1R2W_B90> {
	final private static Logger L = LoggerFactory.getLogger(A_MM_1R2W_B90.class);
	final private static boolean trace = L.isTraceEnabled();
	final private static boolean debug = L.isDebugEnabled();

	/**
	 * Results cached per original AlgoContext; getUnchecked fills a missing entry through the
	 * loader built in the constructor, so a repeated context is not regenerated.
	 */
	final private Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_B90>>>> mem;
	/**
	 * Supplies the 2R2W macros that each closure wraps.
	 */
	final private AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

	/**
	 * Leaves both fields null, so only the AlgoRunner constructor gives an instance whose
	 * getMacros has a cache to read.
	 */
	public A_MM_1R2W_B90() {
		this.mem = null;
		this.A_CM_2R2W_INSTANCE = null;
	}

	public A_MM_1R2W_B90(AlgoRunner algoRunner) {
		super(algoRunner);
		this.mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_B90>>>> newCache("A_MM_1R2W_B90",
				false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R2W_B90>>>>() {
					@Override
					public RV<HashMap<Latency, List<MM_1R2W_B90>>> load(AlgoContext ax) {
						// A config that rejects the context yields an empty map with
						// ALGO_CONFIG_FILTERED. Otherwise generation sees the merged context,
						// while the cache entry stays keyed by the context it was given.
						final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
						if (ac != null) {
							if (!ac.algoContextOk(ax)) {
								return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
							}
							ax = ac.mergedAlgoContext(ax);
						}
						return genMacrosByStriding(ax);
					}
				});
		// FIXME What about seeding of A_CM_2R2W_INSTANCE?
		this.A_CM_2R2W_INSTANCE = algoRunner.<MacroLike> getAlgoInstance("A_CM_2R2W");
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R2W_B90";
		final PortCapability pc = PortCapability.portCap("1R2W");
		final List<String> tags = arrList("BASE");
		final List<String> deps = arrList("A_CM_2R2W");

		return new AlgoProps(name, //
				pc, //
				true, //
				tags, deps, //
				arrList(new TypeProps("2R2W", new Roles("BASE"))));
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R2W_B90>>> getMacros(AlgoContext ax) {
		// The check runs before the cache, so a disallowed context returns the runner's diag with
		// an empty map and is never stored.
		final Diag allowed = algoRunner.isAllowed(ax, this);
		if (!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}

		return mem.getUnchecked(ax);
	}

	private RV<HashMap<Latency, List<MM_1R2W_B90>>> genMacrosByStriding(AlgoContext ax) {
		// nt is the worker count, and it also sizes the per-thread slot lists below.
		final Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();

		try {
			final RV<HashMap<Latency, List<MM_1R2W_B90>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions come back wrapped as unchecked. The finally block shuts the pool
			// down on success and on failure alike.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R2W_B90>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt)
			throws Exception {
		final Frequency freq = ax.f;
		final Words words = ax.w;
		final Bits bits = ax.b;

		final boolean efopt = ax.efopt;

		final fn1<Object, MM_1R2W_B90> propFn = ax.c.<MM_1R2W_B90> getPropFn(null, true);
		final HashMap<Latency, Aggregator<MM_1R2W_B90>> aggr = newHashMap();

		Diag diag = Diag.NEW_EMPTY();

		// Slot i of aggrs, diags and worstPropVals is touched only by closures run with tidx i, so
		// no locking is needed.
		final List<HashMap<Latency, Aggregator<MM_1R2W_B90>>> aggrs = newArrList(nt);
		for (int i = 0; i < nt; i++) {
			aggrs.add(new HashMap<>());
		}

		final List<Diag> diags = newArrList(nt);
		for (int i = 0; i < nt; i++) {
			diags.add(Diag.NEW_EMPTY());
		}

		final List<Object> worstPropVals = newArrList(nt);
		for (int i = 0; i < nt; i++) {
			// Every thread's worst value starts at propMaxVal and is handed with tidx to addToAggr
			// and to the efopt pruning.
			worstPropVals.add(ax.c.propMaxVal());
		}

		final List<fn1<Void, Integer>> closures = newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> strideFuts = newLinkedList();

		for (int rep = 0; rep < 1; rep++) {
			// Bank counts are strided from 1 up to ax.bcl.max(0).
			final BankCountStrider bankCountStrider = new BankCountStrider(1, ax.bcl.max(0));
			final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount> getAllStrides(bankCountStrider);
			diag._addAll(nStrides.diag());

			for (final BankCount n : nStrides.rv()) {
				final Words wP = ArithUtils.ceil(words, n);
				// wP and this one-entry NumBanks are captured by every closure made for bank count
				// n.
				final NumBanks numBanks = new NumBanks(new BankCount[] { n });

				// A rejected bank count submits no task and only records BCL_NEVER_SATISFIED.
				if (!ax.bcl.accepts(numBanks)) {
					// No valid NumBanks in ax.bcl will use this BankCount
					diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Phase one builds closures without running them, so the later phase can spread
				// them evenly over the workers.
				strideFuts.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
					@Override
					public RV<List<fn1<Void, Integer>>> call() {
						List<fn1<Void, Integer>> closures = newArrList();
						Diag diag = Diag.NEW_EMPTY();

						// Striding starts from the data bits plus the check bits of the first mode
						// ax.ecc reports, tested in order ECC, HEC, QEC, OEC, then one parity bit,
						// else the raw width; for example 32 bits with parity start at 33.
						final BitsStrider bitsStrider = new BitsStrider(
								ax.ecc.hasECC()	? ArithUtils.<Bits> add(bits, AlgoUtils.ECC_BITS(bits)).getValue()
												: (ax.ecc.hasHEC() ? ArithUtils.<Bits> add(bits, AlgoUtils.HEC_BITS(bits)).getValue() //
																   : (ax.ecc.hasQEC() ? ArithUtils.<Bits> add(bits, AlgoUtils.QEC_BITS(bits)).getValue() //
																					  : (ax.ecc.hasOEC() ? ArithUtils.<Bits> add(bits, AlgoUtils.OEC_BITS(bits)).getValue() //
																							  	 : (ax.ecc.hasParity() ? bits.getValue() + 1 : bits.getValue())))));
						RV<List<Bits>> bitsStrides = algoRunner.getStriderFactory().<Bits> getAllStrides(bitsStrider);

						diag._addAll(bitsStrides.diag());

						for (Bits bitsP : bitsStrides.rv()) {
							// Computed as 2000 times the extra bits, so with bits 32 and bitsP 39
							// it is 14000.
							Double gateCount = ArithUtils.<Double> mult(2000.0, ArithUtils.<Double> sub(D(bitsP), D(bits)));
							// FIXME compute gate count for GF multiplier!!!!

							closures.add(new fn1<Void, Integer>() {
								@Override
								public Void invoke(Integer tidx) {
									HashMap<Latency, Aggregator<MM_1R2W_B90>> aggr = aggrs.get(tidx);
									Diag diag = diags.get(tidx);

									Object worstPropVal = worstPropVals.get(tidx);
									Object bPVTNow = ax.c.propZeroVal();

									String stride = "";
									if (debug) {
										stride = Utils
												.summaries(freq, words, bits, n, bitsP, wP, numBanks,
														gateCount)
												.toString();
										L.debug("Generating one stride for params: " + stride);
									}

									// One inner macro per bank: n of 4 gives type1_n 4.
									final int type1_n = n.intValue() * 1;

									HashMap<Latency, List<MacroLike>> type1_s = null;

									// A non-zero count queries A_CM_2R2W with freq, wP, bitsP and
									// type1_roles. A zero count uses a single null placeholder at
									// Latency.ZERO, so one macro is still built.
									if (type1_n != 0) {
										final RV<HashMap<Latency, List<MacroLike>>> typeRv = A_CM_2R2W_INSTANCE
												.getMacros(ax.assocFWB_A_CM(freq, wP, bitsP, MM_1R2W_B90.type1_roles));
										type1_s = typeRv.rv();

										// With efopt, inner macros are pruned against this
										// thread's worst value, taking the type1_n copies into
										// account.
										if (efopt) {
											Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(
													ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
											type1_s = pair.first();
											bPVTNow = pair.second();
										}

										diag._addAll(typeRv.diag());
									} else {
										List<MacroLike> list = newArrList(1);
										list.add(null /* empty macro */);
										type1_s = hashMap(Latency.ZERO, list);
									}

									// An empty inner set means this stride contributes no macros.
									if (type1_s.size() == 0) {
										if (trace) {
											L.trace("Constructed 0 new macros for stride " + stride);
										}

										return null;
									}

									if (trace) {
										L.trace("Constructed type1_s " + type1_s.size());
									}

									// Builds one outer macro for every inner macro across all
									// latencies and adds it to this thread's aggregator.
									for (List<MacroLike> type1_l : type1_s.values()) {
										for (MacroLike type1 : type1_l) {
											MM_1R2W_B90 macro = new MM_1R2W_B90(algoRunner, ax, freq, words, bits, n, bitsP, wP,
																				numBanks, gateCount, type1, type1_n);
											addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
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

		{
			// Waits on each phase-one task in submission order; a failed task surfaces from get
			// and propagates out of the method.
			final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFuts.iterator();

			while (iter.hasNext()) {
				final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
				iter.remove();

				closures.addAll(fut.get().rv());
				diag._addAll(fut.get().diag());
			}
		}

		// Bucket closures into nt parts
		final List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
		{
			// Round-robin split: with nt 4 and 10 closures, buckets 0 and 1 get 3 each and buckets
			// 2 and 3 get 2 each.
			int k = 0;
			for (int i = 0; i < nt; i++) {
				lClosures.add(new ArrayList<fn1<Void, Integer>>());
			}
			for (fn1<Void, Integer> c : closures) {
				lClosures.get(k).add(c);
				k = (k + 1) % nt;
			}
		}

		{
			final List<Future<Void>> futs = newLinkedList();
			// Worker i runs bucket i with tidx i, which matches the per-thread slots set up
			// earlier.
			for (int i = 0; i < nt; i++) {
				final int tidx = i;
				final List<fn1<Void, Integer>> cs = lClosures.get(i);

				futs.add(es.submit(new Callable<Void>() {
					@Override
					public Void call() {
						for (fn1<Void, Integer> c : cs) {
							c.invoke(tidx);
						}
						return null;
					}
				}));
			}

			{
				// All workers must finish before the merge, or the per-thread maps could still be
				// growing.
				final Iterator<Future<Void>> iter = futs.iterator();

				while (iter.hasNext()) {
					final Future<Void> fut = iter.next();
					iter.remove();

					fut.get();
				}
			}
		}

		// Per-thread aggregators and diags are folded into a single result before conversion.
		for (HashMap<Latency, Aggregator<MM_1R2W_B90>> partAggr : aggrs) {
			AlgoBase.addToAggr(ax, aggr, partAggr);
		}

		for (Diag partDiag : diags) {
			diag._addAll(partDiag);
		}

		return aggrsToRes(aggr, diag);
	}
}
