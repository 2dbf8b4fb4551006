/*
 * Builds 1R1Ws memory macros by running other algorithms and wrapping what they return. getMacros
 * chooses the algorithm names to run. genMacrosForOneAlgo asks the runner for each algorithm's
 * instance, fetches its macros and hands them to addToAggr with a factory that turns a macro into
 * an MM_1R1Ws_MEMOIR, all into one latency-keyed aggregator map. aggrsToRes then turns that map
 * and the merged diagnostics into the result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;

import com.lorravik.common.util.Utils.fn2;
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

public class A_MM_1R1Ws_MEMOIR extends AlgoBase<MM_1R1Ws_MEMOIR> {

	private final static Logger L = LoggerFactory.getLogger(A_MM_1R1Ws_MEMOIR.class);
	private final static boolean debug = L.isDebugEnabled();

	public A_MM_1R1Ws_MEMOIR() {
	}

	public A_MM_1R1Ws_MEMOIR(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R1Ws_MEMOIR";
		PortCapability pc = PortCapability.portCap("1R1Ws");
		List<String> tags = null;
		List<String> deps = arrList("1R1Ws_S21");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R1Ws_MEMOIR>>> getMacros(AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R1Ws_MEMOIR>> aggrs = newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// ax.a is split on a literal plus sign, and the split list is used only when it holds more
		// than one name. A single name, with no plus, falls back to the dependency list, while
		// "X+Y" runs X and then Y.
		final List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
		for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
			// Every algorithm feeds the same aggrs map, and each one's diagnostics are merged into
			// one Diag.
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_1R1Ws_MEMOIR>> aggrs, AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
		// The delegate is called with a context re-associated to its own short name, not with the
		// caller's ax unchanged.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv,
		                  new fn2<MM_1R1Ws_MEMOIR, AlgoContext, MacroLike>() {
			                  public MM_1R1Ws_MEMOIR invoke(AlgoContext ax, MacroLike m) {
				                  // Uses the context passed to invoke; the cast throws
				                  // ClassCastException unless the delegate's macros are
				                  // MM_1R1Ws_ABSTRACT.
				                  return new MM_1R1Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1Ws_ABSTRACT) m);
			                  }
		                  });
		return rv.diag();
	}

}
