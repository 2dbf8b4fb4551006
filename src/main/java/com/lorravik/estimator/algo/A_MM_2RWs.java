/*
 * Gathers MM_2RWs macros from other algorithms instead of building them, wrapping each macro a
 * dependency returns in an MM_2RWs for the same frequency, words and bits. getMacros picks the
 * algorithms to ask, and genMacrosForOneAlgo runs one of them with the context reassociated to its
 * short name. Each algorithm's results go into one shared aggregator map, and their Diags are
 * combined into the result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.fn2;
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

// Collects 2RWs macros from its dependency algos instead of building them recursively.
public class A_MM_2RWs extends AlgoBase<MM_2RWs> {

  private static final Logger LOG = LoggerFactory.getLogger(A_MM_2RWs.class);
  private static final boolean debug = LOG.isDebugEnabled();

  public A_MM_2RWs() {
  }

  public A_MM_2RWs(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2RWs";
    PortCapability pc = portCap("2RWs");
    List<String> tags = null;
    // Used as the algorithm list whenever ax.a names a single algorithm.
    List<String> deps = arrList("2RWs_S50", "2RWs_S500");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2RWs>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2RWs>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // For example, an ax.a of "X+Y" splits into two names that are used directly, while a single
    // name yields one element and falls back to the declared deps.
    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    // If this is a specific recursive algo, then just use the deps of the specific algo.  Otherwise just use
    // the global algos in here as the superset
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(
      String algo, HashMap<Latency, Aggregator<MM_2RWs>> aggrs, AlgoContext ax) {

    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      LOG.debug("**************************** Starting algo " + algoProps.getShortName());
    }

    // Each macro the dependency returns must be an MM_2RWs_ABSTRACT, or the cast in the wrapping
    // function throws ClassCastException.
    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new fn2<MM_2RWs, AlgoContext, MacroLike>() {
      @Override
      public MM_2RWs invoke(AlgoContext ax, MacroLike m) {
        return new MM_2RWs(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2RWs_ABSTRACT) m);
      }
    });
    return rv.diag();
  }
}
