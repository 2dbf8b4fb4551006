/*
 * Gathers 2RU macros from dependent algorithms, by default the five listed in algoProps, and wraps
 * each one in MM_2RU_MEMOIR. getMacros chooses the algorithm names, runs genMacrosForOneAlgo for
 * each into one shared aggregator map, and merges the diags into the result.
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

public class A_MM_2RU_MEMOIR extends AlgoBase<MM_2RU_MEMOIR>{
    private static final Logger L =
        LoggerFactory.getLogger(A_MM_2RU_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2RU_MEMOIR() {}

    public A_MM_2RU_MEMOIR(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String NAME = "A_MM_2RU_MEMOIR";
        final PortCapability PC = PortCapability.portCap("2RU");

        // No tags and no type properties; the five dependents are the default set that getMacros
        // runs.
        final List<String> tags = null;
        final List<String> DEPENDENT_ALGOS =
            Utils.arrList(
                "2RU_A43",
                "2RU_A433",
                "2RU_A44",
                "2RU_A55",
                "2RU_Z110"
            );

        return new AlgoProps(NAME, PC, false,
                tags, DEPENDENT_ALGOS, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2RU_MEMOIR>>>
        getMacros(AlgoContext ax)
    {
        HashMap<Latency, Aggregator<MM_2RU_MEMOIR>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// ax.a is split on '+': two or more names, for example "X+Y", replace the default set,
		// while a single name runs all five dependents.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps()
				.getAllDepAlgos())
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
            HashMap<Latency, Aggregator<MM_2RU_MEMOIR>> aggrs,
            AlgoContext ax)
    {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug)
            L.debug("**************************** Starting algo " +
                    algoProps.getShortName());

        // Each dependent runs with the context re-associated with its own short name, and its
        // macros are wrapped by the fn2 below into the shared aggrs; the cast requires every
        // result to be an MM_2RU_ABSTRACT.
        RV<HashMap<Latency, List<MacroLike>>> rv =
            algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv,
                new fn2<MM_2RU_MEMOIR, AlgoContext, MacroLike>() {
                    @Override
                    public MM_2RU_MEMOIR invoke(AlgoContext ax,
                            MacroLike m) {
                        return new MM_2RU_MEMOIR(algoRunner, ax, ax.f,
                                ax.w, ax.b, (MM_2RU_ABSTRACT) m);
                    }
        });
        // Returns only the diag, since the macros already live in the caller's aggrs.
        return rv.diag();
    }
}
