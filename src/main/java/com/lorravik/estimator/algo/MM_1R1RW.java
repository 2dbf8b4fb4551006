/*
 * Wraps another 1R1RW macro and reports it under the fixed algorithm name "1R1RW". It forwards
 * types, dynamic power, bank count, gate count and latency to the wrapped macro, and getActualAlgo
 * exposes the wrapped macro's own name.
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
 * Lombok equality uses only actualMacro (callSuper = false), so two wrappers are equal exactly
 * when their wrapped macros are.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R1RW extends MM_1R1RW_ABSTRACT implements MacroLike {

  private final MM_1R1RW_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Includes the wrapped macro's references, so clearing this list also resets the caches held
    // inside actualMacro.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_1R1RW(
      AlgoRunner _ar,
      AlgoContext _ax,
      Frequency frequency,
      Words words,
      Bits bits,
      MM_1R1RW_ABSTRACT actualMacro) {

    super(_ar, _ax, frequency, words, bits);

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
    // Reports the delegate's getAlgo, not its getActualAlgo, so only one level of wrapping is
    // looked through.
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "1R1RW";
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
