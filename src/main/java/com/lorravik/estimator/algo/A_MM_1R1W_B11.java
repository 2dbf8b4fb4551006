/*
 * Builds and caches candidate MM_1R1W_B11 macros for a requested AlgoContext by searching bank
 * counts and native bit widths, and asks the A_CM_1R1RW algorithm for the sub-macro at each point.
 * getMacros first asks the runner whether the context is allowed. It then serves results from a
 * cache whose loader applies any configured filter or merged context before striding. Striding
 * runs in two phases on a fresh thread pool. In the first phase, one task per accepted bank count
 * turns its bit-width strides into closures. In the second, those closures are dealt into one
 * batch per thread, each writing only its own aggregator map, diagnostics and worst property value
 * slot, and the calling thread then merges them into the latency-keyed result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;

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

/**
 * Declared final; its output type is MM_1R1W_B11, and its sub-macros come from the A_CM_1R1RW
 * algorithm fetched by name from the same runner.
 */
public 
final class 
A_MM_1R1W_B11 
extends 
AlgoBase</*OUT*/MM_1R1W_B11> 
 {
 	
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_B11.class);
	/**
	 * These flags are evaluated once when the class is loaded, so a log level changed afterwards
	 * does not turn trace or debug output here on or off.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Memoizes one result per AlgoContext key, so key equality decides reuse. Only the AlgoRunner
	 * constructor builds it; the no-argument constructor leaves it null.
	 */
	private final Cache<AlgoContext,RV<HashMap<Latency,List<MM_1R1W_B11>>>> mem;
	
	/**
	 * Generator of the type-1 sub-macros; its getMacros results become the component of every
	 * macro built here.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1RW_INSTANCE;
	
	/*-------------------------------------------------------------------------------*/

	public
	A_MM_1R1W_B11
	() 
	{
		super ();
		// Both final fields are set to null here, so this instance has neither a cache nor a
		// sub-macro generator.
		mem = null;
		A_CM_1R1RW_INSTANCE = null;
	}

	public
	A_MM_1R1W_B11
	(
			final AlgoRunner algoRunner
	) 
	{
		super (algoRunner);

		mem =
				/* construct a cache instance that is essentially
				 * a map from an AlgoContext instance to a list
				 * of MM_1R1W_B11 instances satisfying these
				 * requirements.
				 */
				algoRunner.newCache ("A_MM_1R1W_B11", false,
						new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1R1W_B11>>>>() {
							// Runs on a cache miss for ax. The returned RV is cached even when it
							// is an empty filtered result, so a filtered context is not checked
							// again.
							@Override
							public RV<HashMap<Latency,List<MM_1R1W_B11>>>
							load 
							(
									AlgoContext ax
							) 
							{
								/* get any user configured w,b,n,p 
								 * intervals associated with this
								 * algorithm to create the merged
								 * AlgoContext object
								 */
								final AlgoConfig ac =
										ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);

								// When no configuration exists for this mode, algorithm and read
								// depth, ax is used unchanged.
								if (ac != null) {
									if (!
											ac.algoContextOk(ax)) {
										/* skip stride generation; return an
                     * empty HashMap instead.
                     */
										return RV.of(
												new HashMap<Latency,List<MM_1R1W_B11>>(),
												Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
									} else { // generate strides for macros
										// Reassigning the parameter makes striding see the merged
										// intervals, while the cache key stays the original
										// context.
										ax =
												ac.mergedAlgoContext(ax);
									}
								} // else generate strides for macros

								/* populate the macros HashMap contents
								 * by a strategy of striding over the
								 * W,B,F space */
								return genMacrosByStriding(ax);
							}
						});

		// The loader reads this field only during a getMacros call made after construction, so
		// assigning it after the cache is built still precedes any load.
		A_CM_1R1RW_INSTANCE =
				algoRunner.
				<MacroLike>getAlgoInstance(
						"A_CM_1R1RW");
	}

	/*-------------------------------------------------------------------------------*/

	@Override
	protected
	AlgoProps
	algoProps 
	()
	{
		// Describes the algorithm to the runner: a 1R1W port capability, the BASE tag, a
		// dependency on A_CM_1R1RW, and one sub-macro type 1R1RW in the BASE role.
		final String name =
				"A_MM_1R1W_B11";

		final PortCapability pc = 
				PortCapability.
				portCap("1R1W");

		final List<String> tags =
				arrList(
						"BASE");

		final List<String> deps =
				arrList (
						"A_CM_1R1RW");

		final List<TypeProps> typeProps =
				arrList (
						new TypeProps (
								"1R1RW",
								new Roles (
										"BASE")));

		final AlgoProps result =
				new AlgoProps (
						name, 
						pc,
						true,
						tags,
						deps,
						typeProps);

		return result;
	}

	@Override
	public
	RV<HashMap<Latency,List<MM_1R1W_B11>>>
	getMacros
	(
			AlgoContext ax
	) 
	{
		// The runner decides whether this algorithm may serve ax; any diagnostic in the answer
		// means it may not.
		Diag allowed =
				algoRunner.
				isAllowed(ax,this);
		// A rejection is returned directly and never stored in the cache, so a context that is
		// allowed later is still computed.
		if (!allowed.hasNothing())
			// return empty hashmap
			return RV.of(
					new HashMap<Latency,List<MM_1R1W_B11>>(),
					allowed);

		// getUnchecked runs the loader on a miss and wraps any exception the loader throws in an
		// unchecked exception.
		return mem.getUnchecked (ax);
	}

	/*---------------------------------------------------------------------------------
	 *  Given 
	 * 
	 *  ax: contains <F,W,B,D,(W,B,D) interval> that impose constraints to apply
	 * 
	 *  Generate all feasible strides for this MM_1R1W_B11 macro family.
	 * 
	 *  Add them to an aggregator.
	 * 
	 *  Return the list of surviving macros favored by the aggregator.
	 *
	 *---------------------------------------------------------------------------------*/

	private
	RV<HashMap<Latency,List<MM_1R1W_B11>>>
	genMacrosByStriding
	(
			final AlgoContext ax
	) 
	{
		/* create a thread pool and explore the stride
		 * space using all of its threads.
		 */
		final Pair<ExecutorService,Integer> pair = 
				AlgoRunnerUtils.
				createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		// nt is the pool's thread count; it sets how many per-thread aggregators and closure
		// batches are created.
		final int nt = pair.second();

		try {
			/* distribute complex strides to all available CPUs */
			RV<HashMap<Latency,List<MM_1R1W_B11>>> ret =
					genMacrosByStriding(ax,es,nt);
			/* all dependencies resolved at this point. */
			return ret;
		} catch (Exception e) {
			// Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
			// checked ones, such as an ExecutionException from a failed task, in a
			// RuntimeException.
			throw Throwables.propagate(e);
		} finally {
			// The pool is created per load and shut down on success and failure alike, so no
			// threads are kept between cache misses.
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	/**
	 * nt must match the pool's thread count. Each phase-2 batch writes only slot tidx of aggrs,
	 * diags and worstPropVals, so these lists need no locking.
	 */
	private
	RV<HashMap<Latency,List<MM_1R1W_B11>>>
	genMacrosByStriding
	(
			final AlgoContext ax,
			/* Threads to use for computations */
			final ExecutorService es,
			/* num threads to use */
			final int nt
	) 
	throws Exception
	{
		final Frequency f = ax.f; 
		final Words w = ax.w;
		final Bits b = ax.b;
		final boolean efopt = ax.efopt;
		// The cast null argument carries only a type, which selects the MM_1R1W_B11 form of the
		// property function later passed to addToAggr.
		final fn1<Object,MM_1R1W_B11> propFn = ax.c.getPropFn((MM_1R1W_B11)null, true);
		
		// This is the final merged aggregator per latency; it is filled only after every worker
		// batch has finished.
		final HashMap<Latency,Aggregator<MM_1R1W_B11>> aggr =
				newHashMap();
		Diag diag = 
				Diag.NEW_EMPTY();

		// There is one aggregator map per thread index, and a closure run with index tidx adds
		// only to aggrs.get(tidx).
		final List<HashMap<Latency,Aggregator<MM_1R1W_B11>>> aggrs =
				newArrList(nt);
		for (int i = 0; i < nt; i++)
			aggrs.add(new HashMap<Latency,Aggregator<MM_1R1W_B11>>());
		final List<Diag> diags =
				newArrList(nt);
		for (int i = 0; i < nt; i++)
			diags.add(Diag.NEW_EMPTY());

		final List<Object> worstPropVals =
				newArrList(nt);
		// Each slot starts at the property's maximum value and is handed, with its thread index,
		// to pruning and to addToAggr.
		for (int i = 0; i < nt; i++)
			worstPropVals.add(ax.c.propMaxVal());

		List<fn1<Void,Integer>> closures =
				newArrList();
		List<Future<RV<List<fn1<Void,Integer>>>>> futs =
				newLinkedList();

		// This loop runs exactly once, and pass is not used inside it.
		for (int pass = 0; pass < 1; pass++) {
			/* N: treat multi-porting as the process of 
			 * replicating an entire depthxwidth macro.
			 */
			final BankCountStrider nStrider = new BankCountStrider(1,ax.bcl.max(0));

			// Enumerates the candidate bank counts N over a strider range that starts at 1 and
			// ends at ax.bcl.max(0).
			final RV<List<BankCount>> nStrides =
					algoRunner.
					getStriderFactory().
					getAllStrides(nStrider);

			diag._addAll(nStrides.diag());

			for (final BankCount n : nStrides.rv()) {
				/* for each of the N strides, native
				 * width for each sub-macro is W/N.
				 */
				final Words wP =
						ArithUtils.ceil(
								w,n);
				// wP rounds up, so N banks together hold at least W words. For W=1000 and N=3,
				// each bank gets 334 words, 1002 in all.
				final NumBanks numBanks = new NumBanks(n);

				/* skip bank counts that the bank count limit
				 * does not accept
				 */
				if (!ax.bcl.accepts(numBanks)) {
					// A rejected bank count adds a diagnostic instead of a task, so the cause is
					// still reported when no macros result.
					diag._add (Diag.Msg.BCL_NEVER_SATISFIED);
					continue;
				}

				// Phase 1: one task per accepted N builds a closure for each bit-width stride but
				// does not yet call A_CM_1R1RW.
				futs.add(
						es.
						submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
							@Override
							public RV<List<fn1<Void,Integer>>> call() {
								final List<fn1<Void,Integer>> closures =
										newArrList();
								// This local diag shadows the outer one. It is returned in the RV
								// and merged by the calling thread, so tasks never write the
								// shared diag.
								final Diag diag = 
										Diag.NEW_EMPTY();
								/* native bit width including the ECC or
								 * parity overhead
								 */
								BitsStrider bPStrider = 
										new BitsStrider(
												(ax.ecc.hasECC() ? 
														ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue() : 
															ax.ecc.hasHEC() ? 
																	ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue() : 
																		ax.ecc.hasQEC() ? 
																				ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue() : 
																					ax.ecc.hasOEC() ? 
																							ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue() : 
																								ax.ecc.hasParity() ? 
																										b.getValue()+1 : 
																											b.getValue() 
												));

								// The starting width is B plus the overhead of the first matching
								// protection, checked in the order ECC, HEC, QEC, OEC, parity.
								// Parity adds one bit, and no protection adds none.
								RV<List<Bits>> bPStrides =
										algoRunner.
										getStriderFactory().
										getAllStrides(bPStrider);

								diag._addAll(bPStrides.diag());

								for (Bits bP : bPStrides.rv()) {
									/* gates added for the extra bits */
									final Double gateCount =
											ArithUtils.mult(1E3,
													ArithUtils.sub(
															AlgoUtils.D(bP),
															AlgoUtils.D(b)));

									// Each closure captures n, wP, numBanks, bP and gateCount for
									// one stride, and receives its thread index only when phase 2
									// runs it.
									closures.add(
											new fn1<Void,Integer>() {
												@Override
												public Void 
												invoke(Integer tidx) {
													// These objects are selected by tidx, so only the
													// batch with this index touches them.
													final HashMap<Latency,Aggregator<MM_1R1W_B11>> aggr =
															aggrs.get(tidx);
													final Diag diag =
															diags.get(tidx);
													final Object worstPropVal =
															worstPropVals.get(tidx);

													/* step-1: find the best CM_1R1RW to put into
													 * an RH-aggregator. 
													 */
													Object bPVTNow =
															ax.c.propZeroVal();
													// The stride summary is built only when debug
													// logging is on; otherwise the trace message below
													// shows it empty.
													String stride = "";
													if (debug) {
														stride =
																Utils.summaries(
																		f,w,b,n,bP,wP,numBanks,gateCount).toString();
														L.debug(
																"Generating one stride for params: " + stride);
													}

													/* type-1 instances */
													final int type1_n = n.intValue() * 1;
													HashMap<Latency, List<MacroLike>> type1_s = null;
													if (type1_n != 0) {
														// Requests sub-macros for frequency f, per-bank
														// width wP and native bits bP in the type-1 roles.
														RV<HashMap<Latency, List<MacroLike>>> rv =
																A_CM_1R1RW_INSTANCE.
																getMacros(ax.
																		assocFWB_A_CM(f,wP,bP,MM_1R1W_B11.type1_roles));

														type1_s = rv.rv();

														// With efopt set, candidates are pruned against this
														// thread's worst property value, using the component
														// count type1_n, before any macro is built.
														if (efopt) {
															Pair<HashMap<Latency, List<MacroLike>>,Object> p1 =
																	removeWorserTypesNCalcBestPropVal(ax.c,
																			bPVTNow,
																			worstPropVal,
																			type1_s,
																			type1_n);
															type1_s = p1.first();
															bPVTNow = p1.second();
														}

														diag._addAll(
																rv.diag());
													} else {
														// A zero count skips the request and uses a
														// one-element list holding null under Latency.ZERO,
														// so the loop below still builds one macro.
														List<MacroLike> l =
																newArrList(1);
														l.add(null);
														type1_s =
																hashMap(
																		Latency.ZERO,
																		l);
													}

													// With no candidate latency there is nothing to
													// build for this stride, and the closure ends
													// without touching the aggregator.
													if (type1_s.size() == 0) {
														if (trace)
															L.trace("Constructed 0 new macros for stride " + stride);
														return null;
													}

													if (trace)
														L.trace("Constructed type1_s " + type1_s.size());

													/* combine typei_s into MM_1R1W_B11 instance.*/
													for (List<MacroLike> type1_l : type1_s.values())
														for (MacroLike type1 : type1_l) {
															// Builds one MM_1R1W_B11 per candidate across all
															// latency buckets, each carrying the stride values
															// and its single type-1 component.
															MM_1R1W_B11 m =
																	new MM_1R1W_B11(algoRunner,
																			ax,
																			f,w,
																			b,
																			n,bP,
																			wP,numBanks,
																			gateCount,
																			type1,type1_n);

															// Receives the whole worstPropVals list plus tidx,
															// so it works on the same slot this closure read at
															// its start.
															addToAggr(ax,aggr,m,propFn,worstPropVals,tidx);
														}

													return null;
												}
											});
								}

								// The closures go back to the calling thread for scheduling; the
								// strides for this N are not evaluated yet.
								return RV.of(
										closures,
										diag);
							}
						}));
			}
		}

		// Waits for the phase-1 tasks in submission order, so closures are appended grouped by N
		// in enumeration order. get rethrows a task failure as an ExecutionException.
		for (Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = futs.iterator(); iter.hasNext();) {
			Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
			iter.remove();

      closures.addAll(
      		fut.get().rv());
      // Calling get again on a completed future returns the same result.
      diag._addAll(
      		fut.get().diag());
		}

		/* bin them into nt bins */
		final List<List<fn1<Void,Integer>>> lClosures =
				newArrList(nt);
		int k = 0;
		for (int i = 0; i < nt; i++)
			lClosures.add(new ArrayList<fn1<Void,Integer>>());

		// Round-robin dealing puts closure i into bin i mod nt, so 10 closures with nt=4 give bins
		// of 3, 3, 2 and 2.
		for (fn1<Void,Integer> c : closures) {
			lClosures.get(k).add(c);
			k = (k+1)%nt;
		}

		final List<Future<Void>> futs2 =
				newLinkedList();

		// Phase 2: one task per bin, and bin i runs with tidx i, so each per-thread slot is used
		// by exactly one task.
		for (int i = 0; i < nt; i++) {
			// A final copy of i is needed because the anonymous Callable can capture only
			// effectively final locals.
			final int tidx = i;
			final List<fn1<Void,Integer>> cs =
					lClosures.get(i);

			futs2.
			add(es.
					submit(new Callable<Void>() {
				@Override
				public Void call() {
					// Closures in a bin run one after another in one task, so their shared slot
					// sees no concurrent writes.
					for (fn1<Void,Integer> c : cs)
						c.invoke(tidx);
					return null;
				}
			}));
		}

		for (Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();) {
			Future<Void> fut = iter.next();
			iter.remove();

			// Blocks until the batch ends. A closure exception surfaces here as an
			// ExecutionException and skips the merge below.
			fut.get();
		}

		/* SINGLE-THREADED CONTEXT. */

		/* merge best buckets into one */
		for (HashMap<Latency,Aggregator<MM_1R1W_B11>> a : 
			aggrs) {
			// Merges each thread's latency map into aggr in thread-index order; no worker writes
			// them any longer.
			addToAggr(ax,aggr,a);
		}

		/* collect all diagnostics into one */
		for (Diag d : diags)
			diag._addAll(d);

		// Converts the merged per-latency aggregators into the result map with the combined
		// diagnostics, which the cache then stores for ax.
		return aggrsToRes(aggr,diag);
  }

}
