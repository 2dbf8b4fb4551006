/*
 * Forwards types, dynamic power, bank count, gate count and latency to the MM_1R6W1p_ABSTRACT
 * macro it holds. Its own algo name is "1R6W1p", and the held macro's algo is reported as the
 * actual one.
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

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * With callSuper false, the Lombok-generated equality and hash depend only on actualMacro, not on
 * the inherited sizing state.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_1R6W1p extends MM_1R6W1p_ABSTRACT implements MacroLike {
  private final MM_1R6W1p_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // The list joins this wrapper's references with the held macro's, so cached values inside the
    // delegate are included too.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  public MM_1R6W1p(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
      MM_1R6W1p_ABSTRACT actualMacro) {
    // Frequency, words and bits go to the parent and are not compared with the held macro's own
    // values.
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return this.actualMacro.types();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return this.actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
    // This reads the held macro's getAlgo, not its getActualAlgo, so only one level of wrapping is
    // unwound.
    return this.actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "1R6W1p";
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
    return actualMacro.getNonFloppedLatency();
  }

}
