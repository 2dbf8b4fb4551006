/*
 * Combines the 2R4W macros of several underlying algorithms into MM_2R4W_MEMOIR results. getMacros
 * splits the context's algorithm string on '+'; when it names more than one algorithm, only those
 * run, otherwise every dependency declared in algoProps runs. Each algorithm's macros are wrapped
 * and merged into one latency-keyed aggregator, and their diags are combined into one.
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

public class A_MM_2R4W_MEMOIR extends AlgoBase<MM_2R4W_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R4W_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R4W_MEMOIR() {
    super();
  }

  public A_MM_2R4W_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2R4W_MEMOIR";
    PortCapability pc = PortCapability.portCap("2R4W");
    List<String> tags = null;
    List<String> deps = Utils.arrList("2R4W_A81", "2R4W_dp_MT");
    return new AlgoProps(name, pc, false, tags, deps,  /*typeProps=*/ null);
  }

  @Override public RV<HashMap<Latency, List<MM_2R4W_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2R4W_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();


    // For example, "2R4W_A81+2R4W_dp_MT" gives two names and runs exactly those, while a single
    // name such as "A_MM_2R4W_MEMOIR" falls back to getAllDepAlgos().
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo : specificAlgos.size() >  1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R4W_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.<Object>getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

      // The sub-algorithm runs on a context associated with its short name, and each macro it
      // returns is cast to MM_2R4W_ABSTRACT and wrapped with that context's f, w and b.
      RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
      AlgoBase.addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R4W_MEMOIR, AlgoContext, MacroLike>() {
          @Override public MM_2R4W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
            return new MM_2R4W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R4W_ABSTRACT) m);
          }
        });
      return rv.diag();
  }
}
