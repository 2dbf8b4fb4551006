/*
 * Produces 3RWs macros by delegating to other macro algorithms and wrapping each result they
 * return. getMacros picks which algorithms to run, genMacrosForOneAlgo runs one of them with a
 * context bound to that algorithm, and every wrapped macro lands in one aggregator map shared
 * across the loop, whose contents plus the collected diagnostics form the result.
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

public class A_MM_3RWs_MEMOIR extends AlgoBase<MM_3RWs_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_3RWs_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_3RWs_MEMOIR() {
  }

  public A_MM_3RWs_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3RWs_MEMOIR";
    PortCapability pc = PortCapability.portCap("3RWs");
    List<String> tags = null;
    List<String> deps = Utils.arrList("3RWs_S150", "3RWs_S1500");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3RWs_MEMOIR>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_3RWs_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // When ax.a holds several names joined by "+", such as "X+Y", only X and Y run; a single name
    // with no "+" makes the loop run every dependency algorithm from the props instead.
    for (String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_3RWs_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The context is re-associated with the delegate's short name before the call, so the delegate
    // sees itself as the selected algorithm.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_3RWs_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_3RWs_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Each delegate macro is cast to MM_3RWs_ABSTRACT, so a delegate yielding any other macro
        // type makes this cast throw.
        return new MM_3RWs_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_3RWs_ABSTRACT) m);
      }
    });
    return rv.diag();
  }
}
