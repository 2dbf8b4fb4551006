/*
 * Wraps another 4RU macro and reports its own algorithm name, "4RU_MEMOIR". It passes types,
 * dynamic power, bank count, gate count and latency straight to the wrapped macro. getActualAlgo
 * returns the wrapped macro's name, so callers can tell which implementation produced the figures.
 * Equality and hashing depend only on the wrapped macro.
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
public class MM_4RU_MEMOIR extends MM_4RU_ABSTRACT implements MacroLike {

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Appends the wrapped macro's references after this one's own, so cached values inside it,
    // such as MM_4RU_A95's power table, are listed too.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * Every delegating method dereferences this, so it must be non-null for them; only equals and
   * hashCode handle null.
   */
  private final MM_4RU_ABSTRACT actualMacro;

  public MM_4RU_MEMOIR(
      AlgoRunner ar,
      AlgoContext ax,
      Frequency frequency,
      Words words,
      Bits bits,
      MM_4RU_ABSTRACT actualMacro) {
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
    // Calls the wrapped macro's getAlgo, not its getActualAlgo, so a wrapper around a wrapper
    // reports the inner wrapper's name.
    return this.actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "4RU_MEMOIR";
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
    if (!(o instanceof MM_4RU_MEMOIR)) return false;
    final MM_4RU_MEMOIR other = (MM_4RU_MEMOIR) o;
    // The check is symmetric: the other object's canEqual must accept this one too.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null
        ? other$actualMacro != null
        : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof MM_4RU_MEMOIR;
  }

  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // Gives 59 plus the wrapped macro's hash, or 59 + 43 = 102 when it is null.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }
}
