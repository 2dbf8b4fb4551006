/*
 * Builds 2R2Ws macros by running other macro algorithms and wrapping each macro they return.
 * getMacros chooses which algorithms run, and genMacrosForOneAlgo runs one of them under a context
 * tied to its short name. Every result lands in one shared latency-keyed aggregator map, and each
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

public class A_MM_2R2Ws extends AlgoBase<MM_2R2Ws> {
    private final static Logger L = LoggerFactory.getLogger(A_MM_2R2Ws.class);
    private final static boolean debug = L.isDebugEnabled();

    public A_MM_2R2Ws () {
    }
    public A_MM_2R2Ws (AlgoRunner algoRunner) {
	super(algoRunner);
    }
    protected AlgoProps algoProps() {
	String name = "A_MM_2R2Ws";
	PortCapability pc = PortCapability.portCap("2R2Ws");
	List<String> tags = null;
	// Both dependencies run, in this order, when the context does not name several algorithms
	// itself.
	List<String> deps = arrList("2R2Ws_S75", "2R2Ws_S750");
	return new AlgoProps(name, pc, false, tags, deps, null);
    }
    public RV<HashMap<Latency, List<MM_2R2Ws>>> getMacros(final AlgoContext ax) {
	HashMap<Latency, Aggregator<MM_2R2Ws>> aggrs = newHashMap();
	Diag diag = Diag.NEW_EMPTY();

	// If ax.a names several algorithms joined by '+', exactly those run; a single name falls back
	// to 2R2Ws_S75 then 2R2Ws_S750, both feeding the same aggrs.
	List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
	for(String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()))
	    diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
	return aggrsToRes(aggrs, diag);
    }
    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R2Ws>> aggrs, final AlgoContext ax) {
	AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
	AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
	if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

	RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
	// Each returned macro is cast to MM_2R2Ws_ABSTRACT, which throws ClassCastException for any
	// other kind. It is then wrapped with the frequency, words and bits of the context that
	// addToAggr passes in.
	addToAggr(ax, aggrs, rv, new fn2<MM_2R2Ws, AlgoContext, MacroLike>() { public MM_2R2Ws invoke(AlgoContext _ax, MacroLike m) {
            MM_2R2Ws p = new MM_2R2Ws(algoRunner, _ax, _ax.f, _ax.w, _ax.b, (MM_2R2Ws_ABSTRACT) m);
            return p; }});

	// Only diagnostics are returned, because the macros are already in aggrs.
	return rv.diag();
    }

}
