/*
 * Gathers macros from several 2Ror1W sub-algorithms into one latency-keyed result. getMacros
 * chooses the names to run, and genMacrosForOneAlgo runs one at a time into a single shared
 * aggregator. For each name, it fetches the instance, calls its getMacros with the context tied to
 * the short name, and wraps every returned macro in an MM_2Ror1W. Each sub-algorithm's diagnostics
 * are collected and returned with the merged result.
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
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_2Ror1W extends AlgoBase<MM_2Ror1W> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2Ror1W.class);

    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2Ror1W() {
        super();
    }

    public A_MM_2Ror1W(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_2Ror1W";
        final PortCapability pc = PortCapability.portCap("2Ror1W");
        final List<String> tags = null;
        final List<String> deps = Utils.arrList("2Ror1W_A120", "2Ror1W_A20", "2Ror1W_A220",
                                                "2Ror1W_B120", "2Ror1W_B20", "2Ror1W_B21",
                                                "2Ror1W_XR_PR_DRAMA");
        final List<TypeProps> typeProps = null;

        return new AlgoProps(name, pc, false, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2Ror1W>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_2Ror1W>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // For example, "2Ror1W_A20+2Ror1W_B21" yields two names and runs only those. A single name
        // such as this algorithm's own falls back to every dependency.
        final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

        for (String algo : (specificAlgos.size() > 1) ? specificAlgos : this.algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
                                     HashMap<Latency, Aggregator<MM_2Ror1W>> aggrs,
                                     AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }

        // The context is re-associated with the sub-algorithm's short name so that algorithm's own
        // cache and config lookups apply.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        // Each macro is cast to MM_2Ror1W_ABSTRACT, so every dependency must return that type or
        // the cast fails.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2Ror1W, AlgoContext, MacroLike> () {
            @Override
            public MM_2Ror1W invoke(AlgoContext ax, MacroLike macro) {
                return new MM_2Ror1W(algoRunner, ax, ax.f, ax.w, ax.b,
                                     (MM_2Ror1W_ABSTRACT) macro);
            }
        });

        return rv.diag();
    }
}
