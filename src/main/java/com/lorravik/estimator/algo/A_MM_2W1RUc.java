/*
 * Gathers MM_2W1RUc macros by running each chosen implementation algorithm and wrapping every
 * macro it returns into one latency-keyed aggregator, with the diagnostics of all runs merged into
 * the result.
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

public class A_MM_2W1RUc extends AlgoBase<MM_2W1RUc> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_2W1RUc.class);
	private static final boolean debug = L.isDebugEnabled();
	
	public A_MM_2W1RUc() {super();}
	public A_MM_2W1RUc(final AlgoRunner algoRunner) {
		super(algoRunner);
	}

    //MACRO TYPES:
    //2W1RUc: 2W1RUc_ABSTRACT
	
    @Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_2W1RUc";
		final PortCapability pc = PortCapability.portCap("2W1RUc");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList("2W1RUc_C35");
		return new AlgoProps(name, pc, false, tags, deps, null);		
	}
    
	@Override
	public RV<HashMap<Latency, List<MM_2W1RUc>>> getMacros(final AlgoContext ax) {
		final HashMap<Latency,Aggregator<MM_2W1RUc>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		// Names in ax.a separated by '+' are used only when there are at least two; a single name
		// falls back to every dependency in algoProps, so "X+Y" runs X and Y while "X" runs all
		// dependencies.
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) { //use specified implementation(s) or use all dependencies
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency,Aggregator<MM_2W1RUc>> aggrs, final AlgoContext ax) {
		final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
		if (debug) {L.debug("**************************** Starting algo " + algoProps.getShortName());}
		// The dependency is called with the context re-associated to its short name.
		final RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		// Each returned macro is cast to MM_2W1RUc_ABSTRACT, so a dependency returning another
		// type fails with ClassCastException; the wrapper takes f, w and b from the context passed
		// to the callback.
		addToAggr(ax, aggrs, rv, new fn2<MM_2W1RUc,AlgoContext,MacroLike>() {
			public MM_2W1RUc invoke(AlgoContext ax, MacroLike m) {
				return new MM_2W1RUc(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2W1RUc_ABSTRACT) m);
			}			
		});
		return rv.diag();
	}
}
