/*
 * Builds 1R2Ws macros by running other macro algorithms and wrapping each macro they return in an
 * MM_1R2Ws_MEMOIR, merged into one aggregator per latency. getMacros picks which algorithms to
 * run. For each one, genMacrosForOneAlgo gets its instance from algoRunner and calls its getMacros
 * with a context tied to that algorithm's short name. It then passes the result through addToAggr
 * with a wrapping function. Diagnostics from every run are gathered and returned along with the
 * aggregated result.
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

public class A_MM_1R2Ws_MEMOIR extends AlgoBase<MM_1R2Ws_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R2Ws_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();
  public A_MM_1R2Ws_MEMOIR() { super(); }
  public A_MM_1R2Ws_MEMOIR(AlgoRunner algoRunner) { super(algoRunner); }
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_1R2Ws_MEMOIR";
    PortCapability pc = PortCapability.portCap("1R2Ws");
    List<String> tags = null;
    List<String> deps = Utils.arrList("1R2Ws_S63");
    return new AlgoProps(name, pc, false, tags, deps, null /*typeProps*/);
  }

  @Override public RV<HashMap<Latency, List<MM_1R2Ws_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R2Ws_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

    // ax.a is split on "+", and only two or more names count as an explicit selection. For
    // example, "X+Y" runs X and then Y, while a plain "X" falls back to the algorithms from
    // getAllDepAlgos.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_1R2Ws_MEMOIR>> aggrs,  AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps
        .getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R2Ws_MEMOIR, AlgoContext, MacroLike>() {
      @Override public MM_1R2Ws_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // The cast requires every macro from the chosen algorithm to be an MM_1R2Ws_ABSTRACT; any
        // other type throws ClassCastException here.
        return new MM_1R2Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_1R2Ws_ABSTRACT) m);
      }
    });
    return rv.diag();
  }

}
