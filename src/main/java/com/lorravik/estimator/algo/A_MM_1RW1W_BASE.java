/*
 * Collects MM_1RW1W_BASE results by running other 1RW1W algorithms and wrapping each macro they
 * return. getMacros splits ax.a on "+"; if that gives more than one name, those algorithms run,
 * otherwise the dependencies from algoProps run. Each algorithm runs in sequence, with the context
 * reassigned to its short name. All runs add into one latency-keyed aggregator map, and their
 * diagnostics are gathered into one Diag.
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

public class A_MM_1RW1W_BASE extends AlgoBase<MM_1RW1W_BASE> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1W_BASE.class);
    private static final boolean debug = L.isDebugEnabled();

    // ** constructors
    public A_MM_1RW1W_BASE() {
    }

    public A_MM_1RW1W_BASE(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    // ** algoProps
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1RW1W_BASE";
        PortCapability pc = PortCapability.portCap("1RW1W");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1RW1W_B30");
        // No tags or type props; false is passed for the same flag A_MM_1RW1W_B30 sets to true.
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    // ** getMacros
    @Override
    public RV<HashMap<Latency, List<MM_1RW1W_BASE>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1RW1W_BASE>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // For example "X+Y" gives [X, Y] and runs both, while a single name gives a one-element
        // list and falls back to the dependency list.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1RW1W_BASE>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug)
            L.debug("**************************** Starting algo " + algoProps.getShortName());

        // The context is reassigned to the dependency's short name before calling it, so that
        // algorithm sees itself named in ax.a.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1RW1W_BASE, AlgoContext, MacroLike>() {
            @Override
            public MM_1RW1W_BASE invoke(AlgoContext ax, MacroLike m) {
                // Each returned macro is cast to MM_1RW1W_ABSTRACT, so a dependency returning any
                // other type fails here with ClassCastException.
                return new MM_1RW1W_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW1W_ABSTRACT) m);
            }
        });
        
        // Macros are already added to the shared aggrs, so only the diagnostics go back to
        // getMacros for merging.
        return rv.diag();
    }
}
