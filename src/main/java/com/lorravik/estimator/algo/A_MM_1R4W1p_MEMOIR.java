/*
 * Produces MM_1R4W1p_MEMOIR macros by running sub-algorithms and wrapping each macro they return,
 * collecting everything into one aggregator map and one diag. It declares the same port capability
 * and dependency as the plain 1R4W1p algorithm, and differs from it in the wrapper type it
 * creates.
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

public class A_MM_1R4W1p_MEMOIR extends AlgoBase<MM_1R4W1p_MEMOIR> {
  private static final Logger         L = LoggerFactory.getLogger(A_MM_1R4W1p_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R4W1p_MEMOIR() { }

  public A_MM_1R4W1p_MEMOIR(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String            name = "A_MM_1R4W1p_MEMOIR";
    final PortCapability    pc   = PortCapability.portCap("1R4W1p");
    final List<String>       tags = null;
    final List<String>      deps = Utils.arrList("1R4W1p_P51");
    // The port capability and single dependency are declared here, with no tags or type
    // properties, and the flag is false.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R4W1p_MEMOIR>>> getMacros(final AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_1R4W1p_MEMOIR>> aggrs = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // A '+'-separated string with at least two names limits the run to those names; for example
    // "P+Q" runs only P and Q, while any other string runs the declared dependency.
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (final String algo : (specificAlgos.size() > 1) ?
                              specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo,
                                   final HashMap<Latency, Aggregator<MM_1R4W1p_MEMOIR>> aggrs,
                                   final AlgoContext ax) {
    final AlgoProps algoProps = getAlgoProps(algo);
    // Sub-algorithms run one after another in list order, and all of them feed the same aggrs map
    // passed in by getMacros.
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    final RV<HashMap<Latency, List<MacroLike>>> rv =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // The wrapper is built from the sub-algorithm macro cast to MM_1R4W1p_ABSTRACT, together with
    // the context's f, w and b; any other macro type makes the cast throw.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R4W1p_MEMOIR, AlgoContext, MacroLike>() {
      @Override public MM_1R4W1p_MEMOIR invoke(final AlgoContext ax, final MacroLike m) {
        return new MM_1R4W1p_MEMOIR(algoRunner, ax,
            ax.f, ax.w, ax.b, (MM_1R4W1p_ABSTRACT)m);
      }});
    return rv.diag();
  }
}
