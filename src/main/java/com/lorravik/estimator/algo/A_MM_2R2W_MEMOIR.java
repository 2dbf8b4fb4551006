/*
 * Collects 2R2W macros from several named algorithms into one latency-keyed result and wraps each
 * macro as an MM_2R2W_MEMOIR. getMacros picks the algorithm names. genMacrosForOneAlgo runs each
 * one by name through the runner, adds its wrapped macros to one shared aggregator map and returns
 * that algorithm's diagnostics for merging.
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

public class A_MM_2R2W_MEMOIR extends AlgoBase<MM_2R2W_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R2W_MEMOIR() {
    super();
  }

  public A_MM_2R2W_MEMOIR(AlgoRunner _algoRunner) {
    super(_algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R2W_MEMOIR";
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = null;
    List<String> deps = Utils.arrList("2R2W_1p_RL",
                                      "2R2W_2p_RL", "2R2W_A53", "2R2W_A553", "2R2W_A653",
                                      "2R2W_A75", "2R2W_A76", "2R2W_A77", "2R2W_A78", "2R2W_A83");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  public RV<HashMap<Latency, List<MM_2R2W_MEMOIR>>> getMacros(AlgoContext ax) {

    HashMap<Latency, Aggregator<MM_2R2W_MEMOIR>> aggrs = Utils.newHashMap();

    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Names come from ax.a split on "+" when it holds two or more, such as "2R2W_A53+2R2W_A75". A
    // single name falls back to the dependency list that algoProps reports.
    for (String algo: (specificAlgos.size() > 1? specificAlgos :  algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
                                   HashMap<Latency, Aggregator<MM_2R2W_MEMOIR>> aggrs,
                                   AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj =
      algoRunner.getAlgoInstance(algo);

    if (debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());

    // The context is re-associated with the dependency's short name before it is passed to that
    // algorithm.
    RV<HashMap<Latency, List<MacroLike>>> result =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, result,
              new Utils.fn2<MM_2R2W_MEMOIR, AlgoContext, MacroLike>() {
                public MM_2R2W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                  // The cast throws ClassCastException for any returned macro that is not an
                  // MM_2R2W_ABSTRACT.
                  return new MM_2R2W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R2W_ABSTRACT)m);
                }
              });

    return result.diag();

  }

}
