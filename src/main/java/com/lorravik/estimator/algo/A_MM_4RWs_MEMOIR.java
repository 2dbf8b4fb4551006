/*
 * Builds 4RWs macros by running other algorithms and wrapping each macro they return as an
 * MM_4RWs_MEMOIR. getMacros picks the algorithms to run and calls genMacrosForOneAlgo once per
 * algorithm. That method gets the algorithm's instance from the runner and asks it for macros
 * under a context tied to the algorithm's short name. The wrapped results go into one per-latency
 * aggregator map shared across the loop, and the diagnostics from every run are returned with it.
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
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_4RWs_MEMOIR extends AlgoBase<MM_4RWs_MEMOIR> {
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_4RWs_MEMOIR.class);
    private static final boolean debug = LOG.isDebugEnabled();

    public A_MM_4RWs_MEMOIR() {
    }

    public A_MM_4RWs_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override protected AlgoProps algoProps() {
        final String name = "A_MM_4RWs_MEMOIR";
        final PortCapability pc = PortCapability.portCap("4RWs");
        final List<String> tags = null;
        final List<String> deps = Utils.arrList("4RWs_S160", "4RWs_S1600");
        final List<TypeProps> typeProps = null;
        return new AlgoProps(name, pc, false, tags, deps, typeProps);
    }

    @Override public RV<HashMap<Latency, List<MM_4RWs_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_4RWs_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // The algo string is split on "+", so only a value naming two or more algorithms, such as
        // "X+Y", is run as given. A single name falls back to the dependency algorithms reported
        // by algoProps.
        List<String> algosToRun = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
        for (String algo : algosToRun) {
            Diag tmpD = genMacrosForOneAlgo(algo, aggrs, ax);
            diag._addAll(tmpD);
        }

        return aggrsToRes(aggrs, diag);
    }
    
    private Diag genMacrosForOneAlgo(
        String algo,
        HashMap<Latency, Aggregator<MM_4RWs_MEMOIR>> aggrs,
        AlgoContext ax
    ) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) LOG.debug("**************************** Starting algo " + algoProps.getShortName());

        final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4RWs_MEMOIR, AlgoContext, MacroLike>() {
            @Override public MM_4RWs_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                // Each macro a dependency returns must be an MM_4RWs_ABSTRACT, or this cast throws
                // ClassCastException.
                return new MM_4RWs_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4RWs_ABSTRACT) m);
            }
        });
        return rv.diag();
    }
}
