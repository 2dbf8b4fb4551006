/*
 * Forwarding wrapper for the 12R24W1p family. It holds one concrete MM_12R24W1p_ABSTRACT and
 * delegates to it for types, dynamic power, bank count, gate count and non-flopped latency. It
 * reports "12R24W1p_MEMOIR" as its own algorithm name and the delegate's name as the actual one.
 * Its cleanup list joins the superclass's references with the delegate's.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok-generated equality and hash use only the actualMacro field, not the superclass state.
 */
@EqualsAndHashCode
@ToString
public class MM_12R24W1p_MEMOIR extends MM_12R24W1p_ABSTRACT  
implements MacroLike
{

  private final MM_12R24W1p_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> 
  allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Without the delegate's references, its cached dynamic power would be missing from the list
    // returned here.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_12R24W1p_MEMOIR(AlgoRunner ar, AlgoContext ax,
      Frequency frequency, Words words, Bits bits,
      MM_12R24W1p_ABSTRACT actualMacro) {
      super(ar, ax, frequency, words, bits);
      this.actualMacro = actualMacro;
  }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
      return actualMacro.types();
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
      return actualMacro.getMacroDynamicPower();
    }

    @Override
    public String getActualAlgo() {
      // Reports the delegate's getAlgo, so a delegate that is itself a wrapper shows its own fixed
      // name, not the name of whatever it wraps.
      return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
      return "12R24W1p_MEMOIR";
    }

    @Override
    public NumBanks getNumBanks() {
      return actualMacro.getNumBanks();
    }

    @Override
    public Double getGateCount() {
      return actualMacro.getGateCount();
    }

    @Override
    public Latency getNonFloppedLatency() {
      return actualMacro.getNonFloppedLatency();
    }

    
}
