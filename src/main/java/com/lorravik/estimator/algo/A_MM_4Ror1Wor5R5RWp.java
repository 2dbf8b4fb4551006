/*
 * Produces MM_4Ror1Wor5R5RWp macros by delegating to other algorithms and wrapping each macro they
 * return. With no explicit list in the context, the only delegate is the single dependency
 * 4Ror1Wor5R5RWp_A943. Results from every delegate share one per-latency aggregator, and their
 * diagnostics are combined in the returned RV.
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

public class A_MM_4Ror1Wor5R5RWp extends AlgoBase<MM_4Ror1Wor5R5RWp> {

  private static final Logger LOG = LoggerFactory.getLogger(A_MM_4Ror1Wor5R5RWp.class);
  private static final boolean debug = LOG.isDebugEnabled();

  public A_MM_4Ror1Wor5R5RWp() {
  }

  public A_MM_4Ror1Wor5R5RWp(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4Ror1Wor5R5RWp";
    PortCapability pc = PortCapability.portCap("4Ror1Wor5R5RWp");
    List<String> tags = null;
    List<String> deps = Utils.arrList(new String[] { "4Ror1Wor5R5RWp_A943" });
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4Ror1Wor5R5RWp>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4Ror1Wor5R5RWp>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Splitting ax.a on '+' must give at least two names for an explicit list to be used. One
    // name, such as the plain algorithm name, runs the dependency list from algoProps instead.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(
      String algo, final HashMap<Latency, Aggregator<MM_4Ror1Wor5R5RWp>> aggrs,
      final AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      LOG.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    RV<HashMap<Latency, List<MacroLike>>> rv =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4Ror1Wor5R5RWp, AlgoContext, MacroLike>() {
      // Each returned macro is cast to MM_4Ror1Wor5R5RWp_ABSTRACT before wrapping, so a delegate
      // returning another type fails the cast.
      public MM_4Ror1Wor5R5RWp invoke(AlgoContext ax, MacroLike m) {
        return new MM_4Ror1Wor5R5RWp(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_4Ror1Wor5R5RWp_ABSTRACT) m);
      }
    });
    return rv.diag();
  }
}
