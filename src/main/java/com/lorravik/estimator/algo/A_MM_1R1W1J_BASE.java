/*
 * Collects MM_1R1W1J_BASE macros the same way. Each selected 1R1W1J algorithm is run through the
 * runner, its macros are wrapped and pooled in one aggregator map, and the pooled diagnostics
 * travel with the final aggrsToRes result.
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

public class A_MM_1R1W1J_BASE extends AlgoBase<MM_1R1W1J_BASE> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W1J_BASE.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R1W1J_BASE() { super(); }
	public A_MM_1R1W1J_BASE(final AlgoRunner algoRunner) { super(algoRunner); }

	/**
	 * Shares the 1R1W1J port capability and the single 1R1W1J_T100 dependency, so without an
	 * explicit list it draws on the same source algorithm as A_MM_1R1W1J.
	 */
	@Override protected AlgoProps algoProps() {
		String name = "A_MM_1R1W1J_BASE";
		PortCapability pc = PortCapability.portCap("1R1W1J");
		List<String> tags = null;
		List<String> deps = Utils.<String>arrList("1R1W1J_T100");
		return new AlgoProps(
				name,
				pc,
				false,
				tags,
				deps,
				null /* depTypeProps */
		);
	}

	@Override public RV<HashMap<Latency, List<MM_1R1W1J_BASE>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_1R1W1J_BASE>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// With "X+Y" both X and Y run; any name without '+' falls back to the dependencies.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for(String a: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(a, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo, HashMap<Latency, Aggregator<MM_1R1W1J_BASE>> aggrs, final AlgoContext ax) {
		AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);

		if(debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }
		// Inner macros are cast to MM_1R1W1J_ABSTRACT, the same type A_MM_1R1W1J expects, before
		// being wrapped into MM_1R1W1J_BASE.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1W1J_BASE, AlgoContext, MacroLike>() {
			@Override public MM_1R1W1J_BASE invoke(AlgoContext ax, MacroLike m) {
				return new MM_1R1W1J_BASE(
						algoRunner,
						ax,
						ax.f,
						ax.w,
						ax.b,
						(MM_1R1W1J_ABSTRACT)m
				);
			}
		});
		return rv.diag();
	}
}
