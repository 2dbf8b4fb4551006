/*
 * Collects MM_1RU_BASE macros by running dependency algorithms in sequence and wrapping each macro
 * they return. getMacros picks which algorithms to run. genMacrosForOneAlgo runs one of them and
 * adds its wrapped macros to a shared latency-keyed aggregator map, which aggrsToRes turns into
 * the result.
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

public class A_MM_1RU_BASE extends AlgoBase<MM_1RU_BASE> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RU_BASE.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1RU_BASE() {
    }

    public A_MM_1RU_BASE(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = A_MM_1RU_BASE.class.getSimpleName();
        PortCapability pc = PortCapability.portCap("1RU");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1RU_B2");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RU_BASE>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1RU_BASE>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // ax.a is split on '+'. Two or more names such as "X+Y" run just those, while a single
        // name falls back to every dependency algorithm from algoProps.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1RU_BASE>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        // The dependency is called with the context tagged by its own short name, and its
        // diagnostics are returned for the caller to merge.
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1RU_BASE, AlgoContext, MacroLike>() {
            @Override
            public MM_1RU_BASE invoke(AlgoContext ax, MacroLike m) {
                // Each returned macro must be an MM_1RU_ABSTRACT or the cast throws; the wrapper
                // takes frequency, words and bits from the context.
                return new MM_1RU_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RU_ABSTRACT) m);
            }
        });
        return rv.diag();
    }
}
