/*
 * Builds MM_2R1Ws macros by running 2R1Ws dependency algorithms and wrapping each macro they
 * return. getMacros picks the algorithms from a '+'-separated name in the context, or uses the
 * dependency list when the name has one part. It then merges all wrapped macros and diagnostics
 * into one latency-keyed result.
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

public class A_MM_2R1Ws extends AlgoBase<MM_2R1Ws> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R1Ws.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R1Ws() {
        super();
    }

    public A_MM_2R1Ws(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    /**
     * Declares the 2R1Ws capability with two dependency algorithms and no tags or component types.
     */
    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_2R1Ws";
        final PortCapability pc = portCap("2R1Ws");
        List<String> tags = null;
        List<String> deps = arrList("2R1Ws_S70", "2R1Ws_S700");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency,List<MM_2R1Ws>>> getMacros(AlgoContext ax) {
        HashMap<Latency,Aggregator<MM_2R1Ws>> aggrs = newHashMap();
        Diag diag = NEW_EMPTY();
        // Only a name with two or more parts, such as "2R1Ws_S70+2R1Ws_S700", is used as given; a
        // one-part name runs the full dependency list instead.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        for(String algo : (specificAlgos.size()>1? specificAlgos: algoProps().getAllDepAlgos())) {
            // The Diag from each algorithm is appended, while the macros go into the shared aggrs
            // map.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_2R1Ws>> aggrs, AlgoContext ax) {

        final AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {L.debug("**************************** Starting algo " + algoProps.getShortName());}
        // Each dependency is called with the context re-bound to its short name. Every macro it
        // returns is cast to MM_2R1Ws_ABSTRACT, so another macro type would fail here.
        RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new fn2<MM_2R1Ws,AlgoContext,MacroLike>() {@Override public MM_2R1Ws invoke(AlgoContext ax, MacroLike m) {
            return new MM_2R1Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1Ws_ABSTRACT)m);
        }});
        return rv.diag();
    }
}
