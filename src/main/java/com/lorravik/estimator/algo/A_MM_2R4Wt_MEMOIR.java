/*
 * Collects MEMOIR-flavoured 2R4Wt macros by delegating to other algorithms and wrapping each
 * result as MM_2R4Wt_MEMOIR. getMacros splits the context's algorithm string on "+". More than one
 * name runs exactly those algorithms; otherwise the dependency list from algoProps runs. For each
 * algorithm, genMacrosForOneAlgo gets the instance from algoRunner and calls it with the context
 * re-associated to that algorithm's short name. It then adds the wrapped macros to one
 * latency-keyed aggregator map shared by the whole loop. The merged diagnostics of all runs come
 * back with the aggregated result.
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

public class A_MM_2R4Wt_MEMOIR extends AlgoBase<MM_2R4Wt_MEMOIR> {
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_2R4Wt_MEMOIR.class);
    private static final boolean debug = LOG.isDebugEnabled();

    public A_MM_2R4Wt_MEMOIR() {}
    public A_MM_2R4Wt_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override protected AlgoProps algoProps() {
        String name = "A_MM_2R4Wt_MEMOIR";
        PortCapability pc = PortCapability.portCap("2R4Wt");
        List<String> tags = null;
        List<String> deps = Utils.arrList("2R4Wt_A668");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override public RV<HashMap<Latency, List<MM_2R4Wt_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_2R4Wt_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        List<String> specificAlgos =
            Utils.splitIntoStringList(ax.a, "\\+");
        // A string without "+" gives at most one entry, so the declared dependencies run; "X+Y"
        // gives two names and runs only X and Y.
        for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
                                 HashMap<Latency, Aggregator<MM_2R4Wt_MEMOIR>> aggrs,
                                 final AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) LOG.debug("**************************** Starting algo " + algoProps.getShortName());
        // The delegate gets the caller's context with only the associated algorithm name changed,
        // so ax.f, ax.w and ax.b used by the wrapper match what it was run with.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R4Wt_MEMOIR, AlgoContext, MacroLike>() {
                @Override
                public MM_2R4Wt_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                    // The cast requires each delegated macro to be an MM_2R4Wt_ABSTRACT; any other
                    // type throws ClassCastException and aborts the whole getMacros call.
                    return new MM_2R4Wt_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R4Wt_ABSTRACT) m);
                }
            });
        return rv.diag();
    }
}
