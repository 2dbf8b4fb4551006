/*
 * Wraps another MM_1R4Wc_ABSTRACT macro and forwards types, dynamic power, banks, gate count and
 * latency to it. It reports 1R4Wc as its own algorithm and the wrapped macro's getAlgo as the
 * actual one. Cleanup refs from both levels are merged, and equality and hashing follow only the
 * wrapped macro.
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

public class MM_1R4Wc extends MM_1R4Wc_ABSTRACT implements MacroLike {

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Includes the wrapped macro's refs so that whatever it lists for clearing is cleared along
    // with this wrapper's refs.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  private final MM_1R4Wc_ABSTRACT actualMacro;

  public MM_1R4Wc(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R4Wc_ABSTRACT actualMacro) {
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
    // Reports the wrapped macro's getAlgo value, so a chain of wrappers exposes only the next
    // level's name.
    return this.actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    // A fixed name for this wrapper, independent of which macro it wraps.
    return "1R4Wc";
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
      if (!(o instanceof MM_1R4Wc)) return false;
      final MM_1R4Wc other = (MM_1R4Wc) o;
      // Checks canEqual from the other side so equality stays symmetric when a subclass narrows
      // canEqual.
      if (!other.canEqual(this)) return false;
      final Object this$actualMacro = this.actualMacro;
      final Object other$actualMacro = other.actualMacro;
      if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
      return true;
  }

  protected boolean canEqual(final Object other) {
      return other instanceof MM_1R4Wc;
  }

  @Override
  public int hashCode() {
      final int PRIME = 59;
      int result = 1;
      final Object $actualMacro = this.actualMacro;
      // A wrapped macro hashing to 10 gives 59 + 10 = 69; a null one contributes 43, giving 102.
      result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
      return result;
  }

  @Override
  public String toString() {
      return "MM_1R4Wc(actualMacro=" + this.actualMacro + ")";
  }
}
