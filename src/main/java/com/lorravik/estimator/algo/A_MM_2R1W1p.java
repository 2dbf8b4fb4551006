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

/**
 * Generates MM_2R1W1p macros by aggregating the results of its dependent algorithms.
 */
public class A_MM_2R1W1p extends AlgoBase<MM_2R1W1p> {
    /**
     * Caching the debug flag once means the banner log below costs nothing when debug is off; a
     * level change at runtime is not seen.
     */
    private static final Logger    L     = LoggerFactory.getLogger(A_MM_2R1W1p.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R1W1p() {
        super();
    }

    public A_MM_2R1W1p(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        // This name and the dependency list must match names the runner can resolve, since
        // getMacros falls back to the dependency list.
        final String name = "A_MM_2R1W1p";
        final PortCapability pc = PortCapability.portCap("2R1W1p");
        final List<String> tags = null;
        final List<String> deps = Utils.arrList("2R1W1p_P49");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R1W1p>>> getMacros(
            final AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_2R1W1p>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // A '+' separated algorithm string with two or more entries replaces the dependency list;
        // a single entry, or none, runs every dependency.
        final List<String> specificAlgos =
                Utils.splitIntoStringList(ax.a, "\\+");
        final List<String> depAlgos =
                specificAlgos.size() > 1 ? specificAlgos
                        : algoProps().getAllDepAlgos();

        // Each dependency adds into the same aggregator map, so results from several dependencies
        // merge per latency, and their diagnostics accumulate.
        for (final String algoStr : depAlgos) {
            diag._addAll(genMacrosForOneAlgo(algoStr, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    /**
     * Mode : 2R1W1p
     * Generates macros for the given algorithm (algo) and adds them to an
     * aggregator (aggrs).
     * @param algo Algorithm for which macros should be generated.
     * @param aggrs Aggregator to add constructed macros to.
     * @param ax Input parameters specifying the type of macro that should be generated. 
     * @return Report of any parameters for which macro could not be generated due to an
     * error.
     */
    private Diag genMacrosForOneAlgo(final String algo,
            final HashMap<Latency, Aggregator<MM_2R1W1p>> aggrs,
            final AlgoContext ax) {
        // The unchecked cast assumes every dependency yields MacroLike results.
        AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj =
                algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo "
                    + algoProps.getShortName());
        }
        // The context is re-associated with the dependency's short name before delegating, so the
        // callee sees its own algorithm rather than this wrapper's.
        final RV<HashMap<Latency, List<MacroLike>>> rv =
                algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R1W1p, AlgoContext, MacroLike>() {
            @Override
            public MM_2R1W1p invoke(AlgoContext ax, MacroLike m) {
                // Each dependency macro is wrapped; the cast fails at runtime if the dependency
                // returns something that is not an MM_2R1W1p_ABSTRACT.
                return new MM_2R1W1p(algoRunner, ax, ax.f, ax.w, ax.b,
                        (MM_2R1W1p_ABSTRACT) m);
            }
        });
        return rv.diag();
    }
}
