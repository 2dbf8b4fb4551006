/*
 * Builds MM_1R6M_MEMOIR macros by delegating to other 1R6M algorithms and wrapping each macro they
 * return. If ax.a names more than one algorithm joined by '+', those algorithms run; otherwise the
 * declared dependencies run. All results share one latency-keyed aggregator, and their diagnostics
 * are combined into the returned result.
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

public class A_MM_1R6M_MEMOIR extends AlgoBase<MM_1R6M_MEMOIR> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R6M_MEMOIR.class);
    private final static boolean debug = L.isDebugEnabled();

    @SuppressWarnings("unused")
    public A_MM_1R6M_MEMOIR() {
        super();
    }

    public A_MM_1R6M_MEMOIR(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps () {
        String name = "A_MM_1R6M_MEMOIR";
        PortCapability pc = PortCapability.portCap("1R6M");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1R6M_M61");
        // Names 1R6M_M61 as its dependency and declares no tags and no type properties.
        AlgoProps ans = new AlgoProps(name, pc, false, tags, deps, null);
        return ans;
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R6M_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency,Aggregator<MM_1R6M_MEMOIR>> aggrs = newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // Given "X+Y", two names run, X and Y. A single name, such as this algorithm's own, falls
        // back to every declared dependency.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
                                     HashMap<Latency,Aggregator<MM_1R6M_MEMOIR>> aggrs,
                                     AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        // The sub-algorithm's context is re-associated with its short name, so lookups keyed on
        // ax.a use the sub-algorithm's name rather than this one's, as the mode config in
        // A_MM_1R6M_M61 does.
        AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax,
                  aggrs,
                  rv,
                  new fn2<MM_1R6M_MEMOIR,AlgoContext,MacroLike>() {
                      @Override
                      public MM_1R6M_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                          // Each delegated macro is cast to MM_1R6M_ABSTRACT before being wrapped,
                          // so a sub-algorithm returning any other macro type makes this cast
                          // throw.
                          return new MM_1R6M_MEMOIR(algoRunner, ax,
                                                    ax.f, ax.w, ax.b,
                                                    (MM_1R6M_ABSTRACT)m
                              );
                      }
                  }
            );
        // Only the sub-algorithm's diagnostics come back; the macros have already been added to
        // the shared aggregator.
        return rv.diag();
    }
}
