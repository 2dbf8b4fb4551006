/*
 * Builds MM_4R10W1p macros by running other registered algorithms and wrapping each macro they
 * return. getMacros chooses the algorithms to run. genMacrosForOneAlgo asks the AlgoRunner for one
 * of them, runs it, and passes its macros into per-latency aggregators shared across delegates.
 * aggrsToRes packs the aggregators and collected diagnostics into the result. The aggregators and
 * the Diag are created anew on each call, so calls are independent.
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

public class A_MM_4R10W1p extends AlgoBase<MM_4R10W1p> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_4R10W1p.class);
    private static final boolean debug = L.isDebugEnabled(); 
    
    public A_MM_4R10W1p() {super();}
    public A_MM_4R10W1p(AlgoRunner algoRunner) {super(algoRunner);}

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_4R10W1p";
        PortCapability pc = PortCapability.portCap("4R10W1p");
        List<String> tags = null;
        List<String> deps = Utils.arrList("4R10W1p_P505");
        return new AlgoProps(name,pc,false,tags,deps,null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_4R10W1p>>> getMacros(AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_4R10W1p>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        
        // When the algo field splits on "+" into two or more names, those names are run in order.
        // For example, "X+Y" runs X and then Y. Otherwise the dependency list from algoProps is
        // used, which is built from "4R10W1p_P505".
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos: algoProps().getAllDepAlgos()) { 
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_4R10W1p>> aggrs, final AlgoContext ax) {
        final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
        final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // All delegates add into the same aggrs map, so their macros are merged per latency. Only
        // this delegate's Diag goes back to getMacros.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4R10W1p,AlgoContext,MacroLike>(){
            @Override 
            public MM_4R10W1p invoke(AlgoContext ax, MacroLike m) {
                // A delegate macro that is not an MM_4R10W1p_ABSTRACT makes this cast throw
                // ClassCastException. The context's f, w and b are passed to each wrapper.
                return new MM_4R10W1p(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4R10W1p_ABSTRACT)m);
            }
        });                                            
        return rv.diag();
    }
}
