/*
 * Collects 3R1Ws macros from the S90 and S900 algorithms and wraps each one as an MM_3R1Ws.
 * getMacros picks which algorithms to run and calls genMacrosForOneAlgo for each; all of them add
 * into one latency-keyed aggregator map, returned with the merged diagnostics through aggrsToRes.
 */
package com.lorravik.estimator.algo;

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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.PortCapability.portCap;

public class A_MM_3R1Ws extends AlgoBase<MM_3R1Ws> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R1Ws.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_3R1Ws() { }

  public A_MM_3R1Ws(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3R1Ws";
    PortCapability pc = portCap("3R1Ws");
    List<String> tags = null;
    List<String> deps = arrList("3R1Ws_S90", "3R1Ws_S900");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_3R1Ws>>> getMacros(AlgoContext ax) {
    final HashMap<Latency, Aggregator<MM_3R1Ws>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // Two or more '+'-separated names in ax.a run only those algorithms; a single name falls back
    // to both dependencies, so "3R1Ws_S90+3R1Ws_S900" and "A_MM_3R1Ws" both run the two.
    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    for(String algo : (specificAlgos.size() > 1)? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_3R1Ws>>aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if(debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }

    // The dependency is queried with the context tagged with its short name, and the wrapper casts
    // each returned macro to MM_3R1Ws_ABSTRACT, so a dependency must return that kind or the cast
    // throws.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new fn2<MM_3R1Ws, AlgoContext, MacroLike>() {
      @Override
      public MM_3R1Ws invoke(AlgoContext ax, MacroLike _m) {
        return new MM_3R1Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_3R1Ws_ABSTRACT)_m);
      }
    });

    // Only the dependency's diagnostics are returned; the macros already went into the shared
    // aggrs map.
    return rv.diag();
  }

}
