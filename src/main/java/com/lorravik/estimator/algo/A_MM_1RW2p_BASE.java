/*
 * Produces MM_1RW2p_BASE macros by running dependency algorithms and wrapping each
 * MM_1RW2p_ABSTRACT macro they return. getMacros chooses the algorithm list, either the
 * '+'-separated names in ax.a or the declared deps, and runs them one after another through
 * genMacrosForOneAlgo. genMacrosForOneAlgo asks the runner for each instance, runs it under a
 * context tied to that algorithm's short name, and adds the converted macros to a per-latency
 * aggregator map that every run shares. Diagnostics from all runs are merged and passed to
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
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_1RW2p_BASE extends AlgoBase<MM_1RW2p_BASE> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW2p_BASE.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1RW2p_BASE() {
        super();
    }

    public A_MM_1RW2p_BASE(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = A_MM_1RW2p_BASE.class.getSimpleName();
        final PortCapability pc = PortCapability.portCap("1RW2p");
        final boolean trivial = false;
        final List<String> tags = null;
        final List<String> deps = Utils.arrList("1RW2p_BASE1", "1RW2p_LIB");
        final List<TypeProps> typeProps = null;
        return new AlgoProps(name, pc, trivial, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RW2p_BASE>>> getMacros(AlgoContext ax) {
        // TODO: This function is just invoking other algorithms and converting macros
        // of type X to macros of type MM_1RW2p_BASE

        HashMap<Latency, Aggregator<MM_1RW2p_BASE>> aggrs = Utils.newHashMap();

        Diag diag = Diag.NEW_EMPTY();
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // if a+b, precise deps are given
        for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            // Every run adds into the same aggrs map, so this loop only needs to merge the
            // diagnostics each run returns.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_1RW2p_BASE>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);

        AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike> getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        
        // The context passed down is re-bound by assocAlgo to the dependency's short name rather
        // than to this algorithm's.
        RV<HashMap<Latency, List<MacroLike>>> macros = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // Convert each MacroLike to MM_1RW2p_BASE.
        addToAggr(ax, aggrs, macros, new Utils.fn2<MM_1RW2p_BASE, AlgoContext, MacroLike>() {
            @Override
            public MM_1RW2p_BASE invoke(AlgoContext ax, MacroLike m) {
                // The cast requires each dependency macro to be an MM_1RW2p_ABSTRACT, otherwise
                // ClassCastException is thrown. The new macro takes f, w and b from the context
                // supplied to invoke.
                return new MM_1RW2p_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW2p_ABSTRACT) m);
            };
        });
        
        return macros.diag();
    }

}
