/*
 * Gathers MM_4R1Ws macros for the 4R1Ws port capability by running sub-algorithms and wrapping
 * their macros. By default both declared dependencies are run, unless the context string lists
 * several algorithms joined by "+". Results from every run go into one shared aggregator, and the
 * diagnostics are concatenated.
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

public class A_MM_4R1Ws
    extends AlgoBase<MM_4R1Ws> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R1Ws.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R1Ws()
  {
    super();
    return;
  }

  public A_MM_4R1Ws(final AlgoRunner algoRunner)
  {
    super(algoRunner);
    return;
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_4R1Ws";
    final PortCapability pc = PortCapability.portCap("4R1Ws");
    final List<String> tags = null;
    // Two default sub-algorithms, both run into the same aggregator, so their macros compete
    // within each latency.
    final List<String> deps = Utils.arrList("4R1Ws_S95", "4R1Ws_S950");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency,List<MM_4R1Ws>>> getMacros(AlgoContext ax)
  {
    HashMap<Latency,Aggregator<MM_4R1Ws>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // More than one "+"-separated name overrides the dependency list; for example,
    // "4R1Ws_S95+4R1Ws_S950" runs exactly those two.
    for(String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
      final HashMap<Latency,Aggregator<MM_4R1Ws>> aggrs,
      AlgoContext ax)
  {
    final AlgoProps algoProps = getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The context is re-associated with the sub-algorithm's short name before delegating.
    final RV<HashMap<Latency,List<MacroLike>>> rv =
      algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // The cast requires each returned macro to be an MM_4R1Ws_ABSTRACT; the wrapper adds the
    // context's f, w and b.
    addToAggr(ax, aggrs, rv,
    new Utils.fn2<MM_4R1Ws, AlgoContext, MacroLike>() {
      @Override public MM_4R1Ws invoke(AlgoContext ax, MacroLike m) {
        return new MM_4R1Ws(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_4R1Ws_ABSTRACT)m);
      }});
    return rv.diag();
  }
}
