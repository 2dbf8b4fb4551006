/*
 * Collects 2R3W macros by running several concrete dependency algorithms and wrapping each macro
 * they return in an MM_2R3W. Every algorithm adds into one shared aggregator map, their
 * diagnostics are combined, and the merged aggregates become the result.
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

public class A_MM_2R3W extends AlgoBase<MM_2R3W> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R3W.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R3W() {
    super();
  }

  public A_MM_2R3W(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R3W";
    PortCapability pc = PortCapability.portCap("2R3W");
    List<String> tags = null;
    List<String> deps = Utils.<String> arrList(new String[]{
        "2R3W_A79",
        "2R3W_B782",
        "2R3W_B784",
        "2R3W_dp_MT"});
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R3W>>> getMacros(AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_2R3W>> aggrs = Utils.<Latency, Aggregator<MM_2R3W>> newHashMap();
    final Diag diag = Diag.NEW_EMPTY();
    // The name in ax.a is split on "+". A value such as "2R3W_A79+2R3W_B782" runs just those two
    // algorithms, while a single name runs every dependency from getAllDepAlgos.
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : specificAlgos.size() > 1 ? specificAlgos :
    	 algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return AlgoBase.<MM_2R3W> aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
    HashMap<Latency, Aggregator<MM_2R3W>> aggrs,
    final AlgoContext ax) {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    // The dependency is fetched from the runner by name, and its AlgoProps give the short name
    // placed into the context it receives.
    final AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike> getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    RV<HashMap<Latency, List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each returned macro is cast to MM_2R3W_ABSTRACT, so every listed algorithm must produce that
    // type.
    AlgoBase.<MM_2R3W> addToAggr(ax, aggrs, __rv,
      new Utils.fn2<MM_2R3W, AlgoContext, MacroLike>() {
        @Override public MM_2R3W invoke(AlgoContext ax, MacroLike m) {
          return new MM_2R3W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R3W_ABSTRACT) m);
        }
      });
    // Only the dependency's Diag is returned, and the caller merges it into the shared Diag.
    return __rv.diag();
  }
}
