/*
 * Gathers 16R16W1p macros by calling each selected dependency algorithm and wrapping its macros as
 * MM_16R16W1p. The algorithms chosen in getMacros all add into one map of per-latency aggregators.
 * Their diags are merged into the single result that aggrsToRes builds.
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

/**
 *	Collects the macros of the dependent 16R16W1p algorithms.
 */
public class A_MM_16R16W1p extends AlgoBase<MM_16R16W1p> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_16R16W1p.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_16R16W1p() {
	}

	/* ctor that gets used by AlgoRunner */
	public A_MM_16R16W1p(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_16R16W1p";
		PortCapability pc = PortCapability.portCap("16R16W1p");
		List<String> tags = null;
		List<String> deps = Utils.arrList("16R16W1p_P510");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_16R16W1p>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_16R16W1p>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// The "+"-separated names in ax.a are used only when there are at least two, e.g. "X+Y".
		// Otherwise the algorithms listed as dependencies in algoProps are run.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	/**
	 * Returns only this algorithm's diag; the macros are added straight into the caller's
	 * aggregators.
	 */
	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_16R16W1p>> aggrs, AlgoContext ax_) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		// The sub-algorithm receives a copy of the context tied to its own short name.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax_.assocAlgo(algoProps.getShortName()));
		addToAggr(ax_, aggrs, rv, new fn2<MM_16R16W1p, AlgoContext, MacroLike>() {
			@Override
			public MM_16R16W1p invoke(AlgoContext ax_, MacroLike m) {
				// The cast requires every returned macro to be an MM_16R16W1p_ABSTRACT. The
				// wrapper takes frequency, words and bits from the context.
				return new MM_16R16W1p(algoRunner, ax_, ax_.f, ax_.w, ax_.b, (MM_16R16W1p_ABSTRACT) m);
			}
		});
		return rv.diag();
	}
}
