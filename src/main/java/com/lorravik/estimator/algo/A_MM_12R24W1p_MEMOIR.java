/*
 * Produces 12R24W1p macros by delegating to other algorithms and wrapping their results. getMacros
 * decides which algorithms run, and genMacrosForOneAlgo runs one through the runner. It turns
 * every returned macro into an MM_12R24W1p_MEMOIR and adds it to one latency-keyed aggregator map
 * that all runs share. Diagnostics from each run are merged into the final result.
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
 * generate 12R24W1p memory macros.
 */
public class A_MM_12R24W1p_MEMOIR extends AlgoBase<MM_12R24W1p_MEMOIR> {

  private static final Logger L = LoggerFactory
      .getLogger(A_MM_12R24W1p_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_12R24W1p_MEMOIR() {
  }

  public A_MM_12R24W1p_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_12R24W1p_MEMOIR.class.getSimpleName();
    PortCapability pc = PortCapability.portCap("12R24W1p");
    List<String> tags = null;
    // The dependency list holds only "12R24W1p_P506" and is used when the context does not name
    // several algorithms.
    List<String> deps = Utils.arrList("12R24W1p" + "_P506");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_12R24W1p_MEMOIR>>> getMacros(
      final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_12R24W1p_MEMOIR>> aggrs =
        Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // ax.a is split on "+"; a list of two or more names replaces the dependencies, while a single
    // name still falls back to them.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    List<String> algolist = specificAlgos.size() > 1 ? specificAlgos :
      algoProps().getAllDepAlgos();
    
    for (String algo : algolist) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_12R24W1p_MEMOIR>> aggrs, AlgoContext ax) {
    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    
    if (debug)
    L.debug("**************************** Starting algo "
      + algoProps.getShortName());
    
    // The context passed down is re-associated with the sub-algorithm's short name.
    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax
        .assocAlgo(algoProps.getShortName()));
    
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_12R24W1p_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_12R24W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Every returned macro must be an MM_12R24W1p_ABSTRACT or the cast throws
        // ClassCastException; the wrapper takes f, w and b from the context.
        return new MM_12R24W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_12R24W1p_ABSTRACT) m);
      }
    });
    return rv.diag();
  }

}
