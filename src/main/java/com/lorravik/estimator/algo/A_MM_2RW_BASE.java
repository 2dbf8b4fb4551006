/*
 * Gathers macros from several dependency algorithms and wraps each one as an MM_2RW_BASE in one
 * shared aggregation. getMacros picks which algorithms to run, and genMacrosForOneAlgo runs each
 * one and folds its results in. The combined diagnostics travel back with the aggregated result.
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
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.PortCapability.portCap;

public class A_MM_2RW_BASE extends AlgoBase<MM_2RW_BASE> {
  private static final Logger L=LoggerFactory.getLogger(A_MM_2RW_BASE.class);
  private static final boolean debug = L.isDebugEnabled();
  
  public A_MM_2RW_BASE() { super(); }
  public A_MM_2RW_BASE(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2RW_BASE";
    PortCapability pc = portCap("2RW");
    List<String> tags = null;
    List<String> deps = arrList("2RW_B40", "2RW_B740", "2RW_LIB");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }
  
  @Override public RV<HashMap<Latency,List<MM_2RW_BASE>>> getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_2RW_BASE>> aggrs = newHashMap();
    Diag diag = NEW_EMPTY();
    // ax.a is split on '+'. "X+Y" runs only X and Y, while a single name yields one element and
    // falls back to every dependency algorithm listed by algoProps.
    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency,Aggregator<MM_2RW_BASE>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
    // Each dependency is queried with the context re-associated to its own short name.
    RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new fn2<MM_2RW_BASE,AlgoContext,MacroLike>() {
        @Override public MM_2RW_BASE invoke(AlgoContext ax, MacroLike m) { 
          // Each macro a dependency returns must be an MM_2RW_ABSTRACT, or this cast throws
          // ClassCastException. The wrapper takes f, w and b from the context that addToAggr
          // passes in.
          return new MM_2RW_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2RW_ABSTRACT)m); 
        } 
      });
    return rv.diag();
  }
}
