/*
 * Builds MM_1K6L results by running other algorithms and wrapping each macro they return.
 * getMacros splits ax.a on "+". If that yields two or more names, those algorithms are run;
 * otherwise it runs the names algoProps reports through getAllDepAlgos. For each one,
 * genMacrosForOneAlgo calls the algorithm's getMacros with a context tied to its short name and
 * adds the results to a shared aggregator map through a converter. Diagnostics from every run are
 * merged and returned together with the aggregated macros by aggrsToRes.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;

import com.lorravik.common.util.Utils.fn2;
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

/********************************************************************************
1K6L
//*******************************************************************************/
public class A_MM_1K6L extends AlgoBase<MM_1K6L> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1K6L.class);
    /**
     * Read once when the class loads, so later log-level changes do not affect these messages.
     */
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1K6L() {
    }

    public A_MM_1K6L(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1K6L";
        PortCapability pc = PortCapability.portCap("1K6L");
        List<String> tags = null;
        // Source for getAllDepAlgos when the caller names fewer than two algorithms.
        List<String> deps = arrList("1K6L_A114");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1K6L>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_1K6L>> aggrs = newHashMap();
        Diag diag = NEW_EMPTY();
        // Splits on a literal "+", escaped because the separator is a regex.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        // "X+Y" runs X and Y, but a lone "X" is ignored in favour of the dependency list.
        for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    /**
     * Adds one algorithm's converted macros into the shared aggrs map and returns that algorithm's
     * own diagnostics for the caller to merge.
     */
    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1K6L>> aggrs, final AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr(ax, aggrs, rv, new fn2<MM_1K6L, AlgoContext, MacroLike>() {

            @Override
            public MM_1K6L invoke(AlgoContext ax, MacroLike m) {
                // The cast requires every returned macro to be an MM_1K6L_ABSTRACT; any other type
                // throws ClassCastException.
                return new MM_1K6L(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1K6L_ABSTRACT) m);
            }
        });
        return rv.diag();
    }
}
