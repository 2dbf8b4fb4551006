/*
 * Builds MM_1K6L_MEMOIR macros by running other algorithms and wrapping what they return.
 * getMacros chooses the algorithm names. For each name, genMacrosForOneAlgo gets that algorithm's
 * props and instance from the runner, runs its getMacros, and turns each returned macro into an
 * MM_1K6L_MEMOIR through the fn2 handed to addToAggr. Every name feeds the same latency-keyed
 * aggregator map, and their diagnostics are concatenated before aggrsToRes builds the result.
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

public class A_MM_1K6L_MEMOIR extends AlgoBase<MM_1K6L_MEMOIR> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1K6L_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1K6L_MEMOIR() {}
	
	public A_MM_1K6L_MEMOIR(final AlgoRunner algoRunner) {
		super(algoRunner);
	}
	
	protected AlgoProps algoProps() {
		final String name = "A_MM_1K6L_MEMOIR";
		final PortCapability pc = PortCapability.portCap("1K6L");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList("1K6L_A114");
		final List<TypeProps> props = null;
		return new AlgoProps(name, pc, false, tags, deps, props);
	}

	public RV<HashMap<Latency, List<MM_1K6L_MEMOIR>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1K6L_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// Explicit names are used only when ax.a splits on '+' into more than one piece: "P+Q"
		// runs P and Q, while a single name "P" gives one piece and falls back to getAllDepAlgos()
		// on this class's props, built from "1K6L_A114".
		final List<String> algoNames = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
		for(final String algo : algoNames) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}
	
	private Diag genMacrosForOneAlgo(
			final String algo,
			final HashMap<Latency, Aggregator<MM_1K6L_MEMOIR>> aggrs,
			final AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if(debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		// The dependency is run with the context assocAlgo returns for its short name, not with ax
		// itself.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new fn2<MM_1K6L_MEMOIR, AlgoContext, MacroLike>() {
			public MM_1K6L_MEMOIR invoke(final AlgoContext ax, final MacroLike m) {
				// The cast requires every macro from the dependency to be an MM_1K6L_ABSTRACT;
				// anything else throws ClassCastException.
				return new MM_1K6L_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1K6L_ABSTRACT)m); 
			}
		});
		return rv.diag();		
	}
}
