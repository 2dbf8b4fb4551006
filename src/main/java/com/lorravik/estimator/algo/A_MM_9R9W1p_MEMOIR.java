/*
 * Builds MEMOIR-flavoured 9R9W1p macros by delegating to other algorithms and wrapping every macro
 * they return as MM_9R9W1p_MEMOIR. getMacros picks the algorithms to run, and genMacrosForOneAlgo
 * runs one and feeds its wrapped results into a single aggregator map shared across all runs.
 * Diags from every run are combined into the final result.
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

public class A_MM_9R9W1p_MEMOIR extends AlgoBase<MM_9R9W1p_MEMOIR> {
  private static final Logger  L         = LoggerFactory.getLogger(A_MM_9R9W1p_MEMOIR.class);
  private static final boolean debug     = L.isDebugEnabled();

  public A_MM_9R9W1p_MEMOIR() {}
  public A_MM_9R9W1p_MEMOIR(AlgoRunner algoRunner) { super(algoRunner); }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_9R9W1p_MEMOIR";
    PortCapability pc = PortCapability.portCap("9R9W1p");
    List<String> tags = null;
    List<String> deps = Utils.arrList("9R9W1p_P509", "9R9W1p_P604");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override public RV<HashMap<Latency, List<MM_9R9W1p_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_9R9W1p_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Splitting ax.a on '+' selects explicit algorithms only when there are at least two names, so
    // "X+Y" runs X and Y. A single name, such as this algorithm's own, falls back to all
    // dependency algorithms.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a,"\\+");
    for(String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo,aggrs,ax));
    }

    return aggrsToRes(aggrs,diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_9R9W1p_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The context is re-associated to the sub-algorithm's short name before the run, and only its
    // diag is returned; its macros go straight into aggrs.
    RV<HashMap<Latency,List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    AlgoBase.addToAggr(ax, aggrs, __rv, new Utils.fn2<MM_9R9W1p_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_9R9W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Each macro must be an MM_9R9W1p_ABSTRACT, since the cast here is applied to every macro
        // returned.
        return new MM_9R9W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_9R9W1p_ABSTRACT)m);
      }
    });
    return __rv.diag();
  }

}
