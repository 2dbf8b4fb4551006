/*
 * Produces MM_4R4W1p_MEMOIR macros by running the 4R4W1p dependency algorithms and wrapping each
 * of their macros, merged by latency. It matches A_MM_4R4W1p in port capability and dependency;
 * only the algorithm name and the wrapper type differ. getMacros selects the dependencies, and
 * genMacrosForOneAlgo runs one and adds its wrapped macros to the shared aggregator map.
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

public class A_MM_4R4W1p_MEMOIR extends AlgoBase<MM_4R4W1p_MEMOIR> {
	private static final Logger LOG = LoggerFactory.getLogger(A_MM_4R4W1p_MEMOIR.class);
	private static final boolean debug = LOG.isDebugEnabled();

	public A_MM_4R4W1p_MEMOIR() { super();}

	public A_MM_4R4W1p_MEMOIR(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_4R4W1p_MEMOIR";
		PortCapability pc = PortCapability.portCap("4R4W1p");
		List<String> tags = null;
		List<String> deps = Utils.arrList("4R4W1p_P603");
		return new AlgoProps(name, pc, /*isMacro*/ false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_4R4W1p_MEMOIR>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_4R4W1p_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Only two or more '+'-separated names narrow the run; otherwise every dependency, here
		// just 4R4W1p_P603, is run.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		specificAlgos = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();

		for (String algo : specificAlgos) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo,
			HashMap<Latency, Aggregator<MM_4R4W1p_MEMOIR>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) {
			LOG.debug("**************************** Starting algo " + algoProps.getShortName());
		}

		RV<HashMap<Latency, List<MacroLike>>> algoRv =
				algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

		// The cast to MM_4R4W1p_ABSTRACT throws ClassCastException if the dependency yields any
		// other MacroLike; frequency, words and bits come from the context addToAggr passes in.
		addToAggr(ax, aggrs, algoRv, new Utils.fn2<MM_4R4W1p_MEMOIR, AlgoContext, MacroLike>() {
			@Override
			public MM_4R4W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
				return new MM_4R4W1p_MEMOIR(algoRunner, ax, ax.f,ax.w,ax.b, (MM_4R4W1p_ABSTRACT)m);
			}
		});

		// Only the dependency's diag is returned; the wrapped macros reach the caller through the
		// shared aggrs map.
		return algoRv.diag();
	}
}
