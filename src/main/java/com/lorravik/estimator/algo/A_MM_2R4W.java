/*
 * Builds 2R4W macros by running other named algorithms and wrapping what they return. getMacros
 * chooses the names to run. genMacrosForOneAlgo runs each name through the AlgoRunner and converts
 * every returned MacroLike into an MM_2R4W. All conversions feed one latency-keyed aggregator map,
 * which aggrsToRes turns into the result together with the merged diagnostics of every run.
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

public class A_MM_2R4W extends AlgoBase<MM_2R4W> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R4W.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2R4W() { }

    public A_MM_2R4W(AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        String                          name    = "A_MM_2R4W";
        PortCapability                  pc      = PortCapability.portCap("2R4W");
        List<String>                    tags    = null;
        // This is the dependency list that getMacros takes its default run list from when the
        // context does not name several algorithms itself.
        List<String>                      deps    = Utils.arrList(new String[] { "2R4W_A81", "2R4W_dp_MT" });
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_2R4W>>> getMacros(AlgoContext ax) {
        // TRYME remove final
        final HashMap<Latency, Aggregator<MM_2R4W>>   aggrs               = Utils.newHashMap();
        final Diag                                   diag                = Diag.NEW_EMPTY();

        // Splitting on '+' turns "X+Y" into [X, Y], and exactly those two run. A single name gives
        // a one-element list, so the dependency list is used instead.
        final List<String>                            specificAlgos       = Utils.splitIntoStringList(ax.a, "\\+");
        List<String>                                  _algos;
        if (specificAlgos.size() > 1) {
            _algos = specificAlgos;
        } else {
            _algos = algoProps().getAllDepAlgos();
        }

        for (String algo : _algos) {
            // Every run adds into the same aggrs map, so macros from different algorithms with
            // equal latency end up in one aggregator. Each run's diagnostics are appended in run
            // order.
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo
                                     , final HashMap<Latency, Aggregator<MM_2R4W>>  aggrs
                                     , AlgoContext ax) {

        final AlgoProps                                             _algoProps = AlgoBase.getAlgoProps(algo);
        final AlgoBase<MacroLike>                                   _algo
                = algoRunner.getAlgoInstance(algo);

        if (debug) L.debug("**************************** Starting algo "
                              + _algoProps.getShortName());

        // The delegate is called with a context associated with its own short name rather than
        // with the caller's unchanged context.
        RV<HashMap<Latency, List<MacroLike>>>                       __rv
                = _algo.getMacros(ax.assocAlgo(_algoProps.getShortName()));

        addToAggr
                (ax, aggrs, __rv, new Utils.fn2<MM_2R4W, AlgoContext, MacroLike>() {
            @Override
            public MM_2R4W invoke(AlgoContext ax, MacroLike m) {
                // The cast requires every macro a delegate returns to be an MM_2R4W_ABSTRACT,
                // otherwise a ClassCastException is thrown here. Frequency, words and bits are
                // taken from the context, not from the wrapped macro.
                return new MM_2R4W(algoRunner, ax
                                 , ax.f, ax.w, ax.b, (MM_2R4W_ABSTRACT) m);
            }
        });

        return __rv.diag();
    }
}
