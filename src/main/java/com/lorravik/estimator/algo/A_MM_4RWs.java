/*
 * Builds MM_4RWs macros by running sub-algorithms and wrapping each of their macros. The context's
 * algorithm name is split on '+'; when that yields more than one name only those algorithms run,
 * otherwise every dependency algorithm runs. Each one receives the context bound to its short
 * name. Its macros are wrapped as MM_4RWs and added to one per-latency aggregator, and its
 * diagnostics are collected into the returned RV.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.fn2;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_4RWs extends AlgoBase<MM_4RWs> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4RWs.class);
  private static final boolean debug = L.isDebugEnabled();
  
  public A_MM_4RWs() {}
  
  public A_MM_4RWs(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override protected AlgoProps algoProps() {
    String               name = "A_MM_4RWs";
    PortCapability         pc = portCap("4RWs");
    List<String>         tags = null;
    // The default set of sub-algorithms, run when the request does not name several.
    List<String>         deps = arrList("4RWs_S160", "4RWs_S1600");
    List<TypeProps> typeProps = null;
    return new AlgoProps(name, pc, false, tags, deps, typeProps);
  }
  
  public RV<HashMap<Latency, List<MM_4RWs>>>
  getMacros(AlgoContext ax) {
    
    HashMap<Latency, Aggregator<MM_4RWs>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    
    List<String>
    specificAlgos = splitIntoStringList(ax.a, "\\+");
    // A single name, even one with no '+', falls back to every dependency; a name such as "X+Y"
    // runs only X and Y.
    for (String algo : (specificAlgos.size() > 1? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }
  
  private Diag
  genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_4RWs>> aggrs, AlgoContext ax) {
    
    AlgoProps
    algoProps = getAlgoProps(algo);
    @SuppressWarnings("unchecked")
    AlgoBase<MacroLike>
    algoObj = algoRunner.getAlgoInstance(algo);
    
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    
    RV<HashMap<Latency, List<MacroLike>>>
    rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    
    // All algorithms add into the same aggrs map, so results for one latency are combined across
    // them.
    addToAggr(ax, aggrs, rv,
              new fn2<MM_4RWs, AlgoContext, MacroLike>() {
      public MM_4RWs invoke(AlgoContext ax, MacroLike m) {
        // Each sub-algorithm macro must be an MM_4RWs_ABSTRACT for this cast to succeed.
        return new MM_4RWs(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4RWs_ABSTRACT)m);
      }});
    
    return rv.diag();
  }
  
}
