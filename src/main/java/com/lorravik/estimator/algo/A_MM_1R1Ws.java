/*
 * Produces 1R1Ws macros by delegating to other algorithms and wrapping each macro they return. The
 * algorithms used are either the '+'-separated list in the context's algorithm name or this
 * algorithm's declared dependencies. All results go into one latency-keyed aggregator.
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

public class A_MM_1R1Ws extends AlgoBase<MM_1R1Ws>
{
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1Ws.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R1Ws() {}
    public A_MM_1R1Ws
      (final AlgoRunner algoRunner)
    {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R1Ws";
        final PortCapability pc = PortCapability.portCap("1R1Ws");

        final List<String> tags = null;
        final List<String> deps = Utils.arrList(
            "1R1Ws_S21"
        );

        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1Ws>>> getMacros
      (final AlgoContext ax)
    {
        final HashMap<Latency, Aggregator<MM_1R1Ws>> aggrs = Utils.newHashMap();
        final Diag diag = Diag.NEW_EMPTY();

        // The context's algorithm name is split on '+'. "X+Y" selects X and Y; a single name such
        // as "X" gives a one-element list, and the code then falls back to every dependency
        // algorithm.
        final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        for (final String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo
      (final String algo,
       final HashMap<Latency, Aggregator<MM_1R1Ws>> aggrs,
       final AlgoContext ax)
    {
        // Properties are looked up by name to obtain the short name, which is used both for the
        // debug banner and to re-target the context.
        final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }

        // The sub-algorithm is called with a context re-associated to its own short name.
        final RV<HashMap<Latency, List<MacroLike>>> rv =
          algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

        addToAggr
          (ax, aggrs, rv,
           new Utils.fn2<MM_1R1Ws, AlgoContext, MacroLike>() {
               public MM_1R1Ws invoke(final AlgoContext ax, final MacroLike m) {
                   // Each returned macro is cast to MM_1R1Ws_ABSTRACT and wrapped with the
                   // original request's frequency, word count and width.
                   return new MM_1R1Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1Ws_ABSTRACT)m);
               }
          });

        return rv.diag();
    }
}
