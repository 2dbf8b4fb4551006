/*
 * Builds MM_8R8W1p macros by running other algorithms and wrapping their output. getMacros chooses
 * the algorithms: either those joined by "+" in ax.a when it names more than one, or the two
 * dependencies. genMacrosForOneAlgo runs each one, wraps every returned MacroLike, and adds it to
 * a latency-keyed aggregator map shared across all runs. The merged diagnostics and aggregators
 * become the result.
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

public class A_MM_8R8W1p extends AlgoBase<MM_8R8W1p> {
	static private final Logger L = LoggerFactory.getLogger(A_MM_8R8W1p.class);
	/**
	 * Evaluated once when the class loads, so the debug message below ignores later changes to the
	 * log level.
	 */
	static private final boolean debug = L.isDebugEnabled();
	
	/* no algocontext constructor - only there for bootstrap purposes */
	public A_MM_8R8W1p() {}
	
	public A_MM_8R8W1p(AlgoRunner algoRunner) {super(algoRunner);}
	
	@Override
	protected AlgoProps algoProps() {
		/* name, portcap, isPseudoAlgo, tags, deps, typeProps */
		final String name = "A_MM_8R8W1p";
		final PortCapability pc = PortCapability.portCap("8R8W1p");
		final List<String> tags = null;
		// When ax.a names at most one algorithm, both dependencies run in order and their results
		// merge into the same aggregators.
		final List<String> deps = Utils.arrList("8R8W1p_P54", "8R8W1p_P602");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}
	
	@Override
	public RV<HashMap<Latency, List<MM_8R8W1p>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_8R8W1p>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// Example: ax.a = "A+B" splits on the escaped "+" into two names, so A and B run instead
		// of the dependencies.
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}
	
	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_8R8W1p>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) {L.debug("**************************** Starting algo " + algoProps.getShortName());}
		// Runs the child under a context bound to its own short name.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_8R8W1p, AlgoContext, MacroLike>(){
			@Override
			public MM_8R8W1p invoke(AlgoContext ax, MacroLike m) {
				// Each child macro must be an MM_8R8W1p_ABSTRACT, or the cast throws. It is
				// wrapped with the context's f, w and b values.
				return new MM_8R8W1p(algoRunner, ax, ax.f, ax.w, ax.b, (MM_8R8W1p_ABSTRACT)m);
			}
		});
		// The wrapped macros have already been added to aggrs, so only diagnostics go back.
		return rv.diag();
	}
}
