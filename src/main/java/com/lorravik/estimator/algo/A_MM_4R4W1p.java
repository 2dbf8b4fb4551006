/*
 * Wraps macros of the 4R4W1p dependency algorithms as MM_4R4W1p objects and aggregates them by
 * latency. getMacros chooses which dependencies to run, and genMacrosForOneAlgo runs each one in
 * turn against a single shared aggregator map, collecting every dependency's diag into the result.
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

public class A_MM_4R4W1p extends AlgoBase<MM_4R4W1p> {
	private static final Logger LOG = LoggerFactory.getLogger(A_MM_4R4W1p.class);
	private static final boolean debug = LOG.isDebugEnabled();

	public A_MM_4R4W1p() { super();}

	public A_MM_4R4W1p(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_4R4W1p";
		PortCapability pc = PortCapability.portCap("4R4W1p");
		List<String> tags = null;
		// 4R4W1p_P603 is the only dependency, so the default run covers just that algorithm.
		List<String> deps = Utils.arrList("4R4W1p_P603");
		return new AlgoProps(name, pc, /*isMacro*/ false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_4R4W1p>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_4R4W1p>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// A single-element split, a lone algorithm name included, counts as no selection and is
		// replaced by all dependencies; two or more '+'-separated names are used as given.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		specificAlgos = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();

		for (String algo : specificAlgos) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo,
			HashMap<Latency, Aggregator<MM_4R4W1p>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) {
			LOG.debug("**************************** Starting algo " + algoProps.getShortName());
		}

		// The dependency is called with the context from ax.assocAlgo and its own short name.
		RV<HashMap<Latency, List<MacroLike>>> algoRv =
				algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

		// The dependency's macros must be MM_4R4W1p_ABSTRACT, or the cast throws
		// ClassCastException.
		addToAggr(ax, aggrs, algoRv, new Utils.fn2<MM_4R4W1p, AlgoContext, MacroLike>() {
			@Override
			public MM_4R4W1p invoke(AlgoContext ax, MacroLike m) {
				return new MM_4R4W1p(algoRunner, ax, ax.f,ax.w,ax.b, (MM_4R4W1p_ABSTRACT)m);
			}
		});

		return algoRv.diag();
	}
}
