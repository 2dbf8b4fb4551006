/*
 * Builds 9R9W1p macros by running other algorithms and wrapping each macro they return, without
 * generating candidates itself. getMacros chooses which algorithms to run, and genMacrosForOneAlgo
 * runs one of them, adding its wrapped results into one shared aggregator map so all sources are
 * merged before the result is built.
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

public class A_MM_9R9W1p extends AlgoBase<MM_9R9W1p> {
  private static final Logger  L         = LoggerFactory.getLogger(A_MM_9R9W1p.class);
  private static final boolean debug     = L.isDebugEnabled();

  public A_MM_9R9W1p() {}
  public A_MM_9R9W1p(AlgoRunner algoRunner) { super(algoRunner); }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_9R9W1p";
    PortCapability pc = PortCapability.portCap("9R9W1p");
    List<String> tags = null;
    List<String> deps = Utils.arrList("9R9W1p_P509", "9R9W1p_P604");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override public RV<HashMap<Latency, List<MM_9R9W1p>>> getMacros(AlgoContext ax) {
    HashMap<Latency,Aggregator<MM_9R9W1p>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    // ax.a is split on '+'. With two or more names those algorithms run, so "X+Y" runs X and then
    // Y; with one name or none, every dependency algorithm of this class runs instead.
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a,"\\+");
    for(String algo : (specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos())) {
      diag._addAll(genMacrosForOneAlgo(algo,aggrs,ax));
    }

    return aggrsToRes(aggrs,diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_9R9W1p>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
    }
    // The sub-algorithm runs under a context re-associated to its own short name, and its diag is
    // returned so the caller collects diags from every source.
    RV<HashMap<Latency,List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
    AlgoBase.addToAggr(ax, aggrs, __rv, new Utils.fn2<MM_9R9W1p, AlgoContext, MacroLike>() {
      @Override
      public MM_9R9W1p invoke(AlgoContext ax, MacroLike m) {
        // Each returned macro is cast to MM_9R9W1p_ABSTRACT, so every algorithm run here must
        // return that type.
        return new MM_9R9W1p(algoRunner, ax, ax.f, ax.w, ax.b, (MM_9R9W1p_ABSTRACT) m);
      }
    });
    return __rv.diag();
  }

}
