/*
 * Builds MM_1R2W macros by running each chosen algorithm and wrapping what it returns. getMacros
 * decides which algorithms to run. genMacrosForOneAlgo runs one of them and adds its wrapped
 * results to an aggregator map shared across the loop, and that map plus the accumulated
 * diagnostics becomes the result.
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

public class A_MM_1R2W extends AlgoBase<MM_1R2W> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R2W.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R2W() {}

    public A_MM_1R2W(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override protected AlgoProps algoProps() {
	String name = "A_MM_1R2W";
	PortCapability pc = PortCapability.portCap("1R2W");
	List<String> tags = null;
	List<String> deps = Utils.arrList("1R2W_A63", "1R2W_A64", "1R2W_A65", "1R2W_A663", "1R2W_A69", "1R2W_A691", "1R2W_B785", "1R2W_B786", "1R2W_B90");
	return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R2W>>> getMacros(AlgoContext ax) {
	final HashMap<Latency, Aggregator<MM_1R2W>> aggrs = Utils.newHashMap();
	Diag diag = Diag.NEW_EMPTY();
	List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
	// Only a '+'-joined name with at least two parts overrides the list; otherwise the
	// dependencies from algoProps are run, each adding to the same aggregators.
	for(String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
	    diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
	}
	return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_1R2W>> aggrs,
				     AlgoContext ax) {
	AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
	AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
	if(debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }
	// The context is rebound to the dependency's short name before the call. Every macro returned
	// is cast to MM_1R2W_ABSTRACT and wrapped using the f, w and b of the context passed to the
	// wrapper, and only this dependency's diagnostics are returned to the caller.
	RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
	addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R2W, AlgoContext, MacroLike>() {
		@Override public MM_1R2W invoke(AlgoContext ax, MacroLike m) {
		    return new MM_1R2W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R2W_ABSTRACT)m);
		}
	    });
	return rv.diag();
    }
}
