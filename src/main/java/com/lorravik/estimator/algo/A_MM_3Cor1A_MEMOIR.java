/*
 * Gathers macros from dependency algorithms and re-wraps them for the 3Cor1A capability, adding no
 * designs itself. getMacros picks the algorithm list and passes one shared per-Latency map of
 * Aggregators to genMacrosForOneAlgo for each entry. That method runs the algorithm via the
 * AlgoRunner and maps each returned macro through an inline fn2 into that map. aggrsToRes then
 * builds the result together with the accumulated diagnostics.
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
 *  re-instantiated as an MM_3Cor1A_MEMOIR wrapping an MM_3Cor1A_ABSTRACT macro.
 */
public class A_MM_3Cor1A_MEMOIR extends AlgoBase<MM_3Cor1A_MEMOIR> {
  
  private static final Logger L = LoggerFactory.getLogger(A_MM_3Cor1A_MEMOIR.class);
  /**
   * Fixed at class load; a later change to the log level has no effect on the debug line below.
   */
  private static final boolean debug = L.isDebugEnabled();

    
  public A_MM_3Cor1A_MEMOIR() { super(); }
  
  public A_MM_3Cor1A_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_3Cor1A_MEMOIR";
    PortCapability pc = PortCapability.portCap("3Cor1A");
    List<String> tags = null;
    // Every dependent algo must return macros that are MM_3Cor1A_ABSTRACT. Otherwise the cast in
    // the wrapper throws.
    List<String> deps = arrList("3Cor1A_RL");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override public RV<HashMap<Latency, List<MM_3Cor1A_MEMOIR>>> getMacros(
      AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_3Cor1A_MEMOIR>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // Splitting on '+' turns "P+Q" into [P, Q], and only those two run. A lone name produces a
    // one-element list, so the declared dependencies run instead.
    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    List<String> algos = specificAlgos.size() > 1 ? specificAlgos 
                                                  : algoProps().getAllDepAlgos();
    
    // Every run writes into the same aggrs map, so same-latency macros from several algorithms end
    // up in one Aggregator.
    for(String algo: algos) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, 
      HashMap<Latency, Aggregator<MM_3Cor1A_MEMOIR>> aggrs, 
      AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    @SuppressWarnings("unchecked")
    AlgoBase<MacroLike> algoObj = 
        algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " 
        + algoProps.getShortName());
    // The dependency gets the context re-associated with its own short name.
    RV<HashMap<Latency, List<MacroLike>>> rv = 
        algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, 
        new fn2<MM_3Cor1A_MEMOIR, AlgoContext, MacroLike>() {
      // The ax here is the one addToAggr supplies, not the outer parameter; the wrapper takes f, w
      // and b from it.
      public MM_3Cor1A_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        return new MM_3Cor1A_MEMOIR(algoRunner, ax, 
            ax.f, ax.w, ax.b,
            (MM_3Cor1A_ABSTRACT) m);
      }
    });
    // The macros travel back only through aggrs; the return value carries diagnostics alone.
    return rv.diag();
  }
}
