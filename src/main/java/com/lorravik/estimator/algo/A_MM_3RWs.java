/*
 * Builds MM_3RWs macros by running other algorithms and wrapping each macro they return, merging
 * everything into one latency-keyed result. getMacros picks which algorithms to run, and
 * genMacrosForOneAlgo runs one of them. It adds that algorithm's wrapped macros to the shared
 * aggregator map and returns its diag for the caller to collect.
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

public class A_MM_3RWs extends AlgoBase<MM_3RWs> {
  private static final Logger LOG = LoggerFactory.getLogger(A_MM_3RWs.class);
  private static final boolean debug = LOG.isDebugEnabled();

  //the "clazz" constructor
  public A_MM_3RWs() {
    super();
  }

  //the "algoRunner" constructor
  public A_MM_3RWs(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3RWs";
    PortCapability pc = PortCapability.portCap("3RWs");
    List<String> tags = null;
    List<String> deps = Utils.arrList(new String[]{"3RWs_S150", "3RWs_S1500"});
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3RWs>>> getMacros(final AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_3RWs>> aggrs =
        Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // If ax.a names more than one algorithm joined by '+', e.g. "X+Y", only those run; a single
    // name falls back to every dependency algorithm from algoProps().
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
                                     final HashMap<Latency, Aggregator<MM_3RWs>> aggrs,
                                     final AlgoContext ax) {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) LOG.debug("**************************** Starting algo " + algoProps.getShortName());
    // The dependency runs with the context re-associated to its short name.
    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each returned macro is wrapped in an MM_3RWs; the cast to MM_3RWs_ABSTRACT throws
    // ClassCastException for any macro not of that type.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_3RWs, AlgoContext, MacroLike>() {
      @Override public MM_3RWs invoke(AlgoContext ax, MacroLike m) {
        return new MM_3RWs(algoRunner, ax,
            ax.f, ax.w, ax.b,
            (MM_3RWs_ABSTRACT) m
        );
      }
    });
    return rv.diag();
  }

}
