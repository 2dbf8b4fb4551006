/*
 * Gathers macros from other algorithms and rewraps them as MM_1R2W1p. getMacros picks which
 * algorithms to run, and genMacrosForOneAlgo runs each one through algoRunner. Each result is
 * converted into MM_1R2W1p objects and added to a shared map of latency to Aggregator. The merged
 * map and the combined Diag messages are turned into the result by aggrsToRes.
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

public class A_MM_1R2W1p extends AlgoBase<MM_1R2W1p> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R2W1p.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R2W1p() {
  }

  public A_MM_1R2W1p(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name                = "A_MM_1R2W1p";
    PortCapability pc          = PortCapability.portCap("1R2W1p");
    List<String> tags          = null;
    List<String> deps          = arrList("1R2W1p_P601", "1R2W1p_P90");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R2W1p>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R2W1p>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Splitting ax.a on "+" gives more than one name only when several algorithms are named, for
    // example "1R2W1p_P601+1R2W1p_P90" runs exactly those two. A single name or an empty string
    // gives at most one entry, so the dependency algorithms from algoProps() are run instead.
    for(String algo : specificAlgos.size()>1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R2W1p>> aggrs, AlgoContext ax) {
    AlgoProps           algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj   = algoRunner.getAlgoInstance(algo);
    
    if(debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
    // The child algorithm gets a context tied to its own short name, not the caller's context
    // unchanged.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    
    addToAggr(ax, aggrs, rv, new fn2<MM_1R2W1p, AlgoContext, MacroLike>() {
      @Override
      public MM_1R2W1p invoke(AlgoContext ax, MacroLike m) {
        // Each macro from a dependency is cast to MM_1R2W1p_ABSTRACT, so any other MacroLike type
        // throws ClassCastException here.
        return new MM_1R2W1p(algoRunner, ax,
            ax.f, ax.w, ax.b,
            (MM_1R2W1p_ABSTRACT)m);
      }
    });
    return rv.diag();
  }

}
