/*
 * Wraps a macro of the "4RU" family and reports it under the name "4RU". The constructor builds
 * the base part from the given frequency, words and bits and keeps the wrapped macro. Types,
 * dynamic power, bank count, gate count and non-flopped latency are all forwarded to that macro.
 * getActualAlgo exposes the wrapped macro's own algorithm name. Only the wrapped macro takes part
 * in equality, hashing and the string form.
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
public class MM_4RU extends MM_4RU_ABSTRACT implements MacroLike {

  /**
   * Adds the wrapped macro's references to this object's own, so clearing before reporting also
   * resets values the delegate has cached.
   */
  @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * This must be set to a non-null macro, because every query method here calls it directly.
   */
  @EqualsAndHashCode.Include @ToString.Include private final MM_4RU_ABSTRACT actualMacro;

  public MM_4RU(
    AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
    MM_4RU_ABSTRACT actualMacro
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
    return "4RU";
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
