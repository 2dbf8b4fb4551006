/*
 * Forwards types, dynamic power, bank count, gate count and latency to the MM_1R6W_ABSTRACT macro
 * it holds. It reports "1R6W" as its own algo and the held macro's algo as the actual one.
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
 * Because callSuper is false, the generated equals and hashCode compare only actualMacro and
 * ignore the parent's frequency, words and bits.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R6W extends MM_1R6W_ABSTRACT implements MacroLike {
  private final MM_1R6W_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // This wrapper's references come first, then the held macro's, so everything cached in both is
    // returned in one list.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  public MM_1R6W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
      MM_1R6W_ABSTRACT actualMacro) {
    // The sizing arguments are stored by the parent independently of actualMacro; the delegating
    // getters below read only the held macro.
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return this.actualMacro.types();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return this.actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
    // This returns the held macro's getAlgo, so the name is one level deep even when wrappers are
    // nested.
    return this.actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "1R6W";
  }

  @Override
  public NumBanks getNumBanks() {
    return this.actualMacro.getNumBanks();
  }

  @Override
  public Double getGateCount() {
    return this.actualMacro.getGateCount();
  }

  @Override
  public Latency getNonFloppedLatency() {
    return actualMacro.getNonFloppedLatency();
  }

}
