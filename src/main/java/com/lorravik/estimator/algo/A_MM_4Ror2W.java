/*
 * Collects 4Ror2W macros from its dependency algorithms, or from the '+'-separated names in ax.a,
 * and rewraps each one as an MM_4Ror2W. getMacros loops over the chosen names, and
 * genMacrosForOneAlgo runs one algorithm and merges its macros into the shared latency-keyed
 * aggregators. The merged aggregators and all diagnostics are returned together.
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

public class A_MM_4Ror2W extends AlgoBase<MM_4Ror2W> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2W.class);
  private static final boolean debug = L.isDebugEnabled();
  


  
  public A_MM_4Ror2W() { }
  public A_MM_4Ror2W(AlgoRunner algoRunner) {
    super(algoRunner);
    
  }
  
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_4Ror2W";
    PortCapability pc = PortCapability.portCap("4Ror2W");
    List<String> tags = null;
    List<String> deps = Utils.arrList("4Ror2W_BASE1", "4Ror2W_dp_XR");
    
    return new AlgoProps(name, pc, false, tags, deps, null);
  }


  @Override public RV<HashMap<Latency, 
                              List<MM_4Ror2W>>> 
                   getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4Ror2W>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // A name list of length one, such as a plain "A_MM_4Ror2W", is not treated as a selection. In
    // that case both dependencies, 4Ror2W_BASE1 and 4Ror2W_dp_XR, run in order.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    List<String> algos = (specificAlgos.size() > 1) ? specificAlgos : 
      algoProps().getAllDepAlgos();
    for (String algo: algos) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, 
                                   HashMap<Latency, Aggregator<MM_4Ror2W>> aggrs, 
                                   AlgoContext ax) {
    
    // The dependency is run with a context re-associated to its own short name, and its
    // diagnostics are returned for the caller to accumulate.
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    
    if (debug) L.debug("**************************** Starting algo " + 
                       algoProps.getShortName());
    
    RV<HashMap<Latency, List<MacroLike>>> rv = 
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    
    // Wrapping casts each macro to MM_4Ror2W_ABSTRACT, so every selected algorithm must produce
    // that type or the cast throws ClassCastException.
    addToAggr(ax, aggrs, rv, 
        new Utils.fn2<MM_4Ror2W, AlgoContext, MacroLike>() {
      @Override public MM_4Ror2W invoke(AlgoContext ax, 
                                                     MacroLike m) {
        return new MM_4Ror2W(algoRunner, ax, ax.f, ax.w, ax.b, 
                                  (MM_4Ror2W_ABSTRACT) m);
      }
    });
    
    return rv.diag();
  }

}
