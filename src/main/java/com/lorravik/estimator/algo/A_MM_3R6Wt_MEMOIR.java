/*
 * Builds 3R6Wt MEMOIR macros by wrapping the macros that other algorithms produce. getMacros
 * splits the context's algorithm string on '+': if that yields more than one name, exactly those
 * algorithms run, otherwise the declared dependency list is used. For each algorithm,
 * genMacrosForOneAlgo runs it with the context reassigned to that algorithm's short name. It then
 * wraps each returned macro and adds it to one shared latency-keyed aggregator, and the
 * diagnostics of all runs are combined into the result.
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

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_3R6Wt_MEMOIR extends AlgoBase<MM_3R6Wt_MEMOIR> {

	@SuppressWarnings("unused")
	private static final Logger L = LoggerFactory.getLogger(A_MM_3R6Wt_MEMOIR.class);

	private static final boolean debug = L.isDebugEnabled();

	public A_MM_3R6Wt_MEMOIR() {
	}

	public A_MM_3R6Wt_MEMOIR(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {

		String name = "A_MM_3R6Wt_MEMOIR";
		PortCapability pc = PortCapability.portCap("3R6Wt");
		List<String> tags = null;
		List<String> deps = Utils.arrList("3R6Wt_A675");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_3R6Wt_MEMOIR>>> getMacros(AlgoContext ax) {

		HashMap<Latency, Aggregator<MM_3R6Wt_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// For example, "X+Y" runs only X and Y, while a single name runs every declared
		// dependency.
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_3R6Wt_MEMOIR>> aggrs, AlgoContext ax) {

		AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		
		addToAggr(ax, aggrs, rv,
			new fn2<MM_3R6Wt_MEMOIR, AlgoContext, MacroLike>() {
				@Override
				public MM_3R6Wt_MEMOIR invoke(AlgoContext ax, MacroLike m) {
					// Every macro from the dependency must be an MM_3R6Wt_ABSTRACT, otherwise this
					// cast throws ClassCastException.
					return new MM_3R6Wt_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_3R6Wt_ABSTRACT) m);
				}
			});
		return rv.diag();
	}
}
