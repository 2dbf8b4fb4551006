/*
 * Wraps an MM_2R2Wg_ABSTRACT under the name "2R2Wg", forwarding types, dynamic power, bank count,
 * gate count and non-flopped latency to it. getActualAlgo reports the inner macro's getAlgo. The
 * cleanup list joins the inherited refs with the inner macro's refs. Equality and hashing rest on
 * actualMacro alone, with canEqual used for symmetry.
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

public class MM_2R2Wg extends MM_2R2Wg_ABSTRACT implements MacroLike {
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the inner macro's refs so they are returned together with the inherited ones.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * Only field of its own; forwarding calls dereference it, but equals and hashCode handle null.
   */
  private final MM_2R2Wg_ABSTRACT actualMacro;



  public MM_2R2Wg(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2R2Wg_ABSTRACT actualMacro) {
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
    // Returns the inner macro's name, so this differs from getAlgo's "2R2Wg" whenever the inner
    // macro names itself otherwise.
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "2R2Wg";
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
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_2R2Wg)) return false;
    final MM_2R2Wg other = (MM_2R2Wg) o;
    // Both objects must accept each other through canEqual, meaning each is an MM_2R2Wg.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  @Override
  protected boolean canEqual(final Object other) {
    return other instanceof MM_2R2Wg;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // For a null actualMacro this yields 1 * 59 + 43 = 102; otherwise 59 plus the inner hash.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "MM_2R2Wg(actualMacro=" + this.actualMacro + ")";
  }
}
