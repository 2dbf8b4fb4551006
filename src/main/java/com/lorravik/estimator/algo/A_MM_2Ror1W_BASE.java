/*
 * Collects MM_2Ror1W_BASE macros by running other algorithms and wrapping each macro they return.
 * getMacros chooses which algorithms to run, and genMacrosForOneAlgo queries each one through the
 * runner and adds its macros and diag to one shared aggregator map, which aggrsToRes turns into
 * the result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.splitIntoStringList;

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

public class A_MM_2Ror1W_BASE extends AlgoBase<MM_2Ror1W_BASE> {
	
	public A_MM_2Ror1W_BASE() { super(); }
	public A_MM_2Ror1W_BASE(AlgoRunner algoRunner) { super(algoRunner); }

	@Override protected AlgoProps algoProps() {
		String name = "A_MM_2Ror1W_BASE";
		PortCapability pc = PortCapability.portCap("2Ror1W"); 
		List<String> tags = null;
		// Declares no tags, the false flag and no type properties; the three listed names are the
		// algorithms that run when the context names fewer than two.
		List<String> deps = arrList("2Ror1W_B120","2Ror1W_B20","2Ror1W_B21");
		return new AlgoProps(name, pc, false, tags, deps, null); }

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override public RV<HashMap<Latency, List<MM_2Ror1W_BASE>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_2Ror1W_BASE>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// ax.a is split on '+'. Two or more names, such as 2Ror1W_B20+2Ror1W_B21, run only those.
		// A single name runs each algorithm from getAllDepAlgos instead.
		List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");		
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));	}		
		return aggrsToRes(aggrs, diag);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_2Ror1W_BASE>> aggrs, final AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		// The runner supplies the instance, which is queried with a context tied to its short
		// name, so each sub-algorithm sees its own name.
		AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

		if (debug) { L.debug("**************************** " + "Starting algo " + algoProps.getShortName()); }
		
		// See what macro configs can be generated from algos
		RV<HashMap<Latency, List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
	
		// Aggregate it into aggrs:
		addToAggr(ax, aggrs, __rv, new fn2<MM_2Ror1W_BASE, AlgoContext, MacroLike>() { @Override public MM_2Ror1W_BASE invoke(AlgoContext ax, MacroLike m) { 
			// Each returned macro is cast to MM_2Ror1W_ABSTRACT and wrapped with the context's f,
			// w and b; a macro of any other type raises ClassCastException.
			return new MM_2Ror1W_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2Ror1W_ABSTRACT) m); }});
		return __rv.diag();
	}
		
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	private static final Logger L = LoggerFactory.getLogger(A_MM_2Ror1W_BASE.class);
	private static final boolean debug = L.isDebugEnabled();
}
