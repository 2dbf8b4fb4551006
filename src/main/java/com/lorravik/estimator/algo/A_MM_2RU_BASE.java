/*
 * Collects 2RU macros from other algorithms and wraps each one in MM_2RU_BASE. getMacros picks the
 * algorithm names, runs genMacrosForOneAlgo for each into one shared aggregator map, and combines
 * their diags into the returned result.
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

public class A_MM_2RU_BASE extends AlgoBase<MM_2RU_BASE>{
    private static final Logger L =
        LoggerFactory.getLogger(A_MM_2RU_BASE.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2RU_BASE() {}

    public A_MM_2RU_BASE(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String NAME = "A_MM_2RU_BASE";
        final PortCapability PC = PortCapability.portCap("2RU");

        // No tags and no type properties; the only dependent listed is 2RU_B41.
        final List<String> tags = null;
        final List<String> DEPENDENT_ALGOS =
            Utils.arrList("2RU_B41");

        return new AlgoProps(NAME, PC, false,
                tags, DEPENDENT_ALGOS, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2RU_BASE>>>
        getMacros(AlgoContext ax)
    {
        HashMap<Latency, Aggregator<MM_2RU_BASE>> aggrs = Utils.newHashMap();
		Diag diag = Diag.NEW_EMPTY();

		// ax.a is split on '+': with two or more names, for example "X+Y", exactly those run,
		// while a single name falls back to every dependent algo from algoProps.
		List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
		for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps()
				.getAllDepAlgos())
			diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
            HashMap<Latency, Aggregator<MM_2RU_BASE>> aggrs,
            AlgoContext ax)
    {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug)
            L.debug("**************************** Starting algo " +
                    algoProps.getShortName());

        // The dependent algo runs with the context re-associated with its own short name, and each
        // macro it returns is wrapped by the fn2 below; the cast requires every result to be an
        // MM_2RU_ABSTRACT.
        RV<HashMap<Latency, List<MacroLike>>> rv =
            algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv,
                new fn2<MM_2RU_BASE, AlgoContext, MacroLike>() {
                    @Override
                    public MM_2RU_BASE invoke(AlgoContext ax,
                            MacroLike m) {
                        return new MM_2RU_BASE(algoRunner, ax, ax.f,
                                ax.w, ax.b, (MM_2RU_ABSTRACT) m);
                    }
        });
        // Only the diag is returned, because the macros were already added to the caller's aggrs.
        return rv.diag();
    }
}
