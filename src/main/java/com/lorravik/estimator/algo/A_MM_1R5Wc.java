/*
 * Builds 1R5Wc macros by running several sub-algorithms through the runner and merging their
 * output. getMacros picks the sub-algorithm names. genMacrosForOneAlgo runs each one with a
 * context tied to that name, wraps every returned macro as an MM_1R5Wc, and adds it to a
 * per-latency aggregator map shared across the loop. The diagnostics of every run are merged into
 * the final result.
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

public class A_MM_1R5Wc extends AlgoBase<MM_1R5Wc> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R5Wc.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R5Wc() {
	}

	public A_MM_1R5Wc(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R5Wc";
		PortCapability pc = PortCapability.portCap("1R5Wc");
		List<String> tags = null;
		List<String> deps = Utils.arrList("1R5Wc_F1", "1R5Wc_F2", "1R5Wc_F3", "1R5Wc_F4");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R5Wc>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_1R5Wc>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// A value such as "X+Y" in ax.a splits into two names and only those run; a single name or
		// an empty value falls back to all dependency algorithms.
		for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R5Wc>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
		// The sub-algorithm gets a context associated with its own short name rather than the
		// caller's context, so its results and diagnostics are produced for that name.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R5Wc, AlgoContext, MacroLike>() {
			@Override
			public MM_1R5Wc invoke(AlgoContext ax, MacroLike m) {
				// Each sub-macro is cast to MM_1R5Wc_ABSTRACT, so every algorithm run here must
				// return macros of that type or the cast fails with ClassCastException.
				return new MM_1R5Wc(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R5Wc_ABSTRACT) m);
			}
		});
		return rv.diag();
	}
}
