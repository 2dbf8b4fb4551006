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

/**
 * Generates MM_2R1W3M2D macros by aggregating the results of its dependent algorithms.
 */
public class A_MM_2R1W3M2D extends AlgoBase<MM_2R1W3M2D> {
	/**
	 * Caching the debug flag once means the banner log below costs nothing when debug is off; a
	 * level change at runtime is not seen.
	 */
	private static final Logger    L     = LoggerFactory.getLogger(A_MM_2R1W3M2D.class);
	private static final boolean debug = L.isDebugEnabled();

	public A_MM_2R1W3M2D() {
		super();
	}

	public A_MM_2R1W3M2D(AlgoRunner algoRunner) {
		super(algoRunner);
	}

	@Override
	protected AlgoProps algoProps() {
		final String name = "A_MM_2R1W3M2D";
		final PortCapability pc = PortCapability.portCap("2R1W3M2D");
		final List<String> tags = null;
		final List<String> deps = Utils.arrList("2R1W3M2D_M53");
		return new AlgoProps(name, pc, false, tags, deps, null);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2R1W3M2D>>> getMacros(
			final AlgoContext ax) {
		final HashMap<Latency, Aggregator<MM_2R1W3M2D>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// Two or more '+' separated names replace the dependency list; otherwise all dependencies
		// run.
		final List<String> specificAlgos =
				Utils.splitIntoStringList(ax.a, "\\+");
		final List<String> depAlgos =
				specificAlgos.size() > 1 ? specificAlgos
						: algoProps().getAllDepAlgos();

		// All dependencies share one aggregator map, so results merge per latency and diagnostics
		// accumulate.
		for (final String algoStr : depAlgos) {
			diag._addAll(genMacrosForOneAlgo(algoStr, aggrs, ax));
		}
		return aggrsToRes(aggrs, diag);
	}

	/**
	 * Mode : 2R1W3M2D
	 * Generates macros for the given algorithm (algo) and adds them to an
	 * aggregator (aggrs).
	 * @param algo Algorithm for which macros should be generated.
	 * @param aggrs Aggregator to add constructed macros to.
	 * @param ax Input parameters specifying the type of macro that should be generated. 
	 * @return Report of any parameters for which macro could not be generated due to an
	 * error.
	 */
	private Diag genMacrosForOneAlgo(final String algo,
			final HashMap<Latency, Aggregator<MM_2R1W3M2D>> aggrs,
			final AlgoContext ax) {
		AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
		// The unchecked cast assumes every dependency yields MacroLike results.
		AlgoBase<MacroLike> algoObj =
				algoRunner.getAlgoInstance(algo);
		if (debug) {
			L.debug("**************************** Starting algo "
					+ algoProps.getShortName());
		}
		// Re-associating the context with the dependency's short name lets the callee run under
		// its own identity.
		final RV<HashMap<Latency, List<MacroLike>>> rv =
				algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

		addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R1W3M2D, AlgoContext, MacroLike>() {
			@Override
			public MM_2R1W3M2D invoke(AlgoContext ax, MacroLike m) {
				// Wrapping casts each result to MM_2R1W3M2D_ABSTRACT and fails at runtime if a
				// dependency returns another type.
				return new MM_2R1W3M2D(algoRunner, ax, ax.f, ax.w, ax.b,
						(MM_2R1W3M2D_ABSTRACT) m);
			}
		});
		return rv.diag();
	}
}
