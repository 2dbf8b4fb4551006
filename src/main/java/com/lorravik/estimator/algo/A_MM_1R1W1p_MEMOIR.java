/*
 * Builds MM_1R1W1p_MEMOIR macros by running other 1R1W1p algorithms and wrapping each macro they
 * return. getMacros chooses which algorithms to run. genMacrosForOneAlgo runs one of them through
 * the AlgoRunner and adds the wrapped results to a latency-keyed aggregator map that is shared
 * across the loop. aggrsToRes then turns the aggregators and the merged diagnostics into the
 * result.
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

import static com.lorravik.common.util.Utils.*;

public class A_MM_1R1W1p_MEMOIR extends AlgoBase<MM_1R1W1p_MEMOIR> {

  private static final Logger          L     = LoggerFactory.getLogger(A_MM_1R1W1p_MEMOIR.class);
  private static final boolean         debug = L.isDebugEnabled();

  public A_MM_1R1W1p_MEMOIR() {
  }

  public A_MM_1R1W1p_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

 @Override
  protected AlgoProps algoProps() {
    String                  name  = "A_MM_1R1W1p_MEMOIR";
    PortCapability          pc    = PortCapability.portCap("1R1W1p");
    List<String>            tags  = null;
    List<String>            deps  = arrList("1R1W1p_P10", "1R1W1p_P600");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency,List<MM_1R1W1p_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_1R1W1p_MEMOIR>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // ax.a is split on "+". "X+Y" gives two names, which are used as given. A single name gives
    // one entry, so the declared dependencies are run instead.
    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
    List<String> algoList = specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos();
    for (String algo : algoList) {
        diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,Aggregator<MM_1R1W1p_MEMOIR>> aggrs, final AlgoContext ax) {
      AlgoProps algoProps = getAlgoProps(algo);
      AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

      if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

      // The dependency receives the context that assocAlgo returns for its short name, not the one
      // this algorithm was called with.
      RV<HashMap<Latency,List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

      addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R1W1p_MEMOIR, AlgoContext, MacroLike>() {
        // Each returned macro is cast to MM_1R1W1p_ABSTRACT, so a dependency returning another
        // MacroLike fails here with ClassCastException.
        public MM_1R1W1p_MEMOIR invoke(AlgoContext ax, MacroLike m) {
          return new MM_1R1W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R1W1p_ABSTRACT) m);
        }
      });
      return rv.diag();
  }

}
