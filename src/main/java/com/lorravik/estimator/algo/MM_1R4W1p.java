/*
 * Wraps another 1R4W1p macro and reports under the fixed algo name "1R4W1p". Types, dynamic power,
 * non-flopped latency, bank count and gate count all come from the wrapped instance. getActualAlgo
 * returns the wrapped macro's own algo name, which shows which concrete implementation is behind
 * the label. The wrapper's own base state comes only from the constructor arguments handed to the
 * superclass.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;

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

/**
 * With callSuper = false, Lombok builds equals and hashCode from actualMacro alone, so wrappers
 * around equal macros are equal even when their frequency, words or bits differ.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R4W1p extends MM_1R4W1p_ABSTRACT implements MacroLike {
  private final MM_1R4W1p_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // The list holds the base-class references first, then those of the wrapped macro, so it
    // covers both layers.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_1R4W1p(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
      MM_1R4W1p_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return actualMacro.types();
  }

  @Override
  public String getAlgo() {
    return "1R4W1p";
  }

  @Override
  public String getActualAlgo() {
    return actualMacro.getAlgo();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  @Override
  public Latency getNonFloppedLatency() {
    return actualMacro.getNonFloppedLatency();
  }

  @Override
  public NumBanks getNumBanks() {
    return actualMacro.getNumBanks();
  }

  @Override
  public Double getGateCount() {
    return actualMacro.getGateCount();
  }
}
