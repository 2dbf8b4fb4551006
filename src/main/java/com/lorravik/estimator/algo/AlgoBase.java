/*
 * Serves as the base class for algorithms that return macros grouped by latency, and holds the
 * static helpers they share. Subclasses supply getMacros and algoProps, while the array variants
 * hand this instance to WordsArray or Words2DArray. Instances are created by name: CM names map
 * directly to A_CM or A_CM_Pseudo, and other names are loaded by reflection from this package.
 * Generation code uses removeWorserTypesNCalcBestPropVal to prune candidate lists against a worst
 * value, and the addToAggr overloads to collect macros into lazily created per-latency
 * aggregators.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.common.util.Utils.fn2;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.aggregate.AggregatorFactory;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.Words2DArray;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.postfilter.MacroValidator;
import com.lorravik.estimator.postfilter.MacroValidatorProvider;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AlgoBase<M extends MacroLike> {

	/**
	 * Null for instances from the no-arg constructor, which exist only to read their properties.
	 */
	public final AlgoRunner algoRunner;

	public RV<HashMap<List<Latency>, List<Macro2DArray<M>>>>
		getMacro2DArrays(AlgoContext ax) { // NOTE : Public
			return Words2DArray.<M>getMacros(this, ax);
	}

	public RV<HashMap<List<Latency>, List<MacroArray<M>>>>
		getMacroArrays(AlgoContext ax) { // NOTE : Public
			return WordsArray.<M>getMacros(this, ax);
	}

	abstract public RV<HashMap<Latency, List<M>>>
		getMacros(AlgoContext ax); // NOTE : Public

	abstract protected AlgoProps algoProps();

	public AlgoBase() {
		this.algoRunner = null;
	}

	public AlgoBase(final AlgoRunner algoRunner)
	{
		this.algoRunner = algoRunner;
	}

	public static String extractPC(final String algo)
	{
		return getAlgoProps(algo).getPortCap().toString();
	}

	/**
	 * Matches names already prefixed with A_CM_ or A_MM_.
	 */
	private static final Pattern algoClassRegex = Pattern.compile("^A_[CM]M_.*$");

	protected static String toAlgoName(final String algo) {
		// "9R9W1p_P604" becomes "A_MM_9R9W1p_P604", while "A_CM_1R1W" is returned unchanged.
		return algoClassRegex.matcher(algo).matches() ? algo : "A_MM_"+algo;
	}

	protected static String toShortName(final String algo) {
		// Drops the five-character prefix, so "A_CM_1R1W" gives "1R1W"; a name without a prefix is
		// returned as is.
		return algoClassRegex.matcher(algo).matches() ? algo.substring(5) : algo;
	}

	public static AlgoProps getAlgoProps(final String algo) {
		return getAlgoProps(createDummyAlgoInstance(algo));
	}

	public static AlgoProps getAlgoProps(final AlgoBase<?> algoObj) {
		return algoObj.algoProps();
	}

	protected static AlgoBase<? extends MacroLike> createAlgoInstance(
		String algo,
		final AlgoRunner algoRunnerObj
	) {
		try {
			algo = toAlgoName(algo);

			// Handle CM macros
			if( algo.startsWith("A_CM_" ) )
			{
				// CM names never reach reflection; a pseudo port capability selects A_CM_Pseudo.
				final PortCapability pc = PortCapability.portCap(toShortName(algo));
				if(pc.pseudo()) {
					return new A_CM_Pseudo(algoRunnerObj, pc);
				}
				return new A_CM(algoRunnerObj, pc);
			}

			// The class must have a public constructor taking an AlgoRunner; a missing class, a
			// missing constructor or a failing constructor is rethrown unchecked.
			final Class<?> algoClass = Class.forName(
											AlgoBase.class.getPackage().getName() + "." + algo);
			final Constructor<?> cons = algoClass.getConstructor(AlgoRunner.class);
			final AlgoBase<?> algoObj = (AlgoBase<?>)(cons.newInstance(algoRunnerObj));
			return algoObj;
		}
		catch(Throwable t) {
			throw Throwables.propagate(t);
		}
	}

	// Creates an instance without a runner; used to read its AlgoProps.
	private static AlgoBase<? extends MacroLike> createDummyAlgoInstance(String algo) {
		try {
			algo = toAlgoName(algo);

			// Handle CM macros
			if( algo.startsWith("A_CM_" ) )
			{
				final PortCapability pc = PortCapability.portCap(toShortName(algo));
				if(pc.pseudo()) {
					return new A_CM_Pseudo(pc);
				}
				return new A_CM(pc);
			}
			final Class<?> algoClass = Class.forName(
											AlgoBase.class.getPackage().getName() + "." + algo);
			// Uses the public no-arg constructor, so the resulting instance has no runner.
			final Constructor<?> cons = algoClass.getConstructor();
			final AlgoBase<?> algoObj = (AlgoBase<?>)(cons.newInstance());
			return algoObj;
		}
		catch(Throwable t) {
			throw Throwables.propagate(t);
		}
	}

	/**
	 * For each key, costs the listed types in order against the best value so far and keeps the
	 * prefix before the first one scoring above worstPropVal. For example, with worst 10 and costs
	 * 4, 8, 12, 5, only the first two are kept. Keys whose first type already exceeds the worst
	 * value are dropped. It returns the smallest first-element cost among the kept keys, or the
	 * incoming best value if no key is kept.
	 */
	protected <K, V> Pair<HashMap<K, List<V>>, Object> removeWorserTypesNCalcBestPropVal(
		final CostFunction cf,
		final Object bestPropValTillNow,
		final Object worstPropVal,
		final HashMap<K, List<V>> types,
		final int type_n
	)
	{
		Object bestAddedPropVal = null;

		final HashMap<K, List<V>> newTypes = Utils.newHashMap();

		for(final Map.Entry<K, List<V>> e: types.entrySet())
		{
			final List<V> l = e.getValue();
			int idx;
			Object addedPropVal0 = null;
			for(idx=0; idx < l.size(); idx++) {
				final V type  = l.get(idx);
				final Object addedPropVal = cf.calcProp(type, type_n, bestPropValTillNow);

				if(idx == 0) {
					addedPropVal0 = addedPropVal;
				}

				if( ((Comparable)worstPropVal).compareTo(addedPropVal) < 0 ) {
					break;
				}
			}
			if(idx != 0) {
				newTypes.put(e.getKey(), l.subList(0, idx));
				// Only each key's first cost competes for the returned best value.
				if(bestAddedPropVal == null || ((Comparable)addedPropVal0).compareTo(bestAddedPropVal) < 0) {
					bestAddedPropVal = addedPropVal0;
				}
			}
		}
		if(bestAddedPropVal == null) {
			bestAddedPropVal = bestPropValTillNow;
		}
		return Pair.<HashMap<K, List<V>>, Object>of(newTypes, bestAddedPropVal);
	}

	protected static <M> RV<HashMap<Latency, List<M>>>
	aggrsToRes(final HashMap<Latency, Aggregator<M>> aggrs, final Diag diag) {
		final HashMap<Latency, List<M>> res = Utils.newHashMap();
		for(final Map.Entry<Latency, Aggregator<M>> e: aggrs.entrySet() ) {
			// Each aggregator is turned into its sorted list, keyed by the same latency.
			res.put(e.getKey(), e.getValue().toSortedList());
		}
		return RV.of(res, diag);
	}

	protected static <M extends MemoirMacro>
	void addToAggr(
		final AlgoContext ax,
		final HashMap<Latency, Aggregator<M>> aggr,
		final M m,
		final fn1<Object,M> propfn,
		final List<Object> worstPropVals,
		final Integer tidx
		) {

		// Invalid macros are dropped before any aggregator is created for their latency.
		MacroValidator mv = MacroValidatorProvider.provideFor(ax);
		if(! mv.isValid(m) ) {
			return;
		}

		final Latency lat = m.getLatency();
		Aggregator<M> aggrForLat = aggr.get(lat);
		if( aggrForLat == null) {
			// Created on first use for a latency, configured from ax.nr and ax.c.
			aggrForLat = AggregatorFactory.<M>greedyAggregatorForMMWithNumBanksEquiv(
							ax.nr, ax.c);
			aggr.put(lat, aggrForLat);
		}
		// Only a successful add re-reads the worst element and stores its property value in slot
		// tidx, which tightens later pruning for that thread.
		if(aggrForLat.add(m)) {
			M worst;
			if( (worst = aggrForLat.worstElem()) != null ) {
				worstPropVals.set(tidx, propfn.invoke(worst));
			}
		}
	}

	protected static <M extends MemoirMacro>
	void addToAggr(
		final AlgoContext ax,
		final HashMap<Latency, Aggregator<M>> main_aggr,
		final HashMap<Latency, Aggregator<M>> aggr
		) {
		// Merges aggregators without touching any thread's worst value; macros are re-added in
		// sorted order.
		for(final Map.Entry<Latency, Aggregator<M>> e: aggr.entrySet() ) {
			Aggregator<M> aggrForLat = main_aggr.get(e.getKey());
			if( aggrForLat == null) {
				aggrForLat = AggregatorFactory.<M>greedyAggregatorForMMWithNumBanksEquiv(
								ax.nr, ax.c);
				main_aggr.put(e.getKey(), aggrForLat);
			}
			for(final M m: e.getValue().toSortedList()) {
				aggrForLat.add(m);
			}
		}
	}

	protected static <M extends MemoirMacro>
	void addToAggr(
		final AlgoContext ax,
		final HashMap<Latency, Aggregator<M>> main_aggr,
		final RV<HashMap<Latency, List<MacroLike>>> aggr,
		final fn2<M, AlgoContext, MacroLike> fn
		) {
		for(final Map.Entry<Latency, List<MacroLike>> e: aggr.rv().entrySet() ) {
			Aggregator<M> aggrForLat = main_aggr.get(e.getKey());
			if( aggrForLat == null) {
				aggrForLat = AggregatorFactory.<M>greedyAggregatorForMMWithNumBanksEquiv(
								ax.nr, ax.c);
				main_aggr.put(e.getKey(), aggrForLat);
			}
			for(final MacroLike m: e.getValue()) {
				// Each MacroLike is first converted through fn with the context, and the converted
				// macro is what gets added.
				aggrForLat.add(fn.invoke(ax, m));
			}
		}
	}
}
