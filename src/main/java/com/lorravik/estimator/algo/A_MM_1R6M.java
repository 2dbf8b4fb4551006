/*
 * Gathers 1R6M macros from the dependency algorithms and wraps each one as an MM_1R6M, grouped by
 * latency. The wrapping uses the context's f, w and b.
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

public class A_MM_1R6M extends AlgoBase<MM_1R6M> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6M.class);
  private static final boolean debug = L.isDebugEnabled();


  public A_MM_1R6M() { }

  public A_MM_1R6M(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R6M";
    PortCapability pc = PortCapability.portCap("1R6M");
    List<String> tags = null;
    List<String> deps = Utils.arrList("1R6M_M61");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R6M>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R6M>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Splits ax.a on '+'. With more than one name only those algorithms run; otherwise every
    // declared dependency runs, which here is only 1R6M_M61.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : (specificAlgos.size() > 1) ? specificAlgos
        : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax)); 
    }
    return aggrsToRes(aggrs, diag);
  }


  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_1R6M>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo "
        + algoProps.getShortName());
    // Calls the dependency with the context re-associated to its short name; its diagnostics go
    // back to getMacros to be merged.
    RV<HashMap<Latency, List<MacroLike>>> res =
        algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, res, new Utils.fn2<MM_1R6M, AlgoContext, MacroLike>() {
      @Override
      public MM_1R6M invoke(AlgoContext ax, MacroLike m) {
        // The cast requires each returned macro to be an MM_1R6M_ABSTRACT, or it throws
        // ClassCastException.
        return new MM_1R6M(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R6M_ABSTRACT) m);
      }
    });
    return res.diag();
  }

}
