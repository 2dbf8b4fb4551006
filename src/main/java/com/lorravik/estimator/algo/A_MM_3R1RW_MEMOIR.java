/*
 * Builds MM_3R1RW_MEMOIR macros by delegating to other algorithms and wrapping each macro they
 * return. getMacros picks which algorithms to run, from the "+"-separated names in ax.a or from
 * this algorithm's dependency list. It calls genMacrosForOneAlgo once per name, and every call
 * fills the same Latency-keyed aggregator map. The per-call diagnostics are gathered and handed to
 * aggrsToRes along with that map.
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

public class A_MM_3R1RW_MEMOIR extends AlgoBase<MM_3R1RW_MEMOIR> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_3R1RW_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_3R1RW_MEMOIR() {
    }

    public A_MM_3R1RW_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_3R1RW_MEMOIR";
        PortCapability pc = PortCapability.portCap("3R1RW");
        List<String> tags = null;
        // getMacros draws on this list through algoProps().getAllDepAlgos() whenever ax.a names
        // fewer than two algorithms.
        List<String> deps = Utils.arrList(
                "3R1RW_XR");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_3R1RW_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_3R1RW_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // A value such as "P+Q" splits into two names, so only P and Q run; a one-element split
        // falls back to every dependency algorithm.
        for (String algo: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
                                     HashMap<Latency, Aggregator<MM_3R1RW_MEMOIR>> aggrs,
                                     final AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
        if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
        // The callee is handed a context re-associated with its own short name rather than the
        // caller's ax.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        // add macros to result aggregator.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_3R1RW_MEMOIR, AlgoContext, MacroLike>() {
                    @Override
                    public MM_3R1RW_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                        // Every macro the dependency returns must be an MM_3R1RW_ABSTRACT, or this
                        // cast throws ClassCastException.
                        return new MM_3R1RW_MEMOIR(algoRunner,
                                ax,
                                ax.f, ax.w, ax.b,
                                (MM_3R1RW_ABSTRACT) m);
                    }});

        // Only the diagnostics come back, because the macros were already added to the caller's
        // shared map.
        return rv.diag();
    }
}
