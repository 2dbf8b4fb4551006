/*
 * Builds 3R3W macros by running dependent algorithms and wrapping each result in an MM_3R3W. The
 * names come from ax.a when it splits on '+' into more than one name; otherwise they come from the
 * dependencies in algoProps. Each algorithm gets the context re-associated to its short name, and
 * all results accumulate in one aggregator map whose diags are combined.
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

public class A_MM_3R3W extends AlgoBase<MM_3R3W> {
  private static final Logger L =
      LoggerFactory.getLogger(A_MM_3R3W.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_3R3W() {

  }

  public A_MM_3R3W(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_3R3W";
    final PortCapability pc = PortCapability.portCap("3R3W");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("3R3W_B796", "3R3W_B798");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3R3W>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_3R3W>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // A plain name such as "3R3W_B796" splits into one element, so every dependency runs; only two
    // or more '+'-joined names restrict the run to those.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

    for (String algo : specificAlgos.size() > 1 ? specificAlgos
        : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_3R3W>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo "
          + algoProps.getShortName());
    }
    RV<HashMap<Latency, List<MacroLike>>> rv =
        algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each returned MacroLike is cast to MM_3R3W_ABSTRACT, so a dependency producing another type
    // throws ClassCastException here.
    addToAggr(ax, aggrs, rv,
        new Utils.fn2<MM_3R3W, AlgoContext, MacroLike>() {
          @Override
          public MM_3R3W invoke(AlgoContext ax, MacroLike m) {
            return new MM_3R3W(algoRunner, ax, ax.f, ax.w, ax.b,
                (MM_3R3W_ABSTRACT) m);
          }
        });

    return rv.diag();
  }
}
