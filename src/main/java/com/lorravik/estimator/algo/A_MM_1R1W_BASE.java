/*
 * Runs other 1R1W algorithms and wraps every macro they return as an MM_1R1W_BASE, adding it to
 * one shared latency-keyed aggregator. The combined Diag is then turned into the result.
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

public class A_MM_1R1W_BASE extends AlgoBase<MM_1R1W_BASE>
{
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_BASE.class);
	private static final boolean debug = L.isDebugEnabled();
	public A_MM_1R1W_BASE() {}
	
	public A_MM_1R1W_BASE(final AlgoRunner algoRunner) {super(algoRunner);}

	@Override protected AlgoProps algoProps()
	{
		final String name = "A_MM_1R1W_BASE";
		final PortCapability pc = PortCapability.portCap("1R1W");
		// The dependency list is the set of algorithms run when the context names no explicit
		// combination.
		final List<String> tags = null, 
				deps = Utils.arrList("1R1W_B10", "1R1W_B11", "1R1W_B710", "1R1W_B711", "1R1W_B712", "1R1W_B713", "1R1W_B714", "1R1W_LIB");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	//should not override
	@Override public RV<HashMap<Latency, List<MM_1R1W_BASE>>> getMacros(final AlgoContext ax)
	{
		final HashMap<Latency, Aggregator<MM_1R1W_BASE>> aggrs = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		
		// ax.a is split on '+': "1R1W_B714+1R1W_LIB" runs only those two, while a single name
		// falls back to every dependency.
		final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

		for(String algo : (specificAlgos.size() > 1 ? specificAlgos: algoProps().getAllDepAlgos()))
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		
		return aggrsToRes(aggrs, diag);
	}
	
	private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_1R1W_BASE>> aggrs, final AlgoContext ax)
	{
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName()); 
		// Each sub-algorithm receives the context re-associated with its own short name.
		final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1W_BASE, AlgoContext, MacroLike>() {
			// Casting to MM_1R1W_ABSTRACT requires every sub-algorithm macro to be of that type;
			// the wrapper takes f, w and b from the context.
			@Override public MM_1R1W_BASE invoke(AlgoContext ax, MacroLike m) {return new MM_1R1W_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1W_ABSTRACT)m);}});

		// Macros go into the shared aggrs map; only the Diag is returned for the caller to merge.
		return rv.diag();
	}
}
