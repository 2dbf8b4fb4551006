/*
 * Produces 1R1RWs macros by running other algorithms through the runner and wrapping each macro
 * they return in an MM_1R1RWs_MEMOIR. getMacros chooses which algorithms run. genMacrosForOneAlgo
 * runs one of them and adds its wrapped results to a shared latency-keyed aggregator map, and the
 * diags of all runs are merged into the returned result.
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

public class A_MM_1R1RWs_MEMOIR extends AlgoBase<MM_1R1RWs_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RWs_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R1RWs_MEMOIR() {}

  public A_MM_1R1RWs_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R1RWs_MEMOIR";
    PortCapability pc = PortCapability.portCap("1R1RWs");
    List<String> tags = null;
    List<String> deps = Utils.arrList("1R1RWs_S100", "1R1RWs_S1000");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1RWs_MEMOIR>>> getMacros(AlgoContext ax) {

    HashMap<Latency, Aggregator<MM_1R1RWs_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Example: an algorithm name "1R1RWs_S100+1R1RWs_S1000" splits into two entries, and both run.
    // A name without "+" gives a single entry, so the algorithms from getAllDepAlgos run instead.
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R1RWs_MEMOIR>> aggrs,
                                   AlgoContext ax) {

    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps
        .getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1RWs_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_1R1RWs_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Each returned macro is cast to MM_1R1RWs_ABSTRACT, so the called algorithm must produce
        // that type. The wrapper takes f, w and b from the context it is handed.
        return new MM_1R1RWs_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1RWs_ABSTRACT) m);
      }
    });

    return rv.diag();
  }

}
