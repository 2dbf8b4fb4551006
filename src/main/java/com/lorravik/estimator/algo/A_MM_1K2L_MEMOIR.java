/*
 * Builds MM_1K2L_MEMOIR results grouped by Latency from the same 1K2L_A404 dependency that
 * A_MM_1K2L uses, or from a '+'-joined list of algos given in the context. For each chosen algo,
 * genMacrosForOneAlgo runs the algo instance obtained from the runner under a context made by
 * assocAlgo. Its macros are added to the one aggregator map owned by getMacros. The merged
 * diagnostics and that map then go to aggrsToRes.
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
 * Thin algo on top of the 1K2L_A404 core algo
 */
@SuppressWarnings({"unused"})
public class A_MM_1K2L_MEMOIR extends AlgoBase<MM_1K2L_MEMOIR> {
  // Member vars /////////////////////////////////////////////////

  private static final Logger L = LoggerFactory.getLogger(A_MM_1K2L_MEMOIR.class);
  // Fixed at class load, so changing the log level at runtime does not affect the debug line.
  private static final boolean debug = L.isDebugEnabled();

  // Constructors ///////////////////////////////////////////////

  public A_MM_1K2L_MEMOIR() {
  }

  public A_MM_1K2L_MEMOIR(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  // Public methods /////////////////////////////////////////////

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1K2L_MEMOIR";
    final PortCapability pc = PortCapability.portCap("1K2L");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("1K2L_A404");
    // Holds one dependency, which getMacros uses whenever the context does not list two or more
    // algos.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1K2L_MEMOIR>>> getMacros(final AlgoContext ax) {

    final HashMap<Latency, Aggregator<MM_1K2L_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // A '+'-joined list of several algos overrides the default dependencies
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // The override needs a size above 1. A lone name without '+' is ignored in favour of
    // 1K2L_A404, while "A+B" runs exactly A and B in that order.
    for (final String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_1K2L_MEMOIR>> aggrs, final AlgoContext ax) {

    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1K2L_MEMOIR, AlgoContext, MacroLike>() {
      public MM_1K2L_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Each dependency macro is cast to MM_1K2L_ABSTRACT, so an algo that yields any other
        // macro type throws ClassCastException.
        return new MM_1K2L_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1K2L_ABSTRACT) m);
      }
    });

    // Returns diagnostics only; the converted macros stay in the shared aggrs map for aggrsToRes.
    return rv.diag();
  }

}
