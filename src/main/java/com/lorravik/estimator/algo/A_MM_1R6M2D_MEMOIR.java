/*
 * Gathers 1R6M2D macros from its dependency algorithms and wraps each in an MM_1R6M2D_MEMOIR.
 * getMacros decides which algorithm names to run. genMacrosForOneAlgo gets each named instance
 * from the runner, runs it and converts its macros. Everything lands in one latency-keyed
 * aggregator map plus one Diag, which aggrsToRes turns into the final result.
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

public class A_MM_1R6M2D_MEMOIR extends AlgoBase<MM_1R6M2D_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6M2D_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R6M2D_MEMOIR() {
  }

  public A_MM_1R6M2D_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_1R6M2D_MEMOIR";
    PortCapability pc = PortCapability.portCap("1R6M2D");
    List<String> tags = null;
    List<String> deps = Utils.<String>arrList("1R6M2D_M62");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R6M2D_MEMOIR>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1R6M2D_MEMOIR>> aggrs = Utils.<Latency, Aggregator<MM_1R6M2D_MEMOIR>>newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Splitting on '+' only overrides the declared dependencies when it yields two or more names.
    // For example, "P+Q" runs both P and Q, while a lone name falls back to getAllDepAlgos().
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo,
                                   final HashMap<Latency, Aggregator<MM_1R6M2D_MEMOIR>> aggrs,
                                   final AlgoContext ax) {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo "+algoProps.getShortName());
    }
    // The dependency runs with the context re-associated to its short name. Its macros join the
    // shared aggrs map, so multiple algorithms accumulate together.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv,
              new Utils.fn2<MM_1R6M2D_MEMOIR, AlgoContext, MacroLike>() {
        @Override
        public MM_1R6M2D_MEMOIR invoke(AlgoContext ax, MacroLike m) {
          // Every sub-algorithm macro must be an MM_1R6M2D_ABSTRACT, or the cast throws a
          // ClassCastException. Frequency, words and bits are taken from the wrapper's context.
          return new MM_1R6M2D_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R6M2D_ABSTRACT)m);
        }});
    return rv.diag();
  }
}
