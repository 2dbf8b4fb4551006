/*
 * Collects 2R4Wt macros by running other algorithms and wrapping what they return. getMacros
 * splits the context's algorithm string on "+". If that yields more than one name, only those
 * algorithms run; otherwise the dependency list from algoProps is used. For each algorithm,
 * genMacrosForOneAlgo gets the instance from algoRunner and runs it with the context re-associated
 * to that algorithm's short name. It then folds every returned macro, wrapped as MM_2R4Wt, into
 * one latency-keyed aggregator map shared across the loop. The diagnostics of all runs are merged
 * and returned together with the aggregated result.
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

public class A_MM_2R4Wt extends AlgoBase<MM_2R4Wt> {
    private static final Logger LOG = LoggerFactory.getLogger(A_MM_2R4Wt.class);
    private static final boolean debug = LOG.isDebugEnabled();

    public A_MM_2R4Wt() {}
    public A_MM_2R4Wt(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override protected AlgoProps algoProps() {
        String name = "A_MM_2R4Wt";
        PortCapability pc = PortCapability.portCap("2R4Wt");
        List<String> tags = null;
        List<String> deps = Utils.arrList("2R4Wt_A668");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override public RV<HashMap<Latency, List<MM_2R4Wt>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_2R4Wt>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        List<String> specificAlgos =
            Utils.splitIntoStringList(ax.a, "\\+");
        // A string with no "+" gives at most one entry, so the declared dependencies run instead;
        // a value such as "X+Y" gives two names and runs just X and Y.
        for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
                                 HashMap<Latency, Aggregator<MM_2R4Wt>> aggrs,
                                 final AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) LOG.debug("**************************** Starting algo " + algoProps.getShortName());
        // The delegate sees the caller's context except for the associated algorithm name, so
        // frequency, words and bits pass through unchanged and are read back as ax.f, ax.w and
        // ax.b in the wrapper below.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R4Wt, AlgoContext, MacroLike>() {
                @Override
                public MM_2R4Wt invoke(AlgoContext ax, MacroLike m) {
                    // The cast requires each macro from the delegate to be an MM_2R4Wt_ABSTRACT;
                    // any other macro type throws ClassCastException and aborts the whole
                    // getMacros call.
                    return new MM_2R4Wt(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R4Wt_ABSTRACT) m);
                }
            });
        return rv.diag();
    }
}
