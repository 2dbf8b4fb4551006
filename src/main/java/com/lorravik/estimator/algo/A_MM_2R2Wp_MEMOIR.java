/*
 * Builds 2R2Wp memoir macros by running other macro algorithms and wrapping each macro they
 * return. getMacros chooses which algorithms run, and genMacrosForOneAlgo runs one of them under a
 * context tied to its short name. All results go into one latency-keyed aggregator map, and every
 * run's diagnostics are merged into the returned result.
 */
package com.lorravik.estimator.algo;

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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.fn2;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;

public class A_MM_2R2Wp_MEMOIR extends AlgoBase<MM_2R2Wp_MEMOIR> {
    private final static Logger L = LoggerFactory.getLogger(A_MM_2R2Wp_MEMOIR.class);
    private final static boolean debug = L.isDebugEnabled();

    public A_MM_2R2Wp_MEMOIR () {
    }
    public A_MM_2R2Wp_MEMOIR (AlgoRunner algoRunner) {
	super(algoRunner);
    }
    protected AlgoProps algoProps() {
	String name = "A_MM_2R2Wp_MEMOIR";
	PortCapability pc = PortCapability.portCap("2R2Wp");
	List<String> tags = null;
	// Used only when the context does not name several algorithms itself.
	List<String> deps = arrList("2R2Wp_P53");
	return new AlgoProps(name, pc, false, tags, deps, null);
    }
    public RV<HashMap<Latency, List<MM_2R2Wp_MEMOIR>>> getMacros(final AlgoContext ax) {
	HashMap<Latency, Aggregator<MM_2R2Wp_MEMOIR>> aggrs = newHashMap();
	Diag diag = Diag.NEW_EMPTY();

	// If ax.a names several algorithms joined by '+', exactly those run, in that order. A single
	// name falls back to the dependency list, here just 2R2Wp_P53.
	List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
	for(String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()))
	    diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
	return aggrsToRes(aggrs, diag);
    }
    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R2Wp_MEMOIR>> aggrs, final AlgoContext ax) {
	AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
	AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
	if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

	RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
	// Each returned macro is cast to MM_2R2Wp_ABSTRACT, which throws ClassCastException for any
	// other kind. It is then wrapped with the frequency, words and bits of the context that
	// addToAggr passes in.
	addToAggr(ax, aggrs, rv, new fn2<MM_2R2Wp_MEMOIR, AlgoContext, MacroLike>() { public MM_2R2Wp_MEMOIR invoke(AlgoContext _ax, MacroLike m) {
	    MM_2R2Wp_MEMOIR p = new MM_2R2Wp_MEMOIR(algoRunner, _ax, _ax.f, _ax.w, _ax.b, (MM_2R2Wp_ABSTRACT) m);
	    return p; }});

	// Only the sub-algorithm's diagnostics are returned, because its macros have already gone into
	// aggrs.
	return rv.diag();
    }

}
