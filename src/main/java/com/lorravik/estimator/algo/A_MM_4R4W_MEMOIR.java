/*
 * Gathers 4R4W macros from several other algorithms, wraps each in an MM_4R4W_MEMOIR and keeps
 * them in one latency-keyed aggregator map. getMacros picks which algorithms to run.
 * genMacrosForOneAlgo then runs each one in turn against that shared map and returns its
 * diagnostics, which getMacros merges.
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
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_4R4W_MEMOIR extends AlgoBase<MM_4R4W_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4R4W_MEMOIR.class);

  /**
   * Read once when the class loads.
   */
  private static final boolean debug = L.isDebugEnabled();
  
  public A_MM_4R4W_MEMOIR() {}

  public A_MM_4R4W_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  
  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R4W_MEMOIR";
    PortCapability pc  = PortCapability.portCap("4R4W");
    List<String> tags = null;
    // Names of the algorithms to run when the context does not name specific ones.
    List<String> deps = Utils.arrList("4R4W_A198", "4R4W_A97", "4R4W_A98", "4R4W_A99");
    List<TypeProps> typeProps = null;
    return new AlgoProps(name, pc, false, tags, deps, typeProps);
  }
  
  @Override
  public RV<HashMap<Latency,List<MM_4R4W_MEMOIR>>> getMacros(AlgoContext ax) {

    final HashMap<Latency,Aggregator<MM_4R4W_MEMOIR>> aggrs = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // If algorithm name contains "+", then generate macros for only those algorithms
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    
    // A context name such as 4R4W_A97+4R4W_A99 splits into two names, so only those two run. A
    // name without a plus splits into one entry, so every dependency from algoProps runs instead.
    for (final String algo : ((specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    
    return aggrsToRes(aggrs, diag);
  }
  
  private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency,Aggregator<MM_4R4W_MEMOIR>> aggrs, final AlgoContext ax) {
    
    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The context is re-associated with the dependency's short name before that algorithm's
    // getMacros is called.
    RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    
    // Each returned macro is cast to MM_4R4W_ABSTRACT before wrapping, so a dependency that yields
    // any other macro type fails with a ClassCastException.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4R4W_MEMOIR, AlgoContext, MacroLike>() {
      public MM_4R4W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        return new MM_4R4W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4R4W_ABSTRACT)m);
      }
    });

    // Only this dependency's diag is returned; getMacros adds each one to its combined diag.
    return rv.diag();
  }
}
