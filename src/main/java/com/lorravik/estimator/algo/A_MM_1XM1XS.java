/*
 * Gathers 1XM1XS macros from the listed dependency algorithms and wraps each one as an MM_1XM1XS
 * in a single aggregation. For each chosen algorithm, genMacrosForOneAlgo fetches its instance
 * from the AlgoRunner and calls its getMacros with the context re-associated to that algorithm's
 * short name. It then merges the results into the shared aggrs map and returns that run's
 * diagnostics for getMacros to combine.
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

public class A_MM_1XM1XS extends AlgoBase<MM_1XM1XS>{
	private static final Logger 		L		= LoggerFactory.getLogger(A_MM_1XM1XS.class);
	private static final boolean		debug	= L.isDebugEnabled();

	public A_MM_1XM1XS() {
	}

	public A_MM_1XM1XS(AlgoRunner ar) {
		super(ar);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1XM1XS";
		PortCapability pc = PortCapability.portCap("1XM1XS");
		List<String> tags = null;
		List<String> deps = Utils.arrList("1XM1XS_BDG_C1","1XM1XS_BDG_C2","1XM1XS_BDG_C3","1XM1XS_BDG_C4","1XM1XS_BDG_C5","1XM1XS_BDG_C6");
		AlgoProps ap = new AlgoProps(name, pc, false, tags, deps, null);
		return ap;
	}

	@Override
	public RV<HashMap<Latency, List<MM_1XM1XS>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_1XM1XS>> aggrs = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		// The '+' split decides the set: two or more names, as in "1XM1XS_BDG_C1+1XM1XS_BDG_C3",
		// run only those, while one name runs all dependency algorithms.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
	
		for (String algo: ( specificAlgos.size()>1 ? specificAlgos : algoProps().getAllDepAlgos())) {
			diag._addAll( genMacrosForOneAlgo(algo, aggrs, ax));
		}
		
		return this.<MM_1XM1XS>aggrsToRes(aggrs, diag);
	}
	
	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1XM1XS>> aggrs, AlgoContext ax) {

		// Run the algorithm
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj
				.getMacros(ax.assocAlgo(algoProps.getShortName()));
		// Each sub-macro is wrapped with the sub-algorithm's own context and added to the
		// aggregator shared by all algorithms in this call.
		addToAggr(ax, aggrs,rv, new Utils.fn2<MM_1XM1XS, AlgoContext, MacroLike>() {
			@Override
			public MM_1XM1XS invoke(AlgoContext ax, MacroLike m) {
				// The cast expects MM_1XM1XS_ABSTRACT results; any other macro type raises
				// ClassCastException.
				return new MM_1XM1XS(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1XM1XS_ABSTRACT) m);
			}
		});
		return rv.diag();
	}
	
}
