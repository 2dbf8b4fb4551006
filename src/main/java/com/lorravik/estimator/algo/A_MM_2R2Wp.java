/*
 * Builds MM_2R2Wp macros by running other algorithms and wrapping each macro they return, then
 * merging the wrapped macros into aggregators keyed by latency. When the context's algorithm
 * string names more than one algorithm joined by "+", only those algorithms run. Otherwise, the
 * dependency list from algoProps decides which algorithms run.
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

public class A_MM_2R2Wp extends AlgoBase<MM_2R2Wp> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2Wp.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R2Wp() {}

  public A_MM_2R2Wp(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R2Wp";
    PortCapability pc = PortCapability.portCap("2R2Wp");
    List<String> tags = null;
    List<String> deps = Utils.arrList("2R2Wp_P53");
    return new AlgoProps(name, pc, /*isCalculationAlgo*/false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency,List<MM_2R2Wp>>> getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_2R2Wp>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // A string without "+" splits into one element, so it selects the dependency list instead.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    List<String> allAlgoNames = (specificAlgos.size() > 1)
      ? specificAlgos : algoProps().getAllDepAlgos();

    for (String algo : allAlgoNames) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, 
				   HashMap<Latency,Aggregator<MM_2R2Wp>> aggrs,
				   AlgoContext ax) {
    // The dependency's context carries its own short name, so it is looked up and run as that
    // algorithm.
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
    RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each returned macro must be an MM_2R2Wp_ABSTRACT. The cast throws for any other type, and
    // the wrapper takes the caller's frequency, words and bits.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R2Wp,AlgoContext,MacroLike>() {
	@Override public MM_2R2Wp invoke(AlgoContext ax, MacroLike m) {
	  return new MM_2R2Wp(A_MM_2R2Wp.this.algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R2Wp_ABSTRACT)m);
	}
      });
    return rv.diag();
  }
}
