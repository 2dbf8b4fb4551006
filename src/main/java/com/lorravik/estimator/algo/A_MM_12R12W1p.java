/*
 * Builds MM_12R12W1p macros for the 12R12W1p port capability by running other algorithms and
 * wrapping their output. getMacros splits ax.a on '+'; when that names more than one algorithm
 * those are run, otherwise the declared dependency list is. Each algorithm runs through the
 * runner's instance with the context associated to its short name, its macros are wrapped into
 * per-latency aggregators by addToAggr, and diagnostics are merged before aggrsToRes builds the
 * result.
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

public class A_MM_12R12W1p extends AlgoBase<MM_12R12W1p> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_12R12W1p.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_12R12W1p() {
		super();
	}

	public A_MM_12R12W1p(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_12R12W1p";
		PortCapability pc = PortCapability.portCap("12R12W1p");
		List<String> tags = null;
		// The dependency list used whenever ax.a names at most one algorithm.
		List<String> deps = Utils.arrList("12R12W1p_P504");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_12R12W1p>>> getMacros(AlgoContext ax) {

		HashMap<Latency, Aggregator<MM_12R12W1p>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// With one name or none in ax.a, the declared dependencies are run instead.
		for (String algo : (specificAlgos.size() > 1) ? specificAlgos
				: algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo,
			HashMap<Latency, Aggregator<MM_12R12W1p>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		@SuppressWarnings("unchecked")
		AlgoBase<MacroLike> algoObj = algoRunner
				.getAlgoInstance(algo);
		if (debug) {
			L.debug("**************************** Starting algo "
					+ algoProps.getShortName());
		}

		// The context is re-associated with the sub-algorithm's short name before it is run.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax
				.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new fn2<MM_12R12W1p, AlgoContext, MacroLike>() {
			@Override
			public MM_12R12W1p invoke(AlgoContext ax, MacroLike m) {
				return new MM_12R12W1p(algoRunner, ax, ax.f, ax.w, ax.b,
						(MM_12R12W1p_ABSTRACT) m);
			}
		});
		// Only the sub-algorithm's diagnostics are returned; the caller merges them into its own
		// Diag.
		return rv.diag();
	}
}
