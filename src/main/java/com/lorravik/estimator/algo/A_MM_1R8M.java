/*
 * Produces 1R8M macros by running other algorithms, by default the two dependencies 1R8M_M80 and
 * 1R8M_M81, and wrapping each macro in an MM_1R8M. The algorithm names come from ax.a when it
 * holds two or more '+'-separated names. Every algorithm runs with a context re-associated to its
 * short name. Its macros are folded into one shared aggregator map, and all diags are combined
 * into the result.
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

public class A_MM_1R8M extends AlgoBase<MM_1R8M> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R8M.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R8M() {
    super();
  }

  public A_MM_1R8M(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R8M";
    PortCapability pc = PortCapability.portCap("1R8M");
    List<String> tags = null;
    List<String> deps = Utils.arrList(new String[]{"1R8M_M80", "1R8M_M81"});
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R8M>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R8M>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // "X+Y" selects exactly X and Y; a single name yields one entry, so the dependency list is
    // used instead.
    for (String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R8M>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each returned macro must be an MM_1R8M_ABSTRACT, or the cast in the wrapper throws
    // ClassCastException.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R8M, AlgoContext, MacroLike>() {
          public MM_1R8M invoke(AlgoContext ax, MacroLike m) {
            return new MM_1R8M(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R8M_ABSTRACT) m);
          }
        });
    // The macros are already in aggrs, so only the diagnostics are returned.
    return rv.diag();
  }
}
