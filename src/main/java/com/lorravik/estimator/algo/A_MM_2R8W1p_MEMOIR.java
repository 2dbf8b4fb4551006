/*
 * Builds the 2R8W1p MEMOIR macro set by running other registered algorithms and wrapping what they
 * return. getMacros chooses which algorithms to run. genMacrosForOneAlgo runs each one through the
 * shared AlgoRunner and turns every returned macro into an MM_2R8W1p_MEMOIR. All of these go into
 * one per-Latency aggregator map, and each child's diagnostics are merged into the single returned
 * result.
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

public class A_MM_2R8W1p_MEMOIR extends AlgoBase<MM_2R8W1p_MEMOIR> {
  @SuppressWarnings("unused")
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R8W1p_MEMOIR.class);
  @SuppressWarnings("unused")
  private static final boolean debug = L.isDebugEnabled();
  
  public A_MM_2R8W1p_MEMOIR() {
    super();
  }
  public A_MM_2R8W1p_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R8W1p_MEMOIR";
    final PortCapability pc = PortCapability.portCap("2R8W1p");
    final List<String> tags = null;
    final List<String> deps = Utils.<String>arrList("2R8W1p_P503");
    // The dependency list here is what getMacros falls back to; tags and type properties are left
    // null.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_2R8W1p_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2R8W1p_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // When ax.a splits on '+' into more than one name, e.g. "X+Y", only those algorithms run;
    // otherwise every dependency listed in algoProps is run.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R8W1p_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo "+algoProps.getShortName());
    }
    // The child is queried with the context re-associated to its own short name rather than this
    // wrapper's.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R8W1p_MEMOIR, AlgoContext, MacroLike>() {
      @Override public MM_2R8W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Each child macro is wrapped with the context's frequency, words and bits; the cast
        // requires every child to return MM_2R8W1p_ABSTRACT instances, otherwise a
        // ClassCastException ends the run.
        return new MM_2R8W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R8W1p_ABSTRACT)m);
      }
    });
    return rv.diag();
  }

}
