/*
 * Produces MM_1R6W1p macros by running each selected sub-algorithm and wrapping its macros,
 * collecting every wrapped macro in one shared aggregator keyed by latency. By default only
 * 1R6W1p_P61 runs. A '+'-joined list of two or more names in ax.a replaces that default, and the
 * diagnostics of every run are combined into the result.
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

import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;

public class A_MM_1R6W1p extends AlgoBase<MM_1R6W1p> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R6W1p.class);
    private final static boolean debug = L.isDebugEnabled();

    @SuppressWarnings("unused")
    public A_MM_1R6W1p() {
        super();
    }

    public A_MM_1R6W1p(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps () {
        // Declares port capability 1R6W1p and a single dependency, with the flag false and no tags
        // or type properties.
        AlgoProps ans = new AlgoProps("A_MM_1R6W1p",
                                              PortCapability.portCap("1R6W1p"),
                                              false,
                                              (List<String>)null,
                                              Utils.arrList("1R6W1p_P61"),
                                              null);
        return ans;
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R6W1p>>> getMacros(AlgoContext ax) {
        HashMap<Latency,Aggregator<MM_1R6W1p>> aggrs = newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        // Fewer than two '+'-separated names in ax.a fall back to the dependency list, here just
        // 1R6W1p_P61.
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
                                     HashMap<Latency,Aggregator<MM_1R6W1p>> aggrs,
                                     AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        // The context passed down carries the sub-algorithm's short name, so each delegate runs
        // under its own name.
        RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax,
                  aggrs,
                  rv,
                  new fn2<MM_1R6W1p,AlgoContext,MacroLike>() {
                      @Override
                      public MM_1R6W1p invoke(AlgoContext ax, MacroLike ml) {
                          // The wrapped macro reuses the context's f, w and b, and the delegated
                          // macro must be an MM_1R6W1p_ABSTRACT for the cast to succeed.
                          return new MM_1R6W1p(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R6W1p_ABSTRACT)ml);
                      }
                  }
            );
        return rv.diag();
    }
}
