/*
 * Gathers 4R4W macros from one or more dependent algorithms and rewraps each one as an MM_4R4W,
 * merging all of them into one map keyed by latency. getMacros picks the algorithm names and calls
 * genMacrosForOneAlgo for each. Every call shares the same aggregator map and returns only that
 * dependency's diag, which getMacros collects.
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

public class A_MM_4R4W extends AlgoBase<MM_4R4W> {
	private static final Logger LOG = LoggerFactory.getLogger(A_MM_4R4W.class);
	private static final boolean debug = LOG.isDebugEnabled();

	public A_MM_4R4W() { super();}

	public A_MM_4R4W(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_4R4W";
		PortCapability pc = PortCapability.portCap("4R4W");
		List<String> tags = null;
		List<String> deps = Utils.arrList("4R4W_A198", "4R4W_A97", "4R4W_A98", "4R4W_A99");
		return new AlgoProps(name, pc, /*isMacro*/ false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_4R4W>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_4R4W>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Names in ax.a are split on '+', and only two or more names restrict the run:
		// '4R4W_A97+4R4W_A99' runs those two, while a single name falls back to every dependency
		// listed in algoProps.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		specificAlgos = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();

		for (String algo : specificAlgos) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}

		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo,
			HashMap<Latency, Aggregator<MM_4R4W>> aggrs, AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) {
			LOG.debug("**************************** Starting algo " + algoProps.getShortName());
		}

		RV<HashMap<Latency, List<MacroLike>>> algoRv =
				algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

		// Each dependency macro is cast to MM_4R4W_ABSTRACT, so a dependency returning another
		// MacroLike type throws ClassCastException.
		addToAggr(ax, aggrs, algoRv, new Utils.fn2<MM_4R4W, AlgoContext, MacroLike>() {
			@Override
			public MM_4R4W invoke(AlgoContext ax, MacroLike m) {
				return new MM_4R4W(algoRunner, ax, ax.f,ax.w,ax.b, (MM_4R4W_ABSTRACT)m);
			}
		});

		return algoRv.diag();
	}
}
