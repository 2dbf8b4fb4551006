/*
 * Collects macros from other algorithms of the same port capability and wraps each one as a MEMOIR
 * macro. getMacros picks its source algorithms from ax.a when it names several joined by '+',
 * otherwise from the dependency list in algoProps. For each source, genMacrosForOneAlgo narrows
 * the context to that algorithm's short name, converts every returned macro and adds it to one
 * shared aggregator map, and the Diags of all sources are merged into the result.
 */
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

public class A_MM_4Ror1Wor5R5RWp_MEMOIR extends AlgoBase<MM_4Ror1Wor5R5RWp_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror1Wor5R5RWp_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();


  public A_MM_4Ror1Wor5R5RWp_MEMOIR() { }
  public A_MM_4Ror1Wor5R5RWp_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_4Ror1Wor5R5RWp_MEMOIR";
    final PortCapability pc = PortCapability.portCap("4Ror1Wor5R5RWp");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("4Ror1Wor5R5RWp_A943");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override public RV<HashMap<Latency,List<MM_4Ror1Wor5R5RWp_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_4Ror1Wor5R5RWp_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // For "X+Y" the two named algorithms are used; a single name splits into one entry, so the
    // declared dependencies are used instead.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_4Ror1Wor5R5RWp_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

    // The context passed on is narrowed to this one algorithm's short name through assocAlgo.
    RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new fn2<MM_4Ror1Wor5R5RWp_MEMOIR,AlgoContext, MacroLike>() {
      @Override public MM_4Ror1Wor5R5RWp_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // The cast throws ClassCastException if a source returns a macro that is not a
        // MM_4Ror1Wor5R5RWp_ABSTRACT.
        return new MM_4Ror1Wor5R5RWp_MEMOIR(algoRunner,
            ax, ax.f, ax.w, ax.b,
            (MM_4Ror1Wor5R5RWp_ABSTRACT) m);
      }
    });
    return rv.diag();
  }
}
