/*
 * Builds MM_1R1W1p_BASE macros from the 1R1W1p_BASE1 and 1R1W1p_LIB dependencies, or from
 * algorithms named explicitly in the context. Each selected algorithm runs in turn. Its macros are
 * wrapped and merged into one aggregator map, and its diagnostics are combined into the returned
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

public class A_MM_1R1W1p_BASE extends AlgoBase<MM_1R1W1p_BASE> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W1p_BASE.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R1W1p_BASE() { super(); }

	public A_MM_1R1W1p_BASE(AlgoRunner algoRunner) { super(algoRunner); }

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R1W1p_BASE";
		PortCapability pc = PortCapability.portCap("1R1W1p");
		List<String> tags = null;
		List<String> deps = Utils.arrList("1R1W1p_BASE1", "1R1W1p_LIB");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency,List<MM_1R1W1p_BASE>>> getMacros(AlgoContext ax) {
		HashMap<Latency,Aggregator<MM_1R1W1p_BASE>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Splitting on "+" decides the set: two or more names, as in "X+Y", override the
		// dependency list, while one name uses both dependencies.
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_1R1W1p_BASE>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

		// ax.assocAlgo gives the dependency a context for its own short name; its diagnostics are
		// returned for the caller to merge.
		RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new fn2<MM_1R1W1p_BASE,AlgoContext,MacroLike>() {
			@Override public MM_1R1W1p_BASE invoke(AlgoContext ax, MacroLike m) {
				// The wrapper takes frequency, words and bits from the context that addToAggr
				// passes in, and throws ClassCastException for any macro that is not an
				// MM_1R1W1p_ABSTRACT.
				return new MM_1R1W1p_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1W1p_ABSTRACT) m);
			}
		});

		return rv.diag();
	}

}
