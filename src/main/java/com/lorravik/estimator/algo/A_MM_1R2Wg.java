/*
 * Collects macros from the 1R2Wg sub-algorithms and rewraps each one as an MM_1R2Wg under a shared
 * per-latency aggregator. getMacros splits ax.a on '+' and runs those names when there are at
 * least two, and otherwise runs each dependency algoProps reports. For each chosen algorithm,
 * genMacrosForOneAlgo calls it with a context re-associated to its short name, and the diags of
 * all calls are combined.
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

public class A_MM_1R2Wg extends AlgoBase<MM_1R2Wg> {
	final private static Logger L = LoggerFactory.getLogger(A_MM_1R2Wg.class);
	final private static boolean debug = L.isDebugEnabled();

	public A_MM_1R2Wg() {
	}

	public A_MM_1R2Wg(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R2Wg";
		final PortCapability pc = PortCapability.portCap("1R2Wg");
		final List<String> tags = null;
		final List<String> deps = arrList("1R2Wg_A165", "1R2Wg_A221");

		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R2Wg>>> getMacros(AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R2Wg>> aggrs = newHashMap();

		Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// For example, "1R2Wg_A165+1R2Wg_A221" names both explicitly, while one name falls back to
		// the full dependency list.
		for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R2Wg>> aggrs, AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}

		// The call receives a context carrying this algorithm's short name.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		// Each macro is cast to MM_1R2Wg_ABSTRACT, which every selected algorithm's output must
		// satisfy.
		AlgoBase.<MM_1R2Wg> addToAggr(ax, aggrs, rv, new fn2<MM_1R2Wg, AlgoContext, MacroLike>() {
			@Override
			public MM_1R2Wg invoke(AlgoContext ax, MacroLike m) {
				return new MM_1R2Wg(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R2Wg_ABSTRACT)m);
			}
		});
		return rv.diag();
	}
}
