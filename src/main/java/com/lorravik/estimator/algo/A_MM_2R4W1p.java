/*
 * Builds 2R4W1p macros by running other named algorithms and wrapping their output. getMacros
 * decides which names run. genMacrosForOneAlgo fetches each algorithm instance from the
 * AlgoRunner, calls it, and turns each returned MacroLike into an MM_2R4W1p. Everything is
 * collected in one aggregator map keyed by latency, which aggrsToRes converts into the returned
 * map along with the diagnostics merged from all runs.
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

public class A_MM_2R4W1p extends AlgoBase<MM_2R4W1p> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R4W1p.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R4W1p() { }

    public A_MM_2R4W1p(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String                          name    = "A_MM_2R4W1p";
        PortCapability                  pc      = PortCapability.portCap("2R4W1p");
        List<String>                    tags    = null;
        // The single dependency here is where getMacros gets its default run list when ax.a does
        // not name more than one algorithm.
        List<String>                      deps    = Utils.arrList(new String[] { "2R4W1p_P52" });
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R4W1p>>> getMacros(AlgoContext ax) {
        // TRYME remove final
        final HashMap<Latency, Aggregator<MM_2R4W1p>>   aggrs
                                                = Utils.newHashMap();
        final Diag                                   diag
                                                = Diag.NEW_EMPTY();

        // A value such as "X+Y" splits into [X, Y] and only those run. A lone name yields a list
        // of size one, which falls back to the dependency list.
        final List<String>                            specificAlgos       = Utils.splitIntoStringList(ax.a, "\\+");
        List<String>                                  _algos;
        if (specificAlgos.size() > 1) {
            _algos = specificAlgos;
        } else {
            _algos = algoProps().getAllDepAlgos();
        }

        for (String algo : _algos) {
            // The aggrs map is shared by all runs, so equal latencies from different algorithms go
            // into one aggregator. Each run's diagnostics are appended to diag in the order the
            // runs happen.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo
                                     , final HashMap<Latency, Aggregator<MM_2R4W1p>>  aggrs
                                     , AlgoContext ax) {

        final AlgoProps                                             _algoProps = AlgoBase.getAlgoProps(algo);
        final AlgoBase<MacroLike>                                   _algo
                = algoRunner.getAlgoInstance(algo);

        if (debug) L.debug("**************************** Starting algo "
                              + _algoProps.getShortName());

        // The call receives a context associated with the delegate's own short name instead of the
        // context this method was given.
        RV<HashMap<Latency, List<MacroLike>>>                       __rv
                = _algo.getMacros(ax.assocAlgo(_algoProps.getShortName()));

        addToAggr
                (ax, aggrs, __rv, new Utils.fn2<MM_2R4W1p, AlgoContext, MacroLike>() {
            @Override
            public MM_2R4W1p invoke(AlgoContext ax, MacroLike m) {
                // Each delegate macro must be an MM_2R4W1p_ABSTRACT or the cast throws a
                // ClassCastException. The frequency, words and bits passed along come from the
                // context.
                return new MM_2R4W1p(algoRunner, ax
                                 , ax.f, ax.w, ax.b, (MM_2R4W1p_ABSTRACT) m);
            }
        });

        return __rv.diag();
    }
}
