/*
 * Builds MM_1R1W macros by running a set of 1R1W algorithms through the runner and wrapping every
 * macro they return. getMacros decides which algorithms run. genMacrosForOneAlgo runs one of them
 * and adds its wrapped results to an aggregator map shared across all of them, and aggrsToRes
 * turns that map into the final result together with the merged diagnostics.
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

public class A_MM_1R1W extends AlgoBase<MM_1R1W> {

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_1R1W() { super(); }
	public A_MM_1R1W(final AlgoRunner algoRunner) { super(algoRunner); }

	/**
	 * Declares the 1R1W port capability, no tags, and the list of 1R1W algorithms that getMacros
	 * falls back to.
	 */
	@Override protected AlgoProps algoProps() {
		String name = "A_MM_1R1W";
		PortCapability pc = PortCapability.portCap("1R1W");
		List<String> tags = null;
		List<String> deps = 
		Utils.<String>arrList(
			"1R1W_A121",
		 	"1R1W_A160",
		 	"1R1W_A21",
		 	"1R1W_A22",
		 	"1R1W_A23",
		 	"1R1W_A24",
		 	"1R1W_A27",
		 	"1R1W_A416",
		 	"1R1W_A417",
		 	"1R1W_A418",
		 	"1R1W_A60",
		 	"1R1W_A61",
		 	"1R1W_A62",
		 	"1R1W_A621",
		 	"1R1W_A721",
		 	"1R1W_B10",
		 	"1R1W_B11",
		 	"1R1W_B710",
		 	"1R1W_B711",
		 	"1R1W_B712",
		 	"1R1W_B713",
		 	"1R1W_B714",
		 	"1R1W_DL_DRAMT",
		 	"1R1W_DL_DRAMT2",
		 	"1R1W_LIB",
		 	"1R1W_MT_DRAMT",
		 	"1R1W_MT_DRAMT2",
		 	"1R1W_RL",
		 	"1R1W_RL2_DRAMT",
		 	"1R1W_RL2_DRAMT2",
		 	"1R1W_RL_DRAMT",
		 	"1R1W_RL_DRAMT2"
		);
		return new AlgoProps(
				name,
				pc,
				false,
				tags,
				deps,
				null /* depTypeProps */
		);
	}

	@Override public RV<HashMap<Latency, List<MM_1R1W>>> getMacros(AlgoContext ax) {
		HashMap<Latency, Aggregator<MM_1R1W>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();
		// A '+'-joined name such as "X+Y" splits into two entries, so only X and Y run; a single
		// name falls back to every dependency algorithm.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for(String a: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
			diag._addAll(genMacrosForOneAlgo(a, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	private Diag genMacrosForOneAlgo(final String algo, HashMap<Latency, Aggregator<MM_1R1W>> aggrs, final AlgoContext ax) {
		AlgoProps algoProps = getAlgoProps(algo);
		AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);

		if(debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }
		// The context is relabelled with the sub-algorithm's short name before the call. Each
		// returned macro is cast to MM_1R1W_ABSTRACT and wrapped, so a macro of any other type
		// fails with ClassCastException.
		RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1W, AlgoContext, MacroLike>() {
			@Override public MM_1R1W invoke(AlgoContext ax, MacroLike m) {
				return new MM_1R1W(
						algoRunner,
						ax,
						ax.f,
						ax.w,
						ax.b,
						(MM_1R1W_ABSTRACT)m
				);
			}
		});
		return rv.diag();
	}
}
