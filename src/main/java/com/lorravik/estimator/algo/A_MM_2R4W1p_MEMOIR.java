/*
 * Builds MM_2R4W1p_MEMOIR macros by running other named algorithms and wrapping each result.
 * getMacros selects the names. genMacrosForOneAlgo obtains each algorithm from the AlgoRunner,
 * runs it, and wraps every returned MacroLike. The port capability and default dependency are the
 * same as in A_MM_2R4W1p; only the wrapper type built around each delegate macro differs. All
 * wrapped macros share one latency-keyed aggregator map, turned into the result by aggrsToRes with
 * the combined diagnostics.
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

public class A_MM_2R4W1p_MEMOIR extends AlgoBase<MM_2R4W1p_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R4W1p_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R4W1p_MEMOIR() { }

    public A_MM_2R4W1p_MEMOIR(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String                          name    = "A_MM_2R4W1p_MEMOIR";
        PortCapability                  pc      = PortCapability.portCap("2R4W1p");
        List<String>                    tags    = null;
        // getMacros falls back to this dependency list whenever the context does not list at least
        // two algorithm names.
        List<String>                      deps    = Utils.arrList(new String[] { "2R4W1p_P52" });
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R4W1p_MEMOIR>>> getMacros(AlgoContext ax) {
        final HashMap<Latency, Aggregator<MM_2R4W1p_MEMOIR>>   aggrs
                                                = Utils.newHashMap();
        final Diag                                   diag
                                                = Diag.NEW_EMPTY();

        // "X+Y" yields [X, Y] and only those two are run. One name alone gives a single-element
        // list, so the default dependency list applies instead.
        final List<String>                            specificAlgos       = Utils.splitIntoStringList(ax.a, "\\+");
        List<String>                                  _algos;
        if (specificAlgos.size() > 1) {
            _algos = specificAlgos;
        } else {
            _algos = algoProps().getAllDepAlgos();
        }

        for (String algo : _algos) {
            // Runs accumulate into one aggrs map, so macros of equal latency from different
            // algorithms meet in one aggregator. Diagnostics are appended run by run.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo
                                     , final HashMap<Latency, Aggregator<MM_2R4W1p_MEMOIR>>  aggrs
                                     , AlgoContext ax) {

        final AlgoProps                                             _algoProps = AlgoBase.getAlgoProps(algo);
        final AlgoBase<MacroLike>                                   _algo
                = algoRunner.getAlgoInstance(algo);

        if (debug) L.debug("**************************** Starting algo "
                              + _algoProps.getShortName());

        // The delegate gets a context associated with its own short name, not the context passed
        // to getMacros.
        RV<HashMap<Latency, List<MacroLike>>>                       __rv
                = _algo.getMacros(ax.assocAlgo(_algoProps.getShortName()));

        addToAggr
                (ax, aggrs, __rv, new Utils.fn2<MM_2R4W1p_MEMOIR, AlgoContext, MacroLike>() {
            @Override
            public MM_2R4W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                // Wrapping casts each macro to MM_2R4W1p_ABSTRACT, so a delegate returning any
                // other MacroLike fails here with a ClassCastException. f, w and b come from the
                // context.
                return new MM_2R4W1p_MEMOIR(algoRunner, ax
                                 , ax.f, ax.w, ax.b, (MM_2R4W1p_ABSTRACT) m);
            }
        });

        return __rv.diag();
    }
}
