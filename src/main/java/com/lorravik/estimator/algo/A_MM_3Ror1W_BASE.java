/*
 * Builds 3Ror1W macros by running other algorithms and wrapping each macro they return, rather
 * than striding itself. getMacros chooses the algorithm names, and genMacrosForOneAlgo runs each
 * one and adds the wrapped results into one shared aggregator map. The diagnostics from every run
 * are combined into the result.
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

public class A_MM_3Ror1W_BASE extends AlgoBase<MM_3Ror1W_BASE >{
    private static final Logger L = LoggerFactory.getLogger(A_MM_3Ror1W_BASE.class);
    private static final boolean debug = L.isDebugEnabled();
    

    public A_MM_3Ror1W_BASE() {
    }
    
    public A_MM_3Ror1W_BASE(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_3Ror1W_BASE";
        PortCapability pc = PortCapability.portCap("3Ror1W");
        List<String> tags = null;
        List<String> deps = Utils.arrList("3Ror1W_B60", "3Ror1W_BASE2");
        // Marked not base, with no tags or type properties; the dependency names are what
        // getMacros falls back to.
        return new AlgoProps(name, pc, false /*base*/, tags, deps, null /*typeProps*/);
    }
    
    @Override
    public RV<HashMap<Latency, List<MM_3Ror1W_BASE >>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_3Ror1W_BASE >> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        
        // Use the '+'-separated algorithms if several are named, otherwise all dependencies
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // A single name falls through to the dependencies, so naming one algorithm alone does not
        // restrict the run.
        for (String algo : (specificAlgos.size() > 1 ?
                            specificAlgos :
                            algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
            HashMap<Latency, Aggregator<MM_3Ror1W_BASE >> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
        // The context is rebound to the dependency's short name before its getMacros runs.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_3Ror1W_BASE , AlgoContext,MacroLike>() {
            @Override
            public MM_3Ror1W_BASE  invoke(AlgoContext ax, MacroLike m) {
                // The cast requires every macro from the dependency to be an MM_3Ror1W_ABSTRACT;
                // any other type throws ClassCastException.
                return new MM_3Ror1W_BASE(algoRunner, 
                        ax,
                        ax.f, ax.w, ax.b, 
                        (MM_3Ror1W_ABSTRACT) m
                        );
            }
        });
        // Only the diagnostics are returned, because the macros are already in the shared
        // aggregator map.
        return rv.diag();
    }
}
