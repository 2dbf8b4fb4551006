/*
 * Wraps another 4RW macro under the algorithm name "4RW_MEMOIR". Types, dynamic power, bank count,
 * gate count and latency all come from the wrapped macro, and getActualAlgo exposes its name.
 * Identity rests solely on the wrapped macro, and the instanceof and canEqual checks keep it from
 * equalling MM_4RW or other 4RW classes.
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
public class MM_4RW_MEMOIR extends MM_4RW_ABSTRACT implements MacroLike {

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    // Lists the wrapped macro's references after the parent's, so anything the wrapped macro
    // caches is covered along with this object's own.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * Dereferenced by every forwarding method, so it must be set; only equals and hashCode treat
   * null specially.
   */
  private final MM_4RW_ABSTRACT actualMacro;

  public MM_4RW_MEMOIR(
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
    // Reads getAlgo from the wrapped macro, so a nested wrapper shows its own name rather than the
    // innermost one.
    return this.actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "4RW_MEMOIR";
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
    if (!(o instanceof MM_4RW_MEMOIR)) return false;
    final MM_4RW_MEMOIR other = (MM_4RW_MEMOIR) o;
    // Symmetric test: the other object must also accept this one through its canEqual.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null
        ? other$actualMacro != null
        : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof MM_4RW_MEMOIR;
  }

  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // Result is 59 + the wrapped macro's hash, or 102 when the field is null.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }
}
