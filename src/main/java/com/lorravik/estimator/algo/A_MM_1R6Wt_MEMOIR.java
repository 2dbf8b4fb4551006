/*
 * Produces 1R6Wt macros by running other algorithms and wrapping each macro they return in an
 * MM_1R6Wt_MEMOIR. getMacros picks the algorithm names. Each algorithm is then run with a context
 * re-associated to its short name, and its macros are folded into one aggregator map shared across
 * all algorithms. The diags of all runs are combined into the final result.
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

public class A_MM_1R6Wt_MEMOIR extends AlgoBase<MM_1R6Wt_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6Wt_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R6Wt_MEMOIR() {
    super();
  }

  public A_MM_1R6Wt_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R6Wt_MEMOIR";
    PortCapability pc = PortCapability.portCap("1R6Wt");
    List<String> tags = null;
    List<String> deps = Utils.arrList(new String[]{"1R6Wt_A664"});
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R6Wt_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R6Wt_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // If ax.a splits on '+' into two or more names, as in "X+Y", exactly those are run; a single
    // name gives a list of size 1, so the dependency algorithms are used instead.
    for (String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R6Wt_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Every macro the dependency returns is cast to MM_1R6Wt_ABSTRACT, so a dependency producing
    // any other type fails here with ClassCastException.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R6Wt_MEMOIR, AlgoContext, MacroLike>() {
          public MM_1R6Wt_MEMOIR invoke(AlgoContext ax, MacroLike m) {
            return new MM_1R6Wt_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R6Wt_ABSTRACT) m);
          }
        });
    // Macros reach the caller only through aggrs, which this call fills as a side effect; the
    // return value carries only the diagnostics.
    return rv.diag();
  }
}
