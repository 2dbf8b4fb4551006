/*
 * Builds 1R3W macros by running a set of underlying algorithms and wrapping each macro they return
 * in an MM_1R3W, merged into per-latency aggregators. getMacros chooses the algorithms to run.
 * genMacrosForOneAlgo fetches each instance from algoRunner and runs it with a context tied to its
 * short name. It then adds the wrapped results through addToAggr and returns that run's
 * diagnostics, which getMacros combines. The dependency list names eight algorithms.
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

public class A_MM_1R3W extends AlgoBase<MM_1R3W> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W.class);
  private static final boolean debug = L.isDebugEnabled();
  public A_MM_1R3W() { super(); }
  public A_MM_1R3W(AlgoRunner algoRunner) { super(algoRunner); }
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_1R3W";
    PortCapability pc = PortCapability.portCap("1R3W");
    List<String> tags = null;
    List<String> deps = Utils.arrList("1R3W_1p_MT", "1R3W_2p_RL", "1R3W_A309", "1R3W_A66", "1R3W_A661",
        "1R3W_B725", "1R3W_B726", "1R3W_dp_RL");
    return new AlgoProps(name, pc, false, tags, deps, null /*typeProps*/);
  }

  @Override public RV<HashMap<Latency, List<MM_1R3W>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R3W>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

    // Only a "+"-joined list of two or more names overrides the defaults; a single name still runs
    // everything from getAllDepAlgos.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_1R3W>> aggrs,  AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The context is re-associated with the dependency's short name before the call.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps
        .getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R3W, AlgoContext, MacroLike>() {
      @Override public MM_1R3W invoke(AlgoContext ax, MacroLike m) {
        // Every macro from the chosen algorithm must be an MM_1R3W_ABSTRACT, or this cast throws
        // ClassCastException.
        return new MM_1R3W(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_1R3W_ABSTRACT) m);
      }
    });
    return rv.diag();
  }

}
