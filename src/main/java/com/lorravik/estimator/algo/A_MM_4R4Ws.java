/*
 * Gathers 4R4Ws macros from other algorithms, wraps each in an MM_4R4Ws and keeps them in one
 * latency-keyed aggregator map. getMacros chooses the algorithms to run, either the ones named in
 * the context or all dependencies. genMacrosForOneAlgo runs each algorithm in turn against that
 * map and returns its diagnostics.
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
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_4R4Ws extends AlgoBase<MM_4R4Ws> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4R4Ws.class);

  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R4Ws() {}

  public A_MM_4R4Ws(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R4Ws";
    PortCapability pc = PortCapability.portCap("4R4Ws");
    List<String> tags = null;
    // Algorithms that run when the context does not name specific ones.
    List<String> deps = Utils.arrList("4R4Ws_S97", "4R4Ws_S970");
    List<TypeProps> typeProps = null;
    return new AlgoProps(name, pc, false, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R4Ws>>> getMacros(final AlgoContext ax) {

    final HashMap<Latency, Aggregator<MM_4R4Ws>> aggrs = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // If algorithm name contains "+", then generate macros for only those algorithms
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

    // For example, 4R4Ws_S97+4R4Ws_S970 splits into two names and runs just those two, while a
    // name without a plus splits into one entry and falls back to every dependency.
    for (final String algo : ((specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_4R4Ws>> aggrs, final AlgoContext ax) {

    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The dependency runs with the context re-associated to its own short name.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    // Each macro is cast to MM_4R4Ws_ABSTRACT before wrapping, so a macro of any other type fails
    // with a ClassCastException.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4R4Ws, AlgoContext, MacroLike>() {
      public MM_4R4Ws invoke(AlgoContext ax, MacroLike m) {
        return new MM_4R4Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4R4Ws_ABSTRACT) m);
      }
    });

    // Returns this dependency's diag so the caller can merge it.
    return rv.diag();
  }
}
