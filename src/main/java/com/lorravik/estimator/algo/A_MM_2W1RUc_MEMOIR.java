/*
 * Collects macros from other algorithms and re-wraps them for the 2W1RUc capability without
 * designing any of its own. getMacros chooses which algorithms to run. genMacrosForOneAlgo runs
 * each one through the AlgoRunner and converts every returned macro with an inline fn2. All
 * conversions land in one per-Latency map of Aggregators, which aggrsToRes turns into the result
 * together with the merged diagnostics.
 */
package com.lorravik.estimator.algo;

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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;

/***
 * Invokes the dependent (or explicitly requested) algos and returns their
 *  macros without producing new designs of its own. Each macro is 
 *  re-instantiated as an MM_2W1RUc_MEMOIR wrapping an MM_2W1RUc_ABSTRACT macro.
 */
public class A_MM_2W1RUc_MEMOIR extends AlgoBase<MM_2W1RUc_MEMOIR> {
  
  private static final Logger L = LoggerFactory.getLogger(A_MM_2W1RUc_MEMOIR.class);
  /**
   * Read once when the class loads, so changing the log level later does not turn the debug
   * message on or off.
   */
  private static final boolean debug = L.isDebugEnabled();

    
  public A_MM_2W1RUc_MEMOIR() { super(); }
  
  public A_MM_2W1RUc_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2W1RUc_MEMOIR";
    PortCapability pc = PortCapability.portCap("2W1RUc");
    List<String> tags = null;
    // Every dependent algo must return macros that are MM_2W1RUc_ABSTRACT. Otherwise the cast in
    // the wrapper throws.
    List<String> deps = arrList("2W1RUc_C35");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override public RV<HashMap<Latency, List<MM_2W1RUc_MEMOIR>>> getMacros(
      AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2W1RUc_MEMOIR>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // Names joined by '+' pick algorithms directly: "P+Q" yields [P, Q] and runs just those two. A
    // single name gives a list of size one and falls back to the declared dependency list.
    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    List<String> algos = specificAlgos.size() > 1 ? specificAlgos 
                                                  : algoProps().getAllDepAlgos();
    
    // The same aggrs map goes to every run, so macros of equal latency from different algorithms
    // merge into one Aggregator.
    for(String algo: algos) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, 
      HashMap<Latency, Aggregator<MM_2W1RUc_MEMOIR>> aggrs, 
      AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    @SuppressWarnings("unchecked")
    AlgoBase<MacroLike> algoObj = 
        algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " 
        + algoProps.getShortName());
    // The dependency receives the context re-associated with its own short name, not this algo's
    // context unchanged.
    RV<HashMap<Latency, List<MacroLike>>> rv = 
        algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, 
        new fn2<MM_2W1RUc_MEMOIR, AlgoContext, MacroLike>() {
      // This ax is the context handed in by addToAggr and shadows the outer parameter; frequency,
      // words and bits are read from it.
      public MM_2W1RUc_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        return new MM_2W1RUc_MEMOIR(algoRunner, ax, 
            ax.f, ax.w, ax.b,
            (MM_2W1RUc_ABSTRACT) m);
      }
    });
    // Only diagnostics are returned; the macros reach the caller through the aggrs map filled by
    // addToAggr.
    return rv.diag();
  }
}
