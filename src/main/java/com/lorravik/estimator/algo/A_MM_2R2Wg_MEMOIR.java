/*
 * Builds MM_2R2Wg_MEMOIR macros by asking other algorithms for their macros and wrapping each one
 * in this type, then merging the results into aggregators keyed by latency. When the context's
 * algorithm string names more than one algorithm joined by "+", only those algorithms run.
 * Otherwise, the dependency list from algoProps decides which algorithms run.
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

public class A_MM_2R2Wg_MEMOIR extends AlgoBase<MM_2R2Wg_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2Wg_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R2Wg_MEMOIR() {}

  public A_MM_2R2Wg_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R2Wg_MEMOIR";
    PortCapability pc = PortCapability.portCap("2R2Wg");
    List<String> tags = null;
    List<String> deps = Utils.arrList("2R2Wg_A253");
    return new AlgoProps(name, pc, /*isCalculationAlgo*/false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency,List<MM_2R2Wg_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_2R2Wg_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // A single name, such as this algorithm's own, yields one element and falls back to the
    // dependency list.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    List<String> allAlgoNames = (specificAlgos.size() > 1)
      ? specificAlgos : algoProps().getAllDepAlgos();

    for (String algo : allAlgoNames) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, 
				   HashMap<Latency,Aggregator<MM_2R2Wg_MEMOIR>> aggrs,
				   AlgoContext ax) {
    // The dependency's context carries its own short name, so it is looked up and run as that
    // algorithm.
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
    RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each returned macro is cast to MM_2R2Wg_ABSTRACT and wrapped with the caller's frequency,
    // words and bits; a macro of any other type would throw ClassCastException.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R2Wg_MEMOIR,AlgoContext,MacroLike>() {
	@Override public MM_2R2Wg_MEMOIR invoke(AlgoContext ax, MacroLike m) {
	  return new MM_2R2Wg_MEMOIR(A_MM_2R2Wg_MEMOIR.this.algoRunner, ax, ax.f, ax.w, ax.b, 
				     (MM_2R2Wg_ABSTRACT)m);
	}
      });
    return rv.diag();
  }
}
