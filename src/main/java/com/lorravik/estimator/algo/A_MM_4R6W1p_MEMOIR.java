/*
 * Yields 4R6W1p memoir macros from the same dependency as the plain 4R6W1p wrapper, "4R6W1p_P508",
 * but wraps each macro as MM_4R6W1p_MEMOIR. getMacros decides which algorithms run.
 * genMacrosForOneAlgo obtains each algorithm's instance, executes it and adds every converted
 * macro to a latency-keyed aggregator map shared across runs. Diagnostics from all runs are
 * accumulated and returned with the aggregated macros.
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

public class A_MM_4R6W1p_MEMOIR extends AlgoBase<MM_4R6W1p_MEMOIR>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R6W1p_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R6W1p_MEMOIR() {}
  public A_MM_4R6W1p_MEMOIR(AlgoRunner algoRunner) { super(algoRunner); }

  @Override protected AlgoProps algoProps()
  {
    String name = "A_MM_4R6W1p_MEMOIR";
    PortCapability pc = PortCapability.portCap("4R6W1p");
    List<String> tags = null;
    List<String> deps = Utils.arrList("4R6W1p_P508");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R6W1p_MEMOIR>>> getMacros(AlgoContext ax)
  {
    HashMap<Latency, Aggregator<MM_4R6W1p_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // Only a split of size two or more, such as "X+Y", replaces the dependency algorithms. A lone
    // name yields size 1 and uses algoProps' dependencies.
    for(String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())
      diag._addAll(this.genMacrosForOneAlgo(algo, aggrs, ax));
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo,
    HashMap<Latency, Aggregator<MM_4R6W1p_MEMOIR>> aggrs,
    AlgoContext ax)
  {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);
    if(debug)
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    // The context is re-associated with the running algorithm's short name before the call.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4R6W1p_MEMOIR, AlgoContext, MacroLike>()
    {
      @Override
      public MM_4R6W1p_MEMOIR invoke(AlgoContext ax, MacroLike m)
      {
        // The input macro is cast to MM_4R6W1p_ABSTRACT, so a delegate producing any other macro
        // type fails here with ClassCastException.
        return new MM_4R6W1p_MEMOIR(algoRunner,
            ax, ax.f, ax.w, ax.b,
            (MM_4R6W1p_ABSTRACT)m);
      }
    });
    return rv.diag();
  }
}
