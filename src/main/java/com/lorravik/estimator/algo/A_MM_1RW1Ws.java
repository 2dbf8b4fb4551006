/*
 * Builds MM_1RW1Ws results for the 1RW1Ws port capability by delegating to other algorithms, by
 * default 1RW1Ws_S105. getMacros picks the algorithms: several "+"-joined names in ax.a are run as
 * given, and otherwise the dependency list is used. Each algorithm is queried in turn with the
 * context renamed to it. Its macros are wrapped into MM_1RW1Ws, aggregated by latency in one
 * shared map, and its diagnostics are added to the returned Diag.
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

public class A_MM_1RW1Ws extends AlgoBase<MM_1RW1Ws> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1Ws.class);
    private static final boolean debug = L.isDebugEnabled();

    // ** constructors
    public A_MM_1RW1Ws() {
    }

    public A_MM_1RW1Ws(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    // ** algoProps
    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_1RW1Ws";
        // Unlike the 1RW1W aggregators, this one declares port capability 1RW1Ws.
        PortCapability pc = PortCapability.portCap("1RW1Ws");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1RW1Ws_S105");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    // ** getMacros
    @Override
    public RV<HashMap<Latency, List<MM_1RW1Ws>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1RW1Ws>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // A lone name yields a one-element list, which falls back to the declared dependencies.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1RW1Ws>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug)
            L.debug("**************************** Starting algo " + algoProps.getShortName());

        // Each dependency runs against a context carrying its own short name.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1RW1Ws, AlgoContext, MacroLike>() {
            @Override
            public MM_1RW1Ws invoke(AlgoContext ax, MacroLike m) {
                // The cast here targets MM_1RW1Ws_ABSTRACT, not MM_1RW1W_ABSTRACT, so dependencies
                // must return macros of that type.
                return new MM_1RW1Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW1Ws_ABSTRACT) m);
            }
        });
        
        // The caller merges these diagnostics; the macros are already in the shared aggregator
        // map.
        return rv.diag();
    }

}
