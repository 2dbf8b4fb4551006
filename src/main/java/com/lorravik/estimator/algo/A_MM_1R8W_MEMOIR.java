/*
 * Builds 1R8W wrapper macros from other algorithms. For each chosen algorithm, it fetches that
 * algorithm's macros under a context retargeted with assocAlgo, wraps each in MM_1R8W_MEMOIR and
 * aggregates them by latency, collecting every Diag.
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

public class A_MM_1R8W_MEMOIR extends AlgoBase<MM_1R8W_MEMOIR> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R8W_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R8W_MEMOIR() { }

    public A_MM_1R8W_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override protected AlgoProps algoProps() {
        final String name = "A_MM_1R8W_MEMOIR";
        final PortCapability pc = PortCapability.portCap("1R8W");
        final List<String> tags = null;
        // These dependency names are the fallback set used whenever the context does not name
        // several algorithms.
        final List<String> deps = Utils.<String>arrList("1R8W_A109", "1R8W_A110");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override public RV<HashMap<Latency,List<MM_1R8W_MEMOIR>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency,Aggregator<MM_1R8W_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // The algorithm name is split on '+'. "X+Y" runs X and Y, while a single name falls back
        // to every dependency from algoProps.
        final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

        for(final String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos() ) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency,Aggregator<MM_1R8W_MEMOIR>> aggrs, final AlgoContext ax) {

        // The lookup goes by name, and the short name then retargets the context so the dependency
        // generates for itself.
        final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }
        final RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R8W_MEMOIR, AlgoContext, MacroLike>() {
            // Each dependency macro is cast to MM_1R8W_ABSTRACT, so a macro of any other type
            // throws ClassCastException here.
            @Override public MM_1R8W_MEMOIR invoke(final AlgoContext ax, final MacroLike m) { return new MM_1R8W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R8W_ABSTRACT)m); }
        });
        return rv.diag();
    }
}
