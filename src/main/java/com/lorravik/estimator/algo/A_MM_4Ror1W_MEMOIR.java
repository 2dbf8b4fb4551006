/*
 * Produces MM_4Ror1W_MEMOIR macros by running other algorithms and wrapping every macro they
 * return. getMacros chooses which algorithms to run, and genMacrosForOneAlgo calls each one and
 * merges its wrapped results into a shared per-latency aggregator. Diagnostics from each delegate
 * are collected into the returned RV.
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

public class A_MM_4Ror1W_MEMOIR extends AlgoBase<MM_4Ror1W_MEMOIR> {
  private static final Logger LOG = LoggerFactory.getLogger(A_MM_4Ror1W_MEMOIR.class);
  private static final boolean debug = LOG.isDebugEnabled();
    
  public A_MM_4Ror1W_MEMOIR() {
  }

  public A_MM_4Ror1W_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4Ror1W_MEMOIR";
    PortCapability pc = PortCapability.portCap("4Ror1W");
    List<String> tags = null;
    List<String> deps = Utils.arrList(new String[] { "4Ror1W_A194", "4Ror1W_A195", "4Ror1W_A294", "4Ror1W_A94" });
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4Ror1W_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4Ror1W_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // If ax.a names more than one algorithm joined by '+', only those are run. For example,
    // "4Ror1W_A94+4Ror1W_A194" runs just those two. A single name falls back to every dependency
    // that algoProps reports.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(
      String algo, final HashMap<Latency, Aggregator<MM_4Ror1W_MEMOIR>> aggrs,
      final AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      LOG.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    RV<HashMap<Latency, List<MacroLike>>> rv =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4Ror1W_MEMOIR, AlgoContext, MacroLike>() {
      // Each delegate macro is cast to MM_4Ror1W_ABSTRACT, so every delegate must return that type
      // or the cast fails.
      public MM_4Ror1W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        return new MM_4Ror1W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_4Ror1W_ABSTRACT) m);
      }
    });
    return rv.diag();
  }
}
