/*
 * Produces MM_4R1RWp macros by delegating to other algorithms. Each selected algorithm runs on a
 * context associated with its short name, and every macro it returns is wrapped as an MM_4R1RWp
 * and merged into one latency-keyed aggregation together with the delegates' diagnostics.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;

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

public class A_MM_4R1RWp
    extends AlgoBase<MM_4R1RWp> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4R1RWp.class);

  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R1RWp() {
  }

  public A_MM_4R1RWp(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R1RWp";
    PortCapability pc = PortCapability.portCap("4R1RWp");
    List<String> tags = null;
    // The dependency list is the default set run whenever ax.a names fewer than two algorithms.
    List<String> deps = arrList("4R1RWp_A201");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R1RWp>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4R1RWp>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Run the '+'-separated algos if several are given, otherwise all dependency algos
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // For example, "X+Y" runs X and then Y, while a single name yields a one-element list and
    // falls back to the dependency list.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
                                   HashMap<Latency, Aggregator<MM_4R1RWp>> aggrs,
                                   AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);

    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }

    // The delegate is given a context tagged with its own short name instead of this algorithm's.
    RV<HashMap<Latency, List<MacroLike>>> rv =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Each returned macro is cast to MM_4R1RWp_ABSTRACT and wrapped with the context's frequency,
    // words and bits; a macro of another type would throw ClassCastException here.
    addToAggr(ax, aggrs, rv, new fn2<MM_4R1RWp, AlgoContext, MacroLike>() {
        @Override
        public MM_4R1RWp invoke(AlgoContext ax, MacroLike m) {
          return new MM_4R1RWp(algoRunner, ax,
          ax.f, ax.w, ax.b, (MM_4R1RWp_ABSTRACT) m);
        }
      });
    // Only diagnostics are returned, since the macros are already merged into the shared aggrs
    // map.
    return rv.diag();
  }

}
