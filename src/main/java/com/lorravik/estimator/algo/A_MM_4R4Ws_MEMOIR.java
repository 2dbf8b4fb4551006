/*
 * Gathers macros from several other algorithms into one result keyed by latency, wrapping each
 * macro in an MM_4R4Ws_MEMOIR. getMacros chooses which algorithms to run. It runs each through
 * genMacrosForOneAlgo, which all write into one shared aggregator map, and merges every run's
 * diagnostics. aggrsToRes then turns that map and the merged diag into the returned value.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.fn2;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;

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

public class A_MM_4R4Ws_MEMOIR extends AlgoBase<MM_4R4Ws_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R4Ws_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();
  
  public A_MM_4R4Ws_MEMOIR() {}
  public A_MM_4R4Ws_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  protected AlgoProps algoProps() {
    String name = "A_MM_4R4Ws_MEMOIR";
    PortCapability pc = PortCapability.portCap("4R4Ws");
    List<String> tags = null;
    List<String> deps = arrList("4R4Ws_S97", "4R4Ws_S970");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }
  
  

  public RV<HashMap<Latency, List<MM_4R4Ws_MEMOIR>>> getMacros(final AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_4R4Ws_MEMOIR>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // The algorithm string is split on "+", so "X+Y" yields two names, which are run as given.
    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    
    // A string that yields only one name falls back to the list from getAllDepAlgos.
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_4R4Ws_MEMOIR>> aggrs, AlgoContext ax) {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The context is re-associated with the dependency's short name before that algorithm is asked
    // for its macros.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new fn2<MM_4R4Ws_MEMOIR, AlgoContext, MacroLike>() {
      public MM_4R4Ws_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Each produced macro is cast to MM_4R4Ws_ABSTRACT, so a dependency returning any other
        // MacroLike type fails here with ClassCastException.
        return new MM_4R4Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4R4Ws_ABSTRACT) m);
      }
    });
    
    return rv.diag();
  }
  
}
