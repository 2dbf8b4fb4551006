/*
 * Produces MM_1R6W1p_MEMOIR macros by running one or more dependent algorithms and wrapping each
 * macro they return. getMacros takes algorithm names from the context's "+"-separated string when
 * it names more than one, and otherwise uses the declared dependencies. For each name,
 * genMacrosForOneAlgo runs that algorithm and feeds the wrapped macros into one per-latency
 * aggregator map shared across the loop. aggrsToRes then turns that map and the merged diagnostics
 * into the result.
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

/**
 * Generate MM_1R6W1p_MEMOIR macros by wrapping the macros
 * of the dependent 1R6W1p algorithms
 */
public class A_MM_1R6W1p_MEMOIR extends AlgoBase<MM_1R6W1p_MEMOIR>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R6W1p_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R6W1p_MEMOIR() {}
  public A_MM_1R6W1p_MEMOIR(AlgoRunner algoRunner)
  {
    super(algoRunner);
  }

  protected AlgoProps algoProps() {
    String  name = "A_MM_1R6W1p_MEMOIR";
    PortCapability  pc = PortCapability.portCap("1R6W1p");
    List<String>  tags = null;
    List<String>  deps =
      Utils.arrList("1R6W1p_P61");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  // Generate the macros
  @Override public RV<HashMap<Latency,List<MM_1R6W1p_MEMOIR>>>
    getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_1R6W1p_MEMOIR>> aggrs =
      Utils.newHashMap();

    Diag diag = Diag.NEW_EMPTY();
    // A string with no "+" yields one element, so the dependency list is used instead; for example
    // "X+Y" runs X and Y, while "X" runs the dependencies.
    List<String>  ss = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : ss.size() > 1 ? ss : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  // Generate macros for given algo
  private Diag  genMacrosForOneAlgo(String algo,
                                    final HashMap<Latency,Aggregator<MM_1R6W1p_MEMOIR>> aggrs,
                                    AlgoContext ax) {
    AlgoProps ap = getAlgoProps(algo);
    @SuppressWarnings("unchecked") AlgoBase<MacroLike>  ab =
      algoRunner.getAlgoInstance(algo);

    if (debug) {
      L.debug("**************************** Starting algo "
                 +ap.getShortName());
    }
    // The dependency receives a context associated with its own short name, not the context this
    // algorithm was called with.
    RV<HashMap<Latency,List<MacroLike>>>  rv = ab.getMacros(ax.assocAlgo(ap.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R6W1p_MEMOIR,AlgoContext,MacroLike>() {
        public MM_1R6W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
          // The cast requires every macro from the dependency to be an MM_1R6W1p_ABSTRACT,
          // otherwise a ClassCastException is thrown; f, w and b come from the context handed to
          // the callback.
          return new MM_1R6W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R6W1p_ABSTRACT)m);
        }
      });
    // Only diagnostics are returned; the wrapped macros reach the caller through the shared aggrs
    // map.
    return rv.diag();
  }
}
