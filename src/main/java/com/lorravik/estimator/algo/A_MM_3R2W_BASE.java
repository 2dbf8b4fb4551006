/*
 * Builds 3R2W macros by running other algorithms and wrapping each of their results in an
 * MM_3R2W_BASE. The algorithms come from ax.a when it names more than one, split on '+'; otherwise
 * they come from the dependencies in algoProps. Each one runs in turn with the context
 * re-associated to its short name. All outputs go into one aggregator map and one diag.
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

public class A_MM_3R2W_BASE extends AlgoBase<MM_3R2W_BASE> {
  private static final Logger L =
      LoggerFactory.getLogger(A_MM_3R2W_BASE.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_3R2W_BASE() {

  }

  public A_MM_3R2W_BASE(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_3R2W_BASE";
    final PortCapability pc = PortCapability.portCap("3R2W");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("3R2W_B795", "3R2W_B797");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3R2W_BASE>>> getMacros(
      final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_3R2W_BASE>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // For example, "3R2W_B795+3R2W_B797" yields two names and both run; a single name yields a
    // one-element list, which falls back to the dependency list.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

    for (String algo : specificAlgos.size() > 1 ? specificAlgos
        : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_3R2W_BASE>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo "
          + algoProps.getShortName());
    }
    RV<HashMap<Latency, List<MacroLike>>> rv =
        algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each MacroLike is cast to MM_3R2W_ABSTRACT, so a dependency returning any other type fails
    // with ClassCastException while wrapping.
    addToAggr(ax, aggrs, rv,
        new Utils.fn2<MM_3R2W_BASE, AlgoContext, MacroLike>() {
          @Override
          public MM_3R2W_BASE invoke(AlgoContext ax, MacroLike m) {
            return new MM_3R2W_BASE(algoRunner, ax, ax.f, ax.w, ax.b,
                (MM_3R2W_ABSTRACT) m);
          }
        });
    // Only the dependency's diag is returned; its macros have already been merged into the shared
    // aggregators.
    return rv.diag();
  }
}
