/*
 * Builds 2R1W4M2D macros by running other algorithms and wrapping each of their macros into
 * MM_2R1W4M2D_MEMOIR. If the context's algo string names several algorithms joined by '+', those
 * are run. Otherwise every dependency listed in its own props is run, here 2R1W4M2D_M73. All
 * wrapped results are aggregated by latency, and the delegates' diags are merged.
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

public class A_MM_2R1W4M2D_MEMOIR extends AlgoBase<MM_2R1W4M2D_MEMOIR>
{
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W4M2D_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R1W4M2D_MEMOIR() {
        super();
    }

    public A_MM_2R1W4M2D_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps()
    {
        final String name             = "A_MM_2R1W4M2D_MEMOIR";
        final PortCapability pc       = PortCapability.portCap("2R1W4M2D");
        final List<String> tags       = null;
        final List<String> deps       = Utils.arrList("2R1W4M2D_M73");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R1W4M2D_MEMOIR>>>
    getMacros(final AlgoContext ax)
    {
        final HashMap<Latency, Aggregator<MM_2R1W4M2D_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // For "X+Y", X and Y run in turn. A string with no '+' splits into one element and falls
        // back to the dependency list.
        for ( final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos() )
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        
        return aggrsToRes(aggrs, diag);
    }

    private
    Diag
    genMacrosForOneAlgo(String algo,
                        HashMap<Latency, Aggregator<MM_2R1W4M2D_MEMOIR>> aggrs,
                        AlgoContext ax)
    {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if ( debug ) L.debug("**************************** Starting algo " + algoProps.getShortName());
        
        RV<HashMap<Latency, List<MacroLike>>>
            __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        
        addToAggr(ax, aggrs, __rv, new Utils.fn2<MM_2R1W4M2D_MEMOIR, AlgoContext, MacroLike>() {
                @Override
                public MM_2R1W4M2D_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                    // Every macro a delegate returns must be an MM_2R1W4M2D_ABSTRACT, or this cast
                    // throws ClassCastException.
                    return new MM_2R1W4M2D_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1W4M2D_ABSTRACT) m);
                }
            });
        
        return __rv.diag();
    }
    
}
