/*
 * Produces 4R6W1p macros by delegating to other algorithms, by default the "4R6W1p_P508"
 * dependency, and re-wrapping each macro they return. getMacros chooses the algorithm list and
 * gathers diagnostics. genMacrosForOneAlgo runs one algorithm and pushes its converted macros into
 * an aggregator map shared across the loop. The final map plus the combined diagnostics become the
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

public class A_MM_4R6W1p extends AlgoBase<MM_4R6W1p>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R6W1p.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R6W1p() {}
  public A_MM_4R6W1p(AlgoRunner algoRunner) { super(algoRunner); }

  @Override protected AlgoProps algoProps()
  {
    String name = "A_MM_4R6W1p";
    PortCapability pc = PortCapability.portCap("4R6W1p");
    List<String> tags = null;
    List<String> deps = Utils.arrList("4R6W1p_P508");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R6W1p>>> getMacros(AlgoContext ax)
  {
    HashMap<Latency, Aggregator<MM_4R6W1p>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // A "+"-separated string with two or more names overrides the dependency list. With one name
    // the split has size 1, so the dependency algorithms from algoProps run instead.
    for(String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())
      diag._addAll(this.genMacrosForOneAlgo(algo, aggrs, ax));
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
    HashMap<Latency, Aggregator<MM_4R6W1p>> aggrs,
    AlgoContext ax)
  {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
    if(debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The delegate runs against a copy of the context tied to its own short name.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4R6W1p, AlgoContext, MacroLike>()
    {
      @Override
      public MM_4R6W1p invoke(AlgoContext ax, MacroLike m)
      {
        // The cast needs every delegate macro to be an MM_4R6W1p_ABSTRACT. The f, w and b fields
        // are copied from the context invoke receives.
        return new MM_4R6W1p(algoRunner,
            ax, ax.f, ax.w, ax.b,
            (MM_4R6W1p_ABSTRACT)m);
      }
    });
    return rv.diag();
  }
}
