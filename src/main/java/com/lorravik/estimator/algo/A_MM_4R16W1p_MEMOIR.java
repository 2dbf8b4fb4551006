/*
 * Collects 4R16W1p macros from dependency algorithms and wraps each one as an MM_4R16W1p_MEMOIR.
 * getMacros chooses the algorithm names, and genMacrosForOneAlgo asks the AlgoRunner for an
 * instance of each and runs it on a context tied to that algorithm. Every wrapped macro is merged
 * into the same latency-keyed aggregator map, and each run's Diag is appended to one combined Diag
 * returned alongside the aggregated result.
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

public class A_MM_4R16W1p_MEMOIR extends AlgoBase<MM_4R16W1p_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4R16W1p_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R16W1p_MEMOIR() {
  }

  public A_MM_4R16W1p_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R16W1p_MEMOIR";
    PortCapability pc = PortCapability.portCap("4R16W1p");
    List<String> tags = null;
    // The dependency list holds only 4R16W1p_P502, which is what runs when the context does not
    // name algorithms explicitly.
    List<String> deps = Utils.arrList("4R16W1p_P502");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R16W1p_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4R16W1p_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // The names come from ax.a split on "+". Two or more names replace the dependency list and run
    // in the given order, while a single name leaves the declared dependencies in force.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo :
         specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_4R16W1p_MEMOIR>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // Results are requested on a context tied to the child's short name, and the wrapper casts
    // each macro to MM_4R16W1p_ABSTRACT, so a dependency must return macros of that type.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv,
              new Utils.fn2<MM_4R16W1p_MEMOIR, AlgoContext, MacroLike>() {
        @Override
        public MM_4R16W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
          return new MM_4R16W1p_MEMOIR(algoRunner,ax,ax.f,ax.w,ax.b,
                                       (MM_4R16W1p_ABSTRACT)m);
        }
      });
    return rv.diag();
  }
}
