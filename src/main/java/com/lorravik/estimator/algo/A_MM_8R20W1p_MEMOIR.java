/*
 * Builds MM_8R20W1p_MEMOIR macros by running other algorithms and wrapping their output, following
 * the same flow as A_MM_8R20W1p. getMacros either runs the algorithms named in ax.a when it lists
 * several joined by "+", or runs the dependency list. genMacrosForOneAlgo runs one algorithm,
 * wraps each MacroLike it returns, and adds it to a shared latency-keyed aggregator map.
 * aggrsToRes then turns that map and the merged diagnostics into the result.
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

public class A_MM_8R20W1p_MEMOIR extends AlgoBase<MM_8R20W1p_MEMOIR> {
	static private final Logger L = LoggerFactory.getLogger(A_MM_8R20W1p_MEMOIR.class);
	/**
	 * Fixed when the class loads; changing the log level at runtime does not affect the debug
	 * message below.
	 */
	static private final boolean debug = L.isDebugEnabled();
	
	/* no algocontext constructor - only there for bootstrap purposes */
	public A_MM_8R20W1p_MEMOIR() {}
	
	public A_MM_8R20W1p_MEMOIR(AlgoRunner algoRunner) {super(algoRunner);}
	
	@Override
	protected AlgoProps algoProps() {
		/* name, portcap, isPseudoAlgo, tags, deps, typeProps */
		final String name = "A_MM_8R20W1p_MEMOIR";
		final PortCapability pc = PortCapability.portCap("8R20W1p");
		final List<String> tags = null;
		// This dependency is the only algorithm run when ax.a names at most one algorithm.
		final List<String> deps = Utils.arrList("8R20W1p_P507");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_8R20W1p_MEMOIR>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_8R20W1p_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// Example: ax.a = "P+Q" splits on the escaped "+" into two names, and only those two run.
		// A string with no "+" yields one entry, so the dependency list is used.
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}
	
	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_8R20W1p_MEMOIR>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) {L.debug("**************************** Starting algo " + algoProps.getShortName());}
		// The child gets a context bound to its own short name, so it runs as itself rather than
		// as this wrapper.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_8R20W1p_MEMOIR, AlgoContext, MacroLike>(){
			@Override
			public MM_8R20W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
				// The cast throws ClassCastException if the child returns a macro that is not an
				// MM_8R20W1p_ABSTRACT. The new wrapper receives the context's f, w and b values.
				return new MM_8R20W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_8R20W1p_ABSTRACT)m);
			}
		});
		// Wrapped macros were added to aggrs in place, so only diagnostics go back to the caller.
		return rv.diag();
	}
}
