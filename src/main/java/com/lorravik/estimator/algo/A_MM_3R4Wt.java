/*
 * Builds 3R4Wt macros by delegating to dependency algorithms and wrapping each returned macro in
 * an MM_3R4Wt. getMacros chooses the algorithm list, genMacrosForOneAlgo runs one of them under a
 * context carrying that algorithm's short name, and all results land in one shared latency-keyed
 * aggregator map whose diagnostics are collected into a single Diag.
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

/**
 * 3R4Wt DP SRAM BASE Algorithm
 *
 * tagged: BASE
 * capability: 3R4Wt
 */
public class A_MM_3R4Wt extends AlgoBase<MM_3R4Wt> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_3R4Wt.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_3R4Wt() {
	}

	public A_MM_3R4Wt(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_3R4Wt";
		PortCapability pc = PortCapability.portCap("3R4Wt");
		List<String> tags = null;
		// The only default dependency, used whenever the context lists fewer than two algorithms.
		List<String> deps = Utils.arrList(
				"3R4Wt_A678");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_3R4Wt>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_3R4Wt>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// A '+'-joined list of two or more names in ax.a overrides the defaults; one name alone,
		// e.g. "X", still runs the full dependency list.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for(String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()))
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo,
			HashMap<Latency, Aggregator<MM_3R4Wt>> aggrs,
			AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if(debug)
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		RV<HashMap<Latency, List<MacroLike>>>
			rv	= algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_3R4Wt, AlgoContext, MacroLike>() {
			@Override
			public MM_3R4Wt invoke(AlgoContext ax, MacroLike m) {
				// The cast requires every dependency macro to be an MM_3R4Wt_ABSTRACT; anything
				// else throws ClassCastException.
				return new MM_3R4Wt(algoRunner,
						ax, ax.f, ax.w, ax.b, (MM_3R4Wt_ABSTRACT)m);
			}
		});
		return rv.diag();
	}
}
