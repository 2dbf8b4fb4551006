/*
 * Produces MM_2R6Wt_MEMOIR macros by running other algorithms in turn and wrapping each macro they
 * return, collecting all of them in one shared aggregator map whose diagnostics are combined into
 * the result.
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

public class A_MM_2R6Wt_MEMOIR extends AlgoBase<MM_2R6Wt_MEMOIR> {
  private static final Logger L
    = LoggerFactory.getLogger(A_MM_2R6Wt_MEMOIR.class);
  private static final boolean debug
    = L.isDebugEnabled();

  public A_MM_2R6Wt_MEMOIR() {
  }
  public A_MM_2R6Wt_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  /**
   * Declares the 2R6Wt port capability with no tags or type entries and one dependency, which
   * getMacros runs when no explicit list is given.
   */
  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_2R6Wt_MEMOIR";
    final PortCapability pc = PortCapability.portCap("2R6Wt");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("2R6Wt_A665");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R6Wt_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2R6Wt_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // A '+'-separated algorithm string picks the algorithms to run, so "X+Y" runs X and Y. A
    // string with no '+' splits into a single entry, and the declared dependencies are used
    // instead.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : specificAlgos.size() > 1
         ? specificAlgos
             : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      HashMap<Latency, Aggregator<MM_2R6Wt_MEMOIR>> aggrs,
      AlgoContext ax) {
    // Params
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The sub-algorithm is called with the context re-associated to its short name, and each macro
    // it returns must be an MM_2R6Wt_ABSTRACT for the wrapper's cast to succeed.
    RV<HashMap<Latency, List<MacroLike>>> rv =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R6Wt_MEMOIR, AlgoContext, MacroLike>() {
      @Override public MM_2R6Wt_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        return new MM_2R6Wt_MEMOIR(
            algoRunner,
            ax, ax.f, ax.w, ax.b,
            (MM_2R6Wt_ABSTRACT)m);
        };
      });
    // Only the sub-algorithm's diagnostics are returned, while the wrapped macros go into the
    // caller's aggrs map.
    return rv.diag();
  }
}
