/*
 * Wraps a concrete "4R6W1p" macro and exposes it under the "4R6W1p_MEMOIR" name. The constructor
 * builds the base part from the given frequency, words and bits and keeps the wrapped macro. Each
 * query for types, dynamic power, banks, gate count or non-flopped latency is forwarded to the
 * wrapped macro. getActualAlgo reports the wrapped macro's own algorithm name. Equality and
 * toString look only at the wrapped macro.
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

@ToString(onlyExplicitlyIncluded = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class MM_4R6W1p_MEMOIR extends MM_4R6W1p_ABSTRACT implements MacroLike {

  /**
   * Includes the wrapped macro's references, so its cached values are also cleared before
   * reporting.
   */
  @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * This is the only field in equals and hashCode, so wrappers around equal macros are equal even
   * when their own sizing differs.
   */
  @EqualsAndHashCode.Include @ToString.Include private final MM_4R6W1p_ABSTRACT actualMacro;

  public MM_4R6W1p_MEMOIR(
    AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
    MM_4R6W1p_ABSTRACT actualMacro
  ) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return actualMacro.types();
  }

  @Override public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  @Override public String getActualAlgo() {
    return actualMacro.getAlgo();
  }

  @Override public String getAlgo() {
    return "4R6W1p_MEMOIR";
  }

  @Override public NumBanks getNumBanks() {
    return actualMacro.getNumBanks();
  }

  @Override public Double getGateCount() {
    return actualMacro.getGateCount();
  }

  @Override public Latency getNonFloppedLatency() {
    return actualMacro.getNonFloppedLatency();
  }
}
