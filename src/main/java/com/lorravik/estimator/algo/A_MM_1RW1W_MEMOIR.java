/*
 * Gathers MM_1RW1W_MEMOIR results by running three listed 1RW1W algorithms, or the names given in
 * ax.a when it holds several joined by "+". getMacros runs them one after another. Each run gets a
 * context reassigned to that algorithm's short name. Every returned macro is wrapped as
 * MM_1RW1W_MEMOIR and added to a shared aggregator keyed by latency, and all diagnostics are
 * merged into the returned value.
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

public class A_MM_1RW1W_MEMOIR extends AlgoBase<MM_1RW1W_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1W_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    // ** constructors
    public A_MM_1RW1W_MEMOIR() {
    }

    public A_MM_1RW1W_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    // ** algoProps
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1RW1W_MEMOIR";
        PortCapability pc = PortCapability.portCap("1RW1W");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1RW1W_A105", "1RW1W_A106", "1RW1W_A107");
        // Dependencies are 1RW1W_A105, 1RW1W_A106 and 1RW1W_A107; the false flag and null tags and
        // type props match A_MM_1RW1W_BASE.
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    // ** getMacros
    @Override
    public RV<HashMap<Latency, List<MM_1RW1W_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1RW1W_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // More than one "+"-separated name overrides the dependency list; a single name, such as
        // this algorithm's own, leaves the defaults in use.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1RW1W_MEMOIR>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug)
            L.debug("**************************** Starting algo " + algoProps.getShortName());

        // The dependency receives a context naming itself, so per-algorithm settings and
        // permission checks see that algorithm and not this one.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1RW1W_MEMOIR, AlgoContext, MacroLike>() {
            @Override
            public MM_1RW1W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                // Wrapping casts to MM_1RW1W_ABSTRACT and fails on any other macro type.
                return new MM_1RW1W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW1W_ABSTRACT) m);
            }
        });
        
        // Only diagnostics go back to the caller; the macros have already been aggregated into
        // aggrs.
        return rv.diag();
    }
}
