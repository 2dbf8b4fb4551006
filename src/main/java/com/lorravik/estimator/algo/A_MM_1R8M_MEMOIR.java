/*
 * Builds 1R8M macros by running the sub-algorithms 1R8M_M80 and 1R8M_M81, or an explicit
 * '+'-separated list taken from the context's algorithm name. Each macro a sub-algorithm produces
 * is wrapped as an MM_1R8M_MEMOIR and added to one shared latency aggregator. Every sub-run's
 * diagnostics are merged into the returned result.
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

public class A_MM_1R8M_MEMOIR extends AlgoBase<MM_1R8M_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R8M_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R8M_MEMOIR() {}
    public A_MM_1R8M_MEMOIR(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R8M_MEMOIR";
        final PortCapability pc = PortCapability.portCap("1R8M");
        // No tags and no type properties are declared; only the two dependency names drive which
        // sub-algorithms run by default.
        final List<String> tags = null;
        final List<String> deps = Utils.arrList("1R8M_M80","1R8M_M81");
        return new AlgoProps(name,pc,false,tags,deps,null);
    }

    @Override
    public RV<HashMap<Latency,List<MM_1R8M_MEMOIR>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency,Aggregator<MM_1R8M_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // The split uses an escaped '+' because it is a regex quantifier. A name such as
        // "1R8M_M80+1R8M_M81" selects both parts explicitly. A single name does not count as a
        // list, so the declared dependencies are used instead.
        final List<String> specificAlgos = Utils.splitIntoStringList(ax.a,"\\+");
        for (final String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo,aggrs,ax));
        }

        return aggrsToRes(aggrs,diag);
    }

    /**
     * Runs one named sub-algorithm with the context re-associated to its short name, then wraps
     * each result. The cast to MM_1R8M_ABSTRACT throws ClassCastException if the sub-algorithm
     * yields any other macro type. The sub-run's Diag is returned for the caller to merge.
     */
    private Diag genMacrosForOneAlgo(final String algo,
                                     final HashMap<Latency,Aggregator<MM_1R8M_MEMOIR>> aggrs,
                                     final AlgoContext ax) {
        final AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) { L.debug("**************************** Starting algo "+algoProps.getShortName()); }
        final RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs,rv,new Utils.fn2<MM_1R8M_MEMOIR,AlgoContext,MacroLike>() {
            public MM_1R8M_MEMOIR invoke(final AlgoContext ax, final MacroLike m) {
                return new MM_1R8M_MEMOIR(algoRunner,ax,ax.f,ax.w,ax.b,((MM_1R8M_ABSTRACT)m));
            }
        });
        return rv.diag();
    }
}
