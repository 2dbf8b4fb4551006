/*
 * Gathers 4R1Ws macros from other algorithms and rewraps each one as an MM_4R1Ws_MEMOIR. getMacros
 * picks which algorithms to run, and genMacrosForOneAlgo runs each one through the AlgoRunner. The
 * results from every algorithm are merged into one shared map of latency to aggregator, and their
 * diagnostics are collected into one Diag.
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

public class A_MM_4R1Ws_MEMOIR extends AlgoBase<MM_4R1Ws_MEMOIR> {

	private static final Logger LOG = LoggerFactory
	            .getLogger(A_MM_4R1Ws_MEMOIR.class);

	private static final boolean debug = LOG.isDebugEnabled();

	public A_MM_4R1Ws_MEMOIR() {
		super();
	}

	public A_MM_4R1Ws_MEMOIR(AlgoRunner algorunner) {
		super(algorunner);
	}

	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_4R1Ws_MEMOIR";
		PortCapability pc = PortCapability.portCap("4R1Ws");
		List<String> tags = null;
		// These dependency names are the default set that getMacros falls back to when the context
		// does not list its own algorithms.
		List<String> deps = Utils.arrList("4R1Ws_S95", "4R1Ws_S950");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@SuppressWarnings("unchecked")
    @Override
	public RV<HashMap<Latency, List<MM_4R1Ws_MEMOIR>>> getMacros(final AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_4R1Ws_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// The algorithm string is split on '+'. For example, "X+Y" gives two entries, and those
		// two run. A single name such as "X" gives one entry, so the dependency list from
		// algoProps runs instead.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		List<String> allAlgos = (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos();
		for (String algo : allAlgos) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
		// All algorithms write into the same aggrs map, so their macros are merged by latency
		// before being turned into the result.
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo,
	        final HashMap<Latency, Aggregator<MM_4R1Ws_MEMOIR>> aggrs,
	        final AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) 
			LOG.debug("**************************** Starting algo " + algoProps.getShortName());
		// The context is re-associated with the dependency's short name, so that algorithm runs
		// under its own identity while keeping the rest of this context.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4R1Ws_MEMOIR, AlgoContext, MacroLike>(){
            @Override
            public MM_4R1Ws_MEMOIR invoke(AlgoContext ax, MacroLike m2) {
	            // Every macro returned by the dependency is cast to MM_4R1Ws_ABSTRACT. A
	            // dependency that returns any other MacroLike type makes this throw
	            // ClassCastException.
	            return new MM_4R1Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4R1Ws_ABSTRACT) m2);
            }
		});
		return rv.diag();
	}
}
