/*
 * Builds 1R3W1p macros by running underlying algorithms, by default the one listed dependency, and
 * wrapping each returned macro in an MM_1R3W1p, grouped by latency in aggregators. getMacros
 * selects the algorithms and combines their diagnostics. genMacrosForOneAlgo gets each algorithm's
 * instance from algoRunner, runs it with a context tied to its short name, and feeds the results
 * into addToAggr with a wrapping function.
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

public class A_MM_1R3W1p extends AlgoBase<MM_1R3W1p> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W1p.class);
  private static final boolean debug = L.isDebugEnabled();
  public A_MM_1R3W1p() { super(); }
  public A_MM_1R3W1p(AlgoRunner algoRunner) { super(algoRunner); }
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_1R3W1p";
    PortCapability pc = PortCapability.portCap("1R3W1p");
    List<String> tags = null;
    List<String> deps = Utils.arrList("1R3W1p_P41");
    return new AlgoProps(name, pc, false, tags, deps, null /*typeProps*/);
  }

  @Override public RV<HashMap<Latency, List<MM_1R3W1p>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R3W1p>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

    // A name without "+" splits into one entry, which does not count as a selection, so the
    // dependency list from getAllDepAlgos is used instead.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_1R3W1p>> aggrs,  AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps
        .getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R3W1p, AlgoContext, MacroLike>() {
      @Override public MM_1R3W1p invoke(AlgoContext ax, MacroLike m) {
        // The cast assumes every macro from the underlying algorithm is an MM_1R3W1p_ABSTRACT; a
        // macro of any other type throws ClassCastException.
        return new MM_1R3W1p(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_1R3W1p_ABSTRACT) m);
      }
    });
    return rv.diag();
  }

}
