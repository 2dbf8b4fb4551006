/*
 * Collects the macros of several dependent algorithms into one result, wrapping each one as an
 * MM_1R4Wc_MEMOIR. getMacros takes the algorithm names from ax.a when that string splits on "+"
 * into more than one name, and otherwise from the dependency list in algoProps. For each name,
 * genMacrosForOneAlgo queries that algorithm's instance with the context re-targeted to its short
 * name, and adds the wrapped macros to a shared aggregator map while their diagnostics are
 * gathered.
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

public class A_MM_1R4Wc_MEMOIR extends AlgoBase<MM_1R4Wc_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R4Wc_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_1R4Wc_MEMOIR() {
  }

  public A_MM_1R4Wc_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  protected AlgoProps algoProps() {
    String                    name = "A_MM_1R4Wc_MEMOIR";
    PortCapability              pc = PortCapability.portCap("1R4Wc");
    List<String>             tags = null;
    List<String>             deps = Utils.<String>arrList("1R4Wc_A216");
    List<TypeProps>     typeProps = null;

    return new AlgoProps(name, pc, false, tags, deps, typeProps);
  }

  public RV<HashMap<Latency,List<MM_1R4Wc_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_1R4Wc_MEMOIR>> aggrs = Utils.<Latency,Aggregator<MM_1R4Wc_MEMOIR>>newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // A single name, one with no "+", falls back to every dependency; for example, "X+Y" runs only
    // X and Y, while "X" runs the full dependency list.
    for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
                                   HashMap<Latency,Aggregator<MM_1R4Wc_MEMOIR>> aggrs,
                                   AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);

    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The context is re-targeted to the dependency's short name before the query, so the
    // dependency sees its own algorithm name.
    RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R4Wc_MEMOIR,AlgoContext,MacroLike>() {
        public MM_1R4Wc_MEMOIR invoke(AlgoContext ax, MacroLike m) {
          // Each dependency macro is cast to MM_1R4Wc_ABSTRACT and wrapped with the context's f, w
          // and b, so every dependency must produce that type.
          return new MM_1R4Wc_MEMOIR(algoRunner,
                                  ax, ax.f, ax.w, ax.b, (MM_1R4Wc_ABSTRACT)m);
        }
      });
    return rv.diag();
  }
}
