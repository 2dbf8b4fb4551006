/*
 * Produces 1R6Wt results by running other algorithms and wrapping their macros. getMacros uses the
 * '+'-separated names in ax.a when there are more than one, otherwise the dependency list from
 * algoProps. For each algorithm, genMacrosForOneAlgo gets the instance from the runner and calls
 * it with the context retargeted to that algorithm. Every returned macro is wrapped as an MM_1R6Wt
 * and added to a shared aggregator, and the diags are gathered.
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

public class A_MM_1R6Wt extends AlgoBase<MM_1R6Wt> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6Wt.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R6Wt() { }
  public A_MM_1R6Wt(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R6Wt";
    PortCapability pc = PortCapability.portCap("1R6Wt");
    List<String> tags = null; 
    List<String> deps = Utils.arrList("1R6Wt_A664");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R6Wt>>> getMacros(AlgoContext ax) {

    HashMap<Latency, Aggregator<MM_1R6Wt>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Two or more names from ax.a are used as given. A single name falls back to every dependency
    // algorithm.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+"); 
    for(String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
                                   HashMap<Latency, Aggregator<MM_1R6Wt>> aggrs,
                                   AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The context is reassigned to the dependency's short name before that algorithm generates its
    // macros.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each macro is cast to MM_1R6Wt_ABSTRACT, so a dependency returning another macro type throws
    // ClassCastException.
    addToAggr(ax, aggrs, rv, new fn2<MM_1R6Wt, AlgoContext, MacroLike>() {
        @Override
        public MM_1R6Wt invoke(AlgoContext ax, MacroLike m) {
          return new MM_1R6Wt(algoRunner, ax, ax.f, ax.w, ax.b,
                                      (MM_1R6Wt_ABSTRACT) m);
        }
      });
    return rv.diag();
  }
}
