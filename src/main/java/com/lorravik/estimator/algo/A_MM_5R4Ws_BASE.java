/*
 * Builds 5R4Ws macros by running other algorithms and wrapping each macro they return. getMacros
 * takes the algorithm names from ax.a when it contains more than one "+"-separated name, and
 * otherwise uses the declared dependencies. Each algorithm runs with a context re-associated to
 * its short name, and its Diag is merged. Each returned macro is cast to MM_5R4Ws_ABSTRACT,
 * wrapped with the context's f, w and b, and aggregated by latency.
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
 * use 5R4Ws
 */
public class A_MM_5R4Ws_BASE extends AlgoBase<MM_5R4Ws_BASE> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_5R4Ws_BASE.class);

	private static final boolean debug = L.isDebugEnabled();

	public A_MM_5R4Ws_BASE() {
		super();
	}

	public A_MM_5R4Ws_BASE(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_5R4Ws_BASE";
		final PortCapability pc = PortCapability.portCap("5R4Ws");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList("5R4Ws_A34");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_5R4Ws_BASE>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_5R4Ws_BASE>> aggrs = Utils.newHashMap();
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

	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_5R4Ws_BASE>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		// The dependency receives a context renamed to its own short name, not the caller's ax.a.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		final Diag diag = rv.diag();
		addToAggr(ax, aggrs, rv,
			new Utils.fn2<MM_5R4Ws_BASE, AlgoContext, MacroLike>() {
				@Override
				public MM_5R4Ws_BASE invoke(final AlgoContext ax, final MacroLike m) {
					// The cast requires every macro from a dependency to be an MM_5R4Ws_ABSTRACT;
					// any other type raises ClassCastException.
					return new MM_5R4Ws_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_5R4Ws_ABSTRACT) m);
				}
			});
		return diag;
	}
}
