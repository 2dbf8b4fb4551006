/*
 * Names a selected implementation of the 1R2Wg kind as 1R2Wg and forwards all sizing, power and
 * latency queries to it. getAlgo gives the wrapper's fixed name, while getActualAlgo asks the
 * wrapped macro for its getAlgo, so both names are available. The references to clean before
 * reporting are the superclass's plus those of the wrapped macro.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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
 * Lombok builds equals and hashCode from actualMacro alone, since callSuper is false and no other
 * field exists.
 */
@EqualsAndHashCode(callSuper=false)
@ToString
public class MM_1R2Wg extends MM_1R2Wg_ABSTRACT implements MacroLike {
  // ----------------------------- DATA-MEMBERS --------------------------------------------------

  /** the actually selected macro */
  private final MM_1R2Wg_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Appends the wrapped macro's references, so its caches are reached through this wrapper.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  
  // --------------------------- CONSTRUCTOR -----------------------------------------------------

  public MM_1R2Wg(
      AlgoRunner    ar,       AlgoContext   ax,
      Frequency     f,        Words         w,        Bits          b,
      MM_1R2Wg_ABSTRACT    actualMacro) {

    super(ar, ax, f, w, b);

    // A null here would make every delegating method fail when called.
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return actualMacro.types();
  };

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }

  @Override
  public String getActualAlgo() {
    return actualMacro.getAlgo();
  };

  @Override
  public String getAlgo() {
    return "1R2Wg";
  };

  @Override
  public NumBanks getNumBanks() {
    return actualMacro.getNumBanks();
  };

  @Override
  public Double getGateCount() {
    return actualMacro.getGateCount();
  };

  @Override
  public Latency getNonFloppedLatency() {
    return actualMacro.getNonFloppedLatency();
  };

  
}
