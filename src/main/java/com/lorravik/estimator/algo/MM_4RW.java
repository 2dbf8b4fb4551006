/*
 * Wraps another 4RW macro, reports the algorithm name "4RW", and forwards types, dynamic power,
 * bank count, gate count and latency to the wrapped one. getActualAlgo gives that macro's own
 * name. Equality and hashing depend only on the wrapped macro. An MM_4RW never equals an
 * MM_4RW_MEMOIR that wraps the same macro, because each equals requires its own class.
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

import lombok.ToString;

@ToString
public class MM_4RW extends MM_4RW_ABSTRACT implements MacroLike {

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    // The wrapped macro's references follow this one's, so any values it caches appear in the same
    // list.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * Must be non-null for the forwarding methods, which call it directly; equals and hashCode
   * accept null.
   */
  private final MM_4RW_ABSTRACT actualMacro;

  public MM_4RW(
      AlgoRunner ar,
      AlgoContext ax,
      Frequency frequency,
      Words words,
      Bits bits,
      MM_4RW_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return actualMacro.types();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return this.actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
    // Uses the wrapped macro's getAlgo, so only one level of naming is looked through.
    return this.actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "4RW";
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
    if (!(o instanceof MM_4RW)) return false;
    final MM_4RW other = (MM_4RW) o;
    // Both sides must accept each other through canEqual before the wrapped macros are compared.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null
        ? other$actualMacro != null
        : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof MM_4RW;
  }

  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // 59 times the start value 1, plus the wrapped macro's hash, or plus 43 when it is null.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }
}
