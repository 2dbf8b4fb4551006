/*
 * Wraps a macro that fixes its port capability to 3R3W and passes types, dynamic power, bank
 * count, gate count and non-flopped latency straight through to it. getAlgo names the wrapper
 * "3R3W", while getActualAlgo gives the wrapped macro's algo name. Two wrappers are equal exactly
 * when their wrapped macros are equal.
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

public class MM_3R3W extends MM_3R3W_ABSTRACT implements MacroLike {
  
  /**
   * Every query besides getAlgo, equals, hashCode and toString is answered by this macro; it is
   * not checked for null, so a null makes those calls throw.
   */
  private final MM_3R3W_ABSTRACT actualMacro;
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // The list combines the superclass's references with those of the wrapped macro, so its cached
    // values stay reachable through this wrapper.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  public MM_3R3W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, 
    MM_3R3W_ABSTRACT actualMacro) {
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
    return "3R3W";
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
    if (!(o instanceof MM_3R3W)) return false;
    final MM_3R3W other = (MM_3R3W) o;
    // The reverse canEqual check keeps equals symmetric when a subclass narrows what it accepts.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof MM_3R3W;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // The result is 1 * 59 plus the wrapped macro's hash, or 102 when that macro is null.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }

  public String toString() {
    return "MM_3R3W(actualMacro=" + this.actualMacro + ")";
  }

}
