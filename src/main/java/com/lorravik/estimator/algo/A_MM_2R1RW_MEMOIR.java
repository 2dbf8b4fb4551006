/*
 * Builds 2R1RW macros by running each dependency algorithm and wrapping every macro it returns in
 * an MM_2R1RW_MEMOIR. getMacros picks the algorithms, genMacrosForOneAlgo runs one of them, and
 * all of them feed one latency-keyed aggregator map that aggrsToRes turns into the result.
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
 * Generate memory macros for 2R1RW ports. This one adapts the macros of
 * 2R1RW_XR only.
 *
 */
public class A_MM_2R1RW_MEMOIR extends AlgoBase<MM_2R1RW_MEMOIR> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R1RW_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_2R1RW_MEMOIR() {
		super();
	}

	public A_MM_2R1RW_MEMOIR(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_2R1RW_MEMOIR";
		PortCapability pc = PortCapability.portCap("2R1RW");
		List<String> tags = null;
		List<String> deps = Utils.arrList("2R1RW_XR");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R1RW_MEMOIR>>> getMacros(final AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_2R1RW_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// The algorithm field is split on '+'. Only a list of two or more names overrides the
		// declared dependencies; for example "P+Q" runs P and Q, while a single name such as "P"
		// still runs the dependency list, here just 2R1RW_XR.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (String algo : ((specificAlgos.size() > 1) ? specificAlgos : this.algoProps().getAllDepAlgos())) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R1RW_MEMOIR>> aggrs,
			final AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug)
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		// The context is re-associated with the dependency's short name so the inner algorithm
		// sees its own identity rather than this wrapper's.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R1RW_MEMOIR, AlgoContext, MacroLike>() {
			@Override
			public MM_2R1RW_MEMOIR invoke(AlgoContext ax, MacroLike m) {
				// Each macro is assumed to be an MM_2R1RW_ABSTRACT; a dependency returning any
				// other MacroLike fails this cast with a ClassCastException.
				return new MM_2R1RW_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1RW_ABSTRACT) m);
			}
		});
		return rv.diag();
	}
}
