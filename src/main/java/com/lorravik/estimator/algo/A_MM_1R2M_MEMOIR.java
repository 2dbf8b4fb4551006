/*
 * Builds MM_1R2M_MEMOIR macros by running other algorithms and wrapping each macro they return.
 * getMacros picks the algorithms and calls genMacrosForOneAlgo for each in turn against one shared
 * aggregator map. It then turns that map, with all collected diagnostics, into the latency-keyed
 * result.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_1R2M_MEMOIR extends AlgoBase<MM_1R2M_MEMOIR> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R2M_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R2M_MEMOIR() {}

	public A_MM_1R2M_MEMOIR(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override protected AlgoProps algoProps() {
		String name = "A_MM_1R2M_MEMOIR";
		PortCapability pc = PortCapability.portCap("1R2M");
		List<String> tags = null;
		List<String> deps = Utils.arrList("1R2M_M30");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R2M_MEMOIR>>> getMacros(AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R2M_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// The algorithm field is split on '+'. A value like "X+Y" gives two names, which are run
		// instead of the dependencies, while a single name gives a one-element list, so the
		// dependencies from algoProps are run.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for(String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_1R2M_MEMOIR>> aggrs,
			AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
		if(debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }
		// The dependency is called with the context rebound to its short name, and each macro it
		// returns must be an MM_1R2M_ABSTRACT or the cast in the wrapper fails.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R2M_MEMOIR, AlgoContext, MacroLike>() {
				@Override public MM_1R2M_MEMOIR invoke(AlgoContext ax, MacroLike m) {
					return new MM_1R2M_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R2M_ABSTRACT)m);
				}
			});
		return rv.diag();
	}
}
