/*
 * Builds MM_1RWJ macros by running other registered algorithms and wrapping what they return.
 * getMacros splits the requested algorithm string on "+". When that gives more than one name it
 * runs each named algorithm; otherwise it runs the dependency list from algoProps. Each delegate's
 * macros are wrapped as MM_1RWJ and merged into one latency-keyed aggregator map, and the
 * delegates' diagnostics are collected into a single Diag returned with it.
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

public class A_MM_1RWJ extends AlgoBase<MM_1RWJ> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1RWJ.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1RWJ() {
  }

  public A_MM_1RWJ(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = A_MM_1RWJ.class.getSimpleName();
    PortCapability pc = portCap("1RWJ");

    List<String> tags = null;
    // The fallback set that getMacros runs when ax.a names at most one algorithm.
    List<String> deps = arrList("1RWJ_T100");
    return new AlgoProps(name, pc, false, tags, deps, null /*typeProps*/);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1RWJ>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_1RWJ>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    final List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    // For example, ax.a = "X+Y" gives two names, so X then Y run and the dependencies are ignored.
    // A single name such as "X" gives size 1, so the dependency list runs instead of X.
    Iterable<String> x = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
    for (String algo : x) {
      Diag _d = this.genMacrosForOneAlgo(algo, aggrs, ax);
      // Diagnostics from every delegate accumulate here, so one failing delegate does not hide the
      // others' messages.
      diag._addAll(_d);
    }

    return (RV) aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_1RWJ>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The delegate runs under a context associated with its own short name rather than the
    // caller's context unchanged.
    RV<HashMap<Latency, List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, __rv, new Utils.fn2<MM_1RWJ, AlgoContext, MacroLike>() {
      @Override
      public MM_1RWJ invoke(AlgoContext ax, MacroLike m) {
        // Every delegate macro is cast to MM_1RWJ_ABSTRACT, so a delegate producing another
        // MacroLike type fails here with a ClassCastException. The f, w and b values come from the
        // context addToAggr passes in.
        return new MM_1RWJ(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1RWJ_ABSTRACT) m);
      }
    });
    return __rv.diag();
  }

}
