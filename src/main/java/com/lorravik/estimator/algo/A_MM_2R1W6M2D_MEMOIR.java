/*
 * Collects MM_2R1W6M2D_MEMOIR macros by running one or more other algorithms on the same context
 * and wrapping each macro they return. All runs feed a single latency-keyed aggregator map, and
 * their diagnostics are concatenated, so the result mixes macros from every algorithm run.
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

public class A_MM_2R1W6M2D_MEMOIR extends AlgoBase<MM_2R1W6M2D_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W6M2D_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();
  
  public A_MM_2R1W6M2D_MEMOIR() { }
  
  public A_MM_2R1W6M2D_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R1W6M2D_MEMOIR";
    PortCapability pc = PortCapability.portCap("2R1W6M2D");
    List<String> tags = null;
    List<String> deps = Utils.arrList("2R1W6M2D_M63");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }
  
  @Override
  public RV<HashMap<Latency, List<MM_2R1W6M2D_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2R1W6M2D_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    // A '+'-separated ax.a names the algorithms to run, so "X+Y" runs X and then Y; a single name,
    // or no name, falls back to the declared dependencies, here 2R1W6M2D_M63.
    List<String> specificAlgos = 
      Utils.splitIntoStringList(ax.a, "\\+");
    specificAlgos = (specificAlgos.size() > 1)? 
      specificAlgos : this.algoProps().getAllDepAlgos();
    for(String algo : specificAlgos) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(final String algo, 
      HashMap<Latency, Aggregator<MM_2R1W6M2D_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
    
    if(debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    
    // The dependent algorithm is queried with the context re-associated to its short name, and
    // each macro it returns is wrapped; the cast requires every macro to be an
    // MM_2R1W6M2D_ABSTRACT, or a ClassCastException is thrown.
    RV<HashMap<Latency, List<MacroLike>>> rv = 
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R1W6M2D_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_2R1W6M2D_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        return new MM_2R1W6M2D_MEMOIR(A_MM_2R1W6M2D_MEMOIR.this.algoRunner, ax, ax.f, ax.w, ax.b, 
          (MM_2R1W6M2D_ABSTRACT)m);
      }
    });
    return rv.diag();
  }
}
