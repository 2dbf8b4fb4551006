/*
 * Wraps another 1R4W macro and reports under the fixed algo name "1R4W". Types, dynamic power,
 * non-flopped latency, bank count and gate count all come from the wrapped instance. getActualAlgo
 * exposes the wrapped macro's own algo name, so callers can tell which concrete implementation
 * sits behind the label. The wrapper's own base state comes only from the constructor arguments
 * handed to the superclass.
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
 * With callSuper = false, Lombok equality and hashing use only actualMacro, so two wrappers around
 * equal macros compare equal whatever their frequency, words or bits.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R4W extends MM_1R4W_ABSTRACT implements MacroLike {
  private final MM_1R4W_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // The list holds the base-class references first, then the wrapped macro's, so it covers both
    // layers.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_1R4W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
      MM_1R4W_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return actualMacro.types();
  }

  @Override
  public String getAlgo() {
    return "1R4W";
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
