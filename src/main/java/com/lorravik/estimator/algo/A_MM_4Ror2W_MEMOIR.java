/*
 * Builds MM_4Ror2W_MEMOIR macros by running other algorithms, by default its declared dependency
 * 4Ror2W_dp_XR, and wrapping each macro they return. getMacros chooses the algorithm list and
 * calls genMacrosForOneAlgo for each algorithm. That method runs the algorithm under a context
 * tagged with its short name and adds each converted macro to one shared per-latency aggregator
 * map. The diagnostics from all runs are merged and returned with the aggregated result.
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

public class A_MM_4Ror2W_MEMOIR extends AlgoBase<MM_4Ror2W_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2W_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_4Ror2W_MEMOIR() {
    }

    public A_MM_4Ror2W_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    protected AlgoProps algoProps() {
        String name = "A_MM_4Ror2W_MEMOIR";
        PortCapability pc = PortCapability.portCap("4Ror2W");
        List<String> tags = null;
        List<String> deps = Utils.arrList(new String[]{"4Ror2W_dp_XR"});
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    public RV<HashMap<Latency, List<MM_4Ror2W_MEMOIR>>> getMacros(
            final AlgoContext ax) {

        final HashMap<Latency, Aggregator<MM_4Ror2W_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // ax.a is split on '+'. Two or more names are run as given; a single name falls back to
        // getAllDepAlgos. For example, "X+Y" runs X then Y.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos
                                                    : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(
            final String algo,
            final HashMap<Latency, Aggregator<MM_4Ror2W_MEMOIR>> aggrs,
            final AlgoContext ax) {

        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }

        RV<HashMap<Latency, List<MacroLike>>> rv =
                algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        // Each returned macro is cast to MM_4Ror2W_ABSTRACT, so any other macro type throws
        // ClassCastException, and is wrapped with ax.f, ax.w and ax.b.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4Ror2W_MEMOIR, AlgoContext, MacroLike>() {
            public MM_4Ror2W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                MM_4Ror2W_MEMOIR ret = new MM_4Ror2W_MEMOIR(
                        algoRunner, ax, ax.f, ax.w, ax.b,
                        (MM_4Ror2W_ABSTRACT) m);
                return ret;
            }
        });

        // Only the diagnostics are returned; the macros already sit in aggrs, which all algorithms
        // run by one getMacros share.
        return rv.diag();
    }

}
