/*
 * Collects 2R2Wg macros from named algorithms into one latency-keyed result and wraps each macro
 * as an MM_2R2Wg. getMacros chooses the names. genMacrosForOneAlgo runs each one through the
 * runner with the context re-associated to its short name, adds the wrapped macros to a shared
 * aggregator map and returns that algorithm's diagnostics.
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

public class A_MM_2R2Wg extends AlgoBase<MM_2R2Wg> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2Wg.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R2Wg() {
    super();
  }

  public A_MM_2R2Wg(AlgoRunner _algoRunner) {
    super(_algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R2Wg";
    PortCapability pc = PortCapability.portCap("2R2Wg");
    List<String> tags = null;
    List<String> deps = Utils.arrList("2R2Wg_A253");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  public RV<HashMap<Latency, List<MM_2R2Wg>>> getMacros(AlgoContext ax) {

    HashMap<Latency, Aggregator<MM_2R2Wg>> aggrs = Utils.newHashMap();

    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Two or more "+"-separated names in ax.a are used as given; otherwise the dependency list
    // from algoProps is used, which here names only 2R2Wg_A253.
    for (String algo: (specificAlgos.size() > 1? specificAlgos :  algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
                                   HashMap<Latency, Aggregator<MM_2R2Wg>> aggrs,
                                   AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj =
      algoRunner.getAlgoInstance(algo);

    if (debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());

    RV<HashMap<Latency, List<MacroLike>>> result =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, result,
              new Utils.fn2<MM_2R2Wg, AlgoContext, MacroLike>() {
                public MM_2R2Wg invoke(AlgoContext ax, MacroLike m) {
                  // The cast throws ClassCastException for any returned macro that is not an
                  // MM_2R2Wg_ABSTRACT.
                  return new MM_2R2Wg(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R2Wg_ABSTRACT)m);
                }
              });

    return result.diag();

  }

}
