/*
 * Collects 1R5Wc macros from other algorithms and wraps each one as an MM_1R5Wc_MEMOIR, grouped by
 * latency. getMacros picks the algorithms to run, calls each one through the runner with its own
 * short name, and merges the diagnostics.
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

public class A_MM_1R5Wc_MEMOIR extends AlgoBase<MM_1R5Wc_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R5Wc_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();


  public A_MM_1R5Wc_MEMOIR() { }

  public A_MM_1R5Wc_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R5Wc_MEMOIR";
    PortCapability pc = PortCapability.portCap("1R5Wc");
    List<String> tags = null;
    List<String> deps =
        Utils.arrList("1R5Wc_F1", "1R5Wc_F2", "1R5Wc_F3", "1R5Wc_F4");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R5Wc_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R5Wc_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Splits ax.a on '+'. With two or more names, only those run, e.g. "1R5Wc_F1+1R5Wc_F4" runs
    // two of them; a single name falls back to every dependency algorithm.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : (specificAlgos.size() > 1) ? specificAlgos
        : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax)); 
    }
    return aggrsToRes(aggrs, diag);
  }


  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_1R5Wc_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo "
        + algoProps.getShortName());
    RV<HashMap<Latency, List<MacroLike>>> res =
        algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, res, new Utils.fn2<MM_1R5Wc_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_1R5Wc_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Every macro returned by the dependency must be an MM_1R5Wc_ABSTRACT, or this cast throws
        // ClassCastException.
        return new MM_1R5Wc_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R5Wc_ABSTRACT) m);
      }
    });
    return res.diag();
  }

}
