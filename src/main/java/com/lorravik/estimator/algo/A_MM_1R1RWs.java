/*
 * Merges the macros of several 1R1RWs algorithms into one latency-keyed result, each macro wrapped
 * as an MM_1R1RWs. getMacros selects the algorithms from the context's algorithm string.
 * genMacrosForOneAlgo runs each one against a context re-associated with its short name, adding
 * macros to a shared aggregator map and returning its diagnostics.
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

public class A_MM_1R1RWs extends AlgoBase<MM_1R1RWs> {

  private static final Logger L     = LoggerFactory.getLogger(A_MM_1R1RWs.class);

  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R1RWs() {
    super();
  }

  public A_MM_1R1RWs(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R1RWs";
    // Unlike the 1R1RW combiners, this one is registered for the 1R1RWs port capability.
    final PortCapability pc = PortCapability.portCap("1R1RWs");
    final List<String> tags = null;
    final List<String> deps = Utils.<String> arrList(
        "1R1RWs_S100",
        "1R1RWs_S1000"
        );
    return new AlgoProps(name, pc, false, tags, deps, null /* typeProps */);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1RWs>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R1RWs>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Two or more names joined by '+', e.g. "1R1RWs_S100+1R1RWs_S1000", run only those; a single
    // name falls back to the dependency algorithms from algoProps.
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo,
      HashMap<Latency, Aggregator<MM_1R1RWs>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    @SuppressWarnings("unchecked")
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());

    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(
        ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1RWs, AlgoContext, MacroLike>() {
      @Override
      public MM_1R1RWs invoke(AlgoContext ax, MacroLike m) {
        // Sub-algorithm macros must be MM_1R1RWs_ABSTRACT for this cast to succeed; frequency,
        // words and bits are taken from the context passed in.
        return new MM_1R1RWs(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1RWs_ABSTRACT) m);
      }
    });
    // Only the diagnostics return; the wrapped macros were added to the caller's map above.
    return rv.diag();
  }

}
