/*
 * Produces MM_1R1RU macros by delegating to other algorithms and wrapping each macro they return.
 * getMacros decides which algorithms to run. genMacrosForOneAlgo resolves one of them through the
 * runner, calls its getMacros with an associated context, and lets addToAggr convert each
 * MacroLike into an MM_1R1RU via the supplied fn2. All runs share one aggregator map keyed by
 * latency, and their diagnostics are collected into one Diag that aggrsToRes returns with the map.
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
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_1R1RU extends AlgoBase<MM_1R1RU> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RU.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R1RU() {}
	
	public A_MM_1R1RU(final AlgoRunner algoRunner) {
		super(algoRunner);
	}
	
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R1RU";
		final PortCapability pc = PortCapability.portCap("1R1RU");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList("1R1RU_Z100");
		final List<TypeProps> props = null;
		return new AlgoProps(name, pc, false, tags, deps, props);
	}

	public RV<HashMap<Latency, List<MM_1R1RU>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R1RU>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// A '+'-separated list in ax.a is honoured only if it has at least two entries; otherwise
		// the dependency list from algoProps(), built from "1R1RU_Z100", is run instead.
		final List<String> algoNames = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
		for(final String algo : algoNames) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(
			final String algo,
			final HashMap<Latency, Aggregator<MM_1R1RU>> aggrs,
			final AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if(debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		// The sub-algorithm gets the context from assocAlgo with its own short name rather than
		// the caller's ax.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new fn2<MM_1R1RU, AlgoContext, MacroLike>() {
			public MM_1R1RU invoke(final AlgoContext ax, final MacroLike m) {
				// Each macro from the sub-algorithm must be an MM_1R1RU_ABSTRACT, or the cast
				// throws ClassCastException.
				return new MM_1R1RU(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1RU_ABSTRACT)m); 
			}
		});
		return rv.diag();		
	}
}
