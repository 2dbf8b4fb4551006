/*
 * Merges the macros of several dependency algos into one set of MM_2R2W macros grouped by latency.
 * getMacros picks which algos to run. genMacrosForOneAlgo then gets each one from algoRunner, runs
 * it under a context tagged with that algo's short name, and wraps every returned macro as an
 * MM_2R2W in the shared per-latency aggregators. Each run's diagnostics are gathered into one
 * Diag, and aggrsToRes turns the aggregators and that Diag into the result.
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
 * 1. Combine all 2R2W macros
 */
public class A_MM_2R2W extends AlgoBase<MM_2R2W> {

   private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W.class);
   /**
    * Read once when the class loads, so a later change to the log level does not switch the debug
    * message below on or off.
    */
   private static final boolean debug = L.isDebugEnabled();

   public A_MM_2R2W() {
   }

   public A_MM_2R2W(AlgoRunner algoRunner) {
      super(algoRunner);
   }

   @Override
   protected AlgoProps algoProps() {
      String name = "A_MM_2R2W";
      PortCapability pc = PortCapability.portCap("2R2W");
      List<String> tags = null;
      List<String> deps = Utils.arrList(
         "2R2W_1p_RL",
         "2R2W_2p_RL",
         "2R2W_A53",
         "2R2W_A553",
         "2R2W_A653",
         "2R2W_A75",
         "2R2W_A76",
         "2R2W_A77",
         "2R2W_A78",
         "2R2W_A83",
         "2R2W_B50",
         "2R2W_B750",
         "2R2W_B751",
         "2R2W_B752",
         "2R2W_LIB"
      );
      // Registered as a non-pseudo algo with no tags and no type props.
      return new AlgoProps(name, pc, false /*pseudo*/, tags, deps, null /*type props*/);
   }

   @Override
   public RV<HashMap<Latency, List<MM_2R2W>>> getMacros(AlgoContext ax) {
      // 1. Generate aggregation and diag objects owned by this algo
      HashMap<Latency, Aggregator<MM_2R2W>> aggrs = Utils.newHashMap();
      Diag diag = Diag.NEW_EMPTY();
      // 2. Generate macro aggregations
      List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
      // With two or more '+'-separated names in ax.a, only those algos run, in that order. With
      // one name or none, the loop uses getAllDepAlgos instead, so a single name does not narrow
      // the run.
      for (String algo : ((specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos())) {
         diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
      }
      // 3. Generate result as macros per latency, with diagnostics
      return aggrsToRes(aggrs, diag);
   }

   private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_2R2W>> aggrs, AlgoContext ax) {
      AlgoProps algoProps = getAlgoProps(algo);
      AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);
      if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
      RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
      addToAggr(ax, aggrs, rv, new Utils.fn2<MM_2R2W, AlgoContext, MacroLike>() {
         @Override
         public MM_2R2W invoke(AlgoContext ax, MacroLike m) { 
          // Every macro a dependency returns must be an MM_2R2W_ABSTRACT, or this cast throws
          // ClassCastException.
          return new MM_2R2W(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R2W_ABSTRACT) m);
         }
      });
      // Only the dependency's diagnostics come back; its macros are already in aggrs through the
      // converter above.
      return rv.diag();
   }
}
