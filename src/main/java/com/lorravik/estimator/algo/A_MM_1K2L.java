/*
 * Runs the 1K2L_A404 dependency algo, or a '+'-joined set of algos named in the context, and wraps
 * each macro it returns as an MM_1K2L grouped by Latency. getMacros creates the aggregator map
 * once and passes it to every genMacrosForOneAlgo call, so macros from several algos land in the
 * same per-latency aggregators. Each call returns its own algo's diagnostics, which getMacros
 * merges before aggrsToRes builds the result.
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
public class A_MM_1K2L extends AlgoBase<MM_1K2L> {

  // Member vars /////////////////////////////////////////////////

  private static final Logger L = LoggerFactory.getLogger(A_MM_1K2L.class);
  // static final, so the debug level is sampled only once, at class load.
  private static final boolean debug = L.isDebugEnabled();

  // Constructors ///////////////////////////////////////////////

  public A_MM_1K2L() {
  }

  public A_MM_1K2L(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  // Public methods /////////////////////////////////////////////

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1K2L";
    final PortCapability pc = PortCapability.portCap("1K2L");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("1K2L_A404");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1K2L>>> getMacros(final AlgoContext ax) {

    final HashMap<Latency, Aggregator<MM_1K2L>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // A '+'-joined list of several algos overrides the default dependencies
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // A value such as "A+B" yields two entries and runs A, then B. A value without '+' yields one
    // entry and falls back to the dependency list, so only 1K2L_A404 runs.
    for (final String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_1K2L>> aggrs, final AlgoContext ax) {

    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1K2L, AlgoContext, MacroLike>() {
      public MM_1K2L invoke(AlgoContext ax, MacroLike m) {
        // The cast needs each dependency macro to be an MM_1K2L_ABSTRACT; a macro of any other
        // type throws ClassCastException.
        return new MM_1K2L(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1K2L_ABSTRACT) m);
      }
    });

    // The macros themselves are not returned; addToAggr has already put them into the caller's
    // aggrs map.
    return rv.diag();
  }
}
