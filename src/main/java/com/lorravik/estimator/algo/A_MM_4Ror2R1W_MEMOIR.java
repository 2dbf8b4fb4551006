/*
 * Collects macros from other algorithms and wraps each one as an MM_4Ror2R1W_MEMOIR. getMacros
 * decides which algorithm names to run, and genMacrosForOneAlgo runs each of them through the
 * AlgoRunner with a context re-associated to that algorithm's short name. Every returned MacroLike
 * is wrapped using the context's f, w and b. One Latency-keyed aggregator map and one Diag gather
 * the output of all the delegated algorithms, and aggrsToRes turns them into the result.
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

public class A_MM_4Ror2R1W_MEMOIR extends AlgoBase<MM_4Ror2R1W_MEMOIR> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2R1W_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_4Ror2R1W_MEMOIR() { super(); }
	public A_MM_4Ror2R1W_MEMOIR(final AlgoRunner algoRunner) { super(algoRunner); }

	@Override protected AlgoProps algoProps() {
		final String name = "A_MM_4Ror2R1W_MEMOIR";
		final PortCapability pc = PortCapability.portCap("4Ror2R1W");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList("4Ror2R1W_XR");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override public RV<HashMap<Latency, List<MM_4Ror2R1W_MEMOIR>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_4Ror2R1W_MEMOIR>> aggrs = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

		// If ax.a names two or more algorithms separated by '+', such as "X+Y", exactly those run
		// in that order. A single name or an empty value falls back to getAllDepAlgos() of this
		// algorithm's props.
		for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(this.genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return this.aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_4Ror2R1W_MEMOIR>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);

		if (debug) {
			L.debug("**************************** Starting algo " + algoProps.getShortName());
		}
		// The delegated algorithm sees a context re-associated with its own short name rather than
		// this wrapper's name.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

		this.addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4Ror2R1W_MEMOIR, AlgoContext, MacroLike>() {
			@Override
			public MM_4Ror2R1W_MEMOIR invoke(final AlgoContext ax, final MacroLike m) {
				// The cast requires every macro from the delegated algorithm to be an
				// MM_4Ror2R1W_ABSTRACT; any other type throws ClassCastException while
				// aggregating.
				return new MM_4Ror2R1W_MEMOIR(A_MM_4Ror2R1W_MEMOIR.this.algoRunner, ax, ax.f, ax.w, ax.b, (MM_4Ror2R1W_ABSTRACT) m);
			}
		});
		return rv.diag();
	}

}
