package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

/**
 * Collects 3Cor1A macros from the dependency algorithms and wraps each one as an MM_3Cor1A.
 */
public class A_MM_3Cor1A extends AlgoBase<MM_3Cor1A> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3Cor1A.class);
  /**
   * Read once when the class loads, so changing the log level later does not turn these debug
   * lines on or off.
   */
  private static final boolean debug = L.isDebugEnabled();

  /**
   * A new AlgoProps is built on every call, including the one getMacros makes to find the
   * dependencies.
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_3Cor1A";
    PortCapability pc = PortCapability.portCap("3Cor1A");
    List<String> tags = null;
    List<String> deps = Utils.arrList("3Cor1A_RL");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  public A_MM_3Cor1A() {}
  public A_MM_3Cor1A(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override public RV<HashMap<Latency,List<MM_3Cor1A>>> getMacros(final AlgoContext ax_) {
    // One aggregator per latency, shared across all algos in the loop below.
    HashMap<Latency,Aggregator<MM_3Cor1A>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax_.a, "\\+");
    // If the requested name contains '+', for example "X+Y", only the listed algorithms run; a
    // single name, or no '+', runs the dependency.
    for (String algo : specificAlgos.size()>1?specificAlgos:algoProps().getAllDepAlgos()) {
      // Each algo's diagnostics are merged into the one Diag returned with the result.
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax_));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo,
                                   final HashMap<Latency,Aggregator<MM_3Cor1A>> aggrs,
                                   final AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo "+algoProps.getShortName());
    
    // The context is re-tagged with each dependency's short name before the call.
    RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    // map the dependency's macros to this algo's macros
    addToAggr(ax, aggrs, rv, new fn2<MM_3Cor1A,AlgoContext,MacroLike>() {
        @Override public MM_3Cor1A invoke(AlgoContext ax_, MacroLike m) {
          // The cast assumes every dependency returns MM_3Cor1A_ABSTRACT macros; any other macro
          // type throws ClassCastException.
          return new MM_3Cor1A(algoRunner, ax_, ax_.f, ax_.w, ax_.b, (MM_3Cor1A_ABSTRACT) m);
        }
      });
    
    // Macros reach the caller through aggrs; only the diagnostics are returned.
    return rv.diag();
  }

}
