/*
 * Collects 2R2W macros from several sub-algorithms into one latency-keyed result and wraps each
 * macro as MM_2R2W_BASE. getMacros decides which sub-algorithms to run, and genMacrosForOneAlgo
 * queries each one and adds its wrapped macros to a shared aggregator map while returning only its
 * Diag.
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

public class A_MM_2R2W_BASE extends AlgoBase<MM_2R2W_BASE> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_BASE.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_2R2W_BASE() {
		
	}
	public A_MM_2R2W_BASE(AlgoRunner algoRunner) {
		super(algoRunner);
	}
	@Override
	protected AlgoProps algoProps() {
		String name = "A_MM_2R2W_BASE";
		PortCapability pc = PortCapability.portCap("2R2W");
		List<String> tags = null;
		// Default set of sub-algorithms, used unless the context names several explicitly.
		List<String> deps = Utils.arrList("2R2W_B50", "2R2W_B750", "2R2W_B751", "2R2W_B752", "2R2W_LIB");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}
	@Override
	public RV<HashMap<Latency, List<MM_2R2W_BASE>>> getMacros(final AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_2R2W_BASE>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// ax.a is split on "+". "X+Y" runs only X and Y, while a single name runs every dependency
		// algorithm.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (String algo : (specificAlgos.size() > 1 ? specificAlgos :
				algoProps().getAllDepAlgos())) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}
	private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R2W_BASE>> aggrs,
			final AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) {
			L.debug("**************************** Starting algo "+algoProps.getShortName());
		}
		// The context is re-targeted at the sub-algorithm's short name. Each returned macro is
		// cast to MM_2R2W_ABSTRACT, so a macro of any other type throws ClassCastException.
		RV<HashMap<Latency, List<MacroLike>>> algoRv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, algoRv, new fn2<MM_2R2W_BASE, AlgoContext, MacroLike>() {
			public MM_2R2W_BASE invoke(AlgoContext algoCtx, MacroLike m) {
				return new MM_2R2W_BASE(algoRunner, algoCtx, algoCtx.f, algoCtx.w, algoCtx.b, (MM_2R2W_ABSTRACT)m);
			}
		});
		// Macros have already gone into the caller's aggrs, so only diagnostics are returned.
		return algoRv.diag();
	}
	
}
