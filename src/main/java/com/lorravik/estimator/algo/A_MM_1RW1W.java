/*
 * Collects MM_1RW1W macros by running each chosen dependency algorithm in turn and wrapping what
 * it returns. getMacros selects the algorithms and merges their diagnostics, while
 * genMacrosForOneAlgo feeds wrapped macros into a shared latency-keyed aggregator map that
 * aggrsToRes converts into the result.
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

public class A_MM_1RW1W extends AlgoBase<MM_1RW1W> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1RW1W.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1RW1W() {
  }

  public A_MM_1RW1W(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_1RW1W.class.getSimpleName();
    PortCapability pc = PortCapability.portCap("1RW1W");
    List<String> tags = null;
    List<String> deps = Utils.arrList("1RW1W_A105", "1RW1W_A106", "1RW1W_A107", "1RW1W_B30");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1RW1W>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1RW1W>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Splitting ax.a on '+' lets "1RW1W_A105+1RW1W_B30" run only those two; a single name runs
    // every dependency algorithm from algoProps.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1RW1W>> aggrs,
      AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    // The instance comes from the runner by name and is given the context tagged with its short
    // name.
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj
        .getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1RW1W, AlgoContext, MacroLike>() {
      @Override
      public MM_1RW1W invoke(AlgoContext ax, MacroLike m) {
        // Each returned macro must be an MM_1RW1W_ABSTRACT or the cast throws; frequency, words
        // and bits come from the context.
        return new MM_1RW1W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RW1W_ABSTRACT) m);
      }
    });
    return rv.diag();
  }
}
