/*
 * Gathers 1R1RW macros from several dependency algorithms into one result keyed by latency.
 * getMacros chooses which algorithms to run, then calls genMacrosForOneAlgo for each one. That
 * method runs the algorithm's instance from the runner, wraps each returned macro in an MM_1R1RW,
 * and adds it to an aggregator map shared by all the runs. Diagnostics from every run are merged,
 * and aggrsToRes turns the map and the diagnostics into the result.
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

public class A_MM_1R1RW extends AlgoBase<MM_1R1RW> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1RW.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R1RW() {
  }

  public A_MM_1R1RW(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1R1RW";
    final PortCapability pc = PortCapability.portCap("1R1RW");
    final List<String> tags = null;
    // These algorithms run when the context's algorithm string holds no "+"-joined list.
    List<String> deps = Utils.arrList("1R1RW_2p_XR", "1R1RW_A100", "1R1RW_A102", "1R1RW_B35", "1R1RW_B36", "1R1RW_B37");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1R1RW>>> getMacros(AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_1R1RW>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // A value such as "X+Y" splits into two names, and only those run. A single name gives a list
    // of size 1, so the loop falls back to every dependency in algoProps.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+"); // use getAllDepAlgos when "+" is not used.
    for (String algo: (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_1R1RW>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The dependency gets a context tied to its own short name, not to this aggregating algorithm.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1RW, AlgoContext, MacroLike>() {
      public MM_1R1RW invoke(AlgoContext ax, MacroLike m) {
        // Each macro from the dependency is cast to MM_1R1RW_ABSTRACT before wrapping, so a
        // dependency returning another type fails with a ClassCastException.
        return new MM_1R1RW(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1RW_ABSTRACT) m);
      }
    });
    return rv.diag();
  }

}
