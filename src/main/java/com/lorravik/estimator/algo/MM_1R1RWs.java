/*
 * Delegates a macro of the 1R1RWs port family to a wrapped MM_1R1RWs_ABSTRACT. It forwards types,
 * dynamic power, bank count, gate count and latency to it. getAlgo returns this wrapper's fixed
 * name, while getActualAlgo returns the wrapped macro's name.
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
 * The generated equals and hashCode compare only actualMacro, because callSuper is false.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R1RWs extends MM_1R1RWs_ABSTRACT implements MacroLike {

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(
      super.allRefsToCleanupBeforeReporting());
    // Combines the superclass references with every reference the wrapped macro lists, so nested
    // caches are reached as well.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  private final MM_1R1RWs_ABSTRACT actualMacro;

  public MM_1R1RWs(
    AlgoRunner ar,
    AlgoContext ax,
    Frequency frequency,
    Words words,
    Bits bits,
    MM_1R1RWs_ABSTRACT actualMacro) {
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
    // Names the algorithm of the wrapped macro, not this wrapper's "1R1RWs".
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "1R1RWs";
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
