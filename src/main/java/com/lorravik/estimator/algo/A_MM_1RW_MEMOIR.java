/*
 * Collects 1RW macros from several other algorithms and rewraps each one as an MM_1RW_MEMOIR in
 * one shared aggregation. getMacros picks the algorithm names. genMacrosForOneAlgo runs each of
 * them through the AlgoRunner, with the context re-associated to that algorithm's short name. The
 * diagnostics of all runs are joined into the result.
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

public class A_MM_1RW_MEMOIR extends AlgoBase<MM_1RW_MEMOIR>{
	private static final Logger L = LoggerFactory.getLogger(A_MM_1RW_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();
	
	
	public A_MM_1RW_MEMOIR() {
	}
	
	public A_MM_1RW_MEMOIR(AlgoRunner ar) {
		super(ar);
	}
	
	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1RW_MEMOIR";
		PortCapability pc = PortCapability.portCap("1RW");
		List<String> tags = null;
		List<String> deps = Utils.arrList("1RW_A25","1RW_A26","1RW_A27");
		AlgoProps ap = new AlgoProps(name, pc, false, tags, deps, null);
		return ap;
	}

	@Override
	public RV<HashMap<Latency, List<MM_1RW_MEMOIR>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_1RW_MEMOIR>> aggrs = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		// Splitting on '+': "1RW_A25+1RW_A27" gives two names and runs just those, while a single
		// name, such as this algorithm's own, falls back to every dependency algorithm.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
	
		for (String algo: ( specificAlgos.size()>1 ? specificAlgos : algoProps().getAllDepAlgos())) {
			diag._addAll( genMacrosForOneAlgo(algo, aggrs, ax));
		}
		
		return this.<MM_1RW_MEMOIR>aggrsToRes(aggrs, diag);
	}
	
	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1RW_MEMOIR>> aggrs, AlgoContext ax) {

		// Run the algorithm
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj
				.getMacros(ax.assocAlgo(algoProps.getShortName()));
		// Every algorithm's output goes into the same aggrs map, so results from several
		// algorithms share latency buckets.
		addToAggr(ax, aggrs,rv, new Utils.fn2<MM_1RW_MEMOIR, AlgoContext, MacroLike>() {
			@Override
			public MM_1RW_MEMOIR invoke(AlgoContext ax, MacroLike m) {
				// The cast expects the sub-algorithm to return MM_1RW_ABSTRACT macros; any other
				// type raises ClassCastException.
				return new MM_1RW_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW_ABSTRACT) m);
			}
		});
		return rv.diag();
	}

}
