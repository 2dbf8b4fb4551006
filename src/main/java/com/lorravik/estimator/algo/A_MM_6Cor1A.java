/*
 * Builds 6Cor1A macros by running other algorithms and wrapping what they return. getMacros takes
 * the algorithm names from ax.a when it contains more than one "+"-separated name, and otherwise
 * uses the declared dependencies. Each algorithm runs with a context re-associated to its short
 * name, and its Diag is merged. Each returned macro is cast to MM_6Cor1A_ABSTRACT, wrapped with
 * the context's f, w and b, and aggregated by latency.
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
 * use 6Cor1A
 */
public class A_MM_6Cor1A extends AlgoBase<MM_6Cor1A> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_6Cor1A.class);

	private static final boolean debug = L.isDebugEnabled();

	public A_MM_6Cor1A() {
		super();
	}

	public A_MM_6Cor1A(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_6Cor1A";
		final PortCapability pc = PortCapability.portCap("6Cor1A");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList("6Cor1A_C61");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_6Cor1A>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_6Cor1A>> aggrs = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();

		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// "X+Y" splits into two names that are used directly; a single name with no "+" falls back
		// to the dependency list.
		final List<String> depAlgos = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
		for (final String algo : depAlgos) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_6Cor1A>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		// The dependency receives a context renamed to its own short name, not the caller's ax.a.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		final Diag diag = rv.diag();
		addToAggr(ax, aggrs, rv,
			new Utils.fn2<MM_6Cor1A, AlgoContext, MacroLike>() {
				@Override
				public MM_6Cor1A invoke(final AlgoContext ax, final MacroLike m) {
					// The cast requires every macro from a dependency to be an MM_6Cor1A_ABSTRACT;
					// any other type raises ClassCastException.
					return new MM_6Cor1A(algoRunner, ax, ax.f, ax.w, ax.b, (MM_6Cor1A_ABSTRACT) m);
				}
			});
		return diag;
	}
}
