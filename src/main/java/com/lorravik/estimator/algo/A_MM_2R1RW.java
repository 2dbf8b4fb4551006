/*
 * Gathers macros from 2R1RW algorithms, by default the declared 2R1RW_XR dependency. Each macro is
 * wrapped as MM_2R1RW, and all are returned in one latency-keyed result with their diagnostics
 * combined.
 */
package com.lorravik.estimator.algo;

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

public class A_MM_2R1RW extends AlgoBase<MM_2R1RW> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_2R1RW.class);

	private static final boolean debug = L.isDebugEnabled();

	public A_MM_2R1RW() {
		super();
	}

	public A_MM_2R1RW(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	protected AlgoProps algoProps() {
		String name = "A_MM_2R1RW";
		PortCapability pc = PortCapability.portCap("2R1RW");
		List<String> tags = null;
		List<String> deps = Utils.arrList("2R1RW_XR");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	/**
	 * Names in ax.a separated by '+' select the algorithms when there are at least two; with
	 * fewer, the declared dependencies run instead. Every algorithm aggregates into the same aggrs
	 * map.
	 */
	public RV<HashMap<Latency, List<MM_2R1RW>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_2R1RW>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	/**
	 * The dependency sees ax re-associated to its own short name. Each macro it returns must be an
	 * MM_2R1RW_ABSTRACT, since invoke casts it before wrapping it with the f, w and b of the
	 * context it is handed.
	 */
	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R1RW>> aggrs, final AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug)
			L.debug("**************************** Starting algo " + algoProps.getShortName());

		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		this.<MM_2R1RW>addToAggr(ax, aggrs, rv,
			new fn2<MM_2R1RW, AlgoContext, MacroLike>() {
				public MM_2R1RW invoke(AlgoContext ax, MacroLike m) {
					return new MM_2R1RW(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1RW_ABSTRACT) m);
				}
			});
		return rv.diag();
	}
}
