/*
 * Wraps another 2R6W1p macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. getAlgo names this wrapper, while getActualAlgo gives the wrapped
 * macro's getAlgo, so a report can show both the wrapper and what it holds. Equality and hashing
 * consider only the wrapped macro and ignore the frequency, words and bits given to the parent.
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

public class MM_2R6W1p_MEMOIR
  extends MM_2R6W1p_ABSTRACT
  implements MacroLike
{
  private final MM_2R6W1p_ABSTRACT actualMacro;
  
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    // Appends the wrapped macro's references to the parent's, so anything the wrapped macro caches
    // is also returned for clearing.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  /**
   * actualMacro may be null as far as equals, hashCode and toString are concerned, but each
   * forwarding method would then throw NullPointerException.
   */
  public MM_2R6W1p_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2R6W1p_ABSTRACT actualMacro)
  {
    super(ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }
  
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return this.actualMacro.types();
  }
  
  public MacroDynamicPower getMacroDynamicPower()
  {
    return this.actualMacro.getMacroDynamicPower();
  }
  
  public String getActualAlgo()
  {
    return this.actualMacro.getAlgo();
  }
  
  public String getAlgo()
  {
    return "2R6W1p_MEMOIR";
  }
  
  public NumBanks getNumBanks()
  {
    return this.actualMacro.getNumBanks();
  }
  
  public Double getGateCount()
  {
    return this.actualMacro.getGateCount();
  }
  
  public Latency getNonFloppedLatency()
  {
    return this.actualMacro.getNonFloppedLatency();
  }
  
  public boolean equals(Object o)
  {
    if (o == this) {
      return true;
    }
    if (!(o instanceof MM_2R6W1p_MEMOIR)) {
      return false;
    }
    MM_2R6W1p_MEMOIR other = (MM_2R6W1p_MEMOIR)o;
    // canEqual runs on the other object, so a subclass that restricts canEqual cannot be equal to
    // this one in either direction.
    if (!other.canEqual(this)) {
      return false;
    }
    Object this$actualMacro = this.actualMacro;Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) {
      return false;
    }
    return true;
  }
  
  protected boolean canEqual(Object other)
  {
    return other instanceof MM_2R6W1p_MEMOIR;
  }
  
  public int hashCode()
  {
    // Starts at 1 and adds 59 times that start plus the wrapped macro's hash, using 43 when the
    // wrapped macro is null. A wrapped hash of 4 gives 63.
    int PRIME = 59;int result = 1;Object $actualMacro = this.actualMacro;result = result * 59 + ($actualMacro == null ? 43 : $actualMacro.hashCode());return result;
  }
  
  public String toString()
  {
    return "MM_2R6W1p_MEMOIR(actualMacro=" + this.actualMacro + ")";
  }
}
