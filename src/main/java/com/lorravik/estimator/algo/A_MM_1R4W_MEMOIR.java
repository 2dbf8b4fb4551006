/*
 * Gathers 1R4W macros from a set of dependency algorithms, wraps each one as an MM_1R4W_MEMOIR,
 * and merges them into one latency-keyed result. Each dependency is asked in turn with the context
 * renamed to it, and the diagnostics of all dependencies are combined.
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
 * AlgoBase class implementing the 1R4W MEMOIR design.
 *
 */
public class A_MM_1R4W_MEMOIR extends AlgoBase<MM_1R4W_MEMOIR> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R4W_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R4W_MEMOIR() {}
    public A_MM_1R4W_MEMOIR(AlgoRunner algoRunner) { super(algoRunner); }

    protected AlgoProps algoProps() {
        String name = "A_MM_1R4W_MEMOIR";
        PortCapability pc = PortCapability.portCap("1R4W");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1R4W_1p_MT", "1R4W_A209", "1R4W_A210", "1R4W_A211", "1R4W_A67");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R4W_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1R4W_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // Several '+'-separated algos in ax.a restrict generation to those algos
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // A lone name without '+' falls back to every dependency; "X+Y" runs only X and Y, in that
        // order.
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
            HashMap<Latency, Aggregator<MM_1R4W_MEMOIR>> aggrs, AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }

        // The context is rebound to the dependency's short name so the dependency answers for
        // itself.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        // Each dependency macro is cast to MM_1R4W_ABSTRACT, so a dependency returning another
        // macro type fails here with ClassCastException.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R4W_MEMOIR, AlgoContext, MacroLike>() {
            public MM_1R4W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                return new MM_1R4W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R4W_ABSTRACT) m);
            }
        });

        // Only this dependency's diagnostics are returned; getMacros accumulates them.
        return rv.diag();
    }
}
