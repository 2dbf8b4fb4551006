/*
 * Builds 3RW macros by wrapping the macros that other algorithms produce. getMacros splits the
 * context's algorithm string on '+': if that yields more than one name, exactly those algorithms
 * run, otherwise both declared dependencies, 3RW_dp_MT and 3RW_dp_RL, are used. Each algorithm is
 * run with the context reassigned to its short name, each returned macro is wrapped and added to a
 * shared latency-keyed aggregator, and all diagnostics are combined into the result.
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

public class A_MM_3RW extends AlgoBase<MM_3RW> {

	@SuppressWarnings("unused")
	private static final Logger L = LoggerFactory.getLogger(A_MM_3RW.class);

	private static final boolean debug = L.isDebugEnabled();

	public A_MM_3RW() {
	}

	public A_MM_3RW(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {

		String name = "A_MM_3RW";
		PortCapability pc = PortCapability.portCap("3RW");
		List<String> tags = null;
		List<String> deps = Utils.arrList("3RW_dp_MT", "3RW_dp_RL");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_3RW>>> getMacros(AlgoContext ax) {

		HashMap<Latency, Aggregator<MM_3RW>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// For example, "X+Y" runs only X and Y, while a single name falls back to the two
		// dependencies.
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_3RW>> aggrs, AlgoContext ax) {

		AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv,
			new fn2<MM_3RW, AlgoContext, MacroLike>() {
				@Override
				public MM_3RW invoke(AlgoContext ax, MacroLike m) {
					// Every macro from the dependency must be an MM_3RW_ABSTRACT, otherwise this
					// cast throws ClassCastException.
					return new MM_3RW(algoRunner, ax, ax.f, ax.w, ax.b, (MM_3RW_ABSTRACT) m);
				}
			});
		return rv.diag();
	}
}
