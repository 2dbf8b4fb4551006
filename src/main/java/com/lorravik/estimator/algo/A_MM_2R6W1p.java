/*
 * Builds macros for the 2R6W1p port capability by running other registered algorithms and wrapping
 * what they return. getMacros chooses which algorithms to run. genMacrosForOneAlgo runs each one
 * through the shared AlgoRunner. Every result is merged into one map of aggregators keyed by
 * latency, and each algorithm's diagnostics are folded into a single Diag.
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

public class A_MM_2R6W1p extends AlgoBase<MM_2R6W1p> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R6W1p.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R6W1p() {
        super();
    }

    public A_MM_2R6W1p(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_2R6W1p";
        PortCapability pc = PortCapability.portCap("2R6W1p");
        List<String> tags = null;
        // This dependency feeds getAllDepAlgos, which getMacros falls back to when the context
        // names fewer than two algorithms.
        List<String> deps = Utils.arrList(new String[] { "2R6W1p_P62" });
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R6W1p>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_2R6W1p>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // ax.a is split on '+', and only two or more names override the dependency list. So "X+Y"
        // runs X and Y, while a plain "X" yields one element and still runs the dependencies.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, 
            final HashMap<Latency, Aggregator<MM_2R6W1p>> aggrs, 
            final AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // Every macro of every latency in rv is wrapped in a new MM_2R6W1p and added to the shared
        // aggregators. The cast requires each delegate to return MM_2R6W1p_ABSTRACT instances, or
        // a ClassCastException is thrown.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R6W1p, AlgoContext, MacroLike>() {
            public MM_2R6W1p invoke(final AlgoContext ax, MacroLike m) {
                return new MM_2R6W1p(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R6W1p_ABSTRACT) m);
            }
        });
        // Only diagnostics come back from here; the macros reach the caller solely through aggrs,
        // which getMacros turns into the final result.
        return rv.diag();
    }
}
