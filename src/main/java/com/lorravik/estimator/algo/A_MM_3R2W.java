/*
 * Combines the 3R2W macros produced by its dependency algorithms into one result keyed by latency.
 * getMacros picks which dependency algos to run. For each one, genMacrosForOneAlgo gets that
 * algo's instance from the runner, runs it, wraps every returned macro in an MM_3R2W and adds it
 * to an aggregator map shared across the loop. Diagnostics from every run are merged and returned
 * with the aggregated result.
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

public class A_MM_3R2W extends AlgoBase<MM_3R2W> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_3R2W.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_3R2W() {
  }

  public A_MM_3R2W(final AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_3R2W";
    PortCapability pc = PortCapability.portCap("3R2W");
    List<String> tags = null;
    List<String> deps = Utils.arrList(
      "3R2W_B795"
      , "3R2W_B797"
    );
    return new AlgoProps(name, pc, false, tags, deps, null);
  }


  @Override
  public RV<HashMap<Latency, List<MM_3R2W>>> getMacros(final AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_3R2W>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    {
      // when 'a' names more than one algo (separated by '+'), only those are evaluated;
      // otherwise all dependency algos are used
      List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
      // A single name with no '+' splits into a list of size one, so it still falls back to every
      // dependency; "X+Y" gives two entries, and only X and Y run.
      for (String algo: specificAlgos.size()>1 ? specificAlgos : algoProps().getAllDepAlgos()) {
        diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
      }
    }

    // The aggregators were filled by every dependency run, and the diagnostics merged from all of
    // them travel with the result.
    RV<HashMap<Latency, List<MM_3R2W>>> res = aggrsToRes(aggrs, diag);
    return res;
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_3R2W>> aggrs, final AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " +algoProps.getShortName());
    }
    RV<HashMap<Latency, List<MacroLike>>> rv =
        algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    addToAggr(ax, aggrs, rv,
              new Utils.fn2<MM_3R2W, AlgoContext, MacroLike>() {
      @Override public MM_3R2W invoke(AlgoContext ax, MacroLike m)
      {return new MM_3R2W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_3R2W_ABSTRACT) m);}
    });
    return rv.diag();
  }
}
