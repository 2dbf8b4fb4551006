/*
 * Builds MM_1R4Ws macros by running other algorithms and rewrapping their output, grouped by
 * latency. getMacros picks which algorithm names to run, and genMacrosForOneAlgo runs each one
 * through the AlgoRunner and converts every macro it returns. All runs feed one shared
 * latency-to-aggregator map, which aggrsToRes turns into the result together with the merged
 * diagnostics.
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

public class A_MM_1R4Ws extends AlgoBase<MM_1R4Ws> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4Ws.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R4Ws () {}

	public A_MM_1R4Ws (final AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps () {
		final String name = "A_MM_1R4Ws";
		final PortCapability pc = PortCapability.portCap("1R4Ws");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList(new String[] {
				 "1R4Ws_S67",
		});
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R4Ws>>> getMacros (final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R4Ws>> aggrs = Utils.<Latency, Aggregator<MM_1R4Ws>> newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Only when ax.a splits on '+' into two or more names, such as "X+Y", are exactly those
		// algorithms run; otherwise the dependency list from algoProps, here only 1R4Ws_S67, is
		// used.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		List<String> algos = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
		for (String algo : algos)
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo (
			final String algo, final HashMap<Latency, Aggregator<MM_1R4Ws>> aggrs,
			final AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
		// The dependency runs with a copy of the context tagged with its short name, and its
		// macros are added to the aggregator map shared across all algorithms in this call.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

		addToAggr(ax, aggrs, rv,
				new Utils.fn2<MM_1R4Ws, AlgoContext, MacroLike>() {
					@Override public MM_1R4Ws invoke (final AlgoContext ax, final MacroLike m) {
						// The cast throws ClassCastException unless the dependency returned
						// MM_1R4Ws_ABSTRACT macros.
						return new MM_1R4Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R4Ws_ABSTRACT)m);
					}
				});
		// Only the dependency's diagnostics are returned; getMacros merges them across algorithms.
		return rv.diag();
	}

}
