/*
 * Produces MM_2R1W3M2D_MEMOIR macros by running dependent algorithms and wrapping each macro they
 * return. getMacros picks the algorithms from the context's algo string and sends each one through
 * genMacrosForOneAlgo into one shared latency-keyed aggregator map. genMacrosForOneAlgo looks the
 * algorithm up by name, runs it on the context re-associated with its short name, and wraps every
 * result while the diagnostics are collected.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

public class A_MM_2R1W3M2D_MEMOIR extends AlgoBase<MM_2R1W3M2D_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W3M2D_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  @SuppressWarnings("unchecked")
  public A_MM_2R1W3M2D_MEMOIR() {
  }

  @SuppressWarnings("unchecked")
  public A_MM_2R1W3M2D_MEMOIR(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R1W3M2D_MEMOIR"; /// Should be the same as in class
    final PortCapability pc = PortCapability.portCap("2R1W3M2D");
    final List<String> tags = null;
    final List<String> deps = Utils.<String> arrList("2R1W3M2D_M53");
    // Declares no tags and no type props, and lists 2R1W3M2D_M53 as its only dependency.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R1W3M2D_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2R1W3M2D_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // A "+"-joined algo list selects specific dependent algos; otherwise all of them run.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // A single name with no "+" falls back to every dependency; "X+Y" runs X and then Y into the
    // same aggregators.
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_2R1W3M2D_MEMOIR>> aggrs, AlgoContext ax) {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The dependency runs on a copy of the context tied to its own short name rather than to this
    // algorithm's name.
    RV<HashMap<Latency, List<MacroLike>>> rv =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new fn2<MM_2R1W3M2D_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_2R1W3M2D_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Every returned macro is cast to MM_2R1W3M2D_ABSTRACT, so a dependency must only produce
        // that type, or a ClassCastException follows.
        return new MM_2R1W3M2D_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1W3M2D_ABSTRACT) m);
      }
    });
    return rv.diag();
  }
}
