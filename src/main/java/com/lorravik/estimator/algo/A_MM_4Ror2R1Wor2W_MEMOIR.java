/*
 * Gathers 4Ror2R1Wor2W macros produced by other algorithms and rewraps each one as an
 * MM_4Ror2R1Wor2W_MEMOIR. getMacros chooses the algorithm names, and genMacrosForOneAlgo runs each
 * one against a context tied to that algorithm's short name. Every result is folded into one
 * shared latency-keyed aggregator map, which is converted to lists at the end, with all
 * diagnostics collected alongside.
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

public class A_MM_4Ror2R1Wor2W_MEMOIR extends AlgoBase<MM_4Ror2R1Wor2W_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2R1Wor2W_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();
  


  
  public A_MM_4Ror2R1Wor2W_MEMOIR() { }
  public A_MM_4Ror2R1Wor2W_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
    
  }
  
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_4Ror2R1Wor2W_MEMOIR";
    PortCapability pc = PortCapability.portCap("4Ror2R1Wor2W");
    List<String> tags = null;
    List<String> deps = Utils.arrList("4Ror2R1Wor2W_A1000");
    
    return new AlgoProps(name, pc, false, tags, deps, null);
  }


  @Override public RV<HashMap<Latency, 
                              List<MM_4Ror2R1Wor2W_MEMOIR>>>
  getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4Ror2R1Wor2W_MEMOIR>> aggrs = 
        Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // ax.a is split on '+'. "X+Y" runs X and Y, while a single name such as "X" gives a
    // one-element list and falls back to the list from algoProps().getAllDepAlgos().
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    List<String> algos = (specificAlgos.size() > 1) ? specificAlgos : 
      algoProps().getAllDepAlgos();
    for (String algo: algos) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, 
                                   HashMap<Latency, Aggregator<MM_4Ror2R1Wor2W_MEMOIR>> aggrs, 
                                   AlgoContext ax) {
    
    // Props are looked up statically by name while the instance comes from the runner; the short
    // name from the props selects the context passed to that algorithm.
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    
    if (debug) L.debug("**************************** Starting algo " + 
                       algoProps.getShortName());
    
    RV<HashMap<Latency, List<MacroLike>>> rv = 
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    
    // Each returned macro is cast to MM_4Ror2R1Wor2W_ABSTRACT before wrapping, so a dependency
    // returning another macro type fails here with ClassCastException. The ax handed to invoke
    // supplies f, w and b.
    addToAggr(ax, aggrs, rv, 
        new Utils.fn2<MM_4Ror2R1Wor2W_MEMOIR, AlgoContext, MacroLike>() {
      @Override public MM_4Ror2R1Wor2W_MEMOIR invoke(AlgoContext ax, 
                                                     MacroLike m) {
        return new MM_4Ror2R1Wor2W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, 
                                  (MM_4Ror2R1Wor2W_ABSTRACT) m);
      }
    });
    
    return rv.diag();
  }

}
