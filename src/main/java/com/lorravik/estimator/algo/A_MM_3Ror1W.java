/*
 * Produces MM_3Ror1W macros by running several named sub-algorithms on the same request and
 * wrapping each macro they return. getMacros picks which sub-algorithms run, genMacrosForOneAlgo
 * runs one and adds its wrapped macros to an aggregator map shared by all of them, and the merged
 * map is returned grouped by latency with every diagnostic collected.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;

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

public class A_MM_3Ror1W extends AlgoBase<MM_3Ror1W> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_3Ror1W.class);

    private static final boolean debug = L.isDebugEnabled();

    /**
     * Creates an instance without an algorithm runner.
     */
    public A_MM_3Ror1W() {}

    /**
     * Creates an instance that uses the given runner to obtain the
     * dependent algorithms.
     */
    public A_MM_3Ror1W(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String name = "A_MM_3Ror1W";
        PortCapability pc = PortCapability.portCap("3Ror1W");
        List<String> tags = null;
        List<String> deps = arrList("3Ror1W_A293", "3Ror1W_A93", "3Ror1W_B60", "3Ror1W_BASE2");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_3Ror1W>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_3Ror1W>> aggrs = newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // If the requested algo is like A_A+A_B, then only those specific
        // algorithms are run instead of all the dependent algorithms.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        for (String algo: (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_3Ror1W>> aggrs,
            AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);

        final AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);

        if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

        // Before the call, the context is associated with the sub-algorithm's short name.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, rv, new fn2<MM_3Ror1W, AlgoContext, MacroLike>() {
            public MM_3Ror1W invoke(AlgoContext ax, MacroLike m) {
                // Each returned macro must be an MM_3Ror1W_ABSTRACT, or the cast throws
                // ClassCastException; the wrapper takes frequency, words and bits from the
                // context.
                return new MM_3Ror1W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_3Ror1W_ABSTRACT) m);
            }});

        // Only the diagnostics are returned, because the macros are already in aggrs.
        return rv.diag();
    }
}
