/*
 * Assembles MM_1R6W macros from the output of other 1R6W algorithms. Each selected algorithm is
 * run on a context re-tagged with its short name, and every macro it returns is wrapped as an
 * MM_1R6W in one shared latency-keyed aggregator. The algorithms run are those named in ax.a when
 * it lists more than one joined by '+', and otherwise the declared dependencies 1R6W_A112 and
 * 1R6W_A113.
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

import static com.lorravik.common.util.Utils.splitIntoStringList;

public class A_MM_1R6W extends AlgoBase<MM_1R6W> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R6W.class);
    private final static boolean debug = L.isDebugEnabled();

    @SuppressWarnings("unused")
    public A_MM_1R6W() {
        super();
    }

    public A_MM_1R6W(final AlgoRunner algoRunner) {
        super(algoRunner);
    }

    @Override
    protected AlgoProps algoProps () {
        // The false flag, null tags and null type properties differ from the settings that
        // A_MM_1R6M_M61 declares.
        AlgoProps ans = new AlgoProps("A_MM_1R6W",
                                      PortCapability.portCap("1R6W"),
                                      false,
                                      (List<String>)null,
                                      Utils.arrList("1R6W_A112", "1R6W_A113"),
                                      null);
        return ans;
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R6W>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1R6W>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        // Splitting on '+' turns "1R6W_A112+1R6W_A113" into two names; a single name yields a list
        // of one, so both dependencies run.
        List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
        for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo,
                                     HashMap<Latency, Aggregator<MM_1R6W>> aggrs,
                                     AlgoContext ax) {
        AlgoProps algoProps = getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
        if (debug) {
            L.debug("**************************** Starting algo " + algoProps.getShortName());
        }
        // The sub-algorithm's output is routed into the shared aggregator through the wrapping
        // function below.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax,
                  aggrs,
                  rv,
                  new fn2<MM_1R6W,AlgoContext,MacroLike>() {
                      @Override
                      public MM_1R6W invoke(AlgoContext ax, MacroLike ml) {
                          // Wrapping keeps the context's f, w and b and requires the delegated
                          // macro to be an MM_1R6W_ABSTRACT, or the cast throws.
                          return new MM_1R6W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R6W_ABSTRACT)ml);
                      }
                  }
            );
        return rv.diag();
    }
}
