/*
 * Builds 3R1RW macros by running other registered algorithms and wrapping each macro they return
 * as an MM_3R1RW, merging everything into one latency-keyed set. getMacros picks which algorithms
 * to run, and each run's macros and diagnostics are folded into the shared aggregators.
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

public class A_MM_3R1RW extends AlgoBase<MM_3R1RW> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R1RW.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_3R1RW() { super(); }
  public A_MM_3R1RW(AlgoRunner algoRunner) { super(algoRunner); }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_3R1RW";
    PortCapability pc = PortCapability.portCap("3R1RW");
    List<String> tags = null;
    List<String> deps = Utils.arrList("3R1RW_XR");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override public RV<HashMap<Latency, List<MM_3R1RW>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_3R1RW>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // An algorithm field with more than one '+'-separated name selects exactly those algorithms; a
    // single name, e.g. "A_MM_3R1RW", falls back to every dependency algorithm from algoProps.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()))
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo, HashMap<Latency, Aggregator<MM_3R1RW>> aggrs, AlgoContext ax) {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

    // The context is re-associated with the dependency's short name before its getMacros runs;
    // every returned macro must be an MM_3R1RW_ABSTRACT, or the cast in the wrapper throws
    // ClassCastException.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_3R1RW, AlgoContext, MacroLike>() { @Override
    public MM_3R1RW invoke(AlgoContext ax, MacroLike m) {
      return new MM_3R1RW(algoRunner, ax, ax.f, ax.w, ax.b, (MM_3R1RW_ABSTRACT)m);
    }});
    return rv.diag();
  }

}
