/*
 * Wraps another MM_2R2W_ABSTRACT under the name "2R2W_BASE" and forwards types, dynamic power,
 * bank count, gate count and non-flopped latency to it. getActualAlgo reports the inner macro's
 * getAlgo, and the cleanup list joins the inherited refs with the inner macro's refs. Equality and
 * hashing depend only on actualMacro, and canEqual keeps the comparison symmetric.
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

public class MM_2R2W_BASE extends MM_2R2W_ABSTRACT implements MacroLike {
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Includes the inner macro's refs, so its cached values are in the returned list along with
    // the wrapper's own.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * The only state beyond the superclass; every forwarding method dereferences it, while equals
   * and hashCode accept null.
   */
  private final MM_2R2W_ABSTRACT actualMacro;



  public MM_2R2W_BASE(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2R2W_ABSTRACT actualMacro) {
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
    // Wrapping an MM_2R2W_B752 gives "2R2W_B752" here, while getAlgo stays "2R2W_BASE".
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "2R2W_BASE";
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
    if (!(o instanceof MM_2R2W_BASE)) return false;
    final MM_2R2W_BASE other = (MM_2R2W_BASE) o;
    // Asks the other object whether it accepts this one, so both sides must be MM_2R2W_BASE
    // instances.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  @Override
  protected boolean canEqual(final Object other) {
    return other instanceof MM_2R2W_BASE;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // With a null actualMacro the result is 1 * 59 + 43 = 102; otherwise it is 59 plus the inner
    // hash, under int overflow.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "MM_2R2W_BASE(actualMacro=" + this.actualMacro + ")";
  }
}
