/*
 * Wraps another 1R4W macro and forwards types, dynamic power, bank count, gate count and latency
 * to it, while reporting its own algorithm name. getActualAlgo exposes the wrapped macro's getAlgo
 * value, so callers can see both names. Equality and hashing depend only on the wrapped macro.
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

public class MM_1R4W_MEMOIR extends MM_1R4W_ABSTRACT implements MacroLike {

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the wrapped macro's refs so that clearing before reporting also reaches its caches,
    // such as the cached dynamic power in MM_1R4W_A67.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  private final MM_1R4W_ABSTRACT actualMacro;

  public MM_1R4W_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R4W_ABSTRACT actualMacro) {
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
    // Returns the wrapped macro's getAlgo, not its getActualAlgo, so a wrapped MM_1R4W_A67 yields
    // 1R4W_A67.
    return this.actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "1R4W_MEMOIR";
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
    return this.actualMacro.getNonFloppedLatency();
  }

  @Override
  public boolean equals(final Object o) {
      if (o == this) return true;
      if (!(o instanceof MM_1R4W_MEMOIR)) return false;
      final MM_1R4W_MEMOIR other = (MM_1R4W_MEMOIR) o;
      // The other side's canEqual must also accept this object, so a subclass that narrows
      // canEqual never compares equal to a plain wrapper.
      if (!other.canEqual(this)) return false;
      final Object this$actualMacro = this.actualMacro;
      final Object other$actualMacro = other.actualMacro;
      if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
      return true;
  }

  protected boolean canEqual(final Object other) {
      return other instanceof MM_1R4W_MEMOIR;
  }

  @Override
  public int hashCode() {
      final int PRIME = 59;
      int result = 1;
      final Object $actualMacro = this.actualMacro;
      // If actualMacro hashes to 7, the result is 59 + 7 = 66; a null wrapped macro contributes
      // 43, giving 102.
      result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
      return result;
  }

  @Override
  public String toString() {
      return "MM_1R4W_MEMOIR(actualMacro=" + this.actualMacro + ")";
  }
}
