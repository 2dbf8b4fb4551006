/*
 * Produces 4R16W1p macros by running dependency algorithms and wrapping each macro they return in
 * an MM_4R16W1p. getMacros decides which algorithm names to run, and genMacrosForOneAlgo runs one
 * of them through the AlgoRunner. Each wrapped result goes into a latency-keyed aggregator map
 * shared by every iteration of the loop. The per-run diagnostics are concatenated and returned
 * with the merged result.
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

public class A_MM_4R16W1p extends AlgoBase<MM_4R16W1p> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_4R16W1p.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R16W1p() {
  }

  public A_MM_4R16W1p(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_4R16W1p";
    PortCapability pc = PortCapability.portCap("4R16W1p");
    List<String> tags = null;
    // 4R16W1p_P502 is the only dependency, so it alone runs unless the context supplies an
    // explicit list.
    List<String> deps = Utils.arrList("4R16W1p_P502");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R16W1p>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_4R16W1p>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // Splitting ax.a on "+" gives the explicit list; only a split with two or more names overrides
    // the dependencies, so "P+Q" runs P then Q, while a single name runs 4R16W1p_P502.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (String algo :
         specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_4R16W1p>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The child gets a context associated with its short name; each returned macro is cast to
    // MM_4R16W1p_ABSTRACT inside the wrapper, so a dependency producing another type cannot be
    // wrapped here.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv,
              new Utils.fn2<MM_4R16W1p, AlgoContext, MacroLike>() {
        @Override
        public MM_4R16W1p invoke(AlgoContext ax, MacroLike m) {
          return new MM_4R16W1p(algoRunner,ax,ax.f,ax.w,ax.b,
                                (MM_4R16W1p_ABSTRACT)m);
        }
      });
    return rv.diag();
  }
}
