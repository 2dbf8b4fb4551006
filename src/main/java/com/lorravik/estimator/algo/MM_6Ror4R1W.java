/*
 * Wraps another 6Ror4R1W macro and delegates all estimates to it, reporting the algorithm name
 * 6Ror4R1W while getActualAlgo returns the wrapped macro's name. Types, dynamic power, banks, gate
 * count and non-flopped latency are read from the wrapped instance on every call, and nothing is
 * cached here.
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

@ToString
@EqualsAndHashCode(callSuper=false)
public class MM_6Ror4R1W extends MM_6Ror4R1W_ABSTRACT implements MacroLike {

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // The returned list holds the inherited references followed by those of the wrapped macro.
    List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }


  /**
   * Lombok's equals and hashCode use only this field, so two wrappers are equal exactly when their
   * wrapped macros are.
   */
  private final MM_6Ror4R1W_ABSTRACT actualMacro;
  public MM_6Ror4R1W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_6Ror4R1W_ABSTRACT actualMacro) {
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

  @Override public String getActualAlgo() { return this.actualMacro.getAlgo(); }
  /**
   * This returned name is the only difference from MM_6Ror4R1W_MEMOIR.
   */
  @Override public String getAlgo() { return "6Ror4R1W"; }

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
    return this.actualMacro.getNonFloppedLatency();
  }
}
