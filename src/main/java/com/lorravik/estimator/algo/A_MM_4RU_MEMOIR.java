/*
 * Gathers macros from dependency algorithms and rewraps each one as an MM_4RU_MEMOIR, pooling them
 * by latency. getMacros picks the algorithm list and shares one aggregator map across calls to
 * genMacrosForOneAlgo. That method runs each algorithm with a context tied to its short name and
 * wraps every returned macro. Diagnostics from every run are merged, and aggrsToRes turns the
 * pooled aggregators into the result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

/**
 * Wrapper that collects 4RU macros from its dependency algorithms.
 */
public class A_MM_4RU_MEMOIR extends AlgoBase<MM_4RU_MEMOIR> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_4RU_MEMOIR.class);
	private static final boolean debug = L.isDebugEnabled();	
	public A_MM_4RU_MEMOIR() {}
	public A_MM_4RU_MEMOIR(AlgoRunner algoRunner) { super(algoRunner); }

	@Override protected AlgoProps algoProps() {
		String name = "A_MM_4RU_MEMOIR";
		PortCapability pc = portCap("4RU");
		List<String> tags = null;
		List<String> deps = arrList("4RU_A95");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}
	
	@Override public RV<HashMap<Latency, List<MM_4RU_MEMOIR>>> getMacros(final AlgoContext ax) {
		// Get the 4RU stats from dependencies. Add them up.
		HashMap<Latency, Aggregator<MM_4RU_MEMOIR>> aggrs = newHashMap();
		Diag diag = NEW_EMPTY();
		// Two or more '+'-separated names in ax.a, such as "X+Y", select exactly those algorithms;
		// otherwise the dependency list from algoProps is used.
		List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
		List<String> genAlgos = (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos();
		for (String algo : genAlgos) {
			// The shared aggrs map lets macros of equal latency from different dependencies
			// collect in one aggregator, while each run's diag is appended.
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);		
	}

	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_4RU_MEMOIR>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
		RV<HashMap<Latency, List<MacroLike>>> rv =
				algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv,
			new fn2<MM_4RU_MEMOIR, AlgoContext, MacroLike>() {
				// Each dependency macro must be an MM_4RU_ABSTRACT; any other MacroLike fails this
				// cast with a ClassCastException.
				@Override public MM_4RU_MEMOIR invoke(AlgoContext ax, MacroLike m) {
					return new MM_4RU_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b,
							(MM_4RU_ABSTRACT) m);
				}
			}
		);
		return rv.diag();
	}
}
