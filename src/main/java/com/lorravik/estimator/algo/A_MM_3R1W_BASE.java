/*
 * Collects 3R1W macros from several dependent algorithms and wraps each as an MM_3R1W_BASE in one
 * shared set of latency aggregators. The name string in the context decides which algorithms run,
 * and their diagnostics are merged into the result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.*;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

public class A_MM_3R1W_BASE extends AlgoBase<MM_3R1W_BASE> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W_BASE.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_3R1W_BASE() {  }
	public A_MM_3R1W_BASE(AlgoRunner algoRunner) { super(algoRunner); }

	@Override protected AlgoProps algoProps() { String name = "A_MM_3R1W_BASE"; PortCapability pc = portCap("3R1W");
		List<String> tags = null;
		List<String> deps = arrList("3R1W_B100", "3R1W_B790", "3R1W_B791", "3R1W_BASE2");
	return new AlgoProps(name, pc, false, tags, deps, null); }

	@SuppressWarnings("unchecked") @Override public RV<HashMap<Latency, List<MM_3R1W_BASE>>> getMacros(final AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_3R1W_BASE>> aggrs = newHashMap(); Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
		// When ax.a names more than one algorithm joined by '+', only those run, e.g.
		// "3R1W_B100+3R1W_B791" runs two; a single name runs every dependency listed in algoProps.
		for(String algo : ((specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())) { diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax)); } return aggrsToRes(aggrs, diag);
	}
	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_3R1W_BASE>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

		// The dependency receives the context re-targeted to its own short name, and its
		// diagnostics are returned for the caller to merge.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		// Each returned macro is cast to MM_3R1W_ABSTRACT, so a dependency yielding another macro
		// type fails here; it is wrapped with the context's frequency, words and bits.
		addToAggr(ax, aggrs, rv, new fn2<MM_3R1W_BASE, AlgoContext, MacroLike>(){ @Override public MM_3R1W_BASE invoke(AlgoContext ax, MacroLike m) {
			return new MM_3R1W_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_3R1W_ABSTRACT) m); }});
		return rv.diag();
	}
}
