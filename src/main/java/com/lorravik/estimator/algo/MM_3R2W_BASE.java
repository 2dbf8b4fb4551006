/*
 * Wraps another macro of the same abstract type and forwards types, dynamic power, bank count,
 * gate count and non-flopped latency to it, so callers get the wrapped macro's figures under the
 * algo name "3R2W_BASE". getActualAlgo reports the wrapped macro's own algo name instead. Equality
 * and hashing depend on the wrapped macro alone.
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

public class MM_3R2W_BASE extends MM_3R2W_ABSTRACT
            implements MacroLike {

  /**
   * Target of every delegating call; the constructor does not check it, so a null here makes those
   * calls throw NullPointerException.
   */
  private final MM_3R2W_ABSTRACT actualMacro;
  
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the wrapped macro's references to the superclass's, so the caches held by the wrapped
    // macro can be reached through the wrapper.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  public MM_3R2W_BASE(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
    MM_3R2W_ABSTRACT actualMacro) {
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
    return actualMacro.getAlgo();
  }
  
  @Override
  public String getAlgo() {
    return "3R2W_BASE";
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

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_3R2W_BASE)) return false;
    final MM_3R2W_BASE other = (MM_3R2W_BASE) o;
    // Asking the other side's canEqual lets a subclass that overrides it refuse equality in both
    // directions, which keeps equals symmetric.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof MM_3R2W_BASE;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // With PRIME 59 and a start of 1 the result is 59 plus the wrapped macro's hash, or 59 + 43 =
    // 102 when it is null.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }

  public String toString() {
    return "MM_3R2W_BASE(actualMacro=" + this.actualMacro + ")";
  }

}
