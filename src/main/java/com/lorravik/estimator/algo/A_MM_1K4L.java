/*
 * Converts macros from the 1K4L_A440 dependency algo, or from a '+'-joined list of algos in the
 * context, into MM_1K4L results grouped by Latency. getMacros owns one aggregator map and calls
 * genMacrosForOneAlgo once per chosen algo. That helper runs the algo from the runner under a
 * context made by assocAlgo with its short name, then adds the output to the shared map.
 * aggrsToRes returns that map together with the merged diagnostics.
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

/*
 * Thin algo on top of the 1K4L_A440 core algo
 */
@SuppressWarnings({"unused"})
public class A_MM_1K4L extends AlgoBase<MM_1K4L> {

  // Member vars /////////////////////////////////////////////////

  private static final Logger L = LoggerFactory.getLogger(A_MM_1K4L.class);
  // Read a single time at class load, so a later change of log level does not change whether the
  // debug line runs.
  private static final boolean debug = L.isDebugEnabled();

  // Constructors ///////////////////////////////////////////////

  public A_MM_1K4L() {
  }

  public A_MM_1K4L(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  // Public methods /////////////////////////////////////////////

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1K4L";
    final PortCapability pc = PortCapability.portCap("1K4L");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("1K4L_A440");
    // Holds the one default dependency, which getMacros runs when the context gives fewer than two
    // '+'-separated names.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1K4L>>> getMacros(final AlgoContext ax) {

    final HashMap<Latency, Aggregator<MM_1K4L>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // A '+'-joined list of several algos overrides the default dependencies
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // "A+B" splits into two entries, so A and B run instead of the default. A plain name gives
    // size 1, so 1K4L_A440 runs.
    for (final String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_1K4L>> aggrs, final AlgoContext ax) {

    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1K4L, AlgoContext, MacroLike>() {
      public MM_1K4L invoke(AlgoContext ax, MacroLike m) {
        // The cast means each dependency must produce MM_1K4L_ABSTRACT macros; any other type
        // throws ClassCastException here.
        return new MM_1K4L(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1K4L_ABSTRACT) m);
      }
    });

    // Only the diagnostics go back to getMacros; the macros already sit in the aggrs map filled by
    // addToAggr.
    return rv.diag();
  }

}
