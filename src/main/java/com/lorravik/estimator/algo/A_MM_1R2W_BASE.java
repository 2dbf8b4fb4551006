/*
 * Gathers macros from several 1R2W sub-algorithms and rewraps each one as an MM_1R2W_BASE. When
 * ax.a names more than one algorithm joined by '+', getMacros runs exactly those. Otherwise it
 * runs every dependency that algoProps reports. Each sub-algorithm receives the context
 * re-associated with its own short name, and its macros and diag flow into one shared aggregator.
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

public class A_MM_1R2W_BASE extends AlgoBase<MM_1R2W_BASE> {
	final private static Logger L = LoggerFactory.getLogger(A_MM_1R2W_BASE.class);
	final private static boolean debug = L.isDebugEnabled();

	public A_MM_1R2W_BASE() {
	}

	public A_MM_1R2W_BASE(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R2W_BASE";
		final PortCapability pc = PortCapability.portCap("1R2W");
		final List<String> tags = null;
		final List<String> deps = arrList("1R2W_B785", "1R2W_B786", "1R2W_B90");

		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R2W_BASE>>> getMacros(AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R2W_BASE>> aggrs = newHashMap();

		Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// For example, "1R2W_B785+1R2W_B90" runs just those two, while a single name falls back to
		// all dependencies.
		for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R2W_BASE>> aggrs, AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}

		// The context passed on carries the sub-algorithm's short name rather than the caller's
		// ax.a.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		// Every returned macro is cast to MM_1R2W_ABSTRACT, so a sub-algorithm must produce that
		// type.
		AlgoBase.<MM_1R2W_BASE> addToAggr(ax, aggrs, rv, new fn2<MM_1R2W_BASE, AlgoContext, MacroLike>() {
			@Override
			public MM_1R2W_BASE invoke(AlgoContext ax, MacroLike m) {
				return new MM_1R2W_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R2W_ABSTRACT)m);
			}
		});
		return rv.diag();
	}
}
