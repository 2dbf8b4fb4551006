/*
 * Builds MM_1Bor1HU_MEMOIR macros by running other algorithms and wrapping each macro they return.
 * getMacros decides which algorithms to run, then genMacrosForOneAlgo runs each one against a
 * context re-targeted with assocAlgo. All wrapped macros go into one shared aggregator map, and
 * all diags are combined before aggrsToRes builds the result.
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

public class A_MM_1Bor1HU_MEMOIR extends AlgoBase<MM_1Bor1HU_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1Bor1HU_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1Bor1HU_MEMOIR() { }

    public A_MM_1Bor1HU_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1Bor1HU_MEMOIR";
        PortCapability pc = PortCapability.portCap("1Bor1HU");
        List<String> tags = null;
        List<String> deps = Utils.<String>arrList("1Bor1HU_H1");
        // The tags and type-props lists are null, unlike A_MM_1Bor1HU_H1, and the flag passed is
        // false.
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1Bor1HU_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1Bor1HU_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // "X+Y" splits into two names, so exactly X and Y run; a single name such as "X" gives
        // size 1, so the declared dependencies run instead.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    /**
     * Runs one dependent algorithm and adds its macros, wrapped as MM_1Bor1HU_MEMOIR, to aggrs.
     * @return the diagnostics reported by the dependent algorithm
     */
    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1Bor1HU_MEMOIR>> aggrs, AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
        // The dependency runs with a context whose algorithm field is its short name, not the
        // combined string.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1Bor1HU_MEMOIR,AlgoContext,MacroLike>() {
            @Override
            public MM_1Bor1HU_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                // The dependency's macros must be MM_1Bor1HU_ABSTRACT for this cast; f, w and b
                // come from the context passed to the callback.
                return new MM_1Bor1HU_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1Bor1HU_ABSTRACT) m);
            }
        });
        // Only diags are returned; macros reach the caller through aggrs.
        return rv.diag();
    }
}
