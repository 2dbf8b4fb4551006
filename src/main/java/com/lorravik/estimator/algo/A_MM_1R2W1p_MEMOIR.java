/*
 * Builds MM_1R2W1p_MEMOIR macros by running the same two dependency algorithms as the plain
 * variant and wrapping what they return. Algorithm names come from the "+"-separated ax.a when it
 * names more than one, and otherwise from the dependency list. Every child run adds to one shared
 * latency-to-Aggregator map. The Diag messages from all runs are added to one Diag, which
 * aggrsToRes returns together with the aggregated macros.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;

import com.lorravik.common.util.Utils;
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

public class A_MM_1R2W1p_MEMOIR extends AlgoBase<MM_1R2W1p_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R2W1p_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R2W1p_MEMOIR() {
  }

  public A_MM_1R2W1p_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name                = "A_MM_1R2W1p_MEMOIR";
    PortCapability pc          = PortCapability.portCap("1R2W1p");
    List<String> tags          = null;
    List<String> deps          = arrList("1R2W1p_P601", "1R2W1p_P90");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R2W1p_MEMOIR>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R2W1p_MEMOIR>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // When ax.a holds fewer than two "+"-separated names, the declared dependencies are used.
    // Messages from every child run are collected in diag, so a child that yields nothing still
    // reports why.
    for(String algo : specificAlgos.size()>1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R2W1p_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps           algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj   = algoRunner.getAlgoInstance(algo);
    
    if(debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
    // assocAlgo binds the child's short name into the context it runs with.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    
    addToAggr(ax, aggrs, rv, new fn2<MM_1R2W1p_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_1R2W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Frequency, words and bits are taken from the caller's context ax, and the child macro is
        // cast to MM_1R2W1p_ABSTRACT.
        return new MM_1R2W1p_MEMOIR(algoRunner, ax,
            ax.f, ax.w, ax.b,
            (MM_1R2W1p_ABSTRACT)m);
      }
    });
    return rv.diag();
  }

}
