/*
 * Builds 4RW memory macros by running dependency algorithms and wrapping each macro they return as
 * an MM_4RW. getMacros chooses which dependency algorithms to run. genMacrosForOneAlgo runs one of
 * them through the shared algoRunner and adds its wrapped results to a latency-keyed map of
 * aggregators. aggrsToRes turns that map and the merged diagnostics into the result.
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

public class A_MM_4RW extends AlgoBase<MM_4RW> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_4RW.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_4RW(){}
	public A_MM_4RW(AlgoRunner algoRunner){ super(algoRunner); }
	@Override protected AlgoProps algoProps() { 
		String name = "A_MM_4RW";
		PortCapability pc = PortCapability.portCap("4RW");
		List<String> tags = null;
		// Unless ax.a names several algorithms, getMacros runs these dependencies.
		List<String> deps = Utils.arrList("4RW_dp_MT", "4RW_dp_RL");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override public RV<HashMap<Latency, List<MM_4RW>>> getMacros(AlgoContext ax) {
		// run on the algos listed in ax.a, or on all deps
		HashMap<Latency, Aggregator<MM_4RW>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();		
		
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// Only a split with more than one entry replaces the dependencies. "4RW_dp_MT+4RW_dp_RL"
		// runs just those two, while a single "4RW_dp_MT" gives one entry and falls back to all
		// dependency algorithms.
		for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) 			
				diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));		
		
		return aggrsToRes(aggrs, diag);
	}
	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_4RW>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = getAlgoProps(algo);
		@SuppressWarnings("unchecked")
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4RW, AlgoContext, MacroLike>(){
			// Every macro from the dependency must be an MM_4RW_ABSTRACT, or this cast throws
			// ClassCastException.
			public MM_4RW invoke(AlgoContext ax, MacroLike m) { return new MM_4RW(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4RW_ABSTRACT)m); }
		});
		
		return rv.diag();
	}			
	
	
}
