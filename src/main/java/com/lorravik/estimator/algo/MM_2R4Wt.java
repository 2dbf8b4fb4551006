/*
 * Wraps a concrete 2R4Wt macro and forwards types, dynamic power, bank count, gate count and
 * latency to it. It reports "2R4Wt" as its own algo name while exposing the wrapped macro's name
 * as the actual algo. Identity and hashing come solely from the wrapped macro.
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

public class MM_2R4Wt extends MM_2R4Wt_ABSTRACT implements MacroLike {

  /**
   * Delegate that answers every modelling query; it is also the only input to equals and hashCode.
   */
  private final MM_2R4Wt_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the delegate's references, so cached state held inside the wrapped macro is listed as
    // well.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_2R4Wt(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2R4Wt_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return actualMacro.types();
  }

  public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  public String getActualAlgo() {
    // Returns the delegate's getAlgo, so the result names the concrete algorithm, whereas getAlgo
    // here always returns "2R4Wt".
    return actualMacro.getAlgo();
  }

  public String getAlgo() {
    return "2R4Wt";
  }

  public NumBanks getNumBanks() {
    return actualMacro.getNumBanks();
  }

  public Double getGateCount() {
    return actualMacro.getGateCount();
  }

  public Latency getNonFloppedLatency() {
    return actualMacro.getNonFloppedLatency();
  }
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_2R4Wt)) return false;
    final MM_2R4Wt other = (MM_2R4Wt) o;
    // Asks the other object whether it accepts this one, so a subclass that narrows canEqual keeps
    // equality symmetric.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof MM_2R4Wt;
  }

  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // The result is 59 plus the delegate's hash, or 1 * 59 + 43 = 102 when the delegate is null.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }

  public String toString() {
    return "MM_2R4Wt(actualMacro=" + this.actualMacro + ")";
  }
}
