/*
 * Wraps another 2R4Wt macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. getAlgo reports this wrapper's own name, while getActualAlgo reports
 * the wrapped macro's getAlgo, so callers can see both. Equality and hashing depend only on the
 * wrapped macro, not on the frequency, words or bits given to the parent.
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

public class MM_2R4Wt_MEMOIR
  extends MM_2R4Wt_ABSTRACT
  implements MacroLike
{
  private final MM_2R4Wt_ABSTRACT actualMacro;
  
  /**
   * Joins the parent's references with those of the wrapped macro, so references cached inside the
   * wrapped macro are returned as well.
   */
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  /**
   * actualMacro is not checked. A null value is handled by equals, hashCode and toString, but
   * every forwarding method would throw NullPointerException.
   */
  public MM_2R4Wt_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2R4Wt_ABSTRACT actualMacro)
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
    return "2R4Wt_MEMOIR";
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
    if (!(o instanceof MM_2R4Wt_MEMOIR)) {
      return false;
    }
    MM_2R4Wt_MEMOIR other = (MM_2R4Wt_MEMOIR)o;
    // canEqual is asked of the other object, so a subclass that narrows canEqual refuses equality
    // in both directions.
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
    return other instanceof MM_2R4Wt_MEMOIR;
  }
  
  public int hashCode()
  {
    // Starts at 1 and adds 59 times that start plus the wrapped macro's hash, or 43 when it is
    // null. A wrapped hash of 10 gives 59 + 10 = 69.
    int PRIME = 59;int result = 1;Object $actualMacro = this.actualMacro;result = result * 59 + ($actualMacro == null ? 43 : $actualMacro.hashCode());return result;
  }
  
  public String toString()
  {
    return "MM_2R4Wt_MEMOIR(actualMacro=" + this.actualMacro + ")";
  }
}
