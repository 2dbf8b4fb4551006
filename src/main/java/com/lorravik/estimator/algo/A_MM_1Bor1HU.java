/*
 * Builds 1Bor1HU memories by running other algos and wrapping each macro they return. getMacros
 * splits the requested algo name on '+'; when that gives more than one name, only those algos run,
 * otherwise every algo from getAllDepAlgos() runs. Each sub-algo's macros go into one shared
 * latency-keyed aggregator and its diag is appended to the result.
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

public class A_MM_1Bor1HU extends AlgoBase<MM_1Bor1HU> {
    private static final Logger L         = LoggerFactory.getLogger(A_MM_1Bor1HU.class);
    private static final boolean  debug     = L.isDebugEnabled();
	
    public A_MM_1Bor1HU() {};
    public A_MM_1Bor1HU(AlgoRunner algoRunner) {
    	super(algoRunner);
    }
    
    @Override
	protected AlgoProps algoProps() {
    	String name = "A_MM_1Bor1HU";
    	PortCapability pc = PortCapability.portCap("1Bor1HU");
    	List<String> tags = null;
    	List<String> deps = Utils.arrList("1Bor1HU_H1");
    	return new AlgoProps(name, pc, false, tags, deps, null);
    }

	@SuppressWarnings("rawtypes")
	@Override public RV<HashMap<Latency, List<MM_1Bor1HU>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_1Bor1HU>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Try to get user requested set of macros
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// A lone name does not count as a selection: "X+Y" runs X and Y, while "X" falls back to
		// the dependency list.
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
    }

    @SuppressWarnings("unchecked")
	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1Bor1HU>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug)  L.debug("**************************** Starting algo " + algoProps.getShortName());
		// The context is re-associated with the sub-algo's short name before that algo is queried.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1Bor1HU, AlgoContext, MacroLike>() {
			@Override
			public MM_1Bor1HU invoke(AlgoContext ax, MacroLike m) {
				// Each returned macro is cast to MM_1Bor1HU_ABSTRACT, so every algo run here must
				// produce that type.
				return new MM_1Bor1HU(algoRunner, ax, ax.f, ax.w, ax.b,  (MM_1Bor1HU_ABSTRACT) m);
			}
		});
		return rv.diag();
	}
}
