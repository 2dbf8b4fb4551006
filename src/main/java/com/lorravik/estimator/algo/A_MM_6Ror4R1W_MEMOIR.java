/*
 * Produces MM_6Ror4R1W_MEMOIR macros from the macros of dependency algorithms, by default
 * 6Ror4R1W_XR, wrapping each returned macro one for one. getMacros decides which algorithms run
 * and feeds each through genMacrosForOneAlgo into a single aggregator map, then turns the map and
 * the merged diagnostics into the latency-keyed result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;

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

public class A_MM_6Ror4R1W_MEMOIR extends AlgoBase<MM_6Ror4R1W_MEMOIR> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_6Ror4R1W_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_6Ror4R1W_MEMOIR() {}
  
  public A_MM_6Ror4R1W_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_6Ror4R1W_MEMOIR";
    PortCapability pc = PortCapability.portCap("6Ror4R1W");
    List<String> tags = null;
    List<String> deps = arrList("6Ror4R1W_XR");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_6Ror4R1W_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_6Ror4R1W_MEMOIR>> aggrs = newHashMap();
    Diag diag = Diag.NEW_EMPTY();
    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
    // More than one "+"-separated name in ax.a, as in "X+Y", runs just those names in order.
    // Otherwise every dependency from algoProps runs.
    for (String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }
    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_6Ror4R1W_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName()); 
    }

    // Each dependency receives the context re-associated with its own short name.
    RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new fn2<MM_6Ror4R1W_MEMOIR, AlgoContext, MacroLike>() {
      public MM_6Ror4R1W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
         // Each dependency macro is cast to MM_6Ror4R1W_ABSTRACT, so a macro of any other type
         // throws ClassCastException. The wrapper copies frequency, words and bits from the
         // context argument.
         return new MM_6Ror4R1W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_6Ror4R1W_ABSTRACT)m);
      }
    });
    
    // The result carries only this dependency's diagnostics; its wrapped macros were already added
    // to the shared aggregators.
    return rv.diag();
  }
 }
