/*
 * Builds the combined single-port memory list by running other algorithms and wrapping each macro
 * they return in an MM_1RW_BASE. All of these are fed into one shared map of per-latency
 * aggregators. Diagnostics from every run are merged into the returned result.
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

public class A_MM_1RW_BASE extends AlgoBase<MM_1RW_BASE> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1RW_BASE.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1RW_BASE() {
  }

  public A_MM_1RW_BASE(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    // The declared deps are the algorithms run when the context names no more than one; no tags or
    // type props are set.
    final String name = "A_MM_1RW_BASE";
    final PortCapability pc = PortCapability.portCap("1RW");
    final List<String> tags = null;
    final List<String> deps =
        Utils.arrList("1RW_B1", "1RW_B701", "1RW_B702", "1RW_B703", "1RW_B705",
            "1RW_LIB");

    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1RW_BASE>>> getMacros(AlgoContext ca) {
    final HashMap<Latency, Aggregator<MM_1RW_BASE>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // A context algorithm string with several '+'-separated names runs only those, so
    // "1RW_B701+1RW_B705" runs two; a single name falls back to the dependency list.
    final List<String> specificAlgos = Utils.splitIntoStringList(ca.a, "\\+");

    for(String algo : specificAlgos.size() > 1 ? specificAlgos : this
        .algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ca));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo,
      final HashMap<Latency, Aggregator<MM_1RW_BASE>> aggrs,
      final AlgoContext ax) {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
    if(debug) {
      L.debug("**************************** Starting algo "
          + algoProps.getShortName());
    }
    // The sub-algorithm sees the context tied to its own short name.
    final RV<HashMap<Latency, List<MacroLike>>> rv =
        algoObj.getMacros(ax.assocAlgo(algoProps
            .getShortName()));
    // Each returned macro is cast to MM_1RW_ABSTRACT, so a macro of any other type throws
    // ClassCastException here.
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1RW_BASE, AlgoContext, MacroLike>() {
      @Override
      public MM_1RW_BASE invoke(AlgoContext ax, MacroLike m) {
        return new MM_1RW_BASE(algoRunner, ax, ax.f, ax.w, ax.b,
            (MM_1RW_ABSTRACT) m);
      }
    });
    return rv.diag();
  }
}
