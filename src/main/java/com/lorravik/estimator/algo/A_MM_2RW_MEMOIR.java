/*
 * Combines the macros of many 2RW algorithms into one result, wrapping each as an MM_2RW_MEMOIR.
 * getMacros picks which algorithms to run from the context's algorithm string, and
 * genMacrosForOneAlgo runs each one by name through the runner, feeding its macros into one shared
 * map of aggregators keyed by latency. The diagnostics of every run are gathered and returned with
 * the aggregated macros.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

public class A_MM_2RW_MEMOIR extends AlgoBase<MM_2RW_MEMOIR>
{
  private final static Logger L = LoggerFactory.getLogger(A_MM_2RW_MEMOIR.class);
  private final static boolean debug = L.isDebugEnabled();

  public A_MM_2RW_MEMOIR() {}

  public A_MM_2RW_MEMOIR(AlgoRunner algoRunner)
  {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps()
  {
    String name = "A_MM_2RW_MEMOIR";
    PortCapability pc = portCap("2RW");
    List<String> tags = null;
    List<String> deps = arrList("2RW_A50", "2RW_A51", "2RW_A52", "2RW_A54", "2RW_A56",
                                "2RW_DL_DRAMA", "2RW_DL_DRAMA2",
                                "2RW_MT", "2RW_MT2_DRAMA", "2RW_MT2_DRAMA2",
                                "2RW_MT_DRAMA", "2RW_MT_DRAMA2",
                                "2RW_RL2",
                                "2RW_RL2_4p", "2RW_RL2_4p_DRAMA", "2RW_RL2_4p_DRAMA2",
                                "2RW_RL2_DRAMA", "2RW_RL2_DRAMA2",
                                "2RW_RL_4p", "2RW_RL_4p_DRAMA", "2RW_RL_4p_DRAMA2",
                                "2RW_RL_DRAMA", "2RW_RL_DRAMA2", "2RW_RL_DRAMA_1", "2RW_RL_DRAMA_1_DL");
    // No tags or type properties; the dependency list is the default set run when the context
    // names no specific combination.
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2RW_MEMOIR>>> getMacros(AlgoContext ax)
  {
    HashMap<Latency, Aggregator<MM_2RW_MEMOIR>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // The algorithm string is split on plus signs, so "2RW_MT+2RW_RL2" gives two names and a
    // string without a plus gives one.
    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");

    // Only a list of two or more names restricts the run to those names; a single name runs every
    // dependency algorithm instead.
    for (String algo: (specificAlgos.size() > 1) ? specificAlgos : this.algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2RW_MEMOIR>> aggrs,
                                   AlgoContext ax)
  {

    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }

    RV<HashMap<Latency, List<MacroLike>>> rv;
    // Each algorithm gets a copy of the context carrying its own short name.
    rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax,
              aggrs,
              rv,
              new fn2<MM_2RW_MEMOIR, AlgoContext, MacroLike>() {
                @Override
                public MM_2RW_MEMOIR invoke(AlgoContext ax, MacroLike m)
                {
                  // Every macro the algorithm returns must be an MM_2RW_ABSTRACT, or the cast
                  // throws ClassCastException.
                  return new MM_2RW_MEMOIR(algoRunner, ax,
                                           ax.f, ax.w, ax.b,
                                           (MM_2RW_ABSTRACT)m);
                }
              });

    // Only the diagnostic is returned, because the macros have already been added to the shared
    // aggregators.
    return rv.diag();
  }

}
