/*
 * Builds, for each cell key, the expected READ, WRITE and NOOP activity of a macro. It weights
 * each port capability's cell usage by the probability the ActivityFactor gives that capability.
 * The constructor does all the work: it adds up the weighted counts from the MacroDynamicPower
 * breakups, then divides each key's totals by that key's cell count from CellCountBreakup.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.CellCountBreakup.CellKey;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityBreakup implements Serializable, Summarizable {

  private static final Logger L = LoggerFactory.getLogger(ActivityBreakup.class);
  
  private static enum TYPE {
    READ, WRITE, NOOP
  }

  private final Map<CellKey, EnumMap<TYPE, Double>> value = new HashMap<>();
  
  /**
   * Each getter throws NullPointerException for a key the constructor never saw, because value.get
   * returns null.
   */
  public Double getNoopActivity(CellKey key) {
	  return value.get(key).get(TYPE.NOOP);
  }
  
  public Double getReadActivity(CellKey key) {
	  return value.get(key).get(TYPE.READ);
  }
  
  public Double getWriteActivity(CellKey key) {
	  return value.get(key).get(TYPE.WRITE);
  }
  
  public ActivityBreakup (PortCapability macroPC, ActivityFactor af, CellCountBreakup ccb, MacroDynamicPower mdp) {

    Map<PortCapability, Double> probs = af.getProbs(macroPC);

    for (PortCapability pc : probs.keySet()) {
      DynamicPowerBreakup dp = mdp.getForTotal(pc);
      // A port capability that has a probability but no dynamic power breakup stops construction
      // instead of being skipped.
      if (dp == null) throw new NullPointerException("DynamicPower for pc=" + pc + " not found in mdp=" + mdp.summary());      
      double prob = probs.get(pc);
      for (CellKey cellKey : dp.cellKeySet()) {
        // A new cell key starts with all three types at 0.0, so the additions below always find an
        // existing value to read.
        if (!(value.containsKey(cellKey))) {
          value.put(cellKey, new EnumMap<TYPE, Double>(TYPE.class));
          for (TYPE type : TYPE.values()) {
            value.get(cellKey).put(type, 0.0);
          }
        }
        Map<PortCapability,Integer> cnts = dp.cellKeyPortCountMap(cellKey);
        for (PortCapability cpc : cnts.keySet()) {
          if (PortCapability.PC_NOOP.equals(cpc)) {
            double existing = value.get(cellKey).get(TYPE.NOOP);
            double toadd = (double)cnts.get(cpc) * prob;
            value.get(cellKey).put(TYPE.NOOP, existing + toadd);
          }
          else {
            double existingr = value.get(cellKey).get(TYPE.READ);
            double existingw = value.get(cellKey).get(TYPE.WRITE);
            // For example, prob 0.5 with 2 read ports, 1 write port and 4 cells adds 4.0 to READ
            // and 2.0 to WRITE.
            double toaddr = (double)cpc.numReadPorts() * (double)cnts.get(cpc) * prob;
            double toaddw = (double)cpc.numWritePorts() * (double)cnts.get(cpc) * prob;
            value.get(cellKey).put(TYPE.READ, existingr + toaddr);
            value.get(cellKey).put(TYPE.WRITE, existingw + toaddw);
          }
        }
      }
    }

    // Turns the sums into per-cell activity: a READ of 4.0 over a cell count of 8 becomes 0.5. A
    // key in ccb that is missing from the sums throws, while keys found only in the sums keep
    // their undivided totals.
    for (CellKey cellKey : ccb.cellKeySet()) {
      EnumMap<TYPE, Double> em = value.get(cellKey);
      if (em == null) throw new NullPointerException("Activity breakup missing for cellKey:" + cellKey.summary());

      for (Map.Entry<TYPE, Double> e : em.entrySet()) {
        e.setValue(e.getValue() / (double)ccb.cellKeyCount(cellKey));
      }
    }

  }

  @Override public String summary() {
    return Utils.summary(value);
  }
  
  public Map<CellKey, EnumMap<TYPE, Double>> getValue() {
	return value;
}

  
}
