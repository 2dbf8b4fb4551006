/*
 * Builds 2R1W macros by running each of its fourteen dependency algorithms, or a '+'-separated
 * list from the context, and wrapping every returned macro in an MM_2R1W. getMacros chooses the
 * algorithms, genMacrosForOneAlgo runs one of them and adds its wrapped macros to a shared
 * latency-keyed aggregator map, and the merged diagnostics are returned with the aggregated
 * result.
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

/**
 * Generate memory macros for 2R1W ports.
 *
 */
public class A_MM_2R1W extends AlgoBase<MM_2R1W> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_2R1W() {
		super();
	}

	public A_MM_2R1W(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_2R1W";
		PortCapability pc = PortCapability.portCap("2R1W");
		List<String> tags = null;
		List<String> deps = Utils.arrList("2R1W_2p_XR", "2R1W_A182", "2R1W_A682", "2R1W_A70", "2R1W_A71", "2R1W_A72",
				"2R1W_A73", "2R1W_A74", "2R1W_A82", "2R1W_B780", "2R1W_B781", "2R1W_B783", "2R1W_B80", "2R1W_BASE2");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R1W>>> getMacros(final AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_2R1W>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// Only two or more '+'-separated names replace the dependency list; for example "P+Q" runs
		// exactly P and Q, while a single name falls back to all fourteen dependencies.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (String algo : ((specificAlgos.size() > 1) ? specificAlgos : this.algoProps().getAllDepAlgos())) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R1W>> aggrs, final AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug)
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		// Each dependency receives the context re-associated with its own short name, and its
		// diagnostics are returned to be merged by the caller.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R1W, AlgoContext, MacroLike>() {
			@Override
			public MM_2R1W invoke(AlgoContext ax, MacroLike m) {
				// The cast requires every dependency macro to be an MM_2R1W_ABSTRACT.
				return new MM_2R1W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1W_ABSTRACT) m);
			}
		});
		return rv.diag();
	}
}
