/*
 * Builds MM_1K4L_MEMOIR results by running other algorithms and wrapping each macro they return.
 * getMacros picks which algorithms to run: the "+"-separated names in ax.a if there are two or
 * more, otherwise the names algoProps reports through getAllDepAlgos. For each name,
 * genMacrosForOneAlgo runs that algorithm's getMacros and passes the result to addToAggr with a
 * converter that wraps each macro in an MM_1K4L_MEMOIR. Diagnostics from every run are collected
 * into one Diag, which goes to aggrsToRes with the shared aggregator map.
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
1K4L
//*******************************************************************************/
public class A_MM_1K4L_MEMOIR extends AlgoBase<MM_1K4L_MEMOIR> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1K4L_MEMOIR.class);
    /**
     * Read once when the class loads, so changing the log level later does not turn these debug
     * messages on or off.
     */
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1K4L_MEMOIR() {
    }

    public A_MM_1K4L_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1K4L_MEMOIR";
        PortCapability pc = PortCapability.portCap("1K4L");
        List<String> tags = null;
        // Dependency names that getAllDepAlgos draws on when ax.a does not name two or more
        // algorithms.
        List<String> deps = arrList("1K4L_A440");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1K4L_MEMOIR>>> getMacros(final AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_1K4L_MEMOIR>> aggrs = newHashMap();
        Diag diag = NEW_EMPTY();
        // The pattern is escaped because splitIntoStringList takes a regex; "X+Y" gives two names,
        // while "X" gives one.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        // A single name, such as "X", counts as no selection and falls back to the dependency
        // list; only two or more names replace it.
        for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    /**
     * Runs one named algorithm, adds its macros to the shared aggrs map and returns only that
     * algorithm's diagnostics, which the caller merges.
     */
    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1K4L_MEMOIR>> aggrs, final AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        // The called algorithm gets a context tied to its own short name, not to this wrapper.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr(ax, aggrs, rv, new fn2<MM_1K4L_MEMOIR, AlgoContext, MacroLike>() {

            @Override
            public MM_1K4L_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                // Every macro the called algorithm returns must be an MM_1K4L_ABSTRACT, or this
                // cast throws ClassCastException; the wrapper takes f, w and b from the context
                // handed to invoke.
                return new MM_1K4L_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1K4L_ABSTRACT) m);
            }
        });
        return rv.diag();
    }
}
