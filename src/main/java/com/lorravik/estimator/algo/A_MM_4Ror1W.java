/*
 * Gathers MM_4Ror1W macros by running other algorithms. These are either the ones named in the
 * context, joined by '+', or the dependency algorithms. Each algorithm's macros are wrapped as
 * MM_4Ror1W and merged into a single latency-keyed aggregator map. The diagnostics of every run
 * are added together and returned with the merged result.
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

/**
 * Collects the macros of the 4Ror1W sub-algorithms listed as dependencies,
 * or of the ones named explicitly in the algorithm context.
 */
public class A_MM_4Ror1W extends AlgoBase<MM_4Ror1W> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror1W.class);
  private final static boolean debug = L.isDebugEnabled();

  public A_MM_4Ror1W() { super(); }

  public A_MM_4Ror1W(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String         name = "A_MM_4Ror1W";
    final PortCapability pc   = PortCapability.portCap("4Ror1W");
    final List<String>   tags = null;
    final List<String>   deps = Utils.arrList(
        "4Ror1W_A194",
        "4Ror1W_A195",
        "4Ror1W_A294",
        "4Ror1W_A94",
        "4Ror1W_B70",
        "4Ror1W_BASE2");

    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4Ror1W>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4Ror1W>> aggrs = Utils.<Latency, Aggregator<MM_4Ror1W>> newHashMap();
    final Diag diag = Diag.<MM_4Ror1W>NEW_EMPTY();

    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // An explicit list is used only when ax.a splits into more than one name: "X+Y" runs X and Y,
    // while a single name runs the dependency algorithms from algoProps.
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(this.genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(
      String algo,
      HashMap<Latency, Aggregator<MM_4Ror1W>> aggrs,
      AlgoContext ax) {

    // The properties supply the short name, which tags both the debug message and the context
    // passed on to the algorithm.
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

    // assocAlgo gives the algorithm a context carrying its own short name, not this one's.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv,
        new Utils.fn2<MM_4Ror1W, AlgoContext, MacroLike>() {
          public MM_4Ror1W invoke(AlgoContext ax, MacroLike m) {
            // Each macro from the algorithm is cast to MM_4Ror1W_ABSTRACT, so a macro of any other
            // type makes this throw ClassCastException.
            return new MM_4Ror1W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4Ror1W_ABSTRACT)m);
          }
        });
    // Only the algorithm's own diagnostics are returned; the caller adds them to the shared Diag.
    return rv.diag();
  }
}
