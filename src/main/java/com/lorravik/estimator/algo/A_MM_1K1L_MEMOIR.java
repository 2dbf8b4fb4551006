/*
 * Turns the macros of four dependency algos into MM_1K1L_MEMOIR results grouped by Latency.
 * getMacros chooses which algos to run and calls genMacrosForOneAlgo for each one. The helper gets
 * the algo instance from the runner, runs it, and feeds its output into one aggregator map that
 * all calls share. Diagnostics from every run are merged and handed to aggrsToRes together with
 * that map.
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
* Thin algo on top of the 1K1L_A401, 1K1L_A402, 1K1L_A403 and 1K1L_A405 core algos
*/
@SuppressWarnings({"unused"})
public class A_MM_1K1L_MEMOIR extends AlgoBase<MM_1K1L_MEMOIR> {

  // Member vars /////////////////////////////////////////////////

  private static final Logger L = LoggerFactory.getLogger(A_MM_1K1L_MEMOIR.class);
  // Being static final, the debug level is read once when the class loads, so a later change of
  // log level does not turn the per-algo debug line on or off.
  private static final boolean debug = L.isDebugEnabled();

  // Constructors ///////////////////////////////////////////////

  public A_MM_1K1L_MEMOIR() {
  }

  public A_MM_1K1L_MEMOIR(final AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  // Public methods /////////////////////////////////////////////

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1K1L_MEMOIR";
    final PortCapability pc = PortCapability.portCap("1K1L");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("1K1L_A401", "1K1L_A402", "1K1L_A403", "1K1L_A405");
    // These dependencies are the default set that getMacros runs when the context does not name
    // several algos.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1K1L_MEMOIR>>> getMacros(final AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_1K1L_MEMOIR>> aggrs = Utils.newHashMap();

    Diag diag = Diag.NEW_EMPTY();
    // A '+'-joined list of several algos overrides the default dependencies
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Only two or more names override the defaults. "1K1L_A401+1K1L_A403" splits into two entries
    // and runs just those two. A single name such as "1K1L_A401" gives a list of size 1, so all
    // four defaults run instead.
    for (final String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_1K1L_MEMOIR>> aggrs, final AlgoContext ax) {

    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1K1L_MEMOIR, AlgoContext, MacroLike>() {
      public MM_1K1L_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Every macro the dependency returns must be an MM_1K1L_ABSTRACT, otherwise this cast
        // throws ClassCastException.
        return new MM_1K1L_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1K1L_ABSTRACT) m);
      }
    });

    // Only diagnostics are returned here; the macros reach the caller through the shared aggrs map
    // that addToAggr filled.
    return rv.diag();
  }

}
