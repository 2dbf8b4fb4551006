/*
 * Stands in front of a concrete "4R6W1p" macro and exposes it under the plain "4R6W1p" name. Every
 * calculated figure is taken from the wrapped macro: types, dynamic power, bank count, gate count
 * and non-flopped latency. The constructor also builds this object's own base part from the
 * frequency, words and bits it is given. Equality and toString look only at the wrapped macro, and
 * cleanup references come from both levels.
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
public class MM_4R6W1p extends MM_4R6W1p_ABSTRACT implements MacroLike {

  /**
   * Lists this object's own references first and then the wrapped macro's, so clearing them before
   * reporting resets both levels.
   */
  @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * This must be non-null, because every delegating method below calls it with no check.
   */
  @EqualsAndHashCode.Include @ToString.Include private final MM_4R6W1p_ABSTRACT actualMacro;

  public MM_4R6W1p(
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

  /**
   * Names the implementation that actually does the work, unlike getAlgo, which returns this
   * wrapper's fixed label.
   */
  @Override public String getActualAlgo() {
    return actualMacro.getAlgo();
  }

  @Override public String getAlgo() {
    return "4R6W1p";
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
