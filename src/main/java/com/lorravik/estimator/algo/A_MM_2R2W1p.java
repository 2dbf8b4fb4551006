/*
 * Collects the macros of the 2R2W1p dependency algos into MM_2R2W1p macros grouped by latency. For
 * each chosen algo, genMacrosForOneAlgo gets its instance from algoRunner, runs it under a context
 * tagged with its short name, and wraps each result into the per-latency aggregators owned by
 * getMacros. The diagnostics of all runs are merged and returned with the result that aggrsToRes
 * builds.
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

/**
 * Design:
 * 1. Combine all 2R2W1p macros:
 *    - 2R2W1p_P605
 *    - 2R2W1p_P631
 */
public class A_MM_2R2W1p extends AlgoBase<MM_2R2W1p> {

   private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W1p.class);
   /**
    * Captured once at class load, so it fixes whether the debug line in genMacrosForOneAlgo is
    * built.
    */
   private static final boolean debug = L.isDebugEnabled();

   public A_MM_2R2W1p() {
   }

   public A_MM_2R2W1p(AlgoRunner algoRunner) {
      super(algoRunner);
   }

   @Override
   protected AlgoProps algoProps() {
      String name = "A_MM_2R2W1p";
      PortCapability pc = PortCapability.portCap("2R2W1p");
      List<String> tags = null;
      List<String> deps = Utils.arrList("2R2W1p_P605",
                                        "2R2W1p_P631"
      );
      // Not pseudo, with no tags and no type props.
      return new AlgoProps(name, pc, false /*pseudo*/, tags, deps, null /*type props*/);
   }

   @Override
   public RV<HashMap<Latency, List<MM_2R2W1p>>> getMacros(AlgoContext ax) {
      // 1. Generate aggregation and diag objects owned by this algo
      HashMap<Latency, Aggregator<MM_2R2W1p>> aggrs = Utils.newHashMap();
      Diag diag = Diag.NEW_EMPTY();
      // 2. Generate macro aggregations
      List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
      // If ax.a holds at least two names joined by '+', exactly those run. Otherwise
      // getAllDepAlgos supplies the list, even when ax.a names one algo.
      for (String algo : ((specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())) {
         diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
      }
      // 3. Generate result as macros per latency, with diagnostics
      return aggrsToRes(aggrs, diag);
   }

   private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R2W1p>> aggrs, AlgoContext ax) {
      AlgoProps algoProps = getAlgoProps(algo);
      AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
      if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
      RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
      addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R2W1p, AlgoContext, MacroLike>() {
         @Override
         public MM_2R2W1p invoke(AlgoContext ax, MacroLike m) { 
          // Each dependency macro must be an MM_2R2W1p_ABSTRACT; any other type fails this cast
          // with ClassCastException.
          return new MM_2R2W1p(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R2W1p_ABSTRACT) m);
         }
      });
      // The caller merges this Diag into the single Diag it returns alongside the aggregated
      // macros.
      return rv.diag();
   }
}
