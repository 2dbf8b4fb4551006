/*
 * Wraps another macro of the 2R2Ws family and forwards its types, power, bank count, gate count
 * and latency to it, while reporting "2R2Ws" as its own algorithm name. Identity is that of the
 * wrapped macro: equals and hashCode look only at actualMacro.
 */
package com.lorravik.estimator.algo;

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

import static com.lorravik.common.util.Utils.newArrList;

//READ: 1R,  2R,  1R+1W, 1R+2W, 2R+1W, 2R+2W
//WRITE: 1W, 2W
//NOOP: NO ports selected
//FLOP: max. latency of any pipeline element

public class MM_2R2Ws
extends MM_2R2Ws_ABSTRACT
implements MacroLike {

  /**
   * Target of every forwarding call; those calls fail on null, although equals, hashCode and
   * toString accept null.
   */
  private final MM_2R2Ws_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting () {
    List<AtomicReference<?>> ret = newArrList (super.allRefsToCleanupBeforeReporting ());
    // Appends the wrapped macro's cache references, so a single cleanup pass also resets the
    // wrapped macro's cached values.
    ret.addAll (actualMacro.allRefsToCleanupBeforeReporting ());
    return ret;
  }

  public MM_2R2Ws (AlgoRunner ar,
                   AlgoContext ax,
                   Frequency frequency,
                   Words words,
                   Bits bits,
                   MM_2R2Ws_ABSTRACT actualMacro)
  {
    super (ar, ax, frequency, words, bits);
    this.actualMacro = actualMacro;
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types () {
    return this.actualMacro.types ();
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower () {
    return this.actualMacro.getMacroDynamicPower ();
  }

  @Override
  public String getActualAlgo () {
    // Returns the wrapped macro's getAlgo, e.g. "2R2Ws_S75" when it wraps an MM_2R2Ws_S75, while
    // getAlgo here stays "2R2Ws".
    return this.actualMacro.getAlgo ();
  }

  @Override
  public String getAlgo () {
    return "2R2Ws";
  }

  @Override
  public NumBanks getNumBanks () {
    return this.actualMacro.getNumBanks ();
  }

  @Override
  public Double getGateCount () {
    return this.actualMacro.getGateCount ();
  }

  @Override
  public Latency getNonFloppedLatency () {
    return this.actualMacro.getNonFloppedLatency ();
  }

  @Override
  public boolean equals (final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_2R2Ws)) return false;
    final MM_2R2Ws other = (MM_2R2Ws) o;
    // Checking canEqual on the other side keeps equality symmetric, because each object must
    // accept the other's class.
    if (!other.canEqual ((Object) this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals (other$actualMacro)) return false;
    return true;
  }

  @Override
  protected boolean canEqual (final Object other) {
    return other instanceof MM_2R2Ws;
  }

  @Override
  public int hashCode () {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // With a null macro the result is 1*59 + 43 = 102; otherwise it is 59 plus the wrapped hash.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode ());
    return result;
  }

  @Override
  public String toString () {
    return "MM_2R2Ws(actualMacro=" + this.actualMacro + ")";
  }
}
