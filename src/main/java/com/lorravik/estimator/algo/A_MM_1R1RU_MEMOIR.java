/*
 * Wraps macros from other algorithms as MM_1R1RU_MEMOIR. It shares its dependency list and cast
 * type with A_MM_1R1RU, and only the wrapper class it builds differs. getMacros selects the
 * algorithm names. For each name, genMacrosForOneAlgo looks up the instance in the runner, runs
 * it, and hands its result to addToAggr, whose fn2 turns each macro into an MM_1R1RU_MEMOIR. One
 * latency-keyed aggregator map and one Diag span every run, and aggrsToRes converts them into the
 * returned value.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn2;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_1R1RU_MEMOIR extends AlgoBase<MM_1R1RU_MEMOIR> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RU_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R1RU_MEMOIR() {}
	
	public A_MM_1R1RU_MEMOIR(final AlgoRunner algoRunner) {
		super(algoRunner);
	}
	
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R1RU_MEMOIR";
		final PortCapability pc = PortCapability.portCap("1R1RU");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList("1R1RU_Z100");
		final List<TypeProps> props = null;
		return new AlgoProps(name, pc, false, tags, deps, props);
	}

	public RV<HashMap<Latency, List<MM_1R1RU_MEMOIR>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R1RU_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// Only a '+'-joined ax.a with more than one name overrides the default; "P+Q" runs both,
		// while "P" alone falls back to the "1R1RU_Z100" dependency list.
		final List<String> algoNames = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
		for(final String algo : algoNames) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}
	
	private Diag genMacrosForOneAlgo(
			final String algo,
			final HashMap<Latency, Aggregator<MM_1R1RU_MEMOIR>> aggrs,
			final AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if(debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		// Each delegated run gets the context assocAlgo derives for that algorithm's short name.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new fn2<MM_1R1RU_MEMOIR, AlgoContext, MacroLike>() {
			public MM_1R1RU_MEMOIR invoke(final AlgoContext ax, final MacroLike m) {
				// A macro of any type other than MM_1R1RU_ABSTRACT makes this cast throw
				// ClassCastException.
				return new MM_1R1RU_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1RU_ABSTRACT)m); 
			}
		});
		return rv.diag();		
	}
}
