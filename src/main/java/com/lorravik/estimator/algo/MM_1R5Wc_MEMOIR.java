/*
 * Wraps another MM_1R5Wc_ABSTRACT macro and forwards types, dynamic power, bank count, gate count
 * and non-flopped latency to it. The wrapper reports its own fixed algo name, while getActualAlgo
 * reports the wrapped macro's name. Lombok-generated equals and hashCode cover only the wrapped
 * macro and skip superclass state.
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

@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R5Wc_MEMOIR extends MM_1R5Wc_ABSTRACT implements MacroLike {
  /**
   * The macro every query is delegated to; it is the only field Lombok compares.
   */
  private final MM_1R5Wc_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Combines this wrapper's references with the wrapped macro's, so both sets are returned
    // together.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_1R5Wc_MEMOIR(AlgoRunner ar, AlgoContext ax,
      Frequency frequency, Words words, Bits bits,
      MM_1R5Wc_ABSTRACT actualMacro) {
    // Frequency, words and bits go only to this wrapper's superclass, not to the wrapped macro.
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return this.actualMacro.types();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return this.actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
    // Reports the wrapped macro's getAlgo, for example "1R5Wc_F3" when it wraps an MM_1R5Wc_F3.
    return this.actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "1R5Wc_MEMOIR";
  }

  @Override
  public NumBanks getNumBanks() {
    return this.actualMacro.getNumBanks();
  }

  @Override
  public Double getGateCount() {
    return this.actualMacro.getGateCount();
  }

  @Override
  public Latency getNonFloppedLatency() {
    return this.actualMacro.getNonFloppedLatency();
  }
}
