/*
 * Builds MM_3RW_MEMOIR macros by running other registered algorithms and wrapping each macro they
 * return. getMacros chooses which algos to run, and genMacrosForOneAlgo runs one of them and adds
 * its results to aggregators shared across the loop. Diagnostics from every run are merged and
 * returned with the aggregated result.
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

public class A_MM_3RW_MEMOIR extends AlgoBase<MM_3RW_MEMOIR> {
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_3RW_MEMOIR.class);
    /**
     * Read once at class load, so later changes to the log level do not affect this flag.
     */
    private final static boolean debug = LOG.isDebugEnabled();

    public A_MM_3RW_MEMOIR() {
    }

    public A_MM_3RW_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_3RW_MEMOIR";
        PortCapability pc = PortCapability.portCap("3RW"); // Port capability
        List<String> tags = null; // tags
        List<String> deps = Utils.arrList(new String[]{"3RW_dp_MT", "3RW_dp_RL"}); // dependent algos
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    // Refine the dependent algos' macros into MM_3RW_MEMOIR
    @Override
    public RV<HashMap<Latency, List<MM_3RW_MEMOIR>>> getMacros(AlgoContext ax) {
        // Keyed by latency and shared by every dependency run, so macros with equal latency from
        // different algos end up in one aggregator.
        HashMap<Latency, Aggregator<MM_3RW_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // An explicit "+"-separated list of algos overrides the default dependencies
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // A single name with no "+" gives a list of size one and falls back to the defaults, so
        // "3RW_dp_MT" alone still runs both dependencies, while "3RW_dp_MT+3RW_dp_RL" runs exactly
        // those two.
        for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_3RW_MEMOIR>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) {
            LOG.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        // The dependency runs under a context tied to its own short name.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_3RW_MEMOIR, AlgoContext, MacroLike>() {
            @Override
            public MM_3RW_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                // Takes f, w and b from the context passed in by addToAggr, and casts each macro
                // to MM_3RW_ABSTRACT.
                return new MM_3RW_MEMOIR(A_MM_3RW_MEMOIR.this.algoRunner, ax, ax.f, ax.w, ax.b, (MM_3RW_ABSTRACT) m);
            }
        });
        // Only the diagnostics go back to the caller, because the macros have already been added
        // to aggrs.
        return rv.diag();
    }
}
