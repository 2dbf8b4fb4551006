/*
 * Produces 16M8D MEMOIR macros by running dependency algorithms and wrapping every macro they
 * return. getMacros decides which algorithm names to run, and genMacrosForOneAlgo runs one of
 * them, converts its macros into the shared latency-keyed aggregators and returns its diag. The
 * diags from all the names are combined into one result.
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

public class A_MM_16M8D_MEMOIR extends AlgoBase<MM_16M8D_MEMOIR> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_16M8D_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_16M8D_MEMOIR() {
	}

	/* ctor that gets used by AlgoRunner */
	public A_MM_16M8D_MEMOIR(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_16M8D_MEMOIR";
		PortCapability pc = PortCapability.portCap("16M8D");
		List<String> tags = null;
		List<String> deps = Utils.arrList("16M8D_M70");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_16M8D_MEMOIR>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_16M8D_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// With "X+Y" only X and Y are run. A single name, which gives a list of size 1, falls back
		// to the declared dependency algorithms.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+"); 
		for (String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_16M8D_MEMOIR>> aggrs, AlgoContext ax_) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		// The context is re-associated with the sub-algorithm's short name before the call, so
		// that algorithm sees itself as the selected one.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax_.assocAlgo(algoProps.getShortName()));
		addToAggr(ax_, aggrs, rv,
				new fn2<MM_16M8D_MEMOIR, AlgoContext, MacroLike>() {
					@Override
					public MM_16M8D_MEMOIR invoke(AlgoContext ax_, MacroLike m) {
						// Each macro must be an MM_16M8D_ABSTRACT. Frequency, words and bits come
						// from the context passed in, not from the macro.
						return new MM_16M8D_MEMOIR(algoRunner, ax_, ax_.f, ax_.w, ax_.b, (MM_16M8D_ABSTRACT) m);
					}
		});
		return rv.diag();
	}
}
