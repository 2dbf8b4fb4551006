/*
 * Wraps another macro of the "4R5Ws" family and reports that macro's figures under its own
 * algorithm name. The wrapper builds its own base part from the frequency, words and bits it is
 * given. Types, dynamic power, bank count, gate count and non-flopped latency all come from the
 * wrapped macro. getAlgo returns the wrapper's fixed name, while getActualAlgo returns the wrapped
 * macro's name. Equality, hashing and the string form look only at the wrapped macro.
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

@ToString(onlyExplicitlyIncluded = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class MM_4R5Ws_MEMOIR extends MM_4R5Ws_ABSTRACT implements MacroLike {

  /**
   * Joins the base class's references with the wrapped macro's, so cleanup before reporting also
   * reaches cached values held inside the delegate.
   */
  @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  /**
   * This is the only field used by equals, hashCode and toString, so two wrappers around equal
   * macros are equal even when their own frequency, words or bits differ.
   */
  @EqualsAndHashCode.Include @ToString.Include private final MM_4R5Ws_ABSTRACT actualMacro;

  public MM_4R5Ws_MEMOIR(
    AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
    MM_4R5Ws_ABSTRACT actualMacro
  ) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return actualMacro.types();
  }

  @Override public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  @Override public String getActualAlgo() {
    return actualMacro.getAlgo();
  }

  @Override public String getAlgo() {
    return "4R5Ws_MEMOIR";
  }

  @Override public NumBanks getNumBanks() {
    return actualMacro.getNumBanks();
  }

  @Override public Double getGateCount() {
    return actualMacro.getGateCount();
  }

  @Override public Latency getNonFloppedLatency() {
    return actualMacro.getNonFloppedLatency();
  }
}
