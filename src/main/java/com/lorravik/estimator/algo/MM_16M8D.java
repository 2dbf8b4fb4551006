/*
 * Wraps a concrete MM_16M8D_ABSTRACT implementation and sends every data query on to it: types,
 * dynamic power, bank count, gate count and latency. It reports "16M8D" as its own algorithm name
 * and the wrapped macro's getAlgo as the actual one. allRefsToCleanupBeforeReporting combines the
 * superclass's references with those of the wrapped macro.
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
 * With Lombok's default settings, equality and hashCode are derived from actualMacro only; the
 * superclass state is not included.
 */
@EqualsAndHashCode

@ToString
public class MM_16M8D extends MM_16M8D_ABSTRACT
implements MacroLike
{

  private final MM_16M8D_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> 
  allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // The wrapped macro's references are included so its own cached values are listed with this
    // wrapper's.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_16M8D(AlgoRunner ar, AlgoContext ax,
      Frequency frequency, Words words, Bits bits,
      MM_16M8D_ABSTRACT actualMacro) {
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
      // Shows the name the wrapped macro reports for itself, which identifies the implementation
      // that was chosen.
      return actualMacro.getAlgo();
    }

    @Override
    public String getAlgo() {
      return "16M8D";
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
