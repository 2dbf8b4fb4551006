/*
 * Combines the macros of several other 1R1RW algorithms into one latency-keyed result, wrapping
 * each returned macro as an MM_1R1RW_BASE. getMacros picks which algorithms to run from the
 * context's algorithm string. It calls genMacrosForOneAlgo for each and accumulates every result
 * and diagnostic into one shared aggregator map.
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

public class A_MM_1R1RW_BASE extends AlgoBase<MM_1R1RW_BASE> {

  private static final Logger L     = LoggerFactory.getLogger(A_MM_1R1RW_BASE.class);

  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R1RW_BASE() {
    super();
  }

  public A_MM_1R1RW_BASE(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R1RW_BASE";
    final PortCapability pc = PortCapability.portCap("1R1RW");
    final List<String> tags = null;
    final List<String> deps = Utils.<String> arrList(
        "1R1RW_B35",
        "1R1RW_B36",
        "1R1RW_B37"
    );
    return new AlgoProps(name, pc, false, tags, deps, null /* typeProps */);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1RW_BASE>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R1RW_BASE>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Two or more '+'-joined names, such as "1R1RW_B35+1R1RW_B36", run exactly those; a single
    // name falls back to the dependency algorithms from algoProps.
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo,
      HashMap<Latency, Aggregator<MM_1R1RW_BASE>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    @SuppressWarnings("unchecked")
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());

    // The context is re-associated with the sub-algorithm's short name before the call.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(
        ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1RW_BASE, AlgoContext, MacroLike>() {
      @Override
      public MM_1R1RW_BASE invoke(AlgoContext ax, MacroLike m) {
        // Each returned macro must be an MM_1R1RW_ABSTRACT or the cast throws; frequency, words
        // and bits come from the context passed to this function.
        return new MM_1R1RW_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1RW_ABSTRACT) m);
      }
    });
    // Only diagnostics are returned, since the macros have already gone into the caller's
    // aggregator map.
    return rv.diag();
  }

}
