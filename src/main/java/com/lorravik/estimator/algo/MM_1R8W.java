/*
 * Wraps another 1R8W macro and forwards types, dynamic power, bank count, gate count and latency
 * to it. getAlgo reports this wrapper's fixed label "1R8W", and getActualAlgo reports the wrapped
 * macro's label. Lombok generates equals, hashCode and toString from the single actualMacro field.
 */
package com.lorravik.estimator.algo;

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

import lombok.EqualsAndHashCode;
import lombok.ToString;

import static com.lorravik.common.util.Utils.newArrList;

@EqualsAndHashCode @ToString
public class MM_1R8W extends MM_1R8W_ABSTRACT implements MacroLike {
  private final MM_1R8W_ABSTRACT actualMacro ;

  public MM_1R8W(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
                 MM_1R8W_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits) ;
    this.actualMacro = actualMacro ;
  }

  @Override public LinkedHashMap<String, Pair<Object, Integer>> types() { return actualMacro.types() ; }

  @Override public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Joins the parent's references with the wrapped macro's, so resetting them also clears the
    // wrapped macro's exposed caches, such as the dynamic-power reference of MM_1R8W_A109.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret ;
  }

  /**
   * Returns the wrapped macro's getAlgo, for example "1R8W_A109" when it wraps MM_1R8W_A109.
   */
  @Override public String getActualAlgo() { return actualMacro.getAlgo() ; }
  @Override public String getAlgo() { return "1R8W" ; }

  @Override
public NumBanks getNumBanks() {
    return actualMacro.getNumBanks() ;
  }

  @Override
public Double getGateCount() {
    return actualMacro.getGateCount() ;
  }

  @Override
public Latency getNonFloppedLatency() {
    return actualMacro.getNonFloppedLatency() ;
  }

}
