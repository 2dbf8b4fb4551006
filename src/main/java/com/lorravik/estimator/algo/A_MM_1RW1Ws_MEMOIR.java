/*
 * Produces MM_1RW1Ws_MEMOIR macros by running its dependency algorithms and wrapping each macro
 * they return. getMacros picks which algorithms to run and hands each one to genMacrosForOneAlgo.
 * genMacrosForOneAlgo gets that algorithm's instance from the runner, calls its getMacros and
 * converts every result into this type. Every run writes into one per-latency aggregator map that
 * all runs share. Diagnostics from every run are merged and returned with the aggregated macros
 * through aggrsToRes.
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

public class A_MM_1RW1Ws_MEMOIR extends AlgoBase<MM_1RW1Ws_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1Ws_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1RW1Ws_MEMOIR() {
        super();
    }

    public A_MM_1RW1Ws_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = A_MM_1RW1Ws_MEMOIR.class.getSimpleName();
        final PortCapability pc = PortCapability.portCap("1RW1Ws");
        final boolean trivial = false;
        final List<String> tags = null;
        final List<String> deps = Utils.arrList("1RW1Ws_S105");
        final List<TypeProps> typeProps = null;
        return new AlgoProps(name, pc, trivial, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RW1Ws_MEMOIR>>> getMacros(AlgoContext ax) {
        // TODO: This function is just invoking other algorithms and converting macros
        // of type X to macros of type MM_1RW1Ws_MEMOIR

        HashMap<Latency, Aggregator<MM_1RW1Ws_MEMOIR>> aggrs = Utils.newHashMap();

        Diag diag = Diag.NEW_EMPTY();
        // Splitting on '+' turns a value such as "P+Q" into two names, and those run instead of
        // the declared deps. A plain name splits into a single element, so the loop falls back to
        // algoProps().getAllDepAlgos().
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // if a+b, precise deps are given
        for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            // Each run adds its macros straight into the shared aggrs map, so only its diagnostics
            // need collecting here.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_1RW1Ws_MEMOIR>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);

        AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike> getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        
        // The dependency receives a context re-bound to its own short name through assocAlgo, not
        // the caller's ax unchanged.
        RV<HashMap<Latency, List<MacroLike>>> macros = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // Convert each MacroLike to MM_1RW1Ws_MEMOIR.
        addToAggr(ax, aggrs, macros, new Utils.fn2<MM_1RW1Ws_MEMOIR, AlgoContext, MacroLike>() {
            @Override
            public MM_1RW1Ws_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                // Wraps the dependency's macro with the frequency, words and bits of the context
                // passed in. The cast requires every returned macro to be an MM_1RW1Ws_ABSTRACT;
                // any other type throws ClassCastException.
                return new MM_1RW1Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW1Ws_ABSTRACT) m);
            };
        });
        
        return macros.diag();
    }

}
