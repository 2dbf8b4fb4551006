/*
 * Collects MM_1R1W1p macros by running other algorithms and wrapping each macro they return.
 * getMacros chooses which algorithms run. genMacrosForOneAlgo runs one of them and adds its
 * wrapped results to a shared aggregator map, which aggrsToRes turns into the latency-keyed result
 * with the combined diagnostics.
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

public class A_MM_1R1W1p extends AlgoBase<MM_1R1W1p> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W1p.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R1W1p() { super(); }

	public A_MM_1R1W1p(AlgoRunner algoRunner) { super(algoRunner); }

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R1W1p";
		PortCapability pc = PortCapability.portCap("1R1W1p");
		List<String> tags = null;
		List<String> deps = Utils.arrList("1R1W1p_BASE1", "1R1W1p_LIB", "1R1W1p_P10", "1R1W1p_P600");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency,List<MM_1R1W1p>>> getMacros(AlgoContext ax) {
		HashMap<Latency,Aggregator<MM_1R1W1p>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// The context's algorithm name is split on "+": "X+Y" runs only X and Y, while a single
		// name falls back to every dependency algorithm.
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_1R1W1p>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

		// The dependency runs on the context that ax.assocAlgo associates with its short name, and
		// its diagnostics are returned for the caller to merge.
		RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new fn2<MM_1R1W1p,AlgoContext,MacroLike>() {
			@Override public MM_1R1W1p invoke(AlgoContext ax, MacroLike m) {
				// Every macro from a dependency must be an MM_1R1W1p_ABSTRACT, or the cast throws
				// ClassCastException.
				return new MM_1R1W1p(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1W1p_ABSTRACT) m);
			}
		});

		return rv.diag();
	}

}
