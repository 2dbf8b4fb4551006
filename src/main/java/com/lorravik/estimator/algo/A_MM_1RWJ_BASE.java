/*
 * Builds MM_1RWJ_BASE macros by delegating to other registered algorithms and wrapping their
 * output. The algorithm string in the context is split on "+". If it names several algorithms,
 * those run in order; otherwise the dependencies declared in algoProps run. Every delegate's
 * macros become MM_1RWJ_BASE objects added to a shared latency-keyed aggregator map. The collected
 * diagnostics come back together with the aggregated result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

public class A_MM_1RWJ_BASE extends AlgoBase<MM_1RWJ_BASE> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1RWJ_BASE.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1RWJ_BASE() {
  }

  public A_MM_1RWJ_BASE(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_1RWJ_BASE.class.getSimpleName();
    PortCapability pc = portCap("1RWJ");

    List<String> tags = null;
    // Dependencies used by getMacros only when the request does not list two or more algorithms.
    List<String> deps = arrList("1RWJ_T100");
    return new AlgoProps(name, pc, false, tags, deps, null /*typeProps*/);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1RWJ_BASE>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1RWJ_BASE>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    final List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    // With "A+B+C" three names are split out and run in that order. With one name, or with none,
    // the declared dependencies run instead.
    Iterable<String> x = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
    for (String algo : x) {
      // Each call adds into the same aggrs map, so macros from all delegates end up grouped by
      // latency together.
      Diag _d = this.genMacrosForOneAlgo(algo, aggrs, ax);
      diag._addAll(_d);
    }

    return (RV) aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_1RWJ_BASE>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // assocAlgo ties the context to the delegate's short name before the delegate generates its
    // macros.
    RV<HashMap<Latency, List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, __rv, new Utils.fn2<MM_1RWJ_BASE, AlgoContext, MacroLike>() {
      @Override
      public MM_1RWJ_BASE invoke(AlgoContext ax, MacroLike m) {
        // The cast to MM_1RWJ_ABSTRACT requires every delegate to produce that type. The wrapper
        // takes f, w and b from the context handed to invoke, not from the outer ax.
        return new MM_1RWJ_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RWJ_ABSTRACT) m);
      }
    });
    // Only the delegate's own diagnostics are returned; the caller merges them.
    return __rv.diag();
  }

}
