/*
 * Builds the 2RU macro set by running each of several dependency algorithms through the shared
 * AlgoRunner and wrapping what they return. getMacros chooses the algorithm list.
 * genMacrosForOneAlgo fetches each instance, requests its macros under a context tied to that
 * algorithm, and turns each macro into an MM_2RU. All of these go into one shared per-Latency
 * aggregator map, and every child's diagnostics are merged into the returned result.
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

public class A_MM_2RU extends AlgoBase<MM_2RU> {
  @SuppressWarnings("unused")
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RU.class);
  @SuppressWarnings("unused")
  private static final boolean debug = L.isDebugEnabled();
  
  public A_MM_2RU() {
    super();
  }
  public A_MM_2RU(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2RU";
    final PortCapability pc = PortCapability.portCap("2RU");
    final List<String> tags = null;
    final List<String> deps = Utils.<String>arrList("2RU_A43", "2RU_A433", "2RU_A44", "2RU_A55", "2RU_B41", "2RU_Z110");
    // These six dependencies form the default set run by getMacros; tags and type properties are
    // left null.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_2RU>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2RU>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // When ax.a splits on '+' into more than one name, e.g. "2RU_A43+2RU_B41", only those two run;
    // a single name falls back to all six dependencies.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2RU>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo "+algoProps.getShortName());
    }
    // The child is queried with the context re-associated to its own short name, and its macros
    // are merged into the same aggrs map as earlier children's.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2RU, AlgoContext, MacroLike>() {
      @Override public MM_2RU invoke(AlgoContext ax, MacroLike m) {
        // The cast requires each child to return MM_2RU_ABSTRACT instances, otherwise a
        // ClassCastException ends the run.
        return new MM_2RU(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2RU_ABSTRACT)m);
      }
    });
    return rv.diag();
  }

}
