/*
 * Wraps another 3R1W macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. It reports its own algorithm name as 3R1W_BASE and gives the wrapped
 * macro's name as the actual algorithm.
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

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_3R1W_BASE extends MM_3R1W_ABSTRACT implements MacroLike {
  /**
   * Wrapped macro that every forwarding method calls. Lombok's equals and hashCode use only this
   * field and leave out the superclass state.
   */
  private final MM_3R1W_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret =
        newArrList(super.allRefsToCleanupBeforeReporting());
    // Appends the wrapped macro's refs, so cleanup also reaches whatever that macro caches, such
    // as its power table.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_3R1W_BASE(
      AlgoRunner ar, AlgoContext ax,
      Frequency frequency,
      Words words,
      Bits bits,
      MM_3R1W_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return actualMacro.types();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
    // Uses the wrapped macro's getAlgo, not its getActualAlgo; wrapping a B790 instance, for
    // example, yields 3R1W_B790.
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "3R1W_BASE";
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
}
