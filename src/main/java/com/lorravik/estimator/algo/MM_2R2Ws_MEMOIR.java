/*
 * Wraps another 2R2Ws-family macro and forwards its types, power, banks, gate count and latency to
 * it. It reports "2R2Ws_MEMOIR" as its own algorithm, while getActualAlgo reports the wrapped
 * macro's. Equality and hashing depend only on the wrapped macro.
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

public class MM_2R2Ws_MEMOIR
extends MM_2R2Ws_ABSTRACT
implements MacroLike {

  /**
   * Forwarding target; a null value makes every forwarding call fail, while equals, hashCode and
   * toString accept it.
   */
  private final MM_2R2Ws_ABSTRACT actualMacro;

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting () {
    List<AtomicReference<?>> ret = newArrList (super.allRefsToCleanupBeforeReporting ());
    // Adds the wrapped macro's cache references, so clearing this list also resets the wrapped
    // macro's caches.
    ret.addAll (actualMacro.allRefsToCleanupBeforeReporting ());
    return ret;
  }

  public MM_2R2Ws_MEMOIR (AlgoRunner ar,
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
    // E.g. "2R2Ws_S75" when the wrapped macro is an MM_2R2Ws_S75.
    return this.actualMacro.getAlgo ();
  }

  @Override
  public String getAlgo () {
    return "2R2Ws_MEMOIR";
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
    if (!(o instanceof MM_2R2Ws_MEMOIR)) return false;
    final MM_2R2Ws_MEMOIR other = (MM_2R2Ws_MEMOIR) o;
    // The instanceof test is against this class, so an MM_2R2Ws wrapping the same macro is never
    // equal to this one, even though both produce the same hash.
    if (!other.canEqual ((Object) this)) return false;
    final Object this$actualMacro = this.actualMacro;
    final Object other$actualMacro = other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals (other$actualMacro)) return false;
    return true;
  }
  @Override
  protected boolean canEqual (final Object other) {
    return other instanceof MM_2R2Ws_MEMOIR;
  }
  @Override
  public int hashCode () {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = this.actualMacro;
    // The result is 59 plus the wrapped hash, or 102 when actualMacro is null, the same formula
    // MM_2R2Ws uses.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode ());
    return result;
  }
  @Override
  public String toString () {
    // Prints the wrapped macro's toString, which may include that macro's cached hash and power
    // table.
    return "MM_2R2Ws_MEMOIR(actualMacro=" + this.actualMacro + ")";
  }
}
