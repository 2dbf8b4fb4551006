/*
 * Combines 1R6M2D macros from the algorithms it depends on into MM_1R6M2D wrappers. getMacros
 * picks which algorithm names to run and passes each to genMacrosForOneAlgo. That method gets the
 * named algorithm's instance from the runner, collects its macros and wraps each one. All results
 * go into one latency-keyed aggregator map, and one Diag collects every run's messages. aggrsToRes
 * turns them into the returned result.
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

public class A_MM_1R6M2D extends AlgoBase<MM_1R6M2D> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6M2D.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R6M2D() {
  }

  public A_MM_1R6M2D(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R6M2D";
    PortCapability pc = PortCapability.portCap("1R6M2D");
    List<String> tags = null;
    List<String> deps = Utils.<String>arrList("1R6M2D_M62");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R6M2D>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R6M2D>> aggrs = Utils.<Latency, Aggregator<MM_1R6M2D>>newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Splits the algorithm field on '+'. Only a list of two or more names replaces the declared
    // dependencies. For "P+Q", P and Q run. A single name such as "P" gives a one-element list, so
    // the loop falls back to getAllDepAlgos().
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo,
                                   final HashMap<Latency, Aggregator<MM_1R6M2D>> aggrs,
                                   final AlgoContext ax) {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo "+algoProps.getShortName());
    }
    // The sub-algorithm runs on a copy of the context re-associated with its own short name. Its
    // macros are merged into the shared aggrs map, so results from several algorithms accumulate
    // in one place.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv,
              new Utils.fn2<MM_1R6M2D, AlgoContext, MacroLike>() {
        @Override
        public MM_1R6M2D invoke(AlgoContext ax, MacroLike m) {
          // The cast requires every macro from the sub-algorithm to be an MM_1R6M2D_ABSTRACT, or a
          // ClassCastException is thrown here. Frequency, words and bits come from the context the
          // wrapper is given.
          return new MM_1R6M2D(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R6M2D_ABSTRACT)m);
        }});
    return rv.diag();
  }
}
