/*
 * Follows the same flow as A_MM_2R3Ws, with the same dependencies and port capability, but wraps
 * each dependency macro into an MM_2R3Ws_MEMOIR. The chosen algorithms are run one by one, their
 * macros are merged by latency into one aggregator map, and their diagnostics are combined into
 * the result.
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

public class A_MM_2R3Ws_MEMOIR extends AlgoBase<MM_2R3Ws_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2R3Ws_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R3Ws_MEMOIR() {}

  public A_MM_2R3Ws_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R3Ws_MEMOIR";
    final PortCapability pc = PortCapability.portCap("2R3Ws");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("2R3Ws_S79", "2R3Ws_S790");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R3Ws_MEMOIR>>> getMacros(AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_2R3Ws_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // A '+'-joined ax.a such as "2R3Ws_S79+2R3Ws_S790" names the algorithms to run directly; any
    // value without '+' gives a one-element list and falls back to the declared dependencies.
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    final List<String> allDepAlgos =
        (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos();

    for (final String algo : allDepAlgos) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      final HashMap<Latency, Aggregator<MM_2R3Ws_MEMOIR>> aggrs, AlgoContext ax) {

    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }

    // Each dependency runs on a context carrying its short name. Every macro it returns must be an
    // MM_2R3Ws_ABSTRACT, or the cast in the factory below throws a ClassCastException.
    final RV<HashMap<Latency, List<MacroLike>>> rv =
        algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(
        ax,
        aggrs,
        rv,
        new Utils.fn2<MM_2R3Ws_MEMOIR, AlgoContext, MacroLike>() {

          @Override
          public MM_2R3Ws_MEMOIR invoke(AlgoContext ax, MacroLike m) {
            return new MM_2R3Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b,
                (MM_2R3Ws_ABSTRACT) m);
          }
        });

    return rv.diag();
  }
}
