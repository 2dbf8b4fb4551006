/*
 * Wraps another 4RWs macro under the algorithm name "4RWs_MEMOIR" and forwards types, dynamic
 * power, bank count, gate count and non-flopped latency to it. Its structure matches the plain
 * 4RWs wrapper, and only the reported name differs. getActualAlgo still gives the wrapped macro's
 * own name, and cleanup references join the superclass list with the wrapped macro's list.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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
@EqualsAndHashCode(callSuper = false)
public class MM_4RWs_MEMOIR extends MM_4RWs_ABSTRACT implements MacroLike {
  /**
   * Delegate for all estimates; Lombok equality and hashing use this field and ignore superclass
   * state.
   */
  private final MM_4RWs_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Joins both lists so that cleanup before reporting also reaches cached values held inside the
    // wrapped macro.
    List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_4RWs_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4RWs_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return actualMacro.types();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
    // Reports the wrapped macro's getAlgo, so a nested wrapper contributes its fixed name rather
    // than its own actual algorithm.
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "4RWs_MEMOIR";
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
