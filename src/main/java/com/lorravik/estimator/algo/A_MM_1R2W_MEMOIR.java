/*
 * Merges the output of the listed 1R2W sub-algorithms into MM_1R2W_MEMOIR macros. getMacros splits
 * ax.a on '+'. Two or more names select those algorithms, and otherwise every dependency from
 * algoProps is used. For each chosen algorithm, genMacrosForOneAlgo fetches the instance, calls it
 * with a context re-associated to its short name, and wraps each result into the shared
 * aggregator, returning its diag.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;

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

public class A_MM_1R2W_MEMOIR extends AlgoBase<MM_1R2W_MEMOIR> {
	final private static Logger L = LoggerFactory.getLogger(A_MM_1R2W_MEMOIR.class);
	final private static boolean debug = L.isDebugEnabled();

	public A_MM_1R2W_MEMOIR() {
	}

	public A_MM_1R2W_MEMOIR(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R2W_MEMOIR";
		final PortCapability pc = PortCapability.portCap("1R2W");
		final List<String> tags = null;
		final List<String> deps = arrList("1R2W_A63", "1R2W_A64", "1R2W_A65",
										  "1R2W_A663", "1R2W_A69", "1R2W_A691");

		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R2W_MEMOIR>>> getMacros(AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R2W_MEMOIR>> aggrs = newHashMap();

		Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// For example, "1R2W_A63+1R2W_A69" runs only those two, while a single name selects every
		// dependency.
		for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R2W_MEMOIR>> aggrs, AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}

		// The sub-algorithm sees its own short name in the context, not the caller's ax.a.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		// Macros are cast to MM_1R2W_ABSTRACT, so any selected algorithm must produce that type.
		AlgoBase.<MM_1R2W_MEMOIR> addToAggr(ax, aggrs, rv, new fn2<MM_1R2W_MEMOIR, AlgoContext, MacroLike>() {
			@Override
			public MM_1R2W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
				return new MM_1R2W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R2W_ABSTRACT)m);
			}
		});
		return rv.diag();
	}
}
