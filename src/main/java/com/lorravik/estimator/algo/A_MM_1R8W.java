/*
 * Builds 1R8W macros by running the sub-algorithms 1R8W_A109 and 1R8W_A110, or an explicit
 * '+'-separated list taken from the context's algorithm name. Each macro a sub-algorithm produces
 * is wrapped as an MM_1R8W and added to one shared latency aggregator. All sub-run diagnostics are
 * merged into the returned result.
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

public class A_MM_1R8W extends AlgoBase<MM_1R8W> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R8W.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R8W() {}
    public A_MM_1R8W(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R8W";
        final PortCapability pc = PortCapability.portCap("1R8W");
        // Tags and type properties are left null; the dependency list alone sets the default
        // sub-algorithms.
        final List<String> tags = null;
        final List<String> deps = Utils.arrList("1R8W_A109","1R8W_A110");
        return new AlgoProps(name,pc,false,tags,deps,null);
    }

    @Override
    public RV<HashMap<Latency,List<MM_1R8W>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency,Aggregator<MM_1R8W>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // '+' is escaped because the separator is a regex. Only a name that splits into more than
        // one part overrides the dependency list; a plain single name falls back to running both
        // declared dependencies.
        final List<String> specificAlgos = Utils.splitIntoStringList(ax.a,"\\+");
        for (final String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo,aggrs,ax));
        }
        return aggrsToRes(aggrs,diag);
    }

    /**
     * Looks up the named sub-algorithm's properties and instance, and runs it under a context
     * re-associated with its short name. Each produced macro is wrapped using the context's f, w
     * and b. The cast to MM_1R8W_ABSTRACT throws ClassCastException for any other macro type. The
     * sub-run's Diag is returned so the caller can merge it.
     */
    private Diag genMacrosForOneAlgo(final String algo,
                                     final HashMap<Latency,Aggregator<MM_1R8W>> aggrs,
                                     final AlgoContext ax) {

        final AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) { L.debug("**************************** Starting algo "+algoProps.getShortName()); }
        final RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr(ax,aggrs,rv,new Utils.fn2<MM_1R8W,AlgoContext,MacroLike>() {
                public MM_1R8W invoke(final AlgoContext ax, final MacroLike m) {
                    return new MM_1R8W(algoRunner,ax,ax.f,ax.w,ax.b, (MM_1R8W_ABSTRACT)m);
                }
            });

        return rv.diag();
    }
}
