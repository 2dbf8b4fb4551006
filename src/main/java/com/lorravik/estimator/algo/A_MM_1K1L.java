/*
 * Runs the 1K1L dependency algorithms and wraps each macro they return as MM_1K1L. getMacros runs
 * the names in ax.a when it splits on '+' into more than one, and otherwise runs every declared
 * dependency. genMacrosForOneAlgo queries each algorithm with a context re-targeted to its short
 * name and adds the wrapped macros to a shared aggregator map. The combined diags are returned
 * with the map through aggrsToRes.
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

/**
 * Runs each dependent 1K1L algorithm and aggregates the resulting macros.
 */
public class A_MM_1K1L extends AlgoBase<MM_1K1L> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1K1L.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1K1L() { }

    public A_MM_1K1L(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1K1L";
        PortCapability pc = PortCapability.portCap("1K1L");
        List<String> tags = null;
        // These four names are run when ax.a does not list more than one algorithm.
        List<String> deps = Utils.<String>arrList("1K1L_A401", "1K1L_A402", "1K1L_A403", "1K1L_A405");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1K1L>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1K1L>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // For "1K1L_A401+1K1L_A403" only those two run, while a single name gives size 1 and all
        // four dependencies run.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    /**
     * Runs one dependent algorithm and adds its macros, wrapped as MM_1K1L, to aggrs.
     * @return the diagnostics reported by the dependent algorithm
     */
    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1K1L>> aggrs, AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
        // The dependency sees its short name as the context's algorithm, not the combined string.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1K1L,AlgoContext,MacroLike>() {
            @Override
            public MM_1K1L invoke(AlgoContext ax, MacroLike m) {
                // The dependency's macros must be MM_1K1L_ABSTRACT for this cast; f, w and b come
                // from the context passed to the callback.
                return new MM_1K1L(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1K1L_ABSTRACT) m);
            }
        });
        // Macros go into aggrs, so only the diags are returned to be combined by getMacros.
        return rv.diag();
    }
}
