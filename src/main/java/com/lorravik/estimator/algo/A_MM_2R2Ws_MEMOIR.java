/*
 * Builds MEMOIR macros by running each 2R2Ws dependency algorithm and wrapping every macro it
 * returns. getMacros picks which algorithms to run, and genMacrosForOneAlgo runs one of them
 * through the algoRunner. The resulting macros go into a latency-keyed aggregator map that is
 * shared across all of those runs. aggrsToRes then turns that map, together with the collected
 * diagnostics, into the result.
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

// Construct MEMOIR macros from the macros of the 2R2Ws dependency algorithms.

public class A_MM_2R2Ws_MEMOIR extends AlgoBase<MM_2R2Ws_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R2Ws_MEMOIR.class);
  /**
   * Read once when the class loads, so this guard does not follow later changes to the log level.
   */
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R2Ws_MEMOIR() {}

  public A_MM_2R2Ws_MEMOIR(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_2R2Ws_MEMOIR";
    final PortCapability pc = PortCapability.portCap("2R2Ws");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("2R2Ws_S75", "2R2Ws_S750");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override public RV<HashMap<Latency, List<MM_2R2Ws_MEMOIR>>> getMacros(
      final AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_2R2Ws_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // A context algorithm string such as "X+Y" splits into two names, and only those run; a single
    // name such as "X" gives a one-element list, so every dependency algorithm runs instead.
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (final String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(
      final String algo,
      final HashMap<Latency, Aggregator<MM_2R2Ws_MEMOIR>> aggrs,
      final AlgoContext ax) {

    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The dependency runs under a context tied to its short name; each of its macros is cast to
    // MM_2R2Ws_ABSTRACT and wrapped with the caller's frequency, words and bits, and its
    // diagnostics are returned for the caller to merge.
    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new fn2<MM_2R2Ws_MEMOIR, AlgoContext, MacroLike>() {
      @Override public MM_2R2Ws_MEMOIR invoke(final AlgoContext ax, final MacroLike m) {
        return new MM_2R2Ws_MEMOIR(algoRunner, ax,
                                  ax.f, ax.w, ax.b,
                                  (MM_2R2Ws_ABSTRACT)m);
      }
    });

    return rv.diag();
  }

}
