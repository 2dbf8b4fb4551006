/*
 * Builds MM_1R4Wt macros from the output of the two dependency algorithms 1R4Wt_A662 and
 * 1R4Wt_A667, or from a '+'-joined list given in ax.a. Each algorithm runs through the AlgoRunner
 * with the context tagged with its short name, and every returned macro is wrapped as an MM_1R4Wt.
 * Results from all algorithms build up in one latency-keyed aggregator map, which becomes the
 * result together with the merged diagnostics.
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

public class A_MM_1R4Wt extends AlgoBase<MM_1R4Wt> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4Wt.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R4Wt () {}

	public A_MM_1R4Wt (final AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps () {
		final String name = "A_MM_1R4Wt";
		final PortCapability pc = PortCapability.portCap("1R4Wt");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList(new String[] {
				"1R4Wt_A662",
				"1R4Wt_A667",
		});
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R4Wt>>> getMacros (final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R4Wt>> aggrs = Utils.<Latency, Aggregator<MM_1R4Wt>> newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// Unless ax.a splits on '+' into at least two names, such as "X+Y", both declared
		// dependencies run; otherwise only the named algorithms run.
		List<String> algos = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
		for (String algo : algos)
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo (
			final String algo, final HashMap<Latency, Aggregator<MM_1R4Wt>> aggrs,
			final AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
		// The results of both dependencies go into the same aggrs map, so macros from different
		// algorithms with equal latency share one aggregator.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

		addToAggr(ax, aggrs, rv,
				new Utils.fn2<MM_1R4Wt, AlgoContext, MacroLike>() {
					@Override public MM_1R4Wt invoke (final AlgoContext ax, final MacroLike m) {
						// The cast requires MM_1R4Wt_ABSTRACT macros from every dependency; any
						// other type throws ClassCastException.
						return new MM_1R4Wt(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R4Wt_ABSTRACT)m);
					}
				});
		return rv.diag();
	}

}
