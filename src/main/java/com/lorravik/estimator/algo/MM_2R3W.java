/*
 * Presents a 2R3W macro whose behaviour comes entirely from a wrapped MM_2R3W_ABSTRACT
 * implementation, forwarding types, dynamic power, bank count, gate count and latency to
 * actualMacro. getAlgo reports the fixed name "2R3W", while getActualAlgo reports the wrapped
 * macro's own algo name. Lombok generates equals, hashCode and toString from the actualMacro field
 * without calling the parent's versions.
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

@ToString
@EqualsAndHashCode(callSuper=false)
public class MM_2R3W extends MM_2R3W_ABSTRACT implements MacroLike
{
  
  /**
   * Merges the parent's references with every reference the wrapped macro exposes, so caches held
   * inside actualMacro are covered too.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  
  private final MM_2R3W_ABSTRACT actualMacro;
  
  public MM_2R3W(AlgoRunner ar, AlgoContext ax,
      Frequency frequency, Words words, Bits bits,
      MM_2R3W_ABSTRACT actualMacro)
  {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }
  
  
  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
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
  public String getAlgo()
  {
    return "2R3W";
  }


  @Override
  public NumBanks getNumBanks() { return actualMacro.getNumBanks(); }


  @Override
  public Double getGateCount() { return actualMacro.getGateCount(); }
  
  
  @Override
  public Latency getNonFloppedLatency() {
    return actualMacro.getNonFloppedLatency();
  }
}
