/*
 * Gathers macros from several 8Cor1A algorithms into one latency-keyed result, wrapping each
 * sub-algorithm macro as an MM_8Cor1A_MEMOIR. Each chosen algorithm is run in turn, its macros are
 * added to a shared aggregator, and its diagnostics are merged into one result.
 */
package com.lorravik.estimator.algo;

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

/**
 * Collects the macros of the 8Cor1A algorithms named in the context, or of all
 * dependent algorithms otherwise.
 */
public class A_MM_8Cor1A_MEMOIR extends AlgoBase<MM_8Cor1A_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_8Cor1A_MEMOIR.class);
  
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_8Cor1A_MEMOIR() {
  }

  public A_MM_8Cor1A_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_8Cor1A_MEMOIR";
    PortCapability pc = PortCapability.portCap("8Cor1A");
    List<String> tags = null;
    List<String> deps = Utils.arrList("8Cor1A_C80","8Cor1A_C82");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency,List<MM_8Cor1A_MEMOIR>>> getMacros(AlgoContext ax) {
    final HashMap<Latency,Aggregator<MM_8Cor1A_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // The algorithm name is split on '+'. For example, "X+Y" runs only X and Y, while a single
    // name falls back to every dependent algorithm.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) { 
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs,diag);
  }
  
  private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency,Aggregator<MM_8Cor1A_MEMOIR>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The sub-algorithm receives the context re-associated with its own short name. Its diag is
    // returned so the caller can merge it.
    RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv,    
      new fn2<MM_8Cor1A_MEMOIR,AlgoContext,MacroLike>() { @Override public MM_8Cor1A_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Every macro is cast to MM_8Cor1A_ABSTRACT, so each dependent algorithm must produce
        // macros of that type.
        return new MM_8Cor1A_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_8Cor1A_ABSTRACT)m);
      }});
    return rv.diag();
  }
  
  
}
