/*
 * Collects MM_16M8D macros by running other algorithms and wrapping each macro they return.
 * getMacros picks which algorithms to run, calls genMacrosForOneAlgo for each into one shared
 * aggregator map, and merges their diagnostics into the result.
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

public class A_MM_16M8D extends AlgoBase<MM_16M8D> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_16M8D.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_16M8D() {
        super();
    }

    public A_MM_16M8D(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_16M8D";
        PortCapability pc = PortCapability.portCap("16M8D");
        List<String> tags = null;
        List<String> deps = Utils.arrList("16M8D_M70");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    public RV<HashMap<Latency,List<MM_16M8D>>> getMacros(AlgoContext ax) {
        HashMap<Latency,Aggregator<MM_16M8D>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // ax.a is split on '+': a value such as P+Q runs just the named algorithms P and Q, while
        // a value without '+' yields one part, so the dependency algorithms from algoProps run
        // instead.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos :
            algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_16M8D>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) { 
            L.debug("**************************** Starting algo " + algoProps.getShortName());     
        }
        // The algorithm runs with the context re-associated to its short name; each MacroLike it
        // returns is cast to MM_16M8D_ABSTRACT and wrapped using the f, w and b of the context
        // addToAggr passes in, so a macro of another type fails with ClassCastException.
        RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_16M8D,AlgoContext,MacroLike>() {
                @Override
                public MM_16M8D invoke(AlgoContext ax, MacroLike m) {
                    return new MM_16M8D(algoRunner, 
                        ax, ax.f, ax.w, ax.b, (MM_16M8D_ABSTRACT) m);
                }
            });

        return rv.diag();
    }
}
