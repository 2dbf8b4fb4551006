/*
 * Builds MM_2R6W1p_MEMOIR macros for the 2R6W1p port capability by running other registered
 * algorithms and wrapping their output. getMacros picks the algorithms: either the '+'-separated
 * names in the context or the dependency list. For each one, genMacrosForOneAlgo calls it through
 * the shared AlgoRunner and merges the wrapped macros into one latency-keyed aggregator map, whose
 * contents and combined diagnostics form the result.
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

public class A_MM_2R6W1p_MEMOIR extends AlgoBase<MM_2R6W1p_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R6W1p_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R6W1p_MEMOIR() {
        super();
    }

    public A_MM_2R6W1p_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_2R6W1p_MEMOIR";
        PortCapability pc = PortCapability.portCap("2R6W1p");
        List<String> tags = null;
        // Reached through getAllDepAlgos whenever the context does not name at least two
        // algorithms itself.
        List<String> deps = Utils.arrList(new String[] { "2R6W1p_P62" });
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R6W1p_MEMOIR>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_2R6W1p_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // A single name, such as "X", still falls back to the dependencies, because only a split
        // of two or more entries, such as "X+Y", is used directly.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, 
            final HashMap<Latency, Aggregator<MM_2R6W1p_MEMOIR>> aggrs, 
            final AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // Each returned macro, across all latencies, is wrapped in a new MM_2R6W1p_MEMOIR built
        // from the context's f, w and b. The delegate must return MM_2R6W1p_ABSTRACT instances,
        // otherwise the cast throws ClassCastException.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R6W1p_MEMOIR, AlgoContext, MacroLike>() {
            public MM_2R6W1p_MEMOIR invoke(final AlgoContext ax, MacroLike m) {
                return new MM_2R6W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R6W1p_ABSTRACT) m);
            }
        });
        // The wrapped macros are delivered through the aggrs map passed in; only the delegate's
        // diagnostics are returned for getMacros to accumulate.
        return rv.diag();
    }
}
