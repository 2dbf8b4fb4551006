/*
 * Builds 1R2M memory macros by delegating to other algorithms. getMacros picks which algorithm
 * names to run, and genMacrosForOneAlgo gets each one's instance and macros from the runner. It
 * passes them to addToAggr with a factory that wraps a macro as an MM_1R2M built from the
 * context's f, w and b. All results share one latency-keyed aggregator map, which aggrsToRes
 * returns with the merged diagnostics.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;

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

public class A_MM_1R2M extends AlgoBase<MM_1R2M> {

	private final static Logger L = LoggerFactory.getLogger(A_MM_1R2M.class);
	private final static boolean debug = L.isDebugEnabled();

	public A_MM_1R2M() {
	}

	public A_MM_1R2M(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_1R2M";
		PortCapability pc = PortCapability.portCap("1R2M");
		List<String> tags = null;
		List<String> deps = arrList("1R2M_M30");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_1R2M>>> getMacros(AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_1R2M>> aggrs = newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// A plus-separated ax.a with two or more names, such as "X+Y", runs exactly those names; a
		// single name falls back to the dependency list.
		final List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
		for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
			// All algorithms add to the same aggrs, and their diagnostics accumulate in one Diag.
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_1R2M>> aggrs, AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
		// The delegate receives a context re-associated to its short name via assocAlgo.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv,
		                  new fn2<MM_1R2M, AlgoContext, MacroLike>() {
			                  public MM_1R2M invoke(AlgoContext ax, MacroLike m) {
				                  // The cast requires the delegate's macros to be
				                  // MM_1R2M_ABSTRACT; any other type throws ClassCastException.
				                  return new MM_1R2M(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R2M_ABSTRACT) m);
			                  }
		                  });
		return rv.diag();
	}

}
