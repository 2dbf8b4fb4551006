/*
 * Builds 5R4Ws macros by running dependency algorithms and wrapping every macro they return in an
 * MM_5R4Ws. The algorithms run are either those named in ax.a joined with '+', or the dependency
 * list from algoProps. All results are merged into one latency-keyed aggregator, and the
 * diagnostics are combined.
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

public class A_MM_5R4Ws extends AlgoBase<MM_5R4Ws> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_5R4Ws.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_5R4Ws() { }

  public A_MM_5R4Ws(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_5R4Ws";
    PortCapability pc = PortCapability.portCap("5R4Ws");
    List<String> tags = null;
    List<String> deps = Utils.arrList("5R4Ws_A34");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_5R4Ws>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_5R4Ws>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Splits on a literal '+'. "X+Y" runs X and Y, while a single name such as "X" falls back to
    // every algorithm returned by getAllDepAlgos.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_5R4Ws>> aggrs,
      AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // Each dependency runs with the context's algorithm set to its own short name.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_5R4Ws, AlgoContext, MacroLike>() {
      @Override
      public MM_5R4Ws invoke(AlgoContext ax, MacroLike m) {
        // The cast requires every macro from the dependency to be an MM_5R4Ws_ABSTRACT; any other
        // type throws ClassCastException.
        return new MM_5R4Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_5R4Ws_ABSTRACT) m);
      }
    });
    // Only the dependency's diagnostics are returned; this step adds none of its own.
    return rv.diag();
  }
}
