/*
 * Collects macros from several 1XM1XS algorithms and wraps each one in MM_1XM1XS_MEMOIR. They are
 * pooled into one latency-keyed result along with the combined diagnostics of every algorithm it
 * ran.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

public class A_MM_1XM1XS_MEMOIR extends AlgoBase<MM_1XM1XS_MEMOIR> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1XM1XS_MEMOIR.class);	

	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1XM1XS_MEMOIR() {
		super();
	}
	public A_MM_1XM1XS_MEMOIR(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	protected AlgoProps algoProps() {
		String name = "A_MM_1XM1XS_MEMOIR";
		PortCapability pc = PortCapability.portCap("1XM1XS");
		List<String> tags = null;
		List<String> deps = Utils.arrList(
				"1XM1XS_BDG_C1",
				"1XM1XS_BDG_C2",
				"1XM1XS_BDG_C3",
				"1XM1XS_BDG_C4",
				"1XM1XS_BDG_C5",
				"1XM1XS_BDG_C6");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	/**
	 * ax.a is split on '+'. Two or more names, e.g. "1XM1XS_BDG_C2+1XM1XS_BDG_C5", run just those
	 * algorithms, while fewer than two run every dependency algorithm. All of them feed the same
	 * aggrs map.
	 */
	public RV<HashMap<Latency, List<MM_1XM1XS_MEMOIR>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1XM1XS_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	/**
	 * The dependency is queried with the context re-associated to its short name. Each returned
	 * macro is wrapped with the f, w and b of the context handed to invoke. The cast requires
	 * every macro to be an MM_1XM1XS_ABSTRACT, otherwise a ClassCastException is thrown.
	 */
	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1XM1XS_MEMOIR>> aggrs, final AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		
		if (debug)
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		this.<MM_1XM1XS_MEMOIR>addToAggr(ax, aggrs, rv,
			new fn2<MM_1XM1XS_MEMOIR, AlgoContext, MacroLike>() {
				public MM_1XM1XS_MEMOIR invoke(AlgoContext ax, MacroLike m) {
					return new MM_1XM1XS_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1XM1XS_ABSTRACT) m);
				}
			});
		return rv.diag();
	}
}
