/*
 * Builds MM_8R8W1p_MEMOIR macros by running other 8R8W1p algorithms and wrapping each macro they
 * return. getMacros chooses which algorithms to run. genMacrosForOneAlgo runs one of them and
 * feeds its output into a latency-keyed aggregator map that all the runs share. aggrsToRes then
 * turns that map and the combined diagnostics into the result.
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

public class A_MM_8R8W1p_MEMOIR extends AlgoBase<MM_8R8W1p_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_8R8W1p_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();
    
    @SuppressWarnings("unused")
    public A_MM_8R8W1p_MEMOIR() { }
    
    public A_MM_8R8W1p_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }
    
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_8R8W1p_MEMOIR";
        PortCapability pc = PortCapability.portCap("8R8W1p");
        List<String> tags = null;
        List<String> deps = Utils.arrList("8R8W1p_P54", "8R8W1p_P602");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }
    
    @Override
    public RV<HashMap<Latency, List<MM_8R8W1p_MEMOIR>>> getMacros(final AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_8R8W1p_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // ax.a is split on '+'. The named algorithms are used only when there are two or more of
        // them, so a single name falls back to the dependency list: "X+Y" runs X and Y, while "X"
        // runs every dependency.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : ((specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }


    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_8R8W1p_MEMOIR>> aggrs, final AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug)
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        // The dependent algorithm receives the context re-associated with its own short name. Each
        // MacroLike it returns is cast to MM_8R8W1p_ABSTRACT and wrapped using the f, w and b of
        // the context that addToAggr passes to the callback.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_8R8W1p_MEMOIR, AlgoContext, MacroLike>() {
            @Override public MM_8R8W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                return new MM_8R8W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_8R8W1p_ABSTRACT)m);
            }
        });
        // Only the diagnostics go back to the caller; the macros have already been merged into the
        // shared aggrs map.
        return rv.diag();
    }
}
