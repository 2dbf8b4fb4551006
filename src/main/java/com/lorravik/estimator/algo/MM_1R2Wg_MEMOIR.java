/*
 * Wraps another 1R2Wg macro and forwards types, dynamic power, bank count, gate count and latency
 * to it. It reports its own algorithm name and gives the wrapped macro's name as the actual
 * algorithm. Lombok generates equals, hashCode and toString from actualMacro, its only instance
 * field.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;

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

@ToString
@EqualsAndHashCode(callSuper=false)
public class MM_1R2Wg_MEMOIR extends MM_1R2Wg_ABSTRACT implements MacroLike {

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Merges this wrapper's refs with those of the wrapped macro, so caches held by both reach the
    // caller.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  /**
   * Must be non-null, because every override except getAlgo dereferences it.
   */
  private final MM_1R2Wg_ABSTRACT actualMacro;

  public MM_1R2Wg_MEMOIR(
      AlgoRunner ar,
      AlgoContext ax,
      Frequency frequency,
      Words words,
      Bits bits,
      MM_1R2Wg_ABSTRACT actualMacro
      ) {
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
    // Gives the wrapped macro's own name, for example "1R2Wg_A221" when it wraps MM_1R2Wg_A221.
    return actualMacro.getAlgo();
  }


  @Override
  public String getAlgo() {
    return "1R2Wg_MEMOIR";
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
