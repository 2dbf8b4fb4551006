/*
 * Builds 4R1RWp macros by running other algorithms and wrapping each macro they return in an
 * MM_4R1RWp_MEMOIR. The algorithms run are either those named in the context or the declared
 * dependencies. Results from all runs go into one latency-keyed aggregator, and their diagnostics
 * are combined.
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;

public class A_MM_4R1RWp_MEMOIR extends AlgoBase<MM_4R1RWp_MEMOIR>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R1RWp_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_4R1RWp_MEMOIR() {}

  public A_MM_4R1RWp_MEMOIR(final AlgoRunner algoRunner)
  {
    super(algoRunner);
  }
  @Override
  protected AlgoProps algoProps()
  {
    final String name = "A_MM_4R1RWp_MEMOIR";
    final PortCapability pc = PortCapability.portCap("4R1RWp");
    final List<String> tags = null;
    // Through getAllDepAlgos this list is the fallback set of algorithms that getMacros runs.
    final List<String> deps = arrList("4R1RWp_A201");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R1RWp_MEMOIR>>> getMacros(final AlgoContext ax)
  {
    final HashMap<Latency, Aggregator<MM_4R1RWp_MEMOIR>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    // ax.a is split on '+'. Only two or more names, as in "X+Y", are run directly; a single name
    // falls back to the declared dependencies.
    final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    for (final String algo: specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())
    {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(final String algo,
      final HashMap<Latency, Aggregator<MM_4R1RWp_MEMOIR>> aggrs,
      final AlgoContext ax)
  {
    final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    final AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) { L.debug("**************************** Starting algo " + algoProps.getShortName()); }
    // Each sub-algorithm gets the same context with its algorithm field set to that algorithm's
    // short name.
    final RV<HashMap<Latency, List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    // Every returned macro must be an MM_4R1RWp_ABSTRACT, or the cast throws ClassCastException;
    // the wrapper takes f, w and b from the context handed to it.
    addToAggr(ax, aggrs, __rv, new fn2<MM_4R1RWp_MEMOIR, AlgoContext, MacroLike>() {
      @Override
      public MM_4R1RWp_MEMOIR invoke(AlgoContext ax, MacroLike m)
      {
        // TODO: assert m IS CASTABLE ...
        return new MM_4R1RWp_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_4R1RWp_ABSTRACT)m);
      }
    });
    // Only the Diag is returned; the macros were already added to the shared aggrs map.
    return __rv.diag();
  }
}
