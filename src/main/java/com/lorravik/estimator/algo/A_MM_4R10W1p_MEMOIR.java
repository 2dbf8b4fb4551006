/*
 * Builds the 4R10W1p macro list by running other algorithms and wrapping what they return.
 * getMacros picks the algorithm names to run, and genMacrosForOneAlgo runs each one through the
 * AlgoRunner. Every macro a run returns is wrapped in an MM_4R10W1p_MEMOIR and merged into one
 * latency-keyed aggregator map that is shared across the loop. Each run's diagnostics are appended
 * to a single Diag, which is returned with the result.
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

public class A_MM_4R10W1p_MEMOIR extends AlgoBase<MM_4R10W1p_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4R10W1p_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R10W1p_MEMOIR() {
  }

  public A_MM_4R10W1p_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R10W1p_MEMOIR";
    PortCapability pc = PortCapability.portCap("4R10W1p");
    List<String> tags = null;
    List<String> deps = Utils.arrList("4R10W1p_P505");
    // Declares 4R10W1p_P505 as the one dependency, so it is the algorithm that runs when the
    // context names no explicit list.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R10W1p_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4R10W1p_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // A context algorithm string such as "X+Y" splits into two names, and both run in order into
    // the same aggregators; a string that yields one name or none falls back to the declared
    // dependencies.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo :
         specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_4R10W1p_MEMOIR>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The child runs on a context tied to its own short name, and each macro it returns is cast to
    // MM_4R10W1p_ABSTRACT when wrapped, so every dependency run here must produce that type.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv,
              new Utils.fn2<MM_4R10W1p_MEMOIR, AlgoContext, MacroLike>() {
        @Override
        public MM_4R10W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
          return new MM_4R10W1p_MEMOIR(algoRunner,ax,ax.f,ax.w,ax.b,
                                       (MM_4R10W1p_ABSTRACT)m);
        }
      });
    return rv.diag();
  }
}
