/*
 * Wraps a concrete MM_4R5Ws_ABSTRACT implementation supplied by the caller and forwards component
 * types, dynamic power, bank count, gate count and non-flopped latency to it. getAlgo reports the
 * generic family name, while getActualAlgo reports the wrapped macro's own name, so both the
 * family and the chosen variant can be seen.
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

/**
 * Lombok derives equals and hashCode from this class's own field, actualMacro, and ignores
 * superclass state.
 */
@EqualsAndHashCode(callSuper=false)
@ToString
public class MM_4R5Ws extends MM_4R5Ws_ABSTRACT implements MacroLike {

  private final MM_4R5Ws_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    // Adds the wrapped macro's references, so its caches are reset together with this wrapper's.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  public MM_4R5Ws(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4R5Ws_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override public LinkedHashMap<String, Pair<Object, Integer>> types() { return actualMacro.types(); }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
    // Takes the delegate's getAlgo, e.g. "4R5Ws_A33" when wrapping that variant.
    return actualMacro.getAlgo();
  }

  @Override public String getAlgo() { return "4R5Ws"; }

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
