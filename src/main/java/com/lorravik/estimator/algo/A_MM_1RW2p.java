/*
 * Produces MM_1RW2p macros by running the 1RW2p dependency algorithms, or the ones named in ax.a,
 * and wrapping every macro they return. Each selected algorithm is run in turn by
 * genMacrosForOneAlgo. That method calls the algorithm's getMacros with a context bound to its
 * short name and converts each result into an MM_1RW2p. The converted macros go into one
 * aggregator map that all runs share. The diagnostics from every run are gathered and returned
 * together with the aggregated result.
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

public class A_MM_1RW2p extends AlgoBase<MM_1RW2p> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW2p.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1RW2p() {
        super();
    }

    public A_MM_1RW2p(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = A_MM_1RW2p.class.getSimpleName();
        final PortCapability pc = PortCapability.portCap("1RW2p");
        final boolean trivial = false;
        final List<String> tags = null;
        final List<String> deps = Utils.arrList("1RW2p_BASE1", "1RW2p_LIB");
        final List<TypeProps> typeProps = null;
        return new AlgoProps(name, pc, trivial, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RW2p>>> getMacros(AlgoContext ax) {
        // TODO: This function is just invoking other algorithms and converting macros
        // of type X to macros of type MM_1RW2p

        HashMap<Latency, Aggregator<MM_1RW2p>> aggrs = Utils.newHashMap();

        Diag diag = Diag.NEW_EMPTY();
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // if a+b, precise deps are given
        for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            // The shared aggrs map collects the macros from every algorithm; the returned Diag is
            // the only per-run output kept here.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_1RW2p>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);

        AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike> getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        
        // assocAlgo re-binds the context to the dependency's short name before the dependency is
        // run.
        RV<HashMap<Latency, List<MacroLike>>> macros = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // Convert each MacroLike to MM_1RW2p.
        addToAggr(ax, aggrs, macros, new Utils.fn2<MM_1RW2p, AlgoContext, MacroLike>() {
            @Override
            public MM_1RW2p invoke(AlgoContext ax, MacroLike m) {
                // The cast means every macro from a dependency has to be an MM_1RW2p_ABSTRACT; any
                // other type makes this throw ClassCastException. The wrapper reuses f, w and b
                // from the context it is given.
                return new MM_1RW2p(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW2p_ABSTRACT) m);
            };
        });
        
        return macros.diag();
    }

}
