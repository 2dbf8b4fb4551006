/*
 * Collects 2R4Ws macros by running other algorithms and wrapping each macro they return in an
 * MM_2R4Ws, aggregated by Latency. getMacros picks which algorithms to run. genMacrosForOneAlgo
 * runs one of them under a context reassociated with its short name and adds the results to a
 * shared aggregator map, which becomes the result together with the diagnostics.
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

public class A_MM_2R4Ws extends AlgoBase<MM_2R4Ws> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R4Ws.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_2R4Ws() {
	}

	public A_MM_2R4Ws(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_2R4Ws";
		final PortCapability pc = PortCapability.portCap("2R4Ws");
		List<String> tags = null;
		List<String> deps = Utils.arrList("2R4Ws_S81", "2R4Ws_S810");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R4Ws>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_2R4Ws>> aggrs = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();

		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// ax.a split on '+' names the algorithms only when it has two or more parts; e.g. "X+Y"
		// runs X then Y, while a single name falls back to getAllDepAlgos.
		for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo,
			final HashMap<Latency, Aggregator<MM_2R4Ws>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		// Each returned macro must be an MM_2R4Ws_ABSTRACT or the cast throws ClassCastException;
		// the wrapper takes f, w and b from the reassociated context.
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R4Ws, AlgoContext, MacroLike>() {
			@Override
			public MM_2R4Ws invoke(AlgoContext ax, MacroLike m) {
				return new MM_2R4Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R4Ws_ABSTRACT) m);
			}
		});
		return rv.diag();
	}

}
