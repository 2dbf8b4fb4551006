/*
 * Wraps another 8R8W1p macro, actualMacro, and reports the fixed algorithm name "8R8W1p". Every
 * other query (types, dynamic power, bank count, gate count, latency, actual algorithm name) is
 * passed straight to the wrapped macro. Equality and hashing depend only on actualMacro.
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

public class MM_8R8W1p extends MM_8R8W1p_ABSTRACT implements
    MacroLike {

  private final MM_8R8W1p_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret =
                                Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // The wrapped macro's references are appended after this object's own, so cached values held
    // by actualMacro appear in the same cleanup list.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_8R8W1p(AlgoRunner ar, AlgoContext ax,
                   Frequency frequency, Words words, Bits bits,
                   MM_8R8W1p_ABSTRACT actualMacro) {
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
    // Reports the wrapped macro's name; wrapping an MM_8R8W1p_P54, for example, gives "8R8W1p_P54"
    // here while getAlgo stays "8R8W1p".
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "8R8W1p";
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
    if (!(o instanceof MM_8R8W1p)) return false;
    final MM_8R8W1p other = (MM_8R8W1p)o;
    // Asking the other object's canEqual keeps the relation symmetric when one side is a subclass
    // that narrows equality.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
  }

  @Override
  protected boolean canEqual(final Object other) {
    return other instanceof MM_8R8W1p;
  }

  @Override
  public int hashCode() {
    final int prime = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // With a null actualMacro the result is 1 × 59 + 43 = 102; otherwise it is 59 plus the wrapped
    // macro's hash code.
    result = result * prime + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "MM_8R8W1p(actualMacro=" + this.actualMacro + ")";
  }

}
