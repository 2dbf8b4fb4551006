/*
 * Builds MM_1R3W1p_MEMOIR macros by running other algorithms and wrapping each macro they return.
 * getMacros chooses which algorithms to run, and genMacrosForOneAlgo runs each one through the
 * runner. Every run adds its wrapped macros to one aggregator map keyed by latency. The
 * diagnostics from all runs are merged into the result that aggrsToRes builds.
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

public class 
A_MM_1R3W1p_MEMOIR 
extends AlgoBase<MM_1R3W1p_MEMOIR> 
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W1p_MEMOIR.class);
  /**
   * Read once when the class loads, so a later change to the log level does not switch the debug
   * message on or off.
   */
  private static final boolean debug = L.isDebugEnabled();

  public
  A_MM_1R3W1p_MEMOIR()
  {}

  public
  A_MM_1R3W1p_MEMOIR(AlgoRunner algoRunner)
  {
    super(algoRunner);
  }

  @Override
  protected
  AlgoProps algoProps()
  {
    String name = "A_MM_1R3W1p_MEMOIR";
    PortCapability pc = PortCapability.portCap("1R3W1p");
    List<String> tags = null;
    List<String> deps = Utils.arrList("1R3W1p_P41");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public
  RV<HashMap<Latency, List<MM_1R3W1p_MEMOIR>>>
  getMacros(AlgoContext ax)
  {
    HashMap<Latency, Aggregator<MM_1R3W1p_MEMOIR>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    {
      // Names in ax.a are split on "+". With two or more names, for example "X+Y", exactly those
      // algorithms run. A single name or an empty string falls back to the dependency algorithms
      // declared in algoProps.
      List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
      for (String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
        diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
      }
    }
    return aggrsToRes(aggrs, diag);
  }

  private
  Diag
  genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R3W1p_MEMOIR>> aggrs,
                      AlgoContext ax)
  {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The context is re-associated with the dependency's short name before that algorithm runs.
    RV<HashMap<Latency, List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, __rv, new Utils.fn2<MM_1R3W1p_MEMOIR, AlgoContext, MacroLike>() {
        @Override
        public MM_1R3W1p_MEMOIR
        invoke(AlgoContext ax, MacroLike m)
        {
          // Each returned macro is cast to MM_1R3W1p_ABSTRACT, so a macro of any other type throws
          // ClassCastException here.
          return new MM_1R3W1p_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R3W1p_ABSTRACT)m);
        }
      });
    return __rv.diag();
  }
}
