/*
 * Builds MM_3R1W macros by running a set of dependency algorithms and wrapping each macro they
 * return. getMacros uses the "+"-separated names in ax.a when there are at least two of them;
 * otherwise it runs every name from the dependency list in algoProps. genMacrosForOneAlgo
 * delegates to each algorithm's instance and adds the wrapped results to a shared Latency-keyed
 * aggregator map. All diagnostics are merged and turned into the result by aggrsToRes.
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

public class A_MM_3R1W extends AlgoBase<MM_3R1W> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_3R1W.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_3R1W() {
    }

    public A_MM_3R1W(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_3R1W";
        PortCapability pc = PortCapability.portCap("3R1W");
        List<String> tags = null;
        // These eight names form the default run set when ax.a does not list at least two
        // algorithms.
        List<String> deps = Utils.arrList(
                "3R1W_A84",
                "3R1W_A90",
                "3R1W_A91",
                "3R1W_A92",
                "3R1W_B100",
                "3R1W_B790",
                "3R1W_B791",
                "3R1W_BASE2");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_3R1W>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_3R1W>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // "X+Y" runs only X and Y; a single name still triggers every dependency listed above.
        for (String algo: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
                                     HashMap<Latency, Aggregator<MM_3R1W>> aggrs,
                                     final AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        // The instance comes from algoRunner, so every dependency name must resolve to a
        // registered algorithm.
        AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
        if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
        // The delegate sees a context re-associated with its own short name.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        // add macros to result aggregator.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_3R1W, AlgoContext, MacroLike>() {
                    @Override
                    public MM_3R1W invoke(AlgoContext ax, MacroLike m) {
                        // The cast requires each dependency macro to be an MM_3R1W_ABSTRACT; any
                        // other type throws ClassCastException.
                        return new MM_3R1W(algoRunner,
                                ax,
                                ax.f, ax.w, ax.b,
                                (MM_3R1W_ABSTRACT) m);
                    }});

        // Macros were already added to aggrs, so only the diagnostics are returned to be merged by
        // getMacros.
        return rv.diag();
    }
}
