/*
 * Builds MM_2R1W_MEMOIR macros by running a set of 2R1W dependency algorithms and wrapping each
 * macro they return. getMacros chooses the algorithms from the '+'-separated name in the context.
 * It runs each one through the runner and merges every wrapped macro and Diag into one
 * latency-keyed result.
 */
package com.lorravik.estimator.algo;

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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.PortCapability.portCap;

public class A_MM_2R1W_MEMOIR extends AlgoBase<MM_2R1W_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R1W_MEMOIR() {
        super();
    }

    public A_MM_2R1W_MEMOIR(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    /**
     * Declares the 2R1W capability and nine dependency algorithms, with no tags and no component
     * types.
     */
    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_2R1W_MEMOIR";
        final PortCapability pc = portCap("2R1W");
        List<String> tags = null;
        List<String> deps = arrList("2R1W_2p_XR", "2R1W_A182", "2R1W_A682", "2R1W_A70", "2R1W_A71", "2R1W_A72", "2R1W_A73", "2R1W_A74", "2R1W_A82");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency,List<MM_2R1W_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency,Aggregator<MM_2R1W_MEMOIR>> aggrs = newHashMap();
        Diag diag = NEW_EMPTY();
        // A name with one part falls back to algoProps().getAllDepAlgos(). For example, "2R1W_A70"
        // runs that full list, while "2R1W_A70+2R1W_A82" runs only those two.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        for(String algo : (specificAlgos.size()>1? specificAlgos: algoProps().getAllDepAlgos())) {
            // Every algorithm adds to the same aggrs map, so results from different algorithms are
            // merged per latency.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_2R1W_MEMOIR>> aggrs, AlgoContext ax) {

        final AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {L.debug("**************************** Starting algo " + algoProps.getShortName());}
        // The context is re-bound to the dependency's short name before the call. Each returned
        // macro must be an MM_2R1W_ABSTRACT for the cast in the wrapper to succeed.
        RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new fn2<MM_2R1W_MEMOIR,AlgoContext,MacroLike>() {@Override public MM_2R1W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
            return new MM_2R1W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1W_ABSTRACT)m);
        }});
        return rv.diag();
    }
}
