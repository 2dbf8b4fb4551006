/*
 * Builds MM_2R1Ws_MEMOIR macros from the same two 2R1Ws dependency algorithms that A_MM_2R1Ws
 * uses, wrapping each returned macro in this class's type instead. getMacros picks the algorithms
 * from the '+'-separated name in the context, or uses the dependency list for a one-part name. It
 * merges every wrapped macro and Diag into one latency-keyed result.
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

public class A_MM_2R1Ws_MEMOIR extends AlgoBase<MM_2R1Ws_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R1Ws_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R1Ws_MEMOIR() {
        super();
    }

    public A_MM_2R1Ws_MEMOIR(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    /**
     * Declares the 2R1Ws capability, no tags or component types, and two dependency algorithms.
     */
    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_2R1Ws_MEMOIR";
        final PortCapability pc = portCap("2R1Ws");
        List<String> tags = null;
        List<String> deps = arrList("2R1Ws_S70", "2R1Ws_S700");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency,List<MM_2R1Ws_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency,Aggregator<MM_2R1Ws_MEMOIR>> aggrs = newHashMap();
        Diag diag = NEW_EMPTY();
        // A one-part name such as "2R1Ws_S70" still runs every algorithm from getAllDepAlgos; only
        // two or more parts restrict the run to the names given.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        for(String algo : (specificAlgos.size()>1? specificAlgos: algoProps().getAllDepAlgos())) {
            // Every algorithm shares the one aggrs map, and its Diag is appended to the combined
            // one.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_2R1Ws_MEMOIR>> aggrs, AlgoContext ax) {

        final AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {L.debug("**************************** Starting algo " + algoProps.getShortName());}
        // The dependency runs under a context re-bound to its short name. Its macros are cast to
        // MM_2R1Ws_ABSTRACT when wrapped, so each must be of that type.
        RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new fn2<MM_2R1Ws_MEMOIR,AlgoContext,MacroLike>() {@Override public MM_2R1Ws_MEMOIR invoke(AlgoContext ax, MacroLike m) {
            return new MM_2R1Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1Ws_ABSTRACT)m);
        }});
        return rv.diag();
    }
}
