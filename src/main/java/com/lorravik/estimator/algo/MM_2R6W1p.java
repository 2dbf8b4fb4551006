/*
 * Wraps another 2R6W1p macro and forwards types, dynamic power, bank count, gate count and
 * non-flopped latency to it. getAlgo returns this class's own name, while getActualAlgo returns
 * the wrapped macro's getAlgo. Equality and hashing look only at the wrapped macro, so two
 * wrappers with different frequency, words or bits compare equal if they wrap equal macros.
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

public class MM_2R6W1p
  extends MM_2R6W1p_ABSTRACT
  implements MacroLike
{
  private final MM_2R6W1p_ABSTRACT actualMacro;
  
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    // Combines the parent's references with the wrapped macro's, so references cached inside the
    // wrapped macro are cleared with this one.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.addAll(this.actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }
  
  /**
   * No null check on actualMacro: equals, hashCode and toString cope with null, but the forwarding
   * methods would throw NullPointerException.
   */
  public MM_2R6W1p(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_2R6W1p_ABSTRACT actualMacro)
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
    return "2R6W1p";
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
    if (!(o instanceof MM_2R6W1p)) {
      return false;
    }
    MM_2R6W1p other = (MM_2R6W1p)o;
    // Calling canEqual on the other object keeps the check symmetric when a subclass narrows
    // canEqual.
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
    return other instanceof MM_2R6W1p;
  }
  
  public int hashCode()
  {
    // The hash is 1 * 59 plus the wrapped macro's hash, or plus 43 when there is none; a wrapped
    // hash of 7 gives 66.
    int PRIME = 59;int result = 1;Object $actualMacro = this.actualMacro;result = result * 59 + ($actualMacro == null ? 43 : $actualMacro.hashCode());return result;
  }
  
  public String toString()
  {
    return "MM_2R6W1p(actualMacro=" + this.actualMacro + ")";
  }
}
