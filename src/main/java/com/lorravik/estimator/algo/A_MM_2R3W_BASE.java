/*
 * Collects MM_2R3W_BASE macros by running other 2R3W algorithms and wrapping what they return.
 * getMacros picks the algorithms, either the names in the context joined by '+' or, when fewer
 * than two are given, the dependency list, and runs genMacrosForOneAlgo for each into one shared
 * aggregator map. Each run calls the named algorithm with the context re-associated to its short
 * name, wraps every returned macro, and hands back its diagnostics to be combined.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;

import com.lorravik.common.util.Utils.fn2;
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

public class A_MM_2R3W_BASE extends AlgoBase<MM_2R3W_BASE> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2R3W_BASE.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R3W_BASE() {
  }

  public A_MM_2R3W_BASE(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R3W_BASE";
    PortCapability pc = PortCapability.portCap("2R3W");
    List<String> tags = null;
    List<String> deps = arrList("2R3W_B782", "2R3W_B784");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R3W_BASE>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2R3W_BASE>> aggrs = newHashMap();
    Diag diag = NEW_EMPTY();

    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    // "X+Y" splits into two names and runs only those; a single name without '+' gives one element
    // and falls back to the dependencies.
    for(String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_2R3W_BASE>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

	  if(debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
	  }

    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new fn2<MM_2R3W_BASE, AlgoContext, MacroLike>() {
      @Override public MM_2R3W_BASE invoke(AlgoContext ax, MacroLike m) {
           // The cast means every macro a dependency returns must be an MM_2R3W_ABSTRACT, or this
           // throws ClassCastException.
           return new MM_2R3W_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R3W_ABSTRACT) m);
      }
    });

    return rv.diag();
  }
}
