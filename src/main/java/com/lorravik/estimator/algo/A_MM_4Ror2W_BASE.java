/*
 * Builds MM_4Ror2W_BASE macros by running other algorithms and wrapping each macro they return.
 * getMacros chooses which algorithms to run and calls genMacrosForOneAlgo once per algorithm. That
 * method gets the runner's instance, runs it under a context tagged with the algorithm's short
 * name, and converts each returned macro into an MM_4Ror2W_BASE inside one shared per-latency
 * aggregator map. The diagnostics from all runs are merged and returned with the aggregated
 * result.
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

public class A_MM_4Ror2W_BASE extends AlgoBase<MM_4Ror2W_BASE> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2W_BASE.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_4Ror2W_BASE() {
    }

    public A_MM_4Ror2W_BASE(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    protected AlgoProps algoProps() {
        String name = "A_MM_4Ror2W_BASE";
        PortCapability pc = PortCapability.portCap("4Ror2W");
        List<String> tags = null;
        List<String> deps = Utils.arrList(new String[]{"4Ror2W_BASE1"});
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    public RV<HashMap<Latency, List<MM_4Ror2W_BASE>>> getMacros(
            final AlgoContext ax) {

        final HashMap<Latency, Aggregator<MM_4Ror2W_BASE>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // ax.a is split on '+'. When that gives more than one name, those algorithms run in order;
        // otherwise the list from getAllDepAlgos is used, built from the deps declared above. So
        // "X+Y" runs X then Y, while a single name falls back to the dependencies.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos
                                                    : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(
            final String algo,
            final HashMap<Latency, Aggregator<MM_4Ror2W_BASE>> aggrs,
            final AlgoContext ax) {

        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }

        RV<HashMap<Latency, List<MacroLike>>> rv =
                algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        // The cast assumes every macro from the dependency algorithm is an MM_4Ror2W_ABSTRACT; any
        // other type throws ClassCastException here.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4Ror2W_BASE, AlgoContext, MacroLike>() {
            public MM_4Ror2W_BASE invoke(AlgoContext ax, MacroLike m) {

                MM_4Ror2W_BASE a2wM = new MM_4Ror2W_BASE(
                        algoRunner, ax, ax.f, ax.w, ax.b,
                        (MM_4Ror2W_ABSTRACT) m);
                return a2wM;
            }
        });

        // Only diagnostics are returned, because the macros have already been added to aggrs,
        // which every call from one getMacros shares.
        return rv.diag();
    }

}
