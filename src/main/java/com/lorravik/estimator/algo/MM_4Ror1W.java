/*
 * Wraps a concrete four-read-or-one-write macro and reports its own algo name, "4Ror1W", while
 * forwarding types, dynamic power, bank count, gate count and non-flopped latency to the wrapped
 * macro. Lombok generates toString, and it builds equals and hashCode from the actualMacro field
 * alone, without the superclass.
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

// Reports algo "4Ror1W" and delegates everything else to the concrete macro it wraps.
@ToString
@EqualsAndHashCode(callSuper = false)
public class MM_4Ror1W extends MM_4Ror1W_ABSTRACT implements MacroLike {
  private final MM_4Ror1W_ABSTRACT actualMacro; // the concrete macro this wrapper delegates to

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    final List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the wrapped macro's references as well, so a reset before reporting also clears caches
    // held inside actualMacro, such as the _dpRef of MM_4Ror1W_A194.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());

    return ret;
  }


  public MM_4Ror1W(final AlgoRunner ar, final AlgoContext ax, final Frequency frequency, final Words words, final Bits bits, final MM_4Ror1W_ABSTRACT actualMacro) {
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
    // Returns the wrapped macro's getAlgo, so a wrapper around MM_4Ror1W_A194 reports
    // "4Ror1W_A194" here while getAlgo reports "4Ror1W".
    return actualMacro.getAlgo();
  }

  @Override
  public String getAlgo() {
    return "4Ror1W";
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
