/*
 * Builds 4R5Ws macros by wrapping macros that other algorithms produce. getMacros chooses which
 * algorithms to run, runs each through the runner with the context reassociated to that
 * algorithm's short name, and converts every returned macro into an MM_4R5Ws. All results go into
 * one latency-keyed aggregator, and the Diags are merged.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

public class A_MM_4R5Ws extends AlgoBase<MM_4R5Ws> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_4R5Ws.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_4R5Ws() {
        super();
    }

    public A_MM_4R5Ws(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_4R5Ws";
        PortCapability pc = PortCapability.portCap("4R5Ws");
        List<String> tags = null;
        List<String> deps = Utils.arrList("4R5Ws_A33");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency,List<MM_4R5Ws>>> getMacros(AlgoContext ax) {
        HashMap<Latency,Aggregator<MM_4R5Ws>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // When ax.a splits on '+' into several names, for example "X+Y", those names are run; a
        // single name falls back to every dependency algorithm declared in algoProps.
        for (String algo: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_4R5Ws>> aggrs, AlgoContext ax) {
        final AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }
        RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // Each returned macro is cast to MM_4R5Ws_ABSTRACT; a macro of any other type makes the
        // cast throw ClassCastException.
        addToAggr(ax, aggrs, rv, new fn2<MM_4R5Ws, AlgoContext, MacroLike>() {
            public MM_4R5Ws invoke(AlgoContext ax, MacroLike m) {
                return new MM_4R5Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4R5Ws_ABSTRACT)m);
            }
        });
        // Only the Diag is returned, because the macros are already in aggrs.
        return rv.diag();
    }
}
