/*
 * Produces 12R24W1p macros by running other algorithms and wrapping each macro they return in an
 * MM_12R24W1p. getMacros builds the list of algorithms to run, and genMacrosForOneAlgo runs each
 * one via the runner. Every wrapped macro lands in one latency-keyed aggregator map shared by all
 * runs, and their diagnostics are merged.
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

public class A_MM_12R24W1p extends AlgoBase<MM_12R24W1p> {

  private static final Logger L = LoggerFactory
      .getLogger(A_MM_12R24W1p.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_12R24W1p() {
  }

  public A_MM_12R24W1p(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_12R24W1p.class.getSimpleName();
    PortCapability pc = PortCapability.portCap("12R24W1p");
    List<String> tags = null;
    // The single dependency "12R24W1p_P506" is the list used whenever the context does not name
    // several algorithms.
    List<String> deps = Utils.arrList("12R24W1p" + "_P506");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_12R24W1p>>> getMacros(
      final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_12R24W1p>> aggrs =
        Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // Only a "+"-separated value with at least two names overrides the dependency list; one name
    // alone still runs the dependencies.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    List<String> algolist = specificAlgos.size() > 1 ? specificAlgos :
      algoProps().getAllDepAlgos();
    
    for (String algo : algolist) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_12R24W1p>> aggrs, AlgoContext ax) {
    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    
    if (debug)
    L.debug("**************************** Starting algo "
      + algoProps.getShortName());
    
    // The sub-algorithm sees the context re-associated with its own short name.
    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax
        .assocAlgo(algoProps.getShortName()));
    
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_12R24W1p, AlgoContext, MacroLike>() {
      @Override
      public MM_12R24W1p invoke(AlgoContext ax, MacroLike m) {
        // The cast requires every returned macro to be an MM_12R24W1p_ABSTRACT, or it throws
        // ClassCastException; f, w and b come from the context.
        return new MM_12R24W1p(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_12R24W1p_ABSTRACT) m);
      }
    });
    return rv.diag();
  }

}
