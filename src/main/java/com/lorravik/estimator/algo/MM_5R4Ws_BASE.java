/*
 * Wraps another 5R4Ws macro and reports the fixed name "5R4Ws_BASE". Component types, dynamic
 * power, banks, gate count and non-flopped latency all come from that delegate. The superclass
 * gets this object's own frequency, words and bits, and nothing here compares them with the
 * delegate's. The refs to clear before reporting join the superclass list with the delegate's
 * list.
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
 * Wrapper that delegates to the 5R4Ws macro actually used for the implementation.
 *
 */
@ToString
@EqualsAndHashCode(callSuper=false)
public class MM_5R4Ws_BASE extends MM_5R4Ws_ABSTRACT implements MacroLike {
  
  

  /**
   * The implementing macro; it is assigned once, and every override except getAlgo calls it, so a
   * null value fails on first use.
   */
  private final MM_5R4Ws_ABSTRACT actualMacro;
  
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Appending the delegate's refs after the superclass refs makes the reporting cleanup cover
    // cached values held by the delegate too.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public MM_5R4Ws_BASE(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_5R4Ws_ABSTRACT actualMacro) {
    super(ar, ax, frequency, words, bits);
    
    
    //The algo actually used to implement : 
    this.actualMacro = actualMacro;
  }
  
  @Override
  public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() {
    return actualMacro.types();
  }
  
  
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    return actualMacro.getMacroDynamicPower();
  }
  
  
  /**
   * Gives the delegate's own name; getAlgo below returns the wrapper label, so the two differ
   * whenever the delegate is, for example, MM_5R4Ws_A34.
   */
  @Override
  public String getActualAlgo() {
    return actualMacro.getAlgo(); 
  }
  
  
  @Override
  public String getAlgo() {
    return "5R4Ws_BASE";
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
