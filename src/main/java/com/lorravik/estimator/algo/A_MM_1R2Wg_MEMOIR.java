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

/**
 * Combines the macros of the 1R2Wg algorithms it depends on, or of the
 * algorithms named in the algorithm context.
 */
public class A_MM_1R2Wg_MEMOIR extends AlgoBase<MM_1R2Wg_MEMOIR> {

  private static final Logger L                  = LoggerFactory.getLogger(A_MM_1R2Wg_MEMOIR.class);
  private static final boolean debug                = L.isDebugEnabled();

  public A_MM_1R2Wg_MEMOIR() {
    super();
  }


  public A_MM_1R2Wg_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R2Wg_MEMOIR";
    final PortCapability pc = PortCapability.portCap("1R2Wg");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("1R2Wg_A165", "1R2Wg_A221");
    // Set typeProps to null, because this only combines the macros of its dependencies.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R2Wg_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R2Wg_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // If more than one algorithm is named in ax.a, run only those;
    // otherwise run all dependent algorithms.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
                              HashMap<Latency, Aggregator<MM_1R2Wg_MEMOIR>> aggrs,
                              AlgoContext ax) {

    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo); // MacroLike is the wildcard

    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

    // The sub-algorithm runs with the context renamed to its own short name, so its cache key and
    // config differ from this algorithm's.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R2Wg_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_1R2Wg_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Wrap the macro of the sub-algorithm.
        return new MM_1R2Wg_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R2Wg_ABSTRACT)m);
      }
    });

    return rv.diag();
  }

}
