/*
 * Wraps another 4RWs macro and reports it under the fixed algorithm name "4RWs". Types, dynamic
 * power, bank count, gate count and non-flopped latency are all forwarded to the wrapped instance.
 * getActualAlgo exposes the wrapped macro's own algorithm name, and cleanup references join this
 * object's superclass list with the wrapped macro's list.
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
public class MM_4RWs extends MM_4RWs_ABSTRACT implements MacroLike {
  /**
   * The macro that every estimate is delegated to; because callSuper is false, Lombok's generated
   * equals and hashCode compare this field and ignore superclass state.
   */
  private final MM_4RWs_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Both this wrapper's references and the wrapped macro's references are returned, so cleanup
    // before reporting also reaches cached state held inside the wrapped macro.
    List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_4RWs(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4RWs_ABSTRACT actualMacro) {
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
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "4RWs";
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
