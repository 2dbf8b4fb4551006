/*
 * Collects MM_1RW macros by running dependency algorithms one after another and wrapping each
 * macro they return. getMacros chooses the algorithms, and genMacrosForOneAlgo runs each one.
 * Results pile into one shared latency-keyed aggregator map, and aggrsToRes turns that map into
 * the final result along with the merged diagnostics.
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

public class A_MM_1RW extends AlgoBase<MM_1RW> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1RW.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1RW() {
    }

    public A_MM_1RW(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = A_MM_1RW.class.getSimpleName();
        PortCapability pc = PortCapability.portCap("1RW");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1RW_A25", "1RW_A26", "1RW_A27", "1RW_B1", "1RW_B701", "1RW_B702", "1RW_B703",
                "1RW_B705", "1RW_LIB");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1RW>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1RW>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // ax.a is split on '+': "1RW_A25+1RW_B1" runs just those two, while a lone name falls back
        // to every dependency algorithm from algoProps.
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1RW>> aggrs, AlgoContext ax) {
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        // The instance comes from the runner by name, and the context is tagged with that
        // algorithm's short name before its getMacros call.
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
        if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1RW, AlgoContext, MacroLike>() {
            @Override
            public MM_1RW invoke(AlgoContext ax, MacroLike m) {
                // Each returned macro must be an MM_1RW_ABSTRACT or the cast throws; the wrapper
                // takes frequency, words and bits from the context.
                return new MM_1RW(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW_ABSTRACT) m);
            }
        });
        return rv.diag();
    }
}
