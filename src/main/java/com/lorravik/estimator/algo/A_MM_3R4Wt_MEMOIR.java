/*
 * Produces MM_3R4Wt_MEMOIR macros by running other algorithms and wrapping each macro they return.
 * getMacros takes the algorithm names from the context's '+'-separated list when it names more
 * than one, and otherwise uses every dependency algorithm. It then merges all wrapped results into
 * one latency-keyed aggregation together with the combined diagnostics.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils.fn2;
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.PortCapability.portCap;

public class A_MM_3R4Wt_MEMOIR extends AlgoBase<MM_3R4Wt_MEMOIR> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_3R4Wt_MEMOIR.class);

    private static final boolean debug = L.isDebugEnabled();

    public A_MM_3R4Wt_MEMOIR() {
        super();
    }

    public A_MM_3R4Wt_MEMOIR(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String          name = "A_MM_3R4Wt_MEMOIR";
        final PortCapability  pc   = portCap("3R4Wt");
        final List<String>    tags = null;
        final List<String>    deps = arrList("3R4Wt_A678");
        final List<TypeProps> typeProps = null;

        // Unlike the striding algorithms, this one declares no tags or component type properties.
        // Its single dependency is the A678 variant.
        return new AlgoProps(name, pc, false, tags, deps, typeProps);
    }

    public RV<HashMap<Latency, List<MM_3R4Wt_MEMOIR>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_3R4Wt_MEMOIR>> aggrs = newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // The plus sign is escaped because the separator is a regex. For example, "X+Y" yields two
        // names that are used directly, while a single name falls back to the dependency list.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        for (final String algo : (specificAlgos.size()>1) ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_3R4Wt_MEMOIR>> aggrs, final AlgoContext ax) {
        final AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        // The context is re-targeted to the delegate's short name, so the delegate sees itself as
        // the selected algorithm.
        final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new fn2<MM_3R4Wt_MEMOIR,AlgoContext,MacroLike>() {
                public MM_3R4Wt_MEMOIR invoke(final AlgoContext ax,
                                              final MacroLike m) {
                    // Each returned macro must be an MM_3R4Wt_ABSTRACT, or the cast throws a
                    // ClassCastException. The wrapper takes f, w and b from the context passed in
                    // by addToAggr.
                    return new MM_3R4Wt_MEMOIR(algoRunner,
                                               ax, ax.f, ax.w, ax.b,
                                               ((MM_3R4Wt_ABSTRACT) m));
                }
            });
        return rv.diag();
    }
}
