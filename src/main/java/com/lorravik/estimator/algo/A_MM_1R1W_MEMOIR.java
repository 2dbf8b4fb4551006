/*
 * Combines macros from a fixed set of named 1R1W algorithms into one result, wrapping each
 * produced macro as an MM_1R1W_MEMOIR. getMacros picks which algorithms to run from the context's
 * algorithm name. genMacrosForOneAlgo calls each one through the runner and adds its wrapped
 * macros to a shared latency-keyed aggregator map, which becomes the returned map along with the
 * collected diagnostics.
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

public class A_MM_1R1W_MEMOIR extends AlgoBase<MM_1R1W_MEMOIR> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R1W_MEMOIR() {
    }

    public A_MM_1R1W_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R1W_MEMOIR";
        final PortCapability pc = PortCapability.portCap("1R1W");
        final List<String> tags = null;

        final List<String> deps = Utils.arrList(
                "1R1W_A121",
                "1R1W_A160",
                "1R1W_A21",
                "1R1W_A22",
                "1R1W_A23",
                "1R1W_A24",
                "1R1W_A27",
                "1R1W_A416",
                "1R1W_A417",
                "1R1W_A418",
                "1R1W_A60",
                "1R1W_A61",
                "1R1W_A62",
                "1R1W_A621",
                "1R1W_A721",
                "1R1W_DL_DRAMT",
                "1R1W_DL_DRAMT2",
                "1R1W_MT_DRAMT",
                "1R1W_MT_DRAMT2",
                "1R1W_RL",
                "1R1W_RL2_DRAMT",
                "1R1W_RL2_DRAMT2",
                "1R1W_RL_DRAMT",
                "1R1W_RL_DRAMT2"
                );
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1W_MEMOIR>>> getMacros(AlgoContext ax) {

        final HashMap<Latency, Aggregator<MM_1R1W_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // The algorithm name is split on a literal plus sign; the pattern is escaped because + is
        // a regex quantifier.
        final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

        // Only a name with two or more parts selects specific algorithms, e.g. 1R1W_A21+1R1W_RL
        // runs just those two; a single name such as 1R1W_A21 alone falls back to every dependency
        // algorithm.
        for (String algo: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {

            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
            HashMap<Latency, Aggregator<MM_1R1W_MEMOIR>> aggrs, AlgoContext ax) {

        final AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " +
                algoProps.getShortName());
        }

        // The dependency runs on the context re-associated with its own short name rather than
        // this algorithm's name.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1W_MEMOIR, AlgoContext, MacroLike>() {

            @Override
            public MM_1R1W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                // Each returned macro is cast to MM_1R1W_ABSTRACT, so a dependency must yield
                // macros of that type or this throws ClassCastException.
                return new MM_1R1W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1W_ABSTRACT)m);
            }
        });

        // Only the dependency's diagnostics are returned; its macros already went into the shared
        // aggrs map.
        return rv.diag();
    }
}
