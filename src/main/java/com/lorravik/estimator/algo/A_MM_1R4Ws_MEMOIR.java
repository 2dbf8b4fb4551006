/*
 * Produces MM_1R4Ws_MEMOIR macros by running dependency algorithms and wrapping each macro they
 * return, grouped by latency. getMacros chooses the names, and genMacrosForOneAlgo runs one
 * algorithm at a time and converts its output. Every run adds into a single latency-keyed
 * aggregator map, which aggrsToRes turns into the final result along with the collected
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

public class A_MM_1R4Ws_MEMOIR extends AlgoBase<MM_1R4Ws_MEMOIR> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4Ws_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R4Ws_MEMOIR () {}

	public A_MM_1R4Ws_MEMOIR (final AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps () {
		final String name = "A_MM_1R4Ws_MEMOIR";
		final PortCapability pc = PortCapability.portCap("1R4Ws");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList(new String[] {
				 "1R4Ws_S67",
 		});
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R4Ws_MEMOIR>>> getMacros (final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R4Ws_MEMOIR>> aggrs = Utils.<Latency, Aggregator<MM_1R4Ws_MEMOIR>> newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Unless ax.a splits on '+' into at least two names, such as "X+Y", the declared
		// dependency 1R4Ws_S67 runs instead of the named ones.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		List<String> algos = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
		for (String algo : algos)
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo (
			final String algo, final HashMap<Latency, Aggregator<MM_1R4Ws_MEMOIR>> aggrs,
			final AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
		// Each dependency sees the context tagged with its own short name; all of them add into
		// the same aggrs map passed in by getMacros.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

		addToAggr(ax, aggrs, rv,
				new Utils.fn2<MM_1R4Ws_MEMOIR, AlgoContext, MacroLike>() {
					@Override public MM_1R4Ws_MEMOIR invoke (final AlgoContext ax, final MacroLike m) {
						// Same input type as A_MM_1R4Ws, but each macro is wrapped as
						// MM_1R4Ws_MEMOIR; a macro that is not an MM_1R4Ws_ABSTRACT throws
						// ClassCastException here.
						return new MM_1R4Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R4Ws_ABSTRACT)m);
					}
				});
		return rv.diag();
	}

}
