/*
 * Builds 1RU wrapper macros from other algorithms. For each chosen algorithm, it fetches that
 * algorithm's macros under a context retargeted with assocAlgo, wraps each in MM_1RU and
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

public class A_MM_1RU extends AlgoBase<MM_1RU> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1RU.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1RU() { }

    public A_MM_1RU(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override protected AlgoProps algoProps() {
        final String name = "A_MM_1RU";
        final PortCapability pc = PortCapability.portCap("1RU");
        final List<String> tags = null;
        // The only dependency is 1RU_B2, used whenever the context does not name several
        // algorithms.
        final List<String> deps = Utils.<String>arrList("1RU_B2");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override public RV<HashMap<Latency,List<MM_1RU>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency,Aggregator<MM_1RU>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // The algorithm name is split on '+'. Two or more parts select those algorithms, and a
        // single part falls back to the dependency list.
        final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

        for(final String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos() ) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency,Aggregator<MM_1RU>> aggrs, final AlgoContext ax) {

        final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        // Looks up the instance by name, then retargets the context with the short name before
        // asking for macros.
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }
        final RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1RU, AlgoContext, MacroLike>() {
            // Each dependency macro is cast to MM_1RU_ABSTRACT, so any other macro type throws
            // ClassCastException here.
            @Override public MM_1RU invoke(final AlgoContext ax, final MacroLike m) { return new MM_1RU(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RU_ABSTRACT)m); }
        });
        return rv.diag();
    }
}
