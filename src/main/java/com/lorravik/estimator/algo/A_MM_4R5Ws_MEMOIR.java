/*
 * Builds 4R5Ws memoir macros by wrapping the macros that other registered algorithms produce.
 * getMacros picks the algorithms to run, and for each one genMacrosForOneAlgo runs it and converts
 * its macros into this algorithm's type. All conversions land in one shared latency-keyed
 * aggregator map, and the diagnostics from every run are merged into the returned result.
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

public class A_MM_4R5Ws_MEMOIR extends AlgoBase<MM_4R5Ws_MEMOIR>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R5Ws_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R5Ws_MEMOIR() {}
  public A_MM_4R5Ws_MEMOIR(AlgoRunner algoRunner) { super(algoRunner); }
  
  @Override protected AlgoProps algoProps()
  {
    String name = "A_MM_4R5Ws_MEMOIR";
    PortCapability pc = PortCapability.portCap("4R5Ws");
    List<String> tags = null;
    List<String> deps = Utils.arrList("4R5Ws_A33");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R5Ws_MEMOIR>>> getMacros(AlgoContext ax)
  {
    HashMap<Latency, Aggregator<MM_4R5Ws_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // The split is used only when it has more than one entry, so "X+Y" (size 2) runs X and Y,
    // while a single name such as "X" (size 1) falls back to the dependency algorithms from
    // algoProps.
    for(String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())
      diag._addAll(this.genMacrosForOneAlgo(algo, aggrs, ax));
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
    HashMap<Latency, Aggregator<MM_4R5Ws_MEMOIR>> aggrs,
    AlgoContext ax)
  {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
    if(debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The dependency sees the caller's context, re-associated with its own short name.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4R5Ws_MEMOIR, AlgoContext, MacroLike>()
    {
      @Override
      public MM_4R5Ws_MEMOIR invoke(AlgoContext ax, MacroLike m)
      {
        // Each dependency macro must be an MM_4R5Ws_ABSTRACT, or this cast throws
        // ClassCastException. Frequency, words and bits come from the context passed to invoke.
        return new MM_4R5Ws_MEMOIR(algoRunner,
            ax, ax.f, ax.w, ax.b,
            (MM_4R5Ws_ABSTRACT)m);
      }
    });
    return rv.diag();
  }
}
