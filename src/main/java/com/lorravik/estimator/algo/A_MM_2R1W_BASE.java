/*
 * Combines 2R1W macros produced by other algorithms into one latency-keyed result. The algorithm
 * names come from the "+"-separated list in ax.a when it holds more than one name, and otherwise
 * from every declared dependency. Each algorithm is run with the context tied to its short name,
 * each macro it returns is wrapped in an MM_2R1W_BASE, and all diags are merged into the result.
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
import com.lorravik.estimator.common.TypeProps;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A_MM_2R1W_BASE extends AlgoBase<MM_2R1W_BASE> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W_BASE.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R1W_BASE() {
    super();
  }
  public A_MM_2R1W_BASE(AlgoRunner algoRunner) {
    super(algoRunner);
  }
  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R1W_BASE";
    final PortCapability pc = PortCapability.portCap("2R1W");
    final List<String> tags = null;
    final List<String> deps = Utils.arrList("2R1W_B780", "2R1W_B781", "2R1W_B783", "2R1W_B80", "2R1W_BASE2");
    final List<TypeProps> typeProps = null;
    return new AlgoProps(name, pc, false, tags, deps, typeProps);
  }
  @Override
  public RV<HashMap<Latency, List<MM_2R1W_BASE>>> getMacros(AlgoContext ax) {
    // aggregate from all the deps
    HashMap<Latency, Aggregator<MM_2R1W_BASE>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // For example "X+Y" yields two names and only those run; a single name without '+' yields one
    // entry, so all dependencies run instead.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R1W_BASE>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj =  algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The context passed on is re-associated with the dependency's short name rather than reusing
    // ax unchanged.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R1W_BASE, AlgoContext, MacroLike>() {
      @Override
      public MM_2R1W_BASE invoke(AlgoContext ax, MacroLike m) {
        // Each returned macro is cast to MM_2R1W_ABSTRACT and wrapped together with f, w and b
        // taken from the context handed to the wrapper.
        return new MM_2R1W_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R1W_ABSTRACT) m);
      }
    });
    // Only the dependency's diag is returned; the caller merges it into the combined diag.
    return rv.diag();
  }

}
