/*
 * Builds MM_2R6Wt macros for the 2R6Wt port capability by delegating to other registered
 * algorithms. getMacros runs either the '+'-separated algorithms named in the context or the
 * dependency list. For each one, genMacrosForOneAlgo wraps its macros and merges them into a
 * shared latency-keyed aggregator map, and the diagnostics are collected alongside.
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

public class A_MM_2R6Wt extends AlgoBase<MM_2R6Wt> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R6Wt.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R6Wt() {
        super();
    }

    public A_MM_2R6Wt(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_2R6Wt";
        PortCapability pc = PortCapability.portCap("2R6Wt");
        List<String> tags = null;
        // getAllDepAlgos draws on this dependency when the context does not name two or more
        // algorithms.
        List<String> deps = Utils.arrList(new String[] { "2R6Wt_A665" });
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R6Wt>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_2R6Wt>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // Splitting "X+Y" gives two names, which are run instead of the dependencies; a lone "X"
        // gives one and falls back.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, 
            final HashMap<Latency, Aggregator<MM_2R6Wt>> aggrs, 
            final AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // All macros of all latencies in rv are wrapped in new MM_2R6Wt objects. The cast needs
        // every delegate macro to be an MM_2R6Wt_ABSTRACT, otherwise ClassCastException is thrown.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R6Wt, AlgoContext, MacroLike>() {
            public MM_2R6Wt invoke(final AlgoContext ax, MacroLike m) {
                return new MM_2R6Wt(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R6Wt_ABSTRACT) m);
            }
        });
        // Macros flow back only through aggrs, so just the diagnostics are returned here.
        return rv.diag();
    }
}
