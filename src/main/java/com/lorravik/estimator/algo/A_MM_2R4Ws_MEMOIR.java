/*
 * Produces MM_2R4Ws_MEMOIR macros by running other algorithms and wrapping each returned macro,
 * aggregated by Latency. getMacros chooses the algorithms, and genMacrosForOneAlgo handles one of
 * them, adding into an aggregator map shared across the loop. That map and the collected
 * diagnostics become the result.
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

public class A_MM_2R4Ws_MEMOIR extends AlgoBase<MM_2R4Ws_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R4Ws_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R4Ws_MEMOIR() {
    }

    public A_MM_2R4Ws_MEMOIR(AlgoRunner algoRunner) {
	super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
	final String name = "A_MM_2R4Ws_MEMOIR";
	final PortCapability pc = PortCapability.portCap("2R4Ws");
	List<String> tags = null;
	List<String> deps = Utils.arrList("2R4Ws_S81", "2R4Ws_S810");
	return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R4Ws_MEMOIR>>> getMacros(final AlgoContext ax) {
	final HashMap<Latency, Aggregator<MM_2R4Ws_MEMOIR>> aggrs = Utils.newHashMap();
	final Diag diag = Diag.NEW_EMPTY();

	List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
	// With two or more '+'-separated names in ax.a, those run in order; a single name, e.g.
	// "A_MM_2R4Ws_MEMOIR", falls back to getAllDepAlgos.
	for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
	    diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
	}
	return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_2R4Ws_MEMOIR>> aggrs,
	    final AlgoContext ax) {
	final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
	AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
	if (debug) {
	    L.debug("**************************** Starting algo " + algoProps.getShortName());
	}
	// The dependency sees the context reassociated with its short name, and its diagnostics are
	// returned for getMacros to merge.
	RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
	addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R4Ws_MEMOIR, AlgoContext, MacroLike>() {
	    @Override
	    public MM_2R4Ws_MEMOIR invoke(AlgoContext ax, MacroLike m) {
		// The cast requires each dependency macro to be an MM_2R4Ws_ABSTRACT; frequency, words and
		// bits come from the context passed to invoke.
		return new MM_2R4Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R4Ws_ABSTRACT) m);
	    }
	});
	return rv.diag();
    }

}
