/*
 * Produces 12R12W1p macros by running other algorithms and wrapping what they return. getMacros
 * chooses the list of algorithms, and genMacrosForOneAlgo runs one of them through the runner.
 * Each macro it gets back is wrapped in an MM_12R12W1p_MEMOIR and added to one latency-keyed
 * aggregator map that the whole loop shares. Diagnostics from every run are merged into the
 * returned result.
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

/**
 * This algorithm serves as an entry point to all algorithms that
 * generate 12R12W1p memory macros.
 */
public class A_MM_12R12W1p_MEMOIR extends AlgoBase<MM_12R12W1p_MEMOIR> {

  private static final Logger L = LoggerFactory
      .getLogger(A_MM_12R12W1p_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_12R12W1p_MEMOIR() {
  }

  public A_MM_12R12W1p_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_12R12W1p_MEMOIR.class.getSimpleName();
    PortCapability pc = PortCapability.portCap("12R12W1p");
    List<String> tags = null;
    // The only dependency is "12R12W1p_P504"; getMacros falls back to this list unless the context
    // names several algorithms.
    List<String> deps = Utils.arrList("12R12W1p" + "_P504");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_12R12W1p_MEMOIR>>> getMacros(
      final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_12R12W1p_MEMOIR>> aggrs =
        Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // ax.a is split on "+", and the split list is used only when it has two or more entries, so a
    // value naming a single algorithm still runs every dependency.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    List<String> algolist = specificAlgos.size() > 1 ? specificAlgos :
      algoProps().getAllDepAlgos();
    
    for (String algo : algolist) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_12R12W1p_MEMOIR>> aggrs, AlgoContext ax) {
    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug)
      L.debug("**************************** Starting algo "
        + algoProps.getShortName());

    // The context is re-associated with the sub-algorithm's short name before that algorithm's
    // getMacros runs.
    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax
        .assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_12R12W1p_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_12R12W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Every returned macro must be an MM_12R12W1p_ABSTRACT or the cast throws
        // ClassCastException; frequency, words and bits come from the context.
        return new MM_12R12W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_12R12W1p_ABSTRACT) m);
      }
    });
    return rv.diag();
  }

}
