/*
 * Builds MM_2RWs_MEMOIR macros by running other algorithms and wrapping every macro they return.
 * getMacros picks which algorithms to run from the context's algorithm string. For each one,
 * genMacrosForOneAlgo fetches the instance from algoRunner and runs it under a context
 * re-associated with that algorithm's short name. It then wraps each returned macro into the one
 * aggregator map that all runs share. The diagnostics from every run are merged and handed to
 * aggrsToRes together with that map.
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

public class A_MM_2RWs_MEMOIR extends AlgoBase<MM_2RWs_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2RWs_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2RWs_MEMOIR()   { super();              }
  public A_MM_2RWs_MEMOIR(AlgoRunner algoRunner) { super(algoRunner); }

  @Override protected AlgoProps algoProps() {
    final String name =  "A_MM_2RWs_MEMOIR";
    final PortCapability pc = PortCapability.portCap("2RWs");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("2RWs_S50", "2RWs_S500");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override public RV<HashMap<Latency, List<MM_2RWs_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2RWs_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Splitting on "+" decides the set: "X+Y" yields two names, so only X and Y run. A plain name
    // yields one element, so every dependency algorithm from algoProps runs instead.
    for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2RWs_MEMOIR>> aggrs, AlgoContext ax) {
    final AlgoProps    algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

    // The dependency runs under a context carrying its own short name rather than this algorithm's
    // name.
    final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv,
        new Utils.fn2<MM_2RWs_MEMOIR, AlgoContext, MacroLike>() {
          @Override public MM_2RWs_MEMOIR invoke(AlgoContext ax, MacroLike m) {
            // The base is cast to MM_2RWs_ABSTRACT, so any dependency macro of another type fails
            // here with a ClassCastException.
            return new MM_2RWs_MEMOIR (algoRunner, ax, ax.f, ax.w, ax.b, (MM_2RWs_ABSTRACT) m);
          }
        }
      );
    return rv.diag();
  }
}
