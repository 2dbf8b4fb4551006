/*
 * Presents a two-port macro under the fixed algorithm name "2RW" while passing every estimate
 * (types, dynamic power, bank count, gate count and latency) through to the concrete macro given
 * at construction, and getActualAlgo reports that inner macro's name. Equality and hashing depend
 * only on that inner macro, and the cleanup list joins this object's references with the inner
 * one's.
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

public class MM_2RW extends MM_2RW_ABSTRACT implements MacroLike {

  /**
   * The concrete estimator that all queries delegate to; it is never replaced after construction.
   */
  private final MM_2RW_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.<AtomicReference<?>>newArrList(super.allRefsToCleanupBeforeReporting());
    // Appends the inner references so that cleanup before reporting also reaches the delegate's
    // caches, such as its dynamic-power table.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_2RW(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2RW_ABSTRACT actualMacro) {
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
    return "2RW";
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
    if (o == this) {
      return true;
    }
    if (!(o instanceof MM_2RW)) {
      return false;
    }
    final MM_2RW other = (MM_2RW) o;
    // canEqual lets a subclass of MM_2RW refuse equality with a plain MM_2RW, which keeps equals
    // symmetric.
    if (!other.canEqual(this)) {
      return false;
    }
    final Object thisActualMacro = this.actualMacro;
    final Object otherActualMacro = other.actualMacro;
    if (thisActualMacro == null ? otherActualMacro != null : !thisActualMacro.equals(otherActualMacro)) {
      return false;
    }
    return true;
  }

  @Override
  protected boolean canEqual(final Object other) {
    return other instanceof MM_2RW;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // Hashes one field as 1 times 59 plus its hash: a delegate hash of 10 gives 69, and a null
    // delegate gives 59 + 43 = 102.
    result = (result * PRIME) + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "MM_2RW(actualMacro=" + this.actualMacro + ")";
  }
}
